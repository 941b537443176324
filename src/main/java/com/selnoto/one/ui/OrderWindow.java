/*
 * Shows archived orders in a modal, one at a time, with paging through a list of order ids and
 * actions to print, print payment, cancel and, when an order is checked out, reorder. The order
 * ids are fixed when the window is built, and index marks the one on screen. getOrder fetches each
 * archived order from the web service and keeps up to ten in a cache keyed by position. The paging
 * methods update index and the arrow states, queue a fetch on FormManager.THREAD, and redraw
 * through displayOrder. Reordering sets a flag that the caller reads through the window returned
 * by show once the modal closes.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.l10n.SimpleDateFormat;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.codename1.ui.layouts.GridLayout;
import com.selnoto.Printer;
import com.selnoto.db.Mappable;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.one.ui.SelnotoButton.Builder;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.OrderPrint;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

public class OrderWindow extends Container {

    /**
     * Keyed by position in orderIds, not by order id. LinkedHashMap keeps insertion order, so the
     * first key is the oldest fetch and is the one evicted.
     */
    private final LinkedHashMap<Integer, com.selnoto.touchscreen.ui.Order> cache = new LinkedHashMap<>();
    private final int margin = Utilities.getMargin();
    private List<String> orderIds;
    private int index;
    private Container buttons = new Container(new BorderLayout());
    private Label opened = new Label(), server = new Label();
    private SelnotoButton scrollUp = Builder.scrollButton(true).setMargin(0, 0, margin / 2, margin).build(),
            scrollDown = Builder.scrollButton(false).setMargin(0, 0, margin, margin / 2).build(),
            pageLeft = Builder.scrollButton(true).setMargin(0, 0, 0, margin / 2).setIcon("arrow-left").addActionListener(e -> pageLeft()).build(),
            pageRight = Builder.scrollButton(true).setMargin(0, 0, margin / 2, 0).setIcon("arrow-right").addActionListener(e -> pageRight()).build(),
            cancel = Builder.cancel().addActionListener(e -> Utilities.close(this)).build();
    private Order order;
    private ButtonBar buttonBox;
    /**
     * Set only after a successful reorder, just before the window closes.
     */
    private boolean reOrdering;

    /**
     * Builds the layout that both public constructors chain to; it never loads an order itself.
     */
    private OrderWindow() {
        super(new BorderLayout());

        Font font = Utilities.font(Configuration.getFontSize());

        SelnotoButton print = Builder.print().addActionListener(e -> printOrder()).build(),
              printPayment = Builder.print().setText(Selnoto.getResourceBundle().getString("PRINT_PAYMENT").toUpperCase()).addActionListener(e -> {
                  PrintReceipt.show(orderIds.get(index), true);
              }).build();
        order = new Order(Modal.getContentWidthFromPercentage(0.95f));
        order.setScrollButtons(scrollUp, scrollDown);
        pageRight.setEnabled(false);
        pageLeft.setEnabled(false);

        buttons.add(BorderLayout.WEST, FlowLayout.encloseMiddle(pageLeft, scrollUp));
        buttons.add(BorderLayout.EAST, FlowLayout.encloseMiddle(scrollDown, pageRight));
        
        // Checked once at construction, so the reorder button exists only if an order was checked
        // out when the window was built.
        if(FormManager.getCheckedOutOrder() != null) {
            SelnotoButton reorder = new SelnotoButton.Builder().setIcon("refresh").setBgColor(561351).setText(Selnoto.getResourceBundle().getString("REORDER").toUpperCase()).addActionListener(e -> reOrder()).build();
            buttonBox = new ButtonBar(cancel, print, printPayment, reorder);
        } else {
            buttonBox = new ButtonBar(cancel, print, printPayment);
        }
        
        // On mobile the vertical scroll buttons are dropped, and the action bar scrolls sideways
        // with no scrollbar.
        if (FormManager.getMode() == FormManager.MOBILE) {
            scrollUp.remove();
            scrollDown.remove();
            buttonBox.setScrollableX(true);
            buttonBox.setScrollVisible(false);
        }

        opened.getAllStyles().setFont(font);
        server.getAllStyles().setFont(font);
        opened.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        server.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        opened.getAllStyles().setAlignment(Component.CENTER);
        server.getAllStyles().setAlignment(Component.CENTER);
        buttons.add(BorderLayout.CENTER, buttonBox);
        buttons.getAllStyles().setMarginTop(margin);

        add(BorderLayout.CENTER, order);
        add(BorderLayout.SOUTH, BoxLayout.encloseY(GridLayout.encloseIn(2, opened, server), buttons));

    }

    public OrderWindow(Collection<String> orderIds) {
        this();
        setOrderIds(orderIds);
    }

    public OrderWindow(com.selnoto.touchscreen.ui.Order o) {
        this();
        // A one-element list keeps orderIds.get(index) valid for printing and reordering with
        // index 0. The order is shown directly, bypassing the cache, and both page arrows stay
        // disabled.
        orderIds = Collections.singletonList(String.valueOf(o.getRemoteId()));
        displayOrder(o);
    }

    private void setOrderIds(Collection<String> orderIds) {
        this.orderIds = new ArrayList(orderIds);
        // Display starts at the last id. For example, with three ids index is 2, the left arrow is
        // enabled, and position 1 is fetched in the background. An empty list gives index -1;
        // getOrder then catches the out-of-range lookup, logs it and returns null, so nothing is
        // shown.
        index = orderIds.size() - 1;
        if (index > 0) {
            pageLeft.setEnabled(true);
            FormManager.THREAD.run(() -> getOrder(index - 1));
        }
        displayOrder();
    }

    private void pageLeft() {
        index--;
        // Reaching position 0 disables the left arrow; otherwise the next order to the left is
        // fetched ahead.
        if (index == 0) {
            pageLeft.setEnabled(false);
        } else {
            FormManager.THREAD.run(() -> getOrder(index - 1));
        }
        // True only when stepping left from the last position. For example, with five ids, index 4
        // becomes 3, and 3 + 2 == 5 enables the right arrow.
        if (index + 2 == orderIds.size()) {
            pageRight.setEnabled(true);
        }
        displayOrder();
    }

    private void pageRight() {
        index++;
        // Index 1 here means the window just left position 0, so the left arrow comes back.
        if (index == 1) {
            pageLeft.setEnabled(true);
        }
        // At the last position (index + 1 == size) the right arrow is disabled.
        if (index + 1 == orderIds.size()) {
            pageRight.setEnabled(false);
        } else {
            FormManager.THREAD.run(() -> getOrder(index - 1));
        }
        displayOrder();
    }

    private com.selnoto.touchscreen.ui.Order getOrder(int index) {
        // Locking on the cache serializes background fetches and display fetches, so both cannot
        // request and insert the same position at once.
        synchronized (cache) {

            com.selnoto.touchscreen.ui.Order o = cache.get(index);
            try {
                if (o == null) {
                    Mappable m = FormManager.WSSERVICE.getRequest("/ui/order/" + orderIds.get(index) + "/archived").getMappable();

                    // A response that is not an order is not cached, so o stays null and the next
                    // call asks the server again.
                    if (m instanceof com.selnoto.touchscreen.ui.Order) {
                        o = (com.selnoto.touchscreen.ui.Order) m;
                        cache.put(index, o);
                        // Keep at most 10 orders, dropping the oldest entry
                        if (cache.size() > 10) {
                            cache.remove(cache.keySet().iterator().next());
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(e);
            }
            return o;
        }
    }

    private void displayOrder() {
        displayOrder(getOrder(index));
    }

    private void displayOrder(com.selnoto.touchscreen.ui.Order o) {
        SimpleDateFormat fmt = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
        // A null order, from a failed fetch, leaves the previous order and labels on screen.
        if (o == null) {
            return;
        }
        order.setOrder(o);
        // The pattern gives month/day/year and a 12-hour time with an AM/PM marker.
        opened.setText(Selnoto.getResourceBundle().getString("OPENED_ON") + ": " + fmt.format(o.getDateCreated()));
        server.setText(Selnoto.getResourceBundle().getString("SERVER") + ": " + o.getServer());
        order.refreshForm();
        revalidate();
    }

    private void printOrder() {
        // The processing overlay is removed in the finally block, so it closes even when the user
        // cancels the printer choice or the request fails.
        AsyncModal.showProcessing();
        try {
            boolean send = true;
            OrderPrint orderPrint = new OrderPrint(Manager.getStore(), Manager.getTerminal(), (String) null);
            orderPrint.setPayments(true);
            // The printer is picked only when OrderPrint offers a list. Dismissing the picker sets
            // send to false, so nothing is posted.
            if (orderPrint.getPromptForPrinter() != null && !orderPrint.getPromptForPrinter().isEmpty()) {
                Printer printer = (Printer) Dropdown.pickOne(Selnoto.getResourceBundle().getString("PRINTER"), orderPrint.getPromptForPrinter());
                if (printer == null) {
                    send = false;
                } else {
                    orderPrint.setPrinterConnType(printer.getConnType());
                    orderPrint.setPrinterUrl(printer.getConnURL());
                }
            }
            if (send) {
                // Posts the print job for the order now on screen; Utilities.handleStatus deals
                // with the reply.
                ResponseEventMessage m = FormManager.WSSERVICE.postRequest("/ui/order/" + orderIds.get(index) + "/archived/print", orderPrint);
                Utilities.handleStatus(m);
            }
        } catch (Exception ex) {
            Log.e(ex);
        } finally {
            AsyncModal.disposeProcessing();
        }
    }

    private void reOrder() {
        String orderId = orderIds.get(index);
        try {
            // Asks the server to copy the shown archived order into the currently checked-out
            // order.
            Mappable m = FormManager.WSSERVICE.getRequest("/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/reOrder/" + orderId).getMappable();
            if(m instanceof Status) {
                Status status = (Status)m;
                // Only a successful Status that carries an Order replaces the current order and
                // closes the window; any other reply leaves the window open and the flag false.
                if(status.isSuccess() && status.getStatus() instanceof com.selnoto.touchscreen.ui.Order) {
                    FormManager.setOrder((com.selnoto.touchscreen.ui.Order)status.getStatus());
                    reOrdering = true;
                    Utilities.close(this);
                }
            }
        } catch (Exception e) {
            Log.e(e);
        } 
    }

    public boolean isReOrdering() {
        return reOrdering;
    }
    
    /**
     * Returns the same window, so the caller can read isReOrdering after the modal is dismissed.
     */
    public static OrderWindow show(OrderWindow ow) {
        Modal modal = new Modal(Selnoto.getResourceBundle().getString("ORDER"), ow);
        modal.show(95, 95);
        return ow;
    }

    public static OrderWindow show(Collection<String> orderIds) {
        return show(new OrderWindow(orderIds));
    }

    public static OrderWindow show(com.selnoto.touchscreen.ui.Order o) {
        return show(new OrderWindow(o));
    }


}
