/*
 * Kiosk payment screen for the checked-out order. The constructor builds the totals box, a card
 * and/or gift-card button for each payment type the store supports, and, when enabled, a
 * scan-to-pay QR panel. If `nosherPublicId` is set, it also starts a background thread that polls
 * a remote order endpoint once a second. When that endpoint returns a paid order, the thread
 * records and processes the payment through the same `process` call that the card path uses. While
 * attached to a form, the screen receives card-swipe and customer event messages. The `finished`
 * flag, set by `nextScreen` or by the poller, stops the polling loop. Field initializers read
 * `FormManager.getCheckedOutOrder()`, so an order must be checked out before construction.
 */
package com.selnoto.one.ui.kiosk;

import com.codename1.components.SpanLabel;
import com.codename1.io.Log;
import com.codename1.io.rest.Rest;
import com.codename1.system.NativeLookup;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.EncodedImage;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.GridLayout;
import com.codename1.ui.layouts.LayeredLayout;
import com.codename1.ui.plaf.RoundRectBorder;
import com.codename1.ui.plaf.Style;
import com.codename1.util.EasyThread;
import com.codename1.util.MathUtil;
import com.codename1.util.regex.StringReader;
import com.selnoto.CustomerOrder;
import com.selnoto.Payment;
import com.selnoto.IntegrationManager;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableMap;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.host.PaymentCardData;
import com.selnoto.one.svg.ApplePay;
import com.selnoto.one.svg.GooglePay;
import com.selnoto.one.ui.AsyncModal;
import com.selnoto.one.ui.Divider;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Modal;
import com.selnoto.one.ui.Notification;
import com.selnoto.one.ui.Numpad;
import com.selnoto.one.ui.Options;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.util.Barcode;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Customer;
import com.selnoto.touchscreen.FetchResult;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ObjectMapper;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.ui.NewPaymentInfo;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.UpdateOrder;
import com.selnoto.util.Status;
import com.selnoto.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PayScreen extends Container implements FormManager.OrderListener, EventMessageListener  {
    
    /**
     * Base spacing unit for this screen; most paddings and margins are multiples of it.
     */
    private final int margin = Utilities.getMargin();
    /**
     * Kept as a field, like `paidRow`, because `orderChanged` shows or hides this row after
     * construction.
     */
    private final Container gratuityRow = new Container(new BorderLayout());
    private final Container paidRow = new Container(new BorderLayout());

    /**
     * The amount labels start from the order as it is at construction, and `orderChanged` rewrites
     * their text later.
     */
    private final Label subTotal = new Label(Utilities.formatCurrency(FormManager.getCheckedOutOrder().getSubTotal()));
    private final Label tax = new Label(Utilities.formatCurrency(FormManager.getCheckedOutOrder().getTax()));
    /**
     * Starts empty and gets text only when the gratuity module is on and the order's gratuity is
     * nonzero.
     */
    private final Label gratuity = new Label();
    private final Label paid = new Label(Utilities.formatCurrency(FormManager.getCheckedOutOrder().getPaid()));
    private final Label amountDue = new Label(Utilities.formatCurrency(FormManager.getCheckedOutOrder().getBalanceDue()));
    /**
     * When null or empty, no polling thread is started. This check is separate from the
     * `IntegrationManager.useNosher` check that builds the QR panel.
     */
    private final String nosherPublicId = Manager.getStore().getParam("NOSHER_PUBLIC_ID");
    /**
     * Blank-titled modal that `checkInternetConnection` shows while offline and disposes once back
     * online.
     */
    private final Modal noInternet = new Modal("");
    
    private final Font largeButtonFont = Utilities.font(Configuration.getKioskPaymentTypeButtonFontSize(), "MainBold");

    /**
     * Side of the square QR image, at least 100 pixels. With a font height of 30 and a margin of
     * 10 it is 30*6+20 = 200. The wallet icon sizes and the icon grid offset are derived from it.
     */
    private final int qrHeight = Math.max(100, largeButtonFont.getHeight() * 6 + margin * 2);
    /**
     * Returns to the review screen. Its left margin is a quarter of the smaller display side plus
     * two margins. It is hidden at construction, and later removed, once any amount has been paid.
     */
    private final SelnotoButton back = new SelnotoButton.Builder()
        .setBgColor(Utilities.KIOSK_GREY_BLUE)
        .setText(Selnoto.getResourceBundle().getString("BACK").toUpperCase())
        .setMargin(0, 0, 0, Math.round(Utilities.getMinSide() * .25f) + margin * 2)
        .setFont(Utilities.font(Configuration.getSystemButtonFontSize(), "MainBold"))
        .addActionListener(e -> cancel())
        .setMinWidth(Math.round(Utilities.getMinSide() * .25f))
        .setMinHeight(Math.round(Utilities.getMinSide() * .1f)).build();
    /**
     * Both stay null unless the QR panel is built. `updateQrCode` checks `qrCodeLbl` for null
     * before using it.
     */
    private Container qrCode = null;
    private Label qrCodeLbl = null;
    
    /**
     * Builds the whole layout in one pass. It may also queue a table-number prompt and start the
     * polling thread, both of which outlive the constructor.
     */
    public PayScreen() {
        super(new BorderLayout());
        Container north = new Container(BoxLayout.yCenter());
        Container south = new Container(new BorderLayout());
        Container amountDuePaymentTypes = new Container(BoxLayout.xCenter());
        Container paymentTypes = new Container();
        Container chargeBox = new Container(BoxLayout.y());
        Container amountDueRow = new Container(new BorderLayout());
        Container subTotalRow = new Container(new BorderLayout());
        Container taxRow = new Container(new BorderLayout());
        Font lineItemFont = Utilities.font(Configuration.getTotalsFontSize());
        Font totalLineItemFont = Utilities.font(Configuration.getTotalsFontSize() * 1.1f, "MainBold");

        SpanLabel choosePaymentTypeLbl = new SpanLabel(Selnoto.getResourceBundle().getString("CHOOSE_YOUR_PAYMENT_METHOD"));
        Label subTotalLbl = new Label(Selnoto.getResourceBundle().getString("SUB_TOTAL"));
        Label taxLbl = new Label(Selnoto.getResourceBundle().getString("TAX"));
        Label paidLbl = new Label(Selnoto.getResourceBundle().getString("AMOUNT_PAID"));
        Label amountDueLbl = new Label(Selnoto.getResourceBundle().getString("AMOUNT_DUE"));
        Divider divider =  new Divider();
        ArrayList<SelnotoSpanButton> paymentTypeBtns = new ArrayList<>();

        boolean allowAccounts = Boolean.parseBoolean(Manager.getStore().getParam("MODULE_CUSTOMER_ACCOUNTS"));        
        // Left and right margin of the totals box: 15% of the display width, so 162 pixels on a
        // 1080-wide display.
        int overlayWidth = Math.round(Display.getInstance().getDisplayWidth() * .15f);
        SpanLabel noInternetLbl = new SpanLabel(Selnoto.getResourceBundle().getString("NO_INTERNET_CONN"));
        Container questionContainer = new Container(new BorderLayout());

        // Without the close X, and with outside taps ignored, the offline modal can only be
        // removed by `checkInternetConnection` once the device is online again.
        noInternet.hideX(true);
        noInternet.setDisposeWhenPointerOutOfBounds(false);

        noInternetLbl.getTextAllStyles().setFgColor(com.selnoto.one.ui.Utilities.FONT_COLOR);
        noInternetLbl.getTextAllStyles().setFont(com.selnoto.one.ui.Utilities.font(Configuration.getLargeFontSize()));

        noInternetLbl.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        noInternetLbl.getAllStyles().setMarginTop(8);
        noInternetLbl.getAllStyles().setMarginBottom(8);

        questionContainer.add(BorderLayout.CENTER, noInternetLbl);

        noInternet.setContent(questionContainer);

        // The QR panel exists only when this check passes. Otherwise `qrCode` stays null and is
        // not added to `north`.
        if (IntegrationManager.useNosher(Manager.getStore())) {
            Container qrCodeWrapper = new Container(BoxLayout.yCenter());
            Container qrCodeScreen = new Container(new LayeredLayout());
            Container qrCodeIcons = new Container(new GridLayout(2));
            Container qrCodeIconWrapper = new Container(BoxLayout.y());
            Container appleIconWrapper = new Container(BoxLayout.xRight());
            Container googleIconWrapper = new Container(BoxLayout.x());
            Label qrCodeTitleLbl = new Label(); 
            qrCodeWrapper.getAllStyles().setBgColor(0xffffff);
            qrCodeWrapper.getAllStyles().setBgTransparency(255);
            // Padding order is top, bottom, left, right, so the sides get twice the top padding
            // and the bottom gets none.
            qrCodeWrapper.getAllStyles().setPadding(margin * 2, 0, margin * 4, margin * 4);
            qrCodeWrapper.getAllStyles().setBorder(RoundRectBorder.create().cornerRadius(Utilities.getCornerRadius()));
            
            qrCodeTitleLbl.getAllStyles().setBgColor(0xffffff);
            qrCodeTitleLbl.getAllStyles().setFont(largeButtonFont);
            qrCodeTitleLbl.getAllStyles().setFgColor(0x0c0d34);
            qrCodeTitleLbl.getAllStyles().setAlignment(CENTER);
            qrCodeTitleLbl.setText(Selnoto.getResourceBundle().getString("SCAN_TO_PAY"));

            qrCode = new Container(BoxLayout.xCenter());
            
            qrCodeScreen.getAllStyles().setBgColor(0xffffff);
            qrCodeScreen.getAllStyles().setBgTransparency(255);
            qrCodeScreen.getAllStyles().setPadding(margin * 2, 0, 0, 0);
            
            qrCodeLbl = new Label();
            qrCodeLbl.getAllStyles().setAlignment(CENTER);
            qrCodeLbl.getAllStyles().setMargin(0, 0, 0, 0);
            qrCodeLbl.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
            
            // Requests payment info from the server and renders the QR image, so construction
            // waits on that request.
            updateQrCode();
 
            qrCodeIconWrapper.add(qrCodeLbl);
            
            Label appleIcon = new Label();
            appleIcon.getAllStyles().setAlignment(CENTER);
            // Icon sizes follow qrHeight. At 200 the left icon gets a 25-pixel left margin and a
            // height of 40, and the right icon a height of 100.
            appleIcon.getAllStyles().setMargin(0, 0, 0, qrHeight / 8);
            appleIcon.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
            appleIcon.setIcon(new ApplePay().scaledHeight(qrHeight / 5));

            Label googleIcon = new Label();
            googleIcon.getAllStyles().setAlignment(CENTER);
            googleIcon.getAllStyles().setMargin(0, 0, 0, 0);
            googleIcon.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
            googleIcon.setIcon(new GooglePay().scaledHeight(qrHeight / 2));
            
            appleIconWrapper.add(appleIcon);
            googleIconWrapper.add(googleIcon);
            
            qrCodeIcons.addAll(appleIconWrapper, googleIconWrapper);
            // The top margin equal to the QR height places the icon grid just below the QR image,
            // since the layered layout stacks both children in the same area.
            qrCodeIcons.getAllStyles().setMargin(qrHeight, 0, 0, 0);
            
            qrCodeScreen.add(qrCodeIconWrapper);
            qrCodeScreen.add(qrCodeIcons);
            
            qrCodeWrapper.add(qrCodeTitleLbl);
            qrCodeWrapper.add(qrCodeScreen);

            qrCode.add(qrCodeWrapper);
        }

        
        // Always shown at the bottom left. Asks for confirmation if configured, cancels the order
        // and goes to the start screen.
        SelnotoButton startOverBtn = new SelnotoButton.Builder()
            .setBgColor(0xffffff)
            .setFontColor(0x0c0d34)
            .setText(Selnoto.getResourceBundle().getString("START_OVER").toUpperCase())
            .setIcon("refresh")
            .setMargin(0, 0, 0, 0)
            .setFont(Utilities.font(Configuration.getKioskStartOverFontSize(), "MainBold"))
            .setMinHeight(Math.round(Utilities.getMinSide() * .1f))
            .addActionListener(e -> startOver()).build();
        
        // Enlarges the back button's tap area beyond the builder defaults.
        back.getButton().getAllStyles().setPadding(margin, margin, margin * 2, margin * 2);
        
        // Common style for payment-type buttons. Each button gets a new Builder seeded from this
        // one, then adds its own text, icon and action.
        SelnotoSpanButton.Builder paymentTypeBuilder = new SelnotoSpanButton.Builder()
                .setBgColor(0xffffff)
                .setFontColor(0x0c0d34)
                .setFont(largeButtonFont)
                .setTextPosition(TOP);
        // A button is added only for payment types the store supports, so there are zero, one or
        // two buttons.
        if (Manager.getStore().isPaymentTypeSupported(Payment.PAYMENT_CREDIT)) {
            paymentTypeBtns.add(new SelnotoSpanButton.Builder(paymentTypeBuilder)
                .setMargin(0, 0, 0, 0)
                .setText(Selnoto.getResourceBundle().getString("CARD"))
                .setIcon("credit")
                .setActionListener(e -> useCard()).build());
        }
        if (Manager.getStore().isPaymentTypeSupported(Payment.PAYMENT_BILL)) {
            paymentTypeBtns.add(new SelnotoSpanButton.Builder(paymentTypeBuilder)
                .setMargin(0, 0, 0, 0)
                .setText(Selnoto.getResourceBundle().getString("GIFT_CARD"))
                .setIcon("gift")
                .setActionListener(e -> useGift()).build());
        }
      
        getAllStyles().setBgColor(0x0c0d34);
        getAllStyles().setBgTransparency(255);
        
        // Lets the upper content scroll when the QR panel, buttons and totals exceed the screen
        // height.
        north.setScrollableY(true); 
        
        south.getAllStyles().setPadding(margin * 2, margin * 2, margin * 2, margin * 2);
        
        // Margin order is top, bottom, left, right. Only the sides use `overlayWidth`.
        chargeBox.getAllStyles().setMargin(margin * 2, margin * 2, overlayWidth, overlayWidth);
        
        divider.getAllStyles().setMargin(margin * 2, margin * 2, 0, 0);
        divider.getAllStyles().setBgColor(0x275278);
        choosePaymentTypeLbl.getTextAllStyles().setAlignment(Component.CENTER);
        choosePaymentTypeLbl.getTextAllStyles().setFgColor(0xffffff);
        choosePaymentTypeLbl.getTextAllStyles().setFont(Utilities.font(Configuration.getKioskChoosePaymentMethodFontSize(), "MainBold"));
        choosePaymentTypeLbl.getAllStyles().setMarginBottom(margin * 3);
        choosePaymentTypeLbl.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);

        amountDuePaymentTypes.getAllStyles().setBgColor(0xffffff);
        amountDuePaymentTypes.getAllStyles().setBgTransparency(255);
        amountDuePaymentTypes.getAllStyles().setPadding(margin * 2, margin * 2, margin * 2, margin * 2);
        amountDuePaymentTypes.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);

        
        subTotal.getAllStyles().setFont(lineItemFont);
        subTotalLbl.getAllStyles().setFont(lineItemFont);
        taxLbl.getAllStyles().setFont(lineItemFont);
        tax.getAllStyles().setFont(lineItemFont);
        paidLbl.getAllStyles().setFont(lineItemFont);
        paid.getAllStyles().setFont(lineItemFont);
        amountDueLbl.getAllStyles().setFont(totalLineItemFont);
        amountDue.getAllStyles().setFont(totalLineItemFont);

        subTotal.getAllStyles().setFgColor(0xffffff);
        subTotalLbl.getAllStyles().setFgColor(0xffffff);
        taxLbl.getAllStyles().setFgColor(0xffffff);
        tax.getAllStyles().setFgColor(0xffffff);
        paidLbl.getAllStyles().setFgColor(0xffffff);
        paid.getAllStyles().setFgColor(0xffffff);
        amountDueLbl.getAllStyles().setFgColor(0xffffff);
        amountDue.getAllStyles().setFgColor(0xffffff);
        
        paymentTypes.getAllStyles().setMargin(margin * 2, margin * 2, margin * 3, margin * 3);

        // With no supported types the container stays empty. Otherwise the buttons sit in one row
        // with one column each.
        if (!paymentTypeBtns.isEmpty()) {
            paymentTypes.setLayout(new GridLayout(1, paymentTypeBtns.size()));
            if (paymentTypeBtns.size() == 1) {
                // A lone button is narrowed by side margins of 30% of the smaller display
                // dimension, for example 240 pixels each on an 800-pixel side.
                int space = Math.round(Math.min(Utilities.getDisplayHeight(false), Display.getInstance().getDisplayWidth()) * .3f);
                paymentTypes.getAllStyles().setMarginLeft(space);
                paymentTypes.getAllStyles().setMarginRight(space);
                paymentTypes.add(paymentTypeBtns.get(0));
            } else {
                for(int i = 0; i < paymentTypeBtns.size(); i++) {
                    SelnotoSpanButton paymentType = paymentTypeBtns.get(i);
                    // Only the gaps between neighbouring buttons get a margin, so the outer edges
                    // of the first and last buttons stay flush with the container.
                    if (i > 0) {
                        paymentType.getAllStyles().setMarginLeft(margin);
                    }
                    if (i < paymentTypeBtns.size() - 1) {
                        paymentType.getAllStyles().setMarginRight(margin);
                    }
                    paymentTypes.add(paymentType);
                }
            }
        }
        
        subTotalRow.getAllStyles().setMargin(margin, margin, 0, 0);
        taxRow.getAllStyles().setMargin(margin, margin, 0, 0);
        paidRow.getAllStyles().setMargin(margin, margin, 0, 0);
        amountDue.getAllStyles().setMargin(margin, 0, 0, 0);

        subTotalRow.add(BorderLayout.WEST, subTotalLbl);
        subTotalRow.add(BorderLayout.EAST, subTotal);

        taxRow.add(BorderLayout.WEST, taxLbl);
        taxRow.add(BorderLayout.EAST, tax);
        
        paidRow.add(BorderLayout.WEST, paidLbl);
        paidRow.add(BorderLayout.EAST, paid);
        
        amountDueRow.add(BorderLayout.WEST, amountDueLbl);
        amountDueRow.add(BorderLayout.EAST, amountDue);
        
        // Final row order: subtotal, tax, optional gratuity, paid, divider, amount due.
        chargeBox.addAll(subTotalRow, taxRow);
        
        // The gratuity row is built only when this module parameter is true. Otherwise it stays
        // empty and detached, although `orderChanged` still toggles it.
        if (Boolean.parseBoolean(Manager.getStore().getParam("MODULE_GRATUITY"))) {
            Label gratuityLbl = new Label(Selnoto.getResourceBundle().getString("GRATUITY"));
            gratuityLbl.getAllStyles().setFont(lineItemFont);
            gratuityLbl.getAllStyles().setFgColor(0xffffff);
            gratuity.getAllStyles().setFont(lineItemFont);
            gratuity.getAllStyles().setFgColor(0xffffff);
            gratuityRow.getAllStyles().setMargin(margin, margin, 0, 0);
            gratuityRow.add(BorderLayout.WEST, gratuityLbl);
            gratuityRow.add(BorderLayout.EAST, gratuity);
            // A zero gratuity hides the row rather than showing a zero amount.
            if (FormManager.getCheckedOutOrder().getGratuity() == 0) {
                gratuityRow.setHidden(true);
            } else {
                gratuity.setText(Utilities.formatCurrency(FormManager.getCheckedOutOrder().getGratuity()));
            }
            chargeBox.add(gratuityRow);
        }
        // Before any payment, the paid row is hidden and back is offered. After a partial payment,
        // back is hidden so the customer cannot return to the review screen.
        if (FormManager.getCheckedOutOrder().getPaid() == 0) {
            paidRow.setHidden(true);
            back.setHidden(false);
        } else {
            back.setHidden(true);
        }
        chargeBox.addAll(paidRow, divider, amountDueRow);
        north.add(choosePaymentTypeLbl);
        if (qrCode != null) {
            north.add(qrCode);
        }
        north.add(paymentTypes); 
        north.add(chargeBox);
        
        south.add(BorderLayout.WEST, BoxLayout.encloseX(startOverBtn));
        south.add(BorderLayout.EAST, BoxLayout.encloseXRight(back));

        add(BorderLayout.NORTH, north);
        add(BorderLayout.SOUTH, south);

        // Asks for a table number only when prompting is not disabled, the order is dine-in, and
        // its name is not already numeric.
        if (!Configuration.isKioskDoNotPromptForNumber() && 
                FormManager.getCheckedOutOrder().getType() == CustomerOrder.TYPE_DINE_IN &&
                !StringUtils.isNumeric(FormManager.getCheckedOutOrder().getName())) {
            // Deferred so that the prompt opens after the constructor returns and runs on the EDT,
            // where the modal can block.
            Display.getInstance().invokeWithoutBlocking(() -> {
                Display.getInstance().callSerially(() -> {
                    int max = Configuration.getKioskPromptForNumberMax();
                    // The digit count comes from max. For max 250, log10 is about 2.39, so 1+2 = 3
                    // digits. A max of 0 or less gives 1. A false result (cancelled or failed
                    // update) sends the customer back to the menu.
                    if (!promptForNumber(max, max > 0 ? 1 + (int)MathUtil.log10(max) : 1)) {
                        nextScreen(new MenuScreen());
                    }
                    
                });
            });
        }
        
        // Sets the idle timeout that applies while this screen is on the form.
        FormManager.getForm().setKioskTimeout(Configuration.getKioskPayScreenTimeout());
        
        
        
        if (nosherPublicId != null && !nosherPublicId.isEmpty()) {
            // Named background thread, so the network polling below does not block the EDT.
            EasyThread pollThread = EasyThread.start("PayByQrCode");
            pollThread.run(() -> {
                // The loop may start before this screen becomes current. It ends on a different
                // form only after this screen has been seen at least once, so an early tick does
                // not stop it.
                boolean loadedPayScreen = false;
                // `finished` can also become true through `nextScreen` or after a paid order is
                // found below.
                while(!finished) {
                    if (FormManager.getCurrent() instanceof PayScreen) {
                        loadedPayScreen = true;
                    } else if (loadedPayScreen) {
                        Log.p("!(FormManager.getCurrent() instanceof PayScreen)");
                        finished = true;
                    }
                    if (!finished) {
                        try {
                            // The order is identified by its remote id with an RID- prefix, under
                            // the store's public id.
                            Log.p("Nosher request (PATCH): " + "https://api.nosher.app/public/" + nosherPublicId + "/order/RID-" + FormManager.getCheckedOutOrder().getRemoteId());
                            Store store = Manager.getStore();
                            int timeout = Configuration.getSocketConnectTimeout();
                            int socketTimeout = Configuration.getSocketReadTimeout();
                            ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
                            // Blocking PATCH with JSON content and the configured connect and read
                            // timeouts.
                            FetchResult res = FetchResult.fetchAsString(Rest
                                    .patch("https://api.nosher.app/public/" + nosherPublicId + "/order/RID-" + FormManager.getCheckedOutOrder().getRemoteId())
                                    .timeout(timeout).readTimeout(socketTimeout).jsonContent(), timeout, socketTimeout);
                            // Every failure branch below (non-success status, empty body, no
                            // `root` list, empty list) only re-checks connectivity and keeps
                            // polling.
                            if (res.getStatus().isSuccess()) {
                                Map<String, Object> root = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(res.getResponseData()));
                                if (root != null && !root.isEmpty()) {
                                    Log.p("Nosher response: ");
                                    Log.p(mapper.writeValueAsString(root));
                                    // The response must hold a `root` list. Only its first entry
                                    // is used.
                                    if (root.get("root") != null && root.get("root") instanceof List) {
                                        List<Map<String, Object>> orders = (List<Map<String, Object>>)root.get("root");
                                        if (!orders.isEmpty()) {
                                            Map<String, Object> order = orders.get(0);
                                            // Missing or non-numeric amount fields count as 0 in
                                            // the calculations below.
                                            long total = order.get("total") == null || !(order.get("total") instanceof Number) ? 0 : ((Number)order.get("total")).longValue();
                                            long surcharge = order.get("surcharge") == null || !(order.get("surcharge") instanceof Number) ? 0 : ((Number)order.get("surcharge")).longValue();
                                            long tip = order.get("tip") == null || !(order.get("tip") instanceof Number) ? 0 : ((Number)order.get("tip")).longValue();
                                            NewPaymentInfo newPaymentInfo = new NewPaymentInfo();
                                            newPaymentInfo.setType(Payment.PAYMENT_NOSHER);
                                            // Order-change handling is off for the server call and
                                            // is turned back on in the finally block, even when
                                            // the call fails.
                                            FormManager.setHandleOrderChange(false);
                                            try {
                                                // Asks the server to prepare payment info for this
                                                // payment type. The remote amounts then overwrite
                                                // the prepared totals.
                                                Mappable m = FormManager.WSSERVICE.postRequest("/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/paymentType", newPaymentInfo).getMappable();
                                                if (m instanceof NewPaymentInfo) {
                                                    // remap totals to order
                                                    NewPaymentInfo nosorPaymentInfo = (NewPaymentInfo)m;
                                                    // Example: total 1200, tip 150, surcharge 50 gives a
                                                    // subtotal of 1000.
                                                    nosorPaymentInfo.setSubTotal(total - tip - surcharge);
                                                    nosorPaymentInfo.setSurcharge(surcharge);
                                                    // The remote tip first covers the order's gratuity.
                                                    // With gratuity 100 and tip 150, the tip becomes 50.
                                                    // With gratuity 200 and tip 150, the gratuity
                                                    // becomes 150 and the tip 0. With no gratuity, the
                                                    // whole tip stays a tip.
                                                    if (nosorPaymentInfo.getGratuity() > 0) {
                                                        if (nosorPaymentInfo.getGratuity() < tip) {
                                                            tip = tip - nosorPaymentInfo.getGratuity();
                                                        } else {
                                                            nosorPaymentInfo.setGratuity(tip);
                                                            tip = 0;
                                                        }
                                                    } else {
                                                        nosorPaymentInfo.setGratuity(0);
                                                    }
                                                    nosorPaymentInfo.setTip(tip);
                                                    // Tendered is the full sum, so the recorded payment
                                                    // matches the remote total plus any gratuity the tip
                                                    // did not cover.
                                                    nosorPaymentInfo.setTendered(nosorPaymentInfo.getSubTotal() + nosorPaymentInfo.getFinalSurcharge() + nosorPaymentInfo.getGratuity() + nosorPaymentInfo.getTip());
                                                    // A non-String reference throws before `finished` is
                                                    // set. The exception is caught below and polling
                                                    // continues.
                                                    nosorPaymentInfo.setApproval((String)order.get("reference"));
                                                    // sale 
                                                    finished = true;
                                                    process(nosorPaymentInfo);
                                                }
                                            } catch(Exception err) {
                                                Log.e(err);
                                            } finally {
                                                FormManager.setHandleOrderChange(true);
                                            }
                                        } else {
                                            checkInternetConnection();
                                        }
                                    } else {
                                        checkInternetConnection();
                                    }
                                } else {
                                    checkInternetConnection();
                                }
                            } else {
                                checkInternetConnection();
                            }
                        } catch(Exception err) {
                            Log.e(err);
                            checkInternetConnection();
                        }
                    }
                    try {
                        // One-second interval between polls, applied after every tick, including
                        // the last.
                        Thread.sleep(1000);
                    } catch(Exception err) {
                        Log.e(err);
                    }
                }
                // Runs once the loop has ended, from any of the paths that set `finished`.
                pollThread.kill();
            });
        }
    }
    
    /**
     * Reads the online state on the calling thread and applies the UI changes on the EDT. It
     * changes the QR visibility and the modal only when they differ from that state, which avoids
     * repeated layout passes and repeated shows.
     */
    private void checkInternetConnection() {
        boolean isOnline = Manager.isOnline();
        Display.getInstance().callSerially(() -> {
            if (qrCode.isVisible() != isOnline) {
                qrCode.setVisible(isOnline);
                revalidate();
            }
            if (isOnline) {
                if (noInternet.isVisible()) {
                    noInternet.dispose();
                }
            } else {
                if (!noInternet.isVisible()) {
                    noInternet.show();
                }
            }
        });
    }
    /**
     * Returns true only when a submitted number within max was saved to the order name.
     * Cancelling, or an update that does not succeed, returns false.
     */
    private boolean promptForNumber(int max, int size) {
        boolean ret = false;
        Container northPromptWrapper = new Container(new BorderLayout());
        Numpad numpad = new Numpad();

        // Header
        SpanLabel screenHeaderLbl = new SpanLabel(Selnoto.getResourceBundle().getString("SELECT_A_NUMBER_MSG"));
        
        screenHeaderLbl.getAllStyles().setMarginTop(margin * 2);
        screenHeaderLbl.getAllStyles().setMarginBottom(margin * 2);
        screenHeaderLbl.getTextAllStyles().setFgColor(0x86869a);
        screenHeaderLbl.getTextAllStyles().setFont(Utilities.font(Configuration.getKioskSelectANumberFontSize(), "MainRegular"));
        screenHeaderLbl.getTextAllStyles().setAlignment(CENTER);
        
        // Input is limited to between 1 and `size` digits, matching the digit count the caller
        // derived from max.
        numpad.setMin(1);
        numpad.setMax(size);
        // Submitting closes the numpad's container, which lets the modal's show call return.
        numpad.addSubmitAction(Selnoto.getResourceBundle().getString("ENTER").toUpperCase(), "ok", s -> Utilities.close(numpad));
        
        northPromptWrapper.add(BorderLayout.NORTH, screenHeaderLbl);
        northPromptWrapper.add(BorderLayout.CENTER, BoxLayout.encloseXCenter(numpad));

        Modal modal = new Modal(Selnoto.getResourceBundle().getString("SELECT_A_NUMBER"), northPromptWrapper);
        modal.show();
        
        // Read after the modal closes. A missing input, or a closed modal without a submit, leaves
        // ret false.
        String number = numpad.getInput();
        if (numpad.isSubmitted() && number != null) {
            long nextNumber = Long.parseLong(number);
            // An entry above max shows a notice and prompts again, returning that retry's result.
            // For example, with max 50, entering 75 asks again.
            if (nextNumber <= max) {
                UpdateOrder order = new UpdateOrder();
                order.setName(String.valueOf(nextNumber));
                ret = FormManager.updateOrder(order);
            } else {
                new Notification(Selnoto.getResourceBundle().getString("SELECT_A_NUMBER"), 
                    Selnoto.getResourceBundle().getString("TABLE_NUMBER_TOO_HIGH")).show();
                ret = promptForNumber(max, size);
            }
        }
        return ret;
    }
  
    /**
     * Goes to `ReviewScreen(false)`. `nextScreen` also stops the poller.
     */
    private void cancel() {
        ReviewScreen reviewScreen = new ReviewScreen(false);
        nextScreen(reviewScreen);
    }

    /**
     * Posts the payment as a sale with the configured transaction timeout (default 30000) and
     * handles printing from the response. Returns true if any returned Status succeeded. A failure
     * that asks for AVS zip prompts for it and recursively resubmits the same payment info. Other
     * failures with a message show an error notice.
     */
    private boolean process(NewPaymentInfo newPaymentInfo) throws Exception {
        boolean ret = false;
        List<Mappable> mappables = new ArrayList<>();
        mappables.add(newPaymentInfo);
        ResponseEventMessage emsg = FormManager.WSSERVICE.postRequest("/ui/payment/sale", Configuration.getIntegerParam("PAYMENT_TRANSACTION_TIMEOUT", 30000), false, mappables);
        // Printing is handled before the statuses are inspected, whatever the outcome.
        Utilities.handlePrint(emsg, FormManager.getCheckedOutOrder().getRemoteId(), true);
        for (Mappable mappable : emsg.getMappables()) {
            if (mappable instanceof Status) {
                Status status = (Status)mappable;
                if (status.isSuccess()) {
                    if (status.getStatus() instanceof Order) {
                        // Order updates are posted to the EDT because `process` can run on the
                        // polling thread. The done screen opens only once the balance due reaches
                        // 0. A partial payment stays on this screen.
                        Display.getInstance().callSerially(() -> {
                            FormManager.setOrder((Order)status.getStatus());
                            if (FormManager.getCheckedOutOrder().getBalanceDue() == 0) {
                                nextScreen(new DoneScreen(FormManager.getCheckedOutOrder()));
                            }
                        });
                    }
                    ret = true;
                } else {
                    if (status.getStatus() != null && 
                            status.getStatus() instanceof MappableMap) {
                        if ((((MappableMap)status.getStatus()).getMap().get("promptForAvsZipOnly")) != null) {
                            // A cancelled entry is sent as an empty zip rather than abandoning the
                            // payment.
                            String avsZip = Utilities.getText(Selnoto.getResourceBundle().getString("ENTER_ZIP"), "", 0, 25, false, false);
                            if (avsZip == null) {
                                avsZip = "";
                            }
                            newPaymentInfo.setAvsZipOnly(avsZip);
                            ret = process(newPaymentInfo);
                        }
                    } else {
                        if (status.isError() && status.getMessage() != null) {
                            Display.getInstance().callSerially(() -> new Notification(Selnoto.getResourceBundle().getString("ERROR"), status.getMessage()).show());
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * With a payment terminal, the server prepares PAYMENT_CREDIT payment info and the insert-card
     * modal stays up until process() returns or throws. Without one, card data is read locally and
     * goes through the swipe path. A terminal with no client does nothing.
     */
    private void useCard() {
        if (Manager.getTerminal().getPaymentTerminal() != null) {
            if (Manager.getTerminalClient(Manager.getStore(), Manager.getTerminal().getPaymentTerminal()) != null) {
                NewPaymentInfo newPaymentInfo = new NewPaymentInfo();
                newPaymentInfo.setType(Payment.PAYMENT_CREDIT);
                // In the simulator, the payment request is sent with the force flag set.
                if (Display.getInstance().isSimulator()) {
                    newPaymentInfo.setForce(true);
                }
                FormManager.setHandleOrderChange(false);
                try {
                    Mappable m = FormManager.WSSERVICE.postRequest("/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/paymentType", newPaymentInfo).getMappable();
                    if (m instanceof NewPaymentInfo) {
                        newPaymentInfo = (NewPaymentInfo)m;
                        // Tendered is derived from the server-prepared totals: subtotal, final
                        // surcharge, gratuity and tip.
                        newPaymentInfo.setTendered(newPaymentInfo.getSubTotal() + newPaymentInfo.getFinalSurcharge() + newPaymentInfo.getGratuity() + newPaymentInfo.getTip());
                        AsyncModal modal = InsertCard.showAsync();
                        try {
                            process(newPaymentInfo);
                        } finally {
                            modal.dispose();
                        }
                    } 
                } catch(Exception e) {
                    Log.e(e);
                } finally {
                    FormManager.setHandleOrderChange(true);
                }
            } 
        } else {
            PaymentCardData cardData = InsertCard.getPaymentCardData();
            if (cardData != null) {
                paymentCardSwiped(cardData);
            } 
        }
    }
    
    /**
     * `UseGift.show` returns null when no customer was chosen, and then nothing happens.
     */
    private void useGift() {
        Customer customer = UseGift.show();
        if (customer != null) {
            giftSummary(customer);
        }
    }
    
    /**
     * Also reached from `fireEvent` when a Customer message arrives. The customer is attached to
     * the order before the gift payment is processed. The processing overlay and order-change
     * handling are restored in the finally block.
     */
    private void giftSummary(Customer customer) {
        NewPaymentInfo payment = GiftSummary.show(customer);
        if (payment != null) {
            FormManager.setHandleOrderChange(false);
            AsyncModal.showProcessing();
            try {
                UpdateOrder update = new UpdateOrder();
                update.setCustomer(customer);
                FormManager.updateOrder(update);
                process(payment);
            } catch(Exception e) {
                Log.e(e);
            } finally {
                AsyncModal.disposeProcessing();
                FormManager.setHandleOrderChange(true);
            }
        }
    }
    
    private void paymentCardSwiped(PaymentCardData cardData) {
        Store store = Manager.getStore();
        // Auto-processing a swipe needs the param enabled, PAYMENT_CREDIT or PAYMENT_EXT_CREDIT
        // supported, and a terminal that does not handle PAYMENT_CREDIT itself. Otherwise the
        // swipe is ignored.
        if (Boolean.parseBoolean(Configuration.getParam("PAYMENT_CREDIT_AUTO_PROCESS")) && 
                (store.isPaymentTypeSupported(Payment.PAYMENT_CREDIT) || store.isPaymentTypeSupported(Payment.PAYMENT_EXT_CREDIT)) && 
                !Manager.getTerminal().isSupportedByPaymentTerminal(store, Payment.PAYMENT_CREDIT)) {
            // Runs on the EDT, because the numpad prompt and notifications below are UI work.
            Display.getInstance().callSerially(() -> {
                boolean submit = true;
                if (Boolean.parseBoolean(Manager.getStore().getParam("PAYMENT_CREDIT_PROMPT_LAST_4"))) {
                    Numpad numpad = new Numpad();
                    numpad.setMin(4);
                    numpad.setMax(4);
                    String last4 = Numpad.getNumberStr(Selnoto.getResourceBundle().getString("LAST_4_DIGITS"), numpad);
                    // The entered digits must equal the last four characters of the masked card
                    // number. For a card ending 1234, only "1234" passes. A blank or wrong entry
                    // asks for another swipe.
                    if (last4 == null || last4.isEmpty() || !last4.equals(cardData.getMaskedNumber().substring(cardData.getMaskedNumber().length() - 4))) {
                        new Notification(Selnoto.getResourceBundle().getString("CARD_READER"), 
                            Selnoto.getResourceBundle().getString("SWIPE_AGAIN")).show();
                        submit = false;
                    }
                }
                if (submit) {
                    FormManager.setHandleOrderChange(false);
                    AsyncModal.showProcessing();
                    try {
                        // The card data goes to the order's auto-process endpoint in one request,
                        // without a payment-type step.
                        String url = "/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/payCreditAutoProcess";
                        ResponseEventMessage emsg = FormManager.WSSERVICE.postRequest(url, cardData);
                        if (emsg != null) {
                            Mappable m = emsg.getMappable();
                            if (m instanceof Status) {
                                Status status = (Status)m;
                                if (status.isSuccess()) {
                                    Utilities.handlePrint(emsg, FormManager.getCheckedOutOrder().getRemoteId(), false);
                                    if (status.getMessage() != null) {
                                        new Notification(Selnoto.getResourceBundle().getString("PAYMENT"), status.getMessage(), Configuration.getPaymentModalFontSize()).show();
                                    }
                                    // With an Order in the response, the screen updates it and
                                    // opens the done screen at zero balance. Otherwise the
                                    // response is handed to the general check-in handler.
                                    if (status.getStatus() instanceof Order) {
                                        FormManager.setOrder((Order)status.getStatus());
                                        if (FormManager.getCheckedOutOrder().getBalanceDue() == 0) {
                                            nextScreen(new DoneScreen(FormManager.getCheckedOutOrder()));
                                        }
                                    } else {
                                        FormManager.handleCheckInResponse(emsg, true);
                                    }
                                } 
                            }
                        } 
                    } catch(Exception e) {
                        Log.e(e);
                    } finally {
                        FormManager.setHandleOrderChange(true);
                        AsyncModal.disposeProcessing();
                    }
                }
            });
        }
    }

    /**
     * Asks for confirmation only when `CANCEL_ORDER_CONFIRM` is true. The prompt text depends on
     * whether any payment exists. The start screen opens only if the cancel succeeds.
     */
    private void startOver() {
        String prompt = FormManager.getCheckedOutOrder().getPaymentCount() == 0 ? "CANCEL_ORDER_CHANGES_CONFIRM" : "KIOSK_EXIT_CONFIRM";
        if (!Boolean.parseBoolean(Manager.getStore().getParam("CANCEL_ORDER_CONFIRM")) || Options.yesNo(Selnoto.getResourceBundle().getString("CANCEL_ORDER"), Selnoto.getResourceBundle().getString(prompt))) {
            if (FormManager.cancelOrder()) {
                Container storeScreen = new StartScreen();
                nextScreen(storeScreen);
            }
        }
    }

    @Override
    protected void initComponent() {
        // Registered when the screen is initialized and removed in `deinitialize`, so swipe and
        // customer messages reach this screen only while it is shown.
        FormManager.WSSERVICE.addEventMessageListener(this);
        // Puts the bar code reader into customer mode while this screen is active.
        Manager.setBarCodeReaderMode(Manager.BAR_CODE_READER_MODE_CUSTOMER);
    }

    @Override
    protected void deinitialize() {
        FormManager.WSSERVICE.removeEventMessageListener(this);
    }

    /**
     * Refreshes the amounts from the given order, but reads gratuity and paid visibility from the
     * checked-out order. A null order changes nothing.
     */
    @Override
    public void orderChanged(Order order) {
        if (order != null) {
            subTotal.setText(Utilities.formatCurrency(order.getSubTotal()));
            tax.setText(Utilities.formatCurrency(order.getTax()));
            amountDue.setText(Utilities.formatCurrency(order.getBalanceDue()));
            if (FormManager.getCheckedOutOrder().getGratuity() == 0) {
                gratuityRow.setHidden(true);
            } else {
                gratuityRow.setHidden(false);
                gratuity.setText(Utilities.formatCurrency(FormManager.getCheckedOutOrder().getGratuity()));
            }
            // The paid row is shown at most once per transition. When it first appears, the back
            // button is removed from its parent, not just hidden, so it cannot come back on this
            // screen.
            if (FormManager.getCheckedOutOrder().getPaid() == 0 && !paidRow.isHidden()) {
                paidRow.setHidden(true);
            } else if (FormManager.getCheckedOutOrder().getPaid() > 0 && paidRow.isHidden()) {
                paidRow.setHidden(false);
                back.remove();
                paidRow.getAllStyles().setMargin(margin, margin, 0, 0);
            }
            paid.setText(Utilities.formatCurrency(order.getPaid()));
            // Rebuilds the QR image, which makes another server request. It does nothing when the
            // QR panel was not built.
            updateQrCode();
            revalidate();
        }
    }

    @Override
    public void fireEvent(EventMessage message) {
        if (message.getMappable() instanceof PaymentCardData) {
            PaymentCardData cardData = (PaymentCardData)message.getMappable();
            Display.getInstance().callSerially(() -> paymentCardSwiped(cardData));
        } else if (message.getMappable() instanceof Customer) {
            Customer customer = (Customer)message.getMappable();
            Display.getInstance().callSerially(() -> giftSummary(customer));
        }
    }

    /**
     * Always returns non-null. If the request fails or returns something else, the local PAYMENT_NOSHER
     * request object is returned unchanged, with no QR code.
     */
    private NewPaymentInfo getNosherPaymentInfo() {
        // Same payment-type request as the polling path, used here only to get a QR code.
        NewPaymentInfo paymentInfo = new NewPaymentInfo();
        paymentInfo.setType(Payment.PAYMENT_NOSHER);
        FormManager.setHandleOrderChange(false);
        try {
            Mappable m = FormManager.WSSERVICE.postRequest("/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/paymentType", paymentInfo).getMappable();
            if (m instanceof NewPaymentInfo) {
                paymentInfo = (NewPaymentInfo)m;
            }
        } catch(Exception e) {
            Log.e(e);
        } finally {
            FormManager.setHandleOrderChange(true);
        }
        return paymentInfo;
    }

    /**
     * Every screen change from here stops the polling loop at its next check.
     */
    private void nextScreen(Container next) {
        finished = true;
        FormManager.show(next);
    }

    /**
     * Does nothing without the QR label or native barcode support. With no QR code from the
     * server, it encodes a fixed fallback address. The image is a qrHeight-by-qrHeight square.
     */
    private void updateQrCode() {
        if (qrCodeLbl != null) {
            Barcode barcode = NativeLookup.create(Barcode.class);
            if (barcode.isSupported()) {
                NewPaymentInfo paymentInfo = getNosherPaymentInfo();
                String key = paymentInfo.getQrCode() == null ? "https://www.nosher.app/selnoto" : paymentInfo.getQrCode();
                EncodedImage image = EncodedImage.create(barcode.generate(key, "QR_CODE", qrHeight, qrHeight));
                qrCodeLbl.setIcon(image);
            }
        }
    }    
    
    /**
     * Shared stop flag: read by the polling loop, and set by `nextScreen` and by the loop itself.
     */
    private boolean finished = false;
}
