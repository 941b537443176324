/*
 * Converts a double to a long by floor, half-up rounding or ceiling, chosen by a method code. For
 * example, -2.5 gives -3, -2 and -2 respectively, and an unknown code gives 0.
 */
package com.selnoto.util;

public class RoundingUtils {
    public static final int ROUNDING_METHOD_FLOOR = 1;
    public static final int ROUNDING_METHOD_ROUND = 2;
    public static final int ROUNDING_METHOD_CEIL = 3;
    
    public static long round(double value, int method) {
        switch (method) {
            case ROUNDING_METHOD_FLOOR:
                return (long) Math.floor(value);
            case ROUNDING_METHOD_ROUND:
                return Math.round(value);
            case ROUNDING_METHOD_CEIL:
                return (long) Math.ceil(value);
        }
        return 0;
    }
}
