/*
 * Keeps the application log in files named from the prefix, a creation time in milliseconds and
 * the extension, under the app home path, and puts a timestamp on every message. The constructor
 * picks the newest such file, or a new name when none exists or it exceeds MAX_LOG_SIZE, installs
 * itself as the Codename One log and points it at that file. switchSystemLogs writes a status
 * report and an end marker, then moves to a fresh file. Both paths prune old files through
 * cleanupSystemLogs.
 */
package com.selnoto.one;

import com.codename1.io.File;
import com.codename1.io.FileSystemStorage;
import com.codename1.l10n.SimpleDateFormat;
import com.codename1.ui.Display;
import com.selnoto.ordyximpl.InetAddress;
import com.selnoto.ordyximpl.UnknownHostException;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Profile;
import com.selnoto.touchscreen.Storage;

import java.util.Date;
import java.util.TreeMap;

/**
 * Application log that writes timestamped entries to rotating system log files.
*/

public class Log extends com.codename1.io.Log {
    /**
     * Size limit in bytes, checked only at startup; a newest log larger than this is left alone
     * and a new file is started.
     */
    public static final long MAX_LOG_SIZE = 20480000L;
    /**
     * Bare file name, not a path, of the current log; set by the constructor and switchSystemLogs.
     */
    public static String latestLog;
    public static final SimpleDateFormat formatter = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy");
    
    /**
     * Changing the prefix or extension changes which files the filter and cleanupSystemLogs treat
     * as system logs, so set them before constructing a Log.
     */
    public static String systemLogPrefix = "system";
    public static String systemLogExtension = ".log";

    /**
     * Accepts names with the same prefix and extension that cleanupSystemLogs scans for; unlike
     * that scan it does not require a timestamp between them.
     */
    public static class SystemLogsFilter implements File.FilenameFilter {
        @Override
        public boolean accept(File dir, String name) {
            return name.startsWith(systemLogPrefix) && name.endsWith(systemLogExtension);
        }
    }

    public Log() {
        super();
        FileSystemStorage fs = FileSystemStorage.getInstance();

        // Cleanup runs first, so startup also prunes to the newest twenty and gets back that
        // file's name to append to.
        latestLog = cleanupSystemLogs();

        // No log file found, or its too large
        if (latestLog == null || getLatestLogSize() > MAX_LOG_SIZE) {
            // A millisecond time keeps new names ascending, so cleanupSystemLogs treats this file
            // as the newest.
            latestLog = systemLogPrefix + new Date().getTime() + systemLogExtension;
        }

        // Install comes before setFileURL because getInstance returns the installed log.
        com.codename1.io.Log.install(this);
        getInstance().setFileURL(fs.getAppHomePath() + latestLog);

        p("************ START ************");
        p("************ Platform: " + Display.getInstance().getPlatformName() + " ************");
    }

    public static long getLatestLogSize() {
        // Reads the length of the file named by latestLog; 0 when no name is set.
        return latestLog == null ? 0 : new File(latestLog).length();
    }
    
    public static StringBuilder getLastLines(int lines) {
        StringBuilder out = new StringBuilder();
        
        return out;
    }
    
    public static void switchSystemLogs() {
        FileSystemStorage fs = FileSystemStorage.getInstance();
        // The new name is chosen first, but the URL is switched only after the report, so the
        // status and the end marker land in the old file.
        latestLog = systemLogPrefix + new Date().getTime() + systemLogExtension;
        String url = fs.getAppHomePath() + latestLog;

        logTerminalStatus();
        p("********* END OF LOG **********");
        p("switchSystemLogs: " + url);
        getInstance().setFileURL(url);
        
        // Prunes to twenty logs; the returned name is not needed because latestLog is already set.
        cleanupSystemLogs();
    }

    public static void logTerminalStatus() {
        p("*******************************");
        dumpOrderManagerStatus();
        dumpStoreManagerStatus();
        dumpTerminalInfo();
        dumpMemoryStatus();
        dumpVersionInfo();
        p("*******************************");
    }

    // Remove all but the last 20 system logs and return the name of the newest one
    private static String cleanupSystemLogs() {
        FileSystemStorage fs = FileSystemStorage.getInstance();
        
        int count = 0;
        // Keyed by the timestamp between prefix and extension, so iteration runs oldest first.
        TreeMap<Long, String> files = new TreeMap<>();
        
        int prefixLength = systemLogPrefix.length();
        int extensionLength = systemLogExtension.length();
        try {
            String[] childFiles = fs.listFiles(fs.getAppHomePath());
            
            if (childFiles != null) {
                int size = childFiles.length;
                for (int i = 0; i < size; i++) {
                    String child = childFiles[i];
                    if (child.startsWith(systemLogPrefix) && child.endsWith(systemLogExtension)) {
                        // Skips a bare system.log, whose middle would be empty.
                        if (child.length() > prefixLength + extensionLength) {
                            // For system1700.log, substring(6, 10) yields 1700; a non-numeric
                            // middle makes parseLong throw, and the catch below then skips all
                            // deletion.
                            files.put(Long.parseLong(child.substring(prefixLength, child.length() - extensionLength)), child);
                            count++;
                        }
                    }
                }
            
                // With 23 matches the three oldest are deleted and the loop breaks once count
                // reaches 20.
                for(String fn : files.values()) {
                    if (count > 20) {
                        p("deleteObject: " + fn);
                        Storage.deleteObject(fn);
                        count--;
                    } else {
                        break;
                    }
                }
            }
        } catch(Exception err) {
            e(err);
        }
        // Newest entry by timestamp, which deletion never removes; null when no file matched or
        // listing failed before any match.
        return files.isEmpty() ? null : files.lastEntry().getValue();
    }
    
