/*
 * Implements the MappingFactory conversions shared by concrete factories and leaves
 * getMainMappable and the three-argument id lookups abstract. create maps each known "@class" tag
 * to a fresh instance, then has that instance read the whole map, passing itself so the instance
 * can decode its columns with the helpers here. The put methods store numbers as decimal strings,
 * dates as formatted text and true as a Boolean object, and they remove the column for null. The
 * getters reverse this, accepting either the stored text or an already-typed value. Dates use a
 * platform-native formatter when the device supports one, and a pattern formatter otherwise.
 */
package com.torberix.db;

import com.codename1.io.Log;
import com.codename1.system.NativeLookup;
import com.torberix.device.BarCodeFormatter;
import com.torberix.device.CallData;
import com.torberix.device.CardData;
import com.torberix.event.ConnectEvent;
import com.torberix.event.DisableTerminalEvent;
import com.torberix.event.DisconnectEvent;
import com.torberix.event.DiscoveryEvent;
import com.torberix.event.EventMessage;
import com.torberix.event.File;
import com.torberix.event.RequestEventMessage;
import com.torberix.event.ResponseEventMessage;
import com.torberix.event.UIConnectEvent;
import com.torberix.event.UIEventMessage;
import com.torberix.event.UIRequestEventMessage;
import com.torberix.event.UIResponseEventMessage;
import com.torberix.event.UndeliverableEvent;
import com.torberix.host.Batch;
import com.torberix.host.Host;
import com.torberix.host.Merchant;
import com.torberix.host.PaymentCardData;
import com.torberix.host.PaymentCardDataResponse;
import com.torberix.host.PaymentHandlerAdapter;
import com.torberix.host.PublicKey;
import com.torberix.host.Signature;
import com.torberix.net.HeartBeatEchoEvent;
import com.torberix.net.HeartBeatEvent;
import com.torberix.net.MasterNegotiationEvent;
import com.torberix.net.RemoteLockManagerWSEvent;
import com.torberix.util.CallerIDHandlerWS;
import com.torberix.util.CustomMeasurementUnit;
import com.torberix.util.Length;
import com.torberix.util.Part;
import com.torberix.util.Status;
import com.torberix.util.Volume;
import com.torberix.util.Weight;
import com.selnoto.one.util.DateFormatter;
import com.valvaza.ordyximpl.SimpleDateFormat;

import java.util.Date;
import java.util.Map;

public abstract class MappingFactoryAdapter implements MappingFactory {
	/**
	 * Platform-specific formatter obtained through Codename One's NativeLookup; every date
	 * conversion checks isSupported() first and falls back to dateFormatter.
	 */
	private final DateFormatter nativeFormatter = NativeLookup.create(DateFormatter.class);
	/**
	 * Fallback pattern with milliseconds and a trailing zone field; getDate rewrites a trailing
	 * "Z" in input text before parsing with it.
	 */
	protected SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
	/**
	 * Starts true; only limitToMainMappable and its setter touch it in this class.
	 */
	protected boolean limitToMainMappable = true;

