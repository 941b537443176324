package com.selnoto.util;

/**
 * RGB colours as six hex digits without '#' (the form the button and parameter colours use, e.g.
 * "FFCC00"), and blending of two colours.
 */
public class ColorUtils {

    public static String getHexName(int color) {
        String hex = Integer.toHexString(color & 0xffffff).toUpperCase();
        while (hex.length() < 6) {
            hex = "0" + hex;
        }
        return hex;
    }

    public static int getFromHexName(String hexName) {
        return Integer.parseInt(hexName, 16);
    }

    /**
     * Half of each colour.
     */
    public static int blend(int color1, int color2) {
        return blend(color1, color2, 0.5);
    }

    /**
     * Each channel takes ratio of color2 and the rest of color1.
     */
    public static int blend(int color1, int color2, double ratio) {
        int r = (int) Math.round(((color1 >> 16) & 0xff) * (1 - ratio) + ((color2 >> 16) & 0xff) * ratio);
        int g = (int) Math.round(((color1 >> 8) & 0xff) * (1 - ratio) + ((color2 >> 8) & 0xff) * ratio);
        int b = (int) Math.round((color1 & 0xff) * (1 - ratio) + (color2 & 0xff) * ratio);
        return (r << 16) | (g << 8) | b;
    }
}
