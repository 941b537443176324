/*
 * Base MappingFactory that fixes how values are encoded: numbers become decimal text, dates become
 * formatted text, and booleans stay Boolean objects, while a null object or a primitive false
 * removes the key. The typed getters reverse this, accepting either the text form or an already
 * typed value. create turns an @class name into a new object and then lets it fill itself through
 * read with this factory, so nested reads reuse the same encoding rules. Fetching by id or part
 * number is left to subclasses, and delete does nothing unless a subclass overrides it.
 */
package com.selnoto.db;

import com.codename1.io.Log;
import com.codename1.system.NativeLookup;
import com.selnoto.device.BarCodeFormatter;
import com.selnoto.device.CallData;
import com.selnoto.device.CardData;
import com.selnoto.event.ConnectEvent;
import com.selnoto.event.DisableTerminalEvent;
import com.selnoto.event.DisconnectEvent;
import com.selnoto.event.DiscoveryEvent;
import com.selnoto.event.EventMessage;
import com.selnoto.event.File;
import com.selnoto.event.RequestEventMessage;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.event.UIConnectEvent;
import com.selnoto.event.UIEventMessage;
import com.selnoto.event.UIRequestEventMessage;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.event.UndeliverableEvent;
import com.selnoto.host.Batch;
import com.selnoto.host.Host;
import com.selnoto.host.Merchant;
import com.selnoto.host.PaymentCardData;
import com.selnoto.host.PaymentCardDataResponse;
import com.selnoto.host.PaymentHandlerAdapter;
import com.selnoto.host.PublicKey;
import com.selnoto.host.Signature;
import com.selnoto.net.HeartBeatEchoEvent;
import com.selnoto.net.HeartBeatEvent;
import com.selnoto.net.MasterNegotiationEvent;
import com.selnoto.net.RemoteLockManagerWSEvent;
import com.selnoto.one.util.DateFormatter;
import com.selnoto.ordyximpl.SimpleDateFormat;
import com.selnoto.util.CallerIDHandlerWS;
import com.selnoto.util.CustomMeasurementUnit;
import com.selnoto.util.Length;
import com.selnoto.util.Part;
import com.selnoto.util.Status;
import com.selnoto.util.Volume;
import com.selnoto.util.Weight;

import java.util.Date;
import java.util.Map;

public abstract class MappingFactoryAdapter implements MappingFactory {

    /**
     * Native date formatter obtained through Codename One's NativeLookup; getDate and put(Date)
     * use it only when isSupported() reports true, and use dateFormatter otherwise.
     */
    private final DateFormatter nativeFormatter = NativeLookup.create(DateFormatter.class);
    /**
     * Fallback format used when the native formatter is unsupported; getDate turns a trailing Z
     * into -0000 before parsing text with it.
     */
    protected final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    /**
     * Starts as true and is only read and changed through limitToMainMappable() and its setter.
     */
    protected boolean limitToMainMappable = true;

