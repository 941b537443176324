/*
 * Drives a display over a byte stream by mapping each Display operation to a fixed sequence of
 * control bytes, most of them led by the escape byte 0x1B. Every method except time writes its
 * whole sequence and then flushes. Flushing before returning means no part of a command is left in
 * a buffered stream. The stream given to the constructor is used by every method and is never
 * closed here.
 */
package com.selnoto.device;

import java.io.IOException;
import java.io.OutputStream;

public class PTC implements Display {
    /**
     * Supplied by the caller, who keeps ownership of it.
     */
    private OutputStream out;

    public PTC(OutputStream out) {
        this.out = out;
    }

    @Override
    public void init() throws IOException {
        out.write(0x1B);
        out.write(0x40);
        out.flush();
    }

    @Override
    public void cursorRight() throws IOException {
        out.write(0x09);
        out.flush();
    }

    @Override
    public void cursorLeft() throws IOException {
        out.write(0x08);
        out.flush();
    }

    @Override
    public void cursorUp() throws IOException {
        out.write(0x1B);
        // The escape byte and the two ASCII characters go out as three separate bytes, 0x1B 0x5B
        // 0x41, and the string is encoded in the platform default charset.
        out.write("[A".getBytes());
        out.flush();
    }

    @Override
    public void cursorDown() throws IOException {
        out.write(0x0A);
        out.flush();
    }

    @Override
    public void cursorHome() throws IOException {
        out.write(0x1B);
        out.write("[H".getBytes());
        out.flush();
    }

    @Override
    public void cursorLeftMost() throws IOException {
        out.write(0x0D);
        out.flush();
    }

    @Override
    public void cursorRightMost() throws IOException {
        out.write(0x1B);
        out.write("[R".getBytes());
        out.flush();
    }

    @Override
    public void cursorBottom() throws IOException {
        out.write(0x1B);
        out.write("[K".getBytes());
        out.flush();
    }

    @Override
    public void cursor(boolean state) throws IOException {
        out.write(0x1B);
        out.write(0x5F);
        // true sends 0x31 and false sends 0x30, the ASCII digits 1 and 0, not raw 1 or 0.
        out.write(state ? 0x31 : 0x30);
        out.flush();
    }

    @Override
    public void cursor(int row, int column) throws IOException {
        out.write(0x1B);
        out.write(0x31);
        // Row and column are sent as raw single bytes, not digits, and OutputStream.write keeps
        // only the low eight bits. For example, row 2 and column 10 give 1B 31 02 0A, and a row of
        // 258 would go out as 02.
        out.write(row);
        out.write(column);
        out.flush();
    }

    @Override
    public void scrollVertical() throws IOException {
        out.write(0x1B);
        out.write(0x12);
        out.flush();
    }

    @Override
    public void scrollHorizontal() throws IOException {
        out.write(0x1B);
        out.write(0x13);
        out.flush();
    }

    @Override
    public void overwrite() throws IOException {
        out.write(0x1B);
        out.write(0x11);
        out.flush();
    }

    @Override
    public void clearDisplay() throws IOException {
        // Unlike the scroll and overwrite modes, this sequence has no leading escape byte: it is
        // just the two bytes 0x0C 0x12.
        out.write(0x0C);
        out.write(0x12);
        out.flush();
    }

    @Override
    public void clearCursor() throws IOException {
        out.write(0x18);
        out.write(0x12);
        out.flush();
    }

    @Override
    public void brightness(int level) throws IOException {
        out.write(0x1B);
        out.write(0x2A);
        // The level goes out as one raw byte, so only values 0 to 255 arrive unchanged.
        out.write(level);
        out.flush();
    }

    @Override
    public void setIntCharSet(int charSet) throws IOException {
        out.write(0x1B);
        out.write(0x66);
        // Like brightness, the character set number is sent as a single raw byte.
        out.write(charSet);
        out.flush();
    }

    @Override
    public void write(String text) throws IOException {
        // Text is sent bare in the default charset, with no prefix or trailing 0x0D, unlike
        // writeUp, writeDown and scroll.
        out.write(text.getBytes());
        out.flush();
    }

    @Override
    public void writeUp(String text) throws IOException {
        out.write(0x1B);
        // The text is framed between the 0x1B 'Q' 'A' prefix and a trailing 0x0D. writeDown and
        // scroll use the same frame with 'B' and 'D'.
        out.write("QA".getBytes());
        out.write(text.getBytes());
        out.write(0x0D);
        out.flush();
    }

    @Override
    public void writeDown(String text) throws IOException {
        out.write(0x1B);
        out.write("QB".getBytes());
        out.write(text.getBytes());
        out.write(0x0D);
        out.flush();
    }

    @Override
    public void scroll(String text) throws IOException {
        out.write(0x1B);
        out.write("QD".getBytes());
        out.write(text.getBytes());
        out.write(0x0D);
        out.flush();
    }

    @Override
    public void time() throws IOException {
        
    }

}
