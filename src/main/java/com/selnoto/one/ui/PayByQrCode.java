/*
 * Shows a modal with a QR code for paying the checked-out order, then watches the server until a
 * new payment is recorded on that order. The constructor saves the order's payment count and
 * remote id, builds the layout, and renders the QR code when the native barcode generator is
 * supported. When Configuration.hasQ20L() is true, it also sends a bitmap combining the QR code
 * and totals to the customer display. A background poller fetches the order once a second: a
 * higher payment count closes the modal and opens the order payments screen, and request errors
 * may enable the force button. The finished flag is shared by the poller, cancel and force, and
 * setting it ends polling.
 */
package com.selnoto.one.ui;

import com.codename1.components.InfiniteProgress;
import com.codename1.components.SpanLabel;
import com.codename1.io.Log;
import com.codename1.system.NativeLookup;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.EncodedImage;
import com.codename1.ui.Font;
import com.codename1.ui.Graphics;
import com.codename1.ui.Image;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.codename1.ui.plaf.Style;
import com.codename1.util.EasyThread;
import com.selnoto.db.Mappable;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.one.ui.desktop.OrderPayments;
import com.selnoto.one.util.Barcode;
import com.selnoto.terminal.TerminalClient;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.NewPaymentInfo;
import com.selnoto.util.Formatter;
import com.selnoto.util.Status;

public class PayByQrCode extends Modal {
    private byte[] image; 
    private String url;
    protected NewPaymentInfo newPaymentInfo = new NewPaymentInfo();
    private final int margin = Utilities.getMargin();
    private final SelnotoInput input = new SelnotoInput(2, "", Selnoto.getResourceBundle().getString("PHONE_NUMBER"), null, null);
    /**
     * Stop flag written by cancel, force and the poller, and read by the poller thread on every
     * loop pass.
     */
    private boolean finished = false;
    /**
     * Payment count of the order when the modal opened. The poller treats any larger count from
     * the server as proof of a new payment.
     */
    private int paymentCount = 0;  
    /**
     * Remote id saved once at construction and used to build the polling URL, so later changes to
     * the checked-out order do not change which order is polled.
     */
    private String remoteId; 
    private final Container container;
    private final SelnotoButton force;
    private final SelnotoButton cancel;
       
