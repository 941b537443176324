/*
 * Contract for a peer in electing one master among several hosts. It reports the current master
 * address and its own role, can be restricted to the slave role, and exposes a heartbeat interval
 * and a debug flag. Listeners are told of master changes, and the peer is driven by start,
 * shutdown and waitForMaster.
 */
package com.selnoto.net;

import com.selnoto.ordyximpl.InetAddress;
import com.selnoto.util.EventObject;
import com.selnoto.util.EventObjectListener;

public interface DynamicMasterSlave {

    public InetAddress  getMaster() ;
    public boolean      isMaster() ;
    public boolean      isSlave() ;
    public boolean      isSlaveOnly();
    public void         setSlaveOnly(boolean slaveOnly);
    public int          getHeartBeatInterval();
    public void         setHearBeatInterval(int heartBeatInterval);
    public boolean      isDebug();
    public void         setDebug(boolean debug);
    public void         addMasterChangeListener(EventObjectListener masterChangeListener);
    public void         removeMasterChangeListener(EventObjectListener masterChangeListener);
    public void         start();
    public void         shutdown();
    public void         waitForMaster();

    public static class MasterChangeEvent extends EventObject {
        public MasterChangeEvent(Object source) {
            super(source);
        }
    }
    
}
