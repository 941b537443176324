/*
 * Shows one button per caller id line plus a phone button that opens the CallLines table, and
 * turns a chosen call into a new order. On initialization it listens for caller id change events
 * and fetches the call list from the web service, resetting every button and then filling those
 * whose line has a call. Clicking an active line or picking a row marks the call processed and
 * runs createOrder, which checks for a pending order and a logged-in user, finds or asks for the
 * customer, and opens a delivery or prompted order type. Paths that open no order clear the
 * processed mark again.
 */
package com.selnoto.one.ui.desktop;

import com.codename1.io.Log;
import com.codename1.ui.Button;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.GridLayout;
import com.codename1.ui.plaf.Style;
import com.selnoto.CustomerOrder;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableList;
import com.selnoto.device.CallData;
import com.selnoto.one.ui.AuthKeypad;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Notification;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.PlainButton;
import com.selnoto.one.ui.PromptDeliveryTakeOut;
import com.selnoto.one.ui.SearchCustomer;
import com.selnoto.one.ui.Utilities;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Customer;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.AuthUser;
import com.selnoto.touchscreen.ui.NewOrder;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.util.CallerIDHandler;
import com.selnoto.util.CallerIDHandlerAdapter;
import com.selnoto.util.EventObject;

import java.util.ArrayList;
import java.util.List;

/**
 * This bar shows one button per caller id line
 *
 */
public class CallerIdBar extends Container implements CallerIDHandler.CallerIdChangeListener {


    /**
     * Half of this is used as spacing below the phone button and beside each line button.
     */
    private final int margin = Utilities.getMargin();
    /**
     * Index i holds the button for line i+1; update relies on this order.
     */
    private List<LineButton> lineButtons = new ArrayList<>();
    private List<CallData> lineData = new ArrayList<>();

    /**
     * Constructor for the caller id bar
     *
     * @param lineCount the number of caller id lines
     */
    public CallerIdBar(int lineCount) {

        super(new BorderLayout());

        // One row with one cell per line.
        Container c = new Container(new GridLayout(1, lineCount));


        SelnotoButton lines = new SelnotoButton.Builder().setIcon("phone")
                                                     .setSquare()
                                                     .setMargin(0, 0, margin/2, 0)
                                                     .setFontColor(0xffffff)
                                                     .setBgColor(0x0890c7)
                                                     .addActionListener(l -> callLines())
                                                     .build();

        for(int line = 1; line <= lineCount; line ++) {
            // A final copy of the loop variable so each listener captures its own line number.
            final int l = line;
            LineButton lineButton  = new LineButton(line);
            // The button starts disabled, so this listener is only stored until a call enables the
            // button.
            lineButton.addActionListener(l2 -> clicked(l));
            lineButtons.add(lineButton);
            c.add(lineButton);
        }
        
        // LineButton gives each button left and right margins; the first loses its left one so the
        // row starts flush.
        c.getComponentAt(0).getAllStyles().setMarginLeft(0);
        if(Selnoto.getManager().getStore().getParam("CALLER_ID_TERMINAL_ID") != null &&
               !Selnoto.getManager().getStore().getParam("CALLER_ID_TERMINAL_ID").isEmpty()) {
            Selnoto.getManager().getStore().getTerminal(Long.parseLong(Selnoto.getManager().getStore().getParam("CALLER_ID_TERMINAL_ID")));
        }

        add(BorderLayout.CENTER, c);
        add(BorderLayout.EAST, lines);
    }

    @Override
    protected void initComponent() {
        super.initComponent();
        Selnoto.getManager().getCallerIDHandler().addEventListener(this);
        // First fetch, so the buttons show calls already in progress.
        update();
    }

    @Override
    protected void deinitialize() {
        Selnoto.getManager().getCallerIDHandler().removeEventListener(this);
        super.deinitialize();
    }

    private void update() {
        try {
            Mappable mappable = FormManager.WSSERVICE.getRequest("/ui/callerId").getMappable();
            if(mappable instanceof MappableList) {
                lineData = ((MappableList) mappable).getList();
                // Reset first: lines absent from the new list fall back to their placeholder, and
                // a line that showed a name or processed icon from an earlier call starts clean
                // before the new data is applied.
                for(LineButton lb : lineButtons) {
                    lb.update(null);
                }
                for(CallData data : lineData) {
                    lineButtons.get(data.getLineNum() - 1).update(data);
                }
            }
        } catch(Exception e) {
            Log.e(e);
        }
    }
    
    private void callLines() {
        // Null when the table was closed without picking a row.
        CallData data = CallLines.show();
        if(data != null) {
            fireProcessed(data, true);
            createOrder(data);
        }
    }

