/*
 * Shows a modal menu of actions for a wine-emotion card, where the server supplies the buttons and
 * the client carries them out. `show` picks a title from the card's kind and wraps a new menu in a
 * Modal. The constructor posts the card to the card-menu endpoint and turns each returned `Button`
 * into a touch button. A tap passes that button to `processButton`, which dispatches on its action
 * string. Most actions close the menu only when the server answers with a successful `Status` (or,
 * for recharges, an `Order`); any exception is logged and the menu stays open.
 */
package com.selnoto.one.ui.desktop;

import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.layouts.BorderLayout;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableList;
import com.selnoto.event.RequestEventMessage;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.one.ui.AsyncModal;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Modal;
import com.selnoto.one.ui.Numpad;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.Report;
import com.selnoto.one.ui.Utilities;
import com.selnoto.one.ui.VButtonBar;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.Button;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.wineemotion.Card;
import com.selnoto.util.Status;

import java.util.ArrayList;

/**
 * Holds the card that every later request in this menu sends or refers to.
 */
public class WineemotionCardMenu extends Container {
    private final Card card;

    /**
     * Only `show` builds this menu. If the request fails or its first mappable is not a `Button`,
     * no button bar is added and the modal opens empty.
     */
    private WineemotionCardMenu(Card card) {
        super(new BorderLayout());

        try {
            ResponseEventMessage message = FormManager.WSSERVICE.postRequest("/ui/wineemotion/cardMenu", new Mappable[]{card});
            if (message.getMappable() instanceof Button) {
                ArrayList buttons = new ArrayList<>(message.getMappables());
                ArrayList<Component> components = new ArrayList<>();
                // The raw list is cast element by element, so this assumes every mappable in the
                // response is a `Button` once the first one is.
                for (Button button : (ArrayList<Button>) buttons) {
                    SelnotoButton selnotoButton = new SelnotoButton(button, Configuration.getSystemButtonFontSize());
                    selnotoButton.addActionListener(e -> {
                        processButton(button);
                    });
                    components.add(selnotoButton);
                }

                add(BorderLayout.CENTER, new VButtonBar(components));
            }
        } catch (Exception e) {
            Log.e(e);
        }

        // This runs after the request, but `card` is only read from button listeners, which cannot
        // fire until construction has finished.
        this.card = card;
    }

    /**
     * Both VIP and LOYALTY go through `activate`. Balance actions ignore the button and use
     * `card`. An action string not listed here makes the tap do nothing.
     */
    private void processButton(Button button) {
        switch (button.getAction()) {
            case "VIP" -> activate(button);
            case "LOYALTY" -> activate(button);
            case "WINE_EMOTION_LOCK" -> lock(button);
            case "WINE_EMOTION_UNLOCK" -> unlock(button);
            case "WINE_EMOTION_TERMINATE" -> terminate(button);
            case "WINE_EMOTION_GET_BALANCE" -> getBalance();
            case "WINE_EMOTION_ADD_BALANCE" -> addBalance();
        }
    }

    /**
     * Issues a request to the URL carried by the button's own request message. A failed `Status`,
     * another mappable type, or an exception leaves the menu open.
     */
    private void activate(Button button) {
        try {
            RequestEventMessage call = FormManager.WSSERVICE.getRequest(button.getRequestEventMessage().getUrl());

            Mappable mappable = call.getMappable();
            if (mappable instanceof Status) {
                if (((Status) mappable).isSuccess()) {
                    Utilities.close(this);
                }
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }

    private void addBalance() {
        // A null amount means the numpad gave no value, so nothing is sent.
        Long amount = Numpad.getAmount(Selnoto.getResourceBundle().getString("ADD_BALANCE"), 0L);
        if (amount != null) {
            AsyncModal.showProcessing();

            try {
                // The amount travels in the path; for example, 500 posts to
                // "/ui/wineemotion/card/recharge/500" with the card as the body.
                ResponseEventMessage message = FormManager.WSSERVICE.postRequest("/ui/wineemotion/card/recharge/" + amount, new Mappable[]{card});

                Mappable mappable = message.getMappable();
                if (mappable instanceof Order) {
                    // The returned order becomes the current order before the menu closes and the
                    // order screen opens. Any other response leaves the menu open.
                    FormManager.setOrder((Order) mappable);
                    Utilities.close(this);
                    FormManager.orderScreen();
                }
            } catch (Exception e) {
                Log.e(e);
            } finally {
                // In `finally` so the processing overlay is removed even when the request throws.
                AsyncModal.disposeProcessing();
            }
        }
    }

    private void getBalance() {
        try {
            ResponseEventMessage message = FormManager.WSSERVICE.postRequest("/ui/wineemotion/card", new Mappable[]{card});

            Mappable mappable = message.getMappable();
            if (mappable instanceof MappableList) {
                // The list's entries are treated as strings and shown as the single row of the
                // report.
                ArrayList<String> wineemotionCard = (ArrayList<String>) ((MappableList) mappable).getList();
                ArrayList<ArrayList<String>> data = new ArrayList<>();
                data.add(wineemotionCard);
                Report.showReport(Selnoto.getResourceBundle().getString("GET_BALANCE"), data);
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }


    /**
     * `lock`, `unlock` and `terminate` all send the tapped button itself as the request and close
     * the menu only on a successful `Status`.
     */
    private void lock(Button button) {
        try {
            Mappable mappable = FormManager.WSSERVICE.request(button).getMappable();
            if (mappable instanceof Status) {
                if (((Status) mappable).isSuccess()) {
                    Utilities.close(this);
                }
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }

    private void unlock(Button button) {
        try {

            Mappable mappable = FormManager.WSSERVICE.request(button).getMappable();
            if (mappable instanceof Status) {
                if (((Status) mappable).isSuccess()) {
                    Utilities.close(this);
                }
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }


    private void terminate(Button button) {
        try {
            Mappable mappable = FormManager.WSSERVICE.request(button).getMappable();
            if (mappable instanceof Status) {
                if (((Status) mappable).isSuccess()) {
                    Utilities.close(this);
                }
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }

    public static void show(Card card) {
        // A card whose kind is exactly "1" gets the activation title; any other kind gets the
        // general wine-emotion title.
        String title = Selnoto.getResourceBundle().getString(card.getKind().equals("1") ? "WINE_EMOTION_ACTIVATE" : "WINEEMOTION");
        new Modal(title, new WineemotionCardMenu(card)).show();
    }
}
