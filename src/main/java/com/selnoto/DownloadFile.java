/*
 * DownloadFile is a Runnable that fetches one file over HTTP into storage and reports its status
 * and progress to its listeners. run() builds a request URL, streams the response body into
 * storage, and checks that the byte count matches the content length. A non-.exe file is written
 * to a ".tmp" name and renamed once the download succeeds. Listeners get a status event for the
 * start and the end of the download, plus a "%" event after each buffer is written, all on the
 * thread that runs run().
 */
package com.selnoto;

import com.codename1.io.FileSystemStorage;
import com.codename1.io.Log;
import com.codename1.io.URL;
import com.codename1.io.Util;
import com.selnoto.one.SelnotoOne;
import com.selnoto.ordyximpl.PropertyChangeEvent;
import com.selnoto.ordyximpl.PropertyChangeListener;
import com.selnoto.touchscreen.Storage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

public class DownloadFile implements Runnable {

    /**
     * These status codes are the old and new values of events whose property name is
     * sourceFilename.
     */
    public static final int DOWNLOAD_REQUESTED = 0;
    public static final int DOWNLOAD_FAILED = 1;
    public static final int DOWNLOAD_IN_PROGRESS = 2;
    public static final int DOWNLOAD_COMPLETED = 3;

    /**
     * The type is sent to the server as the "type" query parameter.
     */
    public static final int TYPE_SETUP = 0;
    public static final int TYPE_RECIPE_VIDEO = 1;
    public static final int TYPE_RECIPE_ICON = 2;
    public static final int TYPE_COMBO_ITEM_VIDEO = 3;
    public static final int TYPE_COMBO_ITEM_ICON = 4;
    public static final int TYPE_STORE_LOGO = 5;
    public static final int TYPE_STORE_RECEIPT_LOGO = 6;
    public static final int TYPE_MENU_ICON = 7;
    public static final int TYPE_MENU_OLO_ICON = 8;
    public static final int TYPE_RECIPE_OLO_ICON = 9;
    public static final int TYPE_COMBO_ITEM_OLO_ICON = 10;
    
    protected String sourceFilename = null;
    protected String destinationFilename = null;
    protected int type = 0;
    protected Store store = null;
    protected Vector propertyChangeListeners = new Vector();

    /**
     * A value of -1 leaves the connection's default timeout in place.
     */
    protected int connectTimeout = -1;
    protected int readTimeout = -1;
    
    
    /**
     * This constructor uses the same name for the source and the destination.
     */
    public DownloadFile(Store store, Terminal terminal, String filename, int type) {
        this(store, terminal, filename, filename, type);
    }
    
