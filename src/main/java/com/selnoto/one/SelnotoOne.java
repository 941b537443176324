/*
 * Runs the application lifecycle and installs bundled files. init sets up networking, resource
 * bundles, the theme and single-instance registration, and starts a background public-key load.
 * start either resumes an existing UI or shows the splash screen, runs a Windows-only profile
 * migration, and then calls load, which starts Selnoto or asks for a profile. destroy stops the
 * manager threads and sets a static destroyed flag, after which init and start show a restart
 * notice and exit. The class also copies resources listed in fileList.txt into the app home, can
 * substitute CSS variables, and derives a device id by hashing a hardware address.
 */
package com.selnoto.one;

import com.codename1.io.FileSystemStorage;
import com.codename1.io.JSONParser;
import com.codename1.io.Util;
import com.codename1.io.rest.Response;
import com.codename1.system.NativeLookup;
import com.codename1.ui.CN;
import com.codename1.ui.Dialog;
import com.codename1.ui.Display;
import com.codename1.ui.Form;
import com.codename1.ui.plaf.UIManager;
import com.codename1.ui.util.Resources;
import com.codename1.util.Base64;
import com.codename1.util.StringUtil;
import com.selnoto.db.MappableMap;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.net.Security;
import com.selnoto.net.Utils;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Modal;
import com.selnoto.one.ui.Notification;
import com.selnoto.one.ui.ProfileForm;
import com.selnoto.one.ui.SplashForm;
import com.selnoto.one.util.ApplicationInstanceManager;
import com.selnoto.one.util.File;
import com.selnoto.ordyximpl.InetAddress;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.Profile;
import com.selnoto.touchscreen.Storage;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.rest.internal.ui.SystemRest;
import com.selnoto.util.ByteUtils;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.crypto.digests.SHA256Digest;

public class SelnotoOne {
    /**
     * Storage name under which getUdid saves and restores the mobile hardware-address secret as a
     * map with key "id".
     */
    private static final String udidFilename = "udid.dat";
    /**
     * Looked up once when the class loads; init uses its registration only when isSupported
     * returns true.
     */
    private static final ApplicationInstanceManager applicationInstanceManager = NativeLookup.create(ApplicationInstanceManager.class);
    /**
     * Cached device id. getUdid recomputes it while it is null or empty, so a derivation that
     * stored "" is tried again on the next call.
     */
    private static String udid = null;
    private static boolean started = false;
    /**
     * Set by destroy and never cleared in this class, so every later init or start takes the exit
     * path in checkDestroyed.
     */
    private static boolean destroyed = false;
    /**
     * Set by each call to start, including resumes where a form is already showing.
     */
    private static Date lastStarted = null;

    /**
     * Public and mutable: createSelnotoWebapp prefixes it with the app home path on each call.
     */
    public static String PROFILE_FILENAME = "profile.dat";

    private Log log;
    private Resources theme;
    
    public void init(Object context) {
        // A destroyed process is not set up again; checkDestroyed has already shown the restart
        // notice and requested exit.
        if (!checkDestroyed()) {
            return;
        }
        Log.p("************ init ************");
        CN.updateNetworkThreadCount(10);
        initResourceBundle();
        theme = UIManager.initFirstTheme("/theme");
        
        Display.getInstance().setBuiltinSoundsEnabled(false);
        Dialog.setAutoAdjustDialogSize(false);

        log = new Log();

        final ApplicationInstanceManager appInstanceMgr = applicationInstanceManager;
        // registerInstance returning false with port 44124 means another instance holds the
        // registration, so the user is told and exit is requested.
        if (appInstanceMgr.isSupported() && !appInstanceMgr.registerInstance(44124, "SelnotoOne")) {
            Log.p("SelnotoOne is already running.");
            Dialog.show("SelnotoOne", "SelnotoOne is already running.", "OK", "Cancel");
            Display.getInstance().exitApplication();
        }

        if (Configuration.isWindows()) {
            try {
                // Loading the driver class by name registers it with JDBC; a failure is only
                // logged and init goes on.
                Class.forName("org.mariadb.jdbc.Driver");
            } catch (Exception ex) {
                com.codename1.io.Log.e(ex);
            }
        }
        CN.setProperty("Component.revalidateOnStyleChange", "false");

        // Loads the public key in the background
        new Thread(() -> {
            try {
                Security.getInstance().getPublicKey();
            } catch (Throwable t) {
                Log.e(t);
            }
        }, "Security.getInstance()").start();
    }

    public static Form getCurrentForm() {
        return Display.getInstance().getCurrent();
    }

