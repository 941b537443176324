/*
 * Wraps one command string in the printer's frame and writes it as STX (0x02), the command bytes,
 * ETX (0x03) and one LRC byte. The static checksum helpers are shared with Response, which uses
 * them to verify replies.
 */
package com.selnoto.device.fiscal.panama;

import com.codename1.io.Log;
import com.selnoto.util.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Request {
    protected String request;


    public Request(String request) {
        this.request = request;
    }

    public String getRequest() {
        return request;
    }

    /**
     * The LRC starts from ETX and XORs in every command byte, leaving STX out; for "7" (0x37) it
     * is 0x03 ^ 0x37 = 0x34. getBytes uses the platform charset, and the whole frame is written in
     * one call and flushed before send starts reading.
     */
    public void write(OutputStream out) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] requestBytes = request.getBytes();


        data.write(0x02);
        data.write(requestBytes);
        int lrc = Request.checksum( requestBytes, Request.checksum((byte)0x3, 0) );
        data.write(0x03);
        data.write(lrc);
        Log.p("***** Request: " + new String(data.toByteArray()));
        Log.p("***** Request: " + ByteUtils.bytesToHex(data.toByteArray()));
        out.write(data.toByteArray());
        out.flush();
    }

    public static int checksum(byte[] bytes, int startLRC) {
        int result = startLRC;
        for (int i = 0; i < bytes.length; i++) {
            result = checksum(bytes[i], result);
        }
        return result;
    }

    /**
     * The byte is sign-extended when widened, so values above 0x7F give a negative int; write(int)
     * later keeps only the low 8 bits.
     */
    public static int checksum(byte aByte, int startLRC) {
        return aByte ^ startLRC;
    }
}
