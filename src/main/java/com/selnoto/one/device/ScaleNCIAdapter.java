/*
 * Turns the JSON Status strings returned by the native ScaleNCI into typed Java results and
 * exceptions. Each guarded call passes the native reply through the private getStatus, which
 * builds a Status and throws when it is marked as an error. The message is then returned as is or
 * parsed into an int or long. The last-value and is* queries skip this check and forward straight
 * to the native object.
 */
package com.selnoto.one.device;

import com.codename1.io.JSONParser;
import com.codename1.system.NativeLookup;
import com.codename1.util.regex.StringReader;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.ObjectMapper;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.util.Status;

public class ScaleNCIAdapter {

    protected final ScaleNCI scaleNCI;    
    protected final ObjectMapper mapper;
    protected final JSONParser jsonParser;
    protected MappingFactoryAdapter factory;

    public ScaleNCIAdapter() {
        // Obtains the platform's native implementation of ScaleNCI.
        scaleNCI = NativeLookup.create(ScaleNCI.class);
        mapper = ObjectMapperProvider.getDefaultMapper();
        jsonParser = ObjectMapperProvider.getJSONParser();
        // Used only by getStatus to build Status objects from parsed JSON maps.
        factory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
    }
    
    public void connect(String port) throws Exception {
        // The reply is checked only for an error; there is no value to return.
        getStatus(scaleNCI.connect(port));
    }
    
    public void disconnect() throws Exception {
        getStatus(scaleNCI.disconnect());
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
    
    public int getUnit() throws Exception {
        // A message of "2" yields 2; a null or non-numeric message throws NumberFormatException.
        return Integer.parseInt(getStatus(scaleNCI.getUnit()).getMessage());
    }
    
    public String zeroScale() throws Exception {
        return getStatus(scaleNCI.zeroScale()).getMessage();
    }
    
    public boolean setUnit(String unit) throws Exception {
        // getStatus throws first on an error status, so this line only runs after that check has
        // passed.
        return getStatus(scaleNCI.setUnit(unit)).isSuccess();
    }
    
    public String getLastStatus() {
        return scaleNCI.getLastStatus();
    }
    
    public String getStatus() throws Exception {
        return getStatus(scaleNCI.getStatus()).getMessage();
    }
    
    public long getWeight() throws Exception {
        // A message of "1250" yields 1250L; a non-numeric message throws NumberFormatException.
        return Long.parseLong(getStatus(scaleNCI.getWeight()).getMessage());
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
    
    private Status getStatus(String json) throws Exception {
        // Parses the JSON text into a map and lets the factory fill a Status from it.
        Status status = factory.create(Status.class, jsonParser.parseJSON(new StringReader(json)));
        if (status.isError()) {
            // A carried exception is rethrown so the caller sees the native cause; otherwise the
            // message becomes the text of a new Exception.
            if (status.getException() != null) {
                throw status.getException();
            } else {
                throw new Exception(status.getMessage());
            }
        }
        return status;
    }
}
