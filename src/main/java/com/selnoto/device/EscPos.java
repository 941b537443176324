package com.selnoto.device;

import com.codename1.io.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;

/**
 * Implements an ESC POS compliant pole display. 
 */
public class EscPos implements Display {

    /**
     * Runs on its own thread and writes a size-character window of text every interval
     * milliseconds while the outer scrolling flag is true. It keeps waiting while scrolling is
     * false and ends only through stop() or a write failure.
     */
    class ScrollDisplay implements Runnable {

        protected boolean running = true;
        protected int size;
        protected String text;
        protected int interval;

        public ScrollDisplay(int size, String text, int interval) {
            this.size = size;
            this.text = text;
            this.interval = interval;
        }

        public void stop() {
            running = false;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void run() {
            int i = 0;
            while (running) {
                synchronized (this) {
                    if (scrolling) {
                        try {
                            // The window starts at offset i and wraps with one space between
                            // repeats. Size 20 with "HELLO" at i 1 gives "ELLO HELLO HELLO HEL".
                            if (i >= text.length()) {
                                i = 0;
                            }
                            String t = text.substring(i);
                            while (t.length() < size) {
                                t += " " + text;
                            }
                            if (t.length() > size) {
                                t = t.substring(0, size);
                            }
                            cursorHome();
                            out.write(t.getBytes());
                            out.flush();
                            // The offset goes back to 0 after the last character.
                            if (++i >= text.length()) {
                                i = 0;
                            }
                        } catch (IOException ex) {
                            Log.e(ex);
                            running = false;
                        }
                    }
                    try {
                        // Waiting on this monitor releases it. Nothing here calls notify, so each
                        // pass pauses about interval ms, and an interrupt is logged while the loop
                        // continues.
                        wait(interval);
                    } catch (InterruptedException ex) {
                        Log.e(ex);
                    }
                }
            }
        }
    }

    /**
     * Read by the scroll thread. Every direct write clears it, which pauses scrolling without
     * ending the thread.
     */
    protected boolean scrolling = false;
    protected ScrollDisplay scrollDisplay = null;
    private OutputStream out;
    
    public EscPos(OutputStream out) {
            this.out = out;
    }

    /**
     * Calendar.HOUR gives the 12-hour value 0-11. The time is read before the ESC @ reset and sent
     * after it, and scrolling is cleared first so the scroll thread stops writing.
     */
    public void init() throws IOException {
        int hours,minutes;
        Calendar cal = Calendar.getInstance();
        hours = cal.get(Calendar.HOUR);
        minutes = cal.get(Calendar.MINUTE);
        scrolling = false;

        out.write(0x1b);
        out.write(0x40);
        out.flush();

        time(hours, minutes); // update time (or clock startup)
        clearDisplay();
    }

    /**
     * move cursor right, affects current display scroll direction which is called and simulated with the characters below
     * @throws IOException
     */
    public void cursorRight() throws IOException {
        out.write(0x09);
        out.flush();
    }

    /**
     * move cursor left, affects current display scroll direction which is called and simulated with the characters below
     * @throws IOException
     */
    public void cursorLeft() throws IOException {
        out.write(0x08);
        out.flush();
    }

    /**
     * move cursor to top row, no wrap
     * @throws IOException
     */
    public void cursorUp() throws IOException {
        out.write(0x1f);
        out.write(0x0a);
        out.flush();
    }

    /**
     * move cursor to bottom row, no wrap
     */
    public void cursorDown() throws IOException {
        out.write(0x0a);
        out.flush();
    }

    /**
     * move cursor to top left corner
     * @throws IOException
     */
    public void cursorHome() throws IOException {
        cursor(1, 1);
        out.flush();
    }

    /**
     * carriage return, returns to leftmost on bottom line
     * @throws IOException
     */
    public void cursorLeftMost() throws IOException {
        out.write(0x0d);
        out.flush();
    }

    /**
     * Move cursor to upper right corner
     * @throws IOException
     */
    public void cursorRightMost() throws IOException {
        out.write(0x1f);
        out.write(0x0d);
        out.flush();
    }

    /**
     * move cursor to bottom left corner
     * @throws IOException
     */
    public void cursorBottom() throws IOException {
        out.write(0x1f);
        out.write(0x42);
        out.flush();
    }

    /**
     * move cursor to specified location
     * @param col Columns start at 1 and go to 20 (21,41)
     * @param row Rows start at 1 and go to 2 (4)
     * @throws IOException
     */
    public void cursor(int col, int row) throws IOException {
        // col and row are each sent as a single raw byte.
        out.write(0x1f);
        out.write(0x24);
        out.write(col);
        out.write(row);
        out.flush();
    }

    /**
     * set text scroll vertically if writes to end, will go to beginning
     * @throws IOException
     */
    public void scrollVertical() throws IOException {
        out.write(0x1f);
        out.write(0x02);
        out.flush();
    }

    /**
     * set scrolling horizontally
     * @throws IOException
     */
    public void scrollHorizontal() throws IOException {
        out.write(0x1f);
        out.write(0x03);
        out.flush();
    }

    /**
     * change text writes to overwrite mode
     * @throws IOException
     */
    public void overwrite() throws IOException {
        out.write(0x1f);
        out.write(0x01);
        out.flush();
    }

    /**
     * clear screen, set cursor to top left, text mode
     * @throws IOException
     */
    public void clearDisplay() throws IOException {
        out.write(0x0c);
        out.flush();
    }

    /**
     * Clear line under cursor
     * @throws IOException
     */
    public void clearCursor() throws IOException {
        out.write(0x18);
        out.flush();
    }

    /**
     *
     * @param level Range 1-4
     * @throws IOException
     */
    public void brightness(int level) throws IOException {
        out.write(0x1f);
        out.write(0x58);
        out.write(level);
        out.flush();
    }

    /**
     *
     * @param charSet Range 0-16
     * @throws IOException
     */
    public void setIntCharSet(int charSet) throws IOException {
        out.write(0x1b);
        out.write(0x52);
        out.write(charSet);
        out.flush();
    }

    public void cursor(boolean visible) throws IOException {
    }

    public void write(String txt) throws IOException {
        scrolling = false;
        out.write(txt.getBytes());
        out.flush();
    }

    public void writeUp(String txt) throws IOException {
        scrolling = false;
        cursor(1,1);
        out.write(txt.getBytes());
        out.flush();
    }

    public void writeDown(String txt) throws IOException {
        scrolling = false;
        cursor(1,2);
        out.write(txt.getBytes());
        out.flush();
    }

    /**
     * Only the first call starts a thread (20 characters wide, 500 ms steps); later calls just
     * replace its text.
     */
    public void scroll(String txt) throws IOException {
        if(scrollDisplay == null) {
            scrollDisplay = new ScrollDisplay(20, txt, 500);
            new Thread(scrollDisplay).start();
        } else {
            scrollDisplay.setText(txt);
        }
        scrolling = true;
    }

    public void time() throws IOException {
        out.write(0x1f);
        out.write(0x55);
        out.flush();
    }

    private void time(int hours, int minutes) throws IOException {
        out.write(0x1f);
        out.write(0x54);
        out.write(hours);
        out.write(minutes);
        out.flush();
    }

    /**
     * Ends the scroll thread's loop when this display is collected.
     */
    protected void finalize() throws Throwable {
        if(scrollDisplay != null) {
            scrollDisplay.stop();
        }
    }
}
