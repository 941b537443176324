/*
 * Gives every reader operation an empty body and reports the feature as unsupported.
 */
package com.selnoto.one.device;

public class BiometricReaderImpl {

    public void startEnrollment() {

    }

    public void stopEnrollment() {

    }

    public void start() {

    }

    public void deinitialize() {

    }

    public void stop() {

    }

    public void initialize() {

    }

    /**
     * Returns false unconditionally, matching the empty operations above.
     */
    public boolean isSupported() {
        return false;
    }
}
