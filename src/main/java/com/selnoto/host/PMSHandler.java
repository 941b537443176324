package com.selnoto.host;

import java.util.Map;

/**
 * Adds a folio information lookup for a card to the PaymentHandler contract.
 */
public interface PMSHandler extends PaymentHandler {
    PaymentCardDataResponse folioInfo(Signature signature, Map<String, String> terminal, PaymentCardData paymentCardData)
            throws PublicKeyMismatchException;
}