    private void clicked(int line) {

        CallData data = null;
        // The first entry with the clicked line number is used.
        for(CallData cd : lineData) {
            if(cd.getLineNum() == line) {
                data = cd;
                break;
            }
        }

        // A line without a call or with an ended call ("E") is ignored. The call is marked
        // processed before the order flow so the mark shows while dialogs are open; createOrder
        // clears it on the paths that open no order.
        if(data != null && !data.getStartEnd().equals("E")) {
            fireProcessed(data, true);
            createOrder(data);
        }
    }
    
    private void createOrder(CallData data) {

        Order order = FormManager.getCheckedOutOrder();
        // A checked-out order blocks unless it is new and has no selections; a blocking order
        // leaves the call unprocessed and tells the user to finish it first.
        if(order != null &&
               !(order.isNewOrder() && (order.getSelections() == null || order.getSelections().isEmpty()))) {
            fireProcessed(data, false);
            new Notification(Selnoto.getResourceBundle().getString("USER"), Selnoto.getResourceBundle().getString("CALLER_ID_PROCESS_CURRENT_ORDER_FIRST")).show();
        } else if(Selnoto.getManager().getUser() == null) {
            // No user: ask for a login, and after a successful login run createOrder again so all
            // checks repeat with the user set. A cancelled or failed login resets the call.
            AuthUser authUser = AuthKeypad.authenticate(Selnoto.getResourceBundle().getString("LOGIN"));
            if(authUser != null) {
                if (FormManager.login(authUser.getUser(), true)) {
                    createOrder(data);
                } else {
                    fireProcessed(data, false);
                }
            } else {
                fireProcessed(data, false);
            }
        } else {

            // Reached only with no order or a new empty one, which is cancelled before the
            // customer lookup.
            if(FormManager.getCheckedOutOrder() != null) {
                FormManager.cancelOrder();
                FormManager.home();
            }

            SearchCustomer.CustomerInfo customerInfo = null;
            ArrayList<Customer> customers = SearchCustomer.getCustomer(data.getPhone());
            // A single match by phone is used directly; zero or several matches open the search
            // dialog, prefilled with the caller's phone and name.
            if(customers != null && customers.size() == 1) {
                customerInfo = new SearchCustomer.CustomerInfo(customers.get(0), false);
            }

            if(customerInfo == null) {
                customerInfo = SearchCustomer.show(data.getPhone(), data.getName());
            }

            if(customerInfo.getCustomer() != null) {

                // parseBoolean gives false for a missing parameter, so a store without the setting
                // goes straight to delivery.
                boolean promptDeliveryTakeOut = Boolean.parseBoolean(Selnoto.getManager().getStore().getParam("PROMPT_DELIVERY_TAKE_OUT"));

                if(promptDeliveryTakeOut) {

                    Integer type = PromptDeliveryTakeOut.show();
                    // Null from the prompt means no type was chosen, and the call is reset.
                    if(type != null) {

                        // Delivery is handled by the delivery path, the same one used when no prompt is
                        // configured.
                        if(type.intValue() == CustomerOrder.TYPE_DELIVERY) {
                            if(!FormManager.newOrderDelivery(CustomerOrder.TYPE_DELIVERY, customerInfo.getCustomer(), customerInfo.isNew())) {
                                fireProcessed(data, false);
                            }
                        } else {
                            // Any other type builds a NewOrder carrying the type and the
                            // customer's id and name.
                            NewOrder newOrder = new NewOrder();
                            newOrder.setType(type);
                            newOrder.setCustomer(customerInfo.getCustomer().getId());
                            newOrder.setName(customerInfo.getCustomer().getName());

                            if(FormManager.newOrder(newOrder)){
                                // A dine-in order opens the area layout only when the table-layout
                                // module is on and the store has one.
                                if (type.intValue() == CustomerOrder.TYPE_DINE_IN && Boolean.parseBoolean(Selnoto.getManager().getStore().getParam("MODULE_TABLE_LAYOUT"))
                                        && Selnoto.getManager().getStore().hasAreaLayout()) {
                                    FormManager.show(new AreaLayout(true));
                                } else {
                                    FormManager.orderScreen();
                                }
                            } else {
                                fireProcessed(data, false);
                            }
                        }
                    } else {
                        fireProcessed(data, false);
                    }

                } else {
                    if(!FormManager.newOrderDelivery(CustomerOrder.TYPE_DELIVERY, customerInfo.getCustomer(), customerInfo.isNew())) {
                        fireProcessed(data, false);
                    }
                }

            } else {
                // No customer came back from the search, so the call is reset.
                fireProcessed(data, false);
            }

        }
    }

    /**
     * Only calls present in the current lineData are changed. A reset of an object replaced by a
     * refresh is applied to the current entry with the same line and phone; other stale objects
     * are ignored. The fired event reaches every listener, including this bar, which then
     * refetches.
     */
    private void fireProcessed(CallData data, boolean processed) {
        if(!processed && !lineData.contains(data)) {
            for(CallData cd : lineData) {
                // A match needs the same line and a non-null, equal phone; a reset whose call has
                // a null phone finds no replacement and changes nothing.
                if(cd.getLineNum() == data.getLineNum() && data.getPhone() != null && data.getPhone().equals(cd.getPhone())) {
                    data = cd;
                    break;
                }
            }
        }
        if(lineData.contains(data)) {
            data.setProcessed(processed);
            Selnoto.getManager().getCallerIDHandler().fireEvent(data, true);
        }
    }

