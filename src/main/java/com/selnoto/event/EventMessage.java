/*
 * Base event holding a root id, source id, host address, date and a list of mappable payloads,
 * converted to and from attribute maps through a MappingFactory. read fills these fields after the
 * superclass reads its own keys, and write adds them to the superclass map. Single-payload helpers
 * wrap a value into a one-element list or return the first element.
 */
package com.selnoto.event;

import com.selnoto.db.Mappable;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class EventMessage extends MappableAdapter {
    protected Long rootId;
    protected Long sourceId;
    protected String hostAddress;
    protected Date date;
    protected List<Mappable> mappables;

    public EventMessage() {
    }

    public EventMessage(Mappable r) {
        setMappable(r);
    }

    public EventMessage(List<Mappable> mappables) {
        setMappables(mappables);
    }

    @Override
    public void read(MappingFactory factory, Map attributes) throws Exception {
        super.read(factory, attributes);
        // The null check keeps an absent key null instead of passing it to the factory, and
        // sourceId follows the same pattern.
        setRootId(attributes.get("rootId") == null ? null : factory.getLong(attributes, "rootId"));
        setSourceId(attributes.get("sourceId") == null ? null : factory.getLong(attributes, "sourceId"));
        setHostAddress((String)attributes.get("hostAddress"));
        setDate(factory.getDate(attributes, "date"));
        // Each nested map becomes a Mappable through the factory. Without the key the current list
        // is left untouched, so a reused instance keeps its old payloads.
        if(attributes.get("mappables") != null) {
            List<Map> mappables = (List<Map>)attributes.get("mappables");
            this.mappables = new ArrayList<Mappable>();
            for (Map attr : mappables) {
                this.mappables.add(factory.create(Mappable.class, attr));
            }
        }
    }

    @Override
    public Map write(MappingFactory factory, boolean upward) {
        Map v = super.write(factory, upward);
        factory.put(v, "rootId", getRootId());
        // Only sourceId is skipped when null; rootId, hostAddress and date always go to the
        // factory.
        if(getSourceId() != null) {
            factory.put(v, "sourceId", getSourceId());
        }
        factory.put(v, "hostAddress", getHostAddress());
        factory.put(v, "date", getDate());
        // An empty list writes no key, so reading the map into a new instance gives a null list,
        // not an empty one.
        if(mappables != null && !mappables.isEmpty()) {
            v.put("mappables", Mappable.write(factory, mappables));
        }
        return v;
    }

    public Long getRootId() {
        return rootId;
    }

    public void setRootId(Long rootId) {
        this.rootId = rootId;
    }

    public Long getSourceId() {
        return sourceId;
    }

    public void setSourceId(Long sourceId) {
        this.sourceId = sourceId;
    }

    public String getHostAddress() {
        return hostAddress;
    }

    public void setHostAddress(String hostAddress) {
        this.hostAddress = hostAddress;
    }

    /**
     * @return the date
     */
    public Date getDate() {
        return date;
    }

    /**
     * @param date the date to set
     */
    public void setDate(Date date) {
        this.date = date;
    }

    public List<Mappable> getMappables() {
        return mappables;
    }

    public void setMappables(List<Mappable> mappables) {
        this.mappables = mappables;
    }

    public Mappable getMappable() {
        // A null list and an empty list both give null.
        return getMappables() == null || getMappables().isEmpty() ? null : getMappables().get(0);
    }

    public void setMappable(Mappable mappable) {
        if(mappable != null) {
            List<Mappable> mappables = new ArrayList<Mappable>(1);
            mappables.add(mappable);
            setMappables(mappables);
        } else {
            this.mappables = null;
        }
    }
}
