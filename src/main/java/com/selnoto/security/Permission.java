/*
 * A permission known by name, with a static lookup of its display label in the resource bundle for
 * the default or a given locale.
 */
package com.selnoto.security;

import com.selnoto.db.SerializableAdapter;
import com.selnoto.util.ResourceBundle;

public class Permission extends SerializableAdapter {

    public Permission() {
    }

    protected Permission(String name) {
        this.name = name;
    }

    public static String getLabel(String name) {
        return getLabel(name, ResourceBundle.getInstance());
    }

    public static String getLabel(String name, String locale) {
        return getLabel(name, ResourceBundle.getInstance(locale));
    }

    /**
     * A null name becomes empty, and a missing or empty label falls back to the UNKNOWN entry.
     */
    private static String getLabel(String name, ResourceBundle ri) {
        String label;
        if(name == null) {
            name = "";
        }
        label = ri.getString("PERMISSION_TYPE_" + name);
        if(label == null || label.equals("")) {
            label = ri.getString("UNKNOWN");
        }
        return label;
    }

}
