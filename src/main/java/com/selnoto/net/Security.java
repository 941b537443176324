/*
 * A singleton that holds this device's key material and helpers built on Bouncy Castle. It has an
 * RSA key pair, generated when the instance is created, which signs text and decrypts data. It
 * also has a DESede key, loaded lazily from a key store file through a native KeyStore and cached
 * for every later call. Static helpers encrypt and decrypt with a given DESede key or RSA public
 * key and produce random salt. verifySignature checks a peer's signature over a host name,
 * optionally gated by a TrustedHostNames callback. Instances come only from getInstance.
 */
package com.selnoto.net;

import com.codename1.io.FileSystemStorage;
import com.codename1.system.NativeLookup;
import com.selnoto.one.KeyStore;
import com.selnoto.touchscreen.Storage;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javabc.BigInteger;
import javabc.SecureRandom;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.BufferedAsymmetricBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.DESedeParameters;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.signers.RSADigestSigner;
import org.bouncycastle.crypto.util.PublicKeyFactory;

public class Security {

    /**
     * Key store types.
     */
    protected static final String KEY_STORE_TYPE = "jceks";
    
    /**
     * Synchronous transformation.
     */
    protected static final String SYNCHRONOUS_TRANSFORMATION = "DESede/ECB/PKCS5Padding";
    /**
     * Asynchronous algorithm.
     */
    protected static final String ASYNCHRONOUS_ALGORITHM = "RSA";
    /**
     * Asynchronous algorithm cipher.
     */
    protected static final String ASYNCHRONOUS_ALGORITHM_CIPHER = ASYNCHRONOUS_ALGORITHM+"/ECB/PKCS1Padding";
    /**
     * Asynchronous key size.
     */
    protected static final int ASYNCHRONOUS_KEY_SIZE = 2048;
    /**
     * Signature algorithm.
     */
    protected static final String SIGNATURE_ALGORITHM = "MD5with" + ASYNCHRONOUS_ALGORITHM;
    /**
     * Salt bytes size.
     */
    protected static final int SALT_BYTES_SIZE = 8;
    /**
     * Hash default iterations.
     */
    protected static final int HASH_DEFAULT_ITERATIONS = 1000;

    /**
     * Synchronous key alias prefix.
     */
    public static final String SYNCHRONOUS_KEY_ALIAS_PREFIX = "selnotoKey";

    /**
     * Callback that lets verifySignature refuse hosts before any signature check is made.
     */
    public static interface TrustedHostNames {
        public boolean isTrustedHostName(String hostname);
        /**
         * Returns true if the signature needs to be verified, otherwise false.
         * @return
         */
        public boolean verifySignature();
    }
    
    public static class KeyStoreManagerException extends Exception {
        public KeyStoreManagerException(String message){
            super(message);
        }
    }

    /**
     * Source of the key store file name, alias and passwords of the kind getSynchronousKey takes
     * as arguments.
     */
    public static interface KeyStoreManager {
        public String getKeyStoreFilename();
        public String getKeyAlias() throws KeyStoreManagerException;
        public String getKeyStorePassword() throws KeyStoreManagerException;
        public String getKeyPassword() throws KeyStoreManagerException;
        public boolean isAuthenticated();
        public void setKeyStoreManagerPassword(String password);
    }
    
    /**
     * Synchronous key store.
     */
    private static final KeyStore keyStore = NativeLookup.create(KeyStore.class);

    /**
     * Asynchronous key pair.
     */
    protected AsymmetricCipherKeyPair keyPair = null;
    /**
     * Synchronous key.
     */
    protected volatile DESedeParameters synchronousKey = null;

    /**
     * Constructor of the Security object.
     */
    private Security(){
        // The pair is not persisted, so each new Security instance creates a fresh one; this
        // happens once per process through getInstance.
        RSAKeyPairGenerator generator = new RSAKeyPairGenerator();
        BigInteger publicExponent = BigInteger.valueOf(0x10001);
        // 0x10001 is the standard RSA public exponent 65537, and 12 is the prime certainty passed
        // to the generator; ASYNCHRONOUS_KEY_SIZE gives a 2048-bit modulus.
        generator.init(new RSAKeyGenerationParameters(publicExponent, new SecureRandom(), ASYNCHRONOUS_KEY_SIZE, 12));
        keyPair = generator.generateKeyPair();
    }

