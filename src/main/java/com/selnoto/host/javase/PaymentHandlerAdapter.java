/*
 * Connects the host's payment operations to a native payment handler through string calls. Each
 * transaction method checks isSupported, and an unsupported handler yields null. Otherwise it
 * serializes the signature, the settings map and the card data or sales list to JSON with the
 * shared mapper and factory, then calls the native method. It screens the reply for
 * EXCEPTION_PREFIX and turns a normal reply into a PaymentCardDataResponse. Only openBatch
 * validates its inputs first, is synchronized and returns the raw reply string. The three supports
 * queries go straight to the native object. GiftHandlerAdapter extends this class and replaces the
 * native object with a GiftHandler.
 */
package com.selnoto.host.javase;

import com.codename1.system.NativeLookup;
import com.codename1.util.regex.StringReader;
import com.selnoto.db.MappableList;
import com.selnoto.host.PaymentCardData;
import com.selnoto.host.PaymentCardDataResponse;
import com.selnoto.host.PublicKeyMismatchException;
import com.selnoto.host.Signature;
import com.selnoto.net.Security;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.ObjectMapper;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.util.EmailManager;
import com.selnoto.util.FileReplicator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

public class PaymentHandlerAdapter extends com.selnoto.host.PaymentHandlerAdapter {
    /**
     * Native replies start with this marker to signal failure. Both result checks strip it and
     * keep the rest as the message, except for a public key mismatch.
     */
    public static String EXCEPTION_PREFIX = "PAYMENT-HANDLER-EXECPTION: ";
    protected final ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
    /**
     * This field is set in the constructor. It shares its name with the Map parameter of the
     * operations, which is why the methods write this.paymentHandler.
     */
    protected PaymentHandler paymentHandler; 
    /**
     * Card data and sales lists are written through this factory, and responses are created
     * through it. Manager.getStore() supplies all three constructor arguments.
     */
    protected MappingFactoryAdapter factory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
    
    public PaymentHandlerAdapter(FileReplicator fileReplicator, Security.TrustedHostNames trustedHostNames, Security.KeyStoreManager keyStoreManager, EmailManager emailManager) {
        super(fileReplicator, trustedHostNames, keyStoreManager, emailManager);
        paymentHandler = NativeLookup.create(PaymentHandler.class);
    }

    /**
     * synchronized makes concurrent openBatch calls on one adapter run one at a time; the other
     * operations have no such lock.
     */
    @Override
    public synchronized String openBatch(final Signature signature, final Map<String, String> paymentHandler) throws IOException {
        try {
            // Validation runs before the support check, so invalid input fails even without native
            // support. Any exception it throws, checked or not, is rethrown as an IOException with
            // the original as its cause.
            validate(signature, paymentHandler);
        } catch(Exception ex) {
            throw new IOException(ex);
        }
        
        if (this.paymentHandler.isSupported()) {
            // Unlike the other operations, this reply is not parsed; the caller receives the
            // string itself.
            String ret = this.paymentHandler.openBatch(mapper.writeValueAsString(signature), mapper.writeValueAsString(paymentHandler));
            // Example: a reply of EXCEPTION_PREFIX followed by "no terminal" throws
            // IOException("no terminal") instead of returning.
            processResult(ret);
            return ret;
        }
        return null;
    }    

