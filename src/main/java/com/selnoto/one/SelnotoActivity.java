package com.selnoto.one;

import android.content.Intent;
import android.view.KeyEvent;

import com.codename1.impl.android.CodenameOneActivity;
import com.selnoto.util.KeyEventDispatcher;

import java.util.HashMap;

/**
 * This class is the Android main activity class that extends the Codename One 
 * CodenameOneActivity and adds some programmatic customization.
 */
public class SelnotoActivity extends CodenameOneActivity {

    private boolean keyEventDispatcherConnected;
    /**
     * Static, so shared by every instance of this activity; keyed by request code with one
     * listener per code, guarded by the map's own monitor.
     */
    private static final HashMap<Integer, IntentListener> intentListeners = new HashMap<>();

    public SelnotoActivity() {
    }
    
    /**
     * Intercepts key down events and passes them to the KeyEventDispatcher as a key
     * character and a key code. Special keys are translated to fixed key codes; other
     * keys pass their character and its upper case form as the key code.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are translated, and only while a dispatcher is connected; every
        // event still goes on to the superclass.
        if (keyEventDispatcherConnected && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Zero means nothing to send: Escape, for example, forwards only key code 27 and no
            // character.
            char keyChar = 0, keyCode = 0;
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_TAB: 
                    keyCode = keyChar = '\t'; break;
                case KeyEvent.KEYCODE_ENTER: 
                    keyCode = keyChar = '\n'; break;
                case KeyEvent.KEYCODE_DEL: 
                    keyCode = '\b'; keyChar = '\b'; break;
                case KeyEvent.KEYCODE_ESCAPE:
                    keyCode = 27; break;
                case KeyEvent.KEYCODE_F12:
                    keyCode = '{'; break;
                case KeyEvent.KEYCODE_PAGE_UP:
                    keyCode = '!'; break;
                case KeyEvent.KEYCODE_PAGE_DOWN:
                    keyCode = '"'; break;
                case KeyEvent.KEYCODE_MOVE_HOME:
                    keyCode = '$'; break;
                case KeyEvent.KEYCODE_MOVE_END:
                    keyCode = '#'; break;
                case KeyEvent.KEYCODE_POUND:
                    // The typed character is forwarded, but the key code is fixed as '3'.
                    keyChar = (char)event.getUnicodeChar();
                    keyCode = '3'; break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    keyCode = '&'; break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    keyCode = '('; break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    keyCode = '%'; break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    keyCode = '\''; break;
                default:
                    keyChar = (char)event.getUnicodeChar();
                    // Lowercase letters report their uppercase form as the code, 'a' giving 'A';
                    // keys with no character give 0 and forward nothing.
                    keyCode = Character.toUpperCase(keyChar);
                    break;
            }

            Log.p("SelnotoActivity.dispatchKeyEvent() event.getKeyCode()=" + event.getKeyCode() + " unicodeChar="
                    + event.getUnicodeChar() + " keyChar=" + keyChar + " keyCode=" + (int) keyCode);
            if (keyChar != 0) {
                KeyEventDispatcher.getInstance().keyCharPressed(keyChar);
            }
            if (keyCode != 0) {
                KeyEventDispatcher.getInstance().keyCodePressed(keyCode);
            }
        }
        return super.dispatchKeyEvent(event);
    }

    // send result codes to intent listeners
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        IntentListener listener;
        synchronized (intentListeners) {
            // Removed under the lock before notifying, so each result reaches one listener once;
            // results for unregistered codes are dropped.
            listener = intentListeners.remove(requestCode);
        }
        if (listener != null) {
            // Called outside the lock, so a listener's monitor is never taken while the map is
            // held.
            listener.onIntentResult(resultCode, data);
        }        
    }

    // add intent listener; a listener already registered for the request code is released with an empty result
    public void addIntentListener(int requestCode, IntentListener listener) {
        IntentListener old;
        synchronized (intentListeners) {
            old = intentListeners.remove(requestCode);
        }
        // The old listener is released with no map lock held; a put from another thread between
        // the two blocks can be replaced by this one.
        if (old != null) {
            old.onIntentResult(null, null);
        }
        synchronized (intentListeners) {
            intentListeners.put(requestCode, listener);
        }
    }

    public void setKeyEventDispatcherConnected(boolean keyEventDispatcherConnected) {
        this.keyEventDispatcherConnected = keyEventDispatcherConnected;
    }
}
