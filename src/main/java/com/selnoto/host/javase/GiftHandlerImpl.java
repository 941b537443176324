/*
 * Gives the gift and payment native calls a Java SE implementation that does nothing. isSupported
 * answers false, so the adapters return null from every call they guard with it. The remaining
 * methods return null, false or 0, or do nothing.
 */
package com.selnoto.host.javase;

/**
 * This class implements no interface itself. GiftHandlerStub wraps it and forwards each
 * GiftHandler and PaymentHandler method to the matching method here, so the signatures must stay
 * in step.
 */
public class GiftHandlerImpl {       
    public String transferBalance(String signature, String paymentHandler, String id, String dest) {
        return null;
    }
    
    public String addBalance(String signature, String paymentHandler, String id) {
        return null;
    }
    public String getBalance(String signature, String paymentHandler, String id) {
        return null;
    }
    
    public String activate(String signature, String paymentHandler, String id) {
        return null;
    }    
    
    public String register(String signature, String paymentHandler, String id) {
        return null;
    }    
    
    /**
     * This false is what makes each guarded adapter call return null before it reaches the string
     * methods above.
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

    /**
     * The adapter forwards supportsReversal, supportsPartialReversal and supportsIncrementalAuth
     * without checking isSupported, so these false answers reach callers directly.
     */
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

    /**
     * The body is empty, so no input is ever rejected.
     */
    public void validate(String signature, String paymentHandler) {
    }

    public String adjust(String signature, String paymentHandler, String id) {
        return null;
    }

    public String cancel(String signature, String paymentHandler, String id) {
        return null;
    }

}
