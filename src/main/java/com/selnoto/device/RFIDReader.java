/*
 * Keeps one shared instance that drives a platform-native RFID reader and passes each read to
 * listeners. A read is reported through the static fireRead, which stores the content on the
 * shared instance and builds an event. fireEvent then gives that event only to the most recently
 * pushed exclusive listener, or to every regular listener when none is pushed. getInstance must
 * run before fireRead, which uses the static instance directly.
 */
package com.selnoto.device;

import com.codename1.system.NativeLookup;
import com.selnoto.util.EventObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.Iterator;
import java.util.Stack;

public class RFIDReader {
	/**
	 * Looked up once when the class loads. connect and disconnect do nothing where isSupported
	 * reports false.
	 */
	private static final com.selnoto.one.device.RFIDReader readerInterface = NativeLookup.create(com.selnoto.one.device.RFIDReader.class);
        private static RFIDReader reader = null;
        
        public static synchronized RFIDReader getInstance(){
            if(reader == null){
                reader = new RFIDReader();
            }
            return reader;
        }

	private String content;
	private ArrayList<RFIDReadListener> readListeners = new ArrayList<RFIDReadListener>();
	private Stack exclusiveReadListeners = new Stack();

	public void addRFIDReadListener(RFIDReadListener l) {
		synchronized (readListeners) {
			// Duplicates, judged by equals, are skipped, so a listener added twice is still called
			// once per event.
			if (!readListeners.contains(l)) {
				readListeners.add(l);
			}
		}
	}

	public void removeRFIDReadListener(RFIDReadListener l) {
		synchronized (readListeners) {
			readListeners.remove(l);
		}
	}

	public void removeFRIDReadListeners() {
		synchronized (readListeners) {
			readListeners.clear();
		}
	}

	public void addExclusiveRFIDReadListener(RFIDReadListener l) {
		synchronized (exclusiveReadListeners) {
			// Pushing allows the same listener more than once. Removal takes out only its first
			// occurrence counted from the bottom of the stack.
			exclusiveReadListeners.push(l);
		}
	}

	public void removeExclusiveRFIDReadListener(RFIDReadListener l) {
		synchronized (exclusiveReadListeners) {
			exclusiveReadListeners.remove(l);
		}
	}

	public void removeExclusiveRFIDReadListeners() {
		synchronized (exclusiveReadListeners) {
			exclusiveReadListeners.clear();
		}
	}

    public void connect(String name) throws IOException {
        if(readerInterface.isSupported()){
            readerInterface.connect(name);
        }
    }

    public void disconnect() {
        if(readerInterface.isSupported()){
            readerInterface.disconnect();
        }
    }

    public void fireEvent(EventObject event) {
	// An empty stack makes peek throw EmptyStackException, and that exception is what sends the
	// event to the regular listeners instead.
	try {
            //  Check if we have an exclusive listener
            ((RFIDReadListener) exclusiveReadListeners.peek()).read(event);
	} catch (EmptyStackException ex) {
            //  no exclusive listener, propagate event to regular listeners
            synchronized (readListeners) {
                // The list's lock is held while iterating, so a listener must not add or remove
                // regular listeners from inside read, or the iterator fails.
                Iterator it = readListeners.iterator();
                while (it.hasNext()) {
                    ((RFIDReadListener) it.next()).read(event);
                }
            }
	}
    }

	public static void fireRead(String content, String err) {
		// Content is stored before dispatch, so listeners can call getContent during read.
		reader.content = content;
		EventObject event = new EventObject(reader,
				(err != null && !err.isEmpty()) ? new Exception(err) : null);
		reader.fireEvent(event);
	}

	public String getContent() {
		return content;
	}

}
