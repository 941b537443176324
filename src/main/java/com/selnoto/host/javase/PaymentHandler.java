/*
 * Declares the payment calls that native code must answer for the javase PaymentHandlerAdapter.
 * Requests take the signature, the handler settings and the card data already serialized to JSON
 * strings. Replies are JSON, or text starting with the adapter's EXCEPTION_PREFIX when the native
 * side failed.
 */
package com.selnoto.host.javase;

import com.codename1.system.NativeInterface;

public interface PaymentHandler extends NativeInterface {
    
    public String adjust(String signature, String paymentHandler, String id);

    public String cancel(String signature, String paymentHandler, String id);

    /**
     * The adapter returns this reply as is, after checking it for the exception prefix.
     */
    public String openBatch(String signature, String paymentHandler);

    /**
     * id receives the list of sales serialized to JSON, not a single card.
     */
    public String closeBatch(String signature, String paymentHandler, String id);

    public boolean isPartialAuth(String result);

    public String authorize(String signature, String paymentHandler, String id);

    public String refund(String signature, String paymentHandler, String id);

    public String sale(String signature, String paymentHandler, String id);
    
    public boolean isVoided(String result);
    
    public void setVoided(String result, boolean yes);

    public int getApprovalLength();

    public boolean supportsReversal(String result);

    public boolean supportsPartialReversal(String result);

    public boolean isOrphan(String result);

    public boolean isPending(String result, boolean voiceAuth);

    public void setPending(String result, boolean yes);

    public boolean isPartiallyReversed(String result);

    public void setPartiallyReversed(String result, boolean yes);

    public boolean supportsIncrementalAuth();

    public void setOrphan(String result, boolean yes);

    public void validate(String signature, String paymentHandler);
}
