/*
 * Implements the KeyStore native interface by passing every call unchanged to one KeyStoreImpl
 * instance.
 */
package com.selnoto.one;

public class KeyStoreStub implements KeyStore {
    private KeyStoreImpl impl = new KeyStoreImpl();
    
    @Override
    public byte[] getSynchronousKey(String keyStorePath, String keyStorePassword, String alias, String keyPassword) {
        return impl.getSynchronousKey(keyStorePath, keyStorePassword, alias, keyPassword);
    }

    @Override
    public boolean isSupported() {
        return impl.isSupported();
    }
}
