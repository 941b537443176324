/*
 * Extends the serializable base with a remote id, a master host address, a version string of the
 * form "sourceId-timestamp", a last-updated time and a local creation time. read and write add
 * remoteId and localCreated to the map that the superclass handles. setVersion(source) builds
 * version stamps, and the isNewer, isEqual and isOlder overloads compare them. When two versions
 * come from different sources, the comparison falls back to elapsed time and dateUpdated. Setters
 * mark the object as updated, and equality uses remoteId only when one side is new and both sides
 * carry one.
 */
package com.selnoto.db;

import com.codename1.io.Log;
import com.selnoto.net.Utils;
import com.selnoto.ordyximpl.InetAddress;
import com.selnoto.ordyximpl.Objects;
import com.selnoto.ordyximpl.UnknownHostException;
import com.selnoto.util.DateUtils;
import com.selnoto.util.EventObject;

import java.util.Date;
import java.util.Map;

public abstract class RemoteSerializableAdapter extends SerializableAdapter {
	
	/**
	 * An empty string means no remote identity; deleted resets it to "", and equals then falls
	 * back to the superclass rules.
	 */
	protected String remoteId = "";
	/**
	 * Holds a host address; setMaster only stores non-empty values that Utils.isValidIP accepts,
	 * so the field stays "" until then.
	 */
	protected String master = "";
	/**
	 * Format "<source id>-<timestamp>", parsed by getVersionId and getTimestamp; empty until a
	 * setVersion call.
	 */
	protected String version = "";
    protected long lastUpdated = 0;
    /**
     * Zero means unset, and write leaves the key out in that case.
     */
    protected long localCreated = 0;

    @Override
    public void read(MappingFactory factory, Map p) throws Exception {
    	// The base fields are read first, so the remote fields are layered on top of them.
    	super.read(factory, p);
    	// A map without "remoteId" sets it to an empty string.
    	String rid = (String)p.get("remoteId");
    	setRemoteId(rid == null ? "" : rid);
        // The key is read only when present, so a map without it keeps the current value instead
        // of resetting it to zero.
        if (p.get("localCreated") != null) {
        	setLocalCreated(factory.getLong(p, "localCreated"));
        } 
    }
    
    @Override
    public Map write(MappingFactory factory, boolean key) {
    	Map map = super.write(factory, key);
		factory.put(map, "remoteId", getRemoteId());
        // A map written with localCreated 0 has no key, and read then leaves the value untouched.
        if (localCreated != 0) {
    		factory.put(map, "localCreated", getLocalCreated());
        }
		return map;
    }	
    
    @Override
    public void deleted(EventObject e) {
        // Only an event whose source is this object clears the remote id; the superclass then
        // resets the id and the dates.
        if (e.getSource() == this) {
        	remoteId = "";
        }
        super.deleted(e);
    }	
    
	public void setRemoteId(String remoteId) {
		// This is a null-safe change check, so storing the same id again does not set updated.
		if((remoteId == null && this.remoteId != null) || (remoteId != null && this.remoteId == null) || 
				(remoteId != null && this.remoteId != null && !this.remoteId.equals(remoteId))) {
			this.remoteId = remoteId;
			this.updated = true;
		}
	}
	
	public String getRemoteId() {
		return remoteId;
	}
    
    /**
     * Uses the local host address; if the lookup fails, the error is logged and master stays as it
     * was.
     */
    public void setMaster() {
        try {
            InetAddress host = InetAddress.getLocalHost();
            setMaster(host.getHostAddress());
        } catch (UnknownHostException ex) {
            Log.e(ex);
        }
    }
    
    public void setMaster(String master) {
        // Null, empty and invalid addresses are ignored without any error.
        if(master != null && master.length() > 0 && Utils.isValidIP(master)) {
            // Logs only when a different non-empty master is replaced; updated is set even when
            // the same address is stored again.
            if(this.master != null && !this.master.isEmpty() && master != null && !this.master.equals(master)) {
                Log.p("****** MASTER CHANGE (" + getClass().getName() + "): " + this.master + " -> " + master + " ******");
            }
            this.master = master;
            this.updated = true;
        }
    }
    
    public String getMaster() {
        return master;
    }    
    
    /**
     * Returns false when the host lookup fails or when master differs from the local address,
     * which includes an empty master.
     */
    public boolean isMaster() {
    	try {
	        InetAddress host = InetAddress.getLocalHost();
	        return getMaster().equals(host.getHostAddress());
        } catch (UnknownHostException ex) {
            Log.e(ex);
            return false;
        }
    }
    
