/*
 * Common envelope for responses. The result, message, error and command strings are read from and
 * written to the map under keys of the same names. Subclasses call these read and write methods
 * first and then add their own lists.
 */
package com.selnoto.touchscreen.wineemotion;

import com.selnoto.db.MappingFactory;

import java.util.Map;

public class WineRestResponse extends MappableAdapter {

    protected String result;
    protected String message;
    protected String error;

    protected String command;

    public void read(MappingFactory factory, Map m) throws Exception {
        super.read(factory, m);
        // Each field is read through the factory's string lookup, so absent keys are handled
        // however getString treats them.
        setResult(factory.getString(m, "result"));
        setMessage(factory.getString(m, "message"));
        setError(factory.getString(m, "error"));
        setCommand(factory.getString(m, "command"));
    }
    public Map write(MappingFactory factory, boolean initialize) {
        Map<String, Object> m = super.write(factory, initialize);
        factory.put(m, "result", getResult());
        factory.put(m, "message", getMessage());
        factory.put(m, "error", getError());
        factory.put(m, "command", getCommand());
        return m;
    }

    /**
     * Success means the result equals "Ok" exactly, case included. A null result or "OK" counts as
     * not ok, whatever message or error holds.
     */
    public boolean isOk() {
        return "Ok".equals(getResult());
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }
}
