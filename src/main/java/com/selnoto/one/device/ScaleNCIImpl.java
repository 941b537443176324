/*
 * Wraps a ScaleNativeNCI driver so that each ScaleNCI operation yields JSON instead of throwing,
 * in the Status form that ScaleNCIAdapter decodes. connect creates the driver, and later calls
 * reuse it. Each try-wrapped call stores a result as message text or a caught exception with the
 * error flag set, then serializes the Status. The abbreviation, last-value, last-status and is*
 * queries forward directly and can throw.
 */
package com.selnoto.one.device;

import com.codename1.io.Log;
import com.selnoto.touchscreen.ObjectMapper;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.util.Status;

public class ScaleNCIImpl implements ScaleNCI {

    /**
     * Shared default mapper that serializes every Status result.
     */
    private final ObjectMapper mapper;
    /**
     * Null until the first connect and replaced by each later one. Unguarded forwarding methods
     * throw NullPointerException before connect; try-wrapped ones return that as an error Status.
     */
    private ScaleNativeNCI scaleNCI;

    public ScaleNCIImpl() {
        mapper = ObjectMapperProvider.getDefaultMapper();
    }

    public String connect(String port) {
        Status status = new Status();
        // Closes any earlier driver first, ignoring its result, so a failed close does not prevent
        // reconnecting.
        disconnect();
        // The driver stays assigned even when connect below fails.
        scaleNCI = new ScaleNativeNCI();
        try {
            scaleNCI.connect(port);
        } catch (Exception e) {
            status.setError(true);
            status.setException(e);
            Log.e(e);
        }            
        return mapper.writeValueAsString(status);
    }
    
    public String getAbbreviation(int unit){
        return scaleNCI.getAbbreviation(unit);
    }
    
    public int getLastUnit(){
        return scaleNCI.getLastUnit();
    }

    public int getLastMultiplier(){
        return scaleNCI.getLastMultiplier();
    }

    public String getUnit() {
        Status status = new Status();
        try {
            // Example: unit 4 is sent as message "4".
            status.setMessage(Integer.toString(scaleNCI.getUnit()));
        } catch (Exception e) {
            status.setError(true);
            status.setException(e);
            Log.e(e);
        }            
        return mapper.writeValueAsString(status);
    }
    
    public String zeroScale() {
        Status status = new Status();
        try {
            status.setMessage(scaleNCI.zeroScale());
        } catch (Exception e) {
            status.setError(true);
            status.setException(e);
            Log.e(e);
        }            
        return mapper.writeValueAsString(status);
    }
    
    public String setUnit(String unit) {
        Status status = new Status();
        try {
            // A false result sets the error flag without an exception.
            status.setError(!scaleNCI.setUnit(unit));
        } catch (Exception e) {
            status.setError(true);
            status.setException(e);
            Log.e(e);
        }            
        return mapper.writeValueAsString(status);
    }    
    
    public String getLastStatus() {
        return scaleNCI.getLastStatus();
    }
    
    public String getStatus() {
        Status status = new Status();
        try {
            status.setMessage(scaleNCI.getStatus());
        } catch (Exception e) {
            status.setError(true);
            status.setException(e);
            Log.e(e);
        }            
        return mapper.writeValueAsString(status);
    }
    
    public String getWeight() {
        Status status = new Status();
        try {
            // The long weight becomes decimal text, e.g. 500 gives "500".
            status.setMessage(Long.toString(scaleNCI.getWeight()));
        } catch (Exception e) {
            status.setError(true);
            status.setException(e);
            Log.e(e);
        }            
        return mapper.writeValueAsString(status);
    }
    
    public boolean isInMotion(String data) {
        return scaleNCI.isInMotion(data);
    }
    
    public boolean isAtZero(String data) {
        return scaleNCI.isAtZero(data);
    }
    
    public boolean isUnderCapacity(String data) {
        return scaleNCI.isUnderCapacity(data);
    }
    
    public boolean isOverCapacity(String data) {
        return scaleNCI.isOverCapacity(data);
    }
    
    public boolean isFaultCalibration(String data) {
        return scaleNCI.isFaultCalibration(data);
    }
    
    /**
     * Implements NativeInterface.isSupported and always reports support.
     */
    public boolean isSupported() {
        return true;
    }
    
    public String disconnect() {
        Status status = new Status();
        try {
            // The null check makes disconnect a no-op on the driver before any connect.
            if (scaleNCI != null) {
                scaleNCI.disconnect();
            }
        } catch (Exception e) {
            status.setError(true);
            status.setException(e);
            Log.e(e);
        }            
        return mapper.writeValueAsString(status);
    }    
}
