/*
 * Implements GiftHandler, including each PaymentHandler method it inherits, by forwarding every
 * call unchanged to a private GiftHandlerImpl. Through the Impl, isSupported answers false, and
 * the other calls return null, false or 0, or do nothing.
 */
package com.selnoto.host.javase;

public class GiftHandlerStub implements GiftHandler {
    /**
     * Each stub makes its own GiftHandlerImpl and never reassigns this field. The Impl has no
     * fields, so stubs share no state.
     */
    private GiftHandlerImpl impl = new GiftHandlerImpl();

    /**
     * Gift calls come first, then the inherited payment calls. The order has no effect, but every
     * interface method needs a forwarder or the class will not compile.
     */
    @Override
    public String transferBalance(String signature, String paymentHandler, String id, String dest) {
        return impl.transferBalance(signature, paymentHandler, id, dest);
    }

    @Override
    public String addBalance(String signature, String paymentHandler, String id) {
        return impl.addBalance(signature, paymentHandler, id);
    }

    @Override
    public String getBalance(String signature, String paymentHandler, String id) {
        return impl.getBalance(signature, paymentHandler, id);
    }

    @Override
    public String activate(String signature, String paymentHandler, String id) {
        return impl.activate(signature, paymentHandler, id);
    }

    /**
     * GiftHandlerAdapter would parse this reply, but it calls here only after isSupported. Since
     * that answers false, the Impl's null is never parsed.
     */
    @Override
    public String register(String signature, String paymentHandler, String id) {
        return impl.register(signature, paymentHandler, id);
    }

    /**
     * Both adapters consult this before their transaction calls, and the Impl's false makes those
     * calls return null.
     */
    @Override
    public boolean isSupported() {
        return impl.isSupported();
    }

    @Override
    public String openBatch(String signature, String paymentHandler) {
        return impl.openBatch(signature, paymentHandler);
    }

    @Override
    public String closeBatch(String signature, String paymentHandler, String id) {
        return impl.closeBatch(signature, paymentHandler, id);
    }

    /**
     * result is passed on unchanged; the Impl ignores it and answers false.
     */
    @Override
    public boolean isPartialAuth(String result) {
        return impl.isPartialAuth(result);
    }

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

    /**
     * The Impl records nothing, so isVoided keeps answering false afterwards.
     */
    @Override
    public void setVoided(String result, boolean yes) {
        impl.setVoided(result, yes);
    }

    @Override
    public int getApprovalLength() {
        return impl.getApprovalLength();
    }

    /**
     * GiftHandlerAdapter inherits the forwarding of supportsReversal, supportsPartialReversal and
     * supportsIncrementalAuth, which skips isSupported. The Impl's false therefore reaches its
     * callers.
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
     * Accepts any input, since the Impl body is empty.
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
}
