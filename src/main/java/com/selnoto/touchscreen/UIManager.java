/*
 * Bridges terminal events and the touchscreen UI. Incoming UI request messages go to
 * Application.handleRequestLater together with the store set through setStore. Caller-ID call data
 * goes to the caller-ID handler. In the other direction, each fire method wraps a change payload
 * with generateUIEventMessage and posts it through FormManager.WSSERVICE. Every outbound post runs
 * on one shared background EasyThread, and each is skipped until the manager's store reports it is
 * loaded.
 */
package com.selnoto.touchscreen;

import com.codename1.io.Log;
import com.codename1.util.EasyThread;
import com.selnoto.db.Mappable;
import com.selnoto.device.CallData;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.event.UIEventMessage;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.one.ui.FormManager;
import com.selnoto.touchscreen.rest.internal.ui.Application;
import com.selnoto.touchscreen.ui.KVDOrderChange;
import com.selnoto.touchscreen.ui.MenuChange;
import com.selnoto.touchscreen.ui.NewOnlineOrder;
import com.selnoto.touchscreen.ui.Notification;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.OrderChange;
import com.selnoto.touchscreen.ui.PendingSetupRestart;
import com.selnoto.touchscreen.ui.StoreChange;
import com.selnoto.touchscreen.ui.StoreParamsChange;
import com.selnoto.util.CallerIDHandlerWS;
import com.selnoto.util.EventObject;

import java.util.Date;

public class UIManager implements EventMessageListener, KVDManager.KVDChangeListener {
    /**
     * Static, so every UIManager instance queues onto the same EasyThread. Posts therefore leave
     * one at a time, in the order they were queued, and never on the caller's thread.
     */
    public final static EasyThread fireChangeThread = EasyThread.start("UIManager FireChange");
    protected Store store;

    public UIManager() {
        // Registering in the constructor means events can arrive before setStore is called. In
        // that case request handling receives a null store.
        Manager.getTerminal().addEventMessageListener(this);
    }

    public void setStore(Store store) {
        this.store = store;
    }
    @Override
    public void fireEvent(EventMessage eventObject) {
        // Response messages are rejected before any other test, so neither branch below ever
        // handles them.
        if (!(eventObject instanceof UIResponseEventMessage)) {
            if (eventObject instanceof UIRequestEventMessage) {
                UIRequestEventMessage message = (UIRequestEventMessage) eventObject;
                Log.p("********** com.selnoto.touchscreen.rest.internal.ui.Application.handleRequest: START "+message.getUrl()+" **********");
                // Exceptions from the request handler are logged and swallowed, so the END line is
                // always logged and the listener keeps running.
                try {
                    Application.handleRequestLater((UIRequestEventMessage) eventObject, store);
                } catch(Exception e) {
                    Log.e(e);
                }
                Log.p("********** com.selnoto.touchscreen.rest.internal.ui.Application.handleRequest: END "+message.getUrl()+" **********");
            } else if(eventObject instanceof CallerIDHandlerWS.CallDataEvent && Manager.getStore().isLoaded() && Manager.getCallerIDHandler() != null && eventObject.getMappable() instanceof CallData) {
                try {
                    Manager.getCallerIDHandler().process((CallData) eventObject.getMappable());
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        }
    }

    @Override
    public void fireChange(EventObject eventObject) {
        if (Manager.getStore().isLoaded() && eventObject instanceof KVDManager.KVDChangeEvent) {
            try {
                // The managed order is read on the calling thread, but the Order view is built
                // later on fireChangeThread.
                KVDManager.ManagedOrder managedOrder = ((KVDManager.KVDChangeEvent) eventObject).getManagedOrder();
                fireChangeThread.run(() -> {
                    Order order = managedOrder == null ? null : new Order(store, managedOrder);
                    // A null managed order sends an empty KVDOrderChange. A non-null order is sent
                    // only if it has at least one selection; if its selections are null or empty,
                    // nothing is sent at all.
                    if(order == null || (order.getSelections() != null && !order.getSelections().isEmpty())) {
                        FormManager.WSSERVICE.fireEvent(generateUIEventMessage(managedOrder == null ? new KVDOrderChange() : new KVDOrderChange(order)));
                    }
                });
            } catch (Exception e) {
                Log.e(e);
            }
        }
    }

    public void fireOrderChange(String remoteOrderId) {
        // Order, online-order, store, menu, params and notification changes are not posted when
        // this terminal is a KVD for the store.
        if (Manager.getStore().isLoaded() && !Manager.getTerminal().isKVD(store)) {
            fireChangeThread.run(() -> FormManager.WSSERVICE.fireEvent(generateUIEventMessage(new OrderChange(remoteOrderId))));
        }
    }

    public void fireNewOnlineOrder(long id) {
        if (Manager.getStore().isLoaded() && !Manager.getTerminal().isKVD(store)) {
            fireChangeThread.run(() -> FormManager.WSSERVICE.fireEvent(generateUIEventMessage(new NewOnlineOrder(id))));
        }
    }

    public void fireStoreChange() {
        if(Manager.getStore().isLoaded() && !Manager.getTerminal().isKVD(store)) {
            fireChangeThread.run(() -> FormManager.WSSERVICE.fireEvent(generateUIEventMessage(new StoreChange())));
        }
    }

    public void fireMenuChange() {
        if(Manager.getStore().isLoaded() && !Manager.getTerminal().isKVD(store)) {
            fireChangeThread.run(() -> FormManager.WSSERVICE.fireEvent(generateUIEventMessage(new MenuChange())));
        }
    }

    public void fireParamsChange() {
        if(Manager.getStore().isLoaded() && !Manager.getTerminal().isKVD(store)) {
            fireChangeThread.run(() -> FormManager.WSSERVICE.fireEvent(generateUIEventMessage(new StoreParamsChange())));
        }
    }

    public void firePendingSetupRestart() {
        // Unlike the other fire methods, this one has no KVD check, so KVD terminals also post the
        // pending-restart notice.
        if(Manager.getStore().isLoaded()) {
            fireChangeThread.run(() -> FormManager.WSSERVICE.fireEvent(generateUIEventMessage(new PendingSetupRestart())));
        }
    }

    public void fireNotification(String title, String body) {
        if (Manager.getStore().isLoaded() && !Manager.getTerminal().isKVD(store)) {
            fireChangeThread.run(() -> FormManager.WSSERVICE.fireEvent(generateUIEventMessage(new Notification(title, body))));
        }
    }

    /**
     * Stamps the message with this terminal's id, its network name and the current time. A null
     * payload leaves the mappable unset rather than setting it to null.
     */
    public static UIEventMessage generateUIEventMessage(Mappable mappable) {
        UIEventMessage eventMessage = new UIEventMessage();
        eventMessage.setSourceId(Manager.getTerminal().getId());
        eventMessage.setHostAddress(Manager.getTerminal().getNetworkName());
        eventMessage.setDate(new Date());
        if (mappable != null) {
            eventMessage.setMappable(mappable);
        }
        return eventMessage;
    }
}
