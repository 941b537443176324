/*
 * A protocol exception subtype that carries only a message and adds no state.
 */
package com.selnoto.host;

public class EOTException extends ProtocolException {

	public EOTException(String msg) {
		super(msg);
	}

}
