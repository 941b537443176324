/*
 * Passes each interface call to a ReentrantLockImpl built in the constructor. Because every stub
 * owns its own lock, two stub instances never exclude each other.
 */
package com.selnoto.ordyximpl.locks;

public class ReentrantLockStub implements ReentrantLock {

    private ReentrantLockImpl impl;
    
    public ReentrantLockStub() {
        impl = new ReentrantLockImpl();
    }

    public void lock() {
        impl.lock();
    }

    public boolean tryLock() {
        return impl.tryLock();
    }

    public void unlock() {
        impl.unlock();
    }

    public boolean isHeldByCurrentThread() {
        return impl.isHeldByCurrentThread();
    }

    public boolean isSupported() {
        return impl.isSupported();
    }
    
}
