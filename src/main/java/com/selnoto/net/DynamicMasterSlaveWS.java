/*
 * Runs master election over an event message channel. start creates a MasterHeartBeat thread that
 * checks connections each interval, sends a HeartBeatEvent while this host is master, and starts a
 * negotiation after 2.5 intervals without one. Incoming heartbeat and negotiation messages reach
 * fireEvent, which favours the host address that sorts lowest; election state is guarded by one
 * lock. The lock, last heartbeat and its receive time are static, so every instance in the process
 * shares them.
 */
package com.selnoto.net;

import com.codename1.io.Log;
import com.selnoto.event.EventClientEndPoint;
import com.selnoto.event.EventClientEndPointProvider;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.ordyximpl.InetAddress;
import com.selnoto.ordyximpl.UnknownHostException;

import java.util.Date;

public class DynamicMasterSlaveWS extends DynamicMasterSlaveAdapter implements EventMessageListener {

    protected MasterHeartBeat masterHeartBeat;
    protected WebSocketManager webSocketManager;
    protected EventClientEndPointProvider eventClientEndPointProvider;
    protected static HeartBeatEvent lastHeartBeatEvent;
    /**
     * Set on each received heartbeat and again by start, so the silence timeout counts from
     * startup.
     */
    protected static long lastHeartBeatReceived;
    protected static Object lock = new Object();
    
    public DynamicMasterSlaveWS(EventClientEndPointProvider eventClientEndPointProvider) {
        this.eventClientEndPointProvider = eventClientEndPointProvider;
    }
    
    public void setWebSocketManager(WebSocketManager webSocketManager) {
        this.webSocketManager = webSocketManager;
    }
    
    public long getLastHeartBeatReceived() {
        return lastHeartBeatReceived;
    }
    
    public void fireEvent(EventMessage message) {
        boolean fireMasterChangeEvent = false;
        // Echo messages are received but ignored.
        if(message instanceof HeartBeatEchoEvent) {
        } else if(message instanceof HeartBeatEvent) {
            HeartBeatEvent heartBeatEvent = (HeartBeatEvent)message;
            synchronized(lock) {
                try {
                    lastHeartBeatEvent = heartBeatEvent;
                    lastHeartBeatReceived = System.currentTimeMillis();

                    if(debug) Log.p("handleMasterHeartBeatPacket");
                    // The first heartbeat seen simply names its sender as master.
                    if(master == null) {
                        master = InetAddress.getByName(lastHeartBeatEvent.getHostAddress());
                        fireMasterChangeEvent = true;
                     } else if(!master.getHostAddress().equals(lastHeartBeatEvent.getHostAddress())) {
                        if (lastHeartBeatEvent.getHostAddress().compareTo(master.getHostAddress()) >= 0) {
                            initiateMasterNegotiation();
                         } else {
                            master = InetAddress.getByName(lastHeartBeatEvent.getHostAddress());
                            fireMasterChangeEvent = true;
                        }
                    }
                } catch(UnknownHostException e) {
                    Log.e(e);
                }
            }
            
            if(debug) {
                Log.p("Master: " + isMaster);
                Log.p("Master IP: " + (master == null ? "" : master.getHostAddress()));
            }
        } else if(message instanceof MasterNegotiationEvent) {
            MasterNegotiationEvent masterNegotiationEvent = (MasterNegotiationEvent)message;
            synchronized(lock) {
                // A negotiation message pulls this host into the negotiation unless it is
                // slave-only or already negotiating; the latter holds for its own message, so
                // nothing is resent.
                if (!isNegotiating() && !isSlaveOnly()) {
                    initiateMasterNegotiation();
                } 
                if (masterNegotiationEvent.getHostAddress() != null) {
                    try {
                        InetAddress sourceInetAddress = InetAddress.getByName(masterNegotiationEvent.getHostAddress());
                        InetAddress localInetAddress = InetAddress.getLocalHost();
                        // the lowest host address becomes master
                        if (master == null) {
                            master = sourceInetAddress;
                            fireMasterChangeEvent = true;
                        } else if (!master.getHostAddress().equals(masterNegotiationEvent.getHostAddress())) {
                            if (masterNegotiationEvent.getHostAddress().compareTo(master.getHostAddress()) < 0) {
                                master = sourceInetAddress;
                                fireMasterChangeEvent = true;
                            }
                        } 
                        // The role is recomputed on every negotiation message by comparing the
                        // chosen master with the local address, so it can flip to slave as lower
                        // addresses arrive.
                        isMaster = master.getHostAddress().equals(localInetAddress.getHostAddress());
                        // Ends the negotiation only once its timeout has passed; otherwise the
                        // heartbeat thread ends it on a later pass.
                        checkNegotiationTimeout();
                    } catch (UnknownHostException e) {
                        Log.e(e);
                    }
                } else {
                    if (!isSlaveOnly()) {   
                        // no host address given: take part in the negotiation
                        initiateMasterNegotiation();
                    }
                }
            }
            
            if(debug) {
                Log.p("Master: " + isMaster);
                Log.p("Master IP: " + (master == null ? "" : master.getHostAddress()));
            }
        }
        
        // Fired once per message, however many branches changed the master.
        if(fireMasterChangeEvent)  {
            fireMasterChangeEvent();
        }
    }

