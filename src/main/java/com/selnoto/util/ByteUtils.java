package com.selnoto.util;

import java.io.IOException;
import java.io.InputStream;

public class ByteUtils {
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * @param a An array of bytes which will be compared to array b	
     * @param b	An array of bytes which will be compared to array a
     * @return boolean
     */
    public static boolean equals(byte[] a, byte[] b) {

        // The same reference, including both null, is equal; exactly one null is not.
        if(a == b) {
            return true;
        } 
        if(a == null || b == null) {
            return false;
        }
        
        int length = a.length;
        
        if( b.length != length) {
            return false;
        }
        
        for(int i = 0; i < length; i++ ) {
            if(a[i] != b[i]) {
                return false;
            }
        }
        
        return true;
    }

    /**
     * Each pair of hex digits becomes one char, so "4142" gives "AB". An odd length makes the last
     * substring throw.
     */
    public static String decodeHex(String str) {
        StringBuilder output = new StringBuilder();
        for (int i = 0; i < str.length(); i+=2) {
            String s = str.substring(i, i + 2);
            output.append((char) Integer.parseInt(s, 16));
        }
        return output.toString();
    }
    
    /**
     * Three chars per byte, uppercase plus a space, so {0x0A, 0xFF} gives "0A FF " with the
     * trailing space.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 3];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 3] = hexArray[v >>> 4];
            hexChars[j * 3 + 1] = hexArray[v & 0x0F];
            hexChars[j * 3 + 2] = ' ';
        }
        return new String(hexChars);
    }    

    /**
     * Reads up to len bytes into buffer at off, stopping early only at end of stream.
     */
    public static int readFully(InputStream in, byte[] buffer, int off, int len) throws IOException {
        int total = 0;
        while (total < len) {
            int n = in.read(buffer, off + total, len - total);
            if (n < 0) {
                break;
            }
            total += n;
        }
        return total;
    }
}
