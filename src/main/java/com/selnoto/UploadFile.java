/*
 * Uploads a file from the app's home storage to the store's upload URL as multipart form data,
 * with the store id, device udid, terminal id and a type code sent as form fields. The work
 * happens in run, so it can be handed to a thread. On iOS run queues a Codename One
 * MultipartRequest and waits for it. Elsewhere it builds the multipart body by hand over a
 * URLConnection and reports progress to listeners added through addPropertyChangeListener. The
 * constructor stores the file name relative to the app home path, and both upload paths rebuild
 * the full path from it.
 */
package com.selnoto;

import com.codename1.io.BufferedInputStream;
import com.codename1.io.FileSystemStorage;
import com.codename1.io.Log;
import com.codename1.io.MultipartRequest;
import com.codename1.io.NetworkEvent;
import com.codename1.io.NetworkManager;
import com.codename1.io.URL;
import com.codename1.io.Util;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.selnoto.one.SelnotoOne;
import com.selnoto.ordyximpl.PropertyChangeEvent;
import com.selnoto.ordyximpl.PropertyChangeListener;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Storage;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

public class UploadFile implements Runnable {

    /**
     * Sent as the value of the "type" form field or query parameter.
     */
    public static final int TYPE_LOG = 0;

    /**
     * Status codes carried as the old and new values of the events fired under the file name on
     * the non-iOS path.
     */
    public static final int UPLOAD_REQUESTED = 0;
    public static final int UPLOAD_FAILED = 1;
    public static final int UPLOAD_IN_PROGRESS = 2;
    public static final int UPLOAD_COMPLETED = 3;

    /**
     * Relative to the app home path once the constructor has run; Storage calls use it as is, and
     * file opens prepend the home path.
     */
    protected String filename = null;
    protected boolean removeFile = false;
    protected int type = 0;
    protected Store store = null;
    protected Terminal terminal = null;
    protected Vector propertyChangeListeners = new Vector();
    /**
     * -1 leaves the connection's own default in place; the same applies to readTimeout.
     */
    protected int connectTimeout = -1;
    protected int readTimeout = -1;

    public UploadFile(Store store, Terminal terminal, String filename, int type, boolean removeFile) {
        FileSystemStorage fss = FileSystemStorage.getInstance();

        this.store = store;
        this.terminal = terminal;
        this.filename = filename;
        this.type = type;
        this.removeFile = removeFile;

        // Strips the home prefix, so a home path of "/h/" turns "/h/logs/a.txt" into "logs/a.txt";
        // a name without the prefix is kept unchanged.
        if (filename.startsWith(fss.getAppHomePath())) {
            this.filename = this.filename.substring(fss.getAppHomePath().length());
        }

        // Taken from Configuration at construction, so the setters called later override them.
        setConnectTimeout(Configuration.getSocketConnectTimeout());
        setReadTimeout(Configuration.getSocketReadTimeout());
    }

