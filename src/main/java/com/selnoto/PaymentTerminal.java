/*
 * Holds a payment terminal's settings as string params and turns them into typed answers:
 * connection settings, feature flags and which device kinds share a batch. read replaces the param
 * set with the "params" map from storage, and write stores a copy of it only when it is non-empty.
 * addParam and removeParam mark the object updated only on a real change. Most query methods read
 * a param and parse it, treating a missing value as null or false. Per-terminal values live in a
 * Terminal's own params, under keys namespaced by this object's id.
 */
package com.selnoto;

import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.util.EventObject;
import com.selnoto.util.Params;
import com.selnoto.util.ParamsAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PaymentTerminal extends SerializableAdapter implements Params {

    /**
     * Store for all params; the methods below mostly pass straight through to it.
     */
    protected ParamsAdapter params = new ParamsAdapter();

    @SuppressWarnings("unchecked")
    public void read(MappingFactory mappingFactory, Map values) throws Exception {
        super.read(mappingFactory, values);

        // A missing "params" entry is read as an empty map, which makes the loops below drop every
        // param held now.
        Map map = (values.get("params") == null) ? new HashMap() : (Map)values.get("params");
        
        ArrayList<String> removeParams = new ArrayList<String>();
        // Each stored entry goes through addParam, so a value equal to the one already held does
        // not set updated.
        for(Map.Entry<String,String> entry : (Set<Map.Entry<String,String>>)map.entrySet()) {
            addParam(entry.getKey(), entry.getValue());
        }

        // Remove params that are no longer available
        for(String key : getParamKeySet()) {
           if (!map.containsKey(key)) {
               removeParams.add(key);
           }
        }

        // Keys are gathered first and removed in this second loop, so the loop over the key set
        // never removes from it.
        for(String key : removeParams) {
           removeParam(key);
        }
    }

    @SuppressWarnings("unchecked")
    public Map write(MappingFactory mappingFactory, boolean localSave) {
        Map result = super.write(mappingFactory, localSave);
        // An empty param set writes no "params" entry, and read treats that absence as empty, so
        // the round trip holds.
        if (getParamCount() > 0) {
            // A new HashMap is put so that later param changes do not alter the written map.
            result.put("params", new HashMap(getParams()));
        }
        return result;
    }

    public String getType() {
        return getParam("TYPE");
    }

    public String getIp() {
        return getParam("IP");
    }

    public Integer getPort() {
        // A missing value gives null; a value that is not a whole number makes Integer.valueOf
        // throw NumberFormatException.
        return (getParam("PORT") == null) ? null : Integer.valueOf(getParam("PORT"));
    }

    public Integer getConnectTimeout() {
        return (getParam("CONNECT_TIMEOUT") == null) ? null : Integer.valueOf(getParam("CONNECT_TIMEOUT"));
    }

    public Integer getReadTimeout() {
        return (getParam("READ_TIMEOUT") == null) ? null : Integer.valueOf(getParam("READ_TIMEOUT"));
    }
    
    public boolean isDebug() {
        return Boolean.parseBoolean(getParam("DEBUG"));
    }

    public boolean isMobile() {
        return Boolean.parseBoolean(getParam("MOBILE"));
    }

    public boolean isStandalone() {
        return !("com.selnoto.terminal.teamsable.TerminalClient".equals(getType()) || 
                    "com.valvaza.terminal.teamsable.TerminalClient".equals(getType()) ||
                    (("com.selnoto.terminal.pax.TerminalClient".equals(getType()) || "com.valvaza.terminal.pax.TerminalClient".equals(getType())) && 
                            (getIp().startsWith("127.0.0.") || getIp().equals("USB")))
                );
    }
    /**
     * Maps a Payment kind to its support flag; a kind without a case, or an absent flag, gives
     * false.
     */
    public boolean supports(int type) {
        boolean result = false;
        switch(type) {
            case Payment.PAYMENT_CREDIT:
                result = Boolean.parseBoolean(getParam("SUPPORTS_CREDIT"));
                break;
            case Payment.PAYMENT_DEBIT:
                result = Boolean.parseBoolean(getParam("SUPPORTS_DEBIT"));
                break;
            case Payment.PAYMENT_GIFT:
                result = Boolean.parseBoolean(getParam("SUPPORTS_GIFT"));
                break;
            case Payment.PAYMENT_CREDIT_AUTH_ONLY:
                result = Boolean.parseBoolean(getParam("SUPPORTS_AUTHORIZE"));
                break;
        }
        return result;
    }

    public boolean supportsTipAdjust() {
        return Boolean.parseBoolean(getParam("SUPPORTS_TIP_ADJUST"));
    }

    public boolean supportsGratuityAdjust() {
        String type = getType();
        // Any set type supports gratuity adjust except the two listed client types; a null type
        // does not.
        return (type != null) ? !(type.equals("com.selnoto.terminal.clover.TerminalClient") || 
                type.equals("com.valvaza.terminal.clover.TerminalClient")) : false;
    }

    public boolean supportsDisplayLineItem() {
        return Boolean.parseBoolean(getParam("SUPPORTS_DISPLAY_LINE_ITEM"));        
    }

    public boolean supportsPrint() {
        return Boolean.parseBoolean(getParam("SUPPORTS_PRINT"));        
    }

    public boolean supportsReprint() {
        return Boolean.parseBoolean(getParam("SUPPORTS_REPRINT"));        
    }

    public boolean supportsReprintLast() {
        return Boolean.parseBoolean(getParam("SUPPORTS_REPRINT_LAST"));        
    }
    
    public boolean supportsSignatureCapture() {
        return Boolean.parseBoolean(getParam("SUPPORTS_SIGNATURE_CAPTURE"));
    }

    public boolean supportsOpenDrawer() {
        return Boolean.parseBoolean(getParam("SUPPORTS_OPEN_DRAWER"));
    }

    public String getTerminalParam(Terminal terminal, String param) {
        return terminal.getParam(getTerminalParamKey(param));
    }

    public String addTerminalParam(Terminal terminal, String param, String value) {
        return terminal.addParam(getTerminalParamKey(param), value);
    }

    public String removeTerminalParam(Terminal terminal, String param) {
        return terminal.removeParam(getTerminalParamKey(param));
    }

    public String getTerminalParamKey(String param) {
        // Namespaces a key by this terminal's id so several payment terminals can keep values in
        // one Terminal; id 5 and param MODE give PAYMENT_TERMINAL_5_MODE.
        return "PAYMENT_TERMINAL_" + getId() + "_" + param;
    }

    // Params
    
    public String addParam(String key, String value) {
        // updated is set when the key was absent or held a different value; re-adding the same
        // value, such as PORT 9100 over 9100, leaves it as it was. The previous value is returned.
        String removed = params.addParam(key, value);
        if (removed == null || !removed.equals(value)) {
            updated = true;
        }
        return removed;
    }

    public String removeParam(String key) {
        String removed = params.removeParam(key);
        // Only an actual removal marks the terminal updated.
        if (removed != null) {
            updated = true;
        }
        return removed;
    }
    
    public Date getParamDateUpdated() { 
        return params.getParamDateUpdated(); 
    }
    
    public Set<String> getParamKeys() { 
        return params.getParamKeys(); 
    }
    
    public Set<String> getParamKeys(String like) { 
        return params.getParamKeys(like); 
    }
    
    public Set<String> getParamKeySet() { 
        return params.getParamKeySet(); 
    }

    public Set<String> getParamKeySet(String like) { 
        return params.getParamKeySet(like);
    }

    public String getParam(String key) { 
        return params.getParam(key); 
    }

    /**
     * Falls back to the store's param when this terminal has none, and gives null when there is no
     * store.
     */
    public String getParam(Store store, String key) {
        String result = getParam(key);
        if (result == null) {
            return (store == null) ? null : store.getParam(key);
        } else {
            return result;
        }
    }
    
    public void deleted(EventObject e) {
        // Events for other sources are ignored.
        if (e.getSource() == this) {
            // A Date payload is a soft delete: the record is stamped disabled and updated at that
            // date. Without one, the object is reset with id -1 and new timestamps.
            if (e.getData() != null && e.getData() instanceof Date) {
                disabled = (Date)e.getData();
                dateUpdated = (Date)e.getData();
            } else {            
                dateCreated = dateUpdated = new Date();
                id = -1;
            }
            // Cleared in both branches so that the deletion itself does not count as a change.
            updated = false;
        }
    }
    
    public boolean containsKey(String key) { 
        return params.containsKey(key); 
    }
    
    public boolean containsTransientKey(String name) { 
        return params.containsTransientKey(name); 
    }
    
    public boolean containsTransientValue(String value) { 
        return params.containsTransientValue(value); 
    }
    
    public boolean containsValue(String value) { 
        return params.containsValue(value); 
    }
    
    public boolean equalsParams(HashMap params) { 
        return this.params.equals(params); 
    }
    
    public int getParamCount() { 
        return params.getParamCount(); 
    }
    
    public int getParamCount(String like) { 
        return params.getParamCount(like); 
    }
    
    public HashMap<String, String> getParams() { 
        return params.getParams(); 
    }
    
    public int getTransientParamCount() { 
        return params.getTransientParamCount(); 
    }
    
    public int getTransientParamCount(String like) { 
        return params.getTransientParamCount(like); 
    }
    
    public boolean removeAllParams() { 
        return params.removeAllParams(); 
    }
    
    public void setParamDateUpdated(Date paramDateUpdated) { 
        params.setParamDateUpdated(paramDateUpdated); 
    }
    
    public void setParams(HashMap<String, String> params) { 
        this.params.setParams(params); 
    }
    
    public void setTransientParamDateUpdated(Date transientParamDateUpdated) { 
        params.setTransientParamDateUpdated(transientParamDateUpdated); 
    }
    
    public String addTransientParam(String key, String value) { 
        return params.addTransientParam(key, value); 
    }
    
    public String getTransientParam(String name) { 
        return params.getTransientParam(name);
    }
    
    public Date getTransientParamDateUpdated() { 
        return params.getTransientParamDateUpdated();
    }
    
    public Set<String> getTransientParamKeys() { 
        return params.getTransientParamKeys();
    }
    
    public Set<String> getTransientParamKeys(String like) { 
        return params.getTransientParamKeys(like); 
    }
    
    public String removeTransientParam(String name) { 
        return params.removeTransientParam(name); 
    }
    
    public String addBooleanParam(String key, boolean val) { 
        // False is stored by removing the key, so an absent key and false read the same in
        // getBooleanParam.
        return val ? addParam(key, "true") : removeParam(key); 
    }
    
    public boolean getBooleanParam(String key) { 
        return Boolean.parseBoolean(getParam(key)); 
    }

    // Shared Batch

    public boolean hasSharedBatch(PaymentTerminal terminal) {
        // Two terminals share a batch only if both are of a shared-batch type and that type is the
        // same.
        return hasSharedBatch() && terminal.hasSharedBatch() && getType().equals(terminal.getType());
    }

    public boolean hasSharedBatch() {
    	// Only the two listed client types share a batch; a null type does not.
    	return getType() != null && (getType().equals("com.selnoto.terminal.datacap.dcdirect.TerminalClient") ||
    				getType().equals("com.valvaza.terminal.datacap.dcdirect.TerminalClient"));
    }

    public String getSharedBatchName() {
    	// Returns a fixed batch name for shared-batch terminals and null otherwise; the type check
    	// repeats the one in hasSharedBatch.
    	return (hasSharedBatch() && (getType().equals("com.selnoto.terminal.datacap.dcdirect.TerminalClient") ||
    				getType().equals("com.valvaza.terminal.datacap.dcdirect.TerminalClient"))) ? "DCDirect" : null;
    }

}
