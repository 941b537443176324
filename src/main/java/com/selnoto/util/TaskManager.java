/*
 * Runs a repeating job on its own thread. run calls doTask, records whether it threw, sleeps
 * sleepInterval milliseconds and repeats while running is true. suspend and resume park and wake
 * the loop through wait and notify on this object's monitor. stop clears running and then blocks
 * until the loop sets stopped on its way out. loadManager and saveManager persist the object
 * through Storage while holding a separate lock object.
 */
package com.selnoto.util;

import com.codename1.io.Log;
import com.selnoto.db.MappableAdapter;
import com.selnoto.touchscreen.Storage;

public class TaskManager extends MappableAdapter implements Runnable {
    /**
     * This object is separate from the monitor used by start, stop, suspend and resume; only
     * loadManager and saveManager lock it here.
     */
    protected final Object lock = new Object();
    protected Thread thread = null;
    protected long sleepInterval = 5000;
    protected boolean suspended = false;
    protected boolean sleeping = false;
    protected boolean running = false;
    protected boolean stopped = false;
    protected boolean lastRunSuccessful = true;

    public Object getLockObject() {
        return lock;
    }

    /**
     * Starts at most one worker: a call while thread is set does nothing. shutdown clears thread,
     * so a later start creates a new one.
     */
    public synchronized void start(String threadAlias) {
        if(thread == null) {
            running = true;
            stopped = false;
            thread = new Thread(this, threadAlias);
            thread.setPriority(Thread.NORM_PRIORITY);
            thread.start();
        }
    }

    /**
     * Interrupting a sleeping worker cuts Thread.sleep short, so stop does not have to wait out
     * the rest of the interval.
     */
    public void shutdown() {
        if(thread != null) {
            synchronized(this) {
                if(isSleeping()) {
                    thread.interrupt();
                }
                stop();
            }
            thread = null;
        }
    }

    public void run() {
        while(running) {
            try {
                try {
                    doTask();
                    // Any Throwable from doTask is logged and recorded as a failed run, and the
                    // loop carries on.
                    this.setLastRunSuccessful(true);
                } catch(Throwable t) {
                    this.setLastRunSuccessful(false);
                    Log.e(t);
                }
                // Skipping the sleep when suspended or stopping lets the loop reach its wait, or
                // its exit, at once.
                if(!suspended && running) {
                    sleeping = true;
                    Thread.yield();
                    try {
                        Thread.sleep(sleepInterval);
                    } catch(InterruptedException e) {
                    }
                    sleeping = false;
                }
                synchronized(this) {
                    // The loop rechecks suspended after every wake-up; resume clears it and calls
                    // notify.
                    while(suspended) {
                        try {
                            wait();
                        } catch(InterruptedException e) {
                            Log.e(e);
                        }
                    }
                }
            } catch(Throwable t) {
                // Clears running, reports through notifyThreadFailed and rethrows, which ends the
                // thread.
                running = false;
                notifyThreadFailed(getClass().getName() + " THREAD FAILED: ");
                throw t;
            }
        }
        synchronized(this) {
            // Wakes stop, which waits on this monitor until stopped is true.
            stopped = true;
            notify();
        }
    }

    public void doTask() throws Exception {
    }

    /**
     * Sets the amount of time in milliseconds between task runs.
     */
    public void setSleepInterval(long sleepInterval) {
        // The value is read before each sleep, so a change applies from the next interval.
        this.sleepInterval = sleepInterval;
    }

    public long getSleepInterval() {
        return sleepInterval;
    }

    /**
     * This is used to suspend the thread of work.
     */
    public synchronized void suspend() {
        // Has no effect before start or after the loop has been told to stop.
        if(running) {
            suspended = true;
        }
    }

    /**
     * This is used to resume the thread of work that has been suspended
     */
    public synchronized void resume() {
        suspended = false;
        notify();
    }

    public boolean isSleeping() {
        return sleeping;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isSuspended() {
        return suspended;
    }

    /**
     * Stops the task loop and waits until it has finished.
     */
    public synchronized void stop() {
        running = false;
        // resume first wakes a suspended worker so it can see that running is false. wait releases
        // the monitor so run can enter its synchronized blocks and set stopped.
        resume();
        while(!stopped) {
            try {
                wait();
            } catch(InterruptedException e) {
                Log.e(e);
            }
        }
    }

    public boolean wasLastRunSuccessful() {
        return lastRunSuccessful;
    }

    public synchronized void setLastRunSuccessful(boolean b) {
        lastRunSuccessful = b;
    }

    public void notifyThreadFailed(String message) {
    }

    /**
     * On failure the fields keep their current values.
     */
    protected void loadManager(String id) {
        synchronized(this.getLockObject()) {
            try {
                Storage.restoreObject(this, id);
            } catch(Exception ex) {
                // restore failures are ignored
            }
        }
    }

    public void saveManager(String id) {
        synchronized(this.getLockObject()) {
            try {
                Storage.saveObject(this, id);
            } catch(Exception ex) {
                Log.p("");
                Log.p("************ " + this.getClass().getName() + " FAILED ************");
                Log.p("");
                Log.e(ex);
            }
        }
    }

    public void saveManagerException(Exception ex) {
        Log.p("");
        Log.p("************ " + this.getClass().getName() + " saveObject FAILED ************");
        Log.p("");
    }
}