    /**
     * Stores any text without checking its format and always marks the object updated.
     */
    public void setVersion(String version) {
        this.version = version;
        this.updated = true;     
    }
    
    public boolean setVersion(SerializableAdapter source) {
    	boolean result = false;
    	// A stamp is only issued when this host is master, no master is set, or there is no
    	// version yet; a null source returns false and changes nothing.
    	if((isMaster() || master.equals("") || version.equals("")) && source != null) {
	        long ts = System.currentTimeMillis();
	        // Timestamps from the same source must keep increasing. If the clock is not ahead of the
	        // last stamp, last+1 is used instead. Example: version "7-1000", source id 7, clock
	        // 990 gives "7-1001".
	        if(getVersionId() == source.getId()) {
	        	long lv = getTimestamp();
	        	if(ts <= lv) {
	        		ts = ++lv;
	        	}	        	
	        }
			version = source.getId() + "-" + ts;
	    	result = true;
	        updated = true;     
        }
    	return result;
    }

    public String getVersion() {
        return version;
    }
    
    public long getVersionId() {
    	return getVersionId(version);
    }
    
    /**
     * The search for '-' starts at index 1, so a leading minus sign is kept in the id: "-1-500"
     * gives -1. With no separator, as in "", the result is -1. Non-numeric text makes
     * Long.parseLong throw.
     */
    public static long getVersionId(String version) {
    	long result = -1;
    	int key = version.indexOf('-', 1);
    	if(key != -1) {
    		result = Long.parseLong(version.substring(0, key));
    	}
    	return result;
    }
    
    public long getTimestamp() {
    	return getTimestamp(version);
    }
    
    /**
     * The timestamp is the text after the first separator found from index 1: "-1-500" gives 500.
     * Without a separator the result is 0.
     */
    public static long getTimestamp(String version) {
    	long result = 0;
    	int key = version.indexOf('-', 1);
    	if(key != -1) {
    		result = Long.parseLong(version.substring(key + 1));
    	}
    	return result;
    }
    
    public void setLastUpdated(long lastUpdated) {
    	this.lastUpdated = lastUpdated;
    }
    
    public void setLastUpdated() {
    	lastUpdated = System.currentTimeMillis();
    }
    
    public long getLastUpdated() {
        return lastUpdated;
    }
    
    /**
     * Clamped at 0, so a lastUpdated value in the future gives 0 rather than a negative result.
     */
    public long getElapsed() {
        long elapsed = System.currentTimeMillis() - lastUpdated;
        return elapsed <= 0? 0 : elapsed;
    }
    
    public long getLatestElapsed() {
        long elapsed = System.currentTimeMillis() - getLatestUpdate();
        return elapsed <= 0? 0 : elapsed;
    }

    public long getLatestUpdate() {
        return lastUpdated;
    }
    
    /**
     * Converts an elapsed duration back into an absolute time. The result is clamped at 0, so an
     * elapsed value larger than the current clock gives 0.
     */
    public static long getLastUpdatedFromElapsed(long elapsed) {
    	long result = System.currentTimeMillis() - elapsed;
    	return result <= 0? 0 : result;
    }
    
    public static long getElapsedFromLastUpdated(long lastUpdated) {
        long result = System.currentTimeMillis() - lastUpdated;
        return result <= 0? 0 : result;
    }    
    
	/**
	 * A null remote version counts as older unless this object has no version. Equal versions are
	 * decided by a strictly later local dateUpdated, which must then be non-null. Versions from
	 * different sources go to the elapsed comparison. Versions from the same source compare
	 * timestamps: local "7-1001" against remote "7-1000" gives true.
	 */
	public boolean isNewer(String version, long elapsed, Date dateUpdated) {
		boolean result = true;
		if(version == null) {
			if(this.version == null || this.version.isEmpty()) {
				result = false;
			}
		} else if(this.version.equals(version)) {
			if(getDateUpdated().getTime() <= dateUpdated.getTime()) {
				result = false;
			}
		} else {
			long lv = getTimestamp();
			long lid = getVersionId();
			long rv = getTimestamp(version);
			long rid = getVersionId(version);
			if(lid != rid) {
				result = isNewer(elapsed, dateUpdated);
			} else if(lv <= rv) {
				result = false;
			}
		}
		return result;
	}
	
