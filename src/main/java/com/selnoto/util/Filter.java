package com.selnoto.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the items that pass, in their order.
 */
public abstract class Filter<T> {

    public abstract boolean passes(T item);

    public List<T> filter(Iterable<T> items) {
        List<T> passed = new ArrayList<T>();
        for (T item : items) {
            if (passes(item)) {
                passed.add(item);
            }
        }
        return passed;
    }
}
