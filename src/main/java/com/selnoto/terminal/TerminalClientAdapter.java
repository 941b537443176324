/*
 * Supplies a base TerminalClient whose defaults let a concrete terminal client override only what
 * it needs. Capability checks either return fixed values or defer to the PaymentTerminal settings,
 * lifecycle calls report success without talking to the device, and card-account, scan, reprint,
 * drawer and Mifare calls throw. It also turns a delimited signature string of x,y points into
 * strokes, draws them on a padded white image on the UI thread and returns PNG bytes. Static
 * helpers queue line-item and session calls on one shared background thread and log any exception,
 * so callers neither wait on nor see terminal failures.
 */
package com.selnoto.terminal;

import ca.weblite.codename1.net.Socket;

import com.codename1.io.Log;
import com.codename1.ui.Display;
import com.codename1.ui.Graphics;
import com.codename1.ui.Image;
import com.codename1.ui.Stroke;
import com.codename1.ui.geom.GeneralPath;
import com.codename1.ui.util.ImageIO;
import com.codename1.util.EasyThread;
import com.codename1.util.StringUtil;
import com.selnoto.Contact;
import com.selnoto.CustomerOrder;
import com.selnoto.MainSelection;
import com.selnoto.Payment;
import com.selnoto.PaymentTerminal;
import com.selnoto.Store;
import com.selnoto.Terminal;
import com.selnoto.host.PaymentCardData;
import com.selnoto.net.Security;
import com.selnoto.util.Status;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class TerminalClientAdapter implements TerminalClient {
    
    /**
     * One EasyThread is shared by every subclass and all the *Later helpers, so queued display and
     * session calls from any client run one after another off the caller's thread.
     */
    protected static final EasyThread easyThread = EasyThread.start("TerminalClientAdapter");

    protected final PaymentTerminal paymentTerminal;
    /**
     * Stored for subclasses; nothing in this class reads it.
     */
    protected final Security.TrustedHostNames trustedHostNames;
    
    public TerminalClientAdapter(Security.TrustedHostNames trustedHostNames, PaymentTerminal paymentTerminal) {
        this.trustedHostNames = trustedHostNames;
        this.paymentTerminal = paymentTerminal;
    }

    @Override
    public PaymentTerminal getPaymentTerminal() {
        return paymentTerminal;
    }
    
    @Override
    public boolean ping(Store store, Terminal terminal) throws Exception {
        // Only a standalone terminal is probed. Opening and at once closing a socket to its ip and
        // port within a 5000 ms timeout counts as reachable. Any exception, or a terminal that is
        // not standalone, gives false rather than throwing.
        if (paymentTerminal.isStandalone()) {
            try {
                new Socket(paymentTerminal.getIp(), paymentTerminal.getPort(), 5000).close();
                return true;
            } catch (Exception e) {
            }
        }
        return false;
    }
    
    /**
     * abort, isRegistered, register, reset and the unregister calls report success without
     * contacting the device, so callers go on unless a subclass overrides them.
     */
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
    public boolean register(Store store, Terminal terminal, String registrationId) throws Exception {
        return true;
    }

    @Override
    public boolean reset(Store store, Terminal terminal) throws Exception {
        return true;
    }

    @Override
    public boolean unregister(Store store, Terminal terminal, String registrationId) throws Exception {
        return true;
    }

    @Override
    public boolean unregisterAll(Store store, Terminal terminal) throws Exception {
        return true;
    }

    /**
     * From here through cashOutBalance each call throws a checked Exception, so a caller must
     * handle it unless the subclass provides the operation.
     */
    @Override
    public boolean register(Store store, Terminal terminal, Payment payment, Contact customer) throws Exception {
        throw new Exception("Not supported yet.");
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
    public boolean supportsAuthorize(Store store, Terminal terminal) {
        return paymentTerminal.supports(Payment.PAYMENT_CREDIT_AUTH_ONLY);
    }

    @Override
    public boolean supportsAdjust(Store store, Terminal terminal) {
        // Adjust is offered when the terminal allows tip adjust or auth-only credit. Because this
        // goes through supportsAuthorize, a subclass that overrides supportsAuthorize changes this
        // result too.
        return paymentTerminal.supportsTipAdjust() || supportsAuthorize(store, terminal);
    }
    
    @Override
    public boolean supportsDisplayLineItem(Store store, Terminal terminal) {
        return paymentTerminal.supportsDisplayLineItem();
    }
    
    /**
     * Flags that return constants are adapter defaults; those that read paymentTerminal follow the
     * configured device.
     */
    @Override
    public boolean supportsAbort() {
        return false;
    }

    @Override
    public boolean supportsAuthorizedManualEntry() {
        return false;
    }

    @Override
    public boolean supportsCancel() {
        return true;
    }
    
    @Override
    public boolean supportsCloseBatch() {
        return true;
    }

    @Override
    public boolean supportsForce() {
        return true;
    }

    @Override
    public boolean supportsGetPaymentCardData() {
        return false;
    }

    @Override
    public boolean supportsLogBatch() {
        return false;
    }

    @Override
    public boolean supportsMifareClassic() {
        return false;
    }

    @Override
    public boolean supportsOpenBatch() {
        return true;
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
    public boolean supportsRefund() {
        return true;
    }

    @Override
    public boolean supportsRegister() {
        return false;
    }

    @Override
    public boolean supportsReset() {
        return false;
    }

    @Override
    public boolean supportsSale() {
        return true;
    }

    @Override
    public boolean supportsScanFront() {
        return false;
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
    public boolean supportsScanLaser() {
        return false;
    }

    @Override
    public boolean supportsScanRear() {
        return false;
    }

    @Override
    public boolean supportsUnregister() {
        return false;
    }

    @Override
    public boolean supportsUnregisterAll() {
        return false;
    }

    /**
     * supportsOpenDrawer reads the terminal setting, but openDrawer itself throws here, so a
     * subclass whose terminal reports drawer support has to supply the real call.
     */
    @Override
    public Status openDrawer() throws Exception {
        throw new Exception("Not supported yet.");
    }

    @Override
    public PaymentCardData getPaymentCardData() throws Exception {
        throw new Exception("Not supported yet.");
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
    public ArrayList<String> logBatch(int start, int end) throws Exception {
        throw new Exception("Not supported yet.");
    }
    
    @Override
    public boolean reprint(Store store, Terminal terminal, Payment payment, boolean customer, boolean merchant) throws Exception {
        throw new Exception("Not supported yet.");
    }

    @Override
    public boolean reprintLast(Store store, Terminal terminal, boolean customer, boolean merchant) throws Exception {
        throw new Exception("Not supported yet.");
    }
    
    @Override
    public Status readMifareClassic(int timeout) throws Exception {
        throw new Exception("Not supported yet.");
    }

    @Override
    public Status startReadMifareClassic() throws Exception {
        throw new Exception("Not supported yet.");
    }

    @Override
    public Status stopReadMifareClassic() throws Exception {
        throw new Exception("Not supported yet.");
    }
    
    /**
     * Uses the default delimiter, with a y value of 65535 marking the end of a stroke.
     */
    protected static byte[] getSignature(String signature) throws IOException {
        return getSignature(signature, "\\^", "65535");
    }
    
    // Tokens are "x,y" pairs; a y value equal to eod ends the current stroke. The last token is skipped.
    protected static byte[] getSignature(String signature, String delimiter, String eod) throws IOException {
        // Each token is expected to hold one "x,y" pair.
        List<String> lines = StringUtil.tokenize(signature, delimiter);
        ArrayList<ArrayList<Point>> signaturePaths = new ArrayList<ArrayList<Point>>();
        ArrayList<Point> signaturePoints = new ArrayList<Point>();

        // The bound stops one short, so the final token is never parsed.
        for (int i = 0; i < lines.size() - 1; i++) {
            // A token with no comma makes substring throw, and a non-integer part makes parseInt
            // throw. Either way the exception is dropped here, so one bad point is skipped without
            // stopping the parse.
            try {
                String line = lines.get(i);
                int commaIndex = line.indexOf(",");
                String x = line.substring(0, commaIndex);
                String y = line.substring(commaIndex + 1);
                // Worked example: tokens "10,20", "12,22", "0,65535", "30,5", "z" give a first
                // stroke of (10,20),(12,22), closed by the marker, and a second stroke of (30,5),
                // added after the loop. "z" is never read.
                if (y.equals(eod)) {
                    // A leading marker or two markers in a row add no empty stroke.
                    if (!signaturePoints.isEmpty()) {
                        signaturePaths.add(signaturePoints);
                        signaturePoints = new ArrayList<Point>();
                    }
                } else {
                    Point point = new Point(Integer.parseInt(x), Integer.parseInt(y));
                    signaturePoints.add(point);
                }
            } catch (Exception e) {
            }
        }

        // Adds the trailing stroke when the input has no closing marker.
        if (!signaturePoints.isEmpty()) {
            signaturePaths.add(signaturePoints);
            signaturePoints = new ArrayList<Point>();
        }

        return getSignature(signaturePaths);
    }
    
    /**
     * A mutable integer pair used for signature coordinates in image space before padding and
     * shifting.
     */
    static class Point {
        
        int x;
        int y;
        
        public Point(int x, int y) {
            this.x = x;
            this.y = y;
        }
        
        public int getX() {
            return x;
        }
        
        public void setX(int value) {
            x = value;
        }

        public int getY() {
            return y;
        }

        public void setY(int value) {
            y = value;
        }
    }
    
    protected static byte[] getSignature(ArrayList<ArrayList<Point>> signaturePaths) throws IOException {
        final ByteArrayOutputStream signatureOutputStream = new ByteArrayOutputStream();
        // callSeriallyAndWait runs the drawing and PNG encoding on the UI thread and blocks the
        // caller until they finish, so the stream is complete before toByteArray. If saving
        // throws, the error is only logged and the bytes returned are whatever was written,
        // possibly none.
        Display.getInstance().callSeriallyAndWait(() -> {
            // Leaves a 10-pixel white margin on every side of the strokes.
            Image signatureImage = createBmp(signaturePaths, 10);
            try {
                ImageIO.getImageIO().save(signatureImage, signatureOutputStream, ImageIO.FORMAT_PNG, 0);
            } catch (Exception e) {
                Log.e(e);
            }
        });
        return signatureOutputStream.toByteArray();
    }

    /**
     * The bounds start at 0 rather than at the first point, so the box always includes the origin.
     * For points (5,5) to (15,25), minX=0, maxX=15, minY=0 and maxY=25, so with padding 10 the
     * width is 15-0+1+20=36 and the height is 46. Negative coordinates widen the box and are
     * shifted right by subtracting minX. With no points the result is a blank image of 21x21.
     */
    protected static Image createBmp(ArrayList<ArrayList<Point>> paths, int padding) {
        int minX = 0;
        int maxX = 0;
        int minY = 0;
        int maxY = 0;

        for (ArrayList<Point> path : paths) {
            for (Point point : path) {
                minX = Math.min(minX, point.getX());
                maxX = Math.max(maxX, point.getX());
                minY = Math.min(minY, point.getY());
                maxY = Math.max(maxY, point.getY());
            }
        }
        int width = maxX - minX + 1 + (padding * 2);
        int height = maxY - minY + 1 + (padding * 2);
        Image image = Image.createImage(width, height);
        Graphics graphics = image.getGraphics();
        // The background is filled white first; strokes are then drawn in black over it.
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(0x000000);
        for (ArrayList<Point> path : paths) {
            GeneralPath shape = null;
            // Each consecutive pair of points is drawn as its own two-point GeneralPath with a
            // 2-pixel stroke, so a stroke holding a single point draws nothing. Adding padding and
            // subtracting minX and minY moves every point into the image.
            for (Point point : path) {
                if (shape != null) {
                    Stroke stroke = new Stroke();
                    stroke.setLineWidth(2);
                    shape.lineTo(point.getX() + padding - minX, point.getY() + padding - minY);
                    graphics.drawShape(shape, stroke);
                }
                // A new shape starts at the current point, so the next segment in this stroke
                // begins where this one ended.
                shape = new GeneralPath();
                shape.moveTo(point.getX() + padding - minX, point.getY() + padding - minY);
            }
        }
        return image;
    }    
    
    /**
     * Returns at once and runs displayLineItem later on the shared thread. The finally block
     * releases the order after the terminal call even when that call threw, so with releaseOrder
     * true the release happens on the background thread at some point after this method has
     * returned.
     */
    public static void displayLineItemLater(Store store, Terminal terminal, final TerminalClient terminalClient, final CustomerOrder order, final MainSelection mainSelection,  boolean releaseOrder) {
        easyThread.run(() -> {
            try {
                terminalClient.displayLineItem(store, terminal, order, mainSelection);
            } catch (Exception e) {
                Log.e(e);
            } finally {
                if (releaseOrder) {
                    order.release();
                }
            }
        });
    }

    /**
     * Same as the version above, but without a MainSelection, so the terminal's two-argument-order
     * displayLineItem is used.
     */
    public static void displayLineItemLater(Store store, Terminal terminal, final TerminalClient terminalClient, final CustomerOrder order, boolean releaseOrder) {
        easyThread.run(() -> {
            try {
                terminalClient.displayLineItem(store, terminal, order);
            } catch (Exception e) {
                Log.e(e);
            } finally {
                if (releaseOrder) {
                    order.release();
                }
            }
        });
    }

    /**
     * Queues removal of one line item. The order is released in the same way as by
     * displayLineItemLater.
     */
    public static void removeLineItemLater(Store store, Terminal terminal, final TerminalClient terminalClient, final CustomerOrder order, final MainSelection mainSelection,  boolean releaseOrder) {
        easyThread.run(() -> {
            try {
                terminalClient.removeLineItem(store, terminal, order, mainSelection);
            } catch (Exception e) {
                Log.e(e);
            } finally {
                if (releaseOrder) {
                    order.release();
                }
            }
        });
    }
    
    /**
     * Clears every line item on the terminal. No order is involved, so nothing is released.
     */
    public static void removeLineItemsLater(Store store, Terminal terminal, final TerminalClient terminalClient) {
        easyThread.run(() -> {
            try {
                terminalClient.removeLineItems(store, terminal);
            } catch (Exception e) {
                Log.e(e);
            }
        });
    }

    /**
     * isSessionInProgress is checked on the background thread when the task runs, not when it is
     * queued. The adapter's own version always returns false, so the check only skips startSession
     * in a subclass that tracks its sessions.
     */
    public static void startSessionLater(Store store, Terminal terminal, final TerminalClient terminalClient) {
        easyThread.run(() -> {
            try {
                if (!terminalClient.isSessionInProgress()) {
                    terminalClient.startSession(store, terminal);
                }
            } catch (Exception e) {
                Log.e(e);
            }
        });
    }

    /**
     * endSession is called without checking isSessionInProgress, so it is sent even when no
     * session is open.
     */
    public static void endSessionLater(Store store, Terminal terminal, final TerminalClient terminalClient) {
        easyThread.run(() -> {
            try {
                terminalClient.endSession(store, terminal);
            } catch (Exception e) {
                Log.e(e);
            }
        });
    }
}