    @Override
    public <T> T create(Class<T> clazz, Map data) throws Exception {
        Object obj = null;
        // The map must carry @class, because a switch on a null String throws
        // NullPointerException; matching uses equals, so letter case must agree exactly.
        switch ((String)data.get("@class")) {
            case "com.torberix.host.Host":
            case "com.selnoto.host.Host":
                obj = new Host();
                break;
            case "com.torberix.host.Batch":
            case "com.selnoto.host.Batch":
                obj = new Batch();
                break;
            case "com.torberix.db.MappableBoolean":
            case "com.selnoto.db.MappableBoolean": {
                    // The false default is discarded because MappableBoolean.read swaps in the
                    // data map as a whole.
                    obj = new MappableBoolean(false);
                }
                break;
            case "com.torberix.db.MappableDate":
            case "com.selnoto.db.MappableDate": {
                    // The current date is overwritten in the same way when read adopts the data
                    // map.
                    obj = new MappableDate(new Date());
                }
                break;
            case "com.torberix.db.MappableList":
            case "com.selnoto.db.MappableList": {
                    // The null list is replaced by the map's "root" entry during read.
                    obj = new MappableList(null);
                }
                break;
            case "com.torberix.event.UIResponseEventMessage":
            case "com.selnoto.event.UIResponseEventMessage":
                obj = new UIResponseEventMessage();
                break;
            case "com.torberix.event.UIRequestEventMessage":
            case "com.selnoto.event.UIRequestEventMessage":
                obj = new UIRequestEventMessage();
                break;
            case "com.torberix.net.HeartBeatEchoEvent":
            case "com.selnoto.net.HeartBeatEchoEvent":
                obj = new HeartBeatEchoEvent();
                break;
            case "com.torberix.event.DisableTerminalEvent":
            case "com.selnoto.event.DisableTerminalEvent":
                obj = new DisableTerminalEvent();
                break;
            case "com.torberix.host.Signature":
            case "com.selnoto.host.Signature":
                obj = new Signature();
                break;
            // Nested classes are accepted both in dotted form and with the $ that
            // getClass().getName() produces for nested classes.
            case "com.torberix.host.PaymentHandlerAdapter.ParentGroupItem":
            case "com.selnoto.host.PaymentHandlerAdapter.ParentGroupItem":
            case "com.torberix.host.PaymentHandlerAdapter$ParentGroupItem":
            case "com.selnoto.host.PaymentHandlerAdapter$ParentGroupItem":
                obj = new PaymentHandlerAdapter.ParentGroupItem();
                break;
            case "com.torberix.event.UndeliverableEvent":
            case "com.selnoto.event.UndeliverableEvent":
                obj = new UndeliverableEvent();
                break;
            case "com.torberix.host.PaymentCardDataResponse":
            case "com.selnoto.host.PaymentCardDataResponse":
                obj = new PaymentCardDataResponse();
                break;
            case "com.torberix.event.UIEventMessage":
            case "com.selnoto.event.UIEventMessage":
                obj = new UIEventMessage();
                break;
            case "com.torberix.util.Length":
            case "com.selnoto.util.Length":
                obj = new Length();
                break;
            case "com.torberix.event.DiscoveryEvent":
            case "com.selnoto.event.DiscoveryEvent":
                obj = new DiscoveryEvent();
                break;
            case "com.torberix.host.PaymentCardData":
            case "com.selnoto.host.PaymentCardData":
                obj = new PaymentCardData();
                break;
            case "com.torberix.event.UIConnectEvent":
            case "com.selnoto.event.UIConnectEvent":
                obj = new UIConnectEvent();
                break;
            case "com.torberix.net.RemoteLockManagerWSEvent":
            case "com.selnoto.net.RemoteLockManagerWSEvent": {
                // This type takes its id at construction, so the id is read from the map first
                // through getLong, which yields null when the key is missing.
                Long lid = getLong(data, "id");
                obj = new RemoteLockManagerWSEvent(lid);
            }
            break;
            case "com.torberix.host.PublicKey":
            case "com.selnoto.host.PublicKey":
                obj = new PublicKey();
                break;
            case "com.torberix.util.Status":
            case "com.selnoto.util.Status":
                obj = new Status();
                break;
            case "com.torberix.event.File":
            case "com.selnoto.event.File":
                obj = new File();
                break;
            case "com.torberix.util.Volume":
            case "com.selnoto.util.Volume":
                obj = new Volume();
                break;
            case "com.torberix.util.Weight":
            case "com.selnoto.util.Weight":
                obj = new Weight();
                break;
            case "com.torberix.device.BarCodeFormatter":
            case "com.selnoto.device.BarCodeFormatter":
                obj = new BarCodeFormatter();
                break;
            case "com.torberix.event.EventMessage":
            case "com.selnoto.event.EventMessage":
                obj = new EventMessage();
                break;
            case "com.torberix.util.CustomMeasurementUnit":
            case "com.selnoto.util.CustomMeasurementUnit":
                obj = new CustomMeasurementUnit();
                break;
            case "com.torberix.event.ConnectEvent":
            case "com.selnoto.event.ConnectEvent":
                obj = new ConnectEvent();
                break;
            case "com.torberix.host.Merchant":
            case "com.selnoto.host.Merchant":
                obj = new Merchant();
                break;
            case "com.torberix.util.Part":
            case "com.selnoto.util.Part":
                obj = new Part();
                break;
            case "com.torberix.net.MasterNegotiationEvent":
            case "com.selnoto.net.MasterNegotiationEvent":
                obj = new MasterNegotiationEvent();
                break;
            case "com.torberix.device.CallData":
            case "com.selnoto.device.CallData":
                obj = new CallData();
                break;
            case "com.torberix.event.ResponseEventMessage":
            case "com.selnoto.event.ResponseEventMessage":
                obj = new ResponseEventMessage();
                break;
            case "com.torberix.util.CallerIDHandlerWS.CallDataEvent":
            case "com.selnoto.util.CallerIDHandlerWS.CallDataEvent":
            case "com.torberix.util.CallerIDHandlerWS$CallDataEvent":
            case "com.selnoto.util.CallerIDHandlerWS$CallDataEvent":
                obj = new CallerIDHandlerWS.CallDataEvent();
                break;
            case "com.torberix.net.HeartBeatEvent":
            case "com.selnoto.net.HeartBeatEvent":
                obj = new HeartBeatEvent();
                break;
            case "com.torberix.device.CardData":
            case "com.selnoto.device.CardData":
                obj = new CardData();
                break;
            case "com.torberix.event.DisconnectEvent":
            case "com.selnoto.event.DisconnectEvent":
                obj = new DisconnectEvent();
                break;
            case "com.torberix.event.RequestEventMessage":
            case "com.selnoto.event.RequestEventMessage":
                obj = new RequestEventMessage();
                break;
            case "com.torberix.db.MappableMap":
            case "com.selnoto.db.MappableMap":
                // read replaces this null map with a copy of data that has @class removed.
                obj = new MappableMap(null);
                break;
            // Unknown tags leave obj null, so create returns null without throwing.
            default:
                break;
        }
        // read runs after construction with this factory, so the object pulls its fields through
        // the getters below; any exception from read propagates to the caller.
        if (obj != null) {
            ((Mappable) obj).read(this, data);
        }
        return (T) obj;
    }

