/*
 * Runs as a Runnable that fetches one file from the store's download endpoint into local storage
 * and reports each stage to its listeners. The request URL is built from the store's
 * DOWNLOAD_FILE_URL parameter plus the encoded filename, type code, store id and device UDID. The
 * response is streamed in 8 KB chunks, and each chunk fires a "%" event. The run ends with a
 * completed or failed event whose property name is the source filename. A partial file is deleted
 * on failure.
 */
package com.valvaza;

import com.codename1.io.BufferedInputStream;
import com.codename1.io.FileSystemStorage;
import com.codename1.io.Log;
import com.codename1.io.URL;
import com.codename1.io.Util;
import com.selnoto.one.SelnotoOne;
import com.valvaza.ordyximpl.PropertyChangeEvent;
import com.valvaza.ordyximpl.PropertyChangeListener;
import com.valvaza.touchscreen.Storage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

public class DownloadFile implements Runnable {
	/**
	 * The status codes serve as the old and new values of the events fired by run.
	 */
	public static final int DOWNLOAD_REQUESTED = 0;
	public static final int DOWNLOAD_FAILED = 1;
	public static final int DOWNLOAD_IN_PROGRESS = 2;
	public static final int DOWNLOAD_COMPLETED = 3;

	/**
	 * The type code sent as the "type" query parameter.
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
	protected int type = TYPE_SETUP;
	protected Store store = null;
	protected Vector propertyChangeListeners = new Vector();
	protected int connectTimeout = -1;
	protected int readTimeout = -1;

	public DownloadFile(Store store, Terminal terminal, String sourceFilename, 
							String destinationFilename, int type) 
	{
		this.store = store;
		this.sourceFilename = sourceFilename;
		this.destinationFilename = destinationFilename;
		this.type = type;
		// Both timeouts come from the terminal configuration. A value of -1 keeps the connection's
		// own default.
		setConnectTimeout(com.valvaza.touchscreen.Configuration.getSocketConnectTimeout());
		setReadTimeout(com.valvaza.touchscreen.Configuration.getSocketReadTimeout());
	}

	public DownloadFile(Store store, Terminal terminal, String filename, int type) {
		this(store, terminal, filename, filename, type);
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
		// The same listener is never registered twice.
		if (!propertyChangeListeners.contains(listener)) {
			propertyChangeListeners.addElement(listener);
		}
	}

	public void run() {
		firePropertyChange(new PropertyChangeEvent(this, sourceFilename, DOWNLOAD_REQUESTED, DOWNLOAD_IN_PROGRESS));
		BufferedInputStream bis = null;
		InputStream inn = null;
		OutputStream out = null;
		boolean errors = false;
		boolean fileOpened = false;
		FileSystemStorage fs = null;
		try {			
			fs = FileSystemStorage.getInstance();
			StringBuilder url = new StringBuilder();
			url.append(store.getParam("DOWNLOAD_FILE_URL"));
			url.append("?filename=");
			url.append(Util.encodeUrl(sourceFilename));
			url.append("&type=");
			url.append(Util.encodeUrl(Integer.toString(type)));
			url.append("&username=");
			url.append(Util.encodeUrl(Long.toString(store.getId())));
			url.append("&password=");
			url.append(Util.encodeUrl(SelnotoOne.getUdid()));
			URL fee = new URL(url.toString());
			URL.URLConnection urlConnection = fee.openConnection();
			int read = 0;
			int pReaded = 0;
			byte[] buffer = new byte[8192];
			int count;	
			// Set the initialization timeout
			if (connectTimeout != -1) {
				urlConnection.setConnectTimeout(connectTimeout);
			}
			// Set the request retrieval timeout
			if (readTimeout != -1) {
				urlConnection.setReadTimeout(readTimeout);
			}
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			out = urlConnection.getOutputStream();
			inn = urlConnection.getInputStream();

			bis = new BufferedInputStream(inn);
			int flength = 0;
			// Used both as the divisor for progress and as the expected byte count checked after
			// the loop.
			int contentLength = urlConnection.getContentLength();
			try (OutputStream fileOut = fs.openOutputStream(Storage.getPath(destinationFilename))) {
				fileOpened = true;
				while ((count = bis.read(buffer, 0, buffer.length)) > 0) {
					flength += count;
					// Percent done, using integer division. With a content length of 20000, the
					// first 8192-byte chunk gives 819200 / 20000 = 40.
					read = flength * 100 / contentLength;
					fileOut.write(buffer, 0, count);
					firePropertyChange(new PropertyChangeEvent(this, "%", pReaded, read));
					pReaded = read;
				}
				// The download fails if the byte count differs from the reported length, or if
				// nothing arrived. The exception is caught below, which marks the run as failed.
				if (flength != contentLength || flength == 0) {
					throw new IOException("Not all bytes were received (Read: " + flength + ", Filesize: " + contentLength + ").");
				} 
				fileOut.flush();
			}
		} catch (Exception ex) {
			Log.e(ex);
			errors = true;
		} finally {
			try {
				if (bis != null) {
					bis.close();
				}
				if (inn != null) {
					inn.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException ex) {
				Log.e(ex);
				errors = true;
			}
			// Success requires both that no error was recorded and that the destination file
			// exists.
			if (!errors && Storage.exists(destinationFilename)) {
				Log.p("Download completed: " + sourceFilename);
				firePropertyChange(new PropertyChangeEvent(this, sourceFilename, DOWNLOAD_IN_PROGRESS, DOWNLOAD_COMPLETED));
			} else {
				Log.p("Download failed: " + sourceFilename);
				// The file is deleted only if this run opened it, so a failure before opening
				// leaves any earlier copy in place.
				if (fileOpened && Storage.exists(destinationFilename)) {
					Storage.deleteObject(destinationFilename);
				}
				firePropertyChange(new PropertyChangeEvent(this, sourceFilename, DOWNLOAD_IN_PROGRESS, DOWNLOAD_FAILED));
			}
		}
	}

	public void firePropertyChange(PropertyChangeEvent pce) {
		// Listeners are called on a copy of the list, so one that adds another listener during
		// dispatch does not disturb this loop.
		Enumeration e = new Vector(propertyChangeListeners).elements();
		while (e.hasMoreElements()) {
			((PropertyChangeListener) e.nextElement()).propertyChange(pce);
		}
	}
}
