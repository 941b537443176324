/*
 * Contract for moving values between objects and string-keyed maps. Typed put methods store a
 * value under a key, and typed getters read it back and may throw on bad input. create builds an
 * object from a map, and get fetches one by numeric id or by part number, with an optional fetch
 * key. A flag tells writers whether to limit output to the main mappable, and delete removes a
 * Mappable.
 */
package com.selnoto.db;

import java.util.Date;
import java.util.Map;

public interface MappingFactory {
    
    public Object put(Map map, String key, double value);

    public Object put(Map map, String key, int value);

    public Object put(Map map, String key, long value);

    public Object put(Map map, String key, short value);

    public Object put(Map map, String key, Boolean value);

    public Object put(Map map, String key, Integer value);

    public Object put(Map map, String key, Double value);

    public Object put(Map map, String key, Long value);

    public Object put(Map map, String key, Short value);

    public Object put(Map map, String key, String value);

    public Object put(Map map, String key, Date value);
    
    public Object put(Map map, String key, boolean value);

    public Short getShort(Map map, String key) throws Exception;

    public Integer getInteger(Map map, String key) throws Exception;

    public Long getLong(Map map, String key) throws Exception;

    public Double getDouble(Map map, String key) throws Exception;

    public String getString(Map map, String key) throws Exception;

    public Date getDate(Map map, String key) throws Exception;

    public boolean getBoolean(Map map, String key) throws Exception;

    public Boolean getBoolean(Map map, String key, Boolean d) throws Exception;

    public Mappable getMainMappable();

    public boolean limitToMainMappable();

    public void setLimitToMainMappable(boolean limitToMain);

    public <T> T create(Class<T> classType, Map map) throws Exception;

    public <T> T get(Class<T> classType, long id) throws Exception;

    public <T> T get(Class<T> classType, long id, String fetchKey) throws Exception;

    public <T> T get(Class<T> classType, String partnumber) throws Exception;

    public <T> T get(Class<T> classType, String partnumber, String fetchKey) throws Exception;

    public void delete(Mappable mappable) throws Exception;
    
}
