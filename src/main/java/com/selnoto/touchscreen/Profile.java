/*
 * Keeps named settings profiles, each a map of string keys to string values, plus the name of the
 * current profile, in one lazily created shared instance. getInstance parses the JSON file at the
 * app home path through read, and falls back to an empty instance when the file is missing or
 * unreadable. The overloads that take no profile name act on the current profile, and the ones
 * that take a name act on that profile. write produces the map form that read accepts.
 */
package com.selnoto.touchscreen;

import com.codename1.io.FileSystemStorage;
import com.codename1.io.Log;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class Profile extends MappableAdapter {

    /**
     * Joined to FileSystemStorage's app home path by exists, getPath, getNativePath, delete and
     * getInstance, while save passes only this bare name to Storage.saveObject.
     */
    private static final String filename = "profile.dat";

    /**
     * Shared instance, read and replaced only inside the class-synchronized getInstance and
     * delete.
     */
    private static Profile profile;

    /**
     * Maps each profile name to its settings. As a TreeMap without a comparator it keeps names in
     * natural string order, which firstKey and profiles() follow, and it rejects a null name on
     * get, put and remove.
     */
    private TreeMap<String, HashMap<String, String>> profiles = new TreeMap<String, HashMap<String, String>>();
    /**
     * Profile used by the overloads that take no profile name. It stays null until it is set, read
     * from storage or given a default by getInstance.
     */
    private String currentProfile = null;

    private Profile() {
    }

    public static boolean exists() {
        FileSystemStorage fss = FileSystemStorage.getInstance();
        final String filePathName = fss.getAppHomePath() + filename;
        return fss.exists(filePathName);
    }

    public static String getNativePath() {
        FileSystemStorage fss = FileSystemStorage.getInstance();
        final String filePathName = fss.getAppHomePath() + filename;
        return Storage.getNativePath(filePathName);
    }

    public static String getPath() {
        FileSystemStorage fss = FileSystemStorage.getInstance();
        return fss.getAppHomePath() + filename;
    }

    /**
     * Calls getInstance first, so if nothing is loaded yet the file is parsed only to be cleared.
     * The instance is then dropped and the file removed, so the next getInstance starts empty.
     */
    public static synchronized void delete() {
        FileSystemStorage fss = FileSystemStorage.getInstance();
        Profile.getInstance().profiles.clear();
        Profile.getInstance().currentProfile = null;
        Profile.profile = null;
        fss.delete(fss.getAppHomePath() + filename);
    }

    /**
     * A missing file gives an empty instance. Any read or parse failure is logged, and an empty
     * instance replaces whatever was partly read, so callers always get a non-null Profile.
     */
    public static synchronized Profile getInstance() {
        if(Profile.profile == null) {
            MappingFactoryAdapter mappingFactoryAdapter = new MappingFactoryAdapter(null, null, null);
            FileSystemStorage fss = FileSystemStorage.getInstance();
            final String filePathName = fss.getAppHomePath() + filename;
            if(fss.exists(filePathName)) {
                try (InputStream is = fss.openInputStream(filePathName)) {
                    Map<String, Object> map = ObjectMapperProvider.getJSONParser().parseJSON(new InputStreamReader(is));
                    Profile.profile = new Profile();
                    Profile.profile.read(mappingFactoryAdapter, map);
                } catch (Exception ex) {
                    Log.e(ex);
                    Profile.profile = new Profile();
                    try {
                        Profile.profile.write(mappingFactoryAdapter, false);
                    } catch (Exception ex2) {
                        Log.e(ex2);
                    }
                }
            } else {
                Profile.profile = new Profile();
            }
            // Falls back to the first name in sorted order: profiles "Bar" and "Kitchen" with no
            // stored current name select "Bar".
            if(Profile.profile.currentProfile == null && Profile.profile.profiles.size() > 0) {
                Profile.profile.currentProfile = Profile.profile.profiles.firstKey();
            }
        }
        return Profile.profile;
    }

    /**
     * Any IOException from Storage.saveObject reaches the caller.
     */
    public void save() throws IOException {
        Storage.saveObject(this, filename);
    }

    @Override
    public void read(MappingFactory mappingFactory, Map map) throws Exception {
        super.read(mappingFactory, map);
        setCurrentProfile(mappingFactory.getString(map, "currentProfile"));
        if(map.get("profiles") != null) {
            Map<String, Map<String, String>> profiles = (Map<String, Map<String, String>>)map.get("profiles");
            for(Map.Entry<String, Map<String, String>> entry : profiles.entrySet()) {
                put(entry.getKey(), new HashMap<String, String>(entry.getValue()));
            }
        }
    }

    @Override
    public Map write(MappingFactory mappingFactory, boolean deep) {
        Map<String, Object> map = super.write(mappingFactory, deep);
        mappingFactory.put(map, "currentProfile", currentProfile);
        if(!profiles.isEmpty()) {
            Map<String, Map<String, String>> profiles = new HashMap<String, Map<String, String>>();
            map.put("profiles", profiles);
            for(Map.Entry<String, HashMap<String, String>> entry : this.profiles.entrySet()) {
                profiles.put(entry.getKey(), new HashMap<String, String>(entry.getValue()));
            }
        }
        return map;
    }

    /**
     * The overloads that take no profile name pass currentProfile on. While it is null the TreeMap
     * rejects the lookup, so a current profile must be set first; get(String) is the only one that
     * checks and returns null.
     */
    public void put(HashMap<String, String> profile) {
        put(this.currentProfile, profile);
    }

    public void put(String profileName, HashMap<String, String> profile) {
        profiles.put(profileName, profile);
    }

    public void put(String key, String value) {
        put(this.currentProfile, key, value);
    }

    /**
     * Creates the profile on first use: put("Bar", "printer", "P1") on an unknown "Bar" adds a
     * profile holding that one entry.
     */
    public void put(String profileName, String key, String value) {
        HashMap<String, String> profile = profiles.get(profileName);
        if(profile == null) {
            profile = new HashMap<String, String>();
            put(profileName, profile);
        }
        profile.put(key, value);
    }

    public String get(String key) {
        if(currentProfile != null) {
            return get(currentProfile, key);
        } else {
            return null;
        }
    }

    public String get(String profileName, String key) {
        HashMap<String, String> profile = profiles.get(profileName);
        if(profile != null) {
            return profile.get(key);
        } else {
            return null;
        }
    }

    public String getCurrentProfile() {
        return currentProfile;
    }

    public void setCurrentProfile(String currentProfile) {
        this.currentProfile = currentProfile;
    }

    public boolean contains(String value) {
        return contains(this.currentProfile, value);
    }

    /**
     * Matches against stored values, not keys; containsKey checks the keys.
     */
    public boolean contains(String profileName, String value) {
        HashMap<String, String> profile = profiles.get(profileName);
        if(profile != null) {
            return profile.containsValue(value);
        } else {
            return false;
        }
    }

    public boolean containsKey(String key) {
        return containsKey(this.currentProfile, key);
    }

    public boolean containsKey(String profileName, String key) {
        HashMap<String, String> profile = profiles.get(profileName);
        if(profile != null) {
            return profile.containsKey(key);
        } else {
            return false;
        }
    }

    /**
     * Returns the stored map itself, so changes made through it alter the profile. An unknown name
     * gives null.
     */
    public Map<String, String> getProfile(String profileName) {
        return profiles.get(profileName);
    }

    /**
     * Live, name-sorted view, so removing a name here removes that profile.
     */
    public Set<String> profiles() {
        return profiles.keySet();
    }

    public Set<String> keys() {
        return keySet(this.currentProfile);
    }

    /**
     * An unknown profile gives a new, detached empty set, while a known one gives its live key
     * view.
     */
    public Set<String> keySet(String profileName) {
        HashMap<String, String> profile = profiles.get(profileName);
        return profile == null ? new HashSet<String>() : profile.keySet();
    }

    public String remove(String key) {
        return remove(this.currentProfile, key);
    }

    public String remove(String profileName, String key) {
        HashMap<String, String> profile = profiles.get(profileName);
        if(profile != null) {
            return profile.remove(key);
        } else {
            return null;
        }
    }

    public HashMap<String, String> removeProfile() {
        return removeProfile(currentProfile);
    }

    /**
     * currentProfile is left unchanged, so after removing the current profile a later put(key,
     * value) recreates it with just that entry.
     */
    public HashMap<String, String> removeProfile(String profileName) {
        return profiles.remove(profileName);
    }

    public int size() {
        return size(currentProfile);
    }

    public int size(String profileName) {
        HashMap<String, String> profile = profiles.get(profileName);
        if(profile != null) {
            return profile.size();
        } else {
            return 0;
        }
    }
}
