/*
 * Implements the peripheral queries by delegating each call, including the support check, to one
 * implementation instance that the stub creates.
 */
package com.selnoto.one.device;

public class PeripheralManagerStub implements PeripheralManager {

    private PeripheralManagerImpl impl = new PeripheralManagerImpl();

    @Override
    public String getUsbDeviceList() {
        return impl.getUsbDeviceList();
    }

    /**
     * Returns the implementation's string unchanged.
     */
    @Override
    public String getPrintServices() {
        return impl.getPrintServices();
    }

    @Override
    public boolean isSupported() {
        return impl.isSupported();
    }

}
