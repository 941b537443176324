/*
 * An abstract base that joins PaymentHandlerAdapter with GiftHandler. It implements none of the
 * gift operations itself and hands its four collaborators unchanged to the superclass constructor.
 */
package com.selnoto.host;

import com.selnoto.net.Security;
import com.selnoto.util.EmailManager;
import com.selnoto.util.FileReplicator;

public abstract class GiftHandlerAdapter extends PaymentHandlerAdapter implements GiftHandler {

    public GiftHandlerAdapter() {
    }

    public GiftHandlerAdapter(FileReplicator logFile, Security.TrustedHostNames thn, Security.KeyStoreManager ksm, EmailManager em) {
        super(logFile, thn, ksm, em);
    }
    
}
