/*
 * Base container for area views that list orders. It reloads its list whenever FormManager reports
 * an order change or a one-shot 60-second timer task fires. It also turns card and customer events
 * from the web-socket service into checking out an order and opening the order screen. Subclasses
 * supply getOrderList, and initComponent registers the listeners and enables the chip reader,
 * which deinitialize undoes, so both follow the component's initialization.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.layouts.Layout;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Customer;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.OrderInfo;
import com.selnoto.touchscreen.wineemotion.Card;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public abstract class AreaLayoutAdapter extends Container implements FormManager.OrderListener, EventMessageListener {

    /**
     * Set while a card lookup runs, so a card event handled in the meantime is skipped rather than
     * starting a second lookup.
     */
    private boolean ignoreCardEvents;
    /**
     * Time of the last card whose lookup returned no order; later card lookups are throttled for
     * five seconds after it.
     */
    private Date prevCardError;
    
    /**
     * Refresh scheduling only happens when this is non-null; nothing in this class assigns it.
     */
    protected Timer timer;
    protected RefreshTask refreshTask;
    protected final Font font = Utilities.font(Configuration.getTableLayoutFontSize());

    /**
     * Reloads the displayed orders; invoked from orderChanged and, via callSerially, from
     * RefreshTask.
     */
    protected abstract void getOrderList();

    protected AreaLayoutAdapter(Layout layout) {
        super(layout);
    }
    
    /**
     * Replaces any pending refresh with a new task that runs once 60000 ms from now, and is
     * skipped when the container is not on a form or timer is null. Calling it again before the
     * task fires pushes the refresh back instead of queuing two.
     */
    protected void startRefreshTask() {
        if(getComponentForm() != null) {
            try {
                if(timer != null) {
                    if(refreshTask != null) {
                        refreshTask.cancel();
                    }
                    timer.schedule(refreshTask = new RefreshTask(), 60000);
                }
            } catch(Exception e) {
                // Timer.schedule throws if the timer was cancelled or the task is already
                // scheduled; such failures are only logged.
                Log.e(e);
            }
        }
    }

    /**
     * Cancels the pending task but keeps the reference; cancelling it again in startRefreshTask
     * has no further effect.
     */
    protected void cancelRefreshTask() {
        if(timer != null) {
            if(refreshTask != null) {
                refreshTask.cancel();
            }
        }
    }

    /**
     * Registration here is paired with removal in deinitialize; the card reader mode set here is
     * not changed on removal.
     */
    @Override
    protected void initComponent() {
        super.initComponent();
        FormManager.addOrderListener(this);
        Manager.setCardReaderMode(Manager.CARD_READER_MODE_CUSTOMER);
        Manager.setChipReaderEnabled(true);
        FormManager.WSSERVICE.addEventMessageListener(this);
    }

    @Override
    protected void deinitialize() {
        FormManager.removeOrderListener(this);
        Manager.setChipReaderEnabled(false);
        FormManager.WSSERVICE.removeEventMessageListener(this);
        super.deinitialize();
    }

    @Override
    public void orderChanged(Order order) {
        getOrderList();
    }

    @Override
    public void fireEvent(EventMessage eventMessage) {
        if(eventMessage.getMappable() instanceof Card) {
            Card card = (Card)eventMessage.getMappable();
            final String codeFirst = card.getCodeFirst();
            // Only cards with a non-empty first code and kind "3" or "4" start an order lookup;
            // kind "5" only shows a notification and any other kind is ignored.
            if(codeFirst != null && !codeFirst.isEmpty() && card.getKind() != null && (card.getKind().equals("3") || card.getKind().equals("4"))  ) {
                Display.getInstance().callSerially(() -> {
                    if(!ignoreCardEvents) {
                        ignoreCardEvents = true;
                        Date current = new Date();
                        // After a lookup with no order at t=10000 ms, a card at 14000 is dropped
                        // and one at 15000 is served, because the check is inclusive. Lookups that
                        // succeed or throw do not set the timestamp.
                        if(prevCardError == null || prevCardError.getTime() + 5000 <= current.getTime()) {
                            try {
                                ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/wineemotion/card/" + codeFirst + "/order");
                                if (response.getMappable() instanceof Order) {
                                    final Order order = (Order)response.getMappable();
                                    // The processing modal is disposed in finally, so it closes
                                    // even when checkout throws; orderScreen opens only when
                                    // checkOutOrder returns true.
                                    AsyncModal.showProcessing();
                                    try {
                                        if(FormManager.checkOutOrder(order.getRemoteId())) {
                                            FormManager.orderScreen();
                                        }
                                    } catch (Exception ex) {
                                        Log.e(ex);
                                    } finally {
                                        AsyncModal.disposeProcessing();
                                    }
                                } else {
                                    prevCardError = current;
                                }
                            } catch (Exception e) {
                                Log.e(e);
                            }
                        }
                        // Cleared on every path through this runnable, including throttled and
                        // failed lookups, since exceptions are caught above.
                        ignoreCardEvents = false;
                    }
                });

            } else {
                if("5".equals(card.getKind())) {
                    Display.getInstance().callSerially(() -> {
                        Notification notification = new Notification(Selnoto.getResourceBundle().getString("OPEN_WINE_EMOTION_ORDER"), Selnoto.getResourceBundle().getString("CARD_IS_STAFF_CARD"));
                        notification.show();
                    });
                }
            }
        } else if(eventMessage.getMappable() instanceof Customer) {
            Customer customer = (Customer)eventMessage.getMappable();
            Display.getInstance().callSerially(() -> {
                try {
                    // The response is used only when its mappable is an OrderInfo. All its
                    // mappables then go to pickOrder, and a null pick ends the handling.
                    ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/order/customer/" + customer.getId());
                    if (response.getMappable() instanceof OrderInfo) {
                        ArrayList orders = new ArrayList<>(response.getMappables());
                        final OrderInfo order = OrdersTable.pickOrder(customer.getName(), orders);
                        if(order != null) {
                            AsyncModal.showProcessing();
                            // Checkout runs in a later serial call, after the processing modal was
                            // shown, and the finally block closes the modal on every outcome.
                            Display.getInstance().callSerially(() -> {
                                try {
                                    if(FormManager.checkOutOrder(order.getRemoteId())) {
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

    /**
     * Scheduled with a delay only, so each task runs once and startRefreshTask must be called
     * again for the next refresh. getOrderList is passed to callSerially because TimerTask runs on
     * the timer's thread.
     */
    private class RefreshTask extends TimerTask {
        @Override
        public void run() {
            Display.getInstance().callSerially(() -> {
                getOrderList();
            });
        }
    }

}
