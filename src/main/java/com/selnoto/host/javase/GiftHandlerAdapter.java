/*
 * Bridges the host's gift card operations to a native handler. Each call serializes the signature,
 * the settings map and the card data to JSON, passes the strings to native code, and maps the JSON
 * reply back into a PaymentCardDataResponse. It reuses the mapper, factory and reply checks of the
 * javase PaymentHandlerAdapter it extends. It also swaps in a GiftHandler lookup, so the payment
 * calls it inherits reach the same native object. When the native side reports it is unsupported,
 * each gift call returns null.
 */
package com.selnoto.host.javase;

import com.codename1.system.NativeLookup;
import com.codename1.util.regex.StringReader;
import com.selnoto.host.PaymentCardData;
import com.selnoto.host.PaymentCardDataResponse;
import com.selnoto.host.PublicKeyMismatchException;
import com.selnoto.host.Signature;
import com.selnoto.net.Security;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.util.EmailManager;
import com.selnoto.util.FileReplicator;

import java.io.IOException;
import java.util.Map;

public class GiftHandlerAdapter extends PaymentHandlerAdapter implements com.selnoto.host.GiftHandler {
    
    public GiftHandlerAdapter(FileReplicator fileReplicator, Security.TrustedHostNames trustedHostNames, Security.KeyStoreManager keyStoreManager, EmailManager emailManager) {
        super(fileReplicator, trustedHostNames, keyStoreManager, emailManager);
        // This replaces the PaymentHandler lookup that the superclass constructor has already
        // made. The gift methods below cast this field to GiftHandler, so it must keep holding
        // one.
        paymentHandler = NativeLookup.create(GiftHandler.class); 
    }

    /**
     * Returns null when the native side is unsupported. A reply that starts with the exception
     * prefix, or that cannot be parsed into a response, is thrown instead.
     */
    @Override
    public PaymentCardDataResponse register(Signature signature, Map<String, String> paymentHandler, final PaymentCardData paymentCardData) throws IOException, PublicKeyMismatchException {
        if (this.paymentHandler.isSupported()) {
            // The paymentHandler parameter is the settings map, while this.paymentHandler is the
            // native object. The card data is written through the factory and then turned into a
            // JSON string.
            String ret = ((GiftHandler)this.paymentHandler).register(mapper.writeValueAsString(signature), mapper.writeValueAsString(paymentHandler), mapper.writeValueAsString(paymentCardData.write(factory, false)));
            // This must run before parsing. An exception reply would otherwise surface only as a
            // parse failure.
            processResultPublicKeyMismatchException(ret);
            try {
                return factory.create(PaymentCardDataResponse.class, ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(ret)));
            } catch(Exception ex) {
                throw new RuntimeException(ex);
            }
        }
        return null;
    }    

    @Override
    public PaymentCardDataResponse activate(Signature signature, Map<String, String> paymentHandler, final PaymentCardData paymentCardData) throws PublicKeyMismatchException {
        if (this.paymentHandler.isSupported()) {
            String ret = ((GiftHandler)this.paymentHandler).activate(mapper.writeValueAsString(signature), mapper.writeValueAsString(paymentHandler), mapper.writeValueAsString(paymentCardData.write(factory, false)));
            // If a prefixed reply names PublicKeyMismatchException, that checked exception is
            // thrown. Any other prefixed reply becomes a RuntimeException holding the text after
            // the prefix.
            processResultPublicKeyMismatchException(ret);
            try {
                // The reply is parsed as JSON and handed to the factory to build the response.
                // Malformed JSON or a failed mapping lands in the catch below.
                return factory.create(PaymentCardDataResponse.class, ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(ret)));
            } catch(Exception ex) {
                // Callers receive the parse or mapping failure as the cause of an unchecked
                // exception.
                throw new RuntimeException(ex);
            }
        }
        return null;
    }

    @Override
    public PaymentCardDataResponse addBalance(Signature signature, Map<String, String> paymentHandler, final PaymentCardData paymentCardData) throws  PublicKeyMismatchException {
        if (this.paymentHandler.isSupported()) {
            String ret = ((GiftHandler)this.paymentHandler).addBalance(mapper.writeValueAsString(signature), mapper.writeValueAsString(paymentHandler), mapper.writeValueAsString(paymentCardData.write(factory, false)));
            processResultPublicKeyMismatchException(ret);
            try {
                return factory.create(PaymentCardDataResponse.class, ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(ret)));
            } catch(Exception ex) {
                throw new RuntimeException(ex);
            }
        }
        return null;
    }

    @Override
    public PaymentCardDataResponse getBalance(Signature signature, Map<String, String> paymentHandler, final PaymentCardData paymentCardData) throws  PublicKeyMismatchException {
        if (this.paymentHandler.isSupported()) {
            // A balance query also goes through the support check, so without native support the
            // caller gets null, not a zero balance.
            String ret = ((GiftHandler)this.paymentHandler).getBalance(mapper.writeValueAsString(signature), mapper.writeValueAsString(paymentHandler), mapper.writeValueAsString(paymentCardData.write(factory, false)));
            processResultPublicKeyMismatchException(ret);
            try {
                return factory.create(PaymentCardDataResponse.class, ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(ret)));
            } catch(Exception ex) {
                throw new RuntimeException(ex);
            }
        }
        return null;
    }   

    @Override
    public PaymentCardDataResponse transferBalance(Signature signature, Map<String, String> paymentHandler, final PaymentCardData source, final PaymentCardData dest) throws  PublicKeyMismatchException {
        if (this.paymentHandler.isSupported()) {
            // Both cards are written and serialized separately, source first, to match the id and
            // dest order of the native method.
            String ret = ((GiftHandler)this.paymentHandler).transferBalance(mapper.writeValueAsString(signature), mapper.writeValueAsString(paymentHandler), mapper.writeValueAsString(source.write(factory, false)), mapper.writeValueAsString(dest.write(factory, false)));
            processResultPublicKeyMismatchException(ret);
            try {
                return factory.create(PaymentCardDataResponse.class, ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(ret)));
            } catch(Exception ex) {
                throw new RuntimeException(ex);
            }
        }
        // Null here means the native side is unsupported, not that the transfer failed, because
        // failures arrive as exceptions.
        return null;
    }
}
