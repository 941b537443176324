/*
 * Reads a key from a BKS keystore file: getKeyStore loads the file at keyStorePath with the store
 * password, then the key under alias is recovered with the key password and its encoded bytes are
 * returned. Any failure along the way is logged through Log.e and turns into a null result.
 */
package com.selnoto.one;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

public class KeyStoreImpl {
    protected static final String KEY_STORE_TYPE = "bks";

    public byte[] getSynchronousKey(String keyStorePath, String keyStorePassword, String alias, String keyPassword) {
        try {
            java.security.KeyStore keyStore = getKeyStore(keyStorePath, keyStorePassword);
            java.security.Key key = keyStore.getKey(alias, keyPassword.toCharArray());
            // getKey returns null for an unknown alias, so this line then throws and the catch
            // also yields null.
            return key.getEncoded();
        } catch (Exception ex) {
            Log.e(ex);
        }
        return null;
    }    
    
    private java.security.KeyStore getKeyStore(String keyStorePath, String keyStorePassword) throws KeyStoreException, FileNotFoundException, IOException, NoSuchAlgorithmException, CertificateException {
        java.security.KeyStore keyStore = java.security.KeyStore.getInstance(KEY_STORE_TYPE);
        keyStore.load(new FileInputStream(keyStorePath), keyStorePassword.toCharArray());
        return keyStore;
    }
    
    public boolean isSupported() {
        return true;
    }
}
