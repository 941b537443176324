/*
 * Single-method interface for handing off a Runnable; ThreadPool implements it through
 * ExecutorService.
 */
package com.selnoto.ordyximpl;

public interface Executor {
    void execute(Runnable run);
}
