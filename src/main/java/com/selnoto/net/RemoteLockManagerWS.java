/*
 * Repeatedly sends one RemoteLockManagerWSEvent through an event endpoint and records when
 * monitored event types arrive from it. start(key, event) sends the event once, pauses 500 ms,
 * then hands over to TaskManager, whose doTask resends it with a fresh date; shutdown clears the
 * event, so later doTask calls send nothing. Incoming messages are filtered by class name against
 * the monitored list and stored per class, keyed by the event object. This lets wasReceived ask
 * whether an equal event arrived recently. release detaches the listener that the constructor
 * registers.
 */
package com.selnoto.net;

import com.selnoto.event.EventClientEndPointProvider;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.util.TaskManager;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class RemoteLockManagerWS extends TaskManager implements EventMessageListener {

    protected EventClientEndPointProvider eventClientEndPointProvider = null;
    protected RemoteLockManagerWSEvent event = null;
    protected Vector monitoredRemoteLockEvents = new Vector();
    /**
     * Maps an event class name to a table from event object to its latest date. Equality uses only
     * the id, so a newer event with the same id replaces the older entry.
     */
    protected Hashtable<String, Hashtable<Object, Date>> lastEventDate = new Hashtable();

    public RemoteLockManagerWS(EventClientEndPointProvider client) {
        eventClientEndPointProvider = client;
        eventClientEndPointProvider.addEventMessageListener(this);
    }

    @Override
    public void fireEvent(EventMessage eventMessage) {
        // Only events whose exact runtime class name was registered through addMonitoredEvent are
        // recorded; a subclass instance is checked under its own name.
        if(eventMessage instanceof RemoteLockManagerWSEvent && monitoredRemoteLockEvents.contains(eventMessage.getClass().getName())) {
            Hashtable events = lastEventDate.get(eventMessage.getClass().getName());
            if(events == null){
                events = new Hashtable();
            }
            events.put(eventMessage, eventMessage.getDate());
            lastEventDate.put(eventMessage.getClass().getName(), events);
        }
    }

    public void addMonitoredEvent(String eventName){
        if(!monitoredRemoteLockEvents.contains(eventName)){
            monitoredRemoteLockEvents.addElement(eventName);
        }
    }

    public void removeMonitoredEvent(String eventName){
        monitoredRemoteLockEvents.remove(eventName);
        // Dropping the stored dates as well means that re-adding the name later starts from an
        // empty history.
        lastEventDate.remove(eventName);
    }

    public boolean wasReceived(String eventName, Object gameMove, long timeAgo) {
        Hashtable events = lastEventDate.get(eventName);
        // Example: with timeAgo 5000, the result is true only if the stored date is later than
        // five seconds before now. An unknown name or object gives false. The lookup uses equals
        // and hashCode, so a new event with the same id matches.
        Date date = events == null ? null : (Date)events.get(gameMove);
        return date == null ? false : System.currentTimeMillis() - timeAgo < date.getTime();
    }

    public void release(){
        eventClientEndPointProvider.removeEventMessageListener(this);
    }

    @Override
    public void doTask() throws Exception {
        sendMessage();
    }

    private void sendMessage() throws Exception{
        if(event != null) {
            event.setDate(new Date());
            eventClientEndPointProvider.sendMessage(event);
        }
    }

    @Override
    public void start(String key) {
        // Blocks the inherited entry point so the task never runs without an event to send.
        throw new RuntimeException("Use: public void start(String name, RemoteLockChangeEventObject event)");
    }

    public synchronized void start(String key, RemoteLockManagerWSEvent event) throws Exception{
        this.event = event;
        sendMessage();
        try {
            // An interrupt during the pause is swallowed and start continues.
            Thread.sleep(500);
        } catch (InterruptedException ex) {
        }
        super.start(key);
    }

    @Override
    public synchronized void shutdown(){
        // Clearing the event first turns any doTask that runs after this point into a no-op.
        event = null;
        super.shutdown();
    }

}