    public PayByQrCode(String title, String text, NewPaymentInfo newPaymentInfo) {
        super(title);
        this.newPaymentInfo = newPaymentInfo;
        this.paymentCount = FormManager.getCheckedOutOrder().getPaymentCount();
        this.remoteId = FormManager.getCheckedOutOrder().getRemoteId();
        container = new Container(new BorderLayout());
        
        force = new SelnotoButton.Builder().
                setBgColor(561351).
                setFontColor(0xFFFFFF).
                setText(Selnoto.getResourceBundle().getString("FORCE").toUpperCase()).
                setIcon("force").
                addActionListener(evt -> force()).build();   
        
        cancel = SelnotoButton.Builder.
                cancel().
                addActionListener(evt -> cancel()).build();
        
        SelnotoButton button = new SelnotoButton.Builder().setIcon("send").
            addActionListener(evt -> sendMessage()).
            setMargin(0, 0, 0, 0).build(); 
        
        final Container content = new Container(BoxLayout.y());
        final Container center = new Container(new BorderLayout());        
        
        final SpanLabel label = new SpanLabel(text);
        InfiniteProgress animation =  new InfiniteProgress();
        
        label.getTextAllStyles().setFgColor(Utilities.FONT_COLOR);
        label.getTextAllStyles().setFont(Utilities.font(Configuration.getFontSize()));        
        label.getAllStyles().setMarginBottom(margin);
        label.getAllStyles().setMarginTop(margin);

        // Starts disabled. Only enableForce turns it on, after a failed poll while the server is
        // reported offline.
        force.setEnabled(false);
        force.getAllStyles().setMarginTop(margin);
        cancel.getAllStyles().setMarginTop(margin);
        
        input.getAllStyles().setMargin(0, 0, 0, 0);
        input.setFieldWidth(5);
        input.setColumns(10);
        
        // Prefills the phone field with the customer's cell number when the order has a customer.
        // Otherwise the field stays empty and sendMessage does nothing until a number is typed.
        if (FormManager.getCheckedOutOrder().getCustomer() != null) {
            input.setText(FormManager.getCheckedOutOrder().getCustomer().getCellNumber());
        } 
        
        content.addAll(label);
        content.getAllStyles().setMarginBottom(margin);
        
        center.add(BorderLayout.CENTER, input);
        center.add(BorderLayout.EAST, button);        
        
        final ButtonBar bar = new ButtonBar(cancel, center, force);
        setSameSize(force, cancel);
        container.add(BorderLayout.CENTER, content);
        
        container.add(BorderLayout.SOUTH, bar);  
        
        animation.setAnimation(Utilities.getIcon("refresh", Utilities.FONT_COLOR, (float) Configuration.getLargeFontSize()));
        content.add(FlowLayout.encloseCenter(animation));  
        setContent(container);
        // Closing with the X goes through cancel, so the poller stops and the customer display is
        // reset, just as with the cancel button.
        setXListener(evt -> cancel());       
        
        Barcode barcode = NativeLookup.create(Barcode.class);
        
        // Without native barcode support, neither the on-screen QR image nor the customer display
        // bitmap is produced, but polling still runs.
        if(barcode.isSupported()) {
            setImage(barcode.generate(newPaymentInfo.getQrCode(), "QR_CODE", 250, 250));
            
            if(Configuration.hasQ20L()) {
               // Show the QR code on the customer-facing terminal display
               final EasyThread displayThread = EasyThread.start("PayByQrCode-displayBitmap");
               // Runs off the UI thread because building the bitmap and sending it to the terminal
               // client may block. Failures are only logged, and the thread kills itself either
               // way.
               displayThread.run(() -> {
                   try {
                       TerminalClient terminalClient = Manager.getTerminalClient();
                       EncodedImage image = EncodedImage.createFromImage(getQRCodeCustomerDisplayImage(barcode), false);
                       terminalClient.displayBitmap(Manager.getStore(), Manager.getTerminal(), Selnoto.getResourceBundle().getString("SCAN_TO_PAY"), image.getImageData());
                   
                   }catch(Exception e) {
                       Log.e(e); 
                   }
                   displayThread.kill();
               });
            }
        }   
        
        // Poll the server once a second (up to 60 times) for a new payment on the order
        final EasyThread poller = EasyThread.start("PayByQrCode");
        poller.run(() -> {
            int count = 0;
            
            // Ends once finished is set, either here after the limit or by cancel or force on
            // another thread. The current sleep still completes before the loop exits.
            while (!finished) {
                count++;
                
                // count reaches 61 on the pass after the sixtieth request. That pass sends no
                // request and schedules cancel on the UI thread, so the modal times out after
                // about 60 polls.
                if(count > 60) {
                    finished = true;
                }
                
                if(finished) {
                    Display.getInstance().callSerially(() -> {
                        cancel();
                    });
                    
                } else {
                    try {
                        // Each request waits at most 5000 ms. The sleep below is added on top of
                        // that, so one pass can take up to about six seconds.
                        ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/order/" + remoteId + "/fromServer", 5000, false);
                        Mappable m = response.getMappable();
                    
                        if(m instanceof com.selnoto.touchscreen.ui.Order) {
                            com.selnoto.touchscreen.ui.Order order = (com.selnoto.touchscreen.ui.Order)m;
                            
                            // Example: the modal opened with paymentCount 1, and the server now
                            // reports 2. The modal is closed and the payments screen shown, both
                            // on the UI thread through callSerially.
                            if(order.getPaymentCount() > paymentCount) {
                                Display.getInstance().callSerially(() -> {
                                    PayByQrCode.this.cancel();
                                    FormManager.show(new OrderPayments());
                                });
                            }
                            
                        } else if(m instanceof Status) {
                            // Only an error Status may enable force. Exceptions in the catch below
                            // do the same.
                            if(((Status)m).isError()) {
                                enableForce(); 
                            } 
                        }
                        
                    }catch(Exception e2) { 
                        Log.e(e2);  
                        enableForce();
                    }
                }  
                
                try{
                    Thread.sleep(1000);
                
                }catch(Exception e2) { 
                    Log.e(e2);  
                }   
            }
            poller.kill();
        });    
    }
    
