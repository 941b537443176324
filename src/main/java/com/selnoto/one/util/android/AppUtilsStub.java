/*
 * Implements AppUtils by passing each call to one AppUtilsImpl, created in the constructor, and
 * returning its result.
 */
package com.selnoto.one.util.android;

public class AppUtilsStub implements AppUtils {
    private AppUtilsImpl impl;
    public AppUtilsStub(){
        impl = new AppUtilsImpl();
    }

    public boolean reorderToFront(){
        return impl.reorderToFront();
    }

    public boolean isSupported() {
        return impl.isSupported();
    }

}
