/*
 * Response built from a request. Each constructor copies the request's id, timeout, method and url
 * into the superclass, then copies its host address, and attaches either mappables or a raw string
 * of them. The attribute-map round trip adds a message and that raw string after the superclass
 * fields.
 */
package com.selnoto.event;

import com.selnoto.db.Mappable;
import com.selnoto.db.MappingFactory;

import java.util.List;
import java.util.Map;

public class ResponseEventMessage extends RequestEventMessage {
    protected String message;
    protected String rawMappables;

    public ResponseEventMessage() {
    }

    public ResponseEventMessage(RequestEventMessage request, Mappable mappable) {
        super(request.getId(), request.getTimeout(), request.getMethod(), request.getUrl(), mappable);
        setHostAddress(request.getHostAddress());
    }

    public ResponseEventMessage(RequestEventMessage request, List<Mappable> mappables) {
        super(request.getId(), request.getTimeout(), request.getMethod(), request.getUrl(), mappables);
        setHostAddress(request.getHostAddress());
    }

    public ResponseEventMessage(RequestEventMessage request, String rawMappables) {
        // The cast selects the single-Mappable superclass constructor with no payload, so the raw
        // string alone carries the content.
        super(request.getId(), request.getTimeout(), request.getMethod(), request.getUrl(), (Mappable) null);
        setHostAddress(request.getHostAddress());
        setRawMappables(rawMappables);
    }

    @Override
    public void read(MappingFactory factory, Map attributes) throws Exception {
        super.read(factory, attributes);
        setMessage(factory.getString(attributes, "message"));
        // Read and write use the same two keys, so a message survives a round trip.
        setRawMappables(factory.getString(attributes, "rawMappables"));
    }

    @Override
    public Map write(MappingFactory factory, boolean upward) {
        Map v = super.write(factory, upward);
        factory.put(v, "message", getMessage());
        factory.put(v, "rawMappables", getRawMappables());
        return v;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getRawMappables() {
        return rawMappables;
    }

    public void setRawMappables(String rawMappables) {
        this.rawMappables = rawMappables;
    }
}
