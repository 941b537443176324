/*
 * Collects one Sacoa card number, or a list of them, through a modal panel, and offers static
 * helpers that ask the web service for a card number, a balance or an authorization. The static
 * show methods build the panel inside a Modal and, once modal.show() returns, read the submitted
 * flag and the field or list. While the panel is on screen, initComponent subscribes it to device
 * events and deinitialize unsubscribes it. A number can come from a card, an RFID tag, a barcode,
 * a swipe terminal or the numpad; each path fills the field, enables OK and presses it.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Label;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.plaf.RoundRectBorder;
import com.codename1.util.Base64;
import com.codename1.util.regex.StringReader;
import com.selnoto.device.BarCodeFormatter;
import com.selnoto.device.CardData;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.host.PaymentCardData;
import com.selnoto.terminal.TerminalClient;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.RFID;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Map;

public class SacoaCardNumber extends Container implements EventMessageListener {

    /**
     * Set true only by submit, by bulk when a list is returned, or by range after parsing; while
     * false the static show methods return null, which is what Cancel produces.
     */
    private boolean submitted;
    private final int margin;
    private final Label label;
    private final SelnotoInput cardNumber;
    private final SelnotoButton bulk;
    private final SelnotoButton range;
    private final SelnotoButton ok;
    /**
     * Stays null until bulk or range fills it, or until getCardNumbers wraps the single field
     * value.
     */
    private ArrayList<String> cardNumbers = null;


    /**
     * The field is not editable, so tapping it is the only way to type a number, through the
     * numpad.
     */
    protected ActionListener numberListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent event) {
            getNumber();
        }
    };

    /**
     * With includeBulkAndRange false the Bulk and Range buttons are still built but never added,
     * so only Cancel and OK are shown.
     */
    private SacoaCardNumber(boolean includeBulkAndRange) {
        super(new BorderLayout());
        margin = Utilities.getMargin();
        label = new Label(Selnoto.getResourceBundle().getString("SWIPE_CARD"));
        cardNumber = new SelnotoInput();
        ok = SelnotoButton.Builder.ok()
                .setMargin(0, 0, margin / 2 , 0)
                .setText(Selnoto.getResourceBundle().getString("ENTER").toUpperCase())
                .addActionListener(e -> {
                    submit();
                })
                .build();

        bulk = new SelnotoButton.Builder()
                .setMargin(0, 0,0, margin / 2)
                .setText(Selnoto.getResourceBundle().getString("SACOA_BULK").toUpperCase())
                .setBgColor(0x0890c7)
                .setFontColor(0xffffff)
                .addActionListener(e -> {
                    bulk();
                })
                .build();

        range = new SelnotoButton.Builder()
                .setMargin(0, 0,margin / 2, margin / 2)
                .setText(Selnoto.getResourceBundle().getString("SACOA_RANGE").toUpperCase())
                .setBgColor(0x0890c7)
                .setFontColor(0xffffff)
                .addActionListener(e -> {
                    range();
                })
                .build();

        Container buttons = new Container(BoxLayout.xCenter());
        SelnotoButton cancel = SelnotoButton.Builder.cancel()
                .setMargin(0, 0, 0 , margin)
                .addActionListener(e -> {
                    Utilities.close(this);
                })
                .build();

        label.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        label.getAllStyles().setFont(Utilities.font(Configuration.getFontSize()));
        label.getAllStyles().setAlignment(Component.CENTER);
        label.getAllStyles().setMarginTop(margin);
        label.getAllStyles().setMarginBottom(margin);

        cardNumber.getAllStyles().setMargin(margin, margin, 0, 0);
        cardNumber.getAllStyles().setOpacity(100);
        cardNumber.getAllStyles().setBorder(RoundRectBorder.create()
                .strokeOpacity(100)
                .strokeColor(0x0890c7)
                .stroke(1f, false)
                .cornerRadius(Utilities.getCornerRadius()));
        // OK starts disabled; every input path enables it only after a non-empty number is placed
        // in the field.
        ok.setEnabled(false);
        cardNumber.setEditable(false);
        cardNumber.addPointerReleasedListener(numberListener);

        // Bulk and Range are sized with the others even when they are not added.
        setSameSize(cancel, ok, bulk, range);

        buttons.add(cancel);
        if (includeBulkAndRange) {
            buttons.add(bulk);
            buttons.add(range);
        }
        buttons.add(ok);

        add(BorderLayout.NORTH, label);
        add(BorderLayout.CENTER, cardNumber);
        add(BorderLayout.SOUTH, buttons);
    }

    private SacoaCardNumber() {
        this(false);
    }

    private void submit() {
        submitted = true;
        Utilities.close(this);
    }

    /**
     * A null result from SacoaCards means nothing was chosen, so the panel stays open and
     * submitted stays false.
     */
    private void bulk() {
        cardNumbers = SacoaCards.show(label.getText());
        if (cardNumbers != null) {
            submitted = true;
            Utilities.close(SacoaCardNumber.this);
        }

    }

    /**
     * Start and end are each asked for with a separate single-number SacoaCardNumber modal; for
     * example, start 1005 and end 1007 add "1005", "1006" and "1007".
     */
    private void range() {
        String start = SacoaCardNumber.show(Selnoto.getResourceBundle().getString("SACOA_RANGE_START"));
        if (start != null) {
            String end = SacoaCardNumber.show(Selnoto.getResourceBundle().getString("SACOA_RANGE_END"));
            if (end != null) {
                try {
                    long first = Long.parseLong(start);
                    long last = Long.parseLong(end);
                    // When start is greater than end no number is added, yet the panel still
                    // closes as submitted, leaving the result to whatever getCardNumbers finds in
                    // the field.
                    while (first <= last) {
                        if (cardNumbers == null) {
                            cardNumbers = new ArrayList<>();
                        }
                        // Long.toString keeps no leading zeros, so a range from 0012 to 0013
                        // yields "12" and "13".
                        cardNumbers.add(Long.toString(first++));
                    }
                    submitted = true;
                    Utilities.close(SacoaCardNumber.this);

                } catch (NumberFormatException e) {
                    Log.e(e);
                    cardNumbers = null;
                }

            } else {
                // Cancelling the end prompt clears the list and keeps the panel open.
                cardNumbers = null;
            }
        }
    }

    public String getCardNumber() {
        return cardNumber.getText();
    }

    /**
     * Falls back to a one-element list holding the field text; with no list and an empty field it
     * returns null.
     */
    public ArrayList<String> getCardNumbers() {
        if (cardNumbers == null) {
            if (!getCardNumber().isEmpty()) {
                cardNumbers = new ArrayList<>();
                cardNumbers.add(getCardNumber());
            }
        }
        return cardNumbers;
    }

    public boolean isSubmitted() {
        return submitted;
    }

    /**
     * Registration with the web service makes fireEvent receive device events while the panel is
     * shown; the card and barcode readers are put in plain mode and RFID reading is turned on.
     */
    @Override protected void initComponent() {
        super.initComponent();
        FormManager.WSSERVICE.addEventMessageListener(this);
        Manager.setBarCodeReaderMode(Manager.BAR_CODE_READER_MODE_PLAIN);
        Manager.setCardReaderMode(Manager.CARD_READER_MODE_PLAIN);
        Manager.setRFIDReaderEnabled(true);
    }


    /**
     * Only the listener and RFID are undone here; the barcode and card reader modes set in
     * initComponent are left as they are.
     */
    @Override protected void deinitialize() {
        FormManager.WSSERVICE.removeEventMessageListener(this);
        Manager.setRFIDReaderEnabled(false);
        super.deinitialize();
    }

    @Override
    public void fireEvent(EventMessage event) {
        final String track;
        // Card data is Base64 track 1; a decoded text of two characters or fewer gives no track,
        // and for example "X1234Y" gives "1234".
        if (event.getMappable() instanceof CardData) {
            CardData card = (CardData) event.getMappable();
            if (card.getTrack1() != null && !card.getTrack1().isEmpty()) {
                String s = new String(Base64.decode((card).getTrack1().getBytes()));
                // drop the first and last character of the decoded track
                if (s.length() > 2) {
                    track = s.substring(1, s.length() - 1);
                } else {
                    track = null;
                }
            } else {
                track = null;
            }

        } else if (event.getMappable() instanceof RFID) {
            // RFID content is used unchanged as the track to look up.
            track = ((RFID) event.getMappable()).getContent();
        } else if (event.getMappable() instanceof BarCodeFormatter) {
            // A barcode is taken directly as the card number with no server lookup, so track is
            // left null and the lookup below is skipped.
            BarCodeFormatter formatter = (BarCodeFormatter) event.getMappable();
            if (formatter.getBarCode() != null && !formatter.getBarCode().isEmpty()) {
                // callSerially moves the field and button changes onto the UI thread.
                Display.getInstance().callSerially(() -> {
                    cardNumber.setText(formatter.getBarCode());
                    ok.setEnabled(true);
                    SacoaCardNumber.this.revalidate();
                    ok.press(true);

                });
            }
            track = null;
        } else {
            track = null;
        }

        // The track is turned into a card number by the server lookup inside the queued task; when
        // the lookup returns null the field and OK are left unchanged.
        if (track != null && !track.isEmpty()) {
            Display.getInstance().callSerially(() -> {
                String number = getCardNumber(track);
                if (number != null) {
                    cardNumber.setText(number);
                    ok.setEnabled(true);
                    SacoaCardNumber.this.revalidate();
                    ok.press(true);
                }
            });
        }
    }

    /**
     * Returns the field text only if the panel was submitted, otherwise null; a swipe action is
     * offered only when a swipe terminal client exists.
     */
    public static String show(String title) {
        SacoaCardNumber cardNumber = new SacoaCardNumber();
        Modal modal = new Modal(title, cardNumber);

        if (Utilities.getSwipeButtonTerminalClient() != null) {
            modal.setSwipe(event -> {
                cardNumber.swipe();
            });
        }
        modal.show();

        String number = null;
        if (cardNumber.isSubmitted()) {
            number = cardNumber.getCardNumber();
        }
        return number;
    }

    /**
     * Returns the bulk or range list, or the single field value wrapped in a list, or null when
     * cancelled or nothing was collected.
     */
    public static ArrayList<String> showIncludeBulkAndRangeOption(String title) {
        SacoaCardNumber cardNumber = new SacoaCardNumber(true);
        Modal modal = new Modal(title, cardNumber);

        if (Utilities.getSwipeButtonTerminalClient() != null) {
            modal.setSwipe(event -> {
                cardNumber.swipe();
            });
        }
        modal.show();

        ArrayList<String> numbers = null;
        if (cardNumber.isSubmitted()) {
            numbers = cardNumber.getCardNumbers();
        }
        return numbers;
    }

    /**
     * Shows a waiting modal while the terminal is read inside invokeAndBlock, which runs the read
     * off the UI thread and waits for it to finish.
     */
    private void swipe() {
        TerminalClient terminalClient = Utilities.getSwipeButtonTerminalClient();
        if (terminalClient != null) {
            AsyncModal modal = AsyncModal.swipe(terminalClient);
            try {
                // The message only carries the card data out of the lambda; a failed read is
                // logged and leaves its mappable null, so nothing is filled in.
                final ResponseEventMessage message = new ResponseEventMessage();
                Display.getInstance().invokeAndBlock(() -> {
                    try {
                        message.setMappable(terminalClient.getPaymentCardData());

                    } catch (Exception e) {
                        Log.e(e);

                    }
                });

                PaymentCardData paymentCardData = (PaymentCardData) message.getMappable();
                if (paymentCardData != null && paymentCardData.getTrack1() != null) {
                    // Unlike fireEvent, the decoded track 1 is passed whole to the lookup, with no
                    // characters dropped.
                    String track1 = new String(Base64.decode(paymentCardData.getTrack1().getBytes()));
                    Display.getInstance().callSerially(() -> {
                        String number = getCardNumber(track1);
                        if (number != null) {
                            cardNumber.setText(number);
                            ok.setEnabled(true);
                            SacoaCardNumber.this.revalidate();
                            ok.press(true);

                        }
                    });
                }
            } catch (Exception e) {
                Log.e(e);

            } finally {
                // The waiting modal is disposed whether the read succeeded, returned nothing or
                // threw.
                if (modal != null) {
                    modal.dispose();
                }
            }
        }
    }

    /**
     * Sends a GET to /ui/sacoa/card/number/ with the track appended unencoded, then parses the
     * JSON reply; a map body yields its non-empty cardNumber, and its non-empty msg is shown as a
     * notification as well, so both can happen.
     */
    public static String getCardNumber(String track) {
        String number = null;

        try {
            String s = FormManager.WSSERVICE.getRequest("/ui/sacoa/card/number/" + track).getRawMappables();
            if (s != null) {
                Map<String, Object> map = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(s));
                if (map.get("body") instanceof Map) {
                    Map body = (Map) map.get("body");
                    String msg = (String) body.get("msg");
                    String cardNumber = (String) body.get("cardNumber");
                    if (cardNumber != null && !cardNumber.isEmpty()) {
                        number = cardNumber;

                    }
                    if (msg != null && !msg.isEmpty()) {
                        new Notification(Selnoto.getResourceBundle().getString("SACOA"), msg).show();

                    }

                } else if (map.get("body") instanceof String) {
                    new Notification(Selnoto.getResourceBundle().getString("SACOA"), (String) map.get("body")).show();
                }
            }

        } catch (Exception e) {
            Log.e(e);
            new Notification(Selnoto.getResourceBundle().getString("SACOA"), "" + e.getMessage()).show();
        }
        return number;
    }

    /**
     * Returns the map body of the balance reply as is; a string body is shown as a notification
     * and gives null, as do a null reply and any exception.
     */
    public static Map<String, Object> getCardBalance(String cardNumber) {
        Map<String, Object> balance = null;

        try {
            String s = FormManager.WSSERVICE.getRequest("/ui/sacoa/card/balance/" + cardNumber).getRawMappables();
            if (s != null) {
                Map<String, Object> map = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(s));
                if (map.get("body") instanceof Map) {
                    balance = (Map) map.get("body");
                } else if (map.get("body") instanceof String) {
                    new Notification(Selnoto.getResourceBundle().getString("SACOA"), (String) map.get("body")).show();
                }
            }

        } catch (Exception e) {
            Log.e(e);
            new Notification(Selnoto.getResourceBundle().getString("SACOA"), "" + e.getMessage()).show();
        }
        return balance;
    }

    /**
     * True only when the reply's mappable is a Status reporting success; any other reply, or an
     * exception, gives false.
     */
    public static boolean isAuthorized(String cardNumber, String trustee) {
        boolean authorized = false;

        try {
            ResponseEventMessage message = FormManager.WSSERVICE.getRequest("/ui/sacoa/authorize/" + cardNumber + "/trustee/" + trustee);
            if (message.getMappable() instanceof Status) {
                Status status = (Status) message.getMappable();
                if (status.isSuccess()) {
                    authorized = true;
                }
            }

        } catch (Exception e) {
            Log.e(e);
            new Notification(Selnoto.getResourceBundle().getString("SACOA"), "" + e.getMessage()).show();
        }
        return authorized;
    }

    /**
     * The numpad is seven characters wide and shows the current number as a hint; a cancelled or
     * empty entry leaves the field and OK untouched.
     */
    protected void getNumber() {
        Numpad numpad = new Numpad();
        numpad.setFieldWidth(7);

        if (cardNumber.getText() != null && !cardNumber.getText().isEmpty()) {
            numpad.setHint(cardNumber.getText());
        }

        String number = Numpad.getNumberStr(Selnoto.getResourceBundle().getString("NUMBER"), numpad);
        if (number != null && !number.isEmpty()) {
            cardNumber.setText(number);
            ok.setEnabled(true);
            ok.press(true);
        }
    }
}
