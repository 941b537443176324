/*
 * Answers a GET for the store's areas: when no path follows "area", it returns a map with every
 * area written through a MappingFactoryAdapter, plus a hostessGuide flag.
 */
package com.selnoto.touchscreen.rest.internal.ui;

import com.selnoto.db.MappableMap;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.touchscreen.Area;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class AreaRest {
    
    public static UIResponseEventMessage handleRequest (UIRequestEventMessage message, 
            Store store, Terminal terminal, StringTokenizer tokenizer) throws Exception {
        
        UIResponseEventMessage response = null;
        // Any other method, or extra path segments, yields null, which Application passes back as
        // no response.
        if (!tokenizer.hasMoreElements() && message.isGet()){
            response = getAreas(message, store);
        } 
        
        return response;
    }
    
    private static UIResponseEventMessage getAreas (UIRequestEventMessage message, 
            Store store) throws Exception {
        
        MappingFactoryAdapter adapter = new MappingFactoryAdapter(store, store, store);
        Map<String, Object> data = new HashMap<>();
        ArrayList<Map<String, Object>> areas = new ArrayList<>();
        data.put("areas", areas);
        // True only when MODULE_TIME_ATTENDANCE parses as true and the requester is granted
        // VIEW_HOSTESS_GUIDE; with the module off, the permission check is skipped.
        data.put("hostessGuide", Boolean.parseBoolean(store.getParam("MODULE_TIME_ATTENDANCE")) && message.isGranted(store, "VIEW_HOSTESS_GUIDE", new Status()));
        Enumeration<Area> e = store.getAreas();
        while (e.hasMoreElements()){
            areas.add(e.nextElement().write(adapter, true));
        }

        return Application.generateResponseMessage(message, new MappableMap(data));
    }        
}
