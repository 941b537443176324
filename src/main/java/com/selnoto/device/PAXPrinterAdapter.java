/*
 * Renders receipt commands for PAX printers as text. escape, writeLine and printReversed append
 * the printer's backslash codes and line text to a ByteArrayOutputStream, which subclasses later
 * print in one piece. These methods write only when isSupported returns true and the stream is a
 * ByteArrayOutputStream. In this base class, where isSupported is false, they do nothing. Images
 * and barcodes go through the three-argument printImage, which the shown subclasses override.
 */
package com.selnoto.device;

import com.codename1.io.BufferedInputStream;
import com.codename1.io.File;
import com.codename1.io.FileSystemStorage;
import com.codename1.system.NativeLookup;
import com.selnoto.one.util.Barcode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class PAXPrinterAdapter extends Printer {

    public static final String PAX_RIGHT_ALIGN  = "@PAX_RIGHT_ALIGN@";

    protected boolean isSupported() {
        return false;
    }
    
    /**
     * Always reports 0; nothing is read from in.
     */
    public int escapeRequest(OutputStream out, InputStream in, char requestCode) throws IOException {
        return 0;
    }

    // Translates ESC/POS style commands into the PAX printer's text escapes.
    public void escape(OutputStream out, char type, int value) throws IOException {
        // Each command becomes a backslash code, such as the two characters backslash and C for
        // centring; a value not listed appends nothing.
        if (isSupported() && out instanceof ByteArrayOutputStream) {
            ByteArrayOutputStream bout = (ByteArrayOutputStream)out;
            StringBuilder sb = new StringBuilder();
            switch (type) {
                case '!': // Select printing modes
                    switch (value) {
                        case 0x00: // Normal mode
                            sb.append("\\2");
                            break; 
                        // All three enlarged modes map to the same code, so height and width
                        // cannot be enlarged separately.
                        case 0x10: // Double height
                        case 0x20: // Double width
                        case 0x30: // Double width and height
                            sb.append("\\3");
                            break;
                        // These two values fall back to the normal-mode code.
                        case 0x53:
                        case 0x80:
                            sb.append("\\2");
                            break;
                    }
                    break;
                case 'M': // Turn emphasized mode on/off
                    switch (value) {
                        case 0x00: // Off
                            sb.append("\\2");
                            break;
                        case 0x01: // On
                            sb.append("\\1");
                            break;
                    }
                    break;
                case 'a': // Select justification
                    switch (value) {
                        case 0: // Left justification
                            sb.append("\\L");
                            break;
                        case 1: // Center justification
                            sb.append("\\C");
                            break;
                        case 2: // Right justification
                            sb.append("\\R");
                            break;
                    }
                    break;
                case 'd': // print and feed n lines
                    // Feeding n lines writes n newline codes; value 3 gives three, and zero or a
                    // negative value writes none.
                    for (int i = 0; i < value; i++) {
                        sb.append("\\n");
                    }
                    break;
            }
            bout.write(sb.toString().getBytes());
        }
    }

    /**
     * These three overloads write nothing, so such commands are dropped from PAX output.
     */
    public void escape(OutputStream out, char type) throws IOException {
    }

    public void escape(OutputStream out, char type, String data) throws IOException {
    }

    public void escape(OutputStream out, char type, byte[] data) throws IOException {
    }

    public void writeLine(OutputStream out) throws IOException {
        if (isSupported() && out instanceof ByteArrayOutputStream) {
            ((ByteArrayOutputStream)out).write("\\n".getBytes());
        }
    }

    public void writeLine(OutputStream out, String data) throws IOException {
        if (isSupported() && out instanceof ByteArrayOutputStream) {
            ByteArrayOutputStream bout = (ByteArrayOutputStream)out;
            bout.write(data.getBytes());
            bout.write("\\n".getBytes());
        }
    }

    public void writeLine(OutputStream out, byte[] data) throws IOException {
        if (isSupported() && out instanceof ByteArrayOutputStream) {
            ByteArrayOutputStream bout = (ByteArrayOutputStream)out;
            bout.write(data);
            bout.write("\\n".getBytes());
        }
    }

    /**
     * Turning reverse mode off writes a newline code rather than a separate off code.
     */
    public void printReversed(OutputStream out, boolean mode) throws IOException {
        if (isSupported() && out instanceof ByteArrayOutputStream) {
            ByteArrayOutputStream bout = (ByteArrayOutputStream)out;
            if (mode) {
                bout.write("\\I".getBytes());
            } else {
                bout.write("\\n".getBytes());
            }
        }
    }

    /**
     * Reads the whole file into memory before printing; try-with-resources closes the input stream
     * even if reading fails.
     */
    public void printImage(OutputStream out, File image) throws IOException {
        FileSystemStorage fs = FileSystemStorage.getInstance();

        ByteArrayOutputStream temp = new ByteArrayOutputStream();
        try (InputStream in = fs.openInputStream(image.getPath())) {
            BufferedInputStream bin = new BufferedInputStream(in);
            int c = bin.read();
            while (c != -1) {
                temp.write(c);
                c = bin.read();
            }
        }
        printImage(out, temp.toByteArray(), null);
    }

    public void printCode128BarCode(OutputStream out, String data, int height) throws IOException {
        // Width defaults to six times the height; height 50 gives width 300.
        printCode128BarCode(out, data, height, height * 6);
    }

    public void printCode128BarCode(OutputStream out, String data, int height, int width) throws IOException {
        // Prints nothing when the native barcode generator is unsupported or returns no image.
        Barcode barcode = NativeLookup.create(Barcode.class);
        if (barcode.isSupported()) {
            byte[] image = barcode.generate(data, "CODE_128", width, height);
            if (image != null) {
                printImage(out, image, null);
            }
        }
    }
    
}
