/*
 * Checked exception that a listener throws to refuse a delete, carrying the vetoer value it was
 * given.
 */
package com.selnoto.db;

public class DeleteVetoException extends Exception {

    protected Serializable vetoer;

    public DeleteVetoException(Serializable vetoer, String msg) {
        super(msg);
        this.vetoer = vetoer;
    }
    
    public Serializable getVetoer(){
        return vetoer;
    }
}
