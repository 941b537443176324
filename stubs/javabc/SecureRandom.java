// Stand-in for the Codename One bouncycastle port's javabc.SecureRandom: handing on to java.security.SecureRandom, so the served bcprov takes it.
package javabc;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandomSpi;
import java.security.Security;

public class SecureRandom extends java.security.SecureRandom {
    public SecureRandom() {
    }

    private SecureRandom(SecureRandomSpi spi, Provider provider) {
        super(spi, provider);
    }

    /**
     * A generator of the named algorithm, from the first installed provider that has one.
     */
    public static SecureRandom getInstance(String algorithm) throws NoSuchAlgorithmException {
        for (Provider provider : Security.getProviders()) {
            Provider.Service service = provider.getService("SecureRandom", algorithm);
            if (service != null) {
                return new SecureRandom((SecureRandomSpi) service.newInstance(null), provider);
            }
        }
        throw new NoSuchAlgorithmException(algorithm + " SecureRandom not available");
    }
}
