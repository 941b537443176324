/*
 * A base screen for creating or editing a customer; subclasses supply the fields and implement
 * cancel, addCustomer, updateCustomerFromFields, setTrackDataEmpty and setCustomer. The shared
 * actions (save, email, print, order history, track data, loyalty, card menu) act on the customer
 * field and talk to the server through FormManager.WSSERVICE. The constructor picks the mode from
 * the checked-out order, and verifyCustomer uses that mode to decide which fields are required.
 * While the screen is shown, it listens for server event messages and puts incoming customers and
 * chip cards onto the UI thread.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.layouts.Layout;
import com.codename1.util.Base64;
import com.selnoto.CustomerOrder;
import com.selnoto.IntegrationManager;
import com.selnoto.Store;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableList;
import com.selnoto.device.CardData;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.one.ui.desktop.WineemotionCardMenu;
import com.selnoto.terminal.TerminalClient;
import com.selnoto.touchscreen.Customer;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.UpdateOrder;
import com.selnoto.touchscreen.wineemotion.Card;
import com.selnoto.util.Status;

public abstract class CustomerSetupAdapter extends Container implements EventMessageListener {

    protected static final int ADMIN_MODE = 0;
    protected static final int ORDER_DELIVERY_MODE = 1;
    protected static final int ORDER_TAKE_OUT_MODE = 2;

    /**
     * Never assigned in this class; a subclass must set it before any Card event arrives, because
     * fireEvent enables or disables it.
     */
    protected SelnotoButton chipButton;
    /**
     * Last chip card whose kind is "1", "3" or "4", set by fireEvent; null otherwise, which turns
     * cardMenu into a no-op.
     */
    protected Card card;
    /**
     * Set only when saveCustomer closes the screen after a save, so getCustomer returns null for a
     * cancelled screen.
     */
    protected boolean submitted;
    protected Customer customer = new Customer();
    protected int mode;
    protected String customerMessage = "";

    public CustomerSetupAdapter(Layout layout) {
        super(layout);
        // With no checked-out order, mode stays 0, which is ADMIN_MODE. Catering and delivery
        // orders select delivery, and every other type selects take-out.
        if (FormManager.getCheckedOutOrder() != null) {
            switch (FormManager.getCheckedOutOrder().getType()) {
                case CustomerOrder.TYPE_CATERING:
                case CustomerOrder.TYPE_DELIVERY: {
                    mode = ORDER_DELIVERY_MODE;
                    break;
                }
                default: {
                    mode = ORDER_TAKE_OUT_MODE;
                    break;
                }
            }
        }
    }

    public Customer getCustomer() {
        return submitted ? customer : null;
    }

    protected void orders() {
        try {
            Mappable mappable = FormManager.WSSERVICE.getRequest("/ui/customer/" + customer.getId() + "/orders").getMappable();
            if (mappable instanceof MappableList) {
                OrderWindow orderWindow = OrderWindow.show(((MappableList) mappable).getList());
                // A reorder saves the customer and closes this screen; otherwise the screen stays
                // open.
                if(orderWindow.isReOrdering()){
                    saveCustomer(true);
                }
            }
        } catch (Exception ex) {
            Log.e(ex);
        }
    }

    protected void emailCustomerCard() {
        // Copies the on-screen fields into customer first, so the server receives what the user
        // sees rather than the last saved state.
        updateCustomerFromFields();
        try {
            Mappable mappable = FormManager.WSSERVICE.postRequest("/ui/customer/emailCard", new Mappable[]{customer}).getMappable();
            if (mappable instanceof Status) {
                if (((Status) mappable).isError()) {
                    new Notification(Selnoto.getResourceBundle().getString("ERROR"), Selnoto.getResourceBundle().getString("EMAIL_NOT_SENT")).show();
                } else {
                    new Notification(Selnoto.getResourceBundle().getString("CUSTOMER"), Selnoto.getResourceBundle().getString("EMAIL_SENT_SUCCESSFULLY")).show();
                }
            }
        } catch (Exception ex) {
            Log.e(ex);
        }
    }

    protected void printCustomerCard() {
        updateCustomerFromFields();
        try {
            // The response is ignored, so the user gets no confirmation; only an exception is
            // logged.
            FormManager.WSSERVICE.postRequest("/ui/customer/printCard", new Mappable[]{customer});
        } catch (Exception ex) {
            Log.e(ex);
        }
    }

    protected boolean saveCustomer(boolean closeCustomerScreen) {
        boolean success = false;
        // The chip reader stays off for the whole request, and the finally block turns it back on
        // on every path, including the early return false.
        Manager.setChipReaderEnabled(false);
        try {
            AsyncModal.showProcessing();
            Mappable mappable = FormManager.WSSERVICE.putRequest("/ui/customer", customer).getMappable();
            if (mappable instanceof Customer) {
                customer = (Customer) mappable;
            } else {
                if (mappable instanceof Status){
                    Status status = (Status) mappable;
                    Mappable mappable1 = status.getStatus();
                    if (mappable1 instanceof Customer){
                        Customer customer1 = (Customer) mappable1;
                        new Notification(Selnoto.getResourceBundle().getString("CUSTOMER"), status.getMessage()).show();
                        setCustomer(customer1);
                    }
                }
                return false;
            }
            // the save counts as successful even if closing the screen fails
            success = true;
            if (closeCustomerScreen) {
                submitted = true;
                cancel();
            }
        } catch (Exception ex) {
            Log.e(ex);
        } finally {
            AsyncModal.disposeProcessing();
            Manager.setChipReaderEnabled(true);
        }
        return success;
    }

    /**
     * Checks the rules in order and shows only the first one that fails. Returns true only when
     * none fail.
     */
    protected boolean verifyCustomer(String name, String phone1, String phone2,
            String address1, String address2, String address3, String address4) {
        boolean valid = false;

        Store store = Manager.getStore();
        byte[] track1 = customer.getTrack1(store);
        byte[] track2 = customer.getTrack2(store);
        byte[] track3 = customer.getTrack3(store);
        String cardNumber = customer.getCardNumber(store);
        boolean wineEmotion = IntegrationManager.useWineEmotion(store);
        boolean eBeer = IntegrationManager.useEBeer(store);

        if (name.isEmpty()) {
            new Notification(Selnoto.getResourceBundle().getString("ASSOCIATE_CUSTOMER"), Selnoto.getResourceBundle().getString("NAME_MISSING")).show();
        } else if ((mode == ORDER_DELIVERY_MODE || mode == ORDER_TAKE_OUT_MODE) && phone1.isEmpty() && phone2.isEmpty()) {
            new Notification(Selnoto.getResourceBundle().getString("ASSOCIATE_CUSTOMER"), Selnoto.getResourceBundle().getString("PHONE_NUMBER_MISSING")).show();
        } else if (phone1.isEmpty() && phone2.isEmpty() && 
                   (track1 == null || track1.length == 0) && 
                   (track2 == null || track2.length == 0) && 
                   (track3 == null || track3.length == 0) &&
                   (cardNumber == null || cardNumber.isEmpty()) && 
                   !(wineEmotion && Boolean.parseBoolean(store.getParam("WINE_EMOTION_PHONE_NOT_REQUIRED"))) &&
                   !(eBeer && Boolean.parseBoolean(store.getParam("E_BEER_PHONE_NOT_REQUIRED")))) {
            new Notification(Selnoto.getResourceBundle().getString("ASSOCIATE_CUSTOMER"), Selnoto.getResourceBundle().getString("PHONE_NUMBER_MISSING")).show();
        } else if ((mode == ORDER_DELIVERY_MODE || mode == ORDER_TAKE_OUT_MODE) && address1.isEmpty() && address2.isEmpty() && address3.isEmpty() && address4.isEmpty()) {
            new Notification(Selnoto.getResourceBundle().getString("ASSOCIATE_CUSTOMER"), Selnoto.getResourceBundle().getString("ADDRESS_FIELDS_MISSING")).show();
        } else {
            valid = true;
        }
        return valid;
    }

    protected void enterTrackData() {
        // Does nothing unless isGranted returns non-null for the SET_CUSTOMER_TRACK_INFO right.
        if (FormManager.isGranted("SET_CUSTOMER_TRACK_INFO") != null) {
            com.selnoto.touchscreen.Store store = Manager.getStore();
            CardData cardData;
            if (Manager.getTerminal().getPaymentTerminal() != null) {
                TerminalClient terminalClient = Manager.getTerminalClient(Manager.getStore(), Manager.getTerminal().getPaymentTerminal());
                // The payment terminal is used only when it can return card data and no separate
                // card reader is attached; every other case falls back to the SwipeCard dialog.
                if (terminalClient.supportsGetPaymentCardData() && Manager.getCardReader() == null) {
                    AsyncModal asyncModal = AsyncModal.swipe(terminalClient);
                    try {
                        final ResponseEventMessage res = new ResponseEventMessage();
                        // invokeAndBlock runs the blocking terminal read while keeping the UI
                        // responsive. An exception inside the lambda is only logged, so the cast
                        // that follows sees whatever the response holds.
                        Display.getInstance().invokeAndBlock(()->{
                            try {
                                res.setMappable(terminalClient.getPaymentCardData());
                            } catch (Exception ex){
                                Log.e(ex);
                            }
                        });
                        cardData = (CardData) res.getMappable();
                    } catch (Exception ex) {
                        Log.e(ex);
                        cardData = null;
                    } finally {
                        if (asyncModal != null) {
                            asyncModal.dispose();
                        }
                    }
                } else {
                    cardData = SwipeCard.show();
                }
            } else {
                cardData = SwipeCard.show();
            }

            // A null result (cancelled or failed read) leaves the stored tracks and the empty flag
            // unchanged.
            if (cardData != null) {
                // A track that is missing from the read keeps its earlier stored value, while each
                // track that is present is Base64-decoded before it is stored.
                if (cardData.getTrack1() != null) {
                    customer.setTrack1(store, Base64.decode(cardData.getTrack1().getBytes()));
                }
                if (cardData.getTrack2() != null) {
                    customer.setTrack2(store, Base64.decode(cardData.getTrack2().getBytes()));
                }
                if (cardData.getTrack3() != null) {
                    customer.setTrack3(store, Base64.decode(cardData.getTrack3().getBytes()));
                }
                // Decides from the stored tracks, not from this read alone, so a partial swipe
                // over existing data still reports track data as present.
                if ((customer.getTrack1(store) != null && customer.getTrack1(store).length > 0) ||
                    (customer.getTrack2(store) != null && customer.getTrack2(store).length > 0) ||
                    (customer.getTrack3(store) != null && customer.getTrack3(store).length > 0)) {
                    setTrackDataEmpty(false);
                } else {
                    setTrackDataEmpty(true);
                }
            }
        }
    }
    
    protected void loyalty() {
        // Skipped while the customer id is -1.
        if (customer.getId() != -1) {
            Loyalty.show(customer.getId());
        }
    }
    
    protected void reset() {
        // Only acts when the checked-out order already has a customer. The screen closes and
        // returns to the order screen only if the server accepts the update.
        if(FormManager.getCheckedOutOrder() != null && FormManager.getCheckedOutOrder().getCustomer() != null) {
            UpdateOrder uo = new UpdateOrder();
            uo.setResetCustomer(true);
            if(FormManager.updateOrder(uo)) {
                Utilities.close(this);
                FormManager.orderScreen();
            }
        }
    }

    protected void clearTrackData() {
        if (FormManager.isGranted("SET_CUSTOMER_TRACK_INFO") != null) {
            com.selnoto.touchscreen.Store store = Manager.getStore();
            customer.setTrack1(store, null);
            customer.setTrack2(store, null);
            customer.setTrack3(store, null);
            setTrackDataEmpty(true);
        }
    }

    protected void cardMenu(){
        // The customer must be added successfully first, because the owner id is read from its
        // params.
        if ((card != null) && addCustomer(false)) {
            if (card.getKind().equals("1")) {
                card.setOwnerId(customer.getParam("WINE_EMOTION_OWNER_ID"));
            }
            WineemotionCardMenu.show(card);
        }
    }

    protected abstract void cancel();

    protected abstract boolean addCustomer(boolean addOrder);

    protected abstract void updateCustomerFromFields();

    protected abstract void setTrackDataEmpty(boolean empty);

    protected abstract void setCustomer(Customer _customer);

    @Override
    protected void initComponent() {
        super.initComponent();
        // Registration here pairs with removal in deinitialize, so events are only handled while
        // the screen is on display. The reader modes are not restored on removal.
        FormManager.WSSERVICE.addEventMessageListener(this);
        Manager.setCardReaderMode(Manager.CARD_READER_MODE_CUSTOMER);
        Manager.setBarCodeReaderMode(Manager.BAR_CODE_READER_MODE_CUSTOMER);
        Manager.setChipReaderEnabled(true);

    }

    @Override
    protected void deinitialize() {
        FormManager.WSSERVICE.removeEventMessageListener(this);
        Manager.setChipReaderEnabled(false);
        super.deinitialize();
    }

    @Override
    public void fireEvent(EventMessage message) {
        
        // Handlers are queued with callSerially so that UI fields are changed only on the UI
        // thread, whatever thread delivers the event.
        if (message.getMappable() instanceof Customer) {
            final Customer _customer = (Customer) message.getMappable();  
            Display.getInstance().callSerially(() -> setCustomer(_customer));
        } else if (message.getMappable() instanceof Card) {
            final Card _card = (Card) message.getMappable();
            Display.getInstance().callSerially(() -> {
                // A card with a kind and an owner id different from the current customer's
                // WINE_EMOTION_OWNER_ID switches the screen to the customer linked to that card,
                // when one is found.
                if (_card.getKind() != null && !_card.getKind().isEmpty() && 
                   _card.getOwnerId() != null && !_card.getOwnerId().equals(customer.getParam("WINE_EMOTION_OWNER_ID"))) {
                    Customer _card_customer = Manager.getChipCardCustomer(_card);
                    if (_card_customer != null) {                    
                        setCustomer(_card_customer);
                    }
                }
                // Only kinds "3", "4" and "1" enable the chip button and are kept for cardMenu;
                // any other card, or one with no kind, clears the stored card.
                if (_card.getKind() != null && (_card.getKind().equals("3") || _card.getKind().equals("4") || _card.getKind().equals("1"))) {
                    chipButton.setEnabled(true);
                    card = _card;
                } else {
                    chipButton.setEnabled(false);
                    card = null;
                }
            });
        }
    }    
}