	/* (non-Javadoc)
	 * @see com.torberix.db.MappingFactory#create(java.lang.Class, java.util.Map)
	 */
	public<T> T create(Class<T> clazz, Map map) throws Exception {
		// Stays null when the tag matches no case, so create then returns null rather than
		// throwing.
		Mappable mappable = null;
		// Switching on a null String throws NullPointerException, so the map must carry an
		// "@class" entry; clazz plays no part in the choice.
		switch((String) map.get("@class")) {
		case "com.torberix.db.MappableBoolean":
            // The false default does not last: MappableBoolean.read replaces the backing map with
            // the input map.
            mappable = new MappableBoolean(false);
            break;
		case "com.torberix.db.MappableMap":
            // read replaces this null with a copy of the input map minus its tag.
            mappable = new MappableMap(null);
            break;            
		case "com.torberix.db.MappableList":
            // read sets the list from the map's "root" entry.
            mappable = new MappableList(null);
            break;            
		case "com.torberix.db.MappableDate":
            // read adopts the input map, so this current-time Date is discarded.
            mappable = new MappableDate(new Date());
            break;            
			
		case "com.torberix.device.BarCodeFormatter":
            mappable = new BarCodeFormatter();
            break;            
		case "com.torberix.device.CallData":
            mappable = new CallData();
            break;
        case "com.torberix.device.CardData":
            mappable = new CardData();
            break;            
				
		case "com.torberix.event.ConnectEvent":
            mappable = new ConnectEvent();
            break;            
		case "com.torberix.event.DisableTerminalEvent":
            mappable = new DisableTerminalEvent();
            break;
        case "com.torberix.event.UndeliverableEvent":
            mappable = new UndeliverableEvent();
            break;
		case "com.torberix.event.DisconnectEvent":
            mappable = new DisconnectEvent();
            break;            
		case "com.torberix.event.DiscoveryEvent":
            mappable = new DiscoveryEvent();
            break;            
		case "com.torberix.event.EventMessage":
            mappable = new EventMessage();
            break;            
		case "com.torberix.event.File":
            mappable = new File();
            break;            
		case "com.torberix.event.RequestEventMessage":
            mappable = new RequestEventMessage();
            break;
        case "com.torberix.event.ResponseEventMessage":
            mappable = new ResponseEventMessage();
            break;
		case "com.torberix.event.UIEventMessage":
            mappable = new UIEventMessage();
            break;            
		case "com.torberix.event.UIConnectEvent":
            mappable = new UIConnectEvent();
            break;            
		case "com.torberix.event.UIRequestEventMessage":
            mappable = new UIRequestEventMessage();
            break;            
		case "com.torberix.event.UIResponseEventMessage":
            mappable = new UIResponseEventMessage();
            break;            
				
				
		case "com.torberix.host.Batch":
            mappable = new Batch();
            break;            
        case "com.torberix.host.Host":
            mappable = new Host();
            break;
        case "com.torberix.host.Merchant":
            mappable = new Merchant();
            break;            
        case "com.torberix.host.PaymentCardData":
            mappable = new PaymentCardData();
            break;
        case "com.torberix.host.PaymentCardDataResponse":
            mappable = new PaymentCardDataResponse();
            break;            
        // Both the dotted and the binary ('$') nested-class spellings map to the same type,
        // matching how validateMapClass treats '$' and '.' as equal.
        case "com.torberix.host.PaymentHandlerAdapter.ParentGroupItem":
        case "com.torberix.host.PaymentHandlerAdapter$ParentGroupItem":
        	mappable = new PaymentHandlerAdapter.ParentGroupItem();
            break;            
        case "com.torberix.host.PublicKey":
            mappable = new PublicKey();
            break;            
		case "com.torberix.host.Signature":
            mappable = new Signature();
            break;            

		case "com.torberix.net.HeartBeatEvent":
            mappable = new HeartBeatEvent();
            break;
		case "com.torberix.net.HeartBeatEchoEvent":
            mappable = new HeartBeatEchoEvent();
            break;            
		case "com.torberix.net.MasterNegotiationEvent":
            mappable = new MasterNegotiationEvent();
            break;            
		case "com.torberix.net.RemoteLockManagerWSEvent":
            // The only type built with an argument: the map's "id" column is decoded through
            // getLong before read is called.
            mappable = new RemoteLockManagerWSEvent(getLong(map, "id"));
            break;            
				
		// Again both spellings of the nested class name are accepted.
		case "com.torberix.util.CallerIDHandlerWS.CallDataEvent":
		case "com.torberix.util.CallerIDHandlerWS$CallDataEvent":
            mappable = new CallerIDHandlerWS.CallDataEvent();
            break;            
		case "com.torberix.util.CustomMeasurementUnit":
            mappable = new CustomMeasurementUnit();
            break;
		case "com.torberix.util.Length":
            mappable = new Length();
            break;            
		case "com.torberix.util.Part":
            mappable = new Part();
            break;            
		case "com.torberix.util.Status":
            mappable = new Status();
            break;            
		case "com.torberix.util.Volume":
            mappable = new Volume();
            break;            
		case "com.torberix.util.Weight":
            mappable = new Weight();
            break;            
				
		}

		// Exceptions from read reach the caller, for example MappableAdapter.read rejecting a map
		// whose tag names a different class.
		if(mappable != null) {
			mappable.read(this, map);
		}
		
		// The cast to T is unchecked, so a tag that names a type unrelated to clazz fails with
		// ClassCastException only where the caller assigns the result.
		return (T) mappable;
	}
	
	/**
	 * Both short overloads pass a null className to the abstract three-argument get, which
	 * subclasses implement.
	 */
	public<T> T get(Class<T> clazz, long id) throws Exception {
		return get(clazz, id, null);
	}

	public<T> T get(Class<T> clazz, String id) throws Exception {
		return get(clazz, id, null);
	}

