/*
 * Displays the order linked to the current user's wine-emotion card and lets the operator move
 * checked rows into the checked-out order. The constructor builds the order table with a move
 * button and up/down scroll buttons, then loads the order once. While the component is initialized
 * it listens to the web-service event stream, and a matching `OrderChange` reloads the order on
 * the UI thread. Moving items posts the selection ids and stores the resulting order through
 * `FormManager`. This view refreshes only when such an event arrives.
 */
package com.selnoto.one.ui.desktop;

import com.codename1.io.Log;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.GridLayout;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableMap;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.event.RequestEventMessage;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Order;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.Table;
import com.selnoto.one.ui.Utilities;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ui.OrderChange;
import com.selnoto.touchscreen.ui.Selection;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Receives order-change events only between `initComponent` and `deinitialize`.
 */
public class WineemotionOrder extends Container implements EventMessageListener {
    private final int margin = Utilities.getMargin();
    /**
     * This is the table widget (`com.selnoto.one.ui.Order`); the data it shows is a
     * `com.selnoto.touchscreen.ui.Order`, which is why the fully qualified name appears elsewhere.
     */
    private final Order order;

    public WineemotionOrder(int orderType) {
        super(new BorderLayout());
        Container buttonContainer = new Container(new GridLayout(1, 3));
        SelnotoButton button1 = new SelnotoButton.Builder().setIcon("arrow-left-double")
                .addActionListener(ae -> moveItemsToOrder())
                .setMargin(0, 0, 0, margin / 2).build();

        SelnotoButton buttonUp = SelnotoButton.Builder.scrollButton(true).setMargin(0, 0, margin / 2, margin / 2).build();
        SelnotoButton buttonDown = SelnotoButton.Builder.scrollButton(false).setMargin(0, 0, margin / 2, 0).build();

        this.order = new Order(orderType);
        this.order.setScrollButtons(buttonUp, buttonDown);
        this.order.hideSummary();
        buttonContainer.getAllStyles().setMarginTop(margin);

        buttonContainer.addAll(button1, buttonUp, buttonDown);
        add(BorderLayout.CENTER, this.order);
        add(BorderLayout.SOUTH, buttonContainer);

        // Loads the order at construction, before this component is registered as a listener.
        getRestaurantOrder();
    }

    private void setOrder(com.selnoto.touchscreen.ui.Order order) {
        this.order.setOrder(order);
    }

    private void moveItemsToOrder() {
        // Rows are kept only if the table also reports them as selected. If none remain, no
        // request is sent.
        ArrayList<Table.RowInfo> checkedItems = order.getSelectionRows();
        ArrayList<Table.RowInfo> itemsToMove = new ArrayList<>();
        for (Table.RowInfo rowInfo : checkedItems) {
            if (order.getTable().isSelected(rowInfo)) {
                itemsToMove.add(rowInfo);
            }
        }
        if (!itemsToMove.isEmpty()) {
            ArrayList items = new ArrayList();
            HashMap map = new HashMap();
            MappableMap mappableMap = new MappableMap(map);
            // The target is the checked-out order's remote id, not the order shown in this view.
            String url = "/ui/wineemotion/card/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/moveSelection";

            for (Table.RowInfo rowInfo : itemsToMove) {
                Selection selection = (Selection) rowInfo.getObject();
                items.add(selection.getRemoteId());
            }

            // The body is a map whose "selections" key holds the remote ids of the chosen
            // `Selection` rows, in row order.
            map.put("selections", items);

            try {
                ResponseEventMessage message = FormManager.WSSERVICE.postRequest(url, new Mappable[]{mappableMap});

                Mappable mappable = message.getMappable();
                if (mappable instanceof com.selnoto.touchscreen.ui.Order) {
                    // Replaces `FormManager`'s current order; this view itself is left to be
                    // refreshed by a later change event.
                    FormManager.setOrder((com.selnoto.touchscreen.ui.Order) mappable);
                }
            } catch (Exception e) {
                Log.e(e);
            }
        }
    }

    @Override
    protected void initComponent() {
        FormManager.WSSERVICE.addEventMessageListener(this);
    }

    @Override
    protected void deinitialize() {
        FormManager.WSSERVICE.removeEventMessageListener(this);
    }

    @Override
    public void fireEvent(EventMessage ev) {
        Mappable mappable = ev.getMappable();
        if (mappable instanceof OrderChange) {
            OrderChange orderChange = (OrderChange) mappable;
            // Reloads when the event names no order, when nothing is loaded yet, or when the ids
            // match, so an id-less change always triggers a refresh.
            if (orderChange.getRemoteId() == null || order.getOrder() == null || orderChange.getRemoteId().equals(order.getOrder().getRemoteId())) {
                // `callSerially` runs the reload on the Codename One UI thread, since it updates
                // components.
                Display.getInstance().callSerially(() -> {
                    getRestaurantOrder();
                });
            }
        }
    }

    private void getRestaurantOrder() {
        try {
            // The card id comes from the user's parameters and is concatenated into the path as
            // is.
            String cardId = Manager.getUser().getParam("WINE_EMOTION_CARD_ID");
            RequestEventMessage message = FormManager.WSSERVICE.getRequest("/ui/wineemotion/card/" + cardId + "/order");
            if (message != null) {
                Mappable mappable = message.getMappable();
                if (mappable instanceof com.selnoto.touchscreen.ui.Order) {
                    setOrder((com.selnoto.touchscreen.ui.Order) mappable);
                    // Refreshes and revalidates only after a valid order arrives. A null message
                    // or another mappable type keeps the current order on screen.
                    order.refreshForm();
                    revalidate();
                }

            }
        } catch (Exception e) {
            Log.e(e);
        }

    }
}
