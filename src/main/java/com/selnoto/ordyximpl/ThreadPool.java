/*
 * Runs each submitted Runnable on one EasyThread started in the constructor and named
 * Thread-Pool-N from a static counter shared by all instances; shutdown kills that thread.
 */
package com.selnoto.ordyximpl;

import com.codename1.util.EasyThread;

public class ThreadPool implements ExecutorService {
    protected static int threadPoolCount;
    protected final EasyThread easyThread;
    
    public ThreadPool() {
        easyThread = EasyThread.start("Thread-Pool-" + ++threadPoolCount);
    }
    
    @Override
    public void execute(Runnable run) {
        easyThread.run(run);
    }

    @Override
    public void shutdown() {
        easyThread.kill();
    }

}
