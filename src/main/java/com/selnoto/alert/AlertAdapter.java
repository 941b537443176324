/*
 * Base for the alert types: it holds recipients, an optional user, an activation code and a
 * per-alert table of string params, and converts them to and from a map through read and write.
 * Subject and body templates are found under keys built from the concrete class's simple name.
 * They are looked up first in the alert's own params, then in the AlertSystemParams given to the
 * constructor, with US as the fallback language. The setters, addParam and removeParam set the
 * inherited updated flag only on a real change, and getDateUpdated reports the later of this
 * object's and the system params' dates.
 */
package com.selnoto.alert;

import com.selnoto.User;
import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.util.Params;
import com.selnoto.util.ParamsAdapter;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public abstract class AlertAdapter extends SerializableAdapter implements Alert, Params {
    /**
     * One generator shared by every alert instance.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Per-alert settings and templates; getSubject and getBody check here before
     * alertSystemParams, so an entry here overrides a shared one with the same key.
     */
    protected ParamsAdapter params = new ParamsAdapter();
    protected User user = null;
    protected String to = null;
    protected String cc = null;
    protected String bcc = null;
    protected String sms = null;
    protected String activationCode = null;

    /**
     * Kept by reference, not copied, so alerts built with the same instance share its entries;
     * getSubject, getBody, write and getDateUpdated allow it to be null, but read needs it
     * non-null.
     */
    protected AlertSystemParams alertSystemParams;

    public AlertAdapter(AlertSystemParams alertSystemParams) {
        super();

        this.alertSystemParams = alertSystemParams;
    }

    public void read(MappingFactory mappingFactory, Map map) throws Exception {
        super.read(mappingFactory, map);

        // A missing user entry clears the user; otherwise the stored id and the map's @url are
        // used to fetch the User through the mapping factory.
        setUser(map.get("user") == null ? null : mappingFactory.get(User.class, mappingFactory.getLong(map, "user").longValue(), mappingFactory.getString(map, "@url")));

        setTo((String) map.get("to"));
        setCc((String) map.get("cc"));
        setBcc((String) map.get("bcc"));
        setSms((String) map.get("sms"));
        setActivationCode((String) map.get("activationCode"));
        // A missing params entry counts as empty, which removes every existing param below; keys
        // and values must be strings or the casts fail.
        Map paramsMap = map.get("params") == null ? new HashMap() : (Map) map.get("params");
        ArrayList keys = new ArrayList();
        for(Iterator i = paramsMap.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            addParam((String) entry.getKey(), (String) entry.getValue());
        }
        // Keys absent from the map are collected first and removed after the loop, so the set is
        // not changed while being iterated; params {a=1,b=2} read with {a=3} end as {a=3}.
        for(Iterator i = getParamKeySet().iterator(); i.hasNext();) {
            String key = (String) i.next();
            if(!paramsMap.containsKey(key)) {
                keys.add(key);
            }
        }
        for(Iterator i = keys.iterator(); i.hasNext();) {
            removeParam((String) i.next());
        }

        // Same mirroring for the system params, done in place on the constructor's instance, so
        // anything else holding it sees the new contents; as write drops other alert types'
        // template keys, reading its output back removes them here too.
        Map alertSystemParamsMap = map.get("alertSystemParams") == null ? new HashMap() : (Map) map.get("alertSystemParams");
        // The list still holds the param keys removed above and must be emptied before reuse.
        keys.clear();
        for(Iterator i = alertSystemParamsMap.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            alertSystemParams.addParam((String) entry.getKey(), ((String) entry.getValue()).toString());
        }
        for(Enumeration e = alertSystemParams.getParamKeys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            if(!alertSystemParamsMap.containsKey(key)) {
                keys.add(key);
            }
        }
        for(Iterator i = keys.iterator(); i.hasNext();) {
            alertSystemParams.removeParam((String) i.next());
        }
    }

    public Map write(MappingFactory mappingFactory, boolean extended) {
        Map map = super.write(mappingFactory, extended);

        // Null fields are left out, and read then sets them back to null.
        if(getUser() != null) {
            mappingFactory.put(map, "user", getUser().getId());
        }

        if(getTo() != null) {
            mappingFactory.put(map, "to", getTo());
        }

        if(getCc() != null) {
            mappingFactory.put(map, "cc", getCc());
        }

        if(getBcc() != null) {
            mappingFactory.put(map, "bcc", getBcc());
        }

        if(getSms() != null) {
            mappingFactory.put(map, "sms", getSms());
        }

        if(getActivationCode() != null) {
            mappingFactory.put(map, "activationCode", getActivationCode());
        }

        if(getParamCount() > 0) {
            map.put("params", new HashMap(getParams()));
        }

        // Writes keys without .SUBJECT_ or .BODY_, plus template keys starting with this class's
        // name; for AlertStoreClosed, AlertStoreClosed.BODY_US is kept and
        // AlertStoreOpened.BODY_US is dropped.
        if(alertSystemParams != null && !alertSystemParams.params.isEmpty()) {
            HashMap alertSystemParamsMap = new HashMap();
            map.put("alertSystemParams", alertSystemParamsMap);
            Enumeration e = alertSystemParams.getParamKeys();
            while(e.hasMoreElements()) {
                String key = (String) e.nextElement();
                boolean subject = key.indexOf(".SUBJECT_") != -1;
                boolean body = key.indexOf(".BODY_") != -1;
                if((!subject && !body) || key.startsWith(getClass().getSimpleName())) {
                    alertSystemParamsMap.put(key, alertSystemParams.getParam(key));
                }
            }
        }

        return map;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        // Null-safe inequality test, so assigning an equal user leaves updated unchanged; the
        // other setters use the same test.
        if(user == null && this.user != null || (this.user == null && user != null) || (this.user != null && user != null && !this.user.equals(user))) {
            this.user = user;
            updated = true;
        }
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        if(to == null && this.to != null || (this.to == null && to != null) || (this.to != null && to != null && !this.to.equals(to))) {
            this.to = to;
            updated = true;
        }
    }

    public String getCc() {
        return cc;
    }

    public void setCc(String cc) {
        if(cc == null && this.cc != null || (this.cc == null && cc != null) || (this.cc != null && cc != null && !this.cc.equals(cc))) {
            this.cc = cc;
            updated = true;
        }
    }

    public String getBcc() {
        return bcc;
    }

    public void setBcc(String bcc) {
        if(bcc == null && this.bcc != null || (this.bcc == null && bcc != null) || (this.bcc != null && bcc != null && !this.bcc.equals(bcc))) {
            this.bcc = bcc;
            updated = true;
        }
    }

    public String getSms() {
        return sms;
    }

    public void setSms(String sms) {
        if(sms == null && this.sms != null || (this.sms == null && sms != null) || (this.sms != null && sms != null && !this.sms.equals(sms))) {
            this.sms = sms;
            updated = true;
        }
    }

    /**
     * Tries this alert's params for lang, the system params for lang, then both for US, returning
     * null if none match; AlertStoreClosed with FR and sms true tries
     * AlertStoreClosed.SUBJECT_SMS_FR, then AlertStoreClosed.SUBJECT_SMS_US.
     */
    public String getSubject(String lang, boolean sms) {
        String result = getParam(getClass().getSimpleName() + ".SUBJECT_" + (sms ? "SMS_" : "") + lang);
        if(result == null && alertSystemParams != null) {
            result = alertSystemParams.getParam(getClass().getSimpleName() + ".SUBJECT_" + (sms ? "SMS_" : "") + lang);
        }
        if(result == null) {
            result = getParam(getClass().getSimpleName() + ".SUBJECT_" + (sms ? "SMS_" : "") + "US");
        }
        if(result == null && alertSystemParams != null) {
            result = alertSystemParams.getParam(getClass().getSimpleName() + ".SUBJECT_" + (sms ? "SMS_" : "") + "US");
        }
        return result;
    }

    /**
     * Same four-step lookup as getSubject, with .BODY_ in place of .SUBJECT_.
     */
    public String getBody(String lang, boolean sms) {
        String result = getParam(getClass().getSimpleName() + ".BODY_" + (sms ? "SMS_" : "") + lang);
        if(result == null && alertSystemParams != null) {
            result = alertSystemParams.getParam(getClass().getSimpleName() + ".BODY_" + (sms ? "SMS_" : "") + lang);
        }
        if(result == null) {
            result = getParam(getClass().getSimpleName() + ".BODY_" + (sms ? "SMS_" : "") + "US");
        }
        if(result == null && alertSystemParams != null) {
            result = alertSystemParams.getParam(getClass().getSimpleName() + ".BODY_" + (sms ? "SMS_" : "") + "US");
        }
        return result;
    }

    public String addParam(String key, String value) {
        String result = params.addParam(key, value);
        // The updated flag stays as it was only when the returned value already equals the new
        // one.
        if(result == null || !result.equals(value)) {
            updated = true;
        }
        return result;
    }

    public String removeParam(String key) {
        String result = params.removeParam(key);
        // Only a removal that returns a value counts as a change.
        if(result != null) {
            updated = true;
        }
        return result;
    }

    public Set<String> getParamKeys() {
        return params.getParamKeys();
    }

    public Set<String> getParamKeys(String prefix) {
        return params.getParamKeys(prefix);
    }

    public Set<String> getParamKeySet() {
        return params.getParamKeySet();
    }

    public Set<String> getParamKeySet(String prefix) {
        return params.getParamKeySet(prefix);
    }

    public String getParam(String key) {
        return params.getParam(key);
    }

    /**
     * Masking clears the sign bit, giving 0 to 9223372036854775807; a draw of -5 becomes
     * 9223372036854775803.
     */
    public String generateActivationCode() {
        // non-negative random number, not guessable from the time of creation
        activationCode = Long.toString(RANDOM.nextLong() & Long.MAX_VALUE);
        return activationCode;
    }

    public String getActivationCode() {
        return activationCode;
    }

    public void setActivationCode(String activationCode) {
        if((activationCode == null && this.activationCode != null) || (this.activationCode == null && activationCode != null) || (this.activationCode != null && activationCode != null && !this.activationCode.equals(activationCode))) {
            this.activationCode = activationCode;
            updated = true;
        }
    }

    public Date getDateUpdated() {
        // The later date wins and a tie keeps this object's own; with its own date at 1000 ms and
        // the system date at 2000 ms, the system date is returned.
        if(alertSystemParams == null || alertSystemParams.getDateUpdated().getTime() <= super.getDateUpdated().getTime()) {
            return super.getDateUpdated();
        } else {
            return alertSystemParams.getDateUpdated();
        }
    }

    public AlertSystemParams getAlertSystemParams() {
        return alertSystemParams;
    }

    /**
     * Replaces every %key% in the text by the value of that key.
     */
    protected String getString(String system, Hashtable<String, String> keys) {
        // Null text returns null; the skip of key.length() + 2 covers both percent signs, so
        // %store% closed with store=North gives North closed; keys come in Hashtable order, which
        // is undefined.
        if(system != null) {
            for(Enumeration e = keys.keys(); e.hasMoreElements(); ) {
                String key = (String) e.nextElement();
                String value = (String) keys.get(key);
                int i = system.indexOf("%" + key + "%");
                while(i != -1) {
                    system = system.substring(0, i) + value + system.substring(i + key.length() + 2);
                    i = system.indexOf("%" + key + "%");
                }
            }
        }
        return system;
    }

    public boolean isEmailAddressAvailable() {
        // Empty strings count as absent; any one of the three fields is enough.
        return (getTo() != null && getTo().length() != 0) ||
            (getCc() != null && getCc().length() != 0) ||
            (getBcc() != null && getBcc().length() != 0);
    }

    public boolean isSmsAvailable() {
        return getSms() != null && getSms().length() != 0;
    }

    public boolean containsKey(String key) {
        return params.containsKey(key);
    }

    public boolean containsTransientKey(String key) {
        return params.containsTransientKey(key);
    }

    public boolean containsTransientValue(String value) {
        return params.containsTransientValue(value);
    }

    public boolean containsValue(String value) {
        return params.containsValue(value);
    }

    public boolean equalsParams(HashMap map) {
        return params.equals(map);
    }

    public int getParamCount() {
        return params.getParamCount();
    }

    public int getParamCount(String prefix) {
        return params.getParamCount(prefix);
    }

    public HashMap<String, String> getParams() {
        return params.getParams();
    }

    public int getTransientParamCount() {
        return params.getTransientParamCount();
    }

    public int getTransientParamCount(String prefix) {
        return params.getTransientParamCount(prefix);
    }

    /**
     * Like setParams and the transient methods, this goes straight to params and leaves updated
     * unchanged.
     */
    public boolean removeAllParams() {
        return params.removeAllParams();
    }

    public void setParamDateUpdated(Date paramDateUpdated) {
        params.setParamDateUpdated(paramDateUpdated);
    }

    public void setParams(HashMap<String, String> hashMap) {
        params.setParams(hashMap);
    }

    public void setTransientParamDateUpdated(Date transientParamDateUpdated) {
        params.setTransientParamDateUpdated(transientParamDateUpdated);
    }

    public String addTransientParam(String key, String value) {
        return params.addTransientParam(key, value);
    }

    public Date getParamDateUpdated() {
        return params.getParamDateUpdated();
    }

    public String getTransientParam(String key) {
        return params.getTransientParam(key);
    }

    public Date getTransientParamDateUpdated() {
        return params.getTransientParamDateUpdated();
    }

    public Set<String> getTransientParamKeys() {
        return params.getTransientParamKeys();
    }

    public Set<String> getTransientParamKeys(String prefix) {
        return params.getTransientParamKeys(prefix);
    }

    public String removeTransientParam(String key) {
        return params.removeTransientParam(key);
    }
    
    /**
     * False removes the key rather than storing false, so absent and false read alike.
     */
    public String addBooleanParam(String key, boolean value) {
        if(value){
         return addParam(key, "true");
        }
        return removeParam(key);
    }

    /**
     * Returns true if the param stored under the key is "true", else false
     *
     * @param key key by which you can recover the param
     * @return boolean
     */
    public boolean getBooleanParam(String key) {
        // if the key does not exist the Boolean.parseBoolean will return false
        return Boolean.parseBoolean(getParam(key));
    }
}