    @Override
    public PaymentCardDataResponse closeBatch(Signature signature, Map<String, String> paymentHandler, final ArrayList<String> sales) throws PublicKeyMismatchException {
        if (this.paymentHandler.isSupported()) {
            // The sales strings are wrapped in a MappableList and written through the factory
            // before JSON serialization. They reach the native side as its id argument.
            String ret = this.paymentHandler.closeBatch(mapper.writeValueAsString(signature), mapper.writeValueAsString(paymentHandler), mapper.writeValueAsString(new MappableList(sales).write(factory, false)));
            processResultPublicKeyMismatchException(ret);
            try {
                // A reply that fails to parse or map raises a RuntimeException, so it is not
                // mistaken for an unsupported handler.
                return factory.create(PaymentCardDataResponse.class, ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(ret)));
            } catch(Exception ex) {
                throw new RuntimeException(ex);
            }
        }
        return null;
    }

    @Override
    public PaymentCardDataResponse refund(Signature signature, Map<String, String> paymentHandler, final PaymentCardData paymentCardData) throws PublicKeyMismatchException {
        if (this.paymentHandler.isSupported()) {
            String ret = this.paymentHandler.refund(mapper.writeValueAsString(signature), mapper.writeValueAsString(paymentHandler), mapper.writeValueAsString(paymentCardData.write(factory, false)));
            // Checked before parsing, because an exception-prefixed reply is not a response and
            // would otherwise surface only as a parse failure.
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
    public PaymentCardDataResponse cancel(Signature signature, Map<String, String> paymentHandler, final PaymentCardData paymentCardData) throws PublicKeyMismatchException {
        if (this.paymentHandler.isSupported()) {
            // cancel, sale, authorize and adjust follow the same sequence as refund; only the
            // native method called differs.
            String ret = this.paymentHandler.cancel(mapper.writeValueAsString(signature), mapper.writeValueAsString(paymentHandler), mapper.writeValueAsString(paymentCardData.write(factory, false)));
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
    public PaymentCardDataResponse sale(Signature signature, Map<String, String> paymentHandler, final PaymentCardData paymentCardData) throws PublicKeyMismatchException {
        if (this.paymentHandler.isSupported()) {
            String ret = this.paymentHandler.sale(mapper.writeValueAsString(signature), mapper.writeValueAsString(paymentHandler), mapper.writeValueAsString(paymentCardData.write(factory, false)));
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
    public PaymentCardDataResponse authorize(Signature signature, Map<String, String> paymentHandler, final PaymentCardData paymentCardData) throws PublicKeyMismatchException {
        if (this.paymentHandler.isSupported()) {
            String ret = this.paymentHandler.authorize(mapper.writeValueAsString(signature), mapper.writeValueAsString(paymentHandler), mapper.writeValueAsString(paymentCardData.write(factory, false)));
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
    public PaymentCardDataResponse adjust(Signature signature, Map<String, String> paymentHandler, final PaymentCardData paymentCardData) throws PublicKeyMismatchException {
        if (this.paymentHandler.isSupported()) {
            String ret = this.paymentHandler.adjust(mapper.writeValueAsString(signature), mapper.writeValueAsString(paymentHandler), mapper.writeValueAsString(paymentCardData.write(factory, false)));
            processResultPublicKeyMismatchException(ret);
            try {
                return factory.create(PaymentCardDataResponse.class, ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(ret)));
            } catch(Exception ex) {
                throw new RuntimeException(ex);
            }
        }
        return null;
    }

    /**
     * A reply without the prefix passes untouched. A prefixed reply that contains the
     * PublicKeyMismatchException class name anywhere throws that exception without the text. Any
     * other prefixed reply throws a RuntimeException, so the prefix followed by "declined" becomes
     * RuntimeException("declined"). msg must be non-null, or startsWith throws
     * NullPointerException.
     */
    protected void processResultPublicKeyMismatchException(String msg) throws PublicKeyMismatchException {
        if (msg.startsWith(PaymentHandlerAdapter.EXCEPTION_PREFIX)) {
            // This matches the fully qualified class name, so a native message must include the
            // whole package-qualified name to be recognized.
            if(msg.indexOf(PublicKeyMismatchException.class.getName()) != -1) {
                throw new PublicKeyMismatchException();
            }
            throw new RuntimeException(msg.substring(PaymentHandlerAdapter.EXCEPTION_PREFIX.length()));
        }
    }    
    
    /**
     * openBatch alone uses this checked-exception variant. A prefixed reply becomes an
     * IOException, and no class name is looked for.
     */
    protected void processResult(String msg) throws IOException {
        if (msg.startsWith(EXCEPTION_PREFIX)) {
            throw new IOException(msg.substring(EXCEPTION_PREFIX.length()));
        }
    }

    /**
     * This query is forwarded without the isSupported check that the transaction methods make, so
     * the native answer is returned even when the handler is unsupported.
     */
    @Override
    public boolean supportsIncrementalAuth() {
        return paymentHandler.supportsIncrementalAuth();
    }
    
    /**
     * This is also forwarded unguarded, and result is passed through untouched.
     */
    @Override
    public boolean supportsPartialReversal(String result) {
        return paymentHandler.supportsPartialReversal(result);
    }

    @Override
    public boolean supportsReversal(String result) {
        return paymentHandler.supportsReversal(result);
    }
}
