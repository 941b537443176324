/*
 * Routes store-level requests on the first path token to open state, batch status, a ping, login
 * checks, time and refresh sync, or a full data pull. The sync path is built from getData and
 * getCurrentTime, both of which return a DataResponse stamped with the store's update date, the
 * current time and minimumVersion. Terminal refresh times cross the wire as elapsed values:
 * getDataInput turns them into elapsed values and getCurrentTime turns them back into times before
 * recording them on the store. Any request that matches no branch falls through to a null return.
 */
package com.selnoto.touchscreen.rest.internal;

import com.selnoto.MappingFactoryAdapter;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappableBoolean;
import com.selnoto.db.MappingFactory;
import com.selnoto.event.RequestEventMessage;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.rest.internal.DataResponse;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.util.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class StoreRest extends com.selnoto.rest.internal.StoreRest {
    /**
     * Shared by every caller and copied into each DataResponse built by getData and
     * getCurrentTime; it stays null until something assigns it.
     */
    public static String minimumVersion;
    
    public static ResponseEventMessage handleRequest(Store store, Terminal terminal, RequestEventMessage message, StringTokenizer st) throws Exception  {
        if (st.hasMoreElements()) {
            String type = st.nextToken(); 
            // Each case requires a particular HTTP method, and status and currentTime also require
            // that no token follows; a mismatch breaks out of the switch and returns null.
            switch (type) {
                case "isOpen": 
                    if (message.isGet()) {
                        return Application.generateResponseMessage(message, new MappableBoolean(store.isOpen()));
                    }
                    break;
                case "status": 
                    if (!st.hasMoreElements() && message.isGet()) {
                        return Application.generateResponseMessage(message, getStatus(store));
                    }
                    break;
                case "ping": 
                    if (message.isGet()) {
                        return Application.generateResponseMessage(message);
                    }
                    break;
                case "currentTime": 
                    // The instanceof test also fails on null, so the separate null check does not
                    // change the outcome.
                    if (!st.hasMoreElements() && message.isPut() && message.getMappable() != null && message.getMappable() instanceof GetDataInput) {
                        return Application.generateResponseMessage(message, getCurrentTime(store, (GetDataInput)message.getMappable()));
                    }
                    break;
                case "loggedIn": 
                    if (message.isGet()) {
                        // With an id token the answer is true only when a user is logged in and
                        // that user's id matches, for example a logged-in user 7 with token 7;
                        // without a token it only reports whether anyone is logged in.
                        if (st.hasMoreTokens()) {
                            return Application.generateResponseMessage(message, new MappableBoolean(Manager.getUser() != null && Manager.getUser().getId() == Long.parseLong(st.nextToken())));
                        } else {
                            return Application.generateResponseMessage(message, new MappableBoolean(Manager.getUser() != null));
                        }
                    }
                    break;
                default: 
                    // Every other first token is treated as a data pull; the token itself is
                    // consumed but not otherwise used, so any unrecognised word on a PUT with
                    // GetDataInput reaches getData.
                    if (message.isPut() && message.getMappable() != null && message.getMappable() instanceof GetDataInput) {
                        return Application.generateResponseMessage(message, getData(store, (GetDataInput)message.getMappable()));
                    }
                    break;
            }
        }
        return null;
    }
    
    /**
     * Builds the input that getData and getCurrentTime read, taking the store's update date and
     * each terminal's last refresh converted by DateUtils.getElapsed and keyed by terminal id.
     */
    public GetDataInput getDataInput(Store store) {
        GetDataInput input = new GetDataInput();
        input.setDateUpdated(store.getStoreDateUpdated());
        for (Map.Entry<Terminal, Long> entry : store.getTerminalLastRefreshed().entrySet()) { 
            input.addTerminalLastRefreshed(entry.getKey().getId(), DateUtils.getElapsed(entry.getValue()));   
        }
        return input;
    }

    public static DataResponse getData(Store store, GetDataInput data) throws Exception {
        DataResponse output = new DataResponse();
        StoreRest storeRest = new StoreRest();
        // Data is sent only when the store changed strictly after the caller's date: with both
        // dates at 1000 ms the list is empty, and at store 1500 against caller 1000 the full data
        // comes from the inherited instance getData, which is why a StoreRest instance is created.
        output.setData(store.getStoreDateUpdated().getTime() > data.getDateUpdated().getTime() ? storeRest.getData(store, store, data) : new ArrayList<Map>());
        output.setDateUpdated(store.getStoreDateUpdated());
        output.setCurrentTime(new Date());
        output.setMinimumVersion(minimumVersion);
        return output;
    }
    
    /**
     * Despite the name, this also records each reported terminal refresh on the store before
     * answering.
     */
    public static DataResponse getCurrentTime(Store store, GetDataInput data) throws Exception {
        DataResponse output = new DataResponse();
        ArrayList<Map> dataArray = new ArrayList<Map>();
        
        if (data.getTerminalLastRefreshed() != null) {
            for (Map.Entry<Long, Long> entry : data.getTerminalLastRefreshed().entrySet()) {
                Terminal terminal = (Terminal) store.getTerminal(entry.getKey());
                long elapsed = entry.getValue();
                // Ids that match no terminal in this store are skipped silently, so an unknown id
                // does not make the request fail.
                if (terminal != null) {
                    store.refreshed(terminal, DateUtils.getDateFromElapsed(elapsed) .getTime());
                }
            }
        }
        
        Long lastSuccessfulConnectToServer = Manager.getLastSuccessfulConnectToServer();
        // The list holds one map with the elapsed value as a string when a last successful
        // connection is known, and is empty otherwise.
        if (lastSuccessfulConnectToServer != null) {
            Map map = new HashMap();
            map.put("lastSuccessfulConnectToServerElapsed", Long.toString(DateUtils.getElapsed(lastSuccessfulConnectToServer)));
            dataArray.add(map);
        }
        output.setData(dataArray);
        output.setDateUpdated(store.getStoreDateUpdated());
        output.setCurrentTime(new Date());
        output.setMinimumVersion(minimumVersion);
        
        return output;
    }
    
    public static StoreStatus getStatus(Store store) throws Exception {
        StoreStatus output = new StoreStatus();
        output.setBatchId(store.getBatchId());
        // The user and terminal are reduced to their ids, and an absent one becomes null.
        output.setLocalOpenedBy(store.getLocalOpenedBy() == null ? null : store.getLocalOpenedBy().getId());
        output.setLocalOpenedOn(store.getLocalOpenedOn());
        output.setLocalOpenedFrom(store.getLocalOpenedFrom() != null ? store.getLocalOpenedFrom().getId() : null);
        return output;
    }
    
    @Override
    public MappingFactoryAdapter getMappingFactoryAdapter(com.selnoto.Store store) {
        // Any store passed here must be the touchscreen Store, otherwise the cast throws
        // ClassCastException; the one object fills all three adapter arguments.
        Store s = (Store) store;
        return new MappingFactoryAdapter(s, s, s);
    }
    
    /**
     * Carries the batch id and who opened the store locally, when, and from which terminal, as
     * ids; read and write must use the same keys for a round trip to restore every field.
     */
    public static class StoreStatus extends MappableAdapter {
        protected long batchId;
        protected Long localOpenedBy;
        protected Long localOpenedFrom;
        protected Date localOpenedOn;

        @Override
        public void read(MappingFactory mf, Map map) throws Exception {
            super.read(mf, map);
            setBatchId(mf.getLong(map, "batchId"));
            setLocalOpenedBy(mf.getLong(map, "localOpenedBy"));
            setLocalOpenedOn(mf.getDate(map, "localOpenedOn"));
            setLocalOpenedFrom(mf.getLong(map, "localOpenedFrom"));
        }
        
        @Override
        public Map write(MappingFactory mf, boolean embedded) {
            Map map = super.write(mf, embedded);
            mf.put(map, "batchId", getBatchId());
            mf.put(map, "localOpenedBy", getLocalOpenedBy());
            mf.put(map, "localOpenedOn", getLocalOpenedOn());
            mf.put(map, "localOpenedFrom", getLocalOpenedFrom());
            return map;                        
        }

        public long getBatchId() {
            return batchId;
        }

        public void setBatchId(long batchId) {
            this.batchId = batchId;
        }

        public Long getLocalOpenedBy() {
            return localOpenedBy;
        }

        public void setLocalOpenedBy(Long localOpenedBy) {
            this.localOpenedBy = localOpenedBy;
        }

        public Date getLocalOpenedOn() {
            return localOpenedOn;
        }

        public void setLocalOpenedOn(Date localOpenedOn) {
            this.localOpenedOn = localOpenedOn;
        }

        public Long getLocalOpenedFrom() {
            return localOpenedFrom;
        }

        public void setLocalOpenedFrom(Long localOpenedFrom) {
            this.localOpenedFrom = localOpenedFrom;
        }        
    }
}
