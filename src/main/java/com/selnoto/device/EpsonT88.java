/*
 * Builds printer command bytes and writes them straight to a caller-supplied OutputStream, which
 * no method here closes. The two escape overrides are the only code that changes the
 * charSet936/charSet950 flags, and write and writeLine read those flags to choose EUC_CN, Big5 or
 * the platform default encoding. A SELECT_CHAR_SET escape must therefore come before any text that
 * needs a double-byte encoding. Images from a file, a byte array or an Image pass through
 * getEscPosBitmap into a one-bit map, which printImage sends as bands 24 dots high. Bar codes,
 * pulses, paper feeds and mode switches are fixed byte sequences with a few caller-supplied
 * parameters.
 */
package com.selnoto.device;

import com.codename1.io.File;
import com.codename1.io.FileSystemStorage;
import com.codename1.ui.Image;
import com.selnoto.util.Formatter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.BitSet;

public class EpsonT88 extends Printer {

    /**
     * These letters are meant for the c argument of escape, which writes each right after 0x1B.
     * PRINT_MODE and SELECT_CHAR_SET also drive the character-set handling in both escape
     * overrides.
     */
    public static final char PRINT_MODE = '!';
    
    public static final char SELECT_CHAR_SET = 'R';
    
    public static final char PRINT_POSITION = 0x5c;
    
    public static final char SET_DEVICE = '=';
    
    public static final char ROTATE_CLOCKWISE = 'V';
    
    public static final char PRINT_DIRECTION = 'T';
    
    public static final char SPECIFY_BIT_IMAGE = '*';
    
    public static final char MODE_STANDARD = 'S';
    
    public static final char SELECT_PAGE_MODE = 'L';
    
    /** Initializes the printer. */
    public static final char INIT = '@';

    /**  Selects justification for output data. */
    public static final char JUSTIFY = 'a';

    public final static char PRINT_AND_FEED = 'd';

    public static final char  SET_LINE_SPACING = '3';
    
    public static final char EMPHASIZED_MODE = 'E';
    
    public static final char PULSE = 'p';
    
    public static final char REVERSE_MODE = 'B';
    
    public static final char SET_COLOR = 'r';
    
    public static final int SET_COLOR_1 = 0;
    
    public static final int SET_COLOR_2 = 1;
    
    public static final char UNDERLINE_MODE = '-';

    /**  Print Mode attributes */ 
    public static final int MODE_NORMAL = 0x00;
    
    /**
     * Bit flags for the PRINT_MODE argument, combined with OR. Escape tests only the DOUBLE_HEIGHT
     * and DOUBLE_WIDTH bits, so MODE_EMPHASIZED | MODE_DOUBLE_WIDTH (0x28) still produces the
     * extra 0x01 under a double-byte set.
     */
    public static final int MODE_UNDERLINE = 0x80;
    
    public static final int MODE_EMPHASIZED = 0x08;
    
    public static final int MODE_DOUBLE_HEIGHT = 0x10;
    
    public static final int MODE_DOUBLE_WIDTH = 0x20;
    
    /**
     * Argument values for the JUSTIFY command.
     */
    public static final int JUSTIFY_LEFT = 0;
    
    public static final int JUSTIFY_CENTER = 1;
    
    public static final int JUSTIFY_RIGHT = 2;

    public static final char SELECT_FONT = 'M';
    
    /**
     * Records which double-byte encoding is active. At most one is true, because every
     * SELECT_CHAR_SET escape reassigns both together.
     */
    private boolean charSet936 = false, charSet950 = false;

    
    @Override
    public void escape(OutputStream out, char c, int i) throws IOException {
        // Writes 0x1B, c and i as three bytes, then updates the character-set state or appends a
        // follow-up command, depending on c.
        out.write(0x1B);
        out.write(c);
        out.write(i);
        if (c == SELECT_CHAR_SET) {
            // Selecting any other set clears both flags, which returns write and writeLine to the
            // platform default encoding.
            charSet936 = i == 936;            
            charSet950 = i == 950;            
        } else if (c == PRINT_MODE && (charSet936 || charSet950)) {
            // Under a double-byte set, 0x1C 'W' follows with 1 when either doubling bit is set and
            // 0 otherwise. For example, i = 0x10 sends 1 and i = 0x88 sends 0.
            out.write(0x1C);
            out.write('W');
            if ((i & MODE_DOUBLE_WIDTH) > 0 || (i & MODE_DOUBLE_HEIGHT) > 0) {
                out.write(0x01);
            } else {
                out.write(0x00);
            }
        }
    }

