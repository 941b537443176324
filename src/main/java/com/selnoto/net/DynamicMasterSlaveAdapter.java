/*
 * Holds master-election state without any networking: the known master address, the time a
 * negotiation began, the local role flags and the listener list. While a negotiation runs,
 * isMaster, isSlave and getMaster answer as if no master were known. Subclasses set master and
 * call fireMasterChangeEvent.
 */
package com.selnoto.net;

import com.selnoto.ordyximpl.InetAddress;
import com.selnoto.util.EventObjectListener;

import java.util.Enumeration;
import java.util.Vector;

public class DynamicMasterSlaveAdapter implements DynamicMasterSlave {

    protected InetAddress   master = null;
    /**
     * Start time in milliseconds of the running negotiation, or null when none is running.
     */
    protected Long          negotiating = null;
    /**
     * True until start is called, and again after shutdown.
     */
    protected boolean       isMaster = true;
    protected boolean       slaveOnly = false;
    
    protected int           heartBeatInterval = 5000;
    protected int           maxNegotiationInterval = 1000;
    protected boolean       shutdown = false;
    protected Vector        masterChangeListeners = new Vector();

    protected boolean       debug = false;
    
    public boolean          isMaster() { return !isNegotiating() && isMaster; }

    public InetAddress      getMaster() {  return isNegotiating() ? null : master; }

    public boolean          isSlave() { return isNegotiating() || !isMaster; }

    public boolean          isSlaveOnly() { return slaveOnly; }

    public void             setSlaveOnly(boolean slaveOnly) { this.slaveOnly = slaveOnly; }

    public boolean          isNegotiating() { return negotiating != null; }

    public void             setNegotiating(boolean negotiate) { negotiating = negotiate ? System.currentTimeMillis() : null; }

    public int              getHeartBeatInterval() { return heartBeatInterval; }

    public void             setHearBeatInterval(int heartBeatInterval) { this.heartBeatInterval = heartBeatInterval; }

    public boolean          isDebug() { return debug; }

    public void             setDebug(boolean debug) { this.debug = debug; }

    public void addMasterChangeListener(EventObjectListener masterChangeListener) {
        if (masterChangeListener == null || masterChangeListeners.contains(masterChangeListener)) {
            return;
        }
        masterChangeListeners.addElement(masterChangeListener);
    }

    public void removeMasterChangeListener(EventObjectListener masterChangeListener) {
        masterChangeListeners.remove(masterChangeListener);
    }
    
    protected void fireMasterChangeEvent() {
        if(master != null) {
            MasterChangeEvent event = new MasterChangeEvent(master.getHostAddress());
            // Listeners are iterated over a copy, so one that adds or removes listeners in its
            // callback does not disturb the loop; the event source is the master's host address
            // string.
            for (Enumeration e = new Vector(masterChangeListeners).elements(); e.hasMoreElements();) {
                ((EventObjectListener) e.nextElement()).fireEvent(event);
            }
        }
    }
    
    public void start() {
        // shutdown is a virtual call, so a subclass override can stop its own work before the
        // flags are reset.
        shutdown();
        master = null;
        this.isMaster = false;
        shutdown = false;
    }

    public void shutdown() {
        master = null;
        this.isMaster = true;
        shutdown = true;
    }

    /**
     * Polls every 100 ms with no time limit until a master is known; interrupts are swallowed and
     * polling continues.
     */
    public void waitForMaster() {
        while (master == null) {
            Thread.yield();

            try {
                Thread.sleep(100);
            } catch (InterruptedException ie) {
            }
        }
    }
    
}
