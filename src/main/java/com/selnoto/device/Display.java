/*
 * Declares the operations of a character display: setup, brightness and character set, clearing,
 * cursor moves and positioning by row and column, writing text, scrolling modes and time. Every
 * operation can throw IOException.
 */
package com.selnoto.device;

import java.io.IOException;

public interface Display {
    void init() throws IOException;
    void brightness(int level) throws IOException;
    void setIntCharSet(int nSet) throws IOException;
    void clearDisplay() throws IOException;
    void cursorHome() throws IOException;
    void cursor(boolean enable) throws IOException;
    void cursorUp() throws IOException;
    void cursorDown() throws IOException;
    void cursorLeft() throws IOException;
    void cursorRight() throws IOException;
    void cursorBottom() throws IOException;
    void cursorLeftMost() throws IOException;
    void cursorRightMost() throws IOException;
    /**
     * An overload of cursor that takes a row and column, unlike cursor(boolean), which takes an
     * on/off flag.
     */
    void cursor(int row, int col) throws IOException;
    void write(String data) throws IOException;
    void writeUp(String data) throws IOException;
    void writeDown(String data) throws IOException;
    void clearCursor() throws IOException;
    void scroll(String data) throws IOException;    
    void overwrite() throws IOException;
    void scrollVertical() throws IOException;
    void scrollHorizontal() throws IOException;
    void time() throws IOException;
}
