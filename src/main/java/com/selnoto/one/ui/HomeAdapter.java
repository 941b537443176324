/*
 * Base container for the home screen: it lists open orders and turns row taps and incoming event
 * messages into printing, paying, assigning a driver or opening an order. initComponent turns on
 * the readers and registers for events from the web socket service, and deinitialize undoes both.
 * Row taps are routed by column and by the selected bottom button. Events are routed by payload
 * type, and most paths end with checkOutOrder followed by orderScreen. UI work from events is
 * queued with Display.callSerially, so it runs on the UI thread.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.layouts.Layout;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableMap;
import com.selnoto.device.BarCodeFormatter;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Customer;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.OrderInfo;
import com.selnoto.touchscreen.ui.Scan;
import com.selnoto.touchscreen.wineemotion.Card;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class HomeAdapter extends Container implements Table.CellListener, EventMessageListener {

    /**
     * Margin m is subtracted on both sides of the order list width below.
     */
    protected final int m = Utilities.getMargin();
    /**
     * Share of the screen left for the order list after the main split pane; for example, a split
     * position of 60 gives 0.4.
     */
    protected final float orderListPercent = (100 - Configuration.getMainSplitPanePos()) / 100.0f;
    /**
     * For example, a 1000 px display at 0.4 gives 400 px, minus two margins.
     */
    protected final int orderListWidth = Math.round(orderListPercent * Display.getInstance().getDisplayWidth()) - m * 2;
    protected OrderList orderList = new OrderList("open", orderListWidth);

    protected final SelnotoButton assignDriverButton = new SelnotoButton.Builder()
            .setText(Selnoto.getResourceBundle().getString("ASSIGN_DRIVER").toUpperCase())
            .setBgColor(15527924)
            .setFontColor(Utilities.FONT_COLOR)
            .setIcon("driver")
            .build();

    protected final SelnotoButton payCashButton = new SelnotoButton.Builder()
            .setText(Selnoto.getResourceBundle().getString("ORDER_MENU_PAY_CASH").toUpperCase())
            .setBgColor(15527924)
            .setFontColor(Utilities.FONT_COLOR)
            .setIcon("cash")
            .build();

    /**
     * The selected button in this group changes what the next row click does; onCellClicked
     * compares the selection to each button by reference.
     */
    protected final SelnotoButton.Group bottomButtonGroup = new SelnotoButton.Group(assignDriverButton, payCashButton);

    /**
     * Protected so that subclasses supply the layout.
     */
    protected HomeAdapter(Layout layout) {
        super(layout);
    }

    @Override
    public void deinitialize() {
        // Mirrors initComponent, so a detached screen stops receiving scans, cards and customer
        // events.
        FormManager.WSSERVICE.removeEventMessageListener(this);
        Manager.setChipReaderEnabled(false);
        super.deinitialize();
    }

    @Override
    protected void initComponent() {
        super.initComponent();
        // The chip reader is enabled and the card and bar code reader modes are set before this
        // container registers for events.
        Manager.setChipReaderEnabled(true);
        Manager.setCardReaderMode(Manager.CARD_READER_MODE_CUSTOMER);
        Manager.setBarCodeReaderMode(Manager.BAR_CODE_READER_MODE_PLAIN);

        FormManager.WSSERVICE.addEventMessageListener(this);
    }

    /**
     * Does nothing here; subclasses can override it.
     */
    public void showAdmin() {
    }

    /**
     * Does nothing here; subclasses can override it.
     */
    public void showOrders() {
    }

    @Override
    public void onCellClicked(Table.RowInfo rowInfo, int columnNumber, ArrayList<Table.RowInfo> records) {
        String orderId = rowInfo.getId();
        // The amount column prints the order instead of opening it, whichever bottom button is
        // selected.
        if(columnNumber == OrdersTable.COLUMN_AMOUNT) {
            FormManager.printOrder(orderId);
            orderList.getTable().clearAllSelectedRows();
        } else if(bottomButtonGroup.getSelected() == assignDriverButton) {
            bottomButtonGroup.clearSelected(false);
            AssignDriver.show(orderId, ((OrderInfo)rowInfo.getObject()).getDriver());
            orderList.getTable().clearAllSelectedRows();
        } else if(bottomButtonGroup.getSelected() == payCashButton) {
            // Payment runs only when isGranted returns a non-null value.
            if(FormManager.isGranted("ORDER_LIST_PAY_CASH") != null) {
                AsyncModal.showProcessing();
                try {
                    bottomButtonGroup.clearSelected(false);
                    // If the response is null, nothing is printed or prompted, but the list is
                    // still refreshed below.
                    ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/order/"+orderId+"/payCash");
                    if(response != null) {
                        Utilities.handlePrint(response, orderId, false);
                        if (response.getMappable() instanceof Status) {
                            Status status = (Status) response.getMappable();
                            // A map status carrying a promptForCashDrawer list makes the user pick
                            // a drawer; payment is then requested again with the drawer id
                            // appended, for example "/ui/order/{orderId}/payCash/2" for id "2".
                            if (status.getStatus() instanceof MappableMap) {
                                ArrayList cd = (ArrayList) ((MappableMap) status.getStatus()).getMap().get("promptForCashDrawer");
                                if(cd != null) {
                                    Dropdown.pickOne(Selnoto.getResourceBundle().getString("CASH_DRAWER"),
                                            Selnoto.getResourceBundle().getString("NAME"),
                                            selected -> {
                                                try {
                                                    Utilities.handlePrint(FormManager.WSSERVICE.getRequest("/ui/order/" + orderId + "/payCash/" + (String) ((Map) selected).get("id")), orderId, false);
                                                } catch (Exception e) {
                                                    Log.e(e);
                                                }
                                            }, cd);
                                }
                            } else if(status.isSuccess()) {
                                if(status.getMessage() != null && !status.getMessage().isEmpty()) {
                                    Notification notification = new Notification(payCashButton.getText(), status.getMessage());
                                    notification.show();
                                }
                            }
                        }
                    }
                    // Refreshes so the paid order's state shows; this runs whether or not a
                    // response came back.
                    orderList.refreshForm(false);
                } catch (Exception e) {
                    Log.e(e);
                } finally {
                    // Runs even if the request throws, so the processing modal never stays open
                    // and the row is unselected.
                    AsyncModal.disposeProcessing();
                    orderList.getTable().clearAllSelectedRows();
                }
            }
        } else {
            // Default path with no bottom button selected: check out the order and move to the
            // order screen. The row selection is cleared only on failure, since success leaves
            // this screen.
            AsyncModal.showProcessing();
            try {
                if (FormManager.checkOutOrder(orderId)) {
                    FormManager.orderScreen();
                }
            } catch (Exception e) {
                Log.e(e);
                orderList.getTable().clearAllSelectedRows();
            } finally {
                AsyncModal.disposeProcessing();
            }
        }
    }

    /**
     * Bar code and scan payloads both end here. The content is checked out by bar code on the UI
     * thread.
     */
    private void processScan(String content) {
        Display.getInstance().callSerially(() -> {
            // While a processing modal is already showing, the scan is dropped rather than queued,
            // so rapid repeated scans start only one checkout.
            if (AsyncModal.getProcessingModal() == null) {
                AsyncModal.showProcessing();
                try {
                    if (FormManager.checkOutByBarCode(content)) {
                        FormManager.orderScreen();
                    }
                } catch (Exception e) {
                    Log.e(e);
                    orderList.getTable().clearAllSelectedRows();
                } finally {
                    AsyncModal.disposeProcessing();
                }
            }
        });
    }

    /**
     * Set while a card lookup runs on the UI thread, so a card event that arrives meanwhile is
     * skipped.
     */
    private boolean ignoreCardEvents;
    /**
     * Time of the last card lookup that did not return an order; it drives the five-second quiet
     * period below.
     */
    private Date prevCardError;

    @Override
    public void fireEvent(EventMessage eventMessage) {
        // Dispatch on payload type; for a BarCodeFormatter, its product id is treated as the
        // scanned content.
        if(eventMessage.getMappable() instanceof BarCodeFormatter) {
            processScan(((BarCodeFormatter) eventMessage.getMappable()).getProductId());
        } else if(eventMessage.getMappable() instanceof Scan) {
            processScan(((Scan) eventMessage.getMappable()).getContent());
        } else if(eventMessage.getMappable() instanceof Card) {
            Card card = (Card) eventMessage.getMappable();
            String codeFirst = card.getCodeFirst();
            // Only kinds "3" and "4" with a non-empty code look up an order; kind "5" shows a
            // staff-card notice, and any other kind is ignored.
            if (codeFirst != null && !codeFirst.isEmpty() && card.getKind() != null && (card.getKind().equals("3") || card.getKind().equals("4"))) {
                Display.getInstance().callSerially(() -> {
                    if(!ignoreCardEvents) {
                        ignoreCardEvents = true;
                        Date now = new Date();
                        // Card errors are ignored for five seconds after the last one
                        if (prevCardError == null || (prevCardError.getTime() + 5000 <= now.getTime())) {
                            try {
                                // Any mappable that is not an Order, including null, counts as an
                                // error and restarts the quiet period; an exception does not.
                                Mappable mappable = FormManager.WSSERVICE.getRequest("/ui/wineemotion/card/" + codeFirst + "/order").getMappable();
                                if (mappable instanceof Order) {
                                    Order order = (Order) mappable;
                                    AsyncModal.showProcessing();
                                    // The checkout is queued as a separate task after the
                                    // processing modal is shown, rather than run inside this one.
                                    Display.getInstance().callSerially(() -> {
                                        try {
                                            if (FormManager.checkOutOrder(order.getRemoteId())) {
                                                FormManager.orderScreen();
                                            }
                                        } catch (Exception e) {
                                            Log.e(e);
                                        } finally {
                                            AsyncModal.disposeProcessing();
                                        }
                                    });
                                } else
                                    prevCardError = now;
                            } catch (Exception e) {
                                Log.e(e);
                            }
                        }
                        // Reset after the lookup finishes, whether it succeeded, failed or was
                        // skipped by the quiet period.
                        ignoreCardEvents = false;
                    }
                });
            } else if("5".equals(card.getKind())) {
                Display.getInstance().callSerially(() -> {
                    Notification n = new Notification(Selnoto.getResourceBundle().getString("OPEN_WINE_EMOTION_ORDER"), Selnoto.getResourceBundle().getString("CARD_IS_STAFF_CARD"));
                    n.show();
                });
            }
        } else if(eventMessage.getMappable() instanceof Customer) {
            Customer customer = (Customer) eventMessage.getMappable();
            Display.getInstance().callSerially(() -> {
                try {
                    // A customer event fetches that customer's orders; the user picks one only
                    // when the first mappable is an OrderInfo.
                    ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/order/customer/" + customer.getId());
                    if(response.getMappable() instanceof OrderInfo) {
                        ArrayList orders = new ArrayList<>(response.getMappables());
                        OrderInfo order = OrdersTable.pickOrder(customer.getName(), orders);
                        // A null pick means the user chose no order, so nothing is checked out.
                        if(order != null) {
                            AsyncModal.showProcessing();
                            // As with cards, the checkout is queued after the modal is shown, and
                            // the modal is disposed even on failure.
                            Display.getInstance().callSerially(() -> {
                                try {
                                    if (FormManager.checkOutOrder(order.getRemoteId())) {
                                        FormManager.orderScreen();
                                    }
                                } catch (Exception e) {
                                    Log.e(e);
                                } finally {
                                    AsyncModal.disposeProcessing();
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    Log.e(e);
                }
            });
        }
    }
}
