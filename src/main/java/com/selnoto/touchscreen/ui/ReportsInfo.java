/*
 * Holds a mapped description of available reports together with lists of parent groups, groups and
 * servers, and converts it to and from a plain Map through MappingFactory. read fills each list
 * only when its key is present. Report entries are built as ReportInfo objects through
 * factory.create, while groups and servers keep their raw Map elements. write mirrors read but
 * skips null or empty lists, so an empty list that is read in comes back out with its key missing.
 * The nested ReportInfo carries a report name, option strings and boolean flags, and maps them the
 * same way.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.ArrayList;
import java.util.Map;

public class ReportsInfo extends MappableAdapter {
    
    /**
     * Stays null until read sees a "reports" key or the setter is called; write treats null and
     * empty alike and omits the key.
     */
    protected ArrayList<ReportInfo> reports;
    protected ArrayList<String> parentGroups;
    /**
     * Groups and servers keep the Map elements exactly as read, with no typed wrapper around them.
     */
    protected ArrayList<Map> groups;
    protected ArrayList<Map> servers;
    
    @Override
    public void read(MappingFactory factory, Map data) throws Exception {
        // The base class reads its own fields first; the lists below are then added on top.
        super.read(factory, data);
        // A missing or null "reports" key leaves the field as it was (null on a fresh object)
        // rather than clearing it, while a present but empty list gives an empty ArrayList.
        if (data.get("reports") != null) {
            reports = new ArrayList<ReportInfo>();
            // The value is cast to ArrayList and each element to Map, so another List
            // implementation or a non-map element throws ClassCastException.
            for (Object item : (ArrayList)data.get("reports")) {
                reports.add(factory.create(ReportInfo.class, (Map)item));
            }
        }
        if (data.get("parentGroups") != null) {
            parentGroups = new ArrayList<String>();
            for (Object item : (ArrayList)data.get("parentGroups")) {
                // Each element is cast to String, so a number or nested map in "parentGroups"
                // throws ClassCastException.
                parentGroups.add((String)item);
            }
        }
        if (data.get("groups") != null) {
            groups = new ArrayList<Map>();
            for (Object item : (ArrayList)data.get("groups")) {
                // Elements are added by reference, so the stored maps are the same objects held in
                // data.
                groups.add((Map)item);
            }
        }
        if (data.get("servers") != null) {
            servers = new ArrayList<Map>();
            for (Object item : (ArrayList)data.get("servers")) {
                servers.add((Map)item);
            }
        }
    }

    @Override
    public Map write(MappingFactory factory, boolean recurse) {     
        // The map from the base class write is the one these keys are added to and returned.
        Map out = super.write(factory, recurse);
        // A list of size 0 produces no "reports" key, and read then leaves the field null instead
        // of empty.
        if (reports != null && !reports.isEmpty()) {
            ArrayList<Map> stream = new ArrayList<Map>();
            // The list is placed in out before it is filled; it is the same reference, so the
            // entries added afterward still appear in the output.
            out.put("reports", stream);
            for (ReportInfo report : reports) {
                // Each report writes itself with the same recurse flag passed in here.
                stream.add(report.write(factory, recurse));
            }
        }
        if (parentGroups != null && !parentGroups.isEmpty()) {
            // A fresh list is written, so later changes to parentGroups do not reach the output
            // map.
            ArrayList<String> stream = new ArrayList<String>();
            out.put("parentGroups", stream);
            for (String report : parentGroups) {
                stream.add(report);
            }
        }
        if (groups != null && !groups.isEmpty()) {
            // Unlike reports and parentGroups, the field's own list is put into the map, so
            // changes made to one afterward show in the other.
            out.put("groups", groups);
        }
        if (servers != null && !servers.isEmpty()) {
            out.put("servers", servers);
        }
        return out;
    }

    /**
     * @return the reports
     */
    public ArrayList<ReportInfo> getReports() {
        return reports;
    }

    /**
     * @param reports the reports to set
     */
    public void setReports(ArrayList<ReportInfo> reports) {
        this.reports = reports;
    }

    /**
     * @return the parentGroups
     */
    public ArrayList<String> getParentGroups() {
        return parentGroups;
    }

    /**
     * @param parentGroups the parentGroups to set
     */
    public void setParentGroups(ArrayList<String> parentGroups) {
        this.parentGroups = parentGroups;
    }

    /**
     * @return the groups
     */
    public ArrayList<Map> getGroups() {
        return groups;
    }

    /**
     * @param groups the groups to set
     */
    public void setGroups(ArrayList<Map> groups) {
        this.groups = groups;
    }

    /**
     * @return the servers
     */
    public ArrayList<Map> getServers() {
        return servers;
    }

    /**
     * @param servers the servers to set
     */
    public void setServers(ArrayList<Map> servers) {
        this.servers = servers;
    }
    
    /**
     * One report entry: a name, an optional list of option strings, and eight boolean flags that
     * are read and written one for one.
     */
    public static class ReportInfo extends MappableAdapter {
        
        protected String name;
        protected ArrayList<String> options;
        
        /**
         * These flags default to false, but read overwrites every one with whatever
         * factory.getBoolean yields for its key.
         */
        protected boolean group;
        protected boolean allGroups;
        protected boolean server;
        protected boolean lastClockIn;
        protected boolean lastOpen;
        protected boolean date;
        protected boolean disabled = false;
        
        @Override
        public void read(MappingFactory factory, Map data) throws Exception {
            super.read(factory, data);
            // The name and all seven flags are set on each read, unlike options, which changes
            // only when its key is present.
            setName(factory.getString(data, "name"));
            setGroup(factory.getBoolean(data, "group"));
            setAllGroups(factory.getBoolean(data, "allGroups"));
            setServer(factory.getBoolean(data, "server"));
            setLastClockIn(factory.getBoolean(data, "lastClockIn"));
            setLastOpen(factory.getBoolean(data, "lastOpen"));
            setDate(factory.getBoolean(data, "date"));
            setDisabled(factory.getBoolean(data, "disabled"));
            // With no "options" key the field keeps its previous value, null on a fresh object.
            if (data.get("options") != null) {
                options = new ArrayList<String>();
                for (Object item : (ArrayList)data.get("options")) {
                    options.add((String)item);
                }
            }
        }

        @Override
        public Map write(MappingFactory factory, boolean recurse) {     
            Map out = super.write(factory, recurse);
            // All eight scalar keys are written every time, including a null name; options is
            // written only when non-empty.
            factory.put(out, "name", getName());
            factory.put(out, "group", isGroup());
            factory.put(out, "allGroups", isAllGroups());
            factory.put(out, "server", isServer());
            factory.put(out, "lastClockIn", isLastClockIn());
            factory.put(out, "lastOpen", isLastOpen());
            factory.put(out, "date", isDate());
            factory.put(out, "disabled", isDisabled());
            if (options != null && !options.isEmpty()) {
                // A copy of options is written, so the output map does not share the field's list.
                ArrayList<String> stream = new ArrayList<String>();
                out.put("options", stream);
                for (String report : options) {
                    stream.add(report);
                }
            }
            return out;
        }
        
        /**
         * @return the name
         */
        public String getName() {
            return name;
        }

        /**
         * @param name the name to set
         */
        public void setName(String name) {
            this.name = name;
        }

        /**
         * @return the options
         */
        public ArrayList<String> getOptions() {
            return options;
        }

        /**
         * @param options the options to set
         */
        public void setOptions(ArrayList<String> options) {
            this.options = options;
        }

        /**
         * @return the group
         */
        public boolean isGroup() {
            return group;
        }

        /**
         * @param group the group to set
         */
        public void setGroup(boolean group) {
            this.group = group;
        }

        /**
         * @return the allGroups
         */
        public boolean isAllGroups() {
            return allGroups;
        }

        /**
         * @param allGroups the allGroups to set
         */
        public void setAllGroups(boolean allGroups) {
            this.allGroups = allGroups;
        }

        /**
         * @return the server
         */
        public boolean isServer() {
            return server;
        }

        /**
         * @param server the server to set
         */
        public void setServer(boolean server) {
            this.server = server;
        }

        /**
         * @return the lastClockIn
         */
        public boolean isLastClockIn() {
            return lastClockIn;
        }

        /**
         * @param lastClockIn the lastClockIn to set
         */
        public void setLastClockIn(boolean lastClockIn) {
            this.lastClockIn = lastClockIn;
        }

        /**
         * @return the lastOpen
         */
        public boolean isLastOpen() {
            return lastOpen;
        }

        /**
         * @param lastOpen the lastOpen to set
         */
        public void setLastOpen(boolean lastOpen) {
            this.lastOpen = lastOpen;
        }

        /**
         * @return the date
         */
        public boolean isDate() {
            return date;
        }

        /**
         * @param date the date to set
         */
        public void setDate(boolean date) {
            this.date = date;
        }

        /**
         * @return the disabled
         */
        public boolean isDisabled() {
            return disabled;
        }

        /**
         * @param disabled the disabled to set
         */
        public void setDisabled(boolean disabled) {
            this.disabled = disabled;
        }
    }
}
