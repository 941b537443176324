/*
 * Declares the conversion layer that Mappables use to build and read their map forms. create
 * rebuilds an object from a map, the typed put methods store values in map columns, and the typed
 * getters read them back. The get overloads fetch objects by a string or numeric id, optionally
 * with a class name. A flag, limitToMainMappable, sits alongside getMainMappable.
 */
package com.torberix.db;

import java.util.Date;
import java.util.Map;

public interface MappingFactory {
	
	public Mappable getMainMappable();
	public boolean limitToMainMappable();
	public void setLimitToMainMappable(boolean limitToMainMappable);
	
	public<T> T create(Class<T> clazz, Map map) throws Exception;

	public<T> T get(Class<T> clazz, String id) throws Exception;
	public<T> T get(Class<T> clazz, String id, String className) throws Exception;
	public<T> T get(Class<T> clazz, long id) throws Exception;
	public<T> T get(Class<T> clazz, long id, String className) throws Exception;

	/**
	 * Each put returns the value previously mapped under column; in MappingFactoryAdapter a null
	 * boxed value removes the column instead of storing null.
	 */
	public Object put(Map map, String column, Boolean value);
	public Object put(Map map, String column, String value);
	public Object put(Map map, String column, Date value);
	public Object put(Map map, String column, Short value);
	public Object put(Map map, String column, Integer value);
	public Object put(Map map, String column, Long value);
	public Object put(Map map, String column, Double value);
	public Object put(Map map, String column, short value);
	public Object put(Map map, String column, int value);
	public Object put(Map map, String column, long value);
	public Object put(Map map, String column, double value);
	public Object put(Map map, String column, boolean value);
	
	/**
	 * The numeric getters in MappingFactoryAdapter accept either a numeric string or a Number, and
	 * return null when the column is absent.
	 */
	public String getString(Map map, String column) throws Exception;
	public Date getDate(Map map, String column) throws Exception;
	public Short getShort(Map map, String column) throws Exception;
	public Integer getInteger(Map map, String column) throws Exception;
	public Long getLong(Map map, String column) throws Exception;
	public Double getDouble(Map map, String column) throws Exception;
	public boolean getBoolean(Map map, String column) throws Exception;

	public void delete(Mappable mappable) throws Exception;
}
