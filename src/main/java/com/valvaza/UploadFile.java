/*
 * Uploads one stored file as a multipart/form-data POST to the URL held in the store's
 * UPLOAD_FILE_URL parameter. The constructor keeps the file name relative to the app home path and
 * takes its timeouts from the configuration. run() reads the file twice: once in generateBoundary
 * to choose a boundary, and once while streaming it between form fields for the store id, device
 * id, terminal id and type. Listeners added beforehand get a start event, percentage events named
 * "%", and, unless an Error escapes, a final event carrying UPLOAD_COMPLETED or UPLOAD_FAILED.
 */
package com.valvaza;

import com.codename1.io.BufferedInputStream;
import com.codename1.io.FileSystemStorage;
import com.codename1.io.Log;
import com.codename1.io.URL;
import com.selnoto.one.SelnotoOne;
import com.valvaza.ordyximpl.PropertyChangeEvent;
import com.valvaza.ordyximpl.PropertyChangeListener;
import com.valvaza.touchscreen.Storage;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Runnable so the whole blocking upload can be handed to a background thread; an instance
 * describes one file.
 */
public class UploadFile implements Runnable {
    /**
     * After construction this is relative to the app home path: Storage calls use it as is, and
     * stream opens prefix it with the home path again.
     */
    protected String filename = null;
    /**
     * When true the file is deleted after the attempt, whether it succeeded or failed.
     */
    protected boolean removeFile = false;
    /**
     * Sent as the "type" form field.
     */
    protected int type = TYPE_LOG;
    
    protected Store store = null;
    protected Terminal terminal = null;

    // Application defined flags
    public static final int UPLOAD_REQUESTED = 0;
    public static final int UPLOAD_FAILED = 1;
    public static final int UPLOAD_IN_PROGRESS = 2;
    public static final int UPLOAD_COMPLETED = 3;
    
    // UPLOAD FILE TYPE
    public final static int TYPE_LOG = 0;

    /**
     * Listeners kept without duplicates and copied before each dispatch.
     */
    protected Vector propertyChangeListeners = new Vector();
    
    /**
     * -1 leaves the connection's own default in place.
     */
    protected int connectTimeout = -1;
    protected int readTimeout = -1;

    public UploadFile(Store store, Terminal terminal, String filename, int type) {
        this(store, terminal, filename, type, false);
    }
    
