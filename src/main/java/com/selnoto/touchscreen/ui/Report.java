/*
 * Carries a report's name, parent group, group and server ids, two flags, a date and an option,
 * together with html text and rows of string cells. read and write copy each field by its key. The
 * lines are copied only at the outer level, so the inner row lists are shared with the map they
 * came from or went into.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/**
 * Report Wrapper Class.
 * 
 */
public class Report extends MappableAdapter {
    protected String name;
    protected String parentGroup;
    /**
     * Boxed Long so that group and server can be null; lastClockIn and lastOpen are plain booleans
     * and always have a value.
     */
    protected Long group;
    protected Long server;
    protected boolean lastClockIn;
    protected boolean lastOpen;
    protected Date date;
    protected String option;
    protected String html;
    /**
     * Each inner list is one row of cells; null until set or read from a map that has lines.
     */
    protected ArrayList<ArrayList<String>> lines;

    @Override
    public void read(MappingFactory factory, Map o) throws Exception {
        super.read(factory, o);
        setName(factory.getString(o, "name"));
        setParentGroup(factory.getString(o, "parentGroup"));
        setGroup(factory.getLong(o, "group"));
        setServer(factory.getLong(o, "server"));
        setLastClockIn(factory.getBoolean(o, "lastClockIn"));
        setLastOpen(factory.getBoolean(o, "lastOpen"));
        setDate(factory.getDate(o, "date"));
        setOption(factory.getString(o, "option"));
        setHtml(factory.getString(o, "html"));
        // Without a lines key the previous rows are kept; with one they are replaced by a new
        // outer list. The value must be an ArrayList, or read throws ClassCastException. The inner
        // casts are unchecked, so a wrong element type fails only later, when a row is used as a
        // list of strings.
        if (o.get("lines") != null) {
            lines = new ArrayList<ArrayList<String>>();
            for (Iterator i = ((ArrayList) o.get("lines")).iterator(); i.hasNext();) {
                lines.add((ArrayList<String>) i.next());
            }
        }
    }

    @Override
    public Map write(MappingFactory factory, boolean full) {
        Map o = super.write(factory, full);
        factory.put(o, "name", getName());
        factory.put(o, "parentGroup", getParentGroup());
        factory.put(o, "group", getGroup());
        factory.put(o, "server", getServer());
        factory.put(o, "lastClockIn", isLastClockIn());
        factory.put(o, "lastOpen", isLastOpen());
        factory.put(o, "date", getDate());
        factory.put(o, "option", getOption());
        factory.put(o, "html", getHtml());
        // A null or empty list omits the key, so reading the map back gives null lines, not an
        // empty list. The outer list is new, but each row is the same object, so changing a row
        // after write also changes the map.
        if (lines != null && !lines.isEmpty()) {
            ArrayList a = new ArrayList();
            o.put("lines", a);
            for (ArrayList<String> l : lines) {
                a.add(l);
            }
        }
        return o;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParentGroup() {
        return parentGroup;
    }

    public void setParentGroup(String parentGroup) {
        this.parentGroup = parentGroup;
    }

    public Long getGroup() {
        return group;
    }

    public void setGroup(Long group) {
        this.group = group;
    }

    public Long getServer() {
        return server;
    }

    public void setServer(Long server) {
        this.server = server;
    }

    public boolean isLastClockIn() {
        return lastClockIn;
    }

    public void setLastClockIn(boolean lastClockIn) {
        this.lastClockIn = lastClockIn;
    }

    public boolean isLastOpen() {
        return lastOpen;
    }

    public void setLastOpen(boolean lastOpen) {
        this.lastOpen = lastOpen;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getOption() {
        return option;
    }

    public void setOption(String option) {
        this.option = option;
    }

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public ArrayList<ArrayList<String>> getLines() {
        return lines;
    }

    public void setLines(ArrayList<ArrayList<String>> lines) {
        this.lines = lines;
    }
}
