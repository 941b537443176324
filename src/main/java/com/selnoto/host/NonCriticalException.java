/*
 * A checked exception whose message can grow. Each append adds a newline followed by the text, and
 * getMessage returns the original message followed by everything appended, in order.
 */
package com.selnoto.host;

public class NonCriticalException extends Exception {

	StringBuffer additionalMsg = null;
	
    public NonCriticalException(String msg) {
        super(msg);
    }

    public void append(String msg) {
    	if (additionalMsg==null) {
    		additionalMsg = new StringBuffer();
    	}
    	additionalMsg.append("\n");
    	additionalMsg.append(msg);
    }
    
    public String getMessage() {
    	return super.getMessage()+(additionalMsg==null?"":additionalMsg.toString());
    }
}
