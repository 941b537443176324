/*
 * Checked exception that carries a message and the object that refused a deletion, which getVetoer
 * returns.
 */
package com.torberix.db;

public class DeleteVetoException extends Exception {
	protected Serializable vetoer = null;
	
	public DeleteVetoException(Serializable vetoer, String message) {
		super(message);
		this.vetoer = vetoer;
	}

	public Serializable getVetoer() {
		return vetoer;
	}
}
