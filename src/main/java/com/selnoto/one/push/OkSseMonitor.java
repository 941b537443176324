/*
 * Singleton that drives the platform's native Monitor and fans parsed push notifications out to
 * registered listeners. MonitorImpl calls onMessage with each event's data, which is parsed as
 * JSON into a Notification; only ones with non-empty details reach the listeners, in the order
 * they were added. The last event id is kept in a storage file under a static lock so a later
 * connect can resume from it, and connect without an id reads that file.
 */
package com.selnoto.one.push;

import com.codename1.io.Log;
import com.codename1.system.NativeLookup;
import com.codename1.util.regex.StringReader;
import com.selnoto.host.agora.ObjectMapperProvider;
import com.selnoto.one.push.id.Subject;
import com.selnoto.one.push.listener.NotificationListener;
import com.selnoto.touchscreen.Storage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OkSseMonitor {
    private static final String filename = "pushMonitor.dat";
    private static final OkSseMonitor okSseMonitor = new OkSseMonitor();
    private static final Object lock = new Object();
    private static boolean connected = false;

    /**
     * Resolved once through NativeLookup when the singleton is built, so every call here goes to
     * the same native Monitor.
     */
    private final Monitor monitor = NativeLookup.create(Monitor.class);
    /**
     * A listener added twice is notified twice per message, and remove takes out only one entry.
     */
    private final List<NotificationListener> listeners = new ArrayList<>();

    private OkSseMonitor() {
    }

    public static OkSseMonitor getInstance() {
        return okSseMonitor;
    }

    public void addListener(NotificationListener listener) {
        listeners.add(listener);
    }

    public void removeListener(NotificationListener listener) {
        listeners.remove(listener);
    }

    public boolean isSupported() {
        return monitor.isSupported();
    }

    public synchronized void connect(String url, Subject subject, String token) {
        // Resumes from the stored id; if the file is missing or unreadable, null is passed and no
        // Last-Event-ID header is sent.
        connect(url, subject, token, getLastId());
    }

    public synchronized void connect(String url, Subject subject, String token, String lastEventId) {
        monitor.connect(url, subject.toString(), token, lastEventId);
    }

    public synchronized void disconnect() {
        monitor.disconnect();
    }

    public void onMessage(String json) {
        Notification notification = new Notification();
        try {
            notification.read(new MappingFactoryAdapter(),
                    ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(json)));
            // A notification with null or empty details is dropped without notice to any listener.
            if (notification.getDetails() != null &&
                    !notification.getDetails().isEmpty()) {
                for (NotificationListener listener : listeners) {
                    listener.onNotification(notification);
                }
            }
        } catch (Exception ex) {
            // Parse failures are logged and swallowed, so one bad message does not stop the stream
            // or reach the listeners.
            Log.p("Unable to parse MonitorNotification: " + json);
            Log.e(ex);
        }
    }

    public static String getLastId() {
        synchronized(lock) {
            try {
                // A missing or unreadable file, or any other exception here, yields null; a map
                // without lastId also yields null.
                Map map = Storage.restoreObject(Map.class,filename);
                return (String)map.get("lastId");
            } catch (Exception e) {
                return null;
            }
        }
    }

    public static void saveLastId(String lastId) throws IOException {
        synchronized(lock) {
            // A null id is ignored, leaving any earlier stored id in place; the date entry is
            // written but never read back here.
            if (lastId != null) {
                Map map = new HashMap();
                map.put("lastId", lastId);
                map.put("date", new Date());
                Storage.saveObject(map, filename);
            }
        }
    }
}
