/*
 * Loads translated strings from classpath ".lang" property files and keeps one bundle per locale
 * in a static table. Static current and default locale names choose which bundle getInstance
 * returns. init and getInstance(baseName, locale) create and load bundles, and adding a bundle
 * also makes its locale current. read and write move the whole static table, both locale names and
 * each bundle's properties to and from a mapped form. getString looks up a key and can substitute
 * %1%-style placeholders.
 */
package com.selnoto.util;

import com.codename1.io.FileSystemStorage;
import com.codename1.io.Log;
import com.codename1.io.Properties;
import com.codename1.ui.Display;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class ResourceBundle extends MappableAdapter {
    /**
     * Shared by every instance and keyed by locale, so two base names cannot coexist for one
     * locale; the later one replaces the earlier.
     */
    private static Hashtable<String, ResourceBundle> resources = new Hashtable<String, ResourceBundle>();
    private static String currentLocale = null;
    private static String defaultLocale = "US";
    
    private String baseName;
    private String locale;
    private Properties props = null;
    
    private ResourceBundle() {
        this.baseName = null;
        this.locale = null;
    }
    
    private ResourceBundle(String baseName, String locale) {
        this.baseName = baseName;
        this.locale = locale;
    }

    /**
     * Also overwrites the static default locale used by all bundles.
     */
    private ResourceBundle(String baseName, String locale, String defaultLocale) {
        this(baseName, locale);
        ResourceBundle.defaultLocale = defaultLocale;
    }
    
    public static ResourceBundle getInstance() {
        return currentLocale != null ? (ResourceBundle) resources.get(currentLocale) : null;
    }
    
    public static ResourceBundle getDefaultInstance() {
        return defaultLocale != null ? (ResourceBundle) resources.get(defaultLocale) : null;
    }
    
    /**
     * Order matters here. The default locale is set before bundles load, so load can fall back to
     * it. Each add loads a file and makes its locale current, and the map's props are then merged
     * over the loaded ones. The stored current locale is applied last, so it wins over the last
     * add.
     */
    public void read(MappingFactory mappingFactory, Map map) throws Exception {
        super.read(mappingFactory, map);
        setDefaultLocale(mappingFactory.getString(map, "defaultLocale"));
        
        if (map.get("resources") != null) {
            Set entrySet = ((Map) map.get("resources")).entrySet();
            for (Iterator iterator = entrySet.iterator(); iterator.hasNext();) {
                Map.Entry entry = (Map.Entry) iterator.next();
                ResourceBundle bundle = new ResourceBundle(
                        mappingFactory.getString((Map) entry.getValue(), "baseName"), 
                        mappingFactory.getString((Map) entry.getValue(), "locale"));
                ResourceBundle.add(bundle);
                // props is non-null here because add has already called load, which creates it.
                if (((Map) entry.getValue()).get("props") != null) {
                    bundle.props.putAll((Map) ((Map)entry.getValue()).get("props"));
                }
            }
        }
        setCurrentLocale(mappingFactory.getString(map, "currentLocale"));
    }
    
    /**
     * Writes static state, so every instance produces the same resources section. Bundles with no
     * properties get no props entry, and keys and values are written as strings.
     */
    public Map write(MappingFactory mappingFactory, boolean binding) {
        Map map = super.write(mappingFactory, binding);
        mappingFactory.put(map, "currentLocale", getCurrentLocale());
        mappingFactory.put(map, "defaultLocale", getDefaultLocale());
        
        if (!resources.isEmpty()) {
            HashMap resourceMap = new HashMap();
            map.put("resources", resourceMap);
            Set entrySet = resources.entrySet();
            for (Iterator iterator = entrySet.iterator(); iterator.hasNext();) {
                Map.Entry entry = (Map.Entry) iterator.next();
                HashMap bundleMap = new HashMap();
                resourceMap.put(entry.getKey(), bundleMap);
                bundleMap.put("baseName", ((ResourceBundle) entry.getValue()).baseName);
                bundleMap.put("locale", ((ResourceBundle) entry.getValue()).locale);
                if (!((ResourceBundle) entry.getValue()).props.isEmpty()) {
                    HashMap propsMap = new HashMap();
                    bundleMap.put("props", propsMap);
                    Set eSet = ((ResourceBundle) entry.getValue()).props.entrySet();
                    for (Iterator pIterator = eSet.iterator(); pIterator.hasNext();) {
                        Map.Entry pEntry = (Map.Entry) pIterator.next();
                        propsMap.put(pEntry.getKey().toString(), pEntry.getValue().toString());
                    }
                }
            }
        }
        return map;
    }

    public static String getCurrentLocale() {
        return currentLocale;
    }
    
    public static void setCurrentLocale(String currentLocale) {
        ResourceBundle.currentLocale = currentLocale;
    }
    
    /**
     * A null or empty locale falls back to the current bundle; an unknown locale gives null
     * without loading anything.
     */
    public static ResourceBundle getInstance(String locale) {
        return locale != null && locale.length() != 0 ? (ResourceBundle) resources.get(locale) : ResourceBundle.getInstance();
    }

    /**
     * Loads on first request. If the locale already has a bundle, baseName is ignored and that
     * bundle is returned. Loading also makes the locale current.
     */
    public static ResourceBundle getInstance(String baseName, String locale) {
        ResourceBundle bundle = (ResourceBundle) resources.get(locale);
        if (bundle == null) {
            ResourceBundle.init(baseName, locale);
            bundle = (ResourceBundle) resources.get(locale);
        }  
        return bundle;
    }

    public static void init(String baseName, String locale) {
        add(new ResourceBundle(baseName, locale));
    }

    public static void init(String baseName, String locale, String defaultLocale) {
        add(new ResourceBundle(baseName, locale, defaultLocale));
    }
    
    /**
     * Replaces any bundle for the same locale, loads it, and switches the current locale to it.
     */
    private static void add(ResourceBundle bundle) {
        resources.put(bundle.locale, bundle);
        bundle.load();
        currentLocale = bundle.locale; 
    }

    public static void setDefaultLocale(String defaultLocale) {
        ResourceBundle.defaultLocale = defaultLocale;
    }

    public static String getDefaultLocale() {
        return defaultLocale;
    }

    /**
     * Tries three files in turn, each prefixed with the storage separator. For base name strings,
     * locale FR and default US, these are strings_FR.lang, strings_US.lang, then strings.lang. If
     * none is found, or baseName or locale is null, props stays empty. Errors are logged rather
     * than thrown, and any opened stream is closed in finally.
     */
    private synchronized void load() {
        InputStream input = null;
        FileSystemStorage fs = FileSystemStorage.getInstance();
        props = new Properties();
        try {
            if (baseName != null && locale != null) {
                String fileName;
                
                fileName = baseName + "_"+ locale + ".lang";
                input = Display.getInstance().getResourceAsStream(getClass(), fs.getFileSystemSeparator() + fileName);
                
                if (input == null) {
                    fileName = baseName + "_"+ defaultLocale + ".lang";
                    input = Display.getInstance().getResourceAsStream(getClass(), fs.getFileSystemSeparator() + fileName);
                    
                    
                    if (input == null) {
                        fileName = baseName + ".lang";
                        input = Display.getInstance().getResourceAsStream(getClass(), fs.getFileSystemSeparator() + fileName);
                    }
                }
               
            }
            
            if (input != null) {
                props.load(input);
            }

        } catch (Exception ex) {
            Log.e(ex);
        } finally {
            try {
                if (input != null) {
                    input.close();
                }

            } catch (IOException ex) {
                Log.e(ex);
            }
        }
        return;
    }
    
    /**
     * Never returns null: an empty ID or a missing key gives "". A null ID throws from length().
     */
    public String getString(String resourceID) {
        int length = resourceID.length();
        String value;
        
        if (length == 0) {
            value = "";
        } else {
            value = props.get(resourceID);
        }

        return value != null ? value : "";
    }
    
    /**
     * Replaces every %1% with the first element, %2% with the second, and so on; for example, "Hi
     * %1%, %2%" with [x, y] gives "Hi x, y". The cut after each match skips three characters, the
     * length of a one-digit token.
     */
    public String getString(String resourceID, Vector p) {
        String message = getString(resourceID);
        if (message != null) {
            for (int i = 0; i <p.size(); i++) {
                int key = i + 1;
                int index =-1;
                while ((index = message.indexOf("%" + key + "%")) != -1) {
                    message = message.substring(0, index) + (String) p.elementAt(i) + message.substring(index + 3);
                }
            }
        }
        return message;
    }
    
    /**
     * Same substitution as the Vector form, taking the placeholder values from an array.
     */
    public String getString(String resourceID, String[] p) {
        String message = getString(resourceID);
        if (message != null) {
            for (int i = 0; i < p.length; i++) {
                int key = i + 1;
                int index = -1;
                while ((index = message.indexOf("%" + key + "%")) != -1) {
                    message = message.substring(0, index) + p[i] + message.substring(index + 3);
                }
            }
        }
        return message;
    }

}
