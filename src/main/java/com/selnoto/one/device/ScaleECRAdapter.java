/*
 * Wraps the native ScaleECR from NativeLookup and turns its JSON response strings into Status
 * objects. Every command goes through getStatus, which throws on an error status, so callers get
 * either a value or an exception. Numeric results are parsed from the status message, while the
 * getLast and is-methods pass straight through unparsed.
 */
package com.selnoto.one.device;

import com.codename1.io.JSONParser;
import com.codename1.system.NativeLookup;
import com.codename1.util.regex.StringReader;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.util.Status;

public class ScaleECRAdapter {
    protected final ScaleECR scaleECR;
    protected final JSONParser jsonParser;
    protected MappingFactoryAdapter factory;

    public ScaleECRAdapter() {
        this.scaleECR = NativeLookup.create(ScaleECR.class);
        this.jsonParser = ObjectMapperProvider.getJSONParser();
        this.factory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
    }

    public void connect(String connectString) throws Exception {
        getStatus(scaleECR.connect(connectString));
    }

    public void disconnect() throws Exception {
        getStatus(scaleECR.disconnect());
    }

    public String getAbbreviation(int unit) {
        return scaleECR.getAbbreviation(unit);
    }

    public int getLastUnit() {
        return scaleECR.getLastUnit();
    }

    public int getLastMultiplier() {
        return scaleECR.getLastMultiplier();
    }

    public int getUnit() throws Exception {
        // The message must be an integer, e.g. "2" returns 2; any other text throws
        // NumberFormatException.
        return Integer.parseInt(getStatus(scaleECR.getUnit()).getMessage());
    }

    public String zeroScale() throws Exception {
        return getStatus(scaleECR.zeroScale()).getMessage();
    }

    public boolean setUnit(String unit) throws Exception {
        // Returns false only when the status is neither an error nor a success, since an error
        // status throws first.
        return getStatus(scaleECR.setUnit(unit)).isSuccess();
    }

    public String getLastStatus() {
        return scaleECR.getLastStatus();
    }

    public String getStatus() throws Exception {
        return getStatus(scaleECR.getStatus()).getMessage();
    }

    public long getWeight() throws Exception {
        // The message is parsed as a long, e.g. "1250" returns 1250; no unit is applied here, so
        // callers need the unit and multiplier getters for scale.
        return Long.parseLong(getStatus(scaleECR.getWeight()).getMessage());
    }

    public boolean isInMotion(String status) {
        return scaleECR.isInMotion(status);
    }

    public boolean isAtZero(String status) {
        return scaleECR.isAtZero(status);
    }

    public boolean isUnderCapacity(String status) {
        return scaleECR.isUnderCapacity(status);
    }

    public boolean isOverCapacity(String status) {
        return scaleECR.isOverCapacity(status);
    }

    public boolean isFaultCalibration(String status) {
        return scaleECR.isFaultCalibration(status);
    }

    /**
     * Maps the parsed JSON to a Status through the store-backed factory. An error status rethrows
     * its stored exception, or else a new Exception carrying its message; any other status is
     * returned.
     */
    private Status getStatus(String response) throws Exception {
        Status status = factory.create(Status.class, jsonParser.parseJSON(new StringReader(response)));
        if (status.isError()) {
            if (status.getException() != null) {
                throw status.getException();
            } else {
                throw new Exception(status.getMessage());
            }
        }
        return status;
    }

}
