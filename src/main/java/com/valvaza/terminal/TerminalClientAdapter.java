/*
 * Gives terminal clients a base of default behaviour and shared helpers. Capability queries answer
 * false, answer true, or defer to the wrapped payment terminal. Operations that are unsupported by
 * default throw an Exception, while registration, unregistration, abort and reset report success
 * without doing anything, so subclasses override what their device really does. A static helper
 * turns a caret-separated list of signature points into a PNG, drawing on the UI thread. The other
 * static helpers queue display, removal and session calls onto one shared background thread, so
 * they run in the order queued without blocking the caller, and their failures are only logged.
 */
package com.valvaza.terminal;

import com.codename1.ui.Display;
import com.codename1.ui.Graphics;
import com.codename1.ui.Image;
import com.codename1.ui.Stroke;
import com.codename1.ui.util.ImageIO;
import com.codename1.util.EasyThread;
import com.codename1.util.StringUtil;
import com.torberix.host.PaymentCardData;
import com.torberix.net.Security;
import com.torberix.util.Status;
import com.valvaza.Contact;
import com.valvaza.CustomerOrder;
import com.valvaza.MainSelection;
import com.valvaza.Payment;
import com.valvaza.PaymentTerminal;
import com.valvaza.Store;
import com.valvaza.Terminal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class TerminalClientAdapter implements TerminalClient {
    /**
     * One worker thread shared by every instance and every static helper below. Tasks passed to
     * run execute one at a time in the order queued, so a removeLineItemsLater queued after a
     * displayLineItemLater runs after it.
     */
    protected static final EasyThread easyThread = EasyThread.start("TerminalClientAdapter");
    protected final Security.TrustedHostNames trustedHostNames;
    protected final PaymentTerminal paymentTerminal;

    /**
     * Both arguments are stored as given. The capability queries read paymentTerminal, so if it is
     * null they throw NullPointerException.
     */
    public TerminalClientAdapter(Security.TrustedHostNames trustedHostNames, PaymentTerminal paymentTerminal){
        this.trustedHostNames = trustedHostNames;
        this.paymentTerminal = paymentTerminal;
    }

    @Override
    public PaymentTerminal getPaymentTerminal() {
        return paymentTerminal;
    }

    @Override
    public boolean supportsRegister(){
        return false;
    }

    @Override
    public boolean register(Store store, Terminal terminal, Payment payment, Contact customer) throws Exception {
        throw new Exception("Not supported yet.");
    }

    @Override
    public boolean register(Store store, Terminal terminal, String registrationCode) throws Exception {
        return true;
    }

    @Override
    public boolean supportsUnregister(){
        return false;
    }

    @Override
    public boolean unregister(Store store, Terminal terminal, String registrationCode) throws Exception {
        return true;
    }

    @Override
    public boolean supportsUnregisterAll(){
        return false;
    }

    @Override
    public boolean unregisterAll(Store store, Terminal terminal) throws Exception {
        return true;
    }

    @Override
    public boolean activate(Store store, Terminal terminal, Payment payment, Contact customer) throws Exception {
        throw new Exception("Not supported yet.");
    }

    @Override
    public boolean deactivate(Store store, Terminal terminal, Payment payment, Contact customer) throws Exception {
        throw new Exception("Not supported yet.");
    }

    @Override
    public boolean supportsAbort(){
        return false;
    }

    @Override
    public boolean abort(Store store, Terminal terminal) throws Exception {
        return true;
    }

    @Override
    public boolean isRegistered(Store store, Terminal terminal) throws Exception {
        return true;
    }

    @Override
    public boolean isSessionInProgress() {
        return false;
    }

    @Override
    public boolean recallLast(Store store, Terminal terminal, Payment payment) throws Exception {
        throw new Exception("Not supported yet.");
    }

    @Override
    public boolean addBalance(Store store, Terminal terminal, Payment payment, Contact customer) throws Exception {
        throw new Exception("Not supported yet.");
    }

    @Override
    public boolean getBalance(Store store, Terminal terminal, Payment payment, Contact customer) throws Exception {
        throw new Exception("Not supported yet.");
    }

    @Override
    public boolean transferBalance(Store store, Terminal terminal, Payment payment) throws Exception {
        throw new Exception("Not supported yet.");
    }

    @Override
    public boolean cashOutBalance(Store store, Terminal terminal, Payment payment, Contact customer) throws Exception {
        throw new Exception("Not supported yet.");
    }

    @Override
    public boolean supportsReset() {
        return false;
    }

    @Override
    public boolean reset(Store store, Terminal terminal) throws Exception {
        return true;
    }

    @Override
    public boolean supportsLogBatch() {
        return false;
    }

    @Override
    public boolean supportsSale() {
        return true;
    }

    @Override
    public boolean supportsAuthorize(Store store, Terminal terminal){
        return paymentTerminal.supports(10);
    }

    @Override
    public boolean supportsAuthorizedManualEntry(){
        return false;
    }

    @Override
    public boolean supportsForce(){
        return true;
    }

    @Override
    public boolean supportsRefund(){
        return true;
    }

    @Override
    public boolean supportsCancel() {
        return true;
    }

    @Override
    public boolean supportsAdjust(Store store, Terminal terminal){
        return paymentTerminal.supportsTipAdjust() || supportsAuthorize(store, terminal);
    }

    @Override
    public boolean supportsDisplayLineItem(Store store, Terminal terminal){
        return paymentTerminal.supportsDisplayLineItem();
    }

    @Override
    public boolean supportsPrint() {
        return paymentTerminal.supportsPrint();
    }

    @Override
    public boolean supportsReprint() {
        return paymentTerminal.supportsReprint();
    }

    @Override
    public boolean supportsReprintLast() {
        return paymentTerminal.supportsReprintLast();
    }

    @Override
    public boolean supportsSignatureCapture() {
        return paymentTerminal.supportsSignatureCapture();
    }

    @Override
    public boolean supportsOpenDrawer() {
        return paymentTerminal.supportsOpenDrawer();
    }

    @Override
    public Status openDrawer() throws Exception{
        throw new Exception("Not supported yet.");
    }

    @Override
    public boolean supportsGetPaymentCardData() {
        return false;
    }

    @Override
    public PaymentCardData getPaymentCardData() throws Exception{
        throw new Exception("Not supported yet.");
    }

    @Override
    public boolean supportsScanRear(){
        return false;
    }

    @Override
    public boolean supportsScanFront(){
        return false;
    }

    @Override
    public boolean supportsScanLaser(){
        return false;
    }

    @Override
    public Status scanRear() throws Exception {
        throw new Exception("Not supported yet.");
    }

    @Override
    public Status scanFront() throws Exception {
        throw new Exception("Not supported yet.");
    }

    @Override
    public Status scanLaser() throws Exception {
        throw new Exception("Not supported yet.");
    }

    @Override
    public ArrayList<String> logBatch(int statement, int card) throws Exception {
        throw new Exception("Not supported yet.");
    }

    @Override
    public boolean reprint(Store store, Terminal terminal, Payment payment, boolean merchantCopy, boolean customerCopy) throws Exception {
        throw new Exception("Not supported yet.");
    }

    @Override
    public boolean reprintLast(Store store, Terminal terminal, boolean merchantCopy, boolean customerCopy) throws Exception {
        throw new Exception("Not supported yet.");
    }

    // Renders "x,y^x,y^..." signature points (y == 65535 marks a pen lift) into a PNG.
    protected static byte[] getSignature(String signatureString) throws IOException {
        final ByteArrayOutputStream signatureStream = new ByteArrayOutputStream();
        // Splitting on the caret gives one "x,y" token per point. The loop below stops before the
        // last token, so that token never contributes to the bounds.
        final List<String> signatureDataList = StringUtil.tokenize(signatureString, "\\^");
        final ArrayList<Integer> xvals = new ArrayList<>(signatureDataList.size());
        final ArrayList<Integer> yvals = new ArrayList<>(signatureDataList.size());

        for(int i = 0; i < (signatureDataList.size() - 1) ; i++){
            try {
                final String thisLine = signatureDataList.get(i);
                // A token without a comma gives an index of -1, so substring throws and the catch
                // drops that token. A non-numeric part fails in parseInt and is dropped the same
                // way.
                final int index = thisLine.indexOf(",");
                final String x = thisLine.substring(0, index);
                final String y = thisLine.substring(index + 1);

                // Pen-lift markers are left out so they do not stretch the bounding box down to y
                // 65535.
                if(Integer.parseInt(y) != 65535) {
                    xvals.add(Integer.parseInt(x));
                    yvals.add(Integer.parseInt(y));
                }

            } catch (Exception e){
                // malformed points are skipped
            }
        }

        // Each list is sorted separately, which loses the pairing of x with y; only the smallest
        // and largest of each are read. If no token survived, get(0) throws
        // IndexOutOfBoundsException and the whole method fails.
        Collections.sort(yvals);
        Collections.sort(xvals);
        final int minX = Integer.parseInt(xvals.get(0).toString());
        final int minY = Integer.parseInt(yvals.get(0).toString());
        // The +1 makes the span include the last pixel of the largest coordinate.
        final int maxX = Integer.parseInt(xvals.get(xvals.size() - 1).toString()) + 1;
        final int maxY = Integer.parseInt(yvals.get(yvals.size() - 1).toString()) + 1;

        // This adds ten pixels of margin on each side. For points 5,7 and 25,40, minX 5 and maxX
        // 26 give wid 26-5+20 = 41, and minY 7 and maxY 41 give hei 54.
        final int wid = maxX - minX + 10 + 10;
        final int hei = maxY - minY + 10 + 10;
        // Image creation and drawing run on the UI thread, and the caller waits until they finish.
        // That way signatureStream is complete by the time toByteArray reads it below.
        Display.getInstance().callSeriallyAndWait(()->{
            final Image signatureImage = Image.createImage(wid, hei);
            final Graphics imgG = signatureImage.getGraphics();
            imgG.setColor(0xFFFFFF);
            imgG.fillRect(0, 0, wid, hei);
            imgG.setColor(0x000000);

            // Each pass joins token i-1 to token i, so the last segment ends at token size-2.
            // As in the bounds pass, a segment with a malformed end is skipped.
            for(int i = 1; i < (signatureDataList.size() - 1) ; i++){
              try {

                String thisLine = signatureDataList.get(i-1);
                int index = signatureDataList.get(i-1).indexOf(",");
                // Here px takes the text after the comma, which is the y value, and py takes the x
                // value. The calls below use py horizontally and px vertically.
                final String px = thisLine.substring(index + 1);
                final String py = thisLine.substring(0, index);

                // A pen lift at either end of a pair suppresses that segment, which is what
                // separates one stroke from the next.
                if(Integer.parseInt(px) != 65535) {
                    com.codename1.ui.geom.GeneralPath localGeneralPath = new com.codename1.ui.geom.GeneralPath();
                    // Each point is shifted by the 10-pixel margin minus the minimum. With minX 5,
                    // a point at x 5 lands at column 10.
                    localGeneralPath.moveTo((Integer.parseInt(py) + 10) - minX, (Integer.parseInt(px) + 10) - minY);
                    thisLine = signatureDataList.get(i);
                    index = signatureDataList.get(i).indexOf(",");
                    final String ppx = thisLine.substring(index + 1);
                    final String ppy = thisLine.substring(0, index);
                    if (Integer.parseInt(ppx) != 65535) {
                        // A fresh stroke two pixels wide is built for every segment drawn.
                        Stroke Signature_Stroke = new Stroke();
                        Signature_Stroke.setLineWidth(2.0F);

                        localGeneralPath.lineTo((Integer.parseInt(ppy) + 10) - minX, (Integer.parseInt(ppx) + 10) - minY);
                        imgG.drawShape(localGeneralPath, Signature_Stroke);
                    }

                }
              } catch (Exception e){
                  // malformed points are skipped
              }
            }
            try {
                // The image is saved as PNG into the in-memory stream. On failure the error is
                // only logged, and the method returns whatever bytes were written, possibly none.
                ImageIO.getImageIO().save(signatureImage, signatureStream, ImageIO.FORMAT_PNG, 0f);
            } catch (Exception e) {
                com.codename1.io.Log.e(e);
            }
        });

        return signatureStream.toByteArray();
    }

    /**
     * Queues displayLineItem on the shared thread and returns at once. When release is true, the
     * order is released in finally, after the call whether it succeeded or threw. Exceptions are
     * logged and never passed back to the caller.
     */
    public static void displayLineItemLater(Store store, Terminal terminal, TerminalClient terminalClient, CustomerOrder customerOrder, MainSelection mainSelection, boolean release){
        easyThread.run(()->{
            try {
                terminalClient.displayLineItem(store, terminal, customerOrder, mainSelection);
            } catch(Exception e){
                com.codename1.io.Log.e(e);
            } finally{
                if(release) customerOrder.release();
            }
        });
    }

    /**
     * Same as the overload above, but without a main selection.
     */
    public static void displayLineItemLater(Store store, Terminal terminal, TerminalClient terminalClient, CustomerOrder customerOrder, boolean release){
        easyThread.run(()->{
            try {
                terminalClient.displayLineItem(store, terminal, customerOrder);
            } catch(Exception e){
                com.codename1.io.Log.e(e);
            } finally{
                if(release) customerOrder.release();
            }
        });
    }

    /**
     * Runs on the same queue as displayLineItemLater, so a removal queued after a display runs
     * after it. The release rule is the same as for display.
     */
    public static void removeLineItemLater(Store store, Terminal terminal, TerminalClient terminalClient, CustomerOrder customerOrder, MainSelection mainSelection, boolean release) {
        easyThread.run(()->{
            try {
                terminalClient.removeLineItem(store, terminal, customerOrder, mainSelection);
            } catch(Exception e){
                com.codename1.io.Log.e(e);
            } finally{
                if(release) customerOrder.release();
            }
        });
    }

    /**
     * Clears all line items on the shared thread. No order is involved, so nothing is released.
     */
    public static void removeLineItemsLater(Store store, Terminal terminal, TerminalClient terminalClient) {
        easyThread.run(()->{
            try {
                terminalClient.removeLineItems(store, terminal);
            } catch(Exception e){
                com.codename1.io.Log.e(e);
            }
        });
    }

    /**
     * The in-progress check happens when the task runs on the worker thread, after every earlier
     * queued task has finished, not at the moment it is queued.
     */
    public static void startSessionLater(Store store, Terminal terminal, TerminalClient terminalClient) {
        easyThread.run(()->{
            try {
                if(!terminalClient.isSessionInProgress()) {
                    terminalClient.startSession(store, terminal);
                }
            } catch(Exception e){
                com.codename1.io.Log.e(e);
            }
        });
    }

    /**
     * Unlike startSessionLater, this ends the session unconditionally, with no in-progress check.
     */
    public static void endSessionLater(Store store, Terminal terminal, TerminalClient terminalClient) {
        easyThread.run(()->{
            try {
                terminalClient.endSession(store, terminal);
            } catch(Exception e){
                com.codename1.io.Log.e(e);
            }
        });
    }
}