    /**
     * Delegates with a null fetch key to the three-argument overload, which this abstract class
     * leaves to subclasses.
     */
    @Override
    public <T> T get(Class<T> classType, long id) throws Exception {
        return get(classType, id, null);
    }

    /**
     * Delegates part-number lookups in the same way.
     */
    @Override
    public <T> T get(Class<T> classType, String partnumber) throws Exception {
        return get(classType, partnumber, null);
    }

    /**
     * Accepts text or any Number; other value types and missing keys yield null.
     */
    @Override
    public Short getShort(Map data, String key) throws Exception {
        Object ret = null;
        Object temp = data.get(key);
        if (temp != null) {
            if (temp instanceof String) {
                // Malformed text throws NumberFormatException, which the throws clause lets
                // escape.
                ret = Short.parseShort((String) temp);
            } else if (temp instanceof Number) {
                // Narrowing keeps the low 16 bits: 70000 becomes 4464, and 2.9 becomes 2.
                ret = ((Number) temp).shortValue();
            }
        }
        return (Short) ret;
    }

    /**
     * Follows the same rules as getShort, with int range.
     */
    @Override
    public Integer getInteger(Map data, String key) throws Exception {
        Object ret = null;
        Object temp = data.get(key);
        if (temp != null) {
            if (temp instanceof String) {
                ret = Integer.parseInt((String) temp);
            } else if (temp instanceof Number) {
                // A Long of 3000000000 wraps to -1294967296, and a Double truncates toward zero.
                ret = ((Number) temp).intValue();
            }
        }
        return (Integer) ret;
    }

    /**
     * Follows the same conversion rules as getShort, with long range; a Double of 7.8 gives 7.
     */
    @Override
    public Long getLong(Map data, String key) throws Exception {
        Object ret = null;
        Object temp = data.get(key);
        if (temp != null) {
            if (temp instanceof String) {
                ret = Long.parseLong((String) temp);
            } else if (temp instanceof Number) {
                ret = ((Number) temp).longValue();
            }
        }
        return (Long) ret;
    }

    /**
     * Text such as "1e3" parses to 1000.0, and other Number types convert through doubleValue.
     */
    @Override
    public Double getDouble(Map data, String key) throws Exception {
        Object ret = null;
        Object temp = data.get(key);
        if (temp != null) {
            if (temp instanceof String) {
                ret = Double.parseDouble((String) temp);
            } else if (temp instanceof Number) {
                ret = ((Number) temp).doubleValue();
            }
        }
        return (Double) ret;
    }

    /**
     * A missing key or a String goes through Boolean.parseBoolean, so absence reads as false and
     * only "true", in any letter case, reads as true; a stored Boolean is returned as is. This
     * pairs with put(boolean), which drops the key for false.
     */
    @Override
    public boolean getBoolean(Map data, String key) throws Exception {
        Object r = data.get(key);
        return (r instanceof String || r == null ? Boolean.parseBoolean((String) r) : r instanceof Boolean ? (Boolean) r : null);
    }

