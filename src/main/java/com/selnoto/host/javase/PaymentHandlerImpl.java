/*
 * Gives the payment native calls a Java SE implementation that performs nothing. isSupported is
 * false, the string calls return null, and the boolean queries return false. getApprovalLength
 * returns 0, and the setters ignore their input.
 */
package com.selnoto.host.javase;

/**
 * PaymentHandlerStub owns an instance and forwards every PaymentHandler method here. Any method
 * added to the interface needs a matching one in this class.
 */
public class PaymentHandlerImpl {       
    
    /**
     * The javase PaymentHandlerAdapter checks this before each transaction call. With false, those
     * calls return null, and the null replies below are never parsed.
     */
    public boolean isSupported() {
        return false;
    }

    public String openBatch(String signature, String paymentHandler) {
        return null;
    }

    public String closeBatch(String signature, String paymentHandler, String id) {
        return null;
    }

    public boolean isPartialAuth(String result) {
        return false;
    }

    public String authorize(String signature, String paymentHandler, String id) {
        return null;
    }

    public String refund(String signature, String paymentHandler, String id) {
        return null;
    }

    public String sale(String signature, String paymentHandler, String id) {
        return null;
    }
    
    public boolean isVoided(String result) {
        return false;
    }
    
    public void setVoided(String result, boolean yes) {
    }

    public int getApprovalLength() {
        return 0;
    }

    public boolean supportsReversal(String result) {
        return false;
    }

    public boolean supportsPartialReversal(String result) {
        return false;
    }

    public boolean isOrphan(String result) {
        return false;
    }

    public boolean isPending(String result, boolean voiceAuth) {
        return false;
    }

    public void setPending(String result, boolean yes) {
    }

    public boolean isPartiallyReversed(String result) {
        return false;
    }

    public void setPartiallyReversed(String result, boolean yes) {
    }

    public boolean supportsIncrementalAuth() {
        return false;
    }

    public void setOrphan(String result, boolean yes) {
    }

    public void validate(String signature, String paymentHandler) {
    }

    public String adjust(String signature, String paymentHandler, String id) {
        return null;
    }

    public String cancel(String signature, String paymentHandler, String id) {
        return null;
    }

}
