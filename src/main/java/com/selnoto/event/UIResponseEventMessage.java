/*
 * Response subtype whose three constructors only forward to the matching parent constructors, so
 * it copies request fields and payloads the same way.
 */
package com.selnoto.event;

import com.selnoto.db.Mappable;

import java.util.List;

public class UIResponseEventMessage extends ResponseEventMessage {

    public UIResponseEventMessage() {
    }

    public UIResponseEventMessage(RequestEventMessage request, Mappable mappable) {
        super(request, mappable);
    }

    public UIResponseEventMessage(RequestEventMessage request, List<Mappable> mappables) {
        super(request, mappables);
    }

    public UIResponseEventMessage(RequestEventMessage request, String rawMappables) {
        super(request, rawMappables);
    }
}
