/*
 * Tracks the calls on the phone lines in two maps, guarded together by the currentLines monitor:
 * currentLines keyed by line number and calls keyed by call id. Records arrive in read as a list,
 * and each goes through process. Process merges the record in through add and, only if something
 * changed, passes it to fireEvent, which subclasses implement. doTask runs under the TaskManager
 * name CallerIDHandler and ends any line older than ten minutes. Only a master with a
 * CallerIDDotCom registers for reads and starts that task, and listeners are notified through
 * fireChange.
 */
package com.selnoto.util;

import com.codename1.io.Log;
import com.selnoto.device.CallData;
import com.selnoto.device.CallerIDDotCom;
import com.selnoto.device.CallerIDReadListener;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

public abstract class CallerIDHandlerAdapter extends TaskManager implements CallerIDHandler, CallerIDReadListener {
    /**
     * Static, so init or setDebug on any handler switches debug for every instance.
     */
    protected static boolean debug;
    protected CallerIDDotCom callerID = null;

    protected boolean master = false;
    protected final Vector<CallerIdChangeListener> eventListeners = new Vector<CallerIdChangeListener>();
    /**
     * Maps line number to the call on that line. Its monitor also guards calls in doTask, add,
     * isInUse and the list accessors.
     */
    protected final TreeMap<Integer, CallData> currentLines = new TreeMap<Integer, CallData>();
    /**
     * Maps call id to the top-level call; entries are added and removed together with
     * currentLines.
     */
    protected final TreeMap<String, CallData> calls = new TreeMap<String, CallData>();

    public static void setDebug(boolean debug) {
        CallerIDHandlerAdapter.debug = debug;
    }
    
    public CallerIDHandlerAdapter() {
        
    }
    
    public CallerIDHandlerAdapter(CallerIDDotCom callerID) {
        this();
        this.callerID = callerID;
    }

    public boolean isDebug() {
        return debug;
    }

    public void addEventListener(CallerIdChangeListener listener) {
        eventListeners.addElement(listener);
    }

    public void removeEventListener(CallerIdChangeListener listener) {
        eventListeners.remove(listener);
    }

    public void removeEventListeners() {
        eventListeners.clear();
    }

    /**
     * Boolean.parseBoolean gives false for a missing key, so debug is off unless the value is
     * "true" in any letter case. A non-String value throws ClassCastException.
     */
    public void init(Map props) {
        debug = Boolean.parseBoolean((String)props.get("debug"));
    }

    @Override
    public void doTask() throws Exception {
        // The iterator's remove is used so entries can be dropped while walking the TreeMap;
        // removing through the map here would throw ConcurrentModificationException.
        synchronized (currentLines) {
            Iterator<CallData> iter = currentLines.values().iterator();
            while (iter.hasNext()) {
                CallData cd = iter.next();
                if (cd.getElapsed() > 600000) {
                    // 10 minutes
                    Log.p("********************** CALLER ID **********************");
                    Log.p("Removed call from currentLines. Line: " + cd.getLineNum());
                    Log.p("******************************************************");
                    // The call is marked "E" before it is fired so listeners see it as ended.
                    // fireEvent runs while the lock is still held.
                    cd.setStartEnd("E");
                    iter.remove();
                    calls.remove(cd.getId());
                    fireEvent(cd);
                }
            }
        }
    }

    public void start() {
        // A non-master handler, or one built without a CallerIDDotCom, neither receives reads nor
        // runs doTask.
        if (isMaster() && callerID != null) {
            CallerIDDotCom.addReadListener(this);
            super.start("CallerIDHandler");
        }
    }
    
    public void shutdown() {
        super.shutdown();
    }
    
    @Override
    public void read(EventObject evt) {
        // The payload is cast to a list of CallData without a check; any other payload type throws
        // ClassCastException.
        ArrayList<CallData> callDataList = (ArrayList<CallData>)evt.getData();
        for (CallData callData: callDataList) {
            process(callData);
        }
    }

    public void process(CallData callData) {
        boolean changed = add(callData);

        if (changed) {
            fireEvent(callData);
        }
    }