    @Override
    public void fireChange(EventObject event) {
        if(event instanceof CallerIDHandlerAdapter.CalledIdChangeEvent) {
            // update changes components, so it is deferred to the EDT with callSerially.
            Display.getInstance().callSerially(() -> {
                update();
            });
        }
    }


    /**
     * Inner class representing the caller id button and its contents
     */
    private class LineButton extends Container {

        /**
         * The plain button is the lead component, so presses anywhere on the container go to it
         * and to its listeners.
         */
        private Button button = new PlainButton();
        private Label lineLabel = new Label();
        private Label callerIdLabel = new Label();
        private Label processedIcon = new Label();

        /**
         * Every listener ever added, kept so setEnabled can detach them all on disable and attach
         * them again on enable.
         */
        private ArrayList<ActionListener> listeners = new ArrayList<>();

        private int line;

        public LineButton(int line) {

            super(new BorderLayout());

            Style stl = getAllStyles();

            Font f = Utilities.font(Configuration.getSystemButtonFontSize());
            // Padding of half the font height on every side, in pixels.
            int p = f.getHeight()/2;

            lineLabel.getAllStyles().setFont(f);
            callerIdLabel.getAllStyles().setFont(f);

            lineLabel.getAllStyles().setFgColor(0xffffff);
            callerIdLabel.getAllStyles().setFgColor(0xffffff);
            lineLabel.getAllStyles().setAlignment(Component.CENTER);
            callerIdLabel.getAllStyles().setAlignment(Component.CENTER);

            stl.setBgTransparency(255);
            stl.setBgColor(0x48c0b9);
            stl.setMargin(0, 0, margin/2, margin/2);
            stl.setPadding(p, p, p, p);
            stl.setMarginUnit(Style.UNIT_TYPE_PIXELS);
            stl.setPaddingUnit(Style.UNIT_TYPE_PIXELS);

            Style pressedStyle = getPressedStyle();
            pressedStyle.setBgColor(Utilities.manipulateColor(0x0F1E43,0.7f));

            lineLabel.setText("Line " + line);
            callerIdLabel.setText("----------");

            setLeadComponent(button);

            // Starts disabled and dimmed; a new container is enabled, so this takes the disabling
            // branch of setEnabled.
            setEnabled(false);

            add(BorderLayout.WEST, processedIcon);
            add(BorderLayout.CENTER, BoxLayout.encloseYCenter(lineLabel, callerIdLabel));

            this.line = line;
        }
        
        public void addActionListener(ActionListener listener) {
            // While enabled the listener is attached at once; while disabled it is only stored and
            // attached at the next enable.
            if(isEnabled()) {
                button.addActionListener(listener);
            }
            listeners.add(listener);
        }
        
        public void update(CallData cd) {
            // Null or an ended call resets to the placeholder and disables the button.
            if (cd == null || cd.getStartEnd().equals("E")) {
                lineLabel.setText("Line " + line);
                callerIdLabel.setText("----------");
                processedIcon.setIcon(null);
                setEnabled(false);
                revalidate();
            } else if (cd.getStartEnd().equals("S")) {
                String name = cd.getName();
                if (name != null && !name.isEmpty()) {
                    // An empty or missing name keeps the "Line n" text that the reset in
                    // CallerIdBar.update put there.
                    lineLabel.setText(name);
                }   
                callerIdLabel.setText(cd.getPhone());
                // No else: the icon is cleared only by the reset branch.
                if(cd.isProcessed()) {
                    processedIcon.setIcon(Utilities.getIcon("ok", Configuration.getSystemButtonFontSize() * 1.4f));
                }
                setEnabled(true);                
                revalidate();
            }
        }
        
        @Override
        public void setEnabled(boolean e) {
            // Acts only on a real change of state, so repeated calls never attach a listener
            // twice; in every case the button repaints.
            if(isEnabled() && !e) {
                super.setEnabled(false);
                for(ActionListener listener : listeners) {
                    button.removeActionListener(listener);
                }
                button.setEnabled(false);
                // Background transparency and opacity drop from 255 to 100 to dim a disabled line.
                getAllStyles().setBgTransparency(100);
                getAllStyles().setOpacity(100);
            } else if(!isEnabled() && e) {
                super.setEnabled(true);
                for(ActionListener listener : listeners) {
                    button.addActionListener(listener);
                }
                button.setEnabled(true);
                getAllStyles().setBgTransparency(255);
                getAllStyles().setOpacity(255);                
            }
            repaint();            
        }
        
    }

}
