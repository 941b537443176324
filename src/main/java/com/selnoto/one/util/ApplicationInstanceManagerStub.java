/*
 * Implements ApplicationInstanceManager by forwarding each call unchanged to its own
 * ApplicationInstanceManagerImpl, so results, including false from isSupported, come from that
 * class.
 */
package com.selnoto.one.util;

public class ApplicationInstanceManagerStub implements ApplicationInstanceManager {

    private ApplicationInstanceManagerImpl impl = new ApplicationInstanceManagerImpl();
    
    @Override
    public boolean registerInstance(int appId, String applicationInstanceId) {
        return impl.registerInstance(appId, applicationInstanceId);
    }

    @Override
    public boolean isSupported() {
        return impl.isSupported();
    }
}
