/*
 * Shows a modal where the user collects a list of card numbers and returns that list only if it
 * was confirmed with Enter. Numbers come in four ways: the on-screen swipe dialog,
 * card/RFID/barcode events pushed by the web-socket service to fireEvent, and an optional payment
 * terminal read in swipe(). Each source ends in addCardNumber, which skips duplicates, adds an
 * editable row with a delete button and keeps Enter enabled only while at least one row exists.
 * Reader modes and the event listener are switched on in initComponent and undone in deinitialize,
 * so they stay active only while the modal is shown.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.plaf.RoundRectBorder;
import com.codename1.util.Base64;
import com.selnoto.device.BarCodeFormatter;
import com.selnoto.device.CardData;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.host.PaymentCardData;
import com.selnoto.terminal.TerminalClient;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.RFID;

import java.util.ArrayList;

public class SacoaCards extends Container implements EventMessageListener {
    
    /**
     * Set only by submit(); show() returns the collected numbers only when this is true, so Cancel
     * yields null.
     */
    private boolean submitted;
    private final int margin = Utilities.getMargin();
    private final Label label = new Label(Selnoto.getResourceBundle().getString("SWIPE_CARD"));
    /**
     * Holds the inputs in the order they were added; getCardNumbers and the duplicate check in
     * addCardNumber both read from here.
     */
    private final ArrayList<SelnotoInput> fields = new ArrayList<>();
    private final SelnotoScrollable fieldsBox = new SelnotoScrollable();
    private final SelnotoButton enter = SelnotoButton.Builder.ok().setText(Selnoto.getResourceBundle().getString("ENTER").toUpperCase()).setMargin(0, 0, 0, 0).addActionListener(event->  {
        submit();
    }).build();

    private final SelnotoButton swipe = new SelnotoButton.Builder().setMargin(0, 0, margin, margin).
            setBgColor(0x0890c7).setIcon("credit").setText(Selnoto.getResourceBundle().getString("SWIPE_CARD").toUpperCase()).
            addActionListener(event-> swipeCard()).build();
    
    private SacoaCards() {
        super(new BorderLayout());
        
        Container buttons = new Container(BoxLayout.xCenter());
        SelnotoButton scrollUpButton = SelnotoButton.Builder.scrollButton(true).build();
        SelnotoButton scrollDownButton = SelnotoButton.Builder.scrollButton(false).build();
        SelnotoButton cancelButton = SelnotoButton.Builder.cancel().setMargin(0, 0, 0, 0).addActionListener(event -> Utilities.close(SacoaCards.this)).build();
        // Enter starts disabled and is turned on only by addCardNumber, so an empty list cannot be
        // submitted.
        enter.setEnabled(false);
        setSameSize(cancelButton, swipe, enter);
        buttons.addAll(scrollUpButton, cancelButton, swipe, enter, scrollDownButton);
        
        fieldsBox.getAllStyles().setMargin(margin, margin, 0, 0);
        scrollUpButton.getAllStyles().setMargin(0, 0, 0, margin);
        scrollDownButton.getAllStyles().setMargin(0, 0, margin, 0);
        // The scrollable owns both arrow buttons; updateScrollButtons is called after each add or
        // remove so their state follows the row count.
        fieldsBox.setScrollUp(scrollUpButton);
        fieldsBox.setScrollDown(scrollDownButton);
        
        add(BorderLayout.CENTER, fieldsBox);
        add(BorderLayout.SOUTH, buttons);
    }
    
    /**
     * Returns quietly when the swipe dialog gives back null, as when it is dismissed.
     */
    private void swipeCard() {
        String cardNumber = SacoaCardNumber.show(Selnoto.getResourceBundle().getString("SWIPE_CARD"));
        if(cardNumber != null) {
            addCardNumber(cardNumber);
        }
    }
    
    /**
     * Builds one row: the input fills the centre and a trash button on the east removes this exact
     * input and container. It is called before the input is added to fields.
     */
    private Container createFieldContainer(SelnotoInput input) {
        Container container = new Container(new BorderLayout());
        int i = fields.size();
        SelnotoButton destroy = new SelnotoButton.Builder().setIcon("trash").setBgColor(0xd5305a).setIconScalar(1.0f).setMargin(0, 0, margin, 0).addActionListener(event-> {
            removeCardNumber(input, container);
        }).build();
        input.getAllStyles().setMargin(0, 0, 0, 0);
        input.getAllStyles().setOpacity(100);
        input.getAllStyles().setBorder(RoundRectBorder.create().
                strokeOpacity(100).strokeColor(0x0890c7).
                stroke(1.0f, false).cornerRadius(
                        Utilities.getCornerRadius()));
        container.getAllStyles().setMargin(0, margin, 0, 0);
        container.add(BorderLayout.CENTER, input);
        container.add(BorderLayout.EAST, destroy);
        return container;
    }
    
    /**
     * Duplicates are checked against the current text of every input, so a number the user has
     * edited by hand counts as the edited value.
     */
    private void addCardNumber(String cardNumber) {
        if(!getCardNumbers().contains(cardNumber)) {
            SelnotoInput textField = new SelnotoInput(cardNumber);
            Container container = createFieldContainer(textField);
            fields.add(textField);
            fieldsBox.add(container);
            fieldsBox.updateScrollButtons();
            enter.setEnabled(true);
            revalidate();
        }
    }
    
    /**
     * Disables Enter once the last row is gone, the reverse of what addCardNumber does.
     */
    private void removeCardNumber(SelnotoInput textField, Container container) {
        fields.remove(textField);
        container.remove();
        if(fields.isEmpty()) {
            enter.setEnabled(false);
        }
        fieldsBox.updateScrollButtons();
        revalidate();
    }
    
    private void submit() {
        submitted = true;
        Utilities.close(this);
    }
    
    /**
     * Reads each input's text when called, so the result reflects edits made after a number was
     * added.
     */
    public ArrayList<String> getCardNumbers(){
        ArrayList<String> cards = new ArrayList<>();
        for(SelnotoInput textField : fields) {
            cards.add(textField.getText());
        }
        return cards;
    }

    public boolean isSubmitted() {
        return submitted;
    }

    /**
     * Called when the container is shown; it registers for device events and sets both readers to
     * plain mode and enables RFID while the list is open.
     */
    @Override
    protected void initComponent() {
        super.initComponent();
        FormManager.WSSERVICE.addEventMessageListener(this);
        Manager.setBarCodeReaderMode(Manager.BAR_CODE_READER_MODE_PLAIN);
        Manager.setCardReaderMode(Manager.CARD_READER_MODE_PLAIN);
        Manager.setRFIDReaderEnabled(true);
    }

    /**
     * Unregisters and turns RFID off so events stop reaching this container after the modal
     * closes.
     */
    @Override
    protected void deinitialize() {
        FormManager.WSSERVICE.removeEventMessageListener(this);
        Manager.setRFIDReaderEnabled(false);
        super.deinitialize();
    }

    /**
     * Events may arrive off the UI thread, so every add is queued with callSerially. Card and RFID
     * data go through SacoaCardNumber.getCardNumber, while a barcode is added as is.
     */
    @Override
    public void fireEvent(EventMessage message) {
        boolean card = message.getMappable() instanceof CardData;
        String serial = null;
        if(card) {
            CardData cardData = (CardData)message.getMappable();
            if(cardData.getTrack1() != null && !cardData.getTrack1().isEmpty()) {
                // Track 1 arrives Base64-encoded; after decoding, the first and last characters
                // are dropped, e.g. decoded "xABCy" (length 5) gives "ABC". Tracks of two
                // characters or fewer give no serial.
                String track = new String(Base64.decode(cardData.getTrack1().getBytes()));
                if(track.length() > 2) {
                    serial = track.substring(1, track.length() - 1);
                }
            }
        } else if(message.getMappable() instanceof RFID) {
            serial = ((RFID)message.getMappable()).getContent();
        } else if(message.getMappable() instanceof BarCodeFormatter) {
            final BarCodeFormatter barCodeItem = ((BarCodeFormatter)message.getMappable());
            if(barCodeItem.getBarCode() != null && !barCodeItem.getBarCode().isEmpty()) {
                Display.getInstance().callSerially(()->{
                    addCardNumber(barCodeItem.getBarCode());
                });
            }
        }

        // A serial from either card or RFID is mapped to a card number on the UI thread, and null
        // results are ignored.
        if(serial != null && !serial.isEmpty()) {
            final String value = serial;
            
            Display.getInstance().callSerially( () ->{

                String cardNumber = SacoaCardNumber.getCardNumber(value);
                if(cardNumber != null){
                    addCardNumber(cardNumber);
                }
            });
        }
    }

    /**
     * The swipe action is wired only when a terminal client is configured. The result is read once
     * modal.show returns: the numbers list if Enter was pressed, otherwise null.
     */
    public static ArrayList<String> show(String title) {
        SacoaCards sacoasCards = new SacoaCards();
        Modal modal = new Modal(title, sacoasCards);
        if(Utilities.getSwipeButtonTerminalClient() != null) {
            modal.setSwipe(event->sacoasCards.swipe());
        }
        modal.show(95, false);
        return sacoasCards.isSubmitted() ? sacoasCards.getCardNumbers() : null;
    }
    
    /**
     * Reads a payment card from the terminal while an async modal is shown. invokeAndBlock runs
     * the blocking read off the UI thread, and a read failure is only logged, leaving the mappable
     * null. The full decoded track 1 (without trimming) is then mapped to a card number.
     */
    private void swipe() {
        TerminalClient terminalClient = Utilities.getSwipeButtonTerminalClient();
        if(terminalClient != null) {
            AsyncModal asyncModal = AsyncModal.swipe(terminalClient);
            try {
                ResponseEventMessage responseEventMessage = new ResponseEventMessage();
                Display.getInstance().invokeAndBlock(() -> {
                    try {
                        responseEventMessage.setMappable(terminalClient.getPaymentCardData());
                    } catch (Exception e) {
                        Log.e(e);
                    }
                });
                PaymentCardData paymentCardData = (PaymentCardData)responseEventMessage.getMappable();
                if (paymentCardData != null && paymentCardData.getTrack1() != null) {
                    final String track1 = new String(Base64.decode(paymentCardData.getTrack1().getBytes()));
                    Display.getInstance().callSerially(()->{
                        String cardNumber = SacoaCardNumber.getCardNumber(track1);
                        if(cardNumber != null){
                            addCardNumber(cardNumber);
                        }
                    });
                }
            } catch(Exception e) {
                Log.e(e);
            } finally {
                // The finally block disposes the wait modal on success, on a null card and on any
                // exception.
                if(asyncModal != null) {
                    asyncModal.dispose();
                }
            }
        }
    }
}
