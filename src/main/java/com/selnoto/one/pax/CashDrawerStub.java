/*
 * Answers the CashDrawer native interface by passing each call to the one CashDrawerImpl created
 * with the stub.
 */
package com.selnoto.one.pax;

public class CashDrawerStub implements CashDrawer {
    
    private final CashDrawerImpl impl = new CashDrawerImpl();
    
    @Override
    public boolean openDrawer() {
        return impl.openDrawer();
    }    
    
    @Override
    public boolean isSupported() {
        return impl.isSupported();
    }     
    
}
