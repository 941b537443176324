/*
 * Pairs a byte array with a user object. It adds no read or write overrides, so how these two
 * fields are mapped depends wholly on the inherited adapter.
 */
package com.selnoto.touchscreen.ui.digitalpersona;

import com.selnoto.db.MappableAdapter;

public class Fmd extends MappableAdapter {
    protected byte[] fmd;
    protected com.selnoto.touchscreen.User user;

    public Fmd(){
        
    }
    
    /**
     * Keeps the caller's array reference without copying it, so later changes to that array show
     * through getFmd.
     */
    public Fmd(byte[] fmd, com.selnoto.touchscreen.User user){
        this.fmd = fmd;
        this.user = user;
    }
    
    public byte[] getFmd() {
        return fmd;
    }

    public void setFmd(byte[] fmd) {
        this.fmd = fmd;
    }

    public com.selnoto.touchscreen.User getUser() {
        return user;
    }

    public void setUser(com.selnoto.touchscreen.User user) {
        this.user = user;
    }
}
