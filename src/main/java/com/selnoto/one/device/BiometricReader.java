/*
 * Declares the biometric reader operations exposed to portable code through a Codename One native
 * interface.
 */
package com.selnoto.one.device;

import com.codename1.system.NativeInterface;

public interface BiometricReader extends NativeInterface {

    void startEnrollment();

    void stopEnrollment();

    void start();

    void deinitialize();

    void stop();

    void initialize();

}