    public DownloadFile(Store store, Terminal terminal, String sourceFilename, String destinationFilename, int type) {
        this.store = store;
        this.sourceFilename = sourceFilename;
        this.destinationFilename = destinationFilename;
        this.type = type;

        // The timeouts start from Configuration and can be changed with the setters before run().
        setConnectTimeout(com.selnoto.touchscreen.Configuration.getSocketConnectTimeout());
        setReadTimeout(com.selnoto.touchscreen.Configuration.getSocketReadTimeout());
        
    }
    public int getConnectTimeout() {
        return connectTimeout;
    }
    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }
    public int getReadTimeout() {
        return readTimeout;
    }
    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        // A listener that is already registered is not added again.
        if(!propertyChangeListeners.contains(listener)) {
            propertyChangeListeners.addElement(listener);
        }
    }
    @Override
    public void run() {
        // 2 is DOWNLOAD_IN_PROGRESS. The first event goes from REQUESTED to 2, and the final event
        // goes from 2 to FAILED or COMPLETED.
        int current = 2;
        firePropertyChange(new PropertyChangeEvent(this, sourceFilename, DOWNLOAD_REQUESTED, current));
        InputStream in = null;
        OutputStream out = null;
        boolean error = false;
        boolean opened = false;
        try {
            FileSystemStorage fs = FileSystemStorage.getInstance();
            // The query string carries the source filename, the type, the store id and the device
            // UDID, each URL-encoded.
            String url = com.selnoto.touchscreen.Configuration.getDownloadFileUrl(store) + "?filename=" + Util.encodeUrl(sourceFilename) + "&type=" + Util.encodeUrl(Integer.toString(type)) + "&username="+Util.encodeUrl(Long.toString(store.getId())) + "&password="+Util.encodeUrl(SelnotoOne.getUdid());
            URL.URLConnection urlc = new URL(url).openConnection();
            byte[] buffer = new byte[8192];
            if(connectTimeout != -1) {
                urlc.setConnectTimeout(connectTimeout);
            }
            if (readTimeout != -1) {
                urlc.setReadTimeout(readTimeout);
            }

            urlc.setDoInput(true);
            urlc.setDoOutput(true);
            out = urlc.getOutputStream();
            in = urlc.getInputStream();
            // The reported content length is used both as the denominator for progress and as the
            // expected total.
            int fs1 = urlc.getContentLength();
       
            int read;
            int total = 0;
       
            // percentage reported by the previous progress event
            int p = 0;


            // An .exe is written straight to its final name; any other file goes to
            // destinationFilename + ".tmp" until the download succeeds.
            OutputStream output = fs.openOutputStream(Storage.getPath(destinationFilename.endsWith(".exe") ? destinationFilename : destinationFilename + ".tmp"));
            opened = true;

            try {

                while ((read = Util.readAll(in, buffer)) > 0) {

                    total += read;
                    
                
                    // Example: with a 20000-byte file, after the first 8192 bytes the percent is
                    // 819200 / 20000 = 40.
                    int percent = total * 100 / fs1;
                    output.write(buffer, 0, read);
                    firePropertyChange(new PropertyChangeEvent(this, "%", p, percent));
                    p = percent;
                
                }

                // A short body, an oversized body or an empty body throws here; the outer catch
                // then sets error, so no rename happens.
                if (total != fs1 || total == 0) {
                    throw new IOException("Not all bytes were received (Read: "+total+", Filesize: "+fs1+").");
                }


                output.flush();
            } catch (Throwable ex) {
                throw ex;
            } finally {
                if(output != null) {
                    try {
                        output.close();
                    } catch(Throwable err) {
                        // No-op
                    }
                }
                    
            }
            
        } catch (Exception ex) {
            Log.e(ex);
            error = true;
        } finally {
            try {
                // newName is the part after the last '/'. For example, "media/logo.png" becomes
                // "logo.png". A name with no slash, or one ending in '/', is used whole.
                if(!error && !destinationFilename.endsWith(".exe")) {
                    int index = destinationFilename.lastIndexOf('/');
                    String newName = destinationFilename;
                    if(index != -1 && index+1 < newName.length()) {
                        newName = destinationFilename.substring(index+1);
                    }
                    Storage.renameFile(destinationFilename + ".tmp", newName);
                }
            } catch(Exception ex) {
                Log.e(ex);
            }
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException ex) {
                // A failure to close a stream marks the download as failed, even though the rename
                // has already been attempted.
                Log.e(ex);
                error = true;
            }
            // Success needs both no error and a file that exists under destinationFilename.
            if (error || !Storage.exists(destinationFilename)) {
                Log.p("Download failed: " + sourceFilename);
                // A partly written .exe is deleted only if the output stream was opened in this
                // run.
                if(opened && destinationFilename.endsWith(".exe") && Storage.exists(destinationFilename)) {
                    Storage.deleteObject(destinationFilename);
                }
                firePropertyChange(new PropertyChangeEvent(this, sourceFilename, current, DOWNLOAD_FAILED));
            } else {
                Log.p("Download completed: " + sourceFilename);
                firePropertyChange(new PropertyChangeEvent(this, sourceFilename, current, DOWNLOAD_COMPLETED));
            }
        }
    }

    public void firePropertyChange(PropertyChangeEvent evt) {
        // Listeners are called on a copy of the vector, so a listener can add or remove listeners
        // during dispatch without breaking the iteration.
        Vector tmp = new Vector(propertyChangeListeners);
        Enumeration e = tmp.elements();
        while(e.hasMoreElements()) {
            ((PropertyChangeListener)e.nextElement()).propertyChange(evt);
        }
    }
}
