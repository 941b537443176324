/*
 * Declares the lock operations that a Codename One native implementation of this interface must
 * provide.
 */
package com.selnoto.ordyximpl.locks;

import com.codename1.system.NativeInterface;

public interface ReentrantLock extends NativeInterface {

    boolean isHeldByCurrentThread();
    
    void lock();
    
    boolean tryLock();
    
    void unlock();
}
