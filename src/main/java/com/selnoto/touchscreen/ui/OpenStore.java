/*
 * Carries a map of exchange rates with string keys and values, placed under "exchangeRates" only
 * when it is present and non-empty.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.HashMap;
import java.util.Map;

public class OpenStore extends MappableAdapter {

    protected Map<String,String> exchangeRates;

    @Override
    public void read(final MappingFactory factory, final Map map) throws Exception {
        super.read(factory, map);
        if (map.get("exchangeRates") != null) {
            // The incoming map is copied into a new HashMap, so later changes to the source map do
            // not show here. The copy is unchecked, so non-string entries pass through.
            setExchangeRates(new HashMap((Map)map.get("exchangeRates")));
        }        
    }

    @Override
    public Map write(MappingFactory factory, boolean identifyOwner) {
        Map map = super.write(factory, identifyOwner);
        if (exchangeRates != null && !exchangeRates.isEmpty()) {
            map.put("exchangeRates", new HashMap(exchangeRates));
        }        
        return map;
    }

    public Map<String,String> getExchangeRates() {
        return exchangeRates;
    }

    public void setExchangeRates(Map<String,String> exchangeRates) {
        this.exchangeRates = exchangeRates;
    }
    
}
