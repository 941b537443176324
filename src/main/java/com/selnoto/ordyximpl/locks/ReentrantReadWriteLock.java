/*
 * Declares read-lock and write-lock operations, including timed attempts in milliseconds, for a
 * Codename One native implementation.
 */
package com.selnoto.ordyximpl.locks;

import com.codename1.system.NativeInterface;

public interface ReentrantReadWriteLock extends NativeInterface {

    boolean tryLockReadLock(long milliseconds);
    
    void lockReadLock();
    
    void unlockReadLock();
    
    void lockWriteLock();
    
    boolean tryLockWriteLock(long milliseconds);
    
    void unlockWriteLock();
    
}
