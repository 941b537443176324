/*
 * Declares the calls into the payment terminal layer as a Codename One NativeInterface, so each
 * call is served by an implementation of this interface. Every method takes a JSON string as its
 * first argument, which carries the terminal configuration for that call. Capability queries
 * return booleans, and operations return String results. Most of the supportsX queries are named
 * after an operation declared further down, so a caller can check support before it invokes that
 * operation.
 */
package com.selnoto.one.pax;

import com.codename1.system.NativeInterface;

public interface TerminalClientWrapper extends NativeInterface {
    String ping(String json);
    String registerCode(String json, String code);
    String unregisterCode(String json, String code);
    String unregisterAll(String json);
    String isRegistered(String json);

    /**
     * Each query takes the same JSON configuration as the operations. Its result describes only
     * the terminal that this JSON selects.
     */
    boolean supportsSale(String json);
    boolean supportsRefund(String json);
    boolean supportsAuthorize(String json);
    boolean supportsAuthorizedManualEntry(String json);
    boolean supportsForce(String json);
    boolean supportsAdjust(String json);
    boolean supportsScanFront(String json);
    boolean supportsScanRear(String json);
    boolean supportsScanLaser(String json);
    boolean supportsGetPaymentCardData(String json);
    boolean supportsDisplayLineItem(String json);
    boolean supportsOpenDrawer(String json);
    boolean supportsPrint(String json);
    boolean supportsSignatureCapture(String json);
    boolean supportsRegister(String json);
    boolean supportsUnregister(String json);
    boolean supportsUnregisterAll(String json);
    boolean supportsReset(String json);
    boolean supportsLogBatch(String json);
    boolean supportsCancel(String json);
    boolean supportsMifareClassic(String json);
    boolean supportsAbort(String json);
    boolean supportsReprint(String json);
    boolean supportsReprintLast(String json);

    /**
     * Accounts and amounts are passed as strings here, so their formatting is left to the
     * implementation; only adjust takes its amounts as longs.
     */
    String sale(String json, String account, String amount);
    String refund(String json, String account, String amount);
    String addBalance(String json, String account, String amount);
    String authorize(String json, String account, String amount);
    String force(String json, String account, String amount);
    String recallLast(String json, String account);
    String cancel(String json, String account, String amount);
    /**
     * Sessions span three calls: startSession opens one, isSessionInProgress checks it and
     * endSession closes it, each with the same JSON.
     */
    String startSession(String json);
    /**
     * The sub-total, surcharge, change, gratuity and tip values arrive as separate longs, and
     * nothing in this signature ties them to one another.
     */
    String adjust(String json, String accountId, String rfId, long subTotal, long surcharge, long change, long gratuity, long tip);
    String scanFront(String json);
    String scanRear(String json);
    String scanLaser(String json);
    String getPaymentCardData(String json);
    String displayLineItem(String json, String sku, boolean subTotal, String description, String price, String quantity, String totalPrice);
    String register(String json, String token, String trackData);
    boolean isSessionInProgress(String json);
    String endSession(String json);
    String displayReset(String json);
    /**
     * The image is passed both as a file name and as raw bytes in the same call.
     */
    String displayBitmap(String json, String file, byte[] bytes);
    String openDrawer(String json);
    /**
     * Reads a single numbered sector. The separate startReadMifareClassic/stopReadMifareClassic
     * pair below takes no sector argument.
     */
    String readMifareClassic(String json, int sector);
    String reset(String json);
    String transferBalance(String json, String payment);
    String cashOutBalance(String json, String accountIdFrom, String reference);
    String reprintLast(String json, boolean printCustomerReceipt, boolean printMerchantReceipt);
    String reprint(String json, String recordNo, boolean printCustomerReceipt, boolean printMerchantReceipt);
    String getBalance(String json, String accountIdFrom, String reference);
    String deactivate(String json, String accountIdFrom, String reference);
    String activate(String json, String accountIdFrom, String reference);

    String removeLineItem(String json, String sku, String description, String quantity, String price, String total);
    String removeLineItems(String json);

    String startReadMifareClassic(String json);
    String stopReadMifareClassic(String json);

    /**
     * Batch logging is paged by page number and page size, while closing or force-closing a batch
     * names the batch by a string number.
     */
    String logBatch(String json, int pageNumber, int pageSize);
    String closeBatch(String json, String batchNumber);
    String forceCloseBatch(String json, String batchNumber);
    String openBatch(String json);
    String abort(String json);
}
