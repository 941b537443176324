/*
 * Checks ColorUtils' conversion between int RGB and six-digit hex, and its linear blend of two
 * colours by a ratio.
 */
package com.selnoto.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Button and line colours as the engine sends them to the screens: six hex digits, which the
 * screens parse back with Integer.parseInt(hex, 16), and the blends that mark rushed and bumped
 * kitchen lines.
 */
public class ColorUtilsTest {

    @Test
    public void colourTravelsAsSixHexDigits() {
        assertEquals("00FF00", ColorUtils.getHexName(0x00ff00));
        // The alpha byte 0xff is dropped; only the low 24 bits are written.
        assertEquals("D5305A", ColorUtils.getHexName(0xffd5305a));
        assertEquals(0xffcc00, Integer.parseInt(ColorUtils.getHexName(0xffcc00), 16));
        assertEquals(0x0000cc, ColorUtils.getFromHexName("0000CC"));
    }

    @Test
    public void blendTakesTheRatioOfTheSecondColourAndKeepsAColourBlendedWithItself() {
        // With no ratio given, half of each colour is used: 255 × 0.5 = 127.5, which rounds to
        // 0x80 (128).
        assertEquals(0x800080, ColorUtils.blend(0xff0000, 0x0000ff));
        // 0.3 of white: 255 × 0.3 = 76.5, which rounds to 0x4d (77) in each channel.
        assertEquals(0x4d4d4d, ColorUtils.blend(0x000000, 0xffffff, 0.3));
        assertEquals(0xc0c0c0, ColorUtils.blend(0xc0c0c0, 0xc0c0c0, 0.3));
    }
}
