/*
 * Keeps a non-master terminal's file archive in step with the master's through event messages. The
 * master announces changes as FileEvent messages that carry its host address and optionally a
 * File. A replica writes any data it receives, queues single paths in fileQueue, or queues a full
 * replicate for that host in replicateQueue. doTask drains the queues: single files are fetched
 * first, and full replications run only once none are pending, with a limited number of retries.
 * Both queues are shared between the listener callbacks and doTask, and each is guarded by its own
 * monitor.
 */
package com.selnoto.touchscreen;

import com.codename1.io.FileSystemStorage;
import com.codename1.io.Log;
import com.selnoto.event.ConnectEvent;
import com.selnoto.event.EventClientEndPointProvider;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.event.File;
import com.selnoto.event.RequestEventMessage;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.touchscreen.rest.internal.FileRest;
import com.selnoto.util.FileReplicatorAdapter;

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
     * Marker type; only messages of this class make a replica act.
     */
    public static class FileEvent extends EventMessage {
    }
    
    /**
     * How many attempts a full replicate gets for one host before it is dropped.
     */
    private static int SYNCHRONIZE_ALL_TRIES = 10;
    
    /**
     * Sender's host address mapped to pathnames to fetch one by one; filled by fireEvent and
     * emptied by doTask.
     */
    protected final HashMap<String,ArrayList<String>> fileQueue = new HashMap<String,ArrayList<String>>();
    /**
     * Host address mapped to the full-replicate attempts it has left; putting the host again
     * resets its count.
     */
    protected final HashMap<String,Integer> replicateQueue = new HashMap<String,Integer>();
    protected EventClientEndPointProvider eventClientEndPointProvider;
    
    public FileReplicatorWS(EventClientEndPointProvider eventClientEndPointProvider) {
        this.eventClientEndPointProvider = eventClientEndPointProvider;
    }

    @Override
    public void start(String archive) {
        super.start(archive);
        eventClientEndPointProvider.addEventMessageListener(this);
        // Acts only on the master, where it broadcasts a file-less FileEvent that makes each
        // replica schedule a full replicate.
        fireEvent("");
    }

    @Override
    public void shutdown() {
        eventClientEndPointProvider.removeEventMessageListener(this);
        super.shutdown();
    }

    @Override
    public void doTask() throws Exception {
        if (fileQueue.size() > 0) {
            synchronized (fileQueue) {
                for (Map.Entry<String, ArrayList<String>> mapEntry : fileQueue.entrySet()) {
                    String hostAddress = mapEntry.getKey();
                    ArrayList<String> values = mapEntry.getValue();
                    if(values != null) {
                        Iterator<String> iter = values.iterator();
                        while(iter.hasNext()) {
                            String pathname = iter.next();
                            // Each path is dropped whether or not its fetch worked; a failure is
                            // covered by the full replicate queued for that host.
                            try {
                                getFile(hostAddress, pathname);
                            } catch (Exception e) {
                                /**
                                 * If the getFile fails then re-queue the replicate to replicate all files
                                 */
                                synchronized (replicateQueue) {
                                    replicateQueue.put(hostAddress, SYNCHRONIZE_ALL_TRIES);
                                }
                            }
                            iter.remove();
                        }
                    }
                }
                fileQueue.clear();
            }
        }
        // Full replications wait until no single-file fetches are pending.
        if (fileQueue.isEmpty() && !replicateQueue.isEmpty()) {
            synchronized (replicateQueue) {
                // Iterates over a copy of the keys because the loop removes and re-puts entries.
                Iterator<String> i = new ArrayList<String>(replicateQueue.keySet()).iterator();
                while (i.hasNext()) {
                    String hostAddress = i.next();
                    Integer tries = replicateQueue.get(hostAddress);
                    if (tries != null) {
                        try {
                            replicate(hostAddress);
                            replicateQueue.remove(hostAddress);
                        } catch (Exception e) {
                            Log.e(e);
                            // Each failure costs one try, so a host queued with 10 gets ten
                            // attempts; a failure at 1 drops the host.
                            if (tries > 1) {
                                replicateQueue.put(hostAddress, tries - 1);
                            } else {
                                replicateQueue.remove(hostAddress);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A missing reply or one without a File throws, and doTask turns that into a full replicate
     * for the host.
     */
    public void getFile(String hostAddress, String pathname) throws Exception {
        File file = new File();
        String uri = getUrl(hostAddress) + "/file";
        RequestEventMessage requestEventMessage = new RequestEventMessage("POST", uri, file);
        file.setPathname(pathname);
        ResponseEventMessage responseEventMessage = Manager.populateAndSendMessageAndWait(requestEventMessage);
        if (responseEventMessage == null || !(responseEventMessage.getMappable() instanceof File)) {
            throw new Exception("FileReplicatorWS.getFile: " + uri);
        } else {
            write((File) responseEventMessage.getMappable());
        }
    }

    public void write(File file) throws Exception {
        // The pathname comes from another terminal and is appended to the app home path, so any
        // ".." segment is rejected, with backslashes counted as separators. For example,
        // "img/../x" is rejected but "..img/x" is not.
        if (hasParentSegment(file.getPathname())) {
            throw new IOException("FileReplicatorWS.write: invalid pathname " + file.getPathname());
        }
        FileSystemStorage fs = FileSystemStorage.getInstance();
        try (OutputStream os = fs.openOutputStream(fs.getAppHomePath() + file.getPathname())) {
            os.write(file.getData());
            os.flush();
        }
    }

    /**
     * Null counts as having no parent segment.
     */
    private static boolean hasParentSegment(String pathname) {
        if (pathname == null) {
            return false;
        }
        String p = pathname.replace('\\', '/');
        return p.equals("..") || p.startsWith("../") || p.endsWith("/..") || p.contains("/../");
    }

    /**
     * Asks for the host's listing of this archive; a reply with no mappables gives an empty list,
     * and a single non-File mappable throws.
     */
    public List<File> getFileList(String hostAddress) throws Exception {
        File file = new File();
        String uri = getUrl(hostAddress) + "/file/list";
        RequestEventMessage requestEventMessage = new RequestEventMessage("POST", uri, file);
        file.setPathname(archive);
        ResponseEventMessage responseEventMessage = Manager.populateAndSendMessageAndWait(requestEventMessage);
        if (responseEventMessage == null || responseEventMessage.getMappable() != null && !(responseEventMessage.getMappable() instanceof File)) {
            throw new Exception("FileReplicatorWS.getFileList: " + uri);
        } else {
            List mappables = responseEventMessage.getMappables();
            return mappables == null ? new ArrayList<File>() : new ArrayList<File>(mappables);
        }
    }
    
    /**
     * Synchronized, so only one thread at a time replicates through this instance.
     */
    private synchronized void replicate(String hostAddress) throws Exception {
        // Host pathnames include the archive prefix, so local names get the same prefix before
        // each lookup.
        List<File> deviceFiles = getFileList(hostAddress);
        HashMap<String,File> deviceFilenames = new HashMap<String,File>();
        for (File file : deviceFiles) {
            deviceFilenames.put(file.getPathname(), file);
        }
        String[] filenames = new com.codename1.io.File(getArchive()).list();
        for (int i = 0; i < filenames.length; i++) {
            String filename = getArchive() + filenames[i];
            com.codename1.io.File file = new com.codename1.io.File(filename);
            long lastModified = file.lastModified();
            // A file the host also has is fetched only when the host's copy is newer. A file the
            // host lacks is deleted unless it ends in ".bak". For example, host {A at 200, C}
            // against local {A at 100, B, B.bak}: A is refetched, B deleted, B.bak kept, and C
            // fetched after the loop.
            if (file.isFile()) {
                if (deviceFilenames.containsKey(archive + filenames[i])) {
                    if (deviceFilenames.get(archive + filenames[i]).getModified() > lastModified) {
                        getFile(hostAddress, archive + filenames[i]);
                        if (debug)
                            Log.p(new Date() + ": Replicated " + filename);
                    }
                    deviceFilenames.remove(archive + filenames[i]);
                } else if (!filenames[i].endsWith(".bak")) {
                    boolean b = file.delete();
                    if (debug)
                        if (b)
                            Log.p(new Date() + ": Cleaned " + filename);
                        else
                            Log.p(new Date() + ": Unable to clean " + filename);
                }
            }
        }
        // Entries still in the map exist only on the host.
        Iterator<File> i = deviceFilenames.values().iterator();
        while (i.hasNext()) {
            File file = i.next();
            getFile(hostAddress, file.getPathname());
        }
    }
    
    @Override
    public void fireEvent(EventMessage eventMessage) {
        try {
            if (!isMaster()) {
                boolean addToReplcateQueue = false;
                // A FileEvent with no File, or with an empty pathname, asks for a full replicate;
                // other message types do nothing on a replica.
                if(eventMessage instanceof FileEvent) {
                    addToReplcateQueue = true;
                    if(eventMessage.getMappable() != null) {
                        File file = (File)eventMessage.getMappable();
                        if(!file.getPathname().isEmpty()) {
                            addToReplcateQueue = false;
                            // "*.bak" asks the replica to drop its backup files, with nothing
                            // queued.
                            if(file.getPathname().equals("*.bak")) {
                                try {
                                    removeBakFiles();
                                } catch (IOException ex) {
                                    Log.e(ex);
                                }
                                return;
                            }
                            // Data in the event is written at once. Without data, the path is
                            // queued for a fetch from the sender only when the local copy is older
                            // than the announced modified time.
                            if(file.getData() != null) {
                                try {
                                    write(file);
                                } catch (Exception ex) {
                                    Log.e(ex);
                                    // a failed write falls back to a full replicate
                                    addToReplcateQueue = true;
                                }
                            } else {
                                com.codename1.io.File clientFile = new com.codename1.io.File(file.getPathname());
                                if(clientFile.lastModified() < file.getModified()) {
                                    synchronized(fileQueue) {
                                        ArrayList<String> values = fileQueue.get(eventMessage.getHostAddress());
                                        if(values == null) {
                                            values = new ArrayList<String>();
                                            fileQueue.put(eventMessage.getHostAddress(), values);
                                        }
                                        values.add(file.getPathname());
                                    }
                                }
                            }
                        }
                    } else {
                        addToReplcateQueue = true;
                    }
                }
                if(addToReplcateQueue) {
                    synchronized (replicateQueue) {
                        replicateQueue.put(eventMessage.getHostAddress(), SYNCHRONIZE_ALL_TRIES);
                    }
                }
            } else if(eventMessage instanceof ConnectEvent && eventMessage.getSourceId().longValue() != Manager.getTerminal().getId()) {
                Log.p("********** FileReplicatorWS: fireEvent(\"\") **********");
                fireEvent("");
            }
        }  catch(Exception e) {
            // Any failure, including a mappable that is not a File, is logged and the event
            // dropped.
            Log.e(e);
        }
    }

    @Override
    public void fireEvent(String pathname) {
        // Only the master announces; on a replica this does nothing.
        if(isMaster()) {
            File file = null;
            FileEvent fileEvent = null;
            if(pathname == null || pathname.length() == 0) {
                fileEvent = generateFileEvent();
            } else if(pathname.equalsIgnoreCase("*.bak")) {
                file = new File();
                file.setPathname("*.bak");
                fileEvent = generateFileEvent(file);
            } else {
                try {
                    com.codename1.io.File f = new com.codename1.io.File(getArchive() + pathname);
                    file = FileRest.getFile(pathname);
                    fileEvent = generateFileEvent(file);
                } catch (IOException e) {
                    Log.e(e);
                }
            }
            try {
                eventClientEndPointProvider.getEventClientEndPoint().sendMessage(fileEvent);
            } catch (Exception e) {
                // When sending fails, a lighter event carrying only the pathname and the local
                // modified time is sent instead, so replicas compare timestamps and fetch the file
                // themselves.
                com.codename1.io.File f = new com.codename1.io.File(getArchive() + pathname);
                file = new File();
                file.setPathname(pathname);
                file.setModified(f.lastModified());
                fileEvent = generateFileEvent(file);
                Log.e(e);
                try {
                    eventClientEndPointProvider.getEventClientEndPoint().sendMessage(fileEvent);
                } catch (Exception e2) {
                    Log.e(e2);
                }
            }
            
        }
    }

    @Override
    public void setMaster(boolean master) {
        // Checked before super.setMaster updates the flag, so the broadcast goes out only when
        // this terminal becomes master.
        if(master && this.master != master) {
            try {
                eventClientEndPointProvider.getEventClientEndPoint().sendMessage(generateFileEvent());
            } catch (Exception e) {
                Log.e(e);
            }
        }
        super.setMaster(master);
    }
    
    public static FileEvent generateFileEvent() {
        return generateFileEvent(null);
    }

    public static FileEvent generateFileEvent(File file) {
        FileEvent fileEvent = new FileEvent();
        // Receivers use this network name as the host to fetch from, through getUrl.
        fileEvent.setHostAddress(Manager.getTerminal().getNetworkName());
        fileEvent.setDate(new Date());
        if(file != null) {
            fileEvent.setMappable(file);
        }
        return fileEvent;
    }
    
   public String getUrl(String hostAddress) {
       return RestClient.getUrl(hostAddress);
   }
}
