package com.selnoto.util;

import com.selnoto.ordyximpl.DecimalFormat;
import com.selnoto.ordyximpl.SimpleDateFormat;

import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

public class Formatter {
    
    public static char DECIMAL_SEPARATOR = '.';
    
    public static char THOUSANDS_SEPARATOR = ',';
    
    /**
     * Left pad a string with characters until it reaches it's maximum length
     * if it's length is identical to the length it is returned as is
     * if it's length is below it will be left padded, if it's length is more than
     * the max length the string will be truncated
     *
     * @param s the string to pad
     * @param pad the padding character to pad with
     * @param length the maximum length
     * @return the padded string
     */
    public static String lpad(String s, char pad, int length) {
        StringBuilder val = new StringBuilder();
        // Example: lpad("7", '0', 3) gives "007", and lpad("12345", ' ', 3) keeps the leftmost
        // "123". A zero or negative length returns s unchanged.
        if(s.length() < length) {
            for(int iter = 0 ; iter < length - s.length() ;  iter++) {
                val.append(pad);
            }
            val.append(s);
            return val.toString();
        }
        if(s.length() == length) {
            return s;
        }
        if(length > 0) {
            return s.substring(0, length);
        } else {
            return s;
        }
    }

    /**
     * Right pad a string with characters until it reaches it's maximum length
     * if it's length is identical to the length it is returned as is
     * if it's length is below it will be right padded, if it's length is more than
     * the max length the string will be truncated
     *
     * @param s the string to pad
     * @param pad the padding character to pad with
     * @param length the maximum length
     * @return the padded string
     */
    public static String rpad(String s, char pad, int length) {
        // Example: rpad("ab", '.', 4) gives "ab..". A longer s is cut to its first length chars,
        // and a zero or negative length returns s unchanged.
        StringBuilder val = new StringBuilder(s);
        if(s.length() < length) {
            for(int iter = 0 ; iter < length - s.length() ;  iter++) {
                val.append(pad);
            }
            return val.toString();
        }
        if(s.length() == length) {
            return s;
        }
        if(length > 0) {
            return s.substring(0, length);
        } else {
            return s;
        }
    }

    /**
     * Centers the string within pad characters
     *
     * @param s the string to center
     * @param pad the padding character to pad with
     * @param length the maximum length
     * @return the centered string
     */
    public static String center(String s, char pad, int length) {
        // An odd spare character goes to the right: "ab" in 7 gets (7-2+1)/2 = 3 pad chars on the
        // right and 2 on the left, giving "  ab   ". A string longer than length ends up as its
        // first length chars.
        int leftMargin = (length - s.length() + 1)/2;
        return lpad(rpad(s, pad, s.length() + leftMargin), pad, length);
    }
    
    public static String formatAmount(long value) {
        return formatAmount(value, true);
    }
    
    public static String formatAmount(long value, boolean grouping) {
        return formatDecimalPoints(value, 2, grouping);
    }
    public static String formatCurrency(long value) {
        return formatDecimalPoints(value, 2, true);
    }

    public static long parseAmount(String value) {
        return parseDecimalPoints(value, 2);
    }
    
    public static long parseExchangeRate(String value) {
        return parseDecimalPoints(value, 6);
    }
    
    /**
     * Parsing and formatting share the multiplier 10^decimalPoints, so a value must be read and
     * written with the same decimalPoints. parseAmount/formatAmount both use 2, and
     * parseExchangeRate/formatExchangeRate both use 6.
     */
    public static long parseDecimalPoints(String value, int decimalPoints) {
        DecimalFormat df = new DecimalFormat();
        df.setMinimumIntegerDigits(decimalPoints);
        df.setMultiplier((int) com.selnoto.ordyximpl.Math.pow(10.0, decimalPoints));
        return df.parse(value);
    }
 
    public static String formatPercentage(long value) {
        return formatDecimalPoints(value, 2, true);
    }
    
    public static String formatExchangeRate(long value) {
        return formatDecimalPoints(value, 6, true);
    }
    
    public static String formatDecimalPoints(long value, int decimalPoints, boolean grouping) {
        DecimalFormat df = new DecimalFormat();
        df.setMinimumIntegerDigits(1);
        df.setMinimumFractionDigits(decimalPoints);
        // decimalPoints must stay within 0..9, because the int cast of 10^10 no longer yields a
        // power of ten.
        df.setMultiplier((int) com.selnoto.ordyximpl.Math.pow(10.0, decimalPoints));
        df.setGroupingUsed(grouping);
        return df.format(value);
    }

