/*
 * Implements Barcode by passing each call straight to a BarcodeImpl, which reports itself
 * supported.
 */
package com.selnoto.one.util;

public class BarcodeStub implements Barcode {

    private BarcodeImpl impl = new BarcodeImpl();
    
    @Override
    public byte[] generate(String code, String standard, int width, int height) {
        return impl.generate(code, standard, width, height);
    }

    @Override
    public boolean isSupported() {
        return impl.isSupported();
    }
    
}
