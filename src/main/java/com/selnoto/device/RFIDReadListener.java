/*
 * Callback that RFIDReader calls for each read event it dispatches.
 */
package com.selnoto.device;

import com.selnoto.util.EventObject;

public interface RFIDReadListener {
	
	public void read(EventObject event);

}