    /**
     * Locks this instance while building the prefix; iOS uses the fixed pattern, other platforms
     * use Date.toString.
     */
    private StringBuilder getTimeStamp() {
        synchronized(this) {
            StringBuilder buffer = new StringBuilder();
            Date d = new Date();

            // Milliseconds within the second, padded to three digits below: 7 gives (.007), 45
            // gives (.045).
            int mills = (int)(d.getTime() % 1000);
            return buffer.append(Configuration.isIOS() ? formatter.format(d) : d.toString())
                .append(" (.")
                .append(mills < 10 ? "00" : mills < 100 ? "0" : "").append(mills)
                .append(") - ");
        }
    }

    @Override
    protected void print(String s, int level) {
        // Every message reaching the base log gets the timestamp prefix, including those written
        // through p.
        super.print(getTimeStamp().append(s).toString(), level);
    }

    public static void dumpTerminalInfo() {
        p("************ TERMINAL INFO ************");
        // Each line depends on its manager object being present, so missing terminal or store data
        // just leaves lines out.
        if (Manager.getTerminal() != null) p("Name:                                  " + Manager.getTerminal().getName());
        if (Manager.getStore() != null) p("Store:                                 " + Manager.getStore().getExtendedName() + " (ID: " + Manager.getStore().getId() + ")");
        try {
            // If the local host can't be resolved the exception is ignored and no IP line is
            // written.
            InetAddress ip = InetAddress.getLocalHost();
            p("IP:                                    " + ip.getHostAddress());
        } catch (UnknownHostException e) {
        }
        if (Manager.getDynamicMasterSlave() != null) {
            p("isMaster:                              " + Manager.getDynamicMasterSlave().isMaster());
            if (Manager.getDynamicMasterSlave().getMaster() != null) p("Master:                                " + Manager.getDynamicMasterSlave().getMaster().getHostAddress());
        }
        p("PROFILE STORE URL:                     " + Profile.getInstance().get("URL"));
        if (Manager.getStore() != null) {
            p("STORE_HANDLER_URL:                     " + Manager.getStore().getParam("STORE_HANDLER_URL"));
            p("MENU_HANDLER_URL:                      " + Manager.getStore().getParam("MENU_HANDLER_URL"));
            p("ORDER_HANDLER_URL:                     " + Manager.getStore().getParam("ORDER_HANDLER_URL"));
            p("AUTHENTICATE_HANDLER_URL:              " + Manager.getStore().getParam("AUTHENTICATE_HANDLER_URL"));
            p("DOWNLOAD_FILE_URL:                     " + Configuration.getDownloadFileUrl(Manager.getStore()));
            p("UPLOAD_FILE_URL:                       " + Configuration.getUploadFileUrl(Manager.getStore()));
            p("REPORT_URL_PREFIX:                     " + Manager.getStore().getParam("REPORT_URL_PREFIX"));
        }
    }
    
    public static void dumpVersionInfo() {
    }
    
    public static void dumpMemoryStatus() {
        Manager.getTerminal().getInfo();
        p("************ MEMORY INFO ************");
        // Used memory is total minus free: 64000000 total and 16000000 free log 48000000.
        long totalMemory = Runtime.getRuntime().totalMemory();
        long freeMemory = Runtime.getRuntime().freeMemory();
        p("JVM:");
        p("Total Memory: " + totalMemory + " bytes.");
        p("Free Memory:  " + freeMemory + " bytes.");
        p("Used Memory:  " + (totalMemory - freeMemory) + " bytes.");
        p("OS:");
        p("Operating system:      " + Manager.getTerminal().getOperatingSystem());
        p("Architecture:          " + Manager.getTerminal().getArchitecture());
        p("Number of processors:  " + Manager.getTerminal().getCpus());
        p("RAM:                   " + Manager.getTerminal().getRam());
        p("SDK Version:           " + Manager.getTerminal().getSdkVersion());
        p("App Version:           " + Manager.getTerminal().getAppVersion());
    }

    public static void dumpOrderManagerStatus() {
        // Writes nothing, not even the banner, when no order manager exists; the manager's own log
        // fills the section.
        if (Manager.getOrderManager() != null) {
            p("");
            p("************ ORDERS IN ORDERMANAGER ************");
            p("");
            Manager.getOrderManager().log();
            p("************************************************");
            p("");
        }
    }

    public static void dumpStoreManagerStatus() {
        // Same pattern for the store manager's pending items.
        if (Manager.getStoreManager() != null) {
            p("");
            p("************ PENDING IN STOREMANAGER ************");
            p("");
            Manager.getStoreManager().log();
            p("************************************************");
            p("");
        }
    }
    
    public static void uploadLog() {
    }
    
    public static void uploadLogAsync() {
    }
}
