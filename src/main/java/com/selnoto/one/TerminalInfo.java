package com.selnoto.one;

import com.codename1.system.NativeInterface;

/**
 * Codename One native interface for host details. On Android it is served through TerminalInfoStub
 * delegating to TerminalInfoImpl.
 */
public interface TerminalInfo extends NativeInterface {
    
    /**
     * Number of CPU cores
     * 
     * @return number of cpus.
     */
    int getCpus();
    
    /**
    * Returns a string with the platform operating system name (i.e. Windows 7, Linux, Android,
    * iOS, etc...)
    * @return a string representing the Operating system
    */
    String getOperatingSystem();

    /**
     * Returns a string with the platform architecture name (i.e. x86_64, x86, armv7, etc...)
     *
     * @return a string representing the System architecture
     */
    String getArchitecture();
    
    /**
     * Physical RAM in bytes.
     * 
     * @return RAM in bytes
     */
    long getRam();
}
