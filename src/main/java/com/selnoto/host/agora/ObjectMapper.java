/*
 * Converts mappables and maps to JSON text and parses JSON text back, using this host's parser
 * settings and factory adapter. Parsing to any type other than Map goes through the adapter's
 * create, which yields a Status. Parse and mapping errors are logged and give a null result
 * instead of an exception.
 */
package com.selnoto.host.agora;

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
        if(o instanceof Mappable){
            MappingFactoryAdapter f = new MappingFactoryAdapter();
            return Result.fromContent(((Mappable)o).write(f, false)).toString();
        }else if(o instanceof Map){
            return Result.fromContent((Map)o).toString();
        }
        // An object that is neither Mappable nor Map yields null rather than text.
        return null;
    }

    @Override
    public <T> T readValue(String src, Class<T> valueType) {
        JSONParser jp = ObjectMapperProvider.getJSONParser();
        // This is an identity check: only a request for exactly Map.class returns the raw parsed
        // map, while a subtype such as HashMap goes through the adapter.
        if(valueType == Map.class){
            try {
                return (T)jp.parseJSON(new StringReader(src));
            } catch (Exception ex) {
                Log.e(ex);
            }
        }else{
            try {
                return new MappingFactoryAdapter().create(valueType, jp.parseJSON(new StringReader(src)));
            } catch (Exception ex) {
                Log.e(ex);
            }
        }
        return null;
    }

    @Override
    public <T> T readValue(Map m, Class<T> valueType) {
        T t = null;
        try {
           t = new MappingFactoryAdapter().create(valueType, m);
        } catch (Exception ex) {
           Log.e(ex);
        }
        return t;
    }
    
    /**
     * The generate helpers only supply this package's adapter to the shared implementations.
     */
    public static <T extends Mappable>  Map<String, Map> generate(Map<String, T> map){
        return com.selnoto.event.ObjectMapper.generate(new MappingFactoryAdapter(), map);
    }
    
    public static <T extends Mappable> List<Map> generate(List<T> list){
        return com.selnoto.event.ObjectMapper.generate(new MappingFactoryAdapter(), list);
    }
    
    public static List<Mappable> generateMappables(List<Map> list){
        return com.selnoto.event.ObjectMapper.generateMappables(new MappingFactoryAdapter(), list);
    }
    
}