    public void setHearBeatInterval(int heartBeatInterval) {
        this.heartBeatInterval = heartBeatInterval;
    }

    protected void initiateMasterNegotiation() {
        synchronized(lock) {
            // A running negotiation or a slave-only host never starts another; this also stops the
            // local fireEvent call below from recursing.
            if(!isNegotiating() && !isSlaveOnly()) {
                Log.p("initiateMasterNegotiation");
                try {
                    InetAddress localInetAddress = InetAddress.getLocalHost();
                    MasterNegotiationEvent masterNegotiationEvent = new MasterNegotiationEvent();
                    // Negotiation mode is entered and the master forgotten before the message goes
                    // out, so isMaster and getMaster report no master until the timeout ends it.
                    setNegotiating(true);
                    master = null;
                    isMaster = false;
                    masterNegotiationEvent.setHostAddress(localInetAddress.getHostAddress());
                    masterNegotiationEvent.setDate(new Date());
                    
                    EventClientEndPoint eventClientEndPoint = eventClientEndPointProvider.getEventClientEndPoint();
                    // Without an endpoint nothing is sent and the negotiation flag stays set until
                    // the timeout clears it; with master still null, no change event follows.
                    if(eventClientEndPoint != null) {
                        eventClientEndPoint.sendMessage(masterNegotiationEvent);
                        // handle our own negotiation locally as well
                        fireEvent(masterNegotiationEvent);
                    }
                } catch(Exception e) {
                    Log.e(e);
                }
            }
        }
    }

    private void checkNegotiationTimeout() {
        // With the default maxNegotiationInterval of 1000 ms, a negotiation started at time t ends
        // on the first check after t + 1000; listeners then hear the result if a master was
        // chosen.
        if (negotiating != null && System.currentTimeMillis() > negotiating + maxNegotiationInterval) {
            setNegotiating(false);
            fireMasterChangeEvent();        
        }
    }
    
    @Override
    public void start() {
        super.start();
        // A new thread is made on each start; super.start has already called this class's
        // shutdown, which stops the previous thread.
        masterHeartBeat = new MasterHeartBeat();
        masterHeartBeat.setPriority(Thread.NORM_PRIORITY);
        masterHeartBeat.start();
        lastHeartBeatReceived = System.currentTimeMillis();
    }

    @Override
    public void shutdown() {
        if(masterHeartBeat != null) {
            masterHeartBeat.shutdown();
            masterHeartBeat = null;
        }
        super.shutdown();
    }
    
    protected class MasterHeartBeat extends Thread {

        /**
         * Separate from the outer shutdown flag; either one ends the loop at its next pass.
         */
        private boolean shutdown = false;
        
        public MasterHeartBeat() {
            super("DynamicMasterSlaveWebSocket.MasterHeartBeat");
        }

        public void shutdown() {
            shutdown = true;
            // Interrupting wakes the thread from its sleep, so it sees the flag without waiting a
            // full interval.
            interrupt();
        }

        public void run() {
            try {
                while(true) {
                    if(DynamicMasterSlaveWS.this.shutdown || shutdown) {
                        return;
                    }
                    if (webSocketManager == null) {
                        Log.p("webSocketManager == null");
                    } else {
                        try {
                            webSocketManager.verifyConnections();
                            // Checked on every pass so that a negotiation ends soon after its
                            // timeout even when no further messages arrive.
                            checkNegotiationTimeout();
                            if(!isSlaveOnly()) {
                                if(!isNegotiating()) {
                                    EventClientEndPoint eventClientEndPoint = eventClientEndPointProvider.getEventClientEndPoint();
                                    if(eventClientEndPoint != null) {
                                        if(isMaster) {
                                            InetAddress localInetAddress = InetAddress.getLocalHost();
                                            HeartBeatEvent hbe = new HeartBeatEvent();
                                            hbe.setHostAddress(localInetAddress.getHostAddress());
                                            hbe.setDate(new Date());
                                            eventClientEndPoint.sendMessage(hbe);
                                        } else if(System.currentTimeMillis() - DynamicMasterSlaveWS.lastHeartBeatReceived > Math.round(heartBeatInterval * 2.5f)){
                                            initiateMasterNegotiation();
                                        }
                                    }
                                } else {
                                    Log.p("DynamicMasterSlaveWebSocket.MasterHeartBeat negotiating");
                                }
                            }
                        } catch(Exception e) { 
                            Log.e(e);
                        }
                    }
                    
                    try {
                        // The interval is read on each pass, so a new value takes effect from the
                        // next sleep.
                        Thread.sleep(DynamicMasterSlaveWS.this.heartBeatInterval);
                    } catch (InterruptedException ie) {
                    }
                }
            } catch(Exception e) {
                // Reached only by an exception thrown outside the per-pass handler, which ends the
                // thread.
                Log.p("DynamicMasterSlaveWebSocket.MasterHeartBeat died.");
                Log.e(e);
            }
        }
    }

}
