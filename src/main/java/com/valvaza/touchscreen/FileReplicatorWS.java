/*
 * Keeps the archive files of non-master terminals in step with a master by exchanging FileEvents
 * over an event endpoint. The master broadcasts an event when it starts, on reconnect, on becoming
 * master and for single file changes. Non-masters handle each event in fireEvent(EventMessage):
 * they write inline file data, queue a file name for their host in fileQueue, delete backup files,
 * or flag the host in replicateQueue for a full sync. doTask drains fileQueue first and only then
 * runs replicate for flagged hosts. replicate pulls files that are newer or missing and deletes
 * local files the remote side does not list.
 */
package com.valvaza.touchscreen;

import com.codename1.io.FileSystemStorage;
import com.codename1.io.Log;
import com.torberix.event.ConnectEvent;
import com.torberix.event.EventClientEndPointProvider;
import com.torberix.event.EventMessage;
import com.torberix.event.EventMessageListener;
import com.torberix.event.File;
import com.torberix.event.RequestEventMessage;
import com.torberix.event.ResponseEventMessage;
import com.torberix.util.FileReplicatorAdapter;
import com.valvaza.touchscreen.rest.internal.FileRest;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FileReplicatorWS extends FileReplicatorAdapter implements EventMessageListener {
    /**
     * Number of full-sync attempts a host gets before it is dropped from replicateQueue.
     */
    private static int SYNCHRONIZE_ALL_TRIES = 10;
    /**
     * Host address to file names still to fetch; additions and draining synchronize on the map
     * itself.
     */
    protected final HashMap<String, ArrayList<String>> fileQueue = new HashMap<>();
    /**
     * Host address to remaining full-sync attempts.
     */
    protected final HashMap<String, Integer> replicateQueue = new HashMap<>();
    protected EventClientEndPointProvider eventClientEndPointProvider;

    public FileReplicatorWS(EventClientEndPointProvider eventClientEndPointProvider) {
        this.eventClientEndPointProvider = eventClientEndPointProvider;
    }

    @Override
    public void start(String archive) {
        super.start(archive);
        eventClientEndPointProvider.addEventMessageListener(this);
        // An empty pathname yields a full-archive event, which is sent only if this terminal is
        // the master.
        fireEvent("");
    }

    @Override
    public void shutdown() {
        eventClientEndPointProvider.removeEventMessageListener(this);
        super.shutdown();
    }

    @Override
    public void doTask() throws Exception {
        // The size check runs outside the lock, so names added just afterwards wait for the next
        // call.
        if (fileQueue.size() > 0) {
            synchronized (fileQueue) {
                for (Map.Entry<String, ArrayList<String>> entry : fileQueue.entrySet()) {
                    String hostAddress = entry.getKey();
                    ArrayList<String> fileNames = entry.getValue();
                    if (fileNames != null) {
                        Iterator<String> it = fileNames.iterator();
                        while (it.hasNext()) {
                            String fileName = it.next();
                            try {
                                getFile(hostAddress, fileName);
                            } catch (Exception e) {
                                // One failed fetch flags the whole host for a full sync with a
                                // fresh attempt count.
                                replicateQueue.put(hostAddress, SYNCHRONIZE_ALL_TRIES);
                            }
                            // Each name is removed whether or not its fetch succeeded, so retries
                            // happen only through replicateQueue.
                            it.remove();
                        }
                    }
                }
                fileQueue.clear();
            }
        }
        // Full syncs wait until no single-file fetches are pending.
        if (fileQueue.isEmpty() && !replicateQueue.isEmpty()) {
            synchronized (replicateQueue) {
                // The keys are copied because entries are removed or updated inside the loop.
                ArrayList<String> hostAddresses = new ArrayList<>(replicateQueue.keySet());
                for (String hostAddress : hostAddresses) {
                    Integer tries = replicateQueue.get(hostAddress);
                    if (tries != null) {
                        try {
                            replicate(hostAddress);
                            replicateQueue.remove(hostAddress);
                        } catch (Exception e) {
                            Log.e(e);
                            // Starting from 10, each failure lowers the count by one; a failure at
                            // 1 removes the host, so it gets 10 failed attempts in all.
                            if (tries > 1)
                                replicateQueue.put(hostAddress, tries - 1);
                            else
                                replicateQueue.remove(hostAddress);
                        }
                    }
                }
            }
        }
    }

    /**
     * Asks the host's /file endpoint for one pathname, waits for the reply and writes it locally.
     * Any reply other than a File is thrown as an exception.
     */
    public void getFile(String hostAddress, String fileName) throws Exception {
        File mappable = new File();
        String destUrl = getUrl(hostAddress) + "/file";
        RequestEventMessage requestMessage = new RequestEventMessage("POST", destUrl, mappable);
        mappable.setPathname(fileName);
        ResponseEventMessage responseMessage = Manager.populateAndSendMessageAndWait(requestMessage);
        if (responseMessage == null || !(responseMessage.getMappable() instanceof File))
            throw new Exception("FileReplicatorWS.getFile: " + destUrl);
        write((File)responseMessage.getMappable());
    }

    public void write(File mappable) throws Exception {
        FileSystemStorage fss = FileSystemStorage.getInstance();
        String pathname = mappable.getPathname();
        // A pathname holding a ".." segment is rejected before it is joined to the app home path.
        if (pathname != null && hasParentSegment(pathname))
            throw new IOException("FileReplicatorWS.write: invalid pathname " + pathname);
        // The pathname is joined to the app home path with no separator added, and an existing
        // file there is overwritten.
        String absoluteFile = fss.getAppHomePath() + pathname;
        try (OutputStream out = fss.openOutputStream(absoluteFile)) {
            out.write(mappable.getData());
            out.flush();
        }
    }

    /**
     * Splits on both '/' and '\' and compares each segment to "..". Letting i reach length checks
     * the final segment: "a/../b" returns true, "a..b" and "..." return false.
     */
    private static boolean hasParentSegment(String pathname) {
        int start = 0;
        for (int i = 0; i <= pathname.length(); i++) {
            if (i == pathname.length() || pathname.charAt(i) == '/' || pathname.charAt(i) == '\\') {
                if (pathname.substring(start, i).equals(".."))
                    return true;
                start = i + 1;
            }
        }
        return false;
    }

    /**
     * Sends this archive's pathname and accepts a reply whose mappable is absent or a File. It
     * returns a copy of the listed files, or an empty list when none are given.
     */
    public List<File> getFileList(String hostAddress) throws Exception {
        File mappable = new File();
        String destUrl = getUrl(hostAddress) + "/file/list";
        RequestEventMessage requestMessage = new RequestEventMessage("POST", destUrl, mappable);
        mappable.setPathname(archive);
        ResponseEventMessage responseMessage = Manager.populateAndSendMessageAndWait(requestMessage);
        if (responseMessage == null || (responseMessage.getMappable() != null && !(responseMessage.getMappable() instanceof File)))
            throw new Exception("FileReplicatorWS.getFileList: " + destUrl);
        List mappables = responseMessage.getMappables();
        if (mappables == null)
            return new ArrayList<>();
        return new ArrayList<>(mappables);
    }

    /**
     * Any exception from listing or fetching propagates to doTask, which counts it against the
     * host's remaining attempts.
     */
    private synchronized void replicate(String hostAddress) throws Exception {
        boolean result;
        List<File> mappables = getFileList(hostAddress);
        HashMap<String, File> mappableMap = new HashMap<>();
        for (File mappable : mappables)
            mappableMap.put(mappable.getPathname(), mappable);
        String[] fileNames = new com.codename1.io.File(getArchive()).list();
        for (int i = 0; i < fileNames.length; i++) {
            String fileName = getArchive() + fileNames[i];
            final com.codename1.io.File file = new com.codename1.io.File(fileName);
            long lastModified = file.lastModified();
            if (file.isFile()) {
                // Local names are listed under getArchive() but are matched against the remote
                // keys with the archive field as prefix.
                if (mappableMap.containsKey(this.archive + fileNames[i])) {
                    // Only a remote copy with a later modified time than the local file is fetched
                    // again.
                    if (mappableMap.get(this.archive + fileNames[i]).getModified() > lastModified) {
                        getFile(hostAddress, this.archive + fileNames[i]);
                        if (debug)
                            Log.p(new Date() + ": Replicated " + fileName);
                    }
                    // Matched entries are removed, so whatever is left in the map afterwards is
                    // missing locally.
                    mappableMap.remove(this.archive + fileNames[i]);
                } else if (!fileNames[i].endsWith(".bak")) {
                    result = file.delete();
                    if (debug) {
                        if (result)
                            Log.p(new Date() + ": Cleaned " + fileName);
                        else
                            Log.p(new Date() + ": Unable to clean " + fileName);
                    }
                }
            }
        }
        // fetch the remote files that are missing locally
        for (File mappable : mappableMap.values()) {
            getFile(hostAddress, mappable.getPathname());
        }
    }

    @Override
    public void fireEvent(EventMessage message) {
        try {
            if (!isMaster()) {
                boolean shouldReplicate = false;
                if (message instanceof FileEvent) {
                    if (message.getMappable() != null) {
                        File mappable = (File) message.getMappable();
                        if (!mappable.getPathname().isEmpty()) {
                            // "*.bak" is a command to delete local backup files, not a file to
                            // fetch.
                            if (mappable.getPathname().equals("*.bak")) {
                                try {
                                    removeBakFiles();
                                } catch (final IOException e) {
                                    Log.e(e);
                                }
                            } else if (mappable.getData() == null) {
                                final com.codename1.io.File file = new com.codename1.io.File(mappable.getPathname());
                                long lastModified = file.lastModified();
                                if (lastModified < mappable.getModified()) {
                                    synchronized (fileQueue) {
                                        ArrayList<String> fileNames = fileQueue.get(message.getHostAddress());
                                        if (fileNames == null) {
                                            fileNames = new ArrayList<>();
                                            fileQueue.put(message.getHostAddress(), fileNames);
                                        }
                                        fileNames.add(mappable.getPathname());
                                    }
                                }
                            } else {
                                try {
                                    // Inline data is written at once; if the write fails, the
                                    // sender's host gets a full sync.
                                    write(mappable);
                                } catch (Exception e) {
                                    Log.e(e);
                                    shouldReplicate = true;
                                }
                            }
                        } else
                            shouldReplicate = true;
                    } else
                        shouldReplicate = true;
                }
                if (shouldReplicate) {
                    synchronized (replicateQueue) {
                        replicateQueue.put(message.getHostAddress(), SYNCHRONIZE_ALL_TRIES);
                    }
                }
            } else {
                if (message instanceof ConnectEvent) {
                    Log.p("********** FileReplicatorWS: fireEvent(\"\") **********");
                    fireEvent("");
                }
            }
        } catch (final Exception e) {
            Log.e(e);
        }
    }

    @Override
    public void fireEvent(String pathname) {
        if (isMaster()) {
            FileEvent message = null;
            if (pathname == null || pathname.length() == 0) {
                message = generateFileEvent();
            } else if (pathname.equalsIgnoreCase("*.bak")) {
                File mappable = new File();
                mappable.setPathname("*.bak");
                message = generateFileEvent(mappable);
            } else {
                try {
                    com.codename1.io.File file = new com.codename1.io.File(getArchive() + pathname);
                    File mappable = FileRest.getFile(pathname);
                    message = generateFileEvent(mappable);
                } catch (final IOException e) {
                    Log.e(e);
                }
            }
            try {
                eventClientEndPointProvider.getEventClientEndPoint().sendMessage(message);
            } catch (final Exception e) {
                // If the first send fails, it is retried with a File holding only the pathname and
                // the local modified time; receivers then queue that file and fetch it themselves.
                final com.codename1.io.File file = new com.codename1.io.File(getArchive() + pathname);
                final File mappable = new File();
                mappable.setPathname(pathname);
                mappable.setModified(file.lastModified());
                message = generateFileEvent(mappable);
                Log.e(e);
                try {
                    eventClientEndPointProvider.getEventClientEndPoint().sendMessage(message);
                } catch (final Exception e2) {
                    Log.e(e2);
                }
            }
        }
    }

    @Override
    public void setMaster(boolean master) {
        // The full-archive event is sent only on a change to master, and before super.setMaster,
        // because this.master must still hold the old value for the check.
        if (master && this.master != master) {
            try {
                eventClientEndPointProvider.getEventClientEndPoint().sendMessage(generateFileEvent());
            } catch (final Exception e) {
                Log.e(e);
            }
        }
        super.setMaster(master);
    }

    public String getUrl(String hostAddress) {
        return RestClient.getUrl(hostAddress);
    }

    public static FileEvent generateFileEvent() {
        return generateFileEvent(null);
    }

    /**
     * The event carries this terminal's network name as its host address, which receivers later
     * use as the key for fetching from it; with no File it acts as a full-sync request.
     */
    public static FileEvent generateFileEvent(File mappable) {
        FileEvent event = new FileEvent();
        event.setHostAddress(Manager.getTerminal().getNetworkName());
        event.setDate(new Date());
        if (mappable != null)
            event.setMappable(mappable);
        return event;
    }

    /**
     * An empty subclass whose only role is to be recognised by instanceof in
     * fireEvent(EventMessage).
     */
    public static class FileEvent extends EventMessage {
    }
}
