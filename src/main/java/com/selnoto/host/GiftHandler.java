/*
 * Gift card operations added on top of PaymentHandler: registering, querying, activating and
 * topping up a card, and moving balance from one card to another. Every call takes a signature, a
 * terminal map of string settings and card data, and returns a PaymentCardDataResponse. Only
 * register may also throw IOException.
 */
package com.selnoto.host;

import java.io.IOException;
import java.util.Map;

public interface GiftHandler extends PaymentHandler {
    PaymentCardDataResponse register(Signature signature, Map<String, String> terminal, PaymentCardData paymentCardData)
            throws IOException, PublicKeyMismatchException;

    PaymentCardDataResponse getBalance(Signature signature, Map<String, String> terminal, PaymentCardData paymentCardData)
            throws PublicKeyMismatchException;
    
    PaymentCardDataResponse activate(Signature signature, Map<String, String> terminal, PaymentCardData paymentCardData)
            throws PublicKeyMismatchException;

    PaymentCardDataResponse addBalance(Signature signature, Map<String, String> terminal, PaymentCardData paymentCardData)
            throws PublicKeyMismatchException;

    PaymentCardDataResponse transferBalance(Signature signature, Map<String, String> terminal, PaymentCardData fromCard, PaymentCardData toCard)
            throws PublicKeyMismatchException;
}
