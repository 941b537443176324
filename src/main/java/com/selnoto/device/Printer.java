/*
 * Writes text, newlines and escape sequences to an OutputStream passed in on each call. The class
 * holds no fields, so one instance can serve any number of streams. The plain-text and newline
 * methods flush after writing. The one-argument, String and byte[] escape overloads and paperFeed
 * do not flush, so their bytes can sit in a buffered stream until a later flushing call.
 * escapeRequest is the only method that reads back: it sends a command, flushes, then blocks on
 * the given InputStream for one reply byte.
 */
package com.selnoto.device;

import com.codename1.io.File;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Printer {

    public void setMonospace(boolean monospace) {
    }

    /**
     * The byte widens to an int and write keeps only its low eight bits, so a negative byte such
     * as -1 still goes out as 0xFF.
     */
    public void write(OutputStream out, byte text) throws IOException {
        out.write(text);
        out.flush();
    }

    public void write(OutputStream out, String text) throws IOException {
        // getBytes uses the platform default charset, so non-ASCII text may encode differently on
        // different platforms.
        out.write(text.getBytes());
        out.flush();
    }
 
    public void writeLine(OutputStream out) throws IOException {
        out.write('\n');
        out.flush();
    }

    public void writeLine(OutputStream out, byte[] text) throws IOException {
        out.write(text);
        out.write('\n');
        out.flush();
    }

    public void writeLine(OutputStream out, String text) throws IOException {
        // An empty string still produces the newline; a null text throws NullPointerException
        // here.
        if(!text.isEmpty()){
            out.write(text.getBytes());
        }
        out.write('\n');
        out.flush();
    }

    public void escape(OutputStream out, char command) throws IOException {
        out.write(0x1B);
        // A char is written through write(int), so only its low byte is sent.
        out.write(command);
    }
    
    public void escape(OutputStream out, char command, int value) throws IOException {
        out.write(0x1B);
        out.write(command);
        // The number is sent as ASCII decimal digits ended by ';'. For example, command 'x' with
        // value 12 gives 0x1B 'x' '1' '2' ';', and -5 gives '-' '5' ';'.
        out.write(Integer.toString(value).getBytes());
        out.write(';');
        out.flush();
    }
    
    public void escape(OutputStream out, char command, String param) throws IOException {
        out.write(0x1B);
        out.write(command);
        out.write(param.getBytes());
    }
    
    public void escape(OutputStream out, char command, byte[] param) throws IOException {
        out.write(0x1B);
        out.write(command);
        out.write(param);
    }
    
    public int escapeRequest(OutputStream out, InputStream in, char command) throws IOException {
        out.write(0x1B);
        out.write(command);
        out.flush();
        // read blocks until a byte arrives and returns -1 if the stream ends first.
        return in.read();
    }

    public void printReversed(OutputStream out, boolean flag) throws IOException {
    }

    public void printImage(OutputStream out, byte[] data, String type) throws IOException {
    }

    public void printImage(OutputStream out, File file) throws IOException {
    }

    public void printCode128BarCode(OutputStream out, String text, int height, int width) throws IOException {
    }

    public void printCode128BarCode(OutputStream out, String text, int height) throws IOException {
    }

    public void paperFeed(OutputStream out) throws IOException {
        out.write('\n');
    }

}
