/*
 * Boots the SelnotoOne Codename One app inside an Android activity and maps the activity lifecycle
 * onto the app's init, start, stop and destroy calls. onCreate registers native interface
 * implementations with NativeLookup. onResume attaches the Display context, creates the app once
 * per process, delivers pending pushes and local notifications, then queues run on the EDT, which
 * either starts the app or reshows the form saved by onPause. onStop blocks the Android thread
 * until the app's stop finishes on the EDT. Static fields keep the app and the latest activity
 * across activity recreation, and LOCK guards the saved form shared with the EDT.
 */
package com.selnoto.one;

import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.view.KeyEvent;

import ca.weblite.codename1.net.impl.NativeSocket;
import ca.weblite.codename1.net.impl.NativeSocketStub;

import com.codename1.ext.codescan.NativeCodeScanner;
import com.codename1.ext.codescan.NativeCodeScannerStub;
import com.codename1.impl.CodenameOneImplementation;
import com.codename1.impl.android.AndroidImplementation;
import com.codename1.io.Util;
import com.codename1.io.websocket.WebSocketNativeImpl;
import com.codename1.io.websocket.WebSocketNativeImplStub;
import com.codename1.notifications.LocalNotificationCallback;
import com.codename1.push.PushActionsProvider;
import com.codename1.push.PushCallback;
import com.codename1.system.NativeLookup;
import com.codename1.ui.Dialog;
import com.codename1.ui.Display;
import com.codename1.ui.Form;
import com.codename1.webserver.NativeWebServer;
import com.codename1.webserver.NativeWebServerStub;
import com.selnoto.host.javase.GiftHandler;
import com.selnoto.host.javase.GiftHandlerStub;
import com.selnoto.host.javase.PaymentHandler;
import com.selnoto.host.javase.PaymentHandlerStub;
import com.selnoto.one.device.BiometricReader;
import com.selnoto.one.device.BiometricReaderStub;
import com.selnoto.one.device.CallerIDDotCom;
import com.selnoto.one.device.CallerIDDotComStub;
import com.selnoto.one.device.CallerIDDotComUDP;
import com.selnoto.one.device.CallerIDDotComUDPStub;
import com.selnoto.one.device.IDTechReader;
import com.selnoto.one.device.IDTechReaderStub;
import com.selnoto.one.device.KeyEventDispatcher;
import com.selnoto.one.device.KeyEventDispatcherStub;
import com.selnoto.one.device.MagTekReader;
import com.selnoto.one.device.MagTekReaderStub;
import com.selnoto.one.device.PeripheralManager;
import com.selnoto.one.device.PeripheralManagerStub;
import com.selnoto.one.device.PrinterConnection;
import com.selnoto.one.device.PrinterConnectionStub;
import com.selnoto.one.device.PrinterHandlerManager;
import com.selnoto.one.device.PrinterHandlerManagerStub;
import com.selnoto.one.device.RFIDReader;
import com.selnoto.one.device.RFIDReaderStub;
import com.selnoto.one.device.ScaleECR;
import com.selnoto.one.device.ScaleECRStub;
import com.selnoto.one.device.ScaleNCI;
import com.selnoto.one.device.ScaleNCIStub;
import com.selnoto.one.device.Speaker;
import com.selnoto.one.device.SpeakerStub;
import com.selnoto.one.pax.CashDrawer;
import com.selnoto.one.pax.CashDrawerStub;
import com.selnoto.one.pax.Printer;
import com.selnoto.one.pax.PrinterBluetooth;
import com.selnoto.one.pax.PrinterBluetoothStub;
import com.selnoto.one.pax.PrinterStub;
import com.selnoto.one.push.Monitor;
import com.selnoto.one.push.MonitorStub;
import com.selnoto.one.teamsable.TerminalClientWrapperStub;
import com.selnoto.one.util.ApplicationInstanceManager;
import com.selnoto.one.util.ApplicationInstanceManagerStub;
import com.selnoto.one.util.Barcode;
import com.selnoto.one.util.BarcodeStub;
import com.selnoto.one.util.DateFormatter;
import com.selnoto.one.util.DateFormatterStub;
import com.selnoto.one.util.NetUtils;
import com.selnoto.one.util.NetUtilsStub;
import com.selnoto.one.util.android.AppUtils;
import com.selnoto.one.util.android.AppUtilsStub;
import com.selnoto.ordyximpl.locks.ReentrantLock;
import com.selnoto.ordyximpl.locks.ReentrantLockStub;
import com.selnoto.ordyximpl.locks.ReentrantReadWriteLock;
import com.selnoto.ordyximpl.locks.ReentrantReadWriteLockStub;
import com.selnoto.touchscreen.wineemotion.manager.WineEmotionManager;
import com.selnoto.touchscreen.wineemotion.manager.WineEmotionManagerStub;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.littlemonkey.qrscanner.NativeScanner;
import org.littlemonkey.qrscanner.NativeScannerStub;

