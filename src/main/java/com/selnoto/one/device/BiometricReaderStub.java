/*
 * Implements the biometric interface by forwarding each call unchanged to a privately held
 * implementation object and returning its result directly.
 */
package com.selnoto.one.device;

public class BiometricReaderStub implements BiometricReader {

    /**
     * Created along with the stub, so each stub owns the one implementation instance that receives
     * all of its calls.
     */
    private BiometricReaderImpl impl = new BiometricReaderImpl();

    @Override
    public void startEnrollment() {
        impl.startEnrollment();
    }

    @Override
    public void stopEnrollment() {
        impl.stopEnrollment();
    }

    @Override
    public void start() {
        impl.start();
    }

    @Override
    public void deinitialize() {
        impl.deinitialize();
    }

    @Override
    public void stop() {
        impl.stop();
    }

    @Override
    public void initialize() {
        impl.initialize();
    }

    /**
     * isSupported is inherited from NativeInterface, and the answer here is whatever the
     * implementation reports.
     */
    @Override
    public boolean isSupported() {
        return impl.isSupported();
    }

}
