/*
 * Runs queued work on a single background thread and retries per-host jobs after they fail.
 * processLater records a host in hostAddressQueue with a retry budget. It schedules a Worker only
 * when the host was not already queued, so repeated requests merge into one run and reset the
 * budget. Each Worker takes its entry out of the map and calls the workerRun hook. On failure it
 * sleeps five seconds and reschedules with one fewer try; once the tries run out, it queues the
 * other enabled terminals instead. The map's lock guards both the map and processing.
 */
package com.selnoto.touchscreen;

import com.codename1.io.Log;
import com.selnoto.ordyximpl.ExecutorService;
import com.selnoto.ordyximpl.Executors;
import com.selnoto.ordyximpl.InetAddress;

import java.util.Enumeration;
import java.util.Hashtable;

public class TaskExecutor {
    /**
     * Budget for a non-empty host. A budget of 20 allows 20 calls to workerRun, because a failure
     * at budget 1 is not retried.
     */
    protected static int SYNCHRONIZE_ALL_TRIES = 20;
    protected String name = "TaskExecutor";
    protected final ExecutorService executor = Executors.newSingleThreadExecutor();
    protected final Hashtable<String,Integer> hostAddressQueue = new Hashtable<String,Integer>();
    /**
     * Host whose Worker is running, or null when idle; hasQueue counts it, so an in-flight job
     * still reports as pending.
     */
    protected String processing = null;

    public void setName(String name){
        this.name = name;
    }

    public String getName(){
        return name;
    }

    public void processLater(String hostAddress){
        try {
            synchronized(hostAddressQueue){
                // A null host is queued as the empty string, which gets one try and no exhaustion
                // handling.
                if(hostAddress == null) {
                    hostAddress = "";
                }
                boolean inQueue = hostAddressQueue.containsKey(hostAddress);
                hostAddressQueue.put(hostAddress, hostAddress.length() != 0 ? SYNCHRONIZE_ALL_TRIES : 1);
                if (!inQueue) {
                    executor.execute(new Worker(hostAddress));
                }
            }
        } catch (Exception ex) {
            Log.e(ex);
        }
    }

    /**
     * If handing the task to the executor throws anything, the error is logged and the runnable
     * runs on the caller's thread instead.
     */
    public void execute(Runnable runnable){
        try {
            executor.execute(runnable);
        } catch (Throwable t){
            Log.e(t);
            runnable.run();
        }
    }

    public boolean hasQueue(){
        synchronized(hostAddressQueue){
            return hostAddressQueue.size() > 0 || processing != null;
        }
    }

    public void shutdown(){
        executor.shutdown();
    }

    /**
     * Hook for subclasses to do the work for one host; throwing any Exception marks the attempt
     * failed and triggers a retry while the budget lasts.
     */
    public void workerRun(String hostAddress) throws Exception {}

    class Worker implements Runnable {
        private String hostAddress;

        public Worker(String hostAddress){
            this.hostAddress = hostAddress;
        }

        @Override
        public void run(){
            Integer integer = null;

            synchronized(hostAddressQueue){
                processing = hostAddress;
                // Removing the entry before running lets a processLater call made during the run
                // schedule a fresh Worker. A null result means an earlier Worker already took this
                // host, so nothing runs.
                integer = hostAddressQueue.remove(hostAddress);
            }

            if(integer != null){
                try {

                    workerRun(hostAddress);

                } catch (Exception ex) {

                    if(integer.intValue() > 1){
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException e) { }

                        synchronized(hostAddressQueue){
                            // A newer request that arrived during the sleep keeps its fresh budget
                            // and is not overwritten by the decremented one.
                            if(hostAddressQueue.get(hostAddress) == null){
                                hostAddressQueue.put(hostAddress, Integer.valueOf(integer.intValue() - 1));
                            }
                        }
                        executor.execute(new Worker(hostAddress));
                    } else if(hostAddress.length() > 0){
                        Log.p("TaskExecutor max retries exceeded for IP: " + hostAddress);
                        // Retries are exhausted, so each enabled terminal other than this one that
                        // has a network name is resolved and queued with a full budget.
                        for(Enumeration e = Manager.getStore().getTerminals();e.hasMoreElements();) {
                            Terminal terminal = (Terminal)e.nextElement();
                            if (!terminal.isDisabled() &&
                                    (Manager.getTerminal() == null || terminal.getId() != Manager.getTerminal().getId()) &&
                                    terminal.getNetworkName() != null && terminal.getNetworkName().length() > 0) {
                                try {
                                    InetAddress inetAddress = InetAddress.getByName(terminal.getNetworkName());
                                    processLater(inetAddress.getHostAddress());
                                    Log.p("processLater(" + inetAddress.getHostAddress() + ") for Terminal: " + terminal.getName() );
                                } catch (Exception e1) {
                                    Log.e(e1);
                                }
                            }
                        }
                        if(Boolean.parseBoolean(Manager.getStore().getParam("DEBUG_TASK_EXECUTOR"))){
                            EmailManager emailManager = Manager.getEmailManager();
                            if(emailManager != null){
                                emailManager.addEmail(
                                        Configuration.getExceptionEmail(),
                                        "",
                                        "",
                                        Manager.getStore().getName() + ": TaskExecutor max retries exceeded: " + name + ". " +
                                        (Manager.getTerminal() != null ? Manager.getTerminal().getName() + " (ID: " + Manager.getTerminal().getId() + ") for IP: " + hostAddress : ""),
                                        ""
                                );
                            }
                        }
                    }
                }
            }

            synchronized(hostAddressQueue){
                processing = null;
            }
        }
    }
}