    public RSAKeyParameters getPublicKey(){
        // Peers receive this key and pass it to the static RSA encrypt; only decrypt on this
        // instance can reverse the result.
        return (RSAKeyParameters) keyPair.getPublic();
    }

    public AsymmetricKeyParameter generatePublicKey(byte[]header) throws IOException {
        // Parses a DER-encoded SubjectPublicKeyInfo structure into key parameters; malformed input
        // makes Bouncy Castle throw.
        return PublicKeyFactory.createKey(header);
    }

    public RSAKeyParameters generatePublicKey(BigInteger modulus, BigInteger publicExponent) throws IOException {
        // The false flag marks these parameters as a public, not private, key.
        return new RSAKeyParameters(false, modulus, publicExponent);
    }
    
    /**
     * Creates a signature.
     * @param text
     * @return
     * @throws java.lang.Exception
     */
    public byte[] getSignature(String text) throws Exception {
        RSADigestSigner  signer = new RSADigestSigner(new MD5Digest());
        // Signs the UTF-8 bytes of the text with an MD5 digest and the private key, so a verifier
        // must hash exactly the same string.
        byte[] toSign = getSignatureData(text);
        signer.init(true, keyPair.getPrivate());
        signer.update(toSign, 0, toSign.length);
        return signer.generateSignature();
    }

    /**
     * Verifies a signature given by the public key and signature data supplied.
     * When the trust host names is given, the signature is only verified when the host name is trusted.
     * @param signature
     * @param publicKey
     * @param hostname
     * @param trustedHostNames
     * @return
     * @throws java.lang.Exception
     */
    public boolean verifySignature(byte[]signature, CipherParameters publicKey, String hostname, TrustedHostNames trustedHostNames) throws Exception {
        boolean verified = false;
        // With no callback every host is checked; with one, an untrusted host returns false
        // without looking at the signature.
        if(trustedHostNames == null || trustedHostNames.isTrustedHostName(hostname)) {
            RSADigestSigner signer = new RSADigestSigner(new MD5Digest());
            // The signed data is the host name itself, so this matches a peer's
            // getSignature(hostname) made with the private half of publicKey.
            byte[] toSign = getSignatureData(hostname);
            signer.init(false, publicKey);
            signer.update(toSign, 0, toSign.length);
            verified = signer.verifySignature(signature);
        }
        return verified;
    }

    private byte[] getSignatureData(String text) throws UnsupportedEncodingException {
        return text.getBytes("UTF8");
    }

    /**
     * Returns the synchronous key.
     * @param keyStoreFile
     * @param keyAlias
     * @param keyPassword
     * @param keyStorePassword
     * @return 
     */
    public DESedeParameters getSynchronousKey(String keyStoreFile, String keyAlias, String keyPassword, String keyStorePassword) throws Exception {
        // Double-checked locking: the volatile field is read once into a local, and only a null
        // result takes the lock. There it is read again, so concurrent first callers load the key
        // once.
        DESedeParameters synchronousKey = this.synchronousKey;
        if(synchronousKey == null) {
            synchronized (securityLock) {
                // Once a key is cached, later calls return it and ignore all four arguments.
                if((synchronousKey = this.synchronousKey) == null) {
                    byte []bytes = null;
                    FileSystemStorage fs = FileSystemStorage.getInstance();
                    // When the native store is unsupported, bytes stays null and the method
                    // throws, as it does whenever the native call returns null.
                    if(keyStore.isSupported()){
                        // The file is resolved under the app home path and converted to a native
                        // path before the native store opens it.
                        bytes = keyStore.getSynchronousKey(Storage.getNativePath(fs.getAppHomePath()+keyStoreFile), keyAlias, keyPassword, keyStorePassword);
                    }
                    if(bytes == null) {
                        throw new Exception("Key not found!!!");
                    }
                    // Sets both the local and the volatile field; the field is written only after
                    // the parameters object is fully built.
                    synchronousKey = this.synchronousKey = new DESedeParameters(bytes);
                }
            }
        }
        return synchronousKey;
    }

