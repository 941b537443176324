/*
 * Contract for identity types: a display label and the suffix used as the string prefix.
 */
package com.selnoto.one.push.id;

public interface IdentityType {
    static final String DEVICE_SUFFIX = "dv";
    
    public String getLabel();
    public String getSuffix();

}
