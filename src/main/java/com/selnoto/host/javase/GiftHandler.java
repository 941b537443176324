/*
 * Declares the gift card calls that native code must answer besides the payment calls, all taking
 * and returning strings.
 */
package com.selnoto.host.javase;

import com.codename1.system.NativeInterface;

public interface GiftHandler extends NativeInterface, PaymentHandler {
       
    /**
     * id and dest carry the source and destination card data as JSON.
     */
    public String transferBalance(String signature, String paymentHandler, String id, String dest);
    
    public String addBalance(String signature, String paymentHandler, String id);
    
    public String getBalance(String signature, String paymentHandler, String id);
    
    public String activate(String signature, String paymentHandler, String id);
    
    public String register(String signature, String paymentHandler, String id);
}