    /**
     * filename must not be null. For example, with home path "/app/", "/app/logs/a.log" is stored
     * as "logs/a.log", while "logs/a.log" is kept unchanged.
     */
    public UploadFile(Store store, Terminal terminal, String filename, int type, boolean removeFile) {
        FileSystemStorage fs = FileSystemStorage.getInstance();

        this.store = store;
        this.terminal = terminal;
        this.filename = filename;
        this.type = type;
        this.removeFile = removeFile;
        
        // Keep the file name relative to the app home path
        if (filename.startsWith(fs.getAppHomePath())) {
            this.filename = this.filename.substring(fs.getAppHomePath().length());
        }
        
        // A configured value of -1 keeps the connection default, as run() skips it.
        setConnectTimeout(com.valvaza.touchscreen.Configuration.getSocketConnectTimeout());
        setReadTimeout(com.valvaza.touchscreen.Configuration.getSocketReadTimeout());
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
    
    /**
     * contains() compares with equals, so adding an equal listener again has no effect.
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        if (!propertyChangeListeners.contains(listener)) {
            propertyChangeListeners.addElement(listener);
        }
    }
    
    public void run() {
        URL.URLConnection postConnection = null;
        OutputStream        output = null;
        DataOutputStream    dos = null;
        BufferedInputStream bis = null;
        InputStream         fis = null;
        InputStream         input = null;

        ByteArrayOutputStream prefix = new ByteArrayOutputStream();
        ByteArrayOutputStream postfix = new ByteArrayOutputStream();

        // The boundary is generated from the file so that it does not occur in the data
        String BOUNDARY = "";    
        
        String      url = null;

        int bytesRead = 0;
        byte[] data = null;
        int bytesToRead = 0;
        int bufferSize = 0;
        int filesize = 0;
        int progress = 0;
        int lastProgress = progress;
                
        // Final state to report; -1 reports nothing when an Error escapes before completion
        int resp = -1;

        try {
        	
        	// Notify that the upload is in progress
        	PropertyChangeEvent pce = new PropertyChangeEvent(this, filename, new Integer(UPLOAD_REQUESTED), new Integer(UPLOAD_IN_PROGRESS));
			// Fired before anything can fail, so listeners see the start before any final event.
			firePropertyChange(pce);

            FileSystemStorage fs = FileSystemStorage.getInstance();

            url = store.getParam("UPLOAD_FILE_URL");
            
            // open new connection to servlet 
            postConnection = (new URL(url)).openConnection();
            
            // Create data for the request.
            data = new byte[8192];

            // Scans the whole file before a byte is sent, so the boundary depends on current
            // contents.
            BOUNDARY = generateBoundary(filename);
            
            // The exception message is the file name, which the catch below logs.
            if (!Storage.exists(filename)) {
                throw new Exception(filename);
            }

            // Generate prefix
            prefix.write(("--" + BOUNDARY + "\r\n").getBytes());
            // Every field part is a delimiter line, a header, a blank line, the value and a CRLF.
            prefix.write(("Content-Disposition: form-data; name=\"username\"" + "\r\n").getBytes());
            prefix.write(("\r\n").getBytes());
            prefix.write(("" + store.getId()).getBytes());
            prefix.write(("\r\n").getBytes());

            prefix.write(("--" + BOUNDARY + "\r\n").getBytes());
            prefix.write(("Content-Disposition: form-data; name=\"password\"" + "\r\n").getBytes());
            prefix.write(("\r\n").getBytes());
            // The device id is sent as the value of the password field.
            prefix.write(("" + SelnotoOne.getUdid()).getBytes());
            prefix.write(("\r\n").getBytes());
            
            prefix.write(("--" + BOUNDARY + "\r\n").getBytes());
            prefix.write(("Content-Disposition: form-data; name=\"terminalId\"" + "\r\n").getBytes());
            prefix.write(("\r\n").getBytes());
            prefix.write(("" + terminal.getId()).getBytes());
            prefix.write(("\r\n").getBytes());

            prefix.write(("--" + BOUNDARY + "\r\n").getBytes());
            prefix.write(("Content-Disposition: form-data; name=\"type\"" + "\r\n").getBytes());
            prefix.write(("\r\n").getBytes());
            prefix.write(("" + type).getBytes());
            prefix.write(("\r\n").getBytes());
            
            prefix.write(("--" + BOUNDARY + "\r\n").getBytes());
            // The sent name joins store id, terminal id and relative name: store 12, terminal 3
            // and "logs/a.log" give "12-3-logs/a.log". The blank line after it means the file
            // bytes follow directly.
            prefix.write(("Content-Disposition: form-data; name=\"upload\"; filename=\"" + store.getId() + "-" + terminal.getId() + "-" + filename + "\"" + "\r\n").getBytes());
            prefix.write(("\r\n").getBytes());
            
            // generate postfix
            postfix.write(("\r\n").getBytes());
            // The CRLF ends the file bytes; the delimiter with a trailing "--" closes the body.
            postfix.write(("--" + BOUNDARY + "--" + "\r\n").getBytes());

            // Used as the divisor for the progress percentage.
            filesize = (int)Storage.getLength(filename);
            
            bytesToRead = prefix.size() + filesize + postfix.size();
            
            // Set Connection Timeout if requested
            if (connectTimeout != -1) {
                postConnection.setConnectTimeout(connectTimeout);
            }

            // Set Read Timeout if requested
            if (readTimeout != -1) {
                postConnection.setReadTimeout(readTimeout);
            }
            
            postConnection.setDoInput(true);
            postConnection.setDoOutput(true);
            
            // The boundary holds only '*' characters, so it needs no quoting here.
            postConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);

            postConnection.connect();
            output = postConnection.getOutputStream();
            dos = new DataOutputStream(output);

            // Send file data
            fis = fs.openInputStream(fs.getAppHomePath() + filename);
            bis = new BufferedInputStream(fis);

            // Write the form prefix
            dos.write(prefix.toByteArray());

            // For an empty file the first read returns -1, so the division below never runs and no
            // "%" event is fired.
            while ((bufferSize = bis.read(data, 0, 8192)) > 0) {
                bytesRead += bufferSize;
                // With 20000 bytes read as 8192, 8192 and 3616, progress goes 40, 81, then 100.
                progress = (int) (bytesRead * 100 / filesize);

                dos.write(data, 0, bufferSize);

                // The old value is the previous percentage, starting at 0.
                pce = new PropertyChangeEvent(this, "%", new Integer(lastProgress), new Integer(progress));
                firePropertyChange(pce);

                lastProgress = progress;
            } 
            
            // Send postfix
            dos.write(postfix.toByteArray());
            
            dos.flush();

            // Set before getInputStream, so a failure when opening the response still moves resp
            // to UPLOAD_FAILED through the catch; the response body is opened and closed but never
            // read.
            resp = UPLOAD_COMPLETED;
            input = postConnection.getInputStream();

            fis.close();
        } catch(Exception ex) {
            resp = UPLOAD_FAILED;
        	Log.e(ex);
        } finally {
            // Close errors are ignored so deletion and the final event still happen.
            try {
            	if (dos != null) dos.close();
            	if (output != null) output.close();
                if (bis != null) bis.close();
                if (input != null) input.close();
            } catch (Exception ex) {} 

            // Runs on failure too, so a failed upload loses the file when removeFile is set.
            if (removeFile) {
                Storage.deleteObject(filename);
            }

            if (resp != -1) {
                firePropertyChange(new PropertyChangeEvent(this, filename, new Integer(UPLOAD_IN_PROGRESS), new Integer(resp)));
            }
        }
    }

    public void firePropertyChange(PropertyChangeEvent event) {
        // Dispatches on the caller's thread in insertion order over a copy, so a listener that
        // adds or removes listeners does not disturb this loop.
        Enumeration en = (new Vector(propertyChangeListeners)).elements();
        while (en.hasMoreElements()) {
            ((PropertyChangeListener) en.nextElement()).propertyChange(event);
        }        
    }
    
    // Builds a run of '*' longer than any run of '*' that follows "--" in the file
    private String generateBoundary(String filename) throws Exception {
        InputStream         fis = null;
        BufferedInputStream bis = null;
        
        // The boundary is never shorter than five characters.
        String result = "*****";
        
        // state counts consecutive hyphens, capped at 2; numEquals counts '*' bytes seen once
        // state is 2.
        int state = 0;
        int numEquals = 0;
        int maxEquals = 5;
        
        byte hyphen;
        byte equal;
        
        FileSystemStorage fs = FileSystemStorage.getInstance();
        hyphen = "-".getBytes()[0];
        // equal holds the '*' byte.
        equal = "*****".getBytes()[0];
        
        try {
            fis = fs.openInputStream(fs.getAppHomePath() + filename);
            bis = new BufferedInputStream(fis);
            int currentByte;
            
            while ((currentByte = bis.read()) != -1){
                if (currentByte == hyphen){
                    // A further hyphen at state 2 leaves both state and count unchanged.
                    if ((state == 0) || (state==1)){
                        state++;
                    }
                }else if ((state == 2) && (currentByte == equal)){
                    numEquals++;
                    // Each time a run reaches the current length, one '*' is added, so the result
                    // is one longer than the longest run of five or more: a run "--*******" of
                    // seven gives eight.
                    if (numEquals == maxEquals){
                        result = result + result.substring(0,1);
                        maxEquals++;
                    }
                }else{
                    // Any other byte, including '*' before two hyphens, starts over.
                    state = 0;
                    numEquals = 0;
                }
            }

            fis.close();
        }
        catch (Exception ex) {
            // The stream is closed and the error is passed on so run() reports the upload as
            // failed.
            try {
                if (fis != null) fis.close();
            } catch (Exception e) {}
            throw ex;
        }
        finally{
            // If the open failed, bis is still null and the resulting exception is ignored here.
            try {bis.close();}catch(Exception ex){}
        }
        
        return result;
    }
}
