/*
 * Implements TerminalClientWrapper by forwarding every call, with its arguments in the same order,
 * to one TerminalClientWrapperImpl and returning that object's result unchanged. The stub keeps no
 * state of its own and adds no checks. Session, batch and registration behaviour, and what happens
 * on null or malformed JSON, all come from the impl. Unchecked exceptions thrown by the impl reach
 * the caller as they are.
 */
package com.selnoto.one.pax;

public class TerminalClientWrapperStub implements TerminalClientWrapper {

    /**
     * Created once with the stub and shared by every forwarded call, so whatever the impl keeps
     * between calls spans all calls made on this stub.
     */
    private TerminalClientWrapperImpl impl = new TerminalClientWrapperImpl();

    /**
     * The json argument comes first in every method here and is handed through untouched; the stub
     * never parses or validates it.
     */
    @Override public String unregisterAll(String json) {
        return impl.unregisterAll(json);
    }

    /**
     * paymentTillId goes second, after json; both are Strings, so swapping them would still
     * compile and silently send the wrong values.
     */
    @Override public String transferBalance(String json, String paymentTillId) {
        return impl.transferBalance(json,paymentTillId);
    }

    /**
     * Three Strings pass in the order json, paymentTillId, cardProgramId; the compiler cannot
     * catch a reorder.
     */
    @Override public String cashOutBalance(String json, String paymentTillId, String cardProgramId) {
        return impl.cashOutBalance(json,paymentTillId,cardProgramId);
    }

    /**
     * Answered by the impl on each call with nothing cached here, so the result can change from
     * one call to the next.
     */
    @Override public boolean isSessionInProgress(String json) {
        return impl.isSessionInProgress(json);
    }

    /**
     * Each supports query below forwards to the impl method of the same name, with no default or
     * fallback, so the impl's answer is the only source of truth.
     */
    @Override public boolean supportsRegister(String json) {
        return impl.supportsRegister(json);
    }

    @Override public boolean supportsUnregister(String json) {
        return impl.supportsUnregister(json);
    }

    @Override public boolean supportsUnregisterAll(String json) {
        return impl.supportsUnregisterAll(json);
    }

    @Override public boolean supportsReset(String json) {
        return impl.supportsReset(json);
    }

    @Override public boolean supportsAbort(String json) {
        return impl.supportsAbort(json);
    }

    @Override public boolean supportsAuthorizedManualEntry(String json) {
        return impl.supportsAuthorizedManualEntry(json);
    }

    @Override public boolean supportsSale(String json) {
        return impl.supportsSale(json);
    }

    @Override public boolean supportsAuthorize(String json) {
        return impl.supportsAuthorize(json);
    }

    @Override public boolean supportsRefund(String json) {
        return impl.supportsRefund(json);
    }

    @Override public boolean supportsForce(String json) {
        return impl.supportsForce(json);
    }

    @Override public boolean supportsCancel(String json) {
        return impl.supportsCancel(json);
    }

    @Override public boolean supportsDisplayLineItem(String json) {
        return impl.supportsDisplayLineItem(json);
    }

    @Override public boolean supportsPrint(String json) {
        return impl.supportsPrint(json);
    }

    @Override public boolean supportsReprint(String json) {
        return impl.supportsReprint(json);
    }

    @Override public boolean supportsReprintLast(String json) {
        return impl.supportsReprintLast(json);
    }

    @Override public boolean supportsSignatureCapture(String json) {
        return impl.supportsSignatureCapture(json);
    }

    @Override public boolean supportsLogBatch(String json) {
        return impl.supportsLogBatch(json);
    }

    /**
     * The returned String comes straight from the impl; the stub does not remember it as a batch
     * id for closeBatch.
     */
    @Override public String openBatch(String json) {
        return impl.openBatch(json);
    }

    /**
     * batchId is passed without any check that it came from openBatch; forceCloseBatch takes the
     * same pair in the same order.
     */
    @Override public String closeBatch(String json, String batchId) {
        return impl.closeBatch(json, batchId);
    }

    @Override public boolean supportsAdjust(String json) {
        return impl.supportsAdjust(json);
    }

    /**
     * Nothing here enforces calling startSession before endSession or the payment operations; any
     * ordering rule belongs to the impl.
     */
    @Override public String startSession(String json) {
        return impl.startSession(json);
    }

    @Override public String endSession(String json) {
        return impl.endSession(json);
    }

    /**
     * The payment operations take three Strings in the order json, paymentJson, workstationJson; a
     * swap compiles, so keep this order when adding new forwards.
     */
    @Override public String authorize(String json, String paymentJson, String workstationJson) {
        return impl.authorize(json,paymentJson,workstationJson);
    }

    @Override public String refund(String json, String paymentJson, String workstationJson) {
        return impl.refund(json,paymentJson,workstationJson);
    }

    @Override public String ping(String json) {
        return impl.ping(json);
    }

    @Override public String deactivate(String json, String paymentJson, String workstationJson) {
        return impl.deactivate(json,paymentJson,workstationJson);
    }

    @Override public String recallLast(String json, String workstationJson) {
        return impl.recallLast(json,workstationJson);
    }

    @Override public String addBalance(String json, String paymentJson, String workstationJson) {
        return impl.addBalance(json,paymentJson,workstationJson);
    }