    private static final String dateFormatterPattern = "MMM dd yyyy - HH:mm:ss";

    public static String formatDate(Date d) {
        // Each call builds its own formatter, so no formatter instance is shared between callers.
        // getDateFormatter also hands each caller a fresh instance to configure.
        SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatterPattern);
        return dateFormat.format(d);
    }
    
    public static String formatDate(TimeZone tz, Date d) {
        return getDateFormatter(tz).format(d);
    }
    
    public static SimpleDateFormat getDateFormatter(TimeZone tz) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatterPattern);
        dateFormat.setTimeZone(tz);
        return dateFormat;
    }
    
    /**
     * Truncates a string to the given length and appends elipses
     *
     * @param str The string to truncate
     * @param length the length to truncate to should be at least 3 or this will crash
     * @return The truncated string with elipses at its end
     */
    public static String trunc(String str, int length) {
        if(str.length() > length) {
            // The result is exactly length chars: trunc("abcdefgh", 6) gives "abc...".
            return str.substring(0, length - 3) + "...";
        }
        return str;
    }
    
    /**
     * Truncates a string to the given length and appends the given dots
     *
     * @param str The string to truncate
     * @param length the length to truncate to should be at least the length of dots or this will crash
     * @param dots the dots to append to the truncated string
     * @return The truncated string
     */
    public static String trunc(String str, String dots, int length) {
        if(str.length() > length) {
            // The result is exactly length chars: trunc("abcdefgh", "..", 5) gives "abc..".
            return str.substring(0, length - dots.length()) + dots;
        }
        return str;
    }

    /**
     * Removes any non numeric digit from the string
     *
     * @param str The string to parse
     * @return The digits of the string
     */
    public static String parseNumbersOnly(String str) {
        StringBuilder result = new StringBuilder();
        for(int iter = 0 ; iter < str.length() ; iter++) {
            char c = str.charAt(iter);
            // Only what Character.isDigit accepts is kept. Signs, separators and spaces are
            // dropped, so "-1,250.5" becomes "12505".
            if(Character.isDigit(c)) {
                result.append(c);
            }
        }
        return result.toString();
    }
    
    /**
     * Wraps a String allowing newlines to be inserted at the given size. Useful for text streams with word boundaries.
     *
     * @param text The string to be wrapped
     * @param width The wrapping width in characters
     * @return a vector of strings where each string is a line in the wrapped text
     */
    public static Vector wrap(String text, int width) {
        Vector lines = new Vector();
        // Newlines come back as tokens so that blank lines can be seen: "a\n\nb" gives ["a", "",
        // "b"]. A single newline only ends a line, and leading or trailing newlines add nothing.
        // Empty text gives an empty Vector.
        StringTokenizer tokenizer = new StringTokenizer(text, "\n", true);
        boolean lastNewline = false;
        while(tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            if(token.equals("\n")) {
                if(lastNewline) {
                    lines.addElement("");
                }
                lastNewline = true;
                continue;
            }
            wrapProcessToken(token, width, lines);
            lastNewline = false;
        }
        return lines;
    }
    
    /**
     * Adds lines of at most width chars and drops the space each line breaks at. With width 10,
     * "hello big world" gives "hello big" and "world". width must be positive: with 0, the
     * hard-cut branch recurses on the unchanged text without end.
     */
    private static void wrapProcessToken(String text, int width, Vector lines) {
        if(text.length() > width) {
            int i = text.indexOf(" ");
            // There is no space inside the first width chars, so the word is cut hard at width and
            // the rest is wrapped again.
            if(i == -1 || i > width) {
                lines.addElement(text.substring(0, width));
                wrapProcessToken(text.substring(width), width, lines);
                return;
            }
            // The only space is trailing. Here the length is width + 1, so dropping that space
            // makes the line fit.
            if(i == text.length() - 1) {
                lines.addElement(text.substring(0, text.length() - 1));
                return;
            }
            // the first space always counts, later ones only when before the width
            int lastPos = i;
            int pos = text.indexOf(" ", i + 1);
            while(pos < width && pos != -1) {
                lastPos = pos;
                pos = text.indexOf(" ", pos + 1);
            }
            lines.addElement(text.substring(0, lastPos));
            // A break at the final character leaves nothing further to wrap.
            if(lastPos < text.length() - 1) {
                wrapProcessToken(text.substring(lastPos + 1), width, lines);
            }
            return;
        }
        lines.addElement(text);
    }
}
