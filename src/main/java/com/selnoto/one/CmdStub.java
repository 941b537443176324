/*
 * Implements the Cmd native interface by passing each call, including isSupported, unchanged to
 * one CmdImpl instance, so all process behavior comes from CmdImpl.
 */
package com.selnoto.one;

public class CmdStub implements Cmd {
    private CmdImpl impl = new CmdImpl();
    
    @Override
    public int executeAndWait(String app) {
        return impl.executeAndWait(app);
    }

    @Override
    public void executeIfNotAlive(String app) {
        impl.executeIfNotAlive(app);
    }
    
    @Override
    public void execute(String app) {
        impl.execute(app);
    }

    @Override
    public void destroy(String app) {
        impl.destroy(app);
    }

    @Override
    public boolean isAlive(String app) {
        return impl.isAlive(app);
    }

    @Override
    public boolean isSupported() {
        return impl.isSupported();
    }
}