    protected boolean add(CallData callData) {
        boolean changed = false;
        synchronized (currentLines) {
            int lineNumber = callData.getLineNum();
            // A line of -1 means the record has no line yet. It is matched by id against each
            // line's call or that call's children, or by parentId against each line's call.
            if (lineNumber == -1) {
                // ouch, we do not have the line yet
                CallData match = null;
                CallData parent = null;
                // see if it is part of a call
                Iterator<CallData> iter = currentLines.values().iterator();
                while (iter.hasNext()) {
                    CallData cd = iter.next();
                    // it might be a child or a parent
                    if (cd.getId().equals(callData.getId())) {
                        match = cd;
                    }
                    if (callData.getParentId() != null && callData.getParentId().equals(cd.getId())) {
                        parent = cd;
                    }
                    // it might be a child
                    if (match == null) {
                        match = cd.getCallData(callData.getId());
                    }
                    // The loop stops at the first match. A parent found in the same pass is still
                    // kept, but the record is not attached to it.
                    if (match != null) {
                        // we already have it.
                        break;
                    }
                    // A child whose parent is on a line inherits the parent's line number and is
                    // attached to it. match becomes the record itself, so the branch below treats
                    // it as known.
                    if (parent != null) {
                        callData.setLineNum(parent.getLineNum());
                        parent.add(callData);
                        match = callData;
                    }
                }
                // With no match, only a top-level start record ("S" with no parentId) opens a
                // line. Anything else is dropped, and add returns false.
                if (match == null) {
                    // we do not have an associated call and it is the first line
                    if (callData.getParentId() == null && callData.getStartEnd().equals("S")) {
                        // check on the line number
                        int count = 1;
                        // Picks the lowest free line number from 1 up. The loop runs to size + 1,
                        // so a free number is always found. Example: with lines {1, 2, 4} in use
                        // it picks 3, and with {1, 2} it also picks 3.
                        while (count <= currentLines.size() + 1) {
                            if (currentLines.containsKey(count) == false) {
                                lineNumber = count;
                                break;
                            }
                            ++count;
                        }
                        callData.setLineNum(lineNumber);
                        currentLines.put(lineNumber, callData);
                        calls.put(callData.getId(), callData);
                        changed = true;
                    }
                } else {
                    lineNumber = match.getLineNum();
                    // Processed status spreads only from an unprocessed match to a processed
                    // record. The parent also takes the match's extension.
                    if (callData.isProcessed() && !match.isProcessed()) {
                        // mark the match, and its parent, as processed
                        match.setProcessed(true);

                        if (parent != null) {
                            parent.setProcessed(true);
                            parent.setExtension(match.getExtension());
                        }

                        changed = true;
                    }

                    // An ending child is detached from its parent. With no parent found, the whole
                    // entry for the match's line is removed, along with the match's id in calls.
                    if ("E".equals(callData.getStartEnd())) {
                        // we are ending
                        if (parent != null) {
                            parent.remove(match);
                        } else {
                            currentLines.remove(lineNumber);
                            calls.remove(match.getId());
                        }
                        changed = true;
                    }

                    // A phone of six characters or fewer marks the match outbound ("O") and counts
                    // as a change every time. Otherwise, an outbound parent takes the child's name
                    // and phone.
                    if (match.getPhone().length() <= 6) {
                        match.setInboundOutbound("O");
                        changed = true;
                    } else if (parent != null) {
                        if (parent.getInboundOutbound().equals("O")) {
                            parent.setName(match.getName());
                            parent.setPhone(match.getPhone());
                            changed = true;
                        }
                    }
                }
            } else { // we have this data
                // it matches data we have
                if (currentLines.remove(lineNumber) != null) {
                    changed = true;
                }
             
                // The line was cleared just above, so a record that is neither processed nor a
                // start (for example an "E") leaves the line empty. A processed or starting record
                // takes the line over.
                if (callData.isProcessed()) {
                    currentLines.put(lineNumber, callData);
                    calls.put(callData.getId(), callData);
                    changed = true;
                } else if ("S".equals(callData.getStartEnd())) {
                    currentLines.put(lineNumber, callData);
                    calls.put(callData.getId(), callData);
                    changed = true;
                 }
            }
        }
 
        return changed;
    }

    /**
     * Non-forced form; subclasses decide whether to send when force is false.
     */
    public void fireEvent(CallData callData) {
        fireEvent(callData, false);
    }
    
    public void fireChange() {
        // One event object is shared by all listeners, and each is called in turn on the caller's
        // thread, in the order they were added.
        CalledIdChangeEvent evt = new CalledIdChangeEvent();
        Enumeration<CallerIdChangeListener> i = eventListeners.elements();
        while (i.hasMoreElements()) {
            CallerIdChangeListener listener = i.nextElement();
            listener.fireChange(evt);
        }
    }

    public void setMaster(boolean value) {
        this.master = value;
    }


    public boolean isMaster() {
        return master;
    }

    public boolean isInUse(int value) {
        boolean inUse = false;
        synchronized (currentLines) {
            if (currentLines.get(value) != null) {
                inUse = true;
            }
        }
        return inUse;
    }

    public CallData getCallData(int value) {
        return currentLines.get(value);
    }

    /**
     * Returns a copy, so callers can iterate without holding the lock. CallData must be
     * Comparable, and calls that compare as equal collapse into one entry.
     */
    public TreeSet<CallData> getCurrentCallsList()  {
        synchronized (currentLines) {
            return new TreeSet<CallData>(currentLines.values());
        }
    }

    /**
     * Only currentLines is cleared; calls keeps its entries. Each record then passes through the
     * same merge rules as a live read, so some may be dropped or renumbered, and no events fire.
     */
    public void setCurrentCallList(TreeSet<CallData> value) {
        synchronized (currentLines) {
            currentLines.clear();
            Iterator<CallData> iter = value.iterator();
            while (iter.hasNext()) {
                add(iter.next());
            }
        }
    }

    public Vector getCurrentLines() {
        synchronized (currentLines) {
            // Taking the same monitor again inside getCurrentCallsList works because Java monitors
            // are reentrant.
            return new Vector<CallData>(getCurrentCallsList());
        }
    }

    /**
     * Returns 0 when no line is in use, otherwise the highest key. That can exceed the number of
     * busy lines when there are gaps: with lines {1, 4} it returns 4.
     */
    public int getMaxLineNumber() {
        int lineNum = 0;
        if (currentLines.isEmpty() == false) {
            lineNum = currentLines.lastKey();
        }
        return lineNum;
    }

    /**
     * As an inner class, the event uses the enclosing handler as its source.
     */
    public class CalledIdChangeEvent extends EventObject {
        public CalledIdChangeEvent() {
            super(CallerIDHandlerAdapter.this);
        }
    }

}
