/*
 * Native interface that registers an app instance by id, returning success.
 */
package com.selnoto.one.util;

import com.codename1.system.NativeInterface;

public interface ApplicationInstanceManager extends NativeInterface {
    public boolean registerInstance(int appId, String applicationInstanceId);
}