    @Override
    public void escape(OutputStream out, char c, String s) throws IOException {
        // Printer.escape writes the command bytes. This override then applies the same flag and
        // doubling logic as the int overload, comparing s as text.
        super.escape(out, c, s);
        if (c == SELECT_CHAR_SET) {
            charSet936 = s.equals("936");            
            charSet950 = s.equals("950");            
        } else if (c == PRINT_MODE && (charSet936 || charSet950)) {
            out.write(0x1C);
            out.write('W');
            // Here s must parse as a decimal int; otherwise NumberFormatException is thrown after
            // super.escape has already written its bytes.
            if ((Integer.parseInt(s) & MODE_DOUBLE_WIDTH) > 0 || (Integer.parseInt(s) & MODE_DOUBLE_HEIGHT) > 0) {
                out.write(0x01);
            } else {
                out.write(0x00);
            }
        }
    }

    
    @Override
    public void write(OutputStream out,String s) throws IOException {
        // The encoding follows the most recent SELECT_CHAR_SET escape, and flushing on every call
        // sends the text out at once.
        if(charSet936) {
            out.write(s.getBytes("EUC_CN"));
        } else if(charSet950) {
            out.write(s.getBytes("Big5"));
        } else {
            out.write(s.getBytes());
        }
        out.flush();
    }

    @Override
    public void writeLine(OutputStream out,String s) throws IOException {
        // An empty string skips encoding but still sends the 0x0A, so it advances one line.
        if(!s.isEmpty()) {
            if(charSet936) {
                out.write(s.getBytes("EUC_CN"));
            } else if(charSet950) {
                out.write(s.getBytes("Big5"));
            } else {
                out.write(s.getBytes());
            }
        }
        out.write(0x0A);
        out.flush();
    }

    /**
     * Sends three fixed command blocks in order, and only the middle block takes a parameter.
     * Width is written as a single byte, so only its low 8 bits reach the printer; for example,
     * 576 is sent as 64.
     */
    public void setPaperWidth(OutputStream out, int width) throws IOException {
        
        out.write(0x1D);
        out.write(0x28);
        out.write(0x45);
        out.write(0x03);
        out.write(0x00);
        out.write(0x01);
        out.write(0x49);
        out.write(0x4E);

        out.write(0x1D);
        out.write(0x28);
        out.write(0x45);
        out.write(0x04);
        out.write(0x00);
        out.write(0x05);
        out.write(0x75);
        out.write(width);
        out.write(0x00);

        out.write(0x1D);
        out.write(0x28);
        out.write(0x45);
        out.write(0x04);
        out.write(0x00);
        out.write(0x02);
        out.write(0x4F);
        out.write(0x55);
        out.write(0x54);
    }


    public void selectStandardMode(OutputStream out) throws IOException {
        out.write(0x1D);
        out.write(0x53);
    }


    public void selectPageMode(OutputStream out) throws IOException {
        out.write(0x1D);
        out.write(0x4C);
    }

    @Override
    public void paperFeed(OutputStream out) throws IOException {
        // A fixed five-byte sequence with no caller parameters.
        out.write(0x1D);
        out.write(0x56);
        out.write(0x42);
        out.write(0x00);
        out.write(10);
    }

    /**
     * Moves the paper to the next peeling position.
     */
    public void paperFeedToNextPeelingPosition(OutputStream out) throws IOException {
        // All three position feeds share this seven-byte frame and differ only in the sixth byte:
        // 0x41, 0x42 or 0x43.
        out.write(0x1C);
        out.write(0x28);
        out.write(0x4C);
        out.write(0x02);
        out.write(0x00);
        out.write(0x41);
        out.write(0x31);
    }
    
    /**
     * Moves the paper to the next cutting position.
     */
    public void paperFeedToNextCuttingPosition(OutputStream out) throws IOException {
        out.write(0x1C);
        out.write(0x28);
        out.write(0x4C);
        out.write(0x02);
        out.write(0x00);
        out.write(0x42);
        out.write(0x31);
    }

