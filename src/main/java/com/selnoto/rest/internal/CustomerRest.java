/*
 * Defines the points-redemption payload that moves between its fields and a string-keyed map. read
 * lets MappableAdapter read first and then pulls each of the nine keys through the MappingFactory
 * typed getters. write lets the superclass build the map and adds the same nine keys, so the key
 * names must change together in both methods.
 */
package com.selnoto.rest.internal;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.Date;
import java.util.Map;

public class CustomerRest {    
    /**
     * With no explicit constructor, an instance starts with null strings and date, zero user,
     * order and points, and force false until read or the setters fill it.
     */
    public static class RedeemPointsData extends MappableAdapter {
        protected String remoteId;        
        /**
         * user and order are carried as numeric ids only, not as resolved objects.
         */
        protected long user; 
        protected long order;
        protected String orderName;                
        protected Date date;        
        protected int points;        
        protected String name;        
        protected String description;    
        /**
         * Written as a boolean and read back with getBoolean, so it keeps its type across a round
         * trip.
         */
        protected boolean force;

        @Override
        public void read(MappingFactory factory, Map data) throws Exception {
            super.read(factory, data);            
            setRemoteId(factory.getString(data, "remoteId"));
            setUser(factory.getLong(data, "user"));
            setOrder(factory.getLong(data, "order"));
            // orderName travels next to the order id; nothing here checks that they agree.
            setOrderName(factory.getString(data, "orderName"));
            setDate(factory.getDate(data, "date"));
            // points is an int, so it goes through getInteger rather than getLong.
            setPoints(factory.getInteger(data, "points"));
            setName(factory.getString(data, "name"));
            setDescription(factory.getString(data, "description"));
            setForce(factory.getBoolean(data, "force"));            
        }

        @Override
        public Map write(MappingFactory factory, boolean deep) {
            // The superclass map is extended in place and returned.
            Map data = super.write(factory, deep);            
            factory.put(data, "remoteId", getRemoteId());
            factory.put(data, "user", getUser());
            factory.put(data, "order", getOrder());
            factory.put(data, "orderName", getOrderName());
            factory.put(data, "date", getDate());
            factory.put(data, "points", getPoints());
            factory.put(data, "name", getName());
            factory.put(data, "description", getDescription());
            factory.put(data, "force", isForce());
            return data;
        }

        public String getRemoteId() {
            return remoteId;
        }

        public void setRemoteId(String remoteId) {
            this.remoteId = remoteId;
        }
        
        public long getUser() {
            return user;
        }

        public void setUser(long user) {
            this.user = user;
        }

        public long getOrder() {
            return order;
        }

        public void setOrder(long order) {
            this.order = order;
        }

        public String getOrderName() {
            return orderName;
        }

        public void setOrderName(String orderName) {
            this.orderName = orderName;
        }

        public Date getDate() {
            return date;
        }

        public void setDate(Date date) {
            this.date = date;
        }

        public int getPoints() {
            return points;
        }

        public void setPoints(int points) {
            this.points = points;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public boolean isForce() {
            return force;
        }

        public void setForce(boolean force) {
            this.force = force;
        }               
    }
}