    @Override
    public Boolean getBoolean(Map data, String key, Boolean d) throws Exception {
        // The default d applies only when the key is absent or mapped to null; a present value
        // such as "no" yields false, not d.
        return (data.get(key) != null ? Boolean.valueOf(getBoolean(data, key)) : d);
    }

    /**
     * Accepts formatted text or a Date object; null, empty text, other types and unparsable text
     * all give null.
     */
    @Override
    public Date getDate(Map data, String key) throws Exception {
        Object r = data.get(key);
        if (r != null) {
            if (r instanceof String) {
                String c = (String) r;
                if (!c.isEmpty()) {
                    if (c.endsWith("Z")) {
                        // A trailing Z is rewritten to the offset -0000 before parsing, so text
                        // ending in "000Z" ends in "000-0000".
                        c = c.substring(0, (c.length() - 1)) + "-0000";
                    }
                    try {
                        // Native parsing is used when supported, matching the choice put(Date)
                        // made when formatting.
                        if (this.nativeFormatter.isSupported()) {
                            return new Date(this.nativeFormatter.parse(c));
                        }
                        return this.dateFormatter.parse(c);
                    } catch (Exception err) {
                        // Parse errors are logged and swallowed, so the method falls through to
                        // return null.
                        Log.e(err);
                    }
                }
            } else if (r instanceof Date) {
                return (Date) r;
            }
        }
        return null;
    }

    /**
     * Non-string values come back through toString, so a Boolean true gives "true"; only a missing
     * or null entry gives null.
     */
    @Override
    public String getString(Map data, String key) throws Exception {
        Object r = data.get(key);
        return (r != null ? (r instanceof String ? (String) r : r.toString()) : null);
    }

    @Override
    public Object put(Map map, String key, short value) {
        // Primitive numbers are stored as their decimal text, so short 7 is stored as "7", which
        // the getters parse back.
        return map.put(key, Short.valueOf(value).toString());
    }

    @Override
    public Object put(Map map, String key, Short value) {
        // A null boxed value removes the key instead of storing null; as with map.put, the return
        // value is the previous entry.
        return value == null ? map.remove(key) : map.put(key, value.toString());
    }

    @Override
    public Object put(Map map, String key, int value) {
        return map.put(key, Integer.valueOf(value).toString());
    }

    @Override
    public Object put(Map map, String key, Integer value) {
        return value == null ? map.remove(key) : map.put(key, value.toString());
    }

    @Override
    public Object put(Map map, String key, long value) {
        return map.put(key, Long.valueOf(value).toString());
    }

    @Override
    public Object put(Map map, String key, Long value) {
        return value == null ? map.remove(key) : map.put(key, value.toString());
    }

    @Override
    public Object put(Map map, String key, double value) {
        // Double text comes from Double.toString, so 0.5 becomes "0.5" and 1e7 becomes "1.0E7",
        // both of which Double.parseDouble reads back.
        return map.put(key, Double.valueOf(value).toString());
    }

    @Override
    public Object put(Map map, String key, Double value) {
        return value == null ? map.remove(key) : map.put(key, value.toString());
    }

    @Override
    public Object put(Map map, String key, boolean value) {
        // Only true is stored, and as a Boolean object rather than text; false removes the key,
        // which getBoolean then reads as false.
        return value ? map.put(key, Boolean.valueOf(value)) : map.remove(key);
    }

    @Override
    public Object put(Map map, String key, Boolean value) {
        // Unlike the primitive overload, a boxed false is stored as is.
        return value == null ? map.remove(key) : map.put(key, value);
    }

    @Override
    public Object put(Map map, String key, Date value) {
        // Dates are stored as text formatted by the native formatter when supported and by
        // dateFormatter otherwise; getDate makes the same choice when reading.
        return value == null ? map.remove(key) : map.put(key, this.nativeFormatter.isSupported() ? this.nativeFormatter.format(value.getTime()) : this.dateFormatter.format(value));
    }

    @Override
    public Object put(Map map, String key, String value) {
        // Strings are stored unchanged, and null removes the key.
        return value == null ? map.remove(key) : map.put(key, value);
    }

    @Override
    public boolean limitToMainMappable() {
        return limitToMainMappable;
    }

    /**
     * Callers read this flag through limitToMainMappable(); nothing else in this class consults
     * it.
     */
    @Override
    public void setLimitToMainMappable(boolean limitToMainMappable) {
        this.limitToMainMappable = limitToMainMappable;
    }

    /**
     * Does nothing in this class, so a subclass must override it for a delete to have any effect.
     */
    @Override
    public void delete(Mappable mappable) throws Exception {

    }
}