    /**
     * Moves the paper to the next print starting position.
     */
    public void paperFeedToNextStartingPosition(OutputStream out) throws IOException {
        out.write(0x1C);
        out.write(0x28);
        out.write(0x4C);
        out.write(0x02);
        out.write(0x00);
        out.write(0x43);
        out.write(0x31);
    }

    public void openDrawer(OutputStream out) throws IOException {
        // Defaults to drawer '0', which is the same byte (0x30) that activateAnnunciator pulses,
        // but with 25 instead of 100 as the second byte.
        openDrawer(out,'0');
    }

    public void openDrawer(OutputStream out, char drawer) throws IOException {
        // The drawer char is narrowed to one byte. (byte)250 is stored as -6 in Java but goes out
        // as the same 8 bits.
        escape(out, PULSE, new byte[]{(byte)drawer, 25, (byte)250});
    }
    
    public void activateAnnunciator(OutputStream out) throws IOException {
        escape(out, PULSE, new byte[]{(byte)0x30, 100, (byte)250});
    }

    public void sendPulse(OutputStream out, byte pin, byte t1, byte t2) throws IOException {
        // Raw variant: the pin and both timing bytes pass through from the caller unchanged.
        escape(out, PULSE, new byte[]{pin, t1, t2});
    }
    
    @Override
    public void printCode128BarCode(OutputStream out, String text, int height) throws IOException {
        printCode128BarCode(out, text, height, 3);
    }

    @Override
    public void printCode128BarCode(OutputStream out, String text, int height, int width) throws IOException {
        // If parseNumbersOnly returns text unchanged, the text is sent as packed digit pairs;
        // otherwise it goes out one character per byte.
        String numbers = Formatter.parseNumbersOnly(text);
        
        // Bar code height
        out.write(0x1D);
        // Height and width are each written as one byte, so values above 255 keep only their low 8
        // bits.
        out.write(0x68);
        out.write(height);
        
        // Bar code width
        out.write(0x1D);
        out.write(0x77);
        out.write(width);
        
        out.write(0x1D);
        out.write(0x6B);
        // After this fixed selector comes the data length byte, which must also count the '{'
        // code-set switch bytes.
        out.write(73);
        if(text.equals(numbers)) {
            // Digits are packed in pairs with code set C; an odd last digit is sent with code set B
            boolean extra = text.length() % 2 == 0;
            // The length is the data bytes plus the switch bytes. For example, "1234" gives 4/2+2
            // = 4 ('{','C',12,34), and "12345" gives 5/2+5 = 7 ('{','C',12,34,'{','B','5').
            out.write(text.length() / 2 + (extra ? 2 : 5));
            out.write('{');
            out.write('C');
            for(int i = 0 ; i < text.length() / 2 ; i++) {
                // Each two-digit pair is sent as its numeric value from 0 to 99, so "07" becomes
                // the byte 7.
                out.write(Integer.parseInt(text.substring(i * 2, i * 2 + 2)));
            }
            if(!extra) {
                out.write('{');
                out.write('B');
                out.write(text.charAt(text.length() -1));
            }
        } else {
            // The length is the text length plus the two switch bytes. A char above 255 keeps only
            // its low 8 bits when written.
            out.write(text.length() + 2);
            out.write('{');
            out.write('B');
            for(int i = 0 ; i < text.length() ; i++) {
                out.write(text.charAt(i));
            }
        }
    }

    public boolean isCharSet936() {
        return charSet936;
    }

    public boolean isCharSet950() {
        return charSet950;
    }
    
    @Override
    public void printReversed(OutputStream out, boolean reverse) throws IOException {

        // Reverse print
        out.write(0x1D);
        out.write(0x42);
        out.write(reverse ? 0x01 : 0x00);
        out.write(10);
    }

    @Override
    public void printImage(OutputStream out, File file) throws IOException {
        // The stream is closed whether decoding and printing succeed or throw. A failure while
        // closing in the error path is ignored so the first throwable propagates.
        InputStream is = FileSystemStorage.getInstance().openInputStream(file.getPath());
        try {
            printImage(out, Image.createImage(is));
        } catch(Throwable t) {
            if(is != null) {
                try {
                    is.close();
                } catch(Throwable t1) {}
            }
            // Precise rethrow lets the caught Throwable leave as the IOException or unchecked
            // exception it really was.
            throw t;
        }
        if(is != null) {
            is.close();
        }
    }

