/*
 * Defines TerminalEnableData, which pairs a terminal id and a user id with a date and an enabled
 * flag and converts them to and from a map, with the superclass run first.
 */
package com.selnoto.rest.internal;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.Date;
import java.util.Map;

public class TerminalRest {
    /**
     * With no explicit constructor, the ids are 0, the date is null and enabled is false until
     * read or the setters run.
     */
    public static class TerminalEnableData extends MappableAdapter {
        protected long terminal;
        protected long user;
        protected Date date;        
        protected boolean enabled;
        
        @Override
        public void read(MappingFactory factory, Map data) throws Exception {
            super.read(factory, data);
            setTerminal(factory.getLong(data, "terminal"));
            setUser(factory.getLong(data, "user"));
            setDate(factory.getDate(data, "date"));
            // enabled is read with getBoolean and written as a boolean under the same key in both
            // directions.
            setEnabled(factory.getBoolean(data, "enabled"));
        }

        @Override
        public Map write(MappingFactory factory, boolean deep) {
            Map data = super.write(factory, deep);  
            factory.put(data, "terminal", getTerminal());
            factory.put(data, "user", getUser());
            factory.put(data, "date", getDate());
            factory.put(data, "enabled", isEnabled());
            return data;
        }

        public long getTerminal() {
            return terminal;
        }

        public void setTerminal(long terminal) {
            this.terminal = terminal;
        }

        public long getUser() {
            return user;
        }

        public void setUser(long user) {
            this.user = user;
        }

        public Date getDate() {
            return date;
        }

        public void setDate(Date date) {
            this.date = date;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }
}
