/*
 * Bundles what a host sends to identify itself: a signature made by Security over this machine's
 * host address, the host's own public key, the address itself, and a master public key passed in
 * by the caller. Keys are stored as Base64 modulus and exponent pairs, so the whole object maps to
 * and from plain string keys. getPublicKey and getMasterPublicKey rebuild key parameters from
 * those pairs. An object built with the no-argument constructor and then read holds whatever the
 * map supplied.
 */
package com.selnoto.host;

import com.codename1.util.Base64;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.net.Security;
import com.selnoto.ordyximpl.InetAddress;

import java.io.IOException;
import java.util.Map;

import javabc.BigInteger;

import org.bouncycastle.crypto.params.RSAKeyParameters;

/**
 * Signed host address together with the host's and the master public keys
 */
public class Signature extends MappableAdapter {
    /**
     * Base64 of the signature bytes over the host address string.
     */
    protected String encoded;
    protected String publicKeyModulus;
    protected String publicKeyExponent;
    protected String hostAddress;
    /**
     * Master key pair from the constructor parameter, kept apart from the key Security itself
     * holds.
     */
    protected String masterPublicKeyModulus;
    protected String masterPublicKeyExponent;

    public Signature() {
    }

    /**
     * Reads the local host address once and uses the same string both for signing and for
     * hostAddress, so the stored address is exactly the one that was signed.
     */
    public Signature(RSAKeyParameters publicKey) throws Exception {
        InetAddress address = InetAddress.getLocalHost();

        Security security = Security.getInstance();
        byte [] signature = security.getSignature(address.getHostAddress());

        setEncoded(Base64.encode(signature));

        // The host key comes from Security's own key, not from the parameter.
        byte [] modulus = security.getPublicKey().getModulus().toByteArray();
        byte [] exponent = security.getPublicKey().getExponent().toByteArray();
        setPublicKeyModulus(Base64.encode(modulus));
        setPublicKeyExponent(Base64.encode(exponent));

        setHostAddress(address.getHostAddress());

        // The parameter supplies only the master key fields; a null publicKey throws
        // NullPointerException here, after the other fields have already been set.
        modulus = publicKey.getModulus().toByteArray();
        exponent = publicKey.getExponent().toByteArray();
        setMasterPublicKeyModulus(Base64.encode(modulus));
        setMasterPublicKeyExponent(Base64.encode(exponent));
    }

    @Override
    public void read(MappingFactory mappingFactory, Map map) throws Exception {
        super.read(mappingFactory, map);
        setEncoded(mappingFactory.getString(map, "encoded"));
        setPublicKeyModulus(mappingFactory.getString(map, "publicKeyModulus"));
        setPublicKeyExponent(mappingFactory.getString(map, "publicKeyExponent"));
        setHostAddress(mappingFactory.getString(map, "hostAddress"));
        setMasterPublicKeyModulus(mappingFactory.getString(map, "masterPublicKeyModulus"));
        setMasterPublicKeyExponent(mappingFactory.getString(map, "masterPublicKeyExponent"));
    }

    @Override
    public Map write(MappingFactory mappingFactory, boolean nested) {
        Map map = super.write(mappingFactory, nested);
        mappingFactory.put(map, "encoded", getEncoded());
        mappingFactory.put(map, "publicKeyModulus", getPublicKeyModulus());
        mappingFactory.put(map, "publicKeyExponent", getPublicKeyExponent());
        mappingFactory.put(map, "hostAddress", getHostAddress());
        mappingFactory.put(map, "masterPublicKeyModulus", getMasterPublicKeyModulus());
        mappingFactory.put(map, "masterPublicKeyExponent", getMasterPublicKeyExponent());
        return map;
    }

    /**
     * Decodes the host key pair; both strings must be non-null or getBytes throws
     * NullPointerException.
     */
    public RSAKeyParameters getPublicKey() throws IOException {
        return Security.getInstance().generatePublicKey(
            new BigInteger(Base64.decode(getPublicKeyModulus().getBytes())),
            new BigInteger(Base64.decode(getPublicKeyExponent().getBytes()))
        );
    }

    /**
     * Uses the same decoding for the master pair, which stays separate from the host key.
     */
    public RSAKeyParameters getMasterPublicKey() throws IOException {
        return Security.getInstance().generatePublicKey(
            new BigInteger(Base64.decode(getMasterPublicKeyModulus().getBytes())),
            new BigInteger(Base64.decode(getMasterPublicKeyExponent().getBytes()))
        );
    }


    public String getEncoded() {
        return encoded;
    }

    public void setEncoded(String encoded) {
        this.encoded = encoded;
    }

    public String getPublicKeyModulus() {
        return publicKeyModulus;
    }

    public void setPublicKeyModulus(String publicKeyModulus) {
        this.publicKeyModulus = publicKeyModulus;
    }

    public String getPublicKeyExponent() {
        return publicKeyExponent;
    }

    public void setPublicKeyExponent(String publicKeyExponent) {
        this.publicKeyExponent = publicKeyExponent;
    }

    /**
     * When built by the constructor this is the exact string that was signed; after read it is
     * whatever the map held.
     */
    public String getHostAddress() {
        return hostAddress;
    }

    public void setHostAddress(String hostAddress) {
        this.hostAddress = hostAddress;
    }

    public String getMasterPublicKeyModulus() {
        return masterPublicKeyModulus;
    }

    public void setMasterPublicKeyModulus(String masterPublicKeyModulus) {
        this.masterPublicKeyModulus = masterPublicKeyModulus;
    }

    public String getMasterPublicKeyExponent() {
        return masterPublicKeyExponent;
    }

    public void setMasterPublicKeyExponent(String masterPublicKeyExponent) {
        this.masterPublicKeyExponent = masterPublicKeyExponent;
    }
}
