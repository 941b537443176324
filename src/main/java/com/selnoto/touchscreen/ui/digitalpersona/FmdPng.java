package com.selnoto.touchscreen.ui.digitalpersona;

import com.selnoto.db.MappableAdapter;

/**
 * A PNG picture of one fingerprint sample taken during enrollment.
 */
public class FmdPng extends MappableAdapter {
    protected byte[] png;

    public byte[] getPng() {
        return png;
    }
}
