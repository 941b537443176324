/*
 * Adds a pairing id, timeout, method and url to the body that EventMessage carries, and moves them
 * to and from one attribute map through a MappingFactory. Both read and write hand the map to the
 * superclass first and then handle the four request keys, so the body and request fields share a
 * single map.
 */
package com.selnoto.event;

import com.selnoto.db.Mappable;
import com.selnoto.db.MappingFactory;

import java.util.List;
import java.util.Map;

/**
 * Request to a url with a method (GET, POST, PUT or DELETE) and an optional mappable body. The id
 * pairs it with its ResponseEventMessage; a timeout of 0 is unset and -1 waits without limit.
 */
public class RequestEventMessage extends EventMessage {
    protected long id;
    protected int timeout;
    protected String method;
    protected String url;

    public RequestEventMessage() {
    }

    /**
     * Leaves id and timeout at their default of 0.
     */
    public RequestEventMessage(String method, String url, Mappable mappable) {
        super(mappable);
        this.method = method;
        this.url = url;
    }

    public RequestEventMessage(long id, int timeout, String method, String url, Mappable mappable) {
        this(method, url, mappable);
        this.id = id;
        this.timeout = timeout;
    }

    /**
     * Repeats the field assignments because chaining through the three-argument constructor would
     * hand the superclass a single Mappable instead of the list.
     */
    public RequestEventMessage(long id, int timeout, String method, String url, List<Mappable> mappables) {
        super(mappables);
        this.id = id;
        this.timeout = timeout;
        this.method = method;
        this.url = url;
    }

    @Override
    public void read(MappingFactory factory, Map attributes) throws Exception {
        super.read(factory, attributes);
        // An absent id or timeout becomes 0 without calling the factory getter, so a sparse map
        // reads as unset; method and url are read with no such guard.
        setId(attributes.get("id") == null ? 0 : factory.getLong(attributes, "id"));
        setTimeout(attributes.get("timeout") == null ? 0 : factory.getInteger(attributes, "timeout"));
        setMethod(factory.getString(attributes, "method"));
        setUrl(factory.getString(attributes, "url"));
    }

    @Override
    public Map write(MappingFactory factory, boolean upward) {
        Map v = super.write(factory, upward);
        factory.put(v, "id", getId());
        factory.put(v, "timeout", getTimeout());
        factory.put(v, "method", getMethod());
        factory.put(v, "url", getUrl());
        return v;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isGet() {
        // Matching is exact and case-sensitive, so "get" or a null method gives false; the literal
        // on the left keeps a null method from throwing.
        return "GET".equals(method);
    }

    public boolean isPost() {
        return "POST".equals(method);
    }

    public boolean isPut() {
        return "PUT".equals(method);
    }

    public boolean isDelete() {
        return "DELETE".equals(method);
    }
}