    /**
     * Draws a 425 by 200 image: the QR code at 200 by 200 in the top left corner, and a column of
     * five labelled amounts. Labels start at x 240 and amounts are right-aligned to end at x 420.
     */
    public Image getQRCodeCustomerDisplayImage(Barcode barcode) {
        Image image = EncodedImage.createImage(425, 200);
        Font font = Utilities.font(6f, "MainRegular");
        Font bold = Utilities.font(6f, "MainBold");
        Graphics graphics = image.getGraphics();
        String s;
        String subTotal = Selnoto.getResourceBundle().getString("SUB_TOTAL");
        String discount = Selnoto.getResourceBundle().getString("DISCOUNT");
        String tax = Selnoto.getResourceBundle().getString("TAX");
        String total = Selnoto.getResourceBundle().getString("TOTAL").toUpperCase();
        String amountDue = Selnoto.getResourceBundle().getString("AMOUNT_DUE_SHORT").toUpperCase();
        String payment = Selnoto.getResourceBundle().getString("PAYMENT");
        int y;
        // Row spacing is the bold font height plus 4. The first baseline is at h and each later
        // row adds h, so the fifth row sits at 5h.
        int h = bold.getHeight() + 4;
        
        graphics.drawImage(EncodedImage.create(barcode.generate(newPaymentInfo.getQrCode(), "QR_CODE", 200, 200)), 0, 0);
        
        graphics.setFont(font);
        graphics.setColor(0);
        
        y = h;
        graphics.drawString(subTotal, 240, y); 
        // Subtotal is worked out by removing comps, discounts and tax from the total. Example:
        // total 1100, comp 0, discount 100, tax 80 gives 920.
        s = Formatter.formatAmount(newPaymentInfo.getOrderTotal() - newPaymentInfo.getOrderCompTotal() - newPaymentInfo.getOrderDiscountTotal() - newPaymentInfo.getOrderTaxTotal());
        graphics.drawString(s, 420 - font.stringWidth(s), y);
         
        y += h;
        graphics.drawString(discount, 240, y); 
        s = Formatter.formatAmount(newPaymentInfo.getOrderCompTotal() + newPaymentInfo.getOrderDiscountTotal());
        graphics.drawString(s, 420 - font.stringWidth(s), y);
        
        y += h;
        graphics.drawString(tax, 240, y); 
        s = Formatter.formatAmount(newPaymentInfo.getOrderTaxTotal());
        graphics.drawString(s, 420 - font.stringWidth(s), y);
       
        // The last two rows switch to the bold font and their own colours so the total and amount
        // due stand out from the rows above.
        graphics.setFont(bold);
        graphics.setColor(0x48C3B9);
        
        y += h;
        graphics.drawString(total, 240, y); 
        s = Formatter.formatAmount(newPaymentInfo.getOrderTotal());
        graphics.drawString(s, 420 - font.stringWidth(s), y);
       
        graphics.setColor(0xd52f1a);
        
        y += h;
        graphics.drawString(amountDue, 240, y); 
        // The amount due row shows getSubTotal, the same base value that force offers as its
        // starting amount.
        s = Formatter.formatAmount(newPaymentInfo.getSubTotal());
        graphics.drawString(s, 420 - font.stringWidth(s), y);
        
        return image;
    }
    
    private void sendMessage() {
        String mobile = input.getText();
        
        // An empty phone field sends nothing and shows no message.
        if(!mobile.isEmpty()) {
            AsyncModal.showProcessing();

            try {
                ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/order/nosherHomePay/" + mobile);
                Mappable m = response.getMappable();

                if(m instanceof Status) {           
                    Status status = (Status)m;
                    // The notification text prefers the Status message, falls back to the numeric
                    // code, and stays empty when both are null.
                    String s = "";

                    if(status.getMessage() != null) {
                        s = status.getMessage();
                        
                    }else if(status.getCode() != null) {
                        s = Integer.toString(status.getCode());
                    } 

                    if(status.isSuccess()) {
                        new Notification(Selnoto.getResourceBundle().getString("NOSHER"), s).show();
                        
                    } else {
                        new Notification(Selnoto.getResourceBundle().getString("ERROR"), s).show();
                    }
                }

            } catch (Exception e) {
                Log.e(e);
            } finally {
                // Runs even when the request throws, so the processing indicator never stays on
                // screen. Exceptions are only logged, with no notification.
                AsyncModal.disposeProcessing();
            }
                
            }
    }
    
