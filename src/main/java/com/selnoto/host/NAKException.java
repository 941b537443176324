/*
 * A protocol exception subtype that carries only a message and adds no state.
 */
package com.selnoto.host;

public class NAKException extends ProtocolException {

	public NAKException(String msg) {
		super(msg);
	}

}
