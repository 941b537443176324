package com.selnoto.util;

import java.util.ArrayList;

public class StringUtils {

    /**
     * Replaces every occurrence of toReplace in source by the given string.
     */
    public static String replace(String source, String toReplace, String by) {
        // A null replacement removes the matches. The capacity of twice the source length is only
        // an initial size guess.
        StringBuffer sb = new StringBuffer(source.length() * 2);
        int last = 0;
        int cur;
        if(by == null) {
            by = "";
        }
        // Searching resumes after each match, so inserted text is never rescanned. "aaa" with "aa"
        // replaced by "b" gives "ba".
        while((cur = source.indexOf(toReplace, last)) >= 0) {
            sb.append(source.substring(last, cur));
            sb.append(by);
            last = cur + toReplace.length();
        }
        sb.append(source.substring(last));
        return sb.toString();
    }

    /**
     * Returns true if the string is null or contains only whitespace.
     */
    public static boolean isEmpty(String source) {
        if(source == null) {
            return true;
        } else {
            return source.trim().length() == 0;
        }
    }

    /**
     * Returns true if the buffer is null or contains only whitespace.
     */
    public static boolean isEmpty(StringBuffer source) {
        if(source == null) {
            return true;
        } else {
            return source.toString().trim().length() == 0;
        }
    }

        /**
     * Returns whether or not two strings are equal. It is guaranteed that
     * this function handles correctly the possible <b>null</b> situation.
     *
     * @param str1 the first string to compare.
     * @param str2 the second string to compare.
     * @param ignoreCase true if the comparison ignores the case; otherwise,
     * it is not ignored.
     * @return true if both strings are equal; otherwise false.
     */
    static public boolean equals(String str1, String str2, boolean ignoreCase) {
        if(str1 != null && str2 != null) {
            return ignoreCase ? str1.equalsIgnoreCase(str2) : str1.equals(str2);
        } else {
            return (str1 == null && str2 == null);
        }
    }

    /**
     * Null input gives an empty list. Empty pieces before or between delimiters are kept, but a
     * trailing empty piece is dropped. "a,,b," gives [a, "", b] and ",a" gives ["", a].
     */
    static public ArrayList<String> split(String s, String delimiter) {
        ArrayList<String> ret = new ArrayList<String>();
        if (s != null) {
            int pos;
            while (!s.isEmpty()) {
                pos = s.indexOf(delimiter);
                if (pos == -1) {
                    break;
                }
                ret.add(s.substring(0, pos));
                s = s.substring(pos + delimiter.length());
            }
            if (!s.isEmpty()) {
                ret.add(s);
            }
        }
        return ret;
    }

    
    /**
     * Accepts an optional leading minus followed by at least one character, and at most one '.'
     * after the first character. "-5", "3.14" and "1." pass; ".5", "-" and "1.2.3" fail.
     * Character.isDigit also accepts non-ASCII digits.
     */
    public static boolean isNumeric(String str) {
        if(str == null || str.isEmpty() || (!Character.isDigit(str.charAt(0)) && 
                (str.charAt(0) != '-' || str.length() < 2))) {
            return false;
        }
        boolean decimal = false;
        for(char c : str.substring(1).toCharArray()) {
            if(!Character.isDigit(c)) {
                if(c != '.' || decimal) {
                    return false;
                } else {
                    decimal = true;
                }
            }
        }
        return true;
    }

    /**
     * Digits only, with no sign and no length limit, so true does not mean the value fits in an
     * int.
     */
    public static boolean isUnsignedInt(String str) {
        if(str == null || str.isEmpty()) {
            return false;
        }
        for(char c : str.toCharArray()) {
            if(!Character.isDigit(c)) {
                return false;
            }
        }
        return true;
    }


    public static String getNonNullValue(String str) {
        return str == null ? "" : str;
    }
}