    private void enableForce() {
        // Read on the calling thread and then applied on the UI thread. The button is enabled only
        // when the server is reported offline, and it is disabled again if a later failure finds
        // the server online.
        boolean enabled = Manager.isServerOnline();
        Display.getInstance().callSerially(() -> {
            force.setEnabled(!enabled); 
        });
    }   
    
    /**
     * Setting finished first stops the poller on its next loop check. The customer display reset
     * runs on its own thread, which removes and then redraws the order's line items.
     */
    public void cancel() {
        finished = true;
        Utilities.close(this);
        
        if(Configuration.hasQ20L()) {
            final EasyThread resetThread = EasyThread.start("PayByQrCode-displayReset");
            resetThread.run(() -> {
                com.selnoto.touchscreen.Display.removeLineItems(Manager.getStore(), Manager.getTerminal());
                com.selnoto.touchscreen.Display.displayLineItems(Manager.getStore(), Manager.getTerminal()); 
                resetThread.kill();
            });
        }
    } 
    
    public void force() {     
        finished = true;
        Utilities.close(this);
        // The prompt is prefilled with subtotal plus final surcharge, gratuity and tip, for
        // example 1000 + 50 + 100 + 0 = 1150. A null return means the operator dismissed the
        // prompt, and nothing further happens.
        Long amount = Numpad.getAmount(Selnoto.getResourceBundle().getString("TOTAL"), newPaymentInfo.getSubTotal() +
               newPaymentInfo.getFinalSurcharge() + newPaymentInfo.getGratuity() + newPaymentInfo.getTip()),
                approval = null;
        
        if(amount != null) {
            approval = Numpad.getNumber(Selnoto.getResourceBundle().getString("APPROVAL_CODE"), 4, 4);
            if(approval != null) {
                // Order change handling is turned off while the forced sale is posted and turned
                // back on in the finally block, whether the request succeeds or throws.
                FormManager.setHandleOrderChange(false);
                AsyncModal.showProcessing();
                
                try {  
                    newPaymentInfo.setApproval(approval.toString());
                    newPaymentInfo.setForce(true);
                    // The approval code, force flag and entered amount are stored on
                    // newPaymentInfo before it is posted, so the request carries the manual entry.
                    newPaymentInfo.applyApprovedAmount(amount);
               
                    ResponseEventMessage response = FormManager.WSSERVICE.postRequest("/ui/payment/sale", Configuration.getIntegerParam("PAYMENT_TRANSACTION_TIMEOUT", 30000), newPaymentInfo);
                    Mappable m = response.getMappable();
                    // Print handling runs on every response, before the Status is checked.
                    Utilities.handlePrint(response, FormManager.getCheckedOutOrder().getRemoteId(), false);
                                
                    if(m instanceof Status) { 
                        Status status = (Status)m;

                        if(status.isSuccess()) {
                            if(status.getMessage() != null) {
                                new Notification(Selnoto.getResourceBundle().getString("PAYMENT"), status.getMessage(), Configuration.getPaymentModalFontSize()).show();
                            }

                            // When the success Status carries an Order, that order becomes the
                            // current one before the payments screen is shown. cancel also resets
                            // the customer display.
                            if(status.getStatus() instanceof com.selnoto.touchscreen.ui.Order) {
                                FormManager.setOrder((com.selnoto.touchscreen.ui.Order)status.getStatus());
                            }
                            cancel();
                            FormManager.show(new OrderPayments());
                        }
                        
                    }       

                } catch (Exception e) {
                    Log.e(e);
                    new Notification(Selnoto.getResourceBundle().getString("ERROR"), e.getMessage() != null ? e.getMessage() : "").show();
                } finally {
                    FormManager.setHandleOrderChange(true);
                    AsyncModal.disposeProcessing(); 
                }
            }
        }
    }
    
    public void setImage(byte[] image) {
        Label imageLabel = new Label();
  
        imageLabel.getAllStyles().setAlignment(Component.CENTER);
        imageLabel.getAllStyles().setMargin(0, 6, 6, 6);
        imageLabel.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        // The PNG-or-similar bytes from the barcode generator are wrapped as an EncodedImage and
        // placed in the north slot of the content container, above the text and buttons.
        imageLabel.setIcon(EncodedImage.create(image));
        
        container.add(BorderLayout.NORTH, imageLabel);
    }
}
