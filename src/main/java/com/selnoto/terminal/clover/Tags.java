/*
 * Groups the string constants the Clover terminal code shares: transaction type names, keys for
 * reading card transaction data, and the values expected for entry type, card brand and card kind.
 */
package com.selnoto.terminal.clover;

public interface Tags {

    //Clover transaction types
    String SALE = "Sale";
    String AUTH = "Auth";
    String VOID = "Void";
    String REDEEM = "Redeem";
    String LOYALTY = "Loyalty";
    String CAPTURE = "Capture";
    String ACTIVATE = "Activate";
    String DEACTIVATE = "Deactivate";
    String INQUIRE = "Inquire";
    String RELOAD = "Reload";
    String CHECK = "Check";
    String GIFT = "Gift";
    String EBT = "EBT";
    /**
     * From here the values switch to lower camelCase like the keys below, unlike the capitalized
     * type names above.
     */
    String RESPONSE = "response";
    String AMOUNT = "amount";
    String TIP_AMOUNT = "tipAmount";
    String ID = "id";

    //Clover cardTransaction types
    String TRANSACTION_NO = "transactionNo";
    String ENTRY_TYPE = "entryType";
    String CARDHOLDER_NAME = "cardholderName";
    String FIRST_6 = "first6";
    String LAST_4 = "last4";
    String CARD_TYPE = "cardType";
    String AUTH_CODE = "authCode";

    String TIP_ADJUST = "TipAdjust";
    String SETTLE = "Settle";
    String RETURN = "Return";
    String REISSUE = "Reissue";

    /**
     * Entry type values are upper case with underscores, and SWIPE and CHIP hold values that
     * differ from their constant names, so code must compare against the value.
     */
    String MANUAL = "MANUAL";
    String SWIPE = "SWIPED";
    String CHIP = "EMV_CONTACT";
    String CHIP_CONTACTLESS = "EMV_CONTACTLESS";
    String CONTACTLESS = "CONTACTLESS";

    /**
     * MASTERCARD holds the short value MC rather than its full name.
     */
    String MASTERCARD = "MC";
    String VISA = "VISA";
    String AMEX = "AMEX";
    String DISCOVER = "DISCOVER";
    String JCB = "JCB";
    String DINERSCLUB = "DINERS_CLUB";

    String DEBIT = "Debit";
    String CREDIT = "Credit";
    String OTHER = "OTHER";

    String END_BALANCE = "endBalance";
    String ENROUTE = "ENROUTE";

    String EXTRA_AID = "applicationIdentifier";
    String EXTRA_APPLAB = "applicationLabel";
}
