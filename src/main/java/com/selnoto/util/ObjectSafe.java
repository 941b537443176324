/*
 * Hands out one read-write lock per key object, kept in a Hashtable and created on first use under
 * a shared ReentrantLock. Each lock and try-lock call checks, after acquiring, that the lock it
 * holds is still the one mapped to the key, and retries if not. That check lets remove drop a
 * key's lock while other threads are waiting on it. lock and unlock take the shared lock plus
 * every mapped write lock, and are meant to be called as a pair.
 */
package com.selnoto.util;

import com.codename1.system.NativeLookup;
import com.selnoto.ordyximpl.locks.ReentrantLock;
import com.selnoto.ordyximpl.locks.ReentrantReadWriteLock;

import java.util.Enumeration;
import java.util.Hashtable;

public class ObjectSafe {
    /**
     * Guards the creation of new per-key locks, and is also held for the whole span between lock()
     * and unlock().
     */
    protected ReentrantLock lock = null;
    protected Hashtable<Object, ReentrantReadWriteLock> objects = new Hashtable<Object, ReentrantReadWriteLock>();

    public ObjectSafe() {
        this.lock = NativeLookup.create(ReentrantLock.class);
    }

    public ObjectSafe(ReentrantLock lock) {
        this.lock = lock;
    }

    public ReentrantLock getLock() {
        return lock;
    }
    
    /**
     * If the acquired lock is no longer the mapped one, remove ran in between and holding it would
     * protect nothing. So it is released and the currently mapped lock is taken instead.
     */
    public void lockReadLock(Object o) {
        ReentrantReadWriteLock readWriteLock = this.getReadWriteLock(o);
        readWriteLock.lockReadLock();
        while (readWriteLock != this.objects.get(o)) {
            readWriteLock.unlockReadLock();
            readWriteLock = this.getReadWriteLock(o);
            readWriteLock.lockReadLock();
        }
    }
    
    /**
     * Returns false as soon as one timed attempt fails, so after a retry the total wait can exceed
     * tryWait. A stale lock is released and retried as in lockReadLock.
     */
    public boolean tryLockReadLock(Object o, long tryWait) throws InterruptedException {
        ReentrantReadWriteLock readWriteLock = this.getReadWriteLock(o);
        while (readWriteLock.tryLockReadLock(tryWait)) {
            if (readWriteLock == this.objects.get(o)) {
                return true;
            }
            readWriteLock.unlockReadLock();
            readWriteLock = this.getReadWriteLock(o);
        }
        return false;
    }
    
    public void unlockReadLock(Object o) {
        ReentrantReadWriteLock readWriteLock = this.getReadWriteLock(o);
        readWriteLock.unlockReadLock();
    }
    
    /**
     * Double-checked lookup. The unlocked get serves the common case, and the second get under the
     * shared lock keeps two threads from installing different locks for the same new key.
     */
    protected ReentrantReadWriteLock getReadWriteLock(Object o) {
        ReentrantReadWriteLock readWriteLock = this.objects.get(o);
        if (readWriteLock == null) {
            this.lock.lock();
            try {
                readWriteLock = this.objects.get(o);
                if (readWriteLock == null) {
                    readWriteLock = NativeLookup.create(ReentrantReadWriteLock.class);
                    this.objects.put(o, readWriteLock);
                }
            } finally {
                this.lock.unlock();
            }
        }    
        return readWriteLock;
    }
    
    public void lockWriteLock(Object o) {
        ReentrantReadWriteLock readWriteLock = this.getReadWriteLock(o);
        readWriteLock.lockWriteLock();
        while (readWriteLock != this.objects.get(o)) {
            readWriteLock.unlockWriteLock();
            readWriteLock = this.getReadWriteLock(o);
            readWriteLock.lockWriteLock();
        }
    }

    public boolean tryLockWriteLock(Object o, long tryWait) throws InterruptedException {
        ReentrantReadWriteLock readWriteLock = this.getReadWriteLock(o);
        while (readWriteLock.tryLockWriteLock(tryWait)) {
            if (readWriteLock == this.objects.get(o)) {
                return true;
            }
            readWriteLock.unlockWriteLock();
            readWriteLock = this.getReadWriteLock(o);
        }
        return false;
    }
    
    public void unlockWriteLock(Object o) {
        ReentrantReadWriteLock readWriteLock = this.getReadWriteLock(o);
        readWriteLock.unlockWriteLock();
    }

    /**
     * Holding the write lock means no reader or writer holds this key's lock when it is unmapped.
     * Threads queued on it wake after the unlock, find it stale and move to a fresh lock. Returns
     * the removed lock.
     */
    public ReentrantReadWriteLock remove(Object o) {
        this.lockWriteLock(o);
        ReentrantReadWriteLock readWriteLock = this.objects.get(o);
        try {
            return this.objects.remove(o);
            
        } finally {
            readWriteLock.unlockWriteLock();
        }
        
        
    }
  
    /**
     * While the shared lock is held, getReadWriteLock cannot add keys, so the enumeration covers
     * every lock that can be handed out.
     */
    public void lock() {
        this.lock.lock();
        for (Enumeration<ReentrantReadWriteLock> e = objects.elements(); e.hasMoreElements();) {
            ReentrantReadWriteLock readWriteLock = e.nextElement();
            readWriteLock.lockWriteLock();
        }
    }
    
    public void unlock() {
        for (Enumeration<ReentrantReadWriteLock> e = objects.elements(); e.hasMoreElements();) {
            ReentrantReadWriteLock readWriteLock = e.nextElement();
            readWriteLock.unlockWriteLock();
        }
        this.lock.unlock();
    }
}
