/*
 * newSingleThreadExecutor returns a new ThreadPool, each starting its own EasyThread.
 */
package com.selnoto.ordyximpl;

public class Executors {
    public static ExecutorService newSingleThreadExecutor() {
        return new ThreadPool();
    }
}
