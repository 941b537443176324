/*
 * Backs the lock interface with one java.util.concurrent ReentrantLock and forwards every call to
 * it. It also offers queue, fairness and lock-state queries that the interface does not declare.
 */
package com.selnoto.ordyximpl.locks;

import com.codename1.io.Log;

public class ReentrantLockImpl implements ReentrantLock {

    /**
     * The no-argument constructor makes a non-fair lock, so isFair reports false and waiting
     * threads are not served in arrival order.
     */
    private java.util.concurrent.locks.ReentrantLock rl = new java.util.concurrent.locks.ReentrantLock();

    public int getQueueLength() {
        return rl.getQueueLength();
    }

    public boolean hasQueuedThreads() {
        return rl.hasQueuedThreads();
    }

    public boolean isFair() {
        return rl.isFair();
    }

    public boolean isHeldByCurrentThread() {
        return rl.isHeldByCurrentThread();
    }

    public boolean isLocked() {
        return rl.isLocked();
    }

    public void lock() {
        rl.lock();
    }

    public void lockInterruptibly() {
        try {
            rl.lockInterruptibly();
        } catch (InterruptedException ie) {
            Log.e(ie);
        }
    }

    public boolean tryLock() {
        return rl.tryLock();
    }

    public void unlock() {
        // Only the owning thread may release the lock; any other caller gets an
        // IllegalMonitorStateException from the wrapped lock.
        rl.unlock();
    }

    public boolean isSupported() {
        return true;
    }        
}
