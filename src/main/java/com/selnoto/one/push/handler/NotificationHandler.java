/*
 * Turns a push notification into a logged callback. The notification's JSON details are read into
 * an Event, a fresh EventListener is chosen from the event's type, and the callback matching the
 * event's action is invoked. After the callback returns normally, the notification id is passed to
 * OkSseMonitor.saveLastId. Any exception from parsing, handler lookup or dispatch is caught and
 * logged, and in that case saveLastId is skipped.
 */
package com.selnoto.one.push.handler;

import com.codename1.io.JSONParser;
import com.codename1.util.regex.StringReader;
import com.selnoto.one.Log;
import com.selnoto.one.push.Event;
import com.selnoto.one.push.MappingFactoryAdapter;
import com.selnoto.one.push.Notification;
import com.selnoto.one.push.OkSseMonitor;
import com.selnoto.one.push.id.Instance;
import com.selnoto.one.push.listener.EventListener;
import com.selnoto.one.push.listener.NotificationListener;
import com.selnoto.touchscreen.ObjectMapperProvider;

public class NotificationHandler implements NotificationListener {
    @Override
    public void onNotification(Notification notification) {
        try {
            Event event = new Event();
            MappingFactoryAdapter mapper = new MappingFactoryAdapter();
            JSONParser jsonParser = ObjectMapperProvider.getJSONParser();
            // The details string is parsed as JSON and read into the event; the event's type,
            // action, id and param drive everything below.
            event.read(mapper, jsonParser.parseJSON(new StringReader(notification.getDetails())));
            // The handler is resolved before the notification is logged, so an event of an
            // unsupported type throws here and never reaches the log lines that follow.
            EventListener handler = handler(event.getType());
            // Notifications without an id log only their details; the null id is still handed to
            // saveLastId below.
            if(notification.getId() == null) {
                Log.p(notification.getDetails());
            } else {
                Log.p(notification.getId() + " " + notification.getDetails());
            }
            switch (event.getAction()) {
                case CREATE:
                    handler.onCreate(event.getId());
                    break;
                case UPDATE:
                    handler.onUpdate(event.getId());
                    break;
                case DELETE:
                    handler.onDelete(event.getId());
                    break;
                case REQUEST:
                    handler.onRequest(event.getId(), event.getParam());
                    break;
                case ENABLE:
                    handler.onEnable(event.getId());
                    break;
                case DISABLE:
                    handler.onDisable(event.getId());
                    break;
                case ONLINE:
                    handler.onOnline(event.getId());
                    break;
                case OFFLINE:
                    handler.onOffline(event.getId());
                    break;
                case LINK:
                    handler.onLink(event.getId(), event.getParam());
                    break;
                case UNLINK:
                    handler.onUnlink(event.getId(), event.getParam());
                    break;
                default:
                    // The thrown exception is caught below, so an unsupported action is logged and
                    // its id is not saved.
                    throw new UnsupportedOperationException("Action not supported yet: " + event.getAction());
            }
            // This is reached only after the callback returns without throwing.
            OkSseMonitor.saveLastId(notification.getId());
        } catch (Exception e) {
            Log.e(e);
        }
    }

    /**
     * Each call builds a new handler, so no listener state survives between notifications. Only
     * TERMINAL and MENU are mapped and any other type throws. A null type throws
     * NullPointerException from the switch, which onNotification also catches.
     */
    protected EventListener handler(Instance.Type type) {
        EventListener handler;
        switch (type) {
            case TERMINAL:
                handler = new TerminalHandler();
                break;
            case MENU:
                handler = new MenuHandler();
                break;
            default:
                throw new UnsupportedOperationException("Type not supported yet: " + type);
        }
        return handler;
    }
}
