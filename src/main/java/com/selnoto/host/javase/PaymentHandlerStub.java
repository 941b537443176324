/*
 * Implements PaymentHandler by forwarding each call, with arguments and result unchanged, to a
 * PaymentHandlerImpl that it creates itself.
 */
package com.selnoto.host.javase;

public class PaymentHandlerStub implements PaymentHandler {
    /**
     * This is created with the stub and never replaced, so each stub has its own Impl. The Impl
     * holds no fields, so the instances share no state.
     */
    private PaymentHandlerImpl impl = new PaymentHandlerImpl();

    @Override
    public String openBatch(String signature, String paymentHandler) {
        return impl.openBatch(signature, paymentHandler);
    }

    @Override
    public String closeBatch(String signature, String paymentHandler, String id) {
        return impl.closeBatch(signature, paymentHandler, id);
    }

    @Override
    public boolean isPartialAuth(String result) {
        return impl.isPartialAuth(result);
    }

    /**
     * The Impl's null reply is never parsed, because the adapter checks isSupported before calling
     * and that answers false.
     */
    @Override
    public String authorize(String signature, String paymentHandler, String id) {
        return impl.authorize(signature, paymentHandler, id);
    }

    @Override
    public String refund(String signature, String paymentHandler, String id) {
        return impl.refund(signature, paymentHandler, id);
    }

    @Override
    public String sale(String signature, String paymentHandler, String id) {
        return impl.sale(signature, paymentHandler, id);
    }

    @Override
    public boolean isVoided(String result) {
        return impl.isVoided(result);
    }

    @Override
    public void setVoided(String result, boolean yes) {
        impl.setVoided(result, yes);
    }

    /**
     * Passes on the Impl's 0.
     */
    @Override
    public int getApprovalLength() {
        return impl.getApprovalLength();
    }

    /**
     * The adapter reaches this through supportsReversal without any isSupported check, so callers
     * get the Impl's false directly.
     */
    @Override
    public boolean supportsReversal(String result) {
        return impl.supportsReversal(result);
    }

    @Override
    public boolean supportsPartialReversal(String result) {
        return impl.supportsPartialReversal(result);
    }

    @Override
    public boolean isOrphan(String result) {
        return impl.isOrphan(result);
    }

    @Override
    public boolean isPending(String result, boolean voiceAuth) {
        return impl.isPending(result, voiceAuth);
    }

    /**
     * The flag is passed through, but the Impl ignores it, so a following isPending still answers
     * false.
     */
    @Override
    public void setPending(String result, boolean yes) {
        impl.setPending(result, yes);
    }

    @Override
    public boolean isPartiallyReversed(String result) {
        return impl.isPartiallyReversed(result);
    }

    @Override
    public void setPartiallyReversed(String result, boolean yes) {
        impl.setPartiallyReversed(result, yes);
    }

    @Override
    public boolean supportsIncrementalAuth() {
        return impl.supportsIncrementalAuth();
    }

    @Override
    public void setOrphan(String result, boolean yes) {
        impl.setOrphan(result, yes);
    }

    /**
     * The Impl accepts any input without throwing.
     */
    @Override
    public void validate(String signature, String paymentHandler) {
        impl.validate(signature, paymentHandler);
    }

    @Override
    public String adjust(String signature, String paymentHandler, String id) {
        return impl.adjust(signature, paymentHandler, id);
    }

    @Override
    public String cancel(String signature, String paymentHandler, String id) {
        return impl.cancel(signature, paymentHandler, id);
    }

    /**
     * Though placed last, this is checked first: the adapter's transaction methods consult it
     * before calling the forwarders above.
     */
    @Override
    public boolean isSupported() {
        return impl.isSupported();
    }
}
