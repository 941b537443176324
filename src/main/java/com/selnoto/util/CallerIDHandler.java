/*
 * Contract for a caller ID component that keeps the current calls indexed by line number and tells
 * registered CallerIdChangeListener instances when they change. It is configured through init with
 * a property map and driven by start, shutdown and doTask. It also defines the property key for
 * debug output and index constants for the fields of a call record.
 */
package com.selnoto.util;

import com.selnoto.device.CallData;

import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

public interface CallerIDHandler {

    void start();

    void shutdown();

    void fireChange();

    void process(CallData callData);

    void fireEvent(CallData callData);

    void fireEvent(CallData callData, boolean forceEvent);

    void removeEventListeners();
    
    boolean isMaster();

    void setMaster(boolean value);

    /**
     * Looks up the call currently on the given line number.
     */
    CallData getCallData(int lineNumber);

    TreeSet<CallData> getCurrentCallsList();

    void setCurrentCallList(TreeSet<CallData> currentCalls);

    Vector getCurrentLines();

    int getMaxLineNumber();

    /**
     * The value is a line number, and the answer is whether a call currently occupies it.
     */
    boolean isInUse(int value);

    boolean isDebug();

    void init(Map props);

    void addEventListener(CallerIdChangeListener listener);

    void removeEventListener(CallerIdChangeListener listener);

    void doTask() throws Exception;

    /**
     * Receives an EventObject, which resolves to com.selnoto.util.EventObject because
     * java.util.EventObject is not imported here.
     */
    public static interface CallerIdChangeListener {
        void fireChange(EventObject event);
    }

    /**
     * Key read from the map passed to init; CallerIDHandlerAdapter looks up the same literal
     * "debug".
     */
    public static final String PARAM_DEBUG = "debug";

    /**
     * Positions 0 to 12, one distinct index for each field of a call record.
     */
    public static final int ID = 0;
    public static final int LINE_NUMBER = 1;
    public static final int INBOUND_OUTBOUND = 2;
    public static final int START_END = 3;
    public static final int DURATION = 4;
    public static final int RING_TYPE = 5;
    public static final int CALL_DATE = 6;
    public static final int PHONE = 7;
    public static final int NAME = 8;
    public static final int NAME_MATCH = 9;
    public static final int PROCESSED = 10;
    public static final int PARENT_ID = 11;
    public static final int EXTENSION = 12;
}
