/*
 * Carries attendance clock-in and clock-out payloads between an Attendance and a string-keyed map
 * through MappableAdapter's read and write hooks. Each payload lets the superclass read or write
 * its own part first, then handles its own keys. Both directions use the same key names, so a
 * written map can be read back. ClockInData is built from an Attendance's start, while
 * ClockOutData takes the clock-out date and amounts from the caller; only ClockInData reconciles
 * lastUpdated with an elapsed value.
 */
package com.selnoto.rest.internal;

import com.selnoto.Attendance;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.db.RemoteSerializableAdapter;

import java.util.Date;
import java.util.Map;

public class AttendanceRest {    
    public static class ClockInData extends MappableAdapter {
        protected Long user;
        /**
         * Boxed, and null when the clock-in was not forced, because the Attendance constructor
         * maps a missing start-forced-by user to null.
         */
        protected Long forcedBy;
        protected String reason;
        protected Long role;
        protected Date date;
        /**
         * Primitive, so it stays 0 when read finds neither lastUpdated nor elapsed.
         */
        protected long lastUpdated;
        protected String remoteId;

        /**
         * Empty payload, filled by read or the setters.
         */
        public ClockInData() {
        }
        
        /**
         * attendance.getUser() must be non-null because its id is read unconditionally; forced-by
         * and role are null-checked and become null when absent.
         */
        public ClockInData(Attendance attendance) {
            this.remoteId = attendance.getRemoteId();
            this.user = attendance.getUser().getId();
            this.forcedBy = attendance.getStartForcedBy() == null ? null : attendance.getStartForcedBy().getId();
            this.reason = attendance.getStartForcedReason();
            this.role = attendance.getRole() != null ? attendance.getRole().getId() : null;
            // The clock-in date is the attendance start, not the current time.
            this.date = attendance.getStart();
            this.lastUpdated = attendance.getLastUpdated();
        }
        
        @Override
        public void read(MappingFactory factory, Map data) throws Exception {
            super.read(factory, data);
            setRemoteId(factory.getString(data, "remoteId"));
            setUser(factory.getLong(data, "user"));
            setForcedBy(factory.getLong(data, "forcedBy"));
            setReason(factory.getString(data, "reason"));
            setRole(factory.getLong(data, "role"));
            setDate(factory.getDate(data, "date"));
            // An explicit lastUpdated wins; otherwise it is rebuilt from elapsed via
            // RemoteSerializableAdapter, and when neither key is present the current value is
            // kept.
            if(data.get("lastUpdated") == null) {
                if(data.get("elapsed") != null) {
                    setLastUpdated(RemoteSerializableAdapter.getLastUpdatedFromElapsed(factory.getLong(data, "elapsed")));
                }
            } else {
                setLastUpdated(factory.getLong(data, "lastUpdated"));
            }            
        }

        @Override
        public Map write(MappingFactory factory, boolean deep) {
            Map data = super.write(factory, deep);
            // lastUpdated is written only for deep writes, whereas elapsed below is always
            // written, so a shallow map still lets read recover lastUpdated through the elapsed
            // branch.
            if(deep) {
                factory.put(data, "lastUpdated", getLastUpdated());
            }
            // forcedBy and role may be written as null when the clock-in had none.
            factory.put(data, "remoteId", getRemoteId());
            factory.put(data, "user", getUser());
            factory.put(data, "forcedBy", getForcedBy());
            factory.put(data, "reason", getReason());
            factory.put(data, "role", getRole());
            factory.put(data, "date", getDate());
            factory.put(data, "elapsed", RemoteSerializableAdapter.getElapsedFromLastUpdated(getLastUpdated()));
            return data;
        }

        public String getRemoteId() {
            return remoteId;
        }

        public void setRemoteId(String remoteId) {
            this.remoteId = remoteId;
        }

        public Long getUser() {
            return user;
        }

        public void setUser(Long user) {
            this.user = user;
        }

        public Long getForcedBy() {
            return forcedBy;
        }

