/*
 * Takes pool settings and Runnables but keeps no state: the constructor, execute and shutdown all
 * have empty bodies.
 */
package com.selnoto.ordyximpl;

public class ThreadPoolExecutor {

    public ThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit seconds, BlockingQueue<Runnable> blockingQueue) {
    
    }

    public void execute(Runnable runnable) {
        
    }

    public void shutdown() {
    }
    
}
