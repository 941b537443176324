/*
 * A contract for adding, redeeming and cancelling loyalty points. Each call takes a Hashtable and
 * a Vector of messages and returns a Vector. It also defines six int constants numbered 0 to 5.
 */
package com.selnoto.host;

import java.util.Hashtable;
import java.util.Vector;

public interface LoyaltyHandler {
    static final int REFERENCE = 0;
    static final int NUMBER = 1;
    static final int SECURITY_CODE = 2;
    static final int AMOUNT = 3;
    static final int MERCHANT = 4;
    static final int PASSWORD = 5;
    
    public Vector addPoints(Hashtable h, Vector messages);
    public Vector redeemPoints(Hashtable h, Vector messages);
    public Vector cancelPoints(Hashtable h, Vector messages);

}
