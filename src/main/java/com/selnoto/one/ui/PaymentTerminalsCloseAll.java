/*
 * Builds modal content that closes every payment terminal returned by "/ui/paymentTerminal", with
 * one button per terminal. When the container is first initialized, each button's close request
 * runs on its own background thread. Each thread records its result in `finished` and groups
 * server messages in `statuses`. It then moves the slider on the EDT and, once every button has
 * reported, shows a single summary modal. Tapping a failed button retries it, the force toggle
 * switches the next request to "forceClose", and `show()` checks synchronization before opening
 * the modal.
 */
package com.selnoto.one.ui;

import com.codename1.components.SpanLabel;
import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.Slider;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.db.Mappable;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PaymentTerminalsCloseAll extends Container {

    /**
     * Set once the summary has been shown, so later retries never open it again.
     */
    private boolean init;
    /**
     * Shows how many terminals have reported, from 0 to the terminal count.
     */
    private final Slider slider = new Slider();
    /**
     * Maps each button to its last close result. The map's size is the progress count, and it is
     * written under its own lock by the worker threads.
     */
    private final HashMap<SelnotoButton, Boolean> finished = new HashMap<>();
    private final ArrayList<SelnotoButton> buttons = new ArrayList<>();
    /**
     * Maps a server message text to the labels of the buttons that received it. It is cleared
     * after each summary.
     */
    private final HashMap<String, ArrayList<String>> statuses = new HashMap<>();
    private final int margin = Utilities.getMargin();

    /**
     * Toggle that, while selected, makes close URLs use "forceClose" instead of "close".
     */
    private final SelnotoButton force = 
            new SelnotoButton.Builder()
                    .setBgColor(561351)
                    .setText(Selnoto.getResourceBundle().getString("FORCE"))
                    .setIcon("force")
                    .setToggle()
                    .build();

    public PaymentTerminalsCloseAll() {
        super(new BorderLayout());

        SelnotoButton ok = 
                SelnotoButton.Builder.ok()
                    .addActionListener(e-> Utilities.close(this))
                    .build();
        
        Label header = new Label(Manager.getTerminal().getName() + " IP: " + Manager.getTerminal().getIp());
        Font font = Utilities.font(Configuration.getFontSize());

        header.getAllStyles().setAlignment(Component.CENTER);
        header.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        header.getAllStyles().setFont(font);
        header.getAllStyles().setMarginBottom(margin);
        
        slider.setRenderValueOnTop(true);
        slider.setMinValue(0);
        slider.setMaxValue(1);
        
        slider.getAllStyles().setFont(font);
        
        try {
            ResponseEventMessage res = FormManager.WSSERVICE.getRequest("/ui/paymentTerminal");
            Mappable selected = res.getMappable();
            List<Mappable> mappables = res.getMappables();
            
            // Replaces the initial 0..1 range with the terminal count, or 0 when the response has
            // no list.
            slider.setMaxValue(mappables == null ? 0 : mappables.size());
            
            // Buttons are built only when the selected mappable is a PaymentTerminal; otherwise
            // the list stays empty and nothing is ever closed.
            if(selected instanceof com.selnoto.PaymentTerminal) {
                for(Object pt: res.getMappables()){
                    com.selnoto.PaymentTerminal paymentTerminal = (com.selnoto.PaymentTerminal)pt;

                    SelnotoButton connect = new SelnotoButton();
                    
                    if(!Manager.getTerminal().isHandheld()) {
                        connect.setTextPosition(BOTTOM);
                    }

                    // Terminals in a shared batch are labelled with the batch name instead of
                    // their own name.
                    connect.setText(paymentTerminal.hasSharedBatch() ? paymentTerminal.getSharedBatchName() : paymentTerminal.getName());
                    connect.setIcon("payment-terminal");
                    connect.setBgColor(13971546);
                    connect.setSource(paymentTerminal);
                    // The listener does nothing unless the button already has a failed result.
                    connect.addActionListener(e-> processButton(connect));
                    buttons.add(connect);
                }
            }                
        } catch (Exception e) {
            Log.e(e);
        }
        
        setSameSize(ok, force);
        
        add(BorderLayout.NORTH, header);
        add(BorderLayout.SOUTH, BoxLayout.encloseY(slider, BoxLayout.encloseXCenter(ok, force)));
        // The bar height is 95% of the modal content height minus this container's preferred
        // height, measured after the header and bottom row are added. The bar receives a copy of
        // the button list.
        add(BorderLayout.CENTER, new VerticalBar(Modal.getContentHeightFromPercentage(0.95f) - getPreferredH(), Modal.getContentWidthFromPercentage(0.95f), null, null, false, true, false, new ArrayList<>(buttons)));
    }

    private boolean initialized = false;
        
    @Override
    protected void initComponent() {
        super.initComponent();
        // initComponent can run more than once, so the flag keeps the first close pass from being
        // repeated.
        if(!initialized) {
            initialized = true;
            for(SelnotoButton b : buttons) {
                // The first pass is not forced. Retries from processButton pass true.
                close(b, false);
            }            
        }
    }

    private void close(SelnotoButton button, boolean force) {
        // The network call runs off the EDT, so every UI change inside the thread goes through
        // callSerially.
        Thread t = new Thread(() -> {
            // For terminal id 7 with the toggle off, this builds
            // "/ui/paymentTerminal/7/close/noSync".
            String u = new StringBuilder()
                    .append("/ui/paymentTerminal/")
                    .append(((com.selnoto.PaymentTerminal)button.getSource()).getId())
                    .append("/")
                    .append(this.force.isSelected() ? "forceClose" : "close")
                    .append("/noSync").toString();
            boolean result = false;
            try {
                // The request counts as a success only if the response mappable is a successful
                // Status. Any other type, or an exception, leaves result false.
                ResponseEventMessage res = FormManager.WSSERVICE.getRequest(u, 5 * 1000, force);
                Mappable selected = res.getMappable();
                if(selected instanceof Status) {
                    Status status = (Status)selected;
                    if(status.isSuccess()) {
                        Display.getInstance().callSerially(()-> button.setBgColor(4767929));

                        if(status.getMessage() != null && !status.getMessage().isEmpty()) {
                            new Notification(Selnoto.getResourceBundle().getString(this.force.isSelected() ? 
                                    "FORCE_CLOSE_PAYMENT_TERMINAL" : "CLOSE_PAYMENT_TERMINAL"), status.getMessage()).show();
                        }
                        result = true;
                    } else {
                        // On failure the button gets back the colour it was built with.
                        Display.getInstance().callSerially(()-> button.setBgColor(13971546));
                        result = false;
                    }
                    
                    // Messages are recorded for both success and failure. A button label is added
                    // only once per message.
                    if(status.getMessage() != null && !status.getMessage().isEmpty()) {
                        synchronized(statuses) {
                            if(statuses.get(status.getMessage()) != null) {
                                if(!statuses.get(status.getMessage()).contains(button.getText())) {
                                    statuses.get(status.getMessage()).add(button.getText());
                                }
                            } else {
                                statuses.put(status.getMessage(), new ArrayList<>(Arrays.asList(button.getText())));
                            }
                        }
                    }
                    
                }
            } catch (Exception e) {
                Log.e(e);
            }
            
            // A result is recorded even after an exception, so the count can reach buttons.size().
            // A retry overwrites its entry and the size stays the same.
            synchronized(finished) {
                finished.put(button, result);
            }
            
            Display.getInstance().callSerially(()->{
                // The toggle is reset whenever any request completes, so a forced close applies
                // only to requests started while it was on.
                this.force.setSelected(false);
                slider.setProgress(finished.size());
                button.setLoading(false);
                
                // With 3 terminals, the third completion makes the size 3 and shows the summary.
                // With no buttons, no request starts and the summary never appears.
                if(finished.size() == buttons.size() && !init) {
                    init = true;
                    showStatus();
                }
            });
        }, "Health");
        
        button.setLoading(true);
        t.start();
    }

    /**
     * Builds a "CLOSED: A, B" line from the successful buttons plus one line per message listing
     * its buttons. It then clears `statuses` so later retries start with no messages.
     */
    private void showStatus() {
        Container parent = new Container(BoxLayout.y());
        
        SpanLabel success = new SpanLabel();
        String s = Selnoto.getResourceBundle().getString("CLOSED") + ":";
        
        Font font = Utilities.font(Configuration.getFontSize());
        
        SelnotoButton ok = SelnotoButton.Builder.ok().addActionListener(e-> Utilities.close(parent)).build();
        
        success.getTextAllStyles().setFont(font);
        success.getTextAllStyles().setFgColor(Utilities.FONT_COLOR);
        success.getAllStyles().setMarginBottom(margin * 2);
        parent.add(success);
        
        boolean blank = true;
        // HashMap order is unspecified, so closed names may appear in any order, unlike the sorted
        // names on message lines.
        for(Map.Entry<SelnotoButton, Boolean> e : finished.entrySet()) {
            SelnotoButton b = e.getKey();
            if(e.getValue()) {
                if(blank) {
                    blank = false;
                    s += " " + b.getText();
                } else {
                    s += ", " + b.getText();
                }
            }
        }
        
        for(Map.Entry<String, ArrayList<String>> e : statuses.entrySet()) {
            ArrayList<String> buttons = e.getValue();
            Collections.sort(buttons);
            // Each list is created with one element, so index 0 always exists.
            String text = buttons.get(0);
            for(int i = 1; i < buttons.size(); i++) {
                text += ", " + buttons.get(i);
            }
            
            SpanLabel temp = new SpanLabel(text + ": " + e.getKey());
            temp.getTextAllStyles().setFont(font);
            temp.getTextAllStyles().setFgColor(Utilities.FONT_COLOR);
            temp.getAllStyles().setMarginBottom(margin * 2);
            parent.add(temp);

        }
        
        // The "CLOSED" line is dropped when no terminal succeeded.
        if(blank) {
            success.remove();
        }
        
        parent.add(ok);
        success.setText(s);
        statuses.clear();
        Modal modal = new Modal(Selnoto.getResourceBundle().getString("STATUS"), parent);
        modal.show();            
    }
    
    private void processButton(SelnotoButton button) {
        // Null means the button has not reported yet, and true means it closed. Only false starts
        // a forced retry.
        Boolean currentStatus = finished.get(button);
        if(currentStatus != null && !currentStatus) {
            close(button, true);
        }
    }
    
    /**
     * Runs the synchronization checks inside invokeAndBlock, so the processing indicator stays up
     * while the EDT keeps working. If any check fails, it shows the Status message and returns
     * without opening the modal.
     */
    public static void show() {
        AsyncModal.showProcessing();
        try {
            Display.getInstance().invokeAndBlock(()-> {
                Log.p("PaymentTerminalsCloseAll() check synchronization");
                final Status status = new Status();
                if (Manager.getStoreManager().hasUpdatesPending(status)
                        || Manager.getStoreManager().hasUpdatesPending(status)
                        || !Manager.getOrderManager().confirmIsOrdersSynchronized(status)
                        || !Manager.getStoreManager().synchronizeAllOrders(status, false)) {
                    Display.getInstance().callSeriallyAndWait(()-> Notification.error(status.getMessage()));
                    return;
                } 
                Log.p("PaymentTerminalsCloseAll() checked synchronization");
                // The modal is built and shown on the EDT, and the background block waits for that
                // before returning.
                Display.getInstance().callSeriallyAndWait(()->{
                    Modal modal = new Modal(Selnoto.getResourceBundle().getString("CLOSE_ALL"), new PaymentTerminalsCloseAll());
                    modal.show();
                });
            });
            
        } finally {
            // The processing indicator is removed whether the checks passed, failed or threw.
            AsyncModal.disposeProcessing();
        }
        
    }
}