    @Override public String getBalance(String json, String paymentJson, String workstationJson) {
        return impl.getBalance(json,paymentJson,workstationJson);
    }

    /**
     * header, tip, total and balance are all Strings that follow the message and text flag, so any
     * reordering among them compiles and shows values in the wrong places.
     */
    @Override public String displayLineItem(String json, String message, boolean text, String header, String tip, String total, String balance) {
        return impl.displayLineItem(json,message,text,header,tip,total,balance);
    }

    /**
     * The bitmap array reference is handed over without a copy being made here.
     */
    @Override public String displayBitmap(String json, String header, byte[] bitmap) {
        return impl.displayBitmap(json,header,bitmap);
    }

    @Override public String displayReset(String json) {
        return impl.displayReset(json);
    }

    /**
     * Five content Strings, ending with signature, follow json in declared order; unlike
     * displayLineItem there is no message or text flag.
     */
    @Override public String removeLineItem(String json, String header, String tip, String total, String balance, String signature) {
        return impl.removeLineItem(json,header,tip,total,balance,signature);
    }

    @Override public String removeLineItems(String json) {
        return impl.removeLineItems(json);
    }

    @Override public String registerCode(String json, String workstationJson) {
        return impl.registerCode(json,workstationJson);
    }

    @Override public String unregisterCode(String json, String workstationJson) {
        return impl.unregisterCode(json,workstationJson);
    }

    @Override public boolean supportsOpenDrawer(String json) {
        return impl.supportsOpenDrawer(json);
    }

    @Override public boolean supportsGetPaymentCardData(String json) {
        return impl.supportsGetPaymentCardData(json);
    }

    @Override public boolean supportsScanRear(String json) {
        return impl.supportsScanRear(json);
    }

    @Override public boolean supportsScanFront(String json) {
        return impl.supportsScanFront(json);
    }

    @Override public boolean supportsScanLaser(String json) {
        return impl.supportsScanLaser(json);
    }

    @Override public boolean supportsMifareClassic(String json) {
        return impl.supportsMifareClassic(json);
    }

    @Override public String openDrawer(String json) {
        return impl.openDrawer(json);
    }

    @Override public String getPaymentCardData(String json) {
        return impl.getPaymentCardData(json);
    }

    @Override public String scanRear(String json) {
        return impl.scanRear(json);
    }

    @Override public String scanFront(String json) {
        return impl.scanFront(json);
    }

    @Override public String scanLaser(String json) {
        return impl.scanLaser(json);
    }

    /**
     * id and index are both ints and go in that order; swapping them still compiles.
     */
    @Override public String logBatch(String json, int id, int index) {
        return impl.logBatch(json,id,index);
    }

    /**
     * nonFinancial and merchant are both booleans and must stay in this order here and in
     * reprintLast.
     */
    @Override public String reprint(String json, String configJson, boolean nonFinancial, boolean merchant) {
        return impl.reprint(json,configJson,nonFinancial,merchant);
    }

    @Override public String reprintLast(String json, boolean nonFinancial, boolean merchant) {
        return impl.reprintLast(json,nonFinancial,merchant);
    }

    /**
     * sector is passed unchecked; any valid range is decided by the impl.
     */
    @Override public String readMifareClassic(String json, int sector) {
        return impl.readMifareClassic(json,sector);
    }

    /**
     * Starting and stopping a read are separate calls, and the stub does not track whether a read
     * is active.
     */
    @Override public String startReadMifareClassic(String json) {
        return impl.startReadMifareClassic(json);
    }

    @Override public String stopReadMifareClassic(String json) {
        return impl.stopReadMifareClassic(json);
    }

    @Override public String forceCloseBatch(String json, String batchId) {
        return impl.forceCloseBatch(json, batchId);
    }

    @Override public String sale(String json, String paymentJson, String workstationJson) {
        return impl.sale(json,paymentJson, workstationJson);
    }

    @Override public String activate(String json,String paymentJson, String workstationJson) {
        return impl.activate(json,paymentJson,workstationJson);
    }

    @Override public String abort(String json) {
        return impl.abort(json);
    }

    /**
     * All five amounts are longs and pass in declared order: sub-total, surcharge, change, gratuity,
     * tip. Reordering any two still compiles and sends impl the wrong amounts.
     */
    @Override public String adjust(String json, String paymentJson, String configJson, long subTotal,
            long surcharge, long change, long gratuity, long tip) {
        return impl.adjust(json,paymentJson,configJson,subTotal,surcharge,change,gratuity,tip);
    }

    @Override public String force(String json, String paymentJson, String workstationJson) {
        return impl.force(json,paymentJson,workstationJson);
    }

    @Override public String cancel(String json, String paymentJson, String workstationJson) {
        return impl.cancel(json,paymentJson,workstationJson);
    }

    @Override public String register(String json, String paymentJson, String workstationJson) {
        return impl.register(json,paymentJson,workstationJson);
    }

    @Override public String isRegistered(String json) {
        return impl.isRegistered(json);
    }

    @Override public String reset(String json) {
        return impl.reset(json);
    }

    /**
     * Returns the impl's own answer rather than a fixed value.
     */
    @Override public boolean isSupported() {
        return impl.isSupported();
    }

}
