/*
 * Parses a JSON reply into one flat table of string values keyed by their bare names, so callers
 * can look up leaf values without knowing which section holds them. read hands the whole parsed
 * map to flatten, which walks it depth first, and getString looks keys up in the shared table. A
 * second read on the same object adds to the same table, so values kept from an earlier reply take
 * precedence over later ones with the same key.
 */
package com.selnoto.host.factor4;

import com.selnoto.touchscreen.ObjectMapperProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * A FACTOR4 JSON reply, flattened to its leaf values by key. The reply nests its values in
 * sections (standardHeader, balances and so on), and PaymentHandler asks for them by bare key such
 * as "status" or "amount".
 */
public class Response {

    /**
     * Holds only strings, and a Hashtable refuses null values, which is why flatten skips JSON
     * nulls before putting.
     */
    private Hashtable<String, String> fields = new Hashtable<String, String>();

    public Response() {
    }

    /**
     * Reads the UTF-8 JSON body. Parse errors reach the caller.
     */
    public void read(InputStream is) throws IOException {
        flatten(ObjectMapperProvider.getJSONParser().parseJSON(new InputStreamReader(is, "UTF-8")));
    }

    /**
     * A map's own leaf values are taken before its nested sections, and a key keeps the first
     * value found, so an outer value wins over a nested one of the same name.
     */
    private void flatten(Map m) {
        for (Object key : m.keySet()) {
            Object value = m.get(key);
            // Maps and lists are left to the second pass and are never stored as strings; for
            // example {"status":"A","balances":{"amount":"5"}} gives status=A and amount=5.
            if (value != null && !(value instanceof Map) && !(value instanceof List) && !fields.containsKey(key.toString())) {
                fields.put(key.toString(), value.toString());
            }
        }
        for (Object value : m.values()) {
            if (value instanceof Map) {
                flatten((Map) value);
            } else if (value instanceof List) {
                // Only the map items of a list are walked, so scalar items in a list and lists
                // nested directly in lists add nothing.
                for (Object item : (List) value) {
                    if (item instanceof Map) {
                        flatten((Map) item);
                    }
                }
            }
        }
    }

    /**
     * A missing field returns "", the same as a present empty one.
     */
    public String getString(String field) {
        String value = fields.get(field);
        return value == null ? "" : value;
    }

}