        public void setForcedBy(Long forcedBy) {
            this.forcedBy = forcedBy;
        }

        public String getReason() {
            return reason;
        }

        public void setReason(String reason) {
            this.reason = reason;
        }

        public Long getRole() {
            return role;
        }

        public void setRole(Long role) {
            this.role = role;
        }

        public Date getDate() {
            return date;
        }

        public void setDate(Date date) {
            this.date = date;
        }

        public long getLastUpdated() {
            return lastUpdated;
        }

        public void setLastUpdated(long lastUpdated) {
            this.lastUpdated = lastUpdated;
        }
    }
    
    public static class ClockOutData extends MappableAdapter {
        protected Long user;
        /**
         * The four amounts are plain longs with no scale applied here; they are copied as passed
         * and written under keys of the same names.
         */
        protected long cashTips;
        protected long nonCashTips;
        protected long tipOut;
        protected long deliveryCharges;
        protected Date date;
        protected String remoteId;
        /**
         * The attendance's own id is sent next to remoteId; read and write both carry it under the
         * key id.
         */
        protected Long id;

        public ClockOutData() {
        }
        
        /**
         * Only id, remoteId and user come from the attendance, so attendance.getUser() must be
         * non-null; the clock-out date and the four amounts are taken as given.
         */
        public ClockOutData(Attendance attendance, Date date, long cashTips, long nonCashTips, long tipOut, long deliveryCharges) {
            this.id = attendance.getId();
            this.remoteId = attendance.getRemoteId();
            this.user = attendance.getUser().getId();
            this.cashTips = cashTips;
            this.nonCashTips = nonCashTips;
            this.tipOut = tipOut;
            this.deliveryCharges = deliveryCharges;
            this.date = date;
        }
        
        @Override
        public void read(MappingFactory factory, Map data) throws Exception {
            // Unlike ClockInData, there is no elapsed or lastUpdated handling: every key is read
            // directly.
            super.read(factory, data);       
            setId(factory.getLong(data, "id"));
            setRemoteId(factory.getString(data, "remoteId"));            
            setUser(factory.getLong(data, "user"));
            setCashTips(factory.getLong(data, "cashTips"));
            setNonCashTips(factory.getLong(data, "nonCashTips"));
            setTipOut(factory.getLong(data, "tipOut"));
            setDeliveryCharges(factory.getLong(data, "deliveryCharges"));
            setDate(factory.getDate(data, "date"));
        }

        @Override
        public Map write(MappingFactory factory, boolean deep) {
            Map data = super.write(factory, deep);     
            factory.put(data, "id", getId());
            factory.put(data, "remoteId", getRemoteId());            
            factory.put(data, "user", getUser());
            factory.put(data, "cashTips", getCashTips());
            factory.put(data, "nonCashTips", getNonCashTips());
            factory.put(data, "tipOut", getTipOut());
            factory.put(data, "deliveryCharges", getDeliveryCharges());
            factory.put(data, "date", getDate());
            return data;
        }

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public String getRemoteId() {
            return remoteId;
        }

        public void setRemoteId(String remoteId) {
            this.remoteId = remoteId;
        }

        public Long getUser() {
            return user;
        }

        public void setUser(Long user) {
            this.user = user;
        }

        public long getCashTips() {
            return cashTips;
        }

        public void setCashTips(long cashTips) {
            this.cashTips = cashTips;
        }

        public long getNonCashTips() {
            return nonCashTips;
        }

        public void setNonCashTips(long nonCashTips) {
            this.nonCashTips = nonCashTips;
        }

        public long getTipOut() {
            return tipOut;
        }

        public void setTipOut(long tipOut) {
            this.tipOut = tipOut;
        }

        public long getDeliveryCharges() {
            return deliveryCharges;
        }

        public void setDeliveryCharges(long deliveryCharges) {
            this.deliveryCharges = deliveryCharges;
        }

        public Date getDate() {
            return date;
        }

        public void setDate(Date date) {
            this.date = date;
        }
    }
}
