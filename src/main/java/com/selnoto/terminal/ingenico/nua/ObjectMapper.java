/*
 * Converts between JSON text, plain maps and this package's Mappable objects, using a fresh
 * MappingFactoryAdapter per call, so any non-map type that is read comes back as an Event. Reading
 * parses with the parser from ObjectMapperProvider, and exceptions are caught, logged and turned
 * into a null result.
 */
package com.selnoto.terminal.ingenico.nua;

import com.codename1.io.JSONParser;
import com.codename1.io.Log;
import com.codename1.processing.Result;
import com.codename1.util.regex.StringReader;
import com.selnoto.db.Mappable;

import java.util.List;
import java.util.Map;

public class ObjectMapper extends com.selnoto.event.ObjectMapper {

    @Override
    public String writeValueAsString(Object o) {
        // A Mappable is first flattened into a map with a non-shallow write; anything that is
        // neither a Mappable nor a Map yields null.
        String s = null;
        if(o instanceof Mappable) {
            s = Result.fromContent(((Mappable)o).write(new MappingFactoryAdapter(), false)).toString();
        } else if(o instanceof Map) {
            s = Result.fromContent((Map)o).toString();
        }
        return s;        
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T readValue(String json, Class<T> clazz) {
        T v = null;
        JSONParser jsp = ObjectMapperProvider.getJSONParser();
        // Asking for Map.class returns the raw parsed map without going through the factory.
        if(clazz == Map.class) {
            try {
                v = (T)jsp.parseJSON(new StringReader(json));
            } catch(Exception err) {
                Log.e(err);
            }
        } else {
            try {
                MappingFactoryAdapter factory = new MappingFactoryAdapter();
                v = factory.create(clazz, jsp.parseJSON(new StringReader(json)));
            } catch(Exception err) {
                Log.e(err);
            }
        }
        return v;    
    }

    @Override
    public <T> T readValue(Map map, Class<T> clazz) {
        T v = null;
        try {
            MappingFactoryAdapter factory = new MappingFactoryAdapter();
            // As with the string variant, the class argument does not change what is built, since
            // the factory's create always makes an Event.
            v = factory.create(clazz, map);
        } catch(Exception err) {
            Log.e(err);
        }
        return v;
    }
    
    public static<T extends Mappable> Map<String, Map> generate(Map<String, T> cache) {
        return com.selnoto.event.ObjectMapper.generate(new MappingFactoryAdapter(), cache);
    }

    public static<T extends Mappable> List<Map> generate(List<T> data) {
        return com.selnoto.event.ObjectMapper.generate(new MappingFactoryAdapter(), data);
    }

    public static List<Mappable> generateMappables(List<Map> data) {
        return com.selnoto.event.ObjectMapper.generateMappables(new MappingFactoryAdapter(), data);
    }

}
