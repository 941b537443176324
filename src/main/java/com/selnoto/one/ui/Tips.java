/*
 * Shows a panel for finding payments whose tips can be adjusted. Each search button puts one key
 * (user, terminal, order, approval code or reference number) into a TipAdjustInfo. getPaymentTips
 * then adds the unadjusted-only flag, posts the info to "/ui/payment/tips" and, when payments come
 * back, closes the panel and opens a payments screen. The terminal dropdown's selection goes on to
 * that screen and also narrows reference-number searches. While the panel is shown it listens for
 * web-service event messages, so a scanned bar code can open the payments screen directly. show()
 * needs the TIP_ADJUST grant, while show(String) opens the panel without checking it.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.CheckBox;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.selnoto.Store;
import com.selnoto.Terminal;
import com.selnoto.User;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableList;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.device.BarCodeFormatter;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.one.ui.desktop.OrderPayments;
import com.selnoto.one.ui.mobile.PaymentsScreen;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.TipAdjustInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

public class Tips extends Container implements EventMessageListener {
    /**
     * Its state is copied into every request by getPaymentTips, so it narrows all search buttons
     * alike.
     */
    private final CheckBox unadjustedOnly = new CheckBox(Selnoto.getResourceBundle().getString("UNADJUSTED_ONLY").toUpperCase());
    /**
     * Upper-cased "ALL" label, kept as the dropdown's first entry; refNum compares the selection
     * against it to mean no terminal filter.
     */
    private final String allStr;
    private final int margin;
    /**
     * Enabled terminals in their natural TreeSet order, shared by the dropdown entries and the
     * terminal picker so both list terminals in the same order.
     */
    private final TreeSet<Terminal> sortedTerminals;
    private final Dropdown dropdown;
    
    public Tips() {
        super(new BorderLayout());
        allStr = Selnoto.getResourceBundle().getString("ALL").toUpperCase();
        this.margin = Utilities.getMargin();
        this.sortedTerminals = new TreeSet<>();

        // Shared base builder that each button copies, so all buttons get the same text position,
        // icon scale and font; mobile mode uses a smaller icon scale (2 versus 3) and the general
        // font size.
        SelnotoButton.Builder builder = new SelnotoButton.Builder()
                .setTextPosition(Component.BOTTOM)
                .setIconScalar(FormManager.getMode() == FormManager.MOBILE ? 2.0F : 3.0F)
                .setFont(Utilities.font(FormManager.getMode() == FormManager.MOBILE ? Configuration.getFontSize() : Configuration.getSystemButtonFontSize()));
        // Sends an empty TipAdjustInfo, so only the unadjusted-only flag limits the search.
        SelnotoButton all = new SelnotoButton.Builder(builder)
                .setText(Selnoto.getResourceBundle().getString("ALL").toUpperCase())
                .addActionListener(e -> getPaymentTips(new TipAdjustInfo()))
                .build();
        SelnotoButton user = new SelnotoButton.Builder(builder)
                .setText(Selnoto.getResourceBundle().getString(FormManager.getMode() == FormManager.MOBILE ? "USER" : "BY_USER").toUpperCase())
                .setIcon("admin")
                .addActionListener(e -> user())
                .build();
        SelnotoButton terminal = new SelnotoButton.Builder(builder)
                .setText(Selnoto.getResourceBundle().getString(FormManager.getMode() == FormManager.MOBILE ? "TERMINAL" : "BY_TERMINAL").toUpperCase())
                .setIcon("system-status")
                .addActionListener(e -> terminal())
                .build();
        SelnotoButton order = new SelnotoButton.Builder(builder)
                .setText(Selnoto.getResourceBundle().getString(FormManager.getMode() == FormManager.MOBILE ? "ORDER" : "BY_ORDER").toUpperCase())
                .setIcon("order")
                .addActionListener(e -> order())
                .build();
        SelnotoButton approval = new SelnotoButton.Builder(builder)
                .setText(Selnoto.getResourceBundle().getString(FormManager.getMode() == FormManager.MOBILE ? "APPROVAL" : "BY_PAYMENT").toUpperCase())
                .setIcon("ok")
                .addActionListener(e -> approval())
                .build();

        SelnotoButton refNum = new SelnotoButton.Builder(builder)
                .setText(Selnoto.getResourceBundle().getString(FormManager.getMode() == FormManager.MOBILE ? "REF_NUM" : "BY_PAYMENT_REF_NUM").toUpperCase())
                .setIcon("number")
                .addActionListener(e -> refNum())
                .build();
        // Holds the reference-number button above the terminal dropdown so both fill one cell of
        // the button bar, since the dropdown scopes reference-number searches.
        Container container = new Container(new BorderLayout());
        SelnotoButton barCode = new SelnotoButton.Builder(builder)
                .setText(Selnoto.getResourceBundle().getString(FormManager.getMode() == FormManager.MOBILE ? "BAR_CODE" : "BY_BAR_CODE").toUpperCase())
                .setIcon("bar-code")
                .addActionListener(e -> barCode())
                .build();

        ArrayList<String> list = new ArrayList<>();
        Store store = Manager.getStore();
        // The bar-code button is included only when the bar-code module is on and a bar code gets
        // printed: either customer receipts do not suppress it or payment printing turns it on.
        // Example: module true, do-not-print true, payment-print false gives false.
        boolean includeBarCode = Boolean.parseBoolean(store.getParam("MODULE_BAR_CODE")) && (! Boolean.parseBoolean(store.getParam("CUSTOMER_RECEIPT_DO_NOT_PRINT_BAR_CODE")) || Boolean.parseBoolean(store.getParam("PAYMENT_PRINT_BAR_CODE")));
        Font font = Utilities.font(Configuration.getSystemButtonFontSize());
        
        unadjustedOnly.setOppositeSide(false);

        list.add(allStr);
        // Defaults to ALL, but preselects this device's terminal name when that terminal has a
        // payment terminal attached.
        String selected = allStr;
        if(Manager.getTerminal().getPaymentTerminal() != null) {
            selected = Manager.getTerminal().getName();
        }
        Enumeration<Terminal> terminals = Manager.getStore().getTerminals();
        while(terminals.hasMoreElements()){
            Terminal t = terminals.nextElement();
            // Disabled terminals are left out of both the dropdown and the terminal picker.
            if(! t.isDisabled()) {
                sortedTerminals.add(t);
            }
        }
        for(Terminal t : sortedTerminals) {
            list.add(t.getName());
        }

        dropdown = new Dropdown(Selnoto.getResourceBundle().getString("TERMINAL"), Selnoto.getResourceBundle().getString("TERMINAL"), list, selected);

        unadjustedOnly.getAllStyles().setFont(font);
        unadjustedOnly.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        unadjustedOnly.getAllStyles().setMargin(margin / 2, margin / 2, margin / 2, margin / 2);

        container.add(BorderLayout.CENTER, refNum);
        container.add(BorderLayout.SOUTH, dropdown);
        // Gives the buttons and the reference-number cell one common size so the bar lays out
        // evenly.
        setSameSize(all, user, terminal, order, approval, container, barCode);
        Component[] components = null;
        if(includeBarCode) {
            components = new Component[] {all, user, terminal, order, approval, container, barCode};
            // The bar-code button is placed in the bar but disabled.
            barCode.setEnabled(false);
        } else {
            components = new Component[] {all, user, terminal, order, approval, container};
        }
        add(BorderLayout.SOUTH, FlowLayout.encloseCenter(unadjustedOnly));
        // The bar takes 95% of the modal content size, with height reduced by this container's
        // preferred height measured after the checkbox row was added.
        add(BorderLayout.CENTER, new VerticalBar(Modal.getContentHeightFromPercentage((float) 0.95) - getPreferredH(), 
                Modal.getContentWidthFromPercentage((float) 0.95), null, null, false, true, false, components));
    }

    /**
     * Preselects the given terminal name in the dropdown; a null name keeps the default chosen by
     * the no-argument constructor.
     */
    public Tips(String selected) {
        this();
        if(selected != null) {
            dropdown.setSelectedByString(selected, false);
        }
    }

    @Override
    protected void initComponent() {
        super.initComponent();
        // Sets the reader to plain mode and registers for event messages so fireEvent receives
        // scans only while the panel is shown; deinitialize unregisters it.
        Manager.setBarCodeReaderMode(Manager.BAR_CODE_READER_MODE_PLAIN);
        FormManager.WSSERVICE.addEventMessageListener(this);
    }

    @Override
    public void deinitialize() {
        FormManager.WSSERVICE.removeEventMessageListener(this);
        super.deinitialize();
    }

    /**
     * A response that is not a MappableList is ignored. An empty list shows a notification and
     * leaves the panel open for another search. Any exception is only logged.
     */
    private void getPaymentTips(TipAdjustInfo tipAdjustInfo){
        tipAdjustInfo.setUnadjustedOnly(unadjustedOnly.isSelected());
        try {
            Mappable response = FormManager.WSSERVICE.postRequest("/ui/payment/tips", new Mappable[] {tipAdjustInfo}).getMappable();
            if (response instanceof MappableList) {
                List paymentList = ((MappableList)response).getList();
                if (! paymentList.isEmpty()) {
                    // The panel is closed before the payments screen is shown, so the modal does
                    // not stay over the new form.
                    Utilities.close(this);
                    // MOBILE mode opens the mobile payments screen, any other mode the desktop one, and
                    // both get the dropdown's terminal name.
                    if(FormManager.getMode() == FormManager.MOBILE) {
                        FormManager.show(new PaymentsScreen(paymentList, dropdown.getSelectedString()));
                    } else {
                        FormManager.show(new OrderPayments(paymentList, dropdown.getSelectedString()));
                    }
                } else {
                    new Notification(Selnoto.getResourceBundle().getString("TIPS"), Selnoto.getResourceBundle().getString("NO_PAYMENTS_FOUND")).show();
                }
            }
        } catch (Exception ex) {
            Log.e(ex);
        }
    }

    private void user() {
        TipAdjustInfo tipAdjustInfo = new TipAdjustInfo();
        // Copying into a TreeSet sorts the users and lets disabled ones be removed without
        // touching the store's own collection.
        Collection users = new TreeSet(Manager.getStore().getUsers());
        Iterator<User> iterator = users.iterator();
        while(iterator.hasNext()) {
            User user = iterator.next();
            if(user.isDisabled()) {
                iterator.remove();
            }
        }
        // A null result means the picker was dismissed, so no request is sent.
        SerializableAdapter serializableAdapter = Dropdown.pickOne(Selnoto.getResourceBundle().getString("BY_USER"), users);
        if (serializableAdapter != null) {
            tipAdjustInfo.setUser(serializableAdapter.getId());
            getPaymentTips(tipAdjustInfo);
        }
    }

    private void terminal() {
        TipAdjustInfo tipAdjustInfo = new TipAdjustInfo();
        SerializableAdapter serializableAdapter = Dropdown.pickOne(Selnoto.getResourceBundle().getString("BY_TERMINAL"), sortedTerminals);
        if (serializableAdapter != null) {
            tipAdjustInfo.setTerminal(serializableAdapter.getId());
            getPaymentTips(tipAdjustInfo);
        }
    }

    private void order() {
        TipAdjustInfo tipAdjustInfo = new TipAdjustInfo();
        // Asks for an order limited by the "withPayments" filter; a null remote id means nothing
        // was picked.
        String remoteId = OrderList.pickOrder(Selnoto.getResourceBundle().getString("BY_ORDER"), "withPayments", false);
        if (remoteId != null) {
            tipAdjustInfo.setOrderRemoteId(remoteId);
            getPaymentTips(tipAdjustInfo);
        }
    }

    private void approval() {
        TipAdjustInfo tipAdjustInfo = new TipAdjustInfo();
        // Accepts 1 to 25 characters; null means the entry was cancelled and no request is made.
        String approvalCode = Utilities.getText(Selnoto.getResourceBundle().getString("ENTER_APPROVAL_CODE"), "", 1, 25, false, false);
        if(approvalCode != null) {
            tipAdjustInfo.setApproval(approvalCode);
            getPaymentTips(tipAdjustInfo);
        }
    }

    private void refNum() {
        TipAdjustInfo tipAdjustInfo = new TipAdjustInfo();
        String paymentRefNum = Numpad.getNumberStr(Selnoto.getResourceBundle().getString("ENTER_REF_NUM"), new Numpad());
        if(paymentRefNum != null) {
            String terminalName = dropdown.getSelectedString();
            // A terminal filter is added only for a real terminal name. The first enabled terminal
            // with that name supplies the id; if none matches, the search runs without a terminal
            // filter.
            if(terminalName != null && ! terminalName.isEmpty() && ! terminalName.equals(allStr)) {
                Enumeration<Terminal> terminals = Manager.getStore().getTerminals();
                while(terminals.hasMoreElements()) {
                    Terminal terminal = terminals.nextElement();
                    if(! terminal.isDisabled() && terminalName.equals(terminal.getName())) {
                        tipAdjustInfo.setTerminal(terminal.getId());
                        break;
                    }
                }
            }
            // The reference number is set whether or not a terminal was matched, so the request
            // always carries it.
            tipAdjustInfo.setReferenceNumber(paymentRefNum);
            getPaymentTips(tipAdjustInfo);
        }
    }

    private void barCode(){
        new Notification(Selnoto.getResourceBundle().getString("ERROR"), "Unimplemented").show();
    }
    
    public static void show(String selectedTerminal) {
        new Modal(Selnoto.getResourceBundle().getString("TIPS"), new Tips(selectedTerminal)).show();
    }

    public static void show() {
        // A null result from isGranted means permission was not given, and the panel is not
        // opened.
        if(FormManager.isGranted("TIP_ADJUST") != null) {
            Modal dlg = new Modal(Selnoto.getResourceBundle().getString("TIPS"), new Tips());
            dlg.show();
        }
    }

    @Override
    public void fireEvent(final EventMessage message) {
        // Only BarCodeFormatter messages are handled. The product id must be longer than five
        // characters; its first five are dropped and the rest is passed as a one-element list, so
        // "12345ABC" becomes "ABC". The screen change is queued with callSerially so it runs on
        // the UI thread.
        if(message.getMappable() instanceof BarCodeFormatter) {
            BarCodeFormatter barCodeFormatter = (BarCodeFormatter) message.getMappable();
            if(barCodeFormatter.getProductId().length() > 5) {
                final ArrayList list = new ArrayList();
                list.add(barCodeFormatter.getProductId().substring(5));
                Display.getInstance().callSerially(() -> {
                    Utilities.close(Tips.this);
                    if(FormManager.getMode() == FormManager.MOBILE) {
                        FormManager.show(new PaymentsScreen(list, dropdown.getSelectedString()));
                    } else {
                        FormManager.show(new OrderPayments(list, dropdown.getSelectedString()));
                    }
                });
            }
        }
    }
    
}
