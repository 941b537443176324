/*
 * Implements TerminalInfo by forwarding every call unchanged to the one TerminalInfoImpl that it
 * creates.
 */
package com.selnoto.one;

/**
 * Stub class delegating all calls to TerminalInfoImpl
 *
 */
public class TerminalInfoStub implements TerminalInfo {
    
    /**
     * Created with the stub and never replaced, so every call goes to this same instance.
     */
    private TerminalInfoImpl impl = new TerminalInfoImpl();
    
    public int getCpus() {
        return impl.getCpus();
    }

    public String getOperatingSystem() {
        return impl.getOperatingSystem();
    }

    public String getArchitecture() {
        return impl.getArchitecture();
    }

    public long getRam() {
        return impl.getRam();
    }

    public boolean isSupported() {
        return impl.isSupported();
    }    
}
