package com.selnoto.device;

import com.selnoto.TestSupport;
import com.selnoto.net.Utils;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.Profile;
import com.selnoto.touchscreen.Store;
import com.selnoto.util.ResourceBundle;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * The store the devices read their settings from (Manager.getStore()), built from a map as a
 * station loads it. Without the engine's store load it is put in place directly, and taken away
 * again by uninstall.
 */
public final class DeviceStore {
    private static boolean profileSet;

    private DeviceStore() {
    }

    /** params: name, value, name, value, ... */
    public static Store install(String... params) throws Exception {
        return install(1, params);
    }

    public static Store install(long id, String... params) throws Exception {
        TestSupport.display();
        // The application's start loads its texts so.
        ResourceBundle.init("Selnoto", "US");
        Map<String, String> p = new HashMap<>();
        for (int i = 0; i < params.length; i += 2) {
            p.put(params[i], params[i + 1]);
        }
        Map<String, Object> map = new HashMap<>();
        map.put("id", id);
        map.put("name", "Test Store");
        map.put("params", p);
        Store store = new Store(id);
        store.read(new MappingFactoryAdapter(store, store, store), map);
        setManagerStore(store);
        return store;
    }

    public static void uninstall() throws Exception {
        setManagerStore(null);
        if (profileSet || Profile.exists()) {
            Profile.delete();
            Manager.getTerminal().setId(-1);
            profileSet = false;
        }
    }

    private static void setManagerStore(Store store) throws Exception {
        Field field = Manager.class.getDeclaredField("store");
        field.setAccessible(true);
        field.set(null, store);
    }

    /**
     * Lists this station (profile TERMINAL_ID, 7 if it has none) among the store's terminals, as
     * the store data from the server lists them: hosts trust only the store's own stations.
     */
    public static void addThisStation(Store store) throws Exception {
        Profile profile = Profile.getInstance();
        if (profile.getCurrentProfile() == null) {
            profile.setCurrentProfile("test");
        }
        if (profile.get("TERMINAL_ID") == null) {
            profile.put("TERMINAL_ID", "7");
        }
        profileSet = true;
        Map<String, Object> map = new HashMap<>();
        map.put("@class", "com.selnoto.touchscreen.Terminal");
        map.put("id", Long.parseLong(profile.get("TERMINAL_ID")));
        map.put("name", "This station");
        map.put("number", 7);
        map.put("retrieveLog", false);
        map.put("retrieveAllLogs", false);
        map.put("cpus", 4);
        map.put("ram", 4096L);
        map.put("networkName", Utils.getLocalHostAddress());
        new MappingFactoryAdapter(store, store, store).create(com.selnoto.Terminal.class, map);
    }
}
