/*
 * Passes each read-write interface method to a ReentrantReadWriteLockImpl created in the field
 * initializer, so every stub instance guards a separate lock. Calls to lock and unlock must be
 * paired on the same stub, and each release must come from the thread that holds the lock.
 */
package com.selnoto.ordyximpl.locks;

public class ReentrantReadWriteLockStub implements ReentrantReadWriteLock {

    private ReentrantReadWriteLockImpl impl = new ReentrantReadWriteLockImpl();
    
    public ReentrantReadWriteLockStub() {
    }

    public boolean tryLockReadLock(long milliseconds) {
        return impl.tryLockReadLock(milliseconds);
    }

    public void lockReadLock() {
        impl.lockReadLock();
    }

    public void unlockReadLock() {
        impl.unlockReadLock();
    }

    public void lockWriteLock() {
        impl.lockWriteLock();
    }

    public boolean tryLockWriteLock(long milliseconds) {
        return impl.tryLockWriteLock(milliseconds);
    }

    public void unlockWriteLock() {
        impl.unlockWriteLock();
    }
    
    public boolean isSupported() {
        return impl.isSupported();
    }
    
}
