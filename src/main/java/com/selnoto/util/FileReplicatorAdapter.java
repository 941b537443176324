/*
 * Base for file replicators, built on TaskManager. init reads "interval", "debug" and "archive"
 * from a property map, and start records the handler name before passing it to TaskManager.
 * removeBakFiles deletes regular files ending in ".bak" from the archive directory. The archive is
 * stored as a relative path and resolved against the app home path on each getArchive call, so
 * init must run before getArchive or removeBakFiles. The debug flag is static, so every instance
 * shares it, and init on any one of them overwrites it.
 */
package com.selnoto.util;

import com.codename1.io.File;
import com.codename1.io.FileSystemStorage;
import com.codename1.io.Log;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

public abstract class FileReplicatorAdapter extends TaskManager implements FileReplicator {
    protected static boolean debug = false;
    protected String archive = null;
    protected boolean master = false;
    protected String handlerName = null;

    public static void setDebug(boolean value) {
        debug = value;
    }

    public boolean isDebug() {
        return debug;
    }

    public void init(Map properties) {
        if (properties.get("interval") != null) {
            // The interval must be a String holding an integer, or parseInt throws
            // NumberFormatException.
            setSleepInterval(Integer.parseInt((String)properties.get("interval")));
        }
        // A missing "debug" entry turns debugging off, because Boolean.parseBoolean(null) returns
        // false.
        debug = Boolean.parseBoolean((String)properties.get("debug"));
        archive = (String)properties.get("archive");
        // "archive" is required, since a missing one throws NullPointerException here. The
        // trailing slash lets getArchive() + filename form a path.
        if (!archive.endsWith("/")) {
            archive += "/";
        }
    }

    public String getArchive() {
        return FileSystemStorage.getInstance().getAppHomePath() + archive;
    }

    public void start(String handlerName) {
        this.handlerName = handlerName;
        super.start(handlerName);
    }

    public void shutdown() {
        super.shutdown();
    }

    /**
     * synchronized, so calls on the same instance do not overlap. A file that cannot be deleted is
     * only logged, and only when debug is on; nothing is thrown.
     */
    protected synchronized void removeBakFiles() throws IOException {
        String[] list;
        if (OS.isMacOS) {
            list = (new File(getArchive())).getAbsoluteFile().list();
        } else {
            list = (new File(getArchive())).list();
        }
        for (int i = 0; i < list.length; i++) {
            File file = new File(getArchive() + list[i]);
            String filename = file.getName();
            if (file.isFile() && ( filename.endsWith(BAK_FILE_SUFFIX))) {
                boolean removed = file.delete();
                if (debug) {
                    if (removed) {
                        Log.p(new Date() + ": Cleaned " + getArchive() + filename);
                    } else {
                        Log.p(new Date() + ": Unable to clean " + getArchive() + filename);
                    }
                }
            }
        }
    }

    public void setMaster(boolean master) {
        this.master = master;
    }

    public boolean isMaster() {
        return master;
    }

}
