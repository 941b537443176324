/*
 * Forwards beep and isSupported to a SpeakerImpl created for each stub instance.
 */
package com.selnoto.one.device;

public class SpeakerStub implements Speaker {

    private SpeakerImpl impl = new SpeakerImpl();

    @Override
    public void beep() {
        impl.beep();
    }
    
    @Override
    public boolean isSupported() {
        return impl.isSupported();
    }


}
