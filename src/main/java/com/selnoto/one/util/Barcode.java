/*
 * Native interface that renders code text as barcode image bytes in a named standard and size.
 */
package com.selnoto.one.util;

import com.codename1.system.NativeInterface;

public interface Barcode extends NativeInterface {
    public byte[] generate(String code, String standard, int width, int height);
}
