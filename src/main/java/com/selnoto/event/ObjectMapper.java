/*
 * Converts between Mappable objects, JSON text and attribute maps. Writing turns a Mappable into a
 * map with a new MappingFactoryAdapter and renders it as JSON. Reading parses JSON with JSONParser
 * and either returns the map itself or has a new adapter build the requested class from it. Errors
 * are logged and give null instead of an exception. The static helpers apply a caller's factory to
 * whole maps and lists.
 */
package com.selnoto.event;

import com.codename1.io.JSONParser;
import com.codename1.io.Log;
import com.codename1.processing.Result;
import com.codename1.util.regex.StringReader;
import com.selnoto.MappingFactoryAdapter;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappingFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ObjectMapper {

    public String writeValueAsString(Object r) {
        Map attributes = null;
        if (r instanceof Mappable) {
            MappingFactoryAdapter factory = new MappingFactoryAdapter(null, null, null);
            attributes = ((Mappable) r).write(factory, false);
        }
        // Input that is not a Mappable gives null rather than JSON.
        return attributes == null ? null : Result.fromContent(attributes).toString();
    }

    public <T> T readValue(String s, Class<T> clazz) {
        JSONParser parser = new JSONParser();
        // These are static settings, so they change every later parse in the program, not only
        // this call.
        JSONParser.setUseBoolean(true);
        JSONParser.setUseLongs(true);
        Object r = null;
        if (clazz == Map.class) {
            try {
                r = parser.parseJSON(new StringReader(s));
            } catch (Exception ex) {
                Log.e(ex);
            }
        } else {
            try {
                MappingFactoryAdapter factory = new MappingFactoryAdapter(null, null, null);
                r = factory.create(clazz, parser.parseJSON(new StringReader(s)));
            } catch (Exception ex) {
                Log.e(ex);
            }
        }
        // Unchecked cast: a wrong type is not caught here and only fails where the caller uses the
        // result.
        return (T) r;
    }

    public <T> T readValue(Map attributes, Class<T> clazz) {
        Object r = null;
        try {
            MappingFactoryAdapter factory = new MappingFactoryAdapter(null, null, null);
            r = factory.create(clazz, attributes);
        } catch (Exception ex) {
            Log.e(ex);
        }
        return (T) r;
    }

    public static <T extends Mappable> Map<String, Map> generate(MappingFactory factory, Map<String, T> originals) {
        Map<String, Map> outputs = new HashMap<String, Map>();
        for (Map.Entry<String, T> item : originals.entrySet()) {
            outputs.put(item.getKey(), item.getValue().write(factory, false));
        }
        return outputs;
    }

    public static <T extends Mappable> List<Map> generate(MappingFactory factory, List<T> originals) {
        List<Map> outputs = new ArrayList<Map>();
        for (T original : originals) {
            outputs.add(original.write(factory, false));
        }
        return outputs;
    }

    public static List<Mappable> generateMappables(MappingFactory factory, List<Map> originals) {
        List<Mappable> outputs = new ArrayList<Mappable>();
        for (Map original : originals) {
            try {
                // A map the factory cannot build is logged and skipped, so the output can be
                // shorter than the input.
                outputs.add(factory.create(Mappable.class, original));
            } catch (Exception ex) {
                Log.e(ex);
            }
        }
        return outputs;
    }
    
}
