/*
 * Collects a gift card number and, except when checking a balance, an amount, and stores both in
 * one NewPaymentInfo that the caller reads once the form is confirmed. The number can come from
 * three places: a numeric keypad opened by tapping the read-only number field, CardData event
 * messages received while the form is displayed, or a terminal swipe offered by the static show
 * helper. Each path writes into the shared NewPaymentInfo and then calls updateOk, which works out
 * whether OK may be enabled. OK marks the form submitted and closes it, so show returns the
 * payment info only after OK and returns null after cancel.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.table.TableLayout;
import com.codename1.util.Base64;
import com.selnoto.Payment;
import com.selnoto.device.CardData;
import com.selnoto.device.MagneticCard;
import com.selnoto.device.SimpleTrackReader;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.host.PaymentCardData;
import com.selnoto.host.spaysys.PaymentHandler;
import com.selnoto.net.Security;
import com.selnoto.terminal.TerminalClient;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.GiftClient;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.PaymentClient;
import com.selnoto.touchscreen.ui.NewPaymentInfo;
import com.selnoto.util.StringUtils;

public class GiftForm extends Container implements EventMessageListener {
    /**
     * Mode values passed to the constructor; they decide whether the amount row is shown and
     * whether a zero amount is accepted.
     */
    public static final int ACTIVATE = 1;
    public static final int ADD_BALANCE = 2;
    public static final int CHECK_BALANCE = 3;
    
    /**
     * Set only by ok(), so a close through the cancel button leaves it false and show returns
     * null.
     */
    private boolean submitted;
    
    /**
     * Kept read-only; a pointer release opens the keypad instead of allowing direct typing.
     */
    private final SelnotoInput numberInput = new SelnotoInput();
    private final SelnotoInput amountInput = new SelnotoInput(Selnoto.getResourceBundle().getString("AMOUNT"), 0L);
    private final Label balanceLabel = new Label();
    private final NewPaymentInfo newPaymentInfo = new NewPaymentInfo();
    
    private final int margin = Utilities.getMargin();
    
    private int mode;
    
    /**
     * Created during field initialization, before the constructor body runs; the constructor
     * starts it disabled until updateOk allows it.
     */
    private SelnotoButton ok = SelnotoButton.Builder.ok().addActionListener(e-> {
        ok();
    }).build();
   
    /**
     * An unrecognised mode value behaves like ADD_BALANCE: the amount row is shown and a positive
     * amount is required.
     */
    public GiftForm(int mode) {
        super(new BorderLayout());
        
        Font f = Utilities.font(Configuration.getFontSize());
        Container center = new Container();
        Label  numberLabel= new Label(Selnoto.getResourceBundle().getString("NUMBER") + ": ");
        Label  amountLabel= new Label(Selnoto.getResourceBundle().getString("AMOUNT") + ": ");
        
        SelnotoButton cancel  = SelnotoButton.Builder.cancel().addActionListener(e-> {
            Utilities.close(this);
        }).build();
        
        this.mode = mode;

        newPaymentInfo.setType(Payment.PAYMENT_GIFT);
        
        numberInput.setEditable(false);
        numberInput.setFocusable(true);
        numberInput.setGrabsPointerEvents(true);
        // Tapping the field is the only way to type a number; the keypad result replaces any card
        // data taken from a swipe.
        numberInput.addPointerReleasedListener(pressed-> enterNumber());
        numberLabel.getAllStyles().setFont(f);
        amountLabel.getAllStyles().setFont(f);
        balanceLabel.getAllStyles().setFont(f);
        numberLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        amountLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        balanceLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        balanceLabel.getAllStyles().setMarginLeft(margin);
        amountInput.setAmount(0L);
        // Every change to the amount is copied into the subtotal and re-checks whether OK may be
        // enabled.
        amountInput.addDataChangedListener((type, index)->enterAmount());
        
        center.setLayout(new TableLayout(3, 2));
        center.add(new TableLayout.Constraint().wp(20).ha(Component.RIGHT), numberLabel).add(new TableLayout.Constraint().wp(80), numberInput);
        // CHECK_BALANCE leaves only the number row, so the amount never affects that mode;
        // otherwise the balance label fills the fifth cell of the 3 by 2 table.
        if(mode != CHECK_BALANCE) {
            center.add(new TableLayout.Constraint().ha(Component.RIGHT).wp(20), amountLabel)
                    .add(new TableLayout.Constraint().wp(80), amountInput)
                    .add(new TableLayout.Constraint().wp(20), balanceLabel);
        }

        ok.setEnabled(false);
        setSameSize(ok, cancel);
        add(BorderLayout.CENTER, center);
        add(BorderLayout.SOUTH, BoxLayout.encloseXCenter(cancel, ok));
    }

    /**
     * The no-argument form, used by show(String), is for adding balance.
     */
    public GiftForm() {
        this(ADD_BALANCE);
    }
    
    private void enterNumber() {
        Numpad np = new Numpad();
        // The keypad hint is the current text parsed as a number, so "0123" gives a hint of "123";
        // empty or non-numeric text gives "0".
        np.setHint(Long.toString((!numberInput.getText().isEmpty() && StringUtils.isNumeric(numberInput.getText())) ? Long.parseLong(numberInput.getText()) : 0));
        np.setFieldWidth(7);
        String number = Numpad.getNumberStr(Selnoto.getResourceBundle().getString("NUMBER"), np);
        // A null or empty result, for example after the keypad is dismissed, leaves the current
        // number and card data unchanged.
        if(number != null && !number.isEmpty()) {
            numberInput.setText(number);
            newPaymentInfo.setNumber(number);
            // Clears card data from an earlier swipe so that the typed number is the one used.
            newPaymentInfo.setPaymentCardData(null);
            updateOk();
        }
    }

    private void ok() {
        this.submitted = true;
        Utilities.close(this);
    }

    private void enterAmount() {
        newPaymentInfo.setSubTotal(amountInput.getAmount());
        updateOk();        
    }
    
    private void updateOk() {
        long amount = amountInput.getAmount();
        // Requires a number or card data, plus a valid amount for the mode. With a number present,
        // ADD_BALANCE needs an amount above 0, ACTIVATE also accepts exactly 0, and CHECK_BALANCE
        // ignores the amount. A negative amount keeps OK disabled in every mode except
        // CHECK_BALANCE.
        ok.setEnabled(	(newPaymentInfo.getNumber() != null || newPaymentInfo.getPaymentCardData() != null)
                        && (this.mode == CHECK_BALANCE || amount > 0 || (this.mode == ACTIVATE && amount == 0)));
    }

    public boolean isSubmitted() {
        return submitted;
    }

    public NewPaymentInfo getNewPaymentInfo() {
        return newPaymentInfo;
    }

    @Override
    protected void initComponent() {
        super.initComponent();
        // While the form is displayed, the reader is put in plain mode and this form claims
        // CardData messages; deinitialize releases that claim, so the two calls stay paired.
        Manager.setCardReaderMode(Manager.CARD_READER_MODE_PLAIN);
        FormManager.WSSERVICE.addExclusiveEventMessageListenerByClassname(this, CardData.class.getName()); 
    }

    @Override
    protected void deinitialize() {
        FormManager.WSSERVICE.removeExclusiveEventMessageListenerByClassname(this, CardData.class.getName()); 
        super.deinitialize(); 
    }

    @Override
    public void fireEvent(EventMessage msg) {
        if (msg.getMappable() instanceof CardData) {
            // The card handling is deferred to the EDT with callSerially because it updates input
            // fields and the OK button.
            com.codename1.ui.Display.getInstance().callSerially(()-> {
                try {
                    String trackData;
                    String number;
                    PaymentClient.getPaymentTypeUrl(Manager.getStore(), Payment.PAYMENT_GIFT);
                    new GiftClient();
                    
                    CardData data = (CardData)msg.getMappable();
                    // With the spaysys handler, the number is the Base64-decoded track 2 with its
                    // first and last characters removed. An 18-character decoded string gives the
                    // 16 characters between them. Any other handler reads track 2 again from the
                    // device reader through MagneticCard.
                    if(Manager.getGiftPaymentHandler() instanceof PaymentHandler) {
                        trackData = new String(Base64.decode(data.getTrack2().getBytes()));
                        number = trackData.substring(1, trackData.length() - 1);
                    } else {
                        MagneticCard card = new MagneticCard();
                        card.setTrackTwoSeparatorRequired(false);
                        card.read(Manager.getCardReader(), 2);
                        trackData = card.getTrackTwoData();
                        number = card.getAccountNumber();
                    }
                    
                    // The card data is built from the track and number using the security public
                    // key, and manual entry is marked false.
                    PaymentCardData paymentCardData = new PaymentCardData(Security.getInstance().getPublicKey(), trackData);
                    paymentCardData.setNumber(Security.getInstance().getPublicKey(), number);
                    numberInput.setText(number);
                    newPaymentInfo.setNumber(number);
                    newPaymentInfo.setPaymentCardData(paymentCardData);
                    newPaymentInfo.setManualEntry(false);
                    // OK's enabled state is recomputed from the new number before press is called
                    // on the button.
                    updateOk();
                    ok.press(true);
                } catch(Exception err) {
                    // Any failure while reading or parsing is logged, and the fields stay as they
                    // were.
                    Log.e(err);
                }    
            });
        }
    }
    
    private void swipe() {
        TerminalClient terminalClient = Utilities.getSwipeButtonTerminalClient();
        if(terminalClient != null) {
            // The swipe modal is disposed in the finally block whether reading succeeds, returns
            // no card data or throws.
            AsyncModal modal = AsyncModal.swipe(terminalClient);
            try {
                ResponseEventMessage response = new ResponseEventMessage();
                // invokeAndBlock runs the terminal read off the EDT while this method waits; the
                // result is passed back through the response holder because the lambda cannot
                // assign a local variable.
                com.codename1.ui.Display.getInstance().invokeAndBlock(()-> {
                    try {
                        response.setMappable(terminalClient.getPaymentCardData());
                    } catch (Exception ex) {
                       Log.e(ex);
                    }
                });
                PaymentCardData paymentCardData = (PaymentCardData)response.getMappable();
                if(paymentCardData != null) {
                    // Logs only whether each track is present, not the track contents.
                    Log.p("Track1: " + (paymentCardData.getTrack1() != null ? "present" : "null"));
                    Log.p("Track2: " + (paymentCardData.getTrack2() != null ? "present" : "null"));
                    Log.p("Track3: " + (paymentCardData.getTrack3() != null ? "present" : "null"));
                    
                    String trackData;
                    String number;
                    if(Manager.getGiftPaymentHandler() instanceof PaymentHandler) {
                        trackData = new String(Base64.decode(paymentCardData.getTrack2().getBytes()));
                        number = trackData.substring(1, trackData.length() - 1);
                    } else {
                        // Track 2 is decoded and wrapped in a SimpleTrackReader so MagneticCard
                        // can parse it the same way as a read from the device reader.
                        SimpleTrackReader reader = new SimpleTrackReader(null, trackData = new String(Base64.decode(paymentCardData.getTrack2().getBytes())), null);
                        MagneticCard card = new MagneticCard();
                        card.setTrackTwoSeparatorRequired(false);
                        card.read(reader, 2);
                        trackData = card.getTrackTwoData();
                        number = card.getAccountNumber();
                    }

                    // From here the swiped card is stored the same way as a CardData message in
                    // fireEvent: number, card data, manual entry false, then the OK update and
                    // press.
                    paymentCardData = new PaymentCardData(Security.getInstance().getPublicKey(), trackData);
                    paymentCardData.setNumber(Security.getInstance().getPublicKey(), number);
                    numberInput.setText(number);
                    newPaymentInfo.setNumber(number);
                    newPaymentInfo.setPaymentCardData(paymentCardData);
                    newPaymentInfo.setManualEntry(false);
                    updateOk();
                    ok.press(true);
                } 
            } catch (Exception ex) {
                Log.e(ex);
            }finally {
                if(modal != null) {
                    modal.dispose();
                }
            }
        }
    }
    
    public static NewPaymentInfo show(String name, GiftForm giftForm) {
        Modal modal = new Modal(Selnoto.getResourceBundle().getString("MAIN_MENU_GIFT") + " (" + name + ")", giftForm);
        // The modal's swipe action is set only when a swipe-button terminal client exists;
        // otherwise numbers can come only from the keypad or CardData messages.
        if(Utilities.getSwipeButtonTerminalClient() != null) {
            modal.setSwipe(e-> {
                giftForm.swipe();
            });
        }
        modal.show();
        // After show returns, the submitted flag decides the result: the form's NewPaymentInfo
        // after OK, null after cancel.
        return giftForm.isSubmitted() ? giftForm.getNewPaymentInfo() : null;
    }
    
    public static NewPaymentInfo show(String name) {
        return GiftForm.show(name, new GiftForm());
    }
}