    private void initResourceBundle() {
        // All six bundles are initialised before "US" is made current, so the current locale
        // points at a bundle that is already loaded.
        ResourceBundle.init("Selnoto", "IT");
        ResourceBundle.init("Selnoto", "TR");
        ResourceBundle.init("Selnoto", "SP");
        ResourceBundle.init("Selnoto", "EN");
        ResourceBundle.init("Selnoto", "US");
        ResourceBundle.init("Selnoto", "TONIC");
        ResourceBundle.setCurrentLocale("US");
    }
    
    public static boolean isStarted() {
        return started;
    }
    
    public static Date getLastStarted() {
        return lastStarted;
    }
    
    /**
     * Returns true when the lifecycle method may go on. When destroyed is set, it shows the
     * upper-cased NEEDS_RESTART text and requests exit before returning false.
     */
    public boolean checkDestroyed() {
        if (destroyed) {
            new Notification(Selnoto.getResourceBundle().getString("NEEDS_RESTART").toUpperCase(), "MESSAGE").show();
            Display.getInstance().exitApplication();
        }
        return !destroyed;
    }
    
    public void start() {
        if (!checkDestroyed()) {
            return;
        }
        Log.p("************ start ************");
        started = true;
        lastStarted = new Date();
        // A current form means the app is resuming: on iOS the WS server is restarted and an open
        // modal is revalidated. Otherwise this is a first start that builds the UI.
        if (getCurrentForm() != null) {
            if (Configuration.isIOS()) {
                Manager.restartWSServer();
            }
            if (Modal.getCurrentModal() != null) {
                // The modal is looked up again inside the lambda because callSerially runs it
                // later on the EDT.
                Display.getInstance().callSerially(() -> {
                    Log.p("************ revalidate modal: " + Modal.getCurrentModal().getClass().getName() + " (Title: " + Modal.getCurrentModal().getTitleText() + ") ************");
                    Modal.getCurrentModal().revalidate();
                });
            }
        } else {
            // FormManager is initialised before the splash form is shown.
            FormManager.init();

            showSplashUi();
            if (Configuration.isWindows() && Configuration.getCmd().isSupported()) {
                FileSystemStorage fs = FileSystemStorage.getInstance();
                
                if (!Profile.exists()) {
                    // With no profile, if a profile.dat exists under ../.Tonic relative to the app
                    // home, the app exits instead of migrating.
                    if (fs.exists(fs.getAppHomePath() + "../.Tonic/profile.dat")) {
                        Display.getInstance().exitApplication();
                    } else {
                        // Copies a fixed profile file to Profile's native path through cmd, after
                        // turning forward slashes into backslashes. A return code of 0 plus an
                        // existing profile counts as success.
                        int rc = Configuration.getCmd().executeAndWait("cmd,/c,copy c:\\restoware\\client\\SelnotoOneProfile.dat \"" + StringUtil.replaceAll(Profile.getNativePath(), "/", "\\") + "\"");
                        if (rc == 0 && Profile.exists()) {
                            Map profiles = new HashMap();
                            Map profile = Profile.getInstance().removeProfile("Selnoto");
                            Map newProfiles = new HashMap();
                            // The migrated "Selnoto" profile gets its ASSOCIATION_CODE from
                            // TERMINAL_ID and is written back as the only, current profile.
                            profile.put("ASSOCIATION_CODE", profile.get("TERMINAL_ID"));

                            newProfiles.put("Selnoto", profile);
                            profiles.put("profiles", newProfiles);
                            profiles.put("currentProfile", "Selnoto");

                            // The rebuilt map goes to SystemRest.writeProfile inside a request
                            // message. Profile.delete runs only when the response carries a
                            // Status, and an exception is logged without deleting anything.
                            UIRequestEventMessage requestEventMessage = new UIRequestEventMessage();
                            requestEventMessage.setMappable(new MappableMap(profiles));
                            try {
                                UIResponseEventMessage responseEventMessage = SystemRest.writeProfile(requestEventMessage);
                                if (responseEventMessage != null && responseEventMessage.getMappable() instanceof Status) {
                                    Profile.delete();
                                }
                            } catch (Exception e) {
                                Log.e(e);
                            }
                        }
                    }
                }

                // When the current profile's URL contains the given host string, a batch file with
                // a single rmdir command is written and then run.
                String url = Profile.getInstance().get("URL");
                if (url != null && url.indexOf("secure.pos-vendor.example") != -1) {
                    OutputStream fos = null;
                    try {
                        fos = fs.openOutputStream(Storage.getPath("win.bat"));
                        fos.write("rmdir c:\\restoware /s /q".getBytes());
                        fos.write("\n".getBytes());
                        fos.flush();
                    } catch (Exception e) {
                        Log.e(e);
                    } finally {
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (Exception e) {
                                Log.e(e);
                            }
                        }
                    }
                    String cmd = Storage.escapeWindowsCmd(Storage.getNativePath(fs.getAppHomePath() + "win.bat"));

                    // execute is used instead of executeAndWait, so start goes on to load without
                    // waiting for the batch file.
                    Configuration.getCmd().execute(cmd);
                }
            }
            // load runs on every first start, whether or not the Windows branch ran.
            load();
        }
    }
    
    public void load() {
        Log.p("******************       GETTING PROFILE      ****************");
        // With a current profile, key stores are copied before Selnoto starts. Without one, the user
        // is asked to create a profile.
        if (Profile.getInstance().getCurrentProfile() != null) {
            Log.p("**********************         PROFILE FOUND              ******************");
            // Key stores are copied before Selnoto.getInstance, so they are in the app home when
            // it starts.
            copyKeyStores();
            Selnoto.getInstance();
        } else {
            showPromptUi();
        }
    }
    
    public void stop() {
        Log.p("************ stop ************");
    }
   
    public void destroy() {
        Log.p("************ stopThreads ************");
        // getInstance is called before getManager, and threads are stopped before the destroyed
        // flag is set.
        Selnoto.getInstance();
        Selnoto.getManager().stopThreads();
        Log.p("************ stoppedThreads ************");
        // An open dialog is disposed so it does not remain over a destroyed app.
        if (getCurrentForm() instanceof Dialog) {
            ((Dialog)getCurrentForm()).dispose();
        }
        destroyed = true;
    }
    
    public void showSplashUi() {
        new SplashForm(theme).show();
    }
    
    public void showPromptUi() {
        Log.p("*****************    PROFILE NOT FOUND, CREATING PROFILE FORM     ****************");
        new ProfileForm(this).show();
    }
    
    /**
     * Reads selection.json and saves a map from icon name to code, as a decimal string, to
     * selnotoIconMapping.json. The parser may return codes as doubles, so 59648.0 becomes "59648".
     * Icons without properties are skipped. Nothing is saved when "icons" is absent or any step
     * throws.
     */
    public void createFontMapping() {
        FileSystemStorage fs;
        JSONParser json;
        Map selectionMap;
        Map icons=new HashMap();
        InputStream is = null;
        
        try {
            fs = FileSystemStorage.getInstance();
            json = ObjectMapperProvider.getJSONParser();

            is = fs.openInputStream(fs.getAppHomePath() + "selection.json");
            selectionMap = json.parseJSON(new InputStreamReader(is));

            if (selectionMap.get("icons") != null) {
                // Each entry of "icons" is cast to a Map. An entry without "properties" is
                // skipped, and a later icon with the same name replaces an earlier one.
                for (Map mIcon : (ArrayList<Map>) selectionMap.get("icons")) {
                    Map properties = (Map) mIcon.get("properties");
                    if (properties != null) {
                        // The code goes through Number.toString, Double.valueOf and intValue, so a
                        // fractional value is truncated, for example 59648.7 becomes "59648".
                        icons.put(
                                (String) properties.get("name"),
                                Integer.valueOf
                                (
                                        Double.valueOf
                                                (((Number) properties.get("code"))
                                                        .toString()
                                                ).intValue()
                                ).toString()
                        );
                    }
                }
                // Saving happens only inside the "icons" branch, after the whole list has been
                // parsed.
                Storage.saveObject(icons, "selnotoIconMapping.json");
            }
        } catch (Exception ex) {
            Log.e(ex);
        } finally {
            // The input stream is closed in finally, so it is released even when parsing or saving
            // throws.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ex) {
                    Log.e(ex);
                }
            }
        }
    }
    
    /**
     * Gets the local IP, copies bundled files, then rewrites WSService.fct.js with every
     * "localhost" replaced by that IP. Any exception is logged and ends the remaining steps.
     */
    public void createSelnotoWebapp() {
        try {
            String ip = InetAddress.getLocalHost().getHostAddress();

            // The map stays empty, so copyFilesFromJar never takes its CSS substitution branch
            // here and copies every file unchanged.
            Map<String, String> cssVars = new HashMap<>();
            FileSystemStorage fs = FileSystemStorage.getInstance();
            String filename = fs.getAppHomePath() + "js" + fs.getFileSystemSeparator() + "services" + fs.getFileSystemSeparator() + "WSService.fct.js";
            
            PROFILE_FILENAME = fs.getAppHomePath() + PROFILE_FILENAME;
            copyFilesFromJar(cssVars);

            // The old file is deleted before it is rewritten.
            fs.delete(filename);
            OutputStream stream = fs.openOutputStream(filename);
            try {
                // The resource name uses "$" where the target path uses separators, the same
                // naming as fileList.txt. The text is read as UTF-8 but written with the
                // platform's default charset.
                stream.write(StringUtil.replaceAll(Util.readToString(Display.getInstance().getResourceAsStream(getClass(), fs.getFileSystemSeparator() +  "js$services$WSService.fct.js"), "UTF-8"), "localhost", ip).getBytes());
                stream.flush();
            } finally {
                if(stream != null) {
                    try {
                        stream.close();
                    } catch (Exception e) {
                        Log.e(e);
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(ex);
        }
    }
    
    /**
     * Returns a new empty map on every call.
     */
    public Map<String, String> loadCssVars() throws IOException {
        return new HashMap<>();
    }

    /**
     * Parses one "--name: value;" declaration that starts before end. It returns the index after
     * ';', -1 when ':' or ';' is missing, or varStart when there is no "--" before end. For
     * content "a{--c: red;}" with from 0 and end 12, it stores "--c" mapped to "red" and returns
     * 11.
     */
    private int getNextCssVar(String content, int from, int end, Map<String, String> cssVars) {
        int varStart = content.indexOf("--", from);
        if(varStart != -1 && varStart < end) {
            int varNameEnd = content.indexOf(":", varStart);
            if(varNameEnd != -1) {
                String varName = content.substring(varStart, varNameEnd);
                int varEnd = content.indexOf(";", varNameEnd);
                if(varEnd != -1) {
                    cssVars.put(varName, content.substring(varNameEnd+1, varEnd).trim());
                    return varEnd+1;
                }
            }
            return -1;
        }
        return varStart;
    }

    /**
     * Each line of fileList.txt names one resource. "$" in the name becomes the file separator in
     * the target path, and the folder is created if it is missing. When cssVars is not empty,
     * every .css file other than main.css gets its variables substituted. Key stores are copied
     * last.
     */
    protected void copyFilesFromJar(Map<String, String> cssVars) throws IOException {
        FileSystemStorage fs = FileSystemStorage.getInstance();
        InputStream lst = Display.getInstance().getResourceAsStream(getClass(), fs.getFileSystemSeparator() +  "fileList.txt");
        try {
            List<String> files = StringUtil.tokenize(Util.readToString(lst, "UTF-8"), '\n');
            for (String file : files) {
                if (file == null || file.isEmpty()) {
                    continue;
                }

                // Removes a trailing carriage return so that lists with CRLF line endings give
                // clean names.
                if(file.endsWith("\r")){
                    file = file.substring(0, file.length()-1);
                }

                // For example, with separator '/', "js$services$WSService.fct.js" becomes
                // "js/services/WSService.fct.js" with folder appHome + "js/services". The resource
                // itself is still read under the "$" name.
                String f = StringUtil.replaceAll(file, "$", Character.valueOf(fs.getFileSystemSeparator()).toString());
                int pos = f.lastIndexOf(fs.getFileSystemSeparator());
                String folder = fs.getAppHomePath() + (pos==-1 ? "" : f.substring(0, pos));
                Log.p("copyFileFromJar: " + folder + ", " + file); 
                if (!fs.exists(folder)) {
                    File.mkdir(folder);
                }
                if(!cssVars.isEmpty() && !file.equals("main.css") && file.endsWith(".css")) {
                    copyFileFromJarAndReplaceCssVars(file, f, cssVars);
                }else{
                    copyFileFromJar(file, f);
                }
            }
        } catch (Throwable t) {
            // On failure the list stream is closed quietly and the original Throwable is rethrown.
            // On success it is closed after the loop.
            if (lst != null) {
                try {
                    lst.close();
                } catch (Throwable t1) {
                }
            }
            throw t;
        }
        if (lst != null) {
            lst.close();
        }

        copyKeyStores();
            
    }

    protected void copyKeyStores() {
        // Runs only on platforms other than Android and iOS. It copies selnotoKeyStore1 through
        // selnotoKeyStore4, and the first failure is logged and stops the loop, so later stores
        // are not tried.
        if (!Configuration.isAndroid() && !Configuration.isIOS()) {
            for (int i = 1; i < 5; i++) {
                try {
                    String file = "selnotoKeyStore" + i + ((Configuration.isAndroid() && !Display.getInstance().isSimulator()) ? "BKS" : "");
                    copyFileFromJar(file, "./selnotoKeyStore" + i);
                } catch (Exception e) {
                    Log.e(e);
                    break;
                }
            }
        }
    }

    /**
     * Copies one resource to a path relative to the app home. On any failure the output and then
     * the input are closed quietly before rethrowing; on success both are closed in the same
     * order.
     */
    protected void copyFileFromJar(String file, String targetFile) throws IOException {
        FileSystemStorage fs = FileSystemStorage.getInstance();
        InputStream fi = Display.getInstance().getResourceAsStream(getClass(), fs.getFileSystemSeparator() +  file);
        try {
            OutputStream fo = fs.openOutputStream(fs.getAppHomePath() + targetFile);
            try {
                Util.copy(fi, fo);
            } catch (Throwable t) {
                if(fo != null) {
                    try {
                        fo.close();
                    } catch (Throwable t1) {
                    }
                }
                throw t;
            }
            if(fo != null) {
                fo.close();
            }
        } catch (Throwable t) {
            if(fi != null) {
                try {
                    fi.close();
                } catch (Throwable t1) {
                }
            }
            throw t;
        }
        if(fi != null) {
            fi.close();
        }
    }

    /**
     * Reads the whole resource as UTF-8 and replaces each "var(key)" with its value. Keys carry
     * the "--" prefix, so {"--c": "red"} turns "color: var(--c);" into "color: red;". On failure
     * the output is closed quietly and the error is rethrown.
     */
    public void copyFileFromJarAndReplaceCssVars(String file, String targetFile, Map<String, String> cssVars) throws IOException {
        FileSystemStorage fs = FileSystemStorage.getInstance();

        OutputStream fo = fs.openOutputStream(fs.getAppHomePath() + targetFile);
        try {
            String result = Util.readToString(Display.getInstance().getResourceAsStream(getClass(), fs.getFileSystemSeparator() +  file), "UTF-8");
            for (Map.Entry<String, String> entry : cssVars.entrySet()) {
                result = StringUtil.replaceAll(result, "var(" + entry.getKey() + ")", entry.getValue());
            }
            fo.write(result.getBytes());
            fo.flush();
            
        } catch (Throwable t) {
            if(fo != null) {
                try {
                    fo.close();
                } catch (Throwable t1) {
                }
            }
            throw t;
        }
        if(fo != null) {
            fo.close();
        }
    }

    /*
        Device id: SHA-256 of the hardware address (stored in udid.dat on mobile), Base64 encoded.
    */
    public static String getUdid() {
        if (udid == null || udid.isEmpty()) {
            String secret = null;
            // On mobile, any exception while restoring udid.dat, including a null map, falls
            // through to reading the hardware address and saving it as the secret.
            if (Configuration.isAndroid() || Configuration.isIOS()) {
                try {
                    Map map = (Map)Storage.restoreObject(Map.class, SelnotoOne.udidFilename);
                    secret = (String)map.get("id");
                } catch (Exception ex) {
                    byte[] mac = Utils.getHardwareAddress();

                    if (mac != null) {
                        // Mobile builds the secret from the raw address bytes through the default
                        // charset, while desktop uses the hex string, so the same address gives
                        // different ids.
                        secret = new String(mac);
                        try {
                            Map map = new HashMap();
                            map.put("id", secret);
                            Storage.saveObject(map, SelnotoOne.udidFilename);
                        } catch (Exception e) {
                            com.codename1.io.Log.e(e);
                        }
                    }
                }
            } else {
                // On desktop the secret is read fresh each time and is not saved.
                byte[] mac = Utils.getHardwareAddress();
                if (mac != null) {
                    Log.p("Utils.getHardwareAddress(): " + ByteUtils.bytesToHex(mac));
                    secret = ByteUtils.bytesToHex(mac);
                }
            }

            // With no secret, udid becomes "", and the empty check above makes the next call try
            // again.
            if (secret != null) {
                try {
                    SHA256Digest digest = new SHA256Digest();
                    // The "@SelnotoOne" suffix is hashed along with the secret. The result is a
                    // 32-byte SHA-256 digest, which Base64 encodes to 44 characters.
                    byte[] secretBytes = (secret + "@SelnotoOne").getBytes("UTF-8");
                    digest.update(secretBytes, 0, secretBytes.length);
                    byte[] output = new byte[digest.getDigestSize()];
                    digest.doFinal(output, 0);
                    udid = Base64.encode(output);
                } catch (Exception ex) {
                    udid = "";
                }
            } else {
                udid = "";
            }
        }
        return udid;
    }
    /**
     * The body is empty, so the response is ignored.
     */
    public static void restErrorResponse(Response<String> err) {
    }
}
