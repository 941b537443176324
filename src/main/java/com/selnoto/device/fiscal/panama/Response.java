/*
 * Checks a reply frame from send and keeps only its payload. The first byte must be STX, the
 * second-to-last ETX, and the last byte must equal the XOR of everything between STX and that last
 * byte, ETX included. Subclasses read fixed offsets from the payload through getResponse.
 */
package com.selnoto.device.fiscal.panama;

import com.codename1.io.Log;
import com.selnoto.util.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class Response {
    ByteArrayOutputStream response = new ByteArrayOutputStream();
    public Response(byte[] bytes) throws IOException{
        Log.p("***** Response: " + new String(bytes));
        Log.p("***** Response: " + ByteUtils.bytesToHex(bytes));
        int lrc = 0;
        // An empty array fails here with ArrayIndexOutOfBoundsException rather than IOException;
        // send returns one when no STX arrived.
        if ( bytes[ 0 ] != (byte)2 ){
            throw new IOException("Wrong format. Data does not start with STX");
        } else {
            if ( bytes[ bytes.length - 2 ] != (byte)3 ){
                throw new IOException("Wrong format. Data does not end with ETX");
            } else {
                // One pass computes the LRC over indexes 1 to length-2 and copies indexes 1 to
                // length-3, so ETX counts in the check but is left out of the payload.
                for ( int i = 1 ; i < bytes.length - 1 ; i++ ){
                    lrc = Request.checksum(bytes[i], lrc);
                    if ( i < bytes.length - 2 ) {
                        response.write(bytes[i]);
                    }
                }
                if ( bytes[ bytes.length - 1 ] != lrc ) {
                    response = null;
                    throw new IOException("Wrong format. LRC does not match.");
                }
            }
        }
    }

    /**
     * toByteArray returns a new copy on each call, so subclass getters cannot change the stored
     * payload.
     */
    public byte[] getResponse(){
        return response.toByteArray();
    }
}