	/**
	 * Ignores elapsed: it needs the same version string and an equal dateUpdated.
	 */
	public boolean isEqual(String version, long elapsed, Date dateUpdated) {
		return this.version.equals(version) && getDateUpdated().equals(dateUpdated);
    }

	/**
	 * Older means neither newer nor equal under the version rules above.
	 */
	public boolean isOlder(String version, long elapsed, Date dateUpdated) {
		return !isNewer(version, elapsed, dateUpdated) && !isEqual(version, elapsed, dateUpdated);
    }
   
	public boolean isNewer(long elapsed, Date dateUpdated) {
		return isNewer(getLatestElapsed(), elapsed, dateUpdated);
    }
	
	/**
	 * l is this object's elapsed time, so a smaller value means a more recent update: l 50 against
	 * 120 gives true. A tie is settled by a strictly later dateUpdated.
	 */
	public boolean isNewer(long l, long elapsed, Date dateUpdated) {
		return l < elapsed ||
				l == elapsed && getDateUpdated().getTime() > dateUpdated.getTime();
    }
    
    public boolean isEqual(long elapsed, Date dateUpdated) {
    	return isEqual(getLatestElapsed(), elapsed, dateUpdated);
    }
    
    /**
     * Equal only when both the elapsed times and the dateUpdated values match exactly.
     */
    public boolean isEqual(long l, long elapsed, Date dateUpdated) {
    	return l == elapsed && getDateUpdated().equals(dateUpdated);
    }    
    
    public boolean isOlder(long elapsed, Date dateUpdated) {
        return isOlder(getLatestElapsed(), elapsed, dateUpdated);
    }
    
    public boolean isOlder(long l, long elapsed, Date dateUpdated) {
    	return !isNewer(l, elapsed, dateUpdated) && !isEqual(l, elapsed, dateUpdated);
    }
    
    /**
     * Always marks the object updated, even if the stored value does not change.
     */
    public void setLocalCreated(long localCreated) {
    	this.localCreated = DateUtils.stripMillis(localCreated);
    	this.updated = true;
    }
    
    public void setLocalCreated() {
    	setLocalCreated(System.currentTimeMillis());
    }
    
    public long getLocalCreated() {
        return localCreated;
    }    
    
    public long getLocalCreatedElapsed() {
        long elapsed = System.currentTimeMillis() - localCreated;
        return elapsed <= 0? 0 : elapsed;
    }    

	/**
	 * Built from remoteId alone, starting at 3 with multiplier 97.
	 */
	public int hashCode() {
		final int prime = 97;
		int result = 3;
        result = prime * result + Objects.hashCode(remoteId);
		return result;
	}
	
	public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Accepts objects whose class is a subclass or a superclass of this one.
        if (obj == null || ((!getClass().isInstance(obj)) && (!obj.getClass().isInstance(this)))) {
            return false;
        }
        // Persisted pairs, or pairs where either remoteId is empty, use the superclass rules: id
        // for persisted objects and name otherwise.
        if ((!isNew() && !((RemoteSerializableAdapter)obj).isNew())
            || remoteId.length() == 0 || ((RemoteSerializableAdapter)obj).getRemoteId().length() == 0) {
            return super.equals(obj);
        } else {
            return ((RemoteSerializableAdapter)obj).getRemoteId().equals(remoteId);
        }
    }	

    /**
     * Objects that are not equal are ordered by uppercase name, ten spaces, then remoteId, and
     * ties are broken by hashCode. For example, "pump" with "x" becomes "PUMP          X". A null
     * name sorts as "NULL", and a non-RemoteSerializableAdapter argument throws
     * ClassCastException.
     */
    public int compareTo(Object obj) {
        if (this.equals(obj)) {
            return 0;
        } else {
            String leftSide = getName() + "          " + getRemoteId();
            String rightSide = ((RemoteSerializableAdapter)obj).getName() + "          " + ((RemoteSerializableAdapter)obj).getRemoteId();
            leftSide = leftSide.toUpperCase();
            rightSide = rightSide.toUpperCase();
            int comp = leftSide.compareTo(rightSide);
            if (comp == 0) {
                if (hashCode() < obj.hashCode()) {
                    comp = -1;
                } else if (hashCode() != obj.hashCode()) {
                    comp = 1;
                } else {
                    comp = 0;
                }
            }
            return comp;
        } 
    }
}
