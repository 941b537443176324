package com.selnoto;

import com.codename1.io.Log;
import com.selnoto.ordyximpl.ThreadPool;

/**
 * Thread pool implementation for tasks to consume threads off of
 *
 */
public class TaskManager extends com.selnoto.util.TaskManager {
    protected ThreadPool executor = new ThreadPool();
    
    @Override
    public void shutdown() {
        // Stops the pool before the base class shuts down.
        executor.shutdown();
        super.shutdown();
    }
    
    public void execute(Runnable r) {
        executor.execute(r);
    }
 
    /**
     * Executes the runnable, logging its start and end under the given name
     */
    public void execute(final Runnable r, final String logStartEndName) {
        // "End" is logged only if r returns normally. An exception thrown by r skips it.
        executor.execute(new Runnable() {
            public void run() {
                Log.p("Start: " + logStartEndName);
                r.run();
                Log.p("End: " + logStartEndName);                
            }
        });
    }
}
