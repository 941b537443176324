/*
 * Serves files to remote callers, limited to locations under the archive directory of a payment
 * handler's replicator. A POST with no further path token reads one file's bytes into a File
 * response, and a POST to "list" returns the regular files of a directory with their modification
 * times. Both paths call isAllowed. isAllowed splits each candidate path into segments, resolving
 * "." and "..", and accepts it only when it lies strictly inside an existing archive directory.
 * Other methods or tokens yield a null response.
 */
package com.selnoto.touchscreen.rest.internal;

import com.codename1.io.BufferedInputStream;
import com.codename1.io.FileSystemStorage;
import com.codename1.io.Log;
import com.selnoto.db.Mappable;
import com.selnoto.event.File;
import com.selnoto.event.RequestEventMessage;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class FileRest {
    public static ResponseEventMessage handleRequest(Store store, Terminal terminal, RequestEventMessage request, StringTokenizer tk) throws Exception {
        ResponseEventMessage response = null;
        if(tk.hasMoreElements()) {
            // Any token other than "list", or a request that is not a POST, falls through with a
            // null response.
            if(tk.nextToken().equals("list")) {
                if(request.isPost()) {
                    response = getFileList(request);
                }
            }
        } else if(request.isPost()) {
            response = getFile(request);
        }
        return response;
    }
    
    public static ResponseEventMessage getFile(RequestEventMessage request) throws Exception {
        ResponseEventMessage response = null;
        if(request.getMappable() instanceof File) {
            File file = (File)request.getMappable();
            response = Application.generateResponseMessage(request, getFile(file.getPathname()));
        }
        return response;        
    }
    
    public static ResponseEventMessage getFileList(RequestEventMessage request) throws Exception {
        ResponseEventMessage response = null;
        // Any failure inside the try, including "Access denied.", is logged and swallowed, so the
        // caller gets a null response rather than an exception; a null from list(), for a path
        // that is not a directory, also gives null.
        if(request.getMappable() instanceof File) {
            File file = (File)request.getMappable();
            String pathname = file.getPathname();
            try {
                String[] files = new com.codename1.io.File(pathname).list();
                if(files != null) {
                    boolean tested = false;
                    ArrayList<Mappable> list = new ArrayList<>();
                    for(int x = 0; x < files.length; x++) {
                        // Entry names are appended straight to the requested pathname, so it must
                        // end with a separator; "/data/arch/" with entry "a.log" gives
                        // "/data/arch/a.log".
                        com.codename1.io.File f = new com.codename1.io.File(pathname + files[x]);
                        if(f.isFile()) {
                            if(!tested) {
                                if(!isAllowed(f)) {
                                    throw new RuntimeException("Access denied.");
                                }
                                tested = true;
                            }
                            file = new File();
                            file.setPathname(pathname + files[x]);
                            file.setModified(f.lastModified());
                            list.add(file);
                        }
                    }
                    response = Application.generateResponseMessage(request, list);
                }
            } catch(Exception e){
                Log.e(e);
            }
        }
        return response;        
    }
    
    /**
     * The access check runs before any stream is opened, so a rejected path throws "Access
     * denied." without reading anything; a path that is not a regular file throws "File not
     * found.".
     */
    public static com.selnoto.event.File getFile(String pathname) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        com.codename1.io.File file = new com.codename1.io.File(pathname);
        com.selnoto.event.File out2 = new com.selnoto.event.File();
        if(file.isFile()) {
            if(!isAllowed(file)) {
                throw new RuntimeException("Access denied.");
            }
            InputStream in = FileSystemStorage.getInstance().openInputStream(file.getPath());
            try {
                // Reads in 1 KB chunks until read returns -1; on any error the stream is closed
                // quietly and the original error is rethrown.
                byte[] buf = new byte[1024];
                BufferedInputStream bf = new BufferedInputStream(in);
                int j = 0;
                while ((j = bf.read(buf)) != -1) {
                    out.write(buf, 0, j);
                }
                out.flush();
            } catch (Throwable e) {
                if (in != null){
                    try {
                        in.close();
                    } catch (Throwable e1) {
                    }
                }
                throw e;
            }
            if (in != null) {
                in.close();
            }
        } else {
            throw new RuntimeException("File not found.");
        }
        out2.setPathname(pathname);
        out2.setModified(file.lastModified());
        out2.setData(out.toByteArray());
        return out2;
    }
    
    /**
     * Tries the credit, gift, room-charge, online-credit and play-card handlers in turn, stopping
     * at the first whose replicator archive contains the file; null handlers or replicators are
     * skipped, and with no match the result is false.
     */
    private static boolean isAllowed(com.codename1.io.File file) {
        boolean allowed = false;
        if(!allowed && Manager.getCreditPaymentHandler() != null && Manager.getCreditPaymentHandler().getReplicator() != null) {
            String archive = Manager.getCreditPaymentHandler().getReplicator().getArchive();
            allowed = isSamePath(file, archive);
        }
        
        if(!allowed && Manager.getGiftPaymentHandler() != null && Manager.getGiftPaymentHandler().getReplicator() != null) {
            String archive = Manager.getGiftPaymentHandler().getReplicator().getArchive();
            allowed = isSamePath(file, archive);
        }
        
        if(!allowed && Manager.getRoomChargePaymentHandler() != null && Manager.getRoomChargePaymentHandler().getReplicator() != null) {
            String archive = Manager.getRoomChargePaymentHandler().getReplicator().getArchive();
            allowed = isSamePath(file, archive);
        }
        
        if(!allowed && Manager.getOnlineCreditPaymentHandler() != null && Manager.getOnlineCreditPaymentHandler().getReplicator() != null) {
            String archive = Manager.getOnlineCreditPaymentHandler().getReplicator().getArchive();
            allowed = isSamePath(file, archive);
        }
        
        if(!allowed && Manager.getPlayCardPaymentHandler() != null && Manager.getPlayCardPaymentHandler().getReplicator() != null) {
            String archive = Manager.getPlayCardPaymentHandler().getReplicator().getArchive();
            allowed = isSamePath(file, archive);
        }
        return allowed;
    }
    
    /**
     * Example: archive "/data/arch" gives ["", "data", "arch"] and file "/data/arch/x.log" gives
     * ["", "data", "arch", "x.log"]; size 4 exceeds 3 and the prefix matches, so the result is
     * true. "/data/arch/../x" reduces to ["", "data", "x"] and fails the prefix, and the archive
     * path itself fails because the sizes are equal.
     */
    private static boolean isSamePath(com.codename1.io.File file, String archive) {
        com.codename1.io.File archiveF = new com.codename1.io.File(archive);
        // An archive path that is not an existing directory grants nothing.
        if(!archiveF.isDirectory()) {
            return false;
        }
        ArrayList<String> fileSegments = pathSegments(file.getPath());
        ArrayList<String> archiveSegments = pathSegments(archiveF.getPath());
        if(fileSegments == null || archiveSegments == null) {
            return false;
        }
        return fileSegments.size() > archiveSegments.size()
                && fileSegments.subList(0, archiveSegments.size()).equals(archiveSegments);
    }
    
    private static ArrayList<String> pathSegments(String path) {
        ArrayList<String> segments = new ArrayList<>();
        // A leading slash or backslash adds an empty first segment, so absolute paths never match
        // relative ones; both separators split segments.
        if(path.startsWith("/") || path.startsWith("\\")) {
            segments.add("");
        }
        StringTokenizer st = new StringTokenizer(path, "/\\");
        while(st.hasMoreTokens()) {
            String segment = st.nextToken();
            if(segment.equals(".")) {
                continue;
            }
            if(segment.equals("..")) {
                // A ".." with nothing left to remove, or one that would remove the root marker,
                // makes the path unresolvable and returns null, which isSamePath treats as not
                // allowed.
                if(segments.isEmpty() || segments.get(segments.size() - 1).isEmpty()) {
                    return null;
                }
                segments.remove(segments.size() - 1);
            } else {
                segments.add(segment);
            }
        }
        return segments;
    }
}