    @Override
    public void printImage(OutputStream out, byte[] buffer, String extension) throws IOException {
        // Wraps the buffer in a stream for Image.createImage, then prints it through the Image
        // overload.
        printImage(out, Image.createImage(new ByteArrayInputStream(buffer)));
    }

    /**
     * Sets line spacing to 24 so that bands 24 dots high sit flush. Each band is one bit-image
     * command followed by 3 bytes per column, and the spacing is reset to 30 at the end.
     */
    public void printImage(OutputStream out, Image image) throws IOException {
            int imageWidth = image.getWidth();
            int imageHeight = image.getHeight();

            BitSet bs = getEscPosBitmap(image);

            ByteArrayOutputStream os = new ByteArrayOutputStream();
            if (bs != null) {
                escape(out, SET_LINE_SPACING, 24);

                // Width in dots, low byte first
                byte[] width = new byte[]{(byte) (imageWidth & 0x00FF),
                    (byte) ((imageWidth >> 8) & 0x00FF)};

                // A height that is not a multiple of 24 still yields a full last band. Its rows
                // below the image have indexes past width*height, which are never set, so they
                // print blank.
                for (int imageY = 0; imageY < imageHeight; imageY += 24) {
                    // Lines are printed in horizontal slices 24 dots high
                    // Bit image mode 33: 24-dot double density
                    out.write(new byte[]{0x1B, 0x2A, 33, width[0], width[1]});

                    // do for each column of the slice
                    for (int imageX = 0; imageX < imageWidth; ++imageX) {
                        // do for each byte in the column (3 bytes per column)
                        for (int k = 0; k < 3; ++k) {
                            byte slice = 0;
                            // do for each bit in the byte (8 dots)
                            for (int b = 0; b < 8; ++b) {
                                // Calculate Y position.
                                // Byte k, bit b
                                int y = (((imageY / 8) + k) * 8) + b;
                                // Calculate pixel position
                                int i = (y * imageWidth) + imageX;
                                // Set the bit in the slice, in the proper position.
                                slice |= (i < bs.size() && bs.get(i) ? 1 : 0) << (7 - b);
                            }
                            
                            os.write(slice);
                        }
                    }
                    // The band buffer holds 3 * imageWidth bytes and goes to the byte-array
                    // writeLine overload. The reset lets the next band reuse the buffer.
                    writeLine(out, os.toByteArray());
                    os.reset();
                }

                // Restores 30-dot line spacing for the text that follows.
                escape(out, SET_LINE_SPACING, 30);
            }
    }

    /**
     * Produces one bit per pixel in row-major order (index y*width+x), where a set bit means
     * print.
     */
    private BitSet getEscPosBitmap(Image image) {
        final int width = image.getWidth(), height = image.getHeight();
        BitSet bitmap = new BitSet(width * height);

        // for each pixel, get the color and decide if zero for background or 1 for printing
        final int[] pixels = image.getRGB();
        long total = 0;
        byte[] gray = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i ++) {
            final int alpha = (pixels[i] >>> 24);
            // Pixels with alpha below 128 count as white, so they never print.
            if(alpha < 128) {
                gray[i] = (byte)255;
            } else {
                final int r = ((pixels[i] >> 16) & 0xff);
                final int g = ((pixels[i] >> 8) & 0xff);
                final int b = (pixels[i] & 0xff);
                // Computes luminance with weights that sum to 1.0, so the result stays within
                // 0-255; for example, pure red (255,0,0) gives 54 and pure green gives 182.
                gray[i] = (byte)((double)r * .2126 + (double)g * .7152 + (double)b * .0722);
            }
            // The & 0xFF undoes the signed byte storage, so a gray of 200 is added as 200 rather
            // than -56.
            total += (gray[i] & 0xFF);
        }

        // The threshold is the mean gray of the whole image. A zero-pixel image makes this long
        // division throw ArithmeticException.
        int avg = (int)(total / pixels.length);
        
        // Test the pixels against the average color
        for (int ii = 0; ii < pixels.length; ii++) {
            // Pixels at or below the mean print. A half-black, half-white image has mean 127, so
            // black (0) prints and white (255) does not. In a single-colour image every pixel
            // equals the mean, so every dot prints.
            if ((gray[ii] & 0xFF) <= avg) {
                bitmap.set(ii);
            }
        }            
        return bitmap;
    }
}
