/*
 * Logs terminal events received through the EventListener callbacks, one line per callback, with
 * no state kept between calls. This class logs through com.codename1.io.Log, while MenuHandler
 * uses com.selnoto.one.Log. Link and unlink parse the instance string into an Instance to log its
 * type label and id.
 */
package com.selnoto.one.push.handler;

import com.codename1.io.Log;
import com.selnoto.one.push.id.Instance;
import com.selnoto.one.push.listener.EventListener;

public class TerminalHandler implements EventListener {

    @Override
    public void onCreate(int terminalId) {
        Log.p("Created terminal " + terminalId);
    }

    @Override
    public void onUpdate(int terminalId) {
        Log.p("Updated terminal " + terminalId);
    }

    @Override
    public void onDelete(int terminalId) {
        Log.p("Deleted terminal " + terminalId);
    }

    @Override
    public void onEnable(int terminalId) {
        Log.p("Enabled terminal " + terminalId);
    }

    @Override
    public void onDisable(int terminalId) {
        Log.p("Disabled terminal " + terminalId);
    }

    @Override
    public void onRequest(int terminalId, String details) {
        Log.p("Reqested terminal " + terminalId + " - " + details);
    }

    @Override
    public void onOnline(int terminalId) {
        Log.p("Online terminal " + terminalId);
    }

    @Override
    public void onOffline(int terminalId) {
        Log.p("Offline terminal " + terminalId);
    }

    /**
     * The instance arrives as "type_id", so "printer_4" with terminalId 2 logs "Linking PRINTER 4
     * to TERMINAL 2". An unrecognized type prefix leaves the type null, and the type is then
     * logged as UNKNOWN.
     */
    @Override
    public void onLink(int terminalId, String instance) {
        // Only the first two "_" tokens are read, so "printer_4_x" is logged with id 4 and the
        // rest is dropped.
        Instance inst = new Instance(instance);
        Log.p("Linking " + (inst.getType() != null ? inst.getType().getLabel() : "UNKNOWN") + " " + inst.getId() + " to TERMINAL " + terminalId);
    }

    @Override
    public void onUnlink(int terminalId, String instance) {
        Instance inst = new Instance(instance);
        // As in onLink, a missing id token is printed as "null".
        Log.p("Unlinking " + (inst.getType() != null ? inst.getType().getLabel() : "UNKNOWN") + " " + inst.getId() + " to TERMINAL " + terminalId);
    }
}