	/* (non-Javadoc)
	 * @see com.torberix.db.MappingFactory#getShort(java.util.Map, java.lang.String)
	 */
	public Short getShort(Map map, String column) throws Exception {
		Object type = map.get(column);
		if(type != null) {
			if(type instanceof String) {
				// Text that is not a valid short throws NumberFormatException, including
				// out-of-range text such as "70000".
				return Short.parseShort((String) type);
			} else if(type instanceof Number) {
				// Any Number is narrowed without a range check, e.g. Integer 70000 becomes 4464
				// (70000 - 65536).
				return ((Number) type).shortValue();
			}
		}
		// An absent column and a value of any other type both give null.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.torberix.db.MappingFactory#getInteger(java.util.Map, java.lang.String)
	 */
	public Integer getInteger(Map map, String column) throws Exception {
		Object type = map.get(column);
		if(type != null) {
			if(type instanceof String) {
				// parseInt rejects decimal text such as "1.5", while a Double 1.5 in the branch
				// below truncates to 1.
				return Integer.parseInt((String) type);
			} else if(type instanceof Number) {
				return ((Number) type).intValue();
			}
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see com.torberix.db.MappingFactory#getLong(java.util.Map, java.lang.String)
	 */
	public Long getLong(Map map, String column) throws Exception {
		Object type = map.get(column);
		if(type != null) {
			if(type instanceof String) {
				return Long.parseLong((String) type);
			} else if(type instanceof Number) {
				// Narrowing from a wider type or from floating point truncates, e.g. Double 2.9
				// becomes 2.
				return ((Number) type).longValue();
			}
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see com.torberix.db.MappingFactory#getDouble(java.util.Map, java.lang.String)
	 */
	public Double getDouble(Map map, String column) throws Exception {
		Object type = map.get(column);
		if(type != null) {
			if(type instanceof String) {
				// parseDouble also accepts exponent forms, so "1e3" gives 1000.0.
				return Double.parseDouble((String) type);
			} else if(type instanceof Number) {
				return ((Number) type).doubleValue();
			}
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see com.torberix.db.MappingFactory#getBoolean(java.util.Map, java.lang.String)
	 */
	public boolean getBoolean(Map map, String column) throws Exception {
		Object type = map.get(column);
		// Parsing ignores case, and any text other than "true", such as "yes" or "1", gives false.
		if(type instanceof String) {
			return Boolean.parseBoolean((String) type);
		} else if(type != null){
			return type instanceof Boolean ? (Boolean) type : null;
		}
		// A missing column reads as false, matching put(boolean), which removes the column for
		// false.
		return false;
	}

	/* (non-Javadoc)
	 * @see com.torberix.db.MappingFactory#getDate(java.util.Map, java.lang.String)
	 */
	public Date getDate(Map map, String column) throws Exception {
		// Accepts either a stored Date object or formatted text; empty text, other types and
		// unparseable text all give null.
		Object date = map.get(column);
		if(date != null) {
			if(date instanceof String) {
				String iso8610 = (String) date;
				if(!iso8610.isEmpty()) {
					if(iso8610.endsWith("Z")) {
						// convert a trailing "Z" to "-0000" which is GMT/UTC
						iso8610 = iso8610.substring(0, iso8610.length() - 1) + "-0000";
					}
					// Parse failures are logged through Codename One's Log and swallowed, so bad
					// text gives null instead of an exception.
					try {
						// The native parser yields a millisecond timestamp that is wrapped in a
						// Date, while the fallback formatter returns a Date itself; the parser is
						// chosen by the same isSupported() test that put(Date) uses.
						return nativeFormatter.isSupported() ? new Date(nativeFormatter.parse((String) iso8610)) : 
							dateFormatter.parse((String) iso8610);
					} catch (Exception e) {
						Log.e(e);
					}
				}
			} else if (date instanceof Date){ 
				// A Date stored as an object, as MappableDate does under "value", comes back as
				// the same instance.
				return (Date) date;
			}
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see com.torberix.db.MappingFactory#getString(java.util.Map, java.lang.String)
	 */
	public String getString(Map map, String column) throws Exception {
		Object value = map.get(column);
		// Other values go through toString, so the Boolean stored by put(boolean) reads back as
		// "true".
		return value != null ? (value instanceof String ? (String) value : value.toString()) : null;
	}
	
	/* (non-Javadoc)
	 * @see com.torberix.db.MappingFactory#put(java.util.Map, java.lang.String, short)
	 */
	public Object put(Map map, String column, short value) {
		// The primitive overloads always store a value, e.g. (short) 5 becomes "5"; only the boxed
		// overloads can remove a column.
		return map.put(column, Short.valueOf(value).toString());
	}

	/* (non-Javadoc)
	 * @see com.torberix.db.MappingFactory#put(java.util.Map, java.lang.String, java.lang.Short)
	 */
	public Object put(Map map, String column, Short value) {
		// A null Short removes the column, so getShort later returns null for it.
		return value == null ? map.remove(column) : map.put(column, value.toString());
	}

	/* (non-Javadoc)
	 * @see com.torberix.db.MappingFactory#put(java.util.Map, java.lang.String, int)
	 */
	public Object put(Map map, String column, int value) {
		return map.put(column, Integer.valueOf(value).toString());
	}

	/* (non-Javadoc)
	 * @see com.torberix.db.MappingFactory#put(java.util.Map, java.lang.String, java.lang.Integer)
	 */
	public Object put(Map map, String column, Integer value) {
		return value == null ? map.remove(column) : map.put(column, value.toString());
	}

	/* (non-Javadoc)
	 * @see com.torberix.db.MappingFactory#put(java.util.Map, java.lang.String, long)
	 */
	public Object put(Map map, String column, long value) {
		// Stored as decimal text, e.g. 42L becomes "42", which getLong parses back.
		return map.put(column, Long.valueOf(value).toString());
	}

	/* (non-Javadoc)
	 * @see com.torberix.db.MappingFactory#put(java.util.Map, java.lang.String, java.lang.Long)
	 */
	public Object put(Map map, String column, Long value) {
		return value == null ? map.remove(column) : map.put(column, value.toString());
	}

	/* (non-Javadoc)
	 * @see com.torberix.db.MappingFactory#put(java.util.Map, java.lang.String, double)
	 */
	public Object put(Map map, String column, double value) {
		// Double's text keeps a decimal point or an exponent, e.g. 2.0 becomes "2.0" and 1e10
		// becomes "1.0E10", so getInteger or getLong on such a column throws
		// NumberFormatException.
		return map.put(column, Double.valueOf(value).toString());
	}

	/* (non-Javadoc)
	 * @see com.torberix.db.MappingFactory#put(java.util.Map, java.lang.String, java.lang.Double)
	 */
	public Object put(Map map, String column, Double value) {
		return value == null ? map.remove(column) : map.put(column, value.toString());
	}

	/* (non-Javadoc)
	 * @see com.torberix.db.MappingFactory#put(java.util.Map, java.lang.String, boolean)
	 */
	public Object put(Map map, String column, boolean value) {
		// Unlike the other primitive overloads, false is not stored: the column is removed and
		// getBoolean's missing-column default of false stands in for it. true is stored as a
		// Boolean object, not as text.
		return value ? map.put(column, Boolean.valueOf(value)) : map.remove(column);
	}

	/* (non-Javadoc)
	 * @see com.torberix.db.MappingFactory#put(java.util.Map, java.lang.String, java.lang.Boolean)
	 */
	public Object put(Map map, String column, Boolean value) {
		// A Boolean.FALSE object is kept here, whereas put(boolean) removes the column for false.
		return value == null ? map.remove(column) : map.put(column, value);
	}

	/* (non-Javadoc)
	 * @see com.torberix.db.MappingFactory#put(java.util.Map, java.lang.String, java.util.Date)
	 */
	public Object put(Map map, String column, Date value) {
		// Non-null dates are stored as text; the native formatter receives the epoch milliseconds,
		// and otherwise the fallback pattern formats the Date.
		return value == null ? map.remove(column) : map.put(column,
				nativeFormatter.isSupported() ? nativeFormatter.format((long) value.getTime()) : dateFormatter.format(value));
	}

	/* (non-Javadoc)
	 * @see com.torberix.db.MappingFactory#put(java.util.Map, java.lang.String, java.lang.String)
	 */
	public Object put(Map map, String column, String value) {
		// An empty string is stored as given; only null removes the column.
		return value == null ? map.remove(column) : map.put(column, value);
	}

	/* (non-Javadoc)
	 * @see com.torberix.db.MappingFactory#limitToMainMappable()
	 */
	public boolean limitToMainMappable() {
		return limitToMainMappable;
	}

	/* (non-Javadoc)
	 * @see com.torberix.db.MappingFactory#setLimitToMainMappable(boolean)
	 */
	public void setLimitToMainMappable(boolean limitToMainMappable) {
		this.limitToMainMappable = limitToMainMappable;
	}

	@Override
	public void delete(Mappable mappable) throws Exception {
		
	}
}
