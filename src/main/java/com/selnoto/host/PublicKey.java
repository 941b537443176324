/*
 * Carries an RSA public key as two Base64 strings, one for the modulus and one for the exponent,
 * so it can be written to and read from a map like other mappable objects. The constructor encodes
 * the BigInteger byte form of a key, and getPublicKey decodes those bytes back into key parameters
 * through Security.
 */
package com.selnoto.host;

import com.codename1.util.Base64;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.net.Security;

import java.io.IOException;
import java.util.Map;

import javabc.BigInteger;

import org.bouncycastle.crypto.params.RSAKeyParameters;

/**
 * RSA public key kept as Base64 modulus and exponent
 */
public class PublicKey extends MappableAdapter {
    protected String modulus;
    protected String exponent;

    public PublicKey() {
    }

    /**
     * The byte arrays from toByteArray are what getPublicKey later passes back to BigInteger, so
     * the two must stay in step.
     */
    public PublicKey(RSAKeyParameters publicKey) {
        byte [] modulus = publicKey.getModulus().toByteArray();
        byte [] exponent = publicKey.getExponent().toByteArray();
        setModulus(Base64.encode(modulus));
        setExponent(Base64.encode(exponent));
    }

    @Override
    public void read(MappingFactory mappingFactory, Map map) throws Exception {
        super.read(mappingFactory, map);
        setModulus(mappingFactory.getString(map, "modulus"));
        setExponent(mappingFactory.getString(map, "exponent"));
    }

    @Override
    public Map write(MappingFactory mappingFactory, boolean nested) {
        Map map = super.write(mappingFactory, nested);
        mappingFactory.put(map, "modulus", getModulus());
        mappingFactory.put(map, "exponent", getExponent());
        return map;
    }

    /**
     * Both fields must be set, since a null modulus or exponent throws NullPointerException at
     * getBytes; Security builds the key from the two decoded numbers.
     */
    public RSAKeyParameters getPublicKey() throws IOException {
        return Security.getInstance().generatePublicKey(
            new BigInteger(Base64.decode(getModulus().getBytes())),
            new BigInteger(Base64.decode(getExponent().getBytes()))
        );
    }

    public String getModulus() {
        return modulus;
    }

    public void setModulus(String modulus) {
        this.modulus = modulus;
    }

    public String getExponent() {
        return exponent;
    }

    public void setExponent(String exponent) {
        this.exponent = exponent;
    }
}
