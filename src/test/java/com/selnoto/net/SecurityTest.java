/*
 * Checks the station's RSA key pair from Security.getInstance(). Data encrypted with the public
 * key opens again with the station's private key, and a signature over a host name verifies only
 * for that name.
 */
package com.selnoto.net;

import com.selnoto.TestSupport;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The station's RSA key, made at start as SelnotoOne.init makes it: card data wrapped with the public
 * key opens only with the station's private key, and a host signature verifies only for its name.
 */
public class SecurityTest {

    @BeforeClass
    public static void display() throws Exception {
        TestSupport.display();
    }

    @Test
    public void cardDataWrappedWithThePublicKeyOpensWithTheStationKey() throws Exception {
        Security security = Security.getInstance();
        RSAKeyParameters publicKey = security.getPublicKey();
        // The modulus bit length fixes the key size at 2048 bits.
        assertEquals(2048, publicKey.getModulus().bitLength());
        byte[] track = "%B4111111111111111^TEST/CARD^2512101?".getBytes(StandardCharsets.UTF_8);
        byte[] wrapped = Security.encrypt(publicKey, track);
        // Read as Latin-1, the wrapped bytes must not hold the card number in clear text.
        assertFalse(new String(wrapped, StandardCharsets.ISO_8859_1).contains("4111111111111111"));
        assertArrayEquals(track, security.decrypt(wrapped));
    }

    @Test
    public void signatureVerifiesOnlyForTheSignedHostName() throws Exception {
        Security security = Security.getInstance();
        byte[] signature = security.getSignature("station1.local");
        assertTrue(security.verifySignature(signature, security.getPublicKey(), "station1.local", null));
        // Same signature, same key, different name: verification must fail.
        assertFalse(security.verifySignature(signature, security.getPublicKey(), "station2.local", null));
    }
}