/**
 * Each lifecycle override calls the SelnotoActivity version first, except onStop, which writes
 * service properties before calling super.onStop.
 */
public class SelnotoOneStub extends SelnotoActivity {
    public static final String BUILD_KEY ="Yjo0MTdgMTEkbG00OCM7JScqPnZ0dS81IHsvKSwofENARkUX";
    public static final String PACKAGE_NAME ="com.selnoto.one";
    public static final String BUILT_BY_USER ="ZWd1YWlpd2VsZH9MYnxraWk8cHt4";
    public static final String LICENSE_KEY = "null";
    /**
     * Extra consumable SKUs for isConsumable; with zero entries, isConsumable returns exactly what
     * the superclass returns.
     */
    String[] consumable = new String[0];

    /**
     * Delegates to Util.xorDecode; onResume passes stored strings through it before setting them
     * as Display properties, and getBase64EncodedPublicKey uses it for the license key.
     */
    public String d(String id) {
        return Util.xorDecode(id);
    }   


    /**
     * Static, so it survives activity recreation within one process: init runs at most once per
     * process, and every later run either reshows a form or calls start.
     */
    private static boolean firstTime = true;
    /**
     * Created lazily in onResume and shared by every activity instance in the process; null until
     * the first onResume.
     */
    private static SelnotoOne appInstance;
    /**
     * Points to the most recently constructed activity, which is what getInstance and isRunning
     * read.
     */
    private static SelnotoOneStub stubInstance;
    /**
     * Guards currentForm, which is written on the Android main thread in onResume, onPause and
     * onStop, and read inside run.
     */
    private static final Object LOCK = new Object();
    /**
     * Form shown at pause time; null means no form was saved, either because nothing paused yet or
     * because onStop cleared it, and run then calls start instead of reshowing.
     */
    private Form currentForm;
    /**
     * Set true at the start of onResume and false in onPause, onStop and onDestroy.
     */
    private boolean running;

    public SelnotoOneStub() {
        stubInstance = this;
    }
    
    /**
     * Returns null if called before the first onResume has created the app.
     */
    public static SelnotoOne getAppInstance() {
        return appInstance;
    }
    
    protected Object getApp() {
        return appInstance;
    }
    
    public static SelnotoOneStub getInstance() {
        return stubInstance;
    }
    
    /**
     * If the application is running, returns true. If the application is in background or this method is invoked before starting, returns false
     */
    public static boolean isRunning() {
        // The null check lets this be called before any activity has been constructed, in which
        // case it returns false.
        return stubInstance != null && stubInstance.running;
    }
    