    /**
     * Encrypt the bytes array with the synchronous key supplied.
     * @param key
     * @param bytes 
     * @return 
     * @throws Exception 
     */
    public static byte[] encrypt(DESedeParameters key, byte[]bytes) throws Exception {
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new DESedeEngine());
        cipher.init(true, key);
        // Bouncy Castle's default padding here is PKCS7 on 8-byte DESede blocks, so 10 input bytes
        // give 16 output bytes, and 16 give 24.
        byte[] buffer = new byte[cipher.getOutputSize(bytes.length)];
        // doFinal writes the padded last block after what processBytes emitted; together they fill
        // the buffer exactly.
        cipher.doFinal(buffer, cipher.processBytes(bytes, 0, bytes.length, buffer, 0));
        return buffer;
    }

    /**
     * Decrypt the bytes array with the synchronous key supplied.
     * @param key
     * @param bytes 
     * @return 
     * @throws Exception 
     */
    public static byte[] decrypt(DESedeParameters key, byte[]bytes) throws Exception {
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new DESedeEngine());
        cipher.init(false, key);
        // For decryption the output size is only an upper bound because padding is stripped in
        // doFinal. The real length is summed and the array trimmed: 16 cipher bytes holding 10
        // plain bytes yield 10 bytes.
        byte[] buffer = new byte[cipher.getOutputSize(bytes.length)];
        int length = cipher.processBytes(bytes, 0, bytes.length, buffer, 0);
        // Input that isn't a whole number of blocks, or that carries bad padding, makes doFinal
        // throw.
        length += cipher.doFinal(buffer, length);
        byte[] result = new byte[length];
        System.arraycopy(buffer, 0, result, 0, length);
        return result;
    }

    /**
     * Encrypt the bytes array with the asynchronous key supplied.
     * @param publicKey
     * @param bytes 
     * @return 
     * @throws Exception 
     */
    public static byte[] encrypt(RSAKeyParameters publicKey, byte[]bytes) throws Exception {
        // RSAEngine is raw RSA with no padding scheme, and the buffered wrapper holds a single
        // block, so data longer than one key-sized block is rejected with an exception.
        BufferedAsymmetricBlockCipher cipher = new BufferedAsymmetricBlockCipher(new RSAEngine());
        cipher.init(true, publicKey);
        cipher.processBytes(bytes, 0, bytes.length);
        return cipher.doFinal();
    }

    /**
     * Decrypt the bytes array with the asynchronous private key of the current instance.
     * @param bytes 
     * @return 
     * @throws Exception 
     */
    public byte[] decrypt(byte[]bytes) throws Exception {
        BufferedAsymmetricBlockCipher cipher = new BufferedAsymmetricBlockCipher(new RSAEngine());
        // Reverses the static RSA encrypt only for data encrypted with this instance's
        // getPublicKey.
        cipher.init(false, keyPair.getPrivate());
        cipher.processBytes(bytes, 0, bytes.length);
        return cipher.doFinal();
    }

    /**
     * Returns a random salt as a byte array.
     * @return
     * @throws java.lang.Exception
     */
    public static byte[] getSalt()throws Exception {
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
        // SALT_BYTES_SIZE yields an 8-byte salt from a generator created fresh on each call.
        byte[]bytes = new byte[SALT_BYTES_SIZE];
        random.nextBytes(bytes);
        return bytes;
    }

    private static volatile Security security = null;
    /**
     * Guards the lazy key load in getSynchronousKey; it is separate from the class monitor that
     * getInstance synchronizes on.
     */
    private static final Object securityLock = new Object();

    /**
     * The static synchronized method locks on the class, so concurrent first callers create only
     * one instance and run only one RSA key generation.
     */
    public static synchronized Security getInstance() {
        if(security == null) {
            security = new Security();
        }
        return security;
    }
 
}
