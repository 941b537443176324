/*
 * Holds the outcome of an operation: an error flag, an optional numeric code, a message, an
 * optional Mappable payload and an optional exception. read and write move these fields to and
 * from a map through a MappingFactory, under the keys "error", "code", "message", "status" and
 * "exception". The exception crosses only as its message text, so read rebuilds it as a plain
 * Exception. getMessage falls back to the exception when no message is set.
 */
package com.selnoto.util;

import com.selnoto.db.Mappable;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.Map;

public class Status extends MappableAdapter {
    protected boolean error = false;
    protected String message = null;
    protected Mappable status = null;
    protected Exception exception = null;
    protected Integer code;

    public Status() {
    }
    
    /**
     * Takes all five fields of s through copyProperties, so both objects share the same payload
     * and exception references.
     */
    public Status(Status s) {
        this.copyProperties(s);
    }

    public Status(boolean error, String message, Mappable status) {
        this.error = error;
        this.message = message;
        this.status = status;
    }

    public Status(boolean error, int code, String message) {
        this(error, message, null);
        this.code = code;
    }

    public Status(boolean error, int code, String message, Mappable status) {
        this(error, message, status);
        this.code = code;
    }

    public Status(boolean error, String message, Mappable status, Exception exception) {
        this(error, message, status);
        this.exception = exception;
    }

    public Status(boolean error, int code, String message, Mappable status, Exception exception) {
        this(error, code, message, status);
        this.exception = exception;
    }

    @Override
    public void read(MappingFactory f, Map m) throws Exception {
        super.read(f, m);
        this.setError(f.getBoolean(m, "error"));
        this.setCode(f.getInteger(m, "code"));
        this.setMessage(f.getString(m, "message"));
        if(m.get("status") != null) {
            this.setStatus(f.create(Mappable.class, (Map)m.get("status")));
        }

        if(m.get("exception") != null) {
            this.setException(new Exception(f.getString(m, "exception")));
        }
    }

    @Override
    public Map write(MappingFactory f, boolean out) {
        Map m = super.write(f, out);
        f.put(m, "error", this.isError());
        f.put(m, "code", this.getCode());
        f.put(m, "message", this.getMessage());
        if(status != null) {
            m.put("status", status.write(f, out));
        }
        if(exception != null) {
            f.put(m, "exception", exception.getMessage());
        }
        return m;
    }

    /**
     * Copies are shallow: the status and exception objects are shared with s.
     */
    public void copyProperties(Status s) {
        error = s.isError();
        code = s.getCode();
        message = s.getMessage();
        status = s.getStatus();
        exception = s.getException();
    }

    public void reset() {
        error = false;
        code = null;
        message = null;
        status = null;        
        exception = null;
    }


    public boolean isSuccess() {
        return !error;
    }

    public boolean isError() {
        return error;
    }


    public void setError(boolean error) {
        this.error = error;
    }

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    /**
     * Prefers the explicit message. Otherwise it returns the exception's message, or its toString
     * when that message is null (new Exception() yields "java.lang.Exception"). With neither set,
     * it returns null.
     */
    public String getMessage() {
        String ret = message;
        if(ret == null) {
            if(exception == null) {
                ret = null;
            } else {
                if(exception.getMessage() == null) {
                    ret = exception.toString();
                } else {
                    ret = exception.getMessage();
                }
            }
        }
        return ret;
    }


    public void setMessage(String message) {
        this.message = message;
    }

    
    /**
     * Joins parts with a blank line, so "a" then "b" gives "a\n\nb". Only the stored field is
     * checked, so a message that getMessage derives from the exception is not kept in front.
     */
    public void appendMessage(String message) {
        if (this.message != null && !this.message.isEmpty()) {
            this.message = this.message + "\n\n" + message;
        } else {
            this.message = message;
        }
    }

    public Mappable getStatus() {
        return status;
    }

    public void setStatus(Mappable status) {
        this.status = status;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }
}