    public UploadFile(Store store, Terminal terminal, String filename, int type) {
        this(store, terminal, filename, type, false);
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

    public void addPropertyChangeListener(PropertyChangeListener pcl) {
        // Vector.contains uses equals, so a listener that is already registered is not added a
        // second time.
        if (!propertyChangeListeners.contains(pcl)) {
            propertyChangeListeners.addElement(pcl);
        }
    }

    public void run() {
        // This path fires no property change events and does not apply the connect or read
        // timeouts.
        if (Configuration.isIOS()) {
            FileSystemStorage fss = FileSystemStorage.getInstance();
            String uploadFile = filename;
            
            // Repeats the constructor's strip, which matters only if filename was reassigned after
            // construction.
            if (uploadFile.startsWith(fss.getAppHomePath())) {
                uploadFile = uploadFile.substring(fss.getAppHomePath().length());
            }

            Log.p("uploadFile: " + uploadFile);

            try {
                // The value is captured as a final local for the anonymous request. Deletion runs
                // inside readResponse, so it happens only when a response is read.
                final String delete = removeFile ? uploadFile : null;

                MultipartRequest request = new MultipartRequest() {
                    @Override
                    protected void readResponse(InputStream input) throws IOException {
                        if (delete != null) {
                            Storage.deleteObject(delete);
                        }
                    } 
                };

                // The credentials go in the query string: username is the store id and password is
                // the device udid.
                request.setUrl(Configuration.getUploadFileUrl(store) + "?terminalId=" + terminal.getId() + "&type=" + Util.encodeUrl(Integer.toString(type)) + 
                        "&username=" + store.getId() + "&password=" + Util.encodeUrl(SelnotoOne.getUdid()));
                // The uploaded part is named "storeId-terminalId-file", and its content is read
                // from the absolute path.
                request.addData(store.getId() + "-" + terminal.getId() + "-" + uploadFile, fss.getAppHomePath() + uploadFile, "text/plain");
                request.addExceptionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent evt) {
                        NetworkEvent networkEvent = (NetworkEvent) evt;

                        if(networkEvent.getError() != null) {
                            Log.e(networkEvent.getError());
                        }
                    }
                });
                
                NetworkManager.getInstance().addToQueueAndWait(request);
            } catch(Exception e) {
                Log.e(e);
            }
        } else {
            // The header and footer are built in memory before connecting; the file bytes are
            // streamed between them.
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            ByteArrayOutputStream footer = new ByteArrayOutputStream();

            OutputStream os = null;
            InputStream is = null;
            BufferedInputStream bis = null;
            DataOutputStream dos = null;
            // -1 means no final state was reached, and in that case no closing event is fired.
            int statusMessage = -1;

            try {
                // Fired first, so listeners see the in-progress state even when a later step
                // fails.
                firePropertyChange(new PropertyChangeEvent(this, filename, new Integer(UPLOAD_REQUESTED), new Integer(UPLOAD_IN_PROGRESS)));

                FileSystemStorage fss = FileSystemStorage.getInstance();
                URL.URLConnection connection = new URL(Configuration.getUploadFileUrl(store)).openConnection();
                byte b[] = new byte[8192];
                int r;

                // Reads the whole file once before it is sent.
                String boundary = generateBoundary(filename);

                // A missing file is thrown as an exception with the name as its message; the catch
                // below turns that into UPLOAD_FAILED.
                if (!Storage.exists(filename)) {
                    throw new Exception(filename);
                }

                // Each field is a boundary line, a Content-Disposition line, a blank line, the
                // value, then CRLF. The fields go in this order: username, password, terminalId,
                // type, then the header of the file part.
                header.write(("--" + boundary + "\r\n").getBytes());
                header.write("Content-Disposition: form-data; name=\"username\"\r\n".getBytes());
                header.write("\r\n".getBytes());
                header.write(Long.toString(store.getId()).getBytes());
                header.write("\r\n".getBytes());

                header.write(("--" + boundary + "\r\n").getBytes());
                header.write("Content-Disposition: form-data; name=\"password\"\r\n".getBytes());
                header.write("\r\n".getBytes());
                header.write((SelnotoOne.getUdid() + "").getBytes());
                header.write("\r\n".getBytes());

                header.write(("--" + boundary + "\r\n").getBytes());
                header.write("Content-Disposition: form-data; name=\"terminalId\"\r\n".getBytes());
                header.write("\r\n".getBytes());
                header.write(Long.toString(terminal.getId()).getBytes());
                header.write("\r\n".getBytes());

                header.write(("--" + boundary + "\r\n").getBytes());
                header.write("Content-Disposition: form-data; name=\"type\"\r\n".getBytes());
                header.write("\r\n".getBytes());
                header.write(Integer.toString(type).getBytes());
                header.write("\r\n".getBytes());

                header.write(("--" + boundary + "\r\n").getBytes());
                header.write(("Content-Disposition: form-data; name=\"upload\"; filename=\"" + store.getId() + "-" + terminal.getId() + "-" + filename + "\"\r\n").getBytes());
                header.write("\r\n".getBytes());

                // The CRLF ends the file content, and the closing boundary carries a trailing
                // "--".
                footer.write("\r\n".getBytes());
                footer.write(("--" + boundary + "--\r\n").getBytes());

                int totalSize = (int) Storage.getLength(filename);
                int contentLength = totalSize + header.size() + footer.size();

                // Applied only when set; the constructor loads both values from Configuration.
                if (connectTimeout != -1) {
                    connection.setConnectTimeout(connectTimeout);
                }

                if (readTimeout != -1) {
                    connection.setReadTimeout(readTimeout);
                }
                
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                
                connection.connect();

                os = connection.getOutputStream();
                dos = new DataOutputStream(os);

                try (InputStream fis = fss.openInputStream(fss.getAppHomePath() + filename)) {
                    bis = new BufferedInputStream(fis);
                    dos.write(header.toByteArray());

                    int totalRead = 0;
                    int oldPercent = 0;
                    int percent = 0;

                    // Reads up to 8192 bytes per pass. For a 20000-byte file percent goes 40, 81,
                    // 100. An empty file returns -1 at once, so the division is never reached.
                    while ((r = bis.read(b, 0, b.length)) > 0) {
                        totalRead += r;

                        percent = (totalRead * 100) / totalSize;

                        dos.write(b, 0 , r);

                        // One "%" event is fired per chunk, even when the percentage has not
                        // changed.
                        firePropertyChange(new PropertyChangeEvent(this, "%", new Integer(oldPercent), new Integer(percent)));
                        oldPercent = percent;
                    }
                    
                    dos.write(footer.toByteArray());

                    dos.flush();
                    // Marked completed after flushing but before the response stream is opened. If
                    // getInputStream throws, the catch resets the status to UPLOAD_FAILED.
                    statusMessage = UPLOAD_COMPLETED;

                    is = connection.getInputStream();
                }
            } catch (Exception e) {
                statusMessage = UPLOAD_FAILED;
                Log.e(e);
            } finally {
                // Close errors are ignored so that the deletion and the final event below still
                // run. The raw file stream is closed by try-with-resources.
                try {
                    if (dos != null) {
                        dos.close();
                    }
                    if (os != null) {
                        os.close();
                    }
                    if (bis != null) {
                        bis.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                } catch (Exception e) {}

                // Deletes the file whether the upload succeeded or failed.
                if (removeFile) {
                    Storage.deleteObject(this.filename);
                }

                if (statusMessage != -1) {
                    // The old value is UPLOAD_IN_PROGRESS and the new value is UPLOAD_COMPLETED or
                    // UPLOAD_FAILED.
                    firePropertyChange(new PropertyChangeEvent(this, filename, new Integer(UPLOAD_IN_PROGRESS), new Integer(statusMessage)));
                }
            }
        }
    }
    
    public void firePropertyChange(PropertyChangeEvent propertyChangeEvent) {
        // Iterates over a copy, so a listener added during dispatch does not disturb the
        // enumeration.
        for(Enumeration e = new Vector(this.propertyChangeListeners).elements() ; e.hasMoreElements() ; ) {
            PropertyChangeListener pcl = (PropertyChangeListener)e.nextElement();
            pcl.propertyChange(propertyChangeEvent);
        }
    }

    // Lengthens the boundary whenever a run of '*' following "--" in the file reaches its length
    private String generateBoundary (String filename) throws Exception {
        // Starts at five asterisks and gains one each time count reaches the current threshold.
        String boundaryDelimiter = "*****";
        FileSystemStorage fss = FileSystemStorage.getInstance();

        // Compares raw bytes, so the scan looks for the single-byte '*' and '-' characters in the
        // file content.
        byte boundaryDelimiterByte = boundaryDelimiter.getBytes()[0];
        byte dashByte = "-".getBytes()[0];
        int dashCount = 0;
        int delimiterCount = 5;
        int count = 0;
        int b;

        BufferedInputStream bis = null;

        try (InputStream is = fss.openInputStream(fss.getAppHomePath() + filename)) {
            bis = new BufferedInputStream(is);

            while ((b = bis.read()) != -1) {
                if (b == dashByte) {
                    // dashCount stops at 2. Further dashes keep it there and do not reset count,
                    // so "--***-**" still counts five asterisks.
                    if (dashCount == 0 || dashCount == 1) {
                        dashCount++;
                    }
                } else if (dashCount == 2 && b == boundaryDelimiterByte) {
                    // For "--*****" the fifth asterisk lengthens the boundary to six and raises
                    // the threshold to 6. A run of n asterisks (n at least 5) ends with a boundary
                    // of n+1.
                    if (++count == delimiterCount) {
                        delimiterCount++;
                        boundaryDelimiter += boundaryDelimiter.substring(0, 1);
                    }
                } else {
                    // Any other byte breaks the sequence, so both counters start again.
                    dashCount = 0;
                    count = 0;
                }
            }
        } finally {
            // Close errors are ignored; the underlying stream is also closed by
            // try-with-resources.
            try { bis.close(); } catch (Exception e) {}
        }

        return boundaryDelimiter;
    }

}
