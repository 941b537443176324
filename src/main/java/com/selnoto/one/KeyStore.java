package com.selnoto.one;

import com.codename1.system.NativeInterface;

/**
 * Native extension to get the key from a .bks keystore
 */
public interface KeyStore extends NativeInterface {
    /**
     * Reads the key stored under alias from the keystore file at keyStorePath.
     */
    byte[] getSynchronousKey(String keyStorePath, String keyStorePassword, String alias, String keyPassword);
}
