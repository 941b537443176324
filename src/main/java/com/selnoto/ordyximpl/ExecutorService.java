/*
 * Adds shutdown to Executor; ThreadPool implements it by killing its EasyThread.
 */
package com.selnoto.ordyximpl;

public interface ExecutorService extends Executor {
    void shutdown();
}
