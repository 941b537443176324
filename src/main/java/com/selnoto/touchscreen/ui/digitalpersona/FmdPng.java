package com.selnoto.touchscreen.ui.digitalpersona;

import com.selnoto.db.MappableAdapter;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * A PNG picture of one fingerprint sample taken during enrollment.
 */
public class FmdPng extends MappableAdapter {
    protected byte[] png;

    public InputStream getPng() {
        return new ByteArrayInputStream(png);
    }
}
