/*
 * Converts between JSON text, raw maps and Mappable objects, overriding the base event mapper.
 * Each call builds a fresh MappingFactoryAdapter that is handed Manager.getStore() three times,
 * then writes through Mappable.write or reads through factory.create. Parsing uses a parser from
 * ObjectMapperProvider. Read failures are logged and return null instead of throwing, so callers
 * must check for null.
 */
package com.selnoto.touchscreen;

import com.codename1.io.JSONParser;
import com.codename1.io.Log;
import com.codename1.processing.Result;
import com.codename1.util.regex.StringReader;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappingFactory;
import com.selnoto.event.ResponseEventMessage;

import java.util.List;
import java.util.Map;

public class ObjectMapper extends com.selnoto.event.ObjectMapper {     
    
    @Override
    public String writeValueAsString(Object o) {
        // Stays null for an object that is neither Mappable nor Map, so such input is returned as
        // null.
        String result = null;
        if(o instanceof Mappable) {
            MappingFactory factory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
            Map raw = ((Mappable) o).write(factory, false);
            // A response message can carry already serialized JSON under "rawMappables". When
            // "mappables" is absent, that text is spliced in verbatim rather than being encoded
            // again as a quoted string value.
            if(o instanceof ResponseEventMessage && !raw.containsKey("mappables") && raw.containsKey("rawMappables")) {
                String mappables = (String) raw.remove("rawMappables");  
                Result rawJson = Result.fromContent(raw);
                String day = rawJson.toString();
                // Splice point is just before the last closing brace of the serialized map.
                int i = day.lastIndexOf("}");
                StringBuilder sb = new StringBuilder(day);
                // Both inserts use the same index, so the second lands ahead of the first and the
                // key precedes the value. For example, {"a":1} with i=6 becomes {"a":1[..]} and
                // then {"a":1,"mappables": [..]}.
                sb.insert(i, mappables);
                sb.insert(i, ",\"mappables\": ");
                result = sb.toString();
            } 
            // Covers every Mappable that did not take the splice path.
            if(result == null) {
                Result json = Result.fromContent(raw);
                result = json.toString();
            } 
        } else if(o instanceof Map) {
            Result json = Result.fromContent((Map) o);
            result = json.toString();
        }   
        return result;
    }
    
    @Override
    public <T> T readValue(String json, Class<T> clazz) {
        T result = null;
        JSONParser jsonParser = ObjectMapperProvider.getJSONParser();
        // A Map request returns the parsed structure itself; any other class is built from it by
        // the factory.
        if(clazz == Map.class) {
            try {
                result = (T) jsonParser.parseJSON(new StringReader(json));
            } catch(Exception e) {
                Log.e(e);
            }
        } else {
            MappingFactory factory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
            try {
                // Parsing and creation share one try, so a parse error and a mapping error both
                // end in a logged null.
                result = factory.create(clazz, jsonParser.parseJSON(new StringReader(json)));
            } catch(Exception e) {
                Log.e(e);
            }
        }
        return result;
    }
    
    @Override
    public <T> T readValue(Map map, Class<T> clazz) {
        T result = null;
        MappingFactory factory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
        try {
            result = factory.create(clazz, map);
        } catch(Exception e) {
            Log.e(e);
        }
        return result;
    }
    
    /**
     * The generate helpers only add a store-backed factory to the base class's static conversions.
     */
    public static <T extends Mappable> Map<String,Map> generate(Map<String,T> jsonables) {
        MappingFactory factory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
        return com.selnoto.event.ObjectMapper.generate(factory, jsonables);
    }            
    
    public static <T extends Mappable> List<Map> generate(List<T> jsonables) {
        MappingFactory factory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
        return com.selnoto.event.ObjectMapper.generate(factory, jsonables);
    }
    
    public static List<Mappable> generateMappables(List<Map> jsonables) {
        MappingFactory factory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
        return com.selnoto.event.ObjectMapper.generateMappables(factory, jsonables);
    }    
}
