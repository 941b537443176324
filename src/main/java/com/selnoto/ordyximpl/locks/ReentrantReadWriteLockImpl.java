/*
 * Wraps one java.util.concurrent ReentrantReadWriteLock and forwards read and write calls to its
 * two views. Timed attempts pass their milliseconds through with TimeUnit.MILLISECONDS and report
 * an interruption as a failed acquire. The class does not implement the read-write interface; the
 * stub reaches it through direct calls.
 */
package com.selnoto.ordyximpl.locks;

import java.util.concurrent.TimeUnit;

public class ReentrantReadWriteLockImpl {

    /**
     * This field is package-private and built as a non-fair lock by the no-argument constructor.
     */
    java.util.concurrent.locks.ReentrantReadWriteLock rrwl = new java.util.concurrent.locks.ReentrantReadWriteLock();

    public int getQueueLength() {
        return rrwl.getQueueLength();
    }

    public boolean hasQueuedThreads() {
        return rrwl.hasQueuedThreads();
    }

    public boolean isFair() {
        return rrwl.isFair();
    }

    public int getReadHoldCount() {
        return rrwl.getReadHoldCount();
    }

    public int getReadLockCount() {
        return rrwl.getReadLockCount();
    }

    public int getWriteHoldCount() {
        return rrwl.getWriteHoldCount();
    }

    public boolean isWriteLocked() {
        return rrwl.isWriteLocked();
    }

    public boolean isWriteLockedByCurrentThread() {
        return rrwl.isWriteLockedByCurrentThread();
    }
    
    public boolean tryLockReadLock(long milliseconds) {
        try {
            return rrwl.readLock().tryLock(milliseconds, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ie) {
            // An interrupted wait returns false like a timeout would, and the caught exception has
            // already cleared the thread's interrupted status.
            return false;
        }
    }

    public void unlockReadLock() {
        rrwl.readLock().unlock();
    }

    public void lockReadLock() {
        rrwl.readLock().lock();
    }
    
    public void unlockWriteLock() {
        rrwl.writeLock().unlock();
    }

    public void lockWriteLock() {
        // This blocks while any thread holds the read lock, so a thread that holds the read lock
        // itself waits forever: the lock has no read-to-write upgrade.
        rrwl.writeLock().lock();
    }
    
    public boolean tryLockWriteLock(long milliseconds) {
        try {
            return rrwl.writeLock().tryLock(milliseconds, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ie) {
            return false;
        }
    }
    
    public boolean isSupported() {
        return true;
    }        
}
