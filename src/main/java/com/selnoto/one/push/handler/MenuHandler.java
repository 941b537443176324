/*
 * Logs menu events received through the EventListener callbacks, one log line per callback, with
 * no state kept between calls. Link and unlink first parse the instance string into an Instance so
 * that the linked object's type label and id can be logged.
 */
package com.selnoto.one.push.handler;

import com.selnoto.one.Log;
import com.selnoto.one.push.id.Instance;
import com.selnoto.one.push.listener.EventListener;

public class MenuHandler implements EventListener {

    @Override
    public void onCreate(int menuId) {
        Log.p("Created menu " + menuId);
    }

    @Override
    public void onUpdate(int menuId) {
        Log.p("Updated menu " + menuId);
    }

    @Override
    public void onDelete(int menuId) {
        Log.p("Deleted menu " + menuId);    }

    @Override
    public void onEnable(int menuId) {
        Log.p("Enabled menu " + menuId);
    }

    @Override
    public void onDisable(int menuId) {
        Log.p("Disabled menu " + menuId);
    }

    @Override
    public void onRequest(int menuId, String details) {
        Log.p("Reqested menu " + menuId + " - " + details);
    }

    @Override
    public void onOnline(int menuId) {
        Log.p("Online menu " + menuId);
    }

    @Override
    public void onOffline(int menuId) {
        Log.p("Offline menu " + menuId);
    }

    /**
     * The instance arrives as "type_id", so "item_12" with menuId 3 logs "Linking ITEM 12 to MENU
     * 3". An unrecognized type prefix leaves the type null, and the type is then logged as
     * UNKNOWN.
     */
    @Override
    public void onLink(int menuId, String instance) {
        Instance inst = new Instance(instance);
        // When the string has no second token, getId() is null and is printed as "null": "item"
        // with menuId 3 logs "Linking ITEM null to MENU 3".
        Log.p("Linking " + (inst.getType() != null ? inst.getType().getLabel() : "UNKNOWN") + " " + inst.getId() + " to MENU " + menuId);
    }

    @Override
    public void onUnlink(int menuId, String instance) {
        Instance inst = new Instance(instance);
        Log.p("Unlinking " + (inst.getType() != null ? inst.getType().getLabel() : "UNKNOWN") + " " + inst.getId() + " to MENU " + menuId);
    }
}
