/*
 * Forwards every call of the TerminalClientWrapper interface to one TerminalClientWrapperImpl
 * instance. Each argument is passed unchanged and in the same order, and the delegate's result is
 * returned as is. The stub keeps no state beyond that delegate, so all calls through one stub
 * share the delegate's mapping factory, mapper and JSON parser. Nothing is caught or converted
 * here, so any runtime exception from the delegate reaches the caller directly.
 */
package com.selnoto.one.teamsable;

public class TerminalClientWrapperStub implements TerminalClientWrapper {
    /**
     * Created once along with the stub and never replaced, so every forwarded call goes to the
     * same delegate instance.
     */
    private TerminalClientWrapperImpl impl = new TerminalClientWrapperImpl();

    public String unregisterAll(String jsonPaymentTerminal) {
        return impl.unregisterAll(jsonPaymentTerminal);
    }

    /**
     * Both strings are forwarded by position; swapping payload and cpiJson would still compile, so
     * their order must match the delegate's signature.
     */
    public String transferBalance(String payload, String cpiJson) {
        return impl.transferBalance(payload, cpiJson);
    }

    /**
     * balance stays a String and is forwarded without parsing; all three arguments are strings, so
     * only their order keeps them apart.
     */
    public String cashOutBalance(String payload, String cpiJson, String balance) {
        return impl.cashOutBalance(payload, cpiJson, balance);
    }

    public boolean isSessionInProgress(String jsonPaymentTerminal) {
        return impl.isSessionInProgress(jsonPaymentTerminal);
    }

    /**
     * This and the other supports queries take only the terminal JSON and return the delegate's
     * boolean directly, with no caching, so each call asks the delegate again.
     */
    public boolean supportsCloseBatch(String jsonPaymentTerminal) {
        return impl.supportsCloseBatch(jsonPaymentTerminal);
    }

    public boolean supportsRegister(String jsonPaymentTerminal) {
        return impl.supportsRegister(jsonPaymentTerminal);
    }

    public boolean supportsUnregister(String jsonPaymentTerminal) {
        return impl.supportsUnregister(jsonPaymentTerminal);
    }

    public boolean supportsUnregisterAll(String jsonPaymentTerminal) {
        return impl.supportsUnregisterAll(jsonPaymentTerminal);
    }

    public boolean supportsReset(String jsonPaymentTerminal) {
        return impl.supportsReset(jsonPaymentTerminal);
    }

    public boolean supportsAbort(String jsonPaymentTerminal) {
        return impl.supportsAbort(jsonPaymentTerminal);
    }

    public boolean supportsAuthorizedManualEntry(String jsonPaymentTerminal) {
        return impl.supportsAuthorizedManualEntry(jsonPaymentTerminal);
    }

    public boolean supportsSale(String jsonPaymentTerminal) {
        return impl.supportsSale(jsonPaymentTerminal);
    }
    
    public boolean supportsAuthorize(String jsonPaymentTerminal) {
        return impl.supportsAuthorize(jsonPaymentTerminal);
    }

    public boolean supportsRefund(String jsonPaymentTerminal) {
        return impl.supportsRefund(jsonPaymentTerminal);
    }

    public boolean supportsForce(String jsonPaymentTerminal) {
        return impl.supportsForce(jsonPaymentTerminal);
    }

    public boolean supportsCancel(String jsonPaymentTerminal) {
        return impl.supportsCancel(jsonPaymentTerminal);
    }

    public boolean supportsDisplayLineItem(String jsonPaymentTerminal) {
        return impl.supportsDisplayLineItem(jsonPaymentTerminal);
    }

    public boolean supportsPrint(String jsonPaymentTerminal) {
        return impl.supportsPrint(jsonPaymentTerminal);
    }

    public boolean supportsReprint(String jsonPaymentTerminal) {
        return impl.supportsReprint(jsonPaymentTerminal);
    }

    public boolean supportsReprintLast(String jsonPaymentTerminal) {
        return impl.supportsReprintLast(jsonPaymentTerminal);
    }

    public boolean supportsSignatureCapture(String jsonPaymentTerminal) {
        return impl.supportsSignatureCapture(jsonPaymentTerminal);
    }

    public boolean supportsLogBatch(String jsonPaymentTerminal) {
        return impl.supportsLogBatch(jsonPaymentTerminal);
    }

    /**
     * Returns the delegate's String result unchanged; the stub adds no status wrapping or error
     * text of its own.
     */
    public String openBatch(String jsonPaymentTerminal) {
        return impl.openBatch(jsonPaymentTerminal);
    }

    /**
     * The terminal JSON comes first and the batch payments JSON second, the same order the
     * delegate declares.
     */
    public String closeBatch(String jsonPaymentTerminal, String jsonPaymentsOnBatch) {
        return impl.closeBatch(jsonPaymentTerminal, jsonPaymentsOnBatch);
    }

    public boolean supportsAdjust(String jsonPaymentTerminal) {
        return impl.supportsAdjust(jsonPaymentTerminal);
    }

    public String startSession(String jsonPaymentTerminal) {
        return impl.startSession(jsonPaymentTerminal);
    }

    public String endSession(String jsonPaymentTerminal) {
        return impl.endSession(jsonPaymentTerminal);
    }

    /**
     * authorize and refund share the same three-string shape, forwarded in order as terminal JSON,
     * payload and cpiJson.
     */
    public String authorize(String jsonPaymentTerminal, String payload, String cpiJson) {
        return impl.authorize(jsonPaymentTerminal, payload, cpiJson);
    }

    public String refund(String jsonPaymentTerminal, String payload, String cpiJson) {
        return impl.refund(jsonPaymentTerminal, payload, cpiJson);
    }

