/*
 * Defines MessageRead, a payload of a message id, a user, a terminal and a date that is turned
 * into a map and back. Both directions run the superclass first and then use the same four keys.
 */
package com.selnoto.rest.internal;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.Date;
import java.util.Map;

public class MessageRest {
    public static class MessageRead extends MappableAdapter {
        protected long id;
        protected long user;
        protected long terminal;
        protected Date date;
        
        /**
         * Empty instance, filled by read or the setters; the numeric ids start at 0 and the date
         * at null.
         */
        public MessageRead() {
        }
                
        @Override
        public void read(MappingFactory factory, Map data) throws Exception {
            super.read(factory, data);            
            setId(factory.getLong(data, "id"));            
            setUser(factory.getLong(data, "user"));
            setTerminal(factory.getLong(data, "terminal"));
            setDate(factory.getDate(data, "date"));
        }

        @Override
        public Map write(MappingFactory factory, boolean deep) {
            Map data = super.write(factory, deep);
            // The key names here must match those in read, or a written map will not read back.
            factory.put(data, "id", getId());            
            factory.put(data, "user", getUser());
            factory.put(data, "terminal", getTerminal());
            factory.put(data, "date", getDate());
            return data;
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public long getUser() {
            return user;
        }

        public void setUser(long user) {
            this.user = user;
        }

        public long getTerminal() {
            return terminal;
        }

        public void setTerminal(long terminal) {
            this.terminal = terminal;
        }

        public Date getDate() {
            return date;
        }

        public void setDate(Date date) {
            this.date = date;
        }
    }
}
