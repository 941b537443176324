/*
 * Wraps a ScaleNativeECR driver so that its operations return JSON strings instead of throwing.
 * connect creates the driver, and later calls reuse it. Each try-wrapped operation puts a
 * successful result into a Status message as text; any exception is logged and stored in the
 * Status with the error flag set. The Status is then serialized by the shared mapper. The
 * abbreviation, last-unit, last-multiplier, last-status and is* queries forward straight to the
 * driver and can throw.
 */
package com.selnoto.one.device;

import com.codename1.io.Log;
import com.selnoto.touchscreen.ObjectMapper;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.util.Status;

public class ScaleECRImpl implements ScaleECR {

    /**
     * Shared default mapper; every Status-returning method serializes its result with it.
     */
    private final ObjectMapper mapper;
    /**
     * Null until the first connect and replaced on each later one. The unguarded forwarding
     * methods throw NullPointerException before connect, while the try-wrapped ones report that as
     * an error Status.
     */
    private ScaleNativeECR scaleECR;

    public ScaleECRImpl() {
        mapper = ObjectMapperProvider.getDefaultMapper();
    }

    public String connect(String port) {
        Status status = new Status();
        // Closes any driver left by an earlier connect first. Its Status result is discarded, so a
        // failing disconnect does not block the new connection.
        disconnect();
        // The new driver stays assigned even if connect below throws, so later calls still go to
        // it.
        scaleECR = new ScaleNativeECR();
        try {
            scaleECR.connect(port);
        } catch (Exception e) {
            status.setError(true);
            status.setException(e);
            Log.e(e);
        }            
        return mapper.writeValueAsString(status);
    }
    
    public String getAbbreviation(int unit){
        return scaleECR.getAbbreviation(unit);
    }
    
    public int getLastUnit(){
        return scaleECR.getLastUnit();
    }

    public int getLastMultiplier(){
        return scaleECR.getLastMultiplier();
    }

    public String getUnit() {
        Status status = new Status();
        try {
            // The int unit travels as decimal text, e.g. unit 2 becomes message "2".
            status.setMessage(Integer.toString(scaleECR.getUnit()));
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
            status.setMessage(scaleECR.zeroScale());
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
            // A false result from the driver marks the Status as an error with no exception
            // attached.
            status.setError(!scaleECR.setUnit(unit));
        } catch (Exception e) {
            status.setError(true);
            status.setException(e);
            Log.e(e);
        }            
        return mapper.writeValueAsString(status);
    }    
    
    public String getLastStatus() {
        return scaleECR.getLastStatus();
    }
    
    public String getStatus() {
        Status status = new Status();
        try {
            status.setMessage(scaleECR.getStatus());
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
            // The long weight is sent as decimal text, e.g. 1250 becomes "1250".
            status.setMessage(Long.toString(scaleECR.getWeight()));
        } catch (Exception e) {
            status.setError(true);
            status.setException(e);
            Log.e(e);
        }            
        return mapper.writeValueAsString(status);
    }
    
    public boolean isInMotion(String data) {
        return scaleECR.isInMotion(data);
    }
    
    public boolean isAtZero(String data) {
        return scaleECR.isAtZero(data);
    }
    
    public boolean isUnderCapacity(String data) {
        return scaleECR.isUnderCapacity(data);
    }
    
    public boolean isOverCapacity(String data) {
        return scaleECR.isOverCapacity(data);
    }
    
    public boolean isFaultCalibration(String data) {
        return scaleECR.isFaultCalibration(data);
    }
    
    public boolean isSupported() {
        return true;
    }
    
    public String disconnect() {
        Status status = new Status();
        try {
            // The null check lets disconnect be called before any connect without touching a
            // driver.
            if (scaleECR != null) {
                scaleECR.disconnect();
            }
        } catch (Exception e) {
            status.setError(true);
            status.setException(e);
            Log.e(e);
        }            
        return mapper.writeValueAsString(status);
    }    
}