    public String ping(String jsonPaymentTerminal) {
        return impl.ping(jsonPaymentTerminal);
    }

    public String deactivate(String jsonPaymentTerminal, String payload, String cpiJson) {
        return impl.deactivate(jsonPaymentTerminal, payload, cpiJson);
    }

    public String recallLast(String jsonPaymentTerminal, String paymentJson) {
        return impl.recallLast(jsonPaymentTerminal, paymentJson);
    }

    /**
     * Same argument order as cashOutBalance: payload, cpiJson and then balance, all as strings.
     */
    public String addBalance(String payload, String cpiJson, String balance) {
        return impl.addBalance(payload, cpiJson, balance);
    }

    public String getBalance(String payload, String cpiJson, String balance) {
        return impl.getBalance(payload, cpiJson, balance);
    }

    /**
     * registerCode and unregisterCode each pass the terminal JSON first and the code JSON second.
     */
    public String registerCode(String jsonPaymentTerminal, String jsonRegisterCode) {
        return impl.registerCode(jsonPaymentTerminal, jsonRegisterCode);
    }

    public String unregisterCode(String jsonPaymentTerminal, String jsonUnregisterCode) {
        return impl.unregisterCode(jsonPaymentTerminal, jsonUnregisterCode);
    }

    public boolean supportsOpenDrawer(String jsonPaymentTerminal) {
        return impl.supportsOpenDrawer(jsonPaymentTerminal);
    }

    public boolean supportsGetPaymentCardData(String jsonPaymentTerminal) {
        return impl.supportsGetPaymentCardData(jsonPaymentTerminal);
    }

    public boolean supportsScanRear(String jsonPaymentTerminal) {
        return impl.supportsScanRear(jsonPaymentTerminal);
    }

    public boolean supportsScanFront(String jsonPaymentTerminal) {
        return impl.supportsScanFront(jsonPaymentTerminal);
    }

    public boolean supportsScanLaser(String jsonPaymentTerminal) {
        return impl.supportsScanLaser(jsonPaymentTerminal);
    }

    public String openDrawer(String jsonPaymentTerminal) {
        return impl.openDrawer(jsonPaymentTerminal);
    }

    public String getPaymentCardData(String jsonPaymentTerminal) {
        return impl.getPaymentCardData(jsonPaymentTerminal);
    }

    public String scanRear(String jsonPaymentTerminal) {
        return impl.scanRear(jsonPaymentTerminal);
    }

    public String scanFront(String jsonPaymentTerminal) {
        return impl.scanFront(jsonPaymentTerminal);
    }

    public String scanLaser(String jsonPaymentTerminal) {
        return impl.scanLaser(jsonPaymentTerminal);
    }

    /**
     * page and id are both int, so a swapped pair would compile; they are passed in the declared
     * order.
     */
    public String logBatch(String jsonPaymentTerminal, int page, int id) {
        return impl.logBatch(jsonPaymentTerminal, page, id);
    }

    /**
     * The two booleans keep their order, reprintSignatureSlip first and then reprintReceipt, since
     * a swap here would compile silently.
     */
    public String reprint(String payload, String jsonPayment, boolean reprintSignatureSlip, boolean reprintReceipt) {
        return impl.reprint(payload, jsonPayment, reprintSignatureSlip, reprintReceipt);
    }

    public String reprintLast(String payload, boolean reprintSignatureSlip, boolean reprintReceipt) {
        return impl.reprintLast(payload, reprintSignatureSlip, reprintReceipt);
    }

    /**
     * Uses the same argument order as closeBatch: terminal JSON first, then the payments on the
     * batch.
     */
    public String forceCloseBatch(String jsonPaymentTerminal, String jsonPaymentsOnBatch) {
        return impl.forceCloseBatch(jsonPaymentTerminal, jsonPaymentsOnBatch);
    }

    /**
     * sale, activate, force, cancel and register all take payload, cpiJson and
     * terminalBuyerInfoJson in this order and pass them on unchanged.
     */
    public String sale(String payload, String cpiJson, String terminalBuyerInfoJson) {
        return impl.sale(payload, cpiJson, terminalBuyerInfoJson);
    }

    public String activate(String payload, String cpiJson, String terminalBuyerInfoJson) {
        return impl.activate(payload, cpiJson, terminalBuyerInfoJson);
    }

    public String abort(String jsonPaymentTerminal) {
        return impl.abort(jsonPaymentTerminal);
    }

    /**
     * The five long amounts are passed by position as subTotal, surcharge, change, gratuity and
     * tip; because all are long, a reordering here would compile and silently mix up the amounts.
     */
    public String adjust(String payload, String cpiJson, String terminalBuyerInfoJson, long subTotal, long surcharge, long change, long gratuity, long tip) {
        return impl.adjust(payload, cpiJson, terminalBuyerInfoJson, subTotal, surcharge, change, gratuity, tip);
    }

    public String force(String payload, String cpiJson, String terminalBuyerInfoJson) {
        return impl.force(payload, cpiJson, terminalBuyerInfoJson);
    }

    public String cancel(String payload, String cpiJson, String terminalBuyerInfoJson) {
        return impl.cancel(payload, cpiJson, terminalBuyerInfoJson);
    }

    public String register(String payload, String cpiJson, String terminalBuyerInfoJson) {
        return impl.register(payload, cpiJson, terminalBuyerInfoJson);
    }

    public String isRegistered(String jsonPaymentTerminal) {
        return impl.isRegistered(jsonPaymentTerminal);
    }

    public String reset(String jsonPaymentTerminal) {
        return impl.reset(jsonPaymentTerminal);
    }

    /**
     * Takes no terminal JSON, so this stub passes nothing terminal-specific to the delegate for
     * this query.
     */
    public boolean isSupported() {
        return impl.isSupported();
    }

    
}