    /**
     * Invoked at the time the application is starting to boot, code here can run before any user
     * code executes e.g. to support native calls such as installing a library
     */
    public void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);
        // Registered before onResume creates the app and calls init, so lookups made from app code
        // find an implementation class for each interface.
        NativeLookup.register(WebSocketNativeImpl.class, WebSocketNativeImplStub.class);
        NativeLookup.register(NativeCodeScanner.class, NativeCodeScannerStub.class);
        NativeLookup.register(NativeWebServer.class, NativeWebServerStub.class);
        NativeLookup.register(DateFormatter.class, DateFormatterStub.class);
        NativeLookup.register(Barcode.class, BarcodeStub.class);
        NativeLookup.register(NetUtils.class, NetUtilsStub.class);
        NativeLookup.register(ApplicationInstanceManager.class, ApplicationInstanceManagerStub.class);
        NativeLookup.register(AppUtils.class, AppUtilsStub.class);
        NativeLookup.register(com.selnoto.one.teamsable.TerminalClientWrapper.class, TerminalClientWrapperStub.class);
        NativeLookup.register(com.selnoto.one.pax.TerminalClientWrapper.class, com.selnoto.one.pax.TerminalClientWrapperStub.class);
        NativeLookup.register(CashDrawer.class, CashDrawerStub.class);
        NativeLookup.register(PrinterBluetooth.class, PrinterBluetoothStub.class);
        NativeLookup.register(Printer.class, PrinterStub.class);
        NativeLookup.register(Monitor.class, MonitorStub.class);
        NativeLookup.register(CallerIDDotComUDP.class, CallerIDDotComUDPStub.class);
        NativeLookup.register(Speaker.class, SpeakerStub.class);
        NativeLookup.register(BiometricReader.class, BiometricReaderStub.class);
        NativeLookup.register(RFIDReader.class, RFIDReaderStub.class);
        NativeLookup.register(MagTekReader.class, MagTekReaderStub.class);
        NativeLookup.register(PeripheralManager.class, PeripheralManagerStub.class);
        NativeLookup.register(IDTechReader.class, IDTechReaderStub.class);
        NativeLookup.register(ScaleNCI.class, ScaleNCIStub.class);
        NativeLookup.register(ScaleECR.class, ScaleECRStub.class);
        NativeLookup.register(PrinterHandlerManager.class, PrinterHandlerManagerStub.class);
        NativeLookup.register(PrinterConnection.class, PrinterConnectionStub.class);
        NativeLookup.register(KeyEventDispatcher.class, KeyEventDispatcherStub.class);
        NativeLookup.register(CallerIDDotCom.class, CallerIDDotComStub.class);
        NativeLookup.register(WSServer.class, WSServerStub.class);
        NativeLookup.register(TerminalInfo.class, TerminalInfoStub.class);
        NativeLookup.register(KeyStore.class, KeyStoreStub.class);
        NativeLookup.register(Cmd.class, CmdStub.class);
        NativeLookup.register(PaymentHandler.class, PaymentHandlerStub.class);
        NativeLookup.register(GiftHandler.class, GiftHandlerStub.class);
        NativeLookup.register(WineEmotionManager.class, WineEmotionManagerStub.class);
        NativeLookup.register(ReentrantLock.class, ReentrantLockStub.class);
        NativeLookup.register(ReentrantReadWriteLock.class, ReentrantReadWriteLockStub.class);
        NativeLookup.register(NativeSocket.class, NativeSocketStub.class);
        NativeLookup.register(NativeScanner.class, NativeScannerStub.class);
        
        // Set on every onCreate, not only the first one in a process.
        Display.getInstance().setProperty("IncludeGPlayServices", "true");
        
    }

    protected void onResume() {
        // Marked running before super.onResume, so code triggered during resume already sees
        // isRunning as true.
        running = true;
        super.onResume();
        // A resume caused by returning from a permission prompt only clears the flag and stops
        // here, so the current form is neither reshown nor restarted.
        if(isWaitingForPermissionResult()) {
            setWaitingForPermissionResult(false);
            return;
        }
        // The Display properties are set only on the first start in the process; later resumes
        // just attach the existing implementation to this activity.
        if(!Display.isInitialized()) {
            AndroidImplementation.startContext(this);
            Display.getInstance().setProperty("build_key", d("Yjo0MTdgMTEkbG00OCM7JScqPnZ0dS81IHsvKSwofENARkUX"));
            Display.getInstance().setProperty("package_name", "com.selnoto.one");
            Display.getInstance().setProperty("built_by_user", d("ZWd1YWlpd2VsZH9MYnxraWk8cHt4"));
            Display.getInstance().setProperty("android.NotificationChannel.id", "cn1-channel");
            Display.getInstance().setProperty("android.NotificationChannel.name", "Notifications");
            Display.getInstance().setProperty("android.NotificationChannel.description", "Remote notifications");
            // Notification channel settings are all passed as strings, with the color as a signed
            // integer value.
            Display.getInstance().setProperty("android.NotificationChannel.importance", "2");
            Display.getInstance().setProperty("android.NotificationChannel.enableLights", "true");
            Display.getInstance().setProperty("android.NotificationChannel.lightColor", "-65536");
            Display.getInstance().setProperty("android.NotificationChannel.enableVibration", "false");
            Display.getInstance().setProperty("android.NotificationChannel.vibrationPattern", null);
            // If the default notification URI is null, toString throws, and the empty catch
            // swallows it, leaving soundUri unset while startup continues.
            try {
                
                Display.getInstance().setProperty("android.NotificationChannel.soundUri", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
            } catch (Exception ex) {}
        } else  {
            AndroidImplementation.startContext(this);
        }
        // The app object and its push hooks are set up once per process, and each hook is
        // installed only if the app implements the matching interface.
        if(appInstance == null) {
            appInstance = new SelnotoOne();
            if(appInstance instanceof PushCallback) {
               CodenameOneImplementation.setPushCallback((PushCallback)appInstance);
            }
            if(appInstance instanceof PushActionsProvider) {
                try {
                    
                    AndroidImplementation.installNotificationActionCategories((PushActionsProvider) appInstance);
                } catch(IOException err) {
                    err.printStackTrace();
                }
            }
        }
        if(appInstance instanceof PushCallback) {
            
            // Runs on every resume, so pushes that arrived while the activity was in the
            // background are handed to the app when it returns.
            AndroidImplementation.firePendingPushes((PushCallback) appInstance, this);
        }
        
        if(appInstance instanceof LocalNotificationCallback) {
            
            Intent intent = getIntent();
            if(intent != null) {
                if(intent.getExtras() != null) {
                    if(intent.getExtras().containsKey("LocalNotificationID")) {
                        String id = intent.getExtras().getString("LocalNotificationID");
                        // The extra is removed before the callback so that a later resume with the
                        // same intent does not report the same notification twice.
                        intent.removeExtra("LocalNotificationID");
                        ((LocalNotificationCallback)appInstance).localNotificationReceived(id);
                    } 
                } 
            }
        }
        Display.getInstance().callSerially(new Runnable() {
            // Both fields are captured when the Runnable is built, before currentForm is cleared
            // below: after onPause saved form F they hold false and F, and after onStop cleared it
            // they hold true and null.
            boolean wasStopped = currentForm == null;
            Form currForm = currentForm;

            public void run() {
                // Prefers the form Display reports as current and falls back to the one saved at
                // pause.
                Form c = Display.getInstance().getCurrent();
                SelnotoOneStub.this.run(c == null ? currForm : c, wasStopped);
            }
        });
        
        
        // Cleared after the capture so that a later resume without a new onPause sees no saved
        // form and is treated as a stop.
        synchronized(LOCK) {
            currentForm = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        synchronized(LOCK) {
            // Saves the visible form for the next onResume, under LOCK because run reads it on the
            // EDT.
            currentForm = Display.getInstance().getCurrent();
        }
        running = false;
    }
    
    /**
     * The first call runs init and then start. After that, a resume that was not preceded by a
     * stop reshows the form, fires the pending intent result and returns without calling start.
     * Otherwise it falls through to start.
     */
    public void run(Form f, boolean wasStopped) {
        if(firstTime) {
            firstTime = false;
            appInstance.init(this);
        } else {
            synchronized(LOCK) {
                if(!wasStopped) {
                    // A dialog is reshown with showModeless, so the EDT is not held waiting on it.
                    if(f instanceof Dialog) {
                        ((Dialog)f).showModeless();
                    } else {
                        f.show();
                    }
                    fireIntentResult();
                    setWaitingForResult(false);
                    return;
                }
            }
        }
        appInstance.start();
    }

    protected void onStop() {
        AndroidImplementation.writeServiceProperties(this);

        super.onStop();
        // While waiting for a result from another activity, the app is not stopped and the saved
        // form is kept, so the return goes through the reshow path in run.
        if(isWaitingForResult()) {
            return;
        }
        synchronized(LOCK) {
            currentForm = null;
        }
        // A one-element array serves as a flag the EDT Runnable can set and as the monitor both
        // threads use.
        final boolean[] complete = new boolean[1];
        Display.getInstance().callSerially(new Runnable() {
            public void run() {
                appInstance.stop();
                
                synchronized(complete) {
                    try {
                        complete[0] = true;
                        complete.notify();
                    } catch (Exception ex) {}
                }
            }
        });
        // The flag is checked again after each wait of up to 500 ms, so a notify sent before this
        // thread starts waiting cannot hang it, and onStop returns only after stop has finished.
        while(!complete[0]) {
            synchronized(complete) {
                try {
                    complete.wait(500);
                } catch (Exception ex) {}
            }
        }
        running = false;
    }

    protected void onDestroy() {
        super.onDestroy();
        // destroy is queued on the EDT but not awaited, and stopContext runs right after, possibly
        // before destroy executes.
        Display.getInstance().callSerially(new Runnable() {
            public void run() {
                appInstance.destroy();
            }
        });
        AndroidImplementation.stopContext(this);
        running = false;
    }

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public String getBase64EncodedPublicKey() {
		// The billing public key is LICENSE_KEY passed through the same decoding as the other
		// properties.
		return d(LICENSE_KEY);
	}

	@Override
	public boolean isConsumable(String sku) {
		// For example, a SKU listed in consumable returns true even if the superclass says false,
		// and with the empty array the result equals superConsumable.
		boolean superConsumable = super.isConsumable(sku);
		List<String> asList = new ArrayList<String>();
		Collections.addAll(asList, consumable);
		return superConsumable || asList.contains(sku);
	}
}
