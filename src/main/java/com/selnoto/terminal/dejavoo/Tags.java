/*
 * Holds the string constants used as XML element names and element values for this package's
 * requests and responses. Interface fields are implicitly public static final, so every constant
 * is shared and cannot change at run time. When a constant appears in a MetaData field list, its
 * string value is the exact element name that Message.getRequestXml writes. Renaming a value
 * therefore changes the wire output, while renaming the constant does not.
 */
package com.selnoto.terminal.dejavoo;

public interface Tags {
    
    // General Tags
    String REGISTER_ID = "RegisterId";
    String AUTH_KEY = "AuthKey";
    String PAYMENT_TYPE = "PaymentType";
    String TRANS_TYPE = "TransType";
    
    /**
     * Plain words in this group are listed as values, not as field names, in the request layouts
     * here.
     */
    String SALE = "Sale";
    String CREDIT = "Credit";
    String AUTH = "Auth";
    String CAPTURE = "Capture";
    String RETURN = "Return";
    String FORCE = "Force";
    String VOID = "Void";
    String CLOSE = "Close";
    String REISSUE = "Reissue";
    String REDEEM = "Redeem";
    String INQUIRE = "Inquire";
    String LOYALTY = "Loyalty";
    String ACTIVATE = "Activate";
    String DEACTIVATE = "Deactivate";
    String SETTLE = "Settle";
    String RELOAD = "Reload";
    String TIP_ADJUST = "TipAdjust";
    String DONATION = "Donation";
    
    String CHECK = "Check";
    String DEBIT = "Debit";
    String EBT = "EBT";
    String GIFT = "Gift";
    String SVC = "SVC";
    String CASH_BACK = "CashBack";
    
    String SWIPE = "Swipe";
    String ONE_TIME = "OneTime";
    String RECURRING = "Recurring";
    String TOKEN = "Token";
    
    String ENT_TYPE = "EntType";
    String AMOUNT = "Amount";
    String TIP = "Tip";
    String POINTS = "Points";
    String INV_NUM = "InvNum";
    String REF_ID = "RefId";
    String AUTH_CODE = "AuthCode";
    
    // Rewards related params
    String RWD_BALANCE = "RwdBalance";
    String RWD_ISSUED = "RwdIssued";
    String RWD_POINTS = "RwdPoints";
    String REWARD_CODE = "RewardCode";
    
    String CLERK_ID = "ClerkId";
    String TABLE_NUM = "TableNum";
    String TICKET_NUM = "TicketNum";
    String CARD_DATA = "CardData";
    String TRACK_1 = "Track1";
    String TRACK_2 = "Track2";
    String PRINT_RECEIPT = "PrintReceipt";
    String ENTRY_TYPE = "EntryType";
    String FREQUENCY = "Frequency";
    String TOTAL_AMT = "TotalAmt";
    String MANUAL = "Manual";
    String PAN = "PAN";
    String EXP_DATE = "ExpDate";
    String CVV = "CVV";
    String ZIP = "ZIP";
    String NAME = "Name";
    String EXT_DATA = "ExtData";
    String PARAM = "Param";
    
    String SIG_CAPTURE = "SigCapture";
    String SIGN = "Sign";

    String RESPONSE = "Response";
    String PN_REF = "PNRef";
    /**
     * The value is AcntLast4, not the constant's spelling, and TipAdjust lists it as an optional
     * field.
     */
    String ACCT_LAST_4 = "AcntLast4";
    String RESP_MSG = "RespMSG";
    String EMV_DATA = "EMVData";
    String PROCESS_DATA = "ProcessData";
    String BATCH_NUM = "BatchNum";
    String CARD_TYPE = "CardType";
    String CARD_PRESENT = "CardPresent";
    String AVS = "AVS";
    String ACQ_REF_DATA = "AcqRefData";
    /**
     * The constant is RESPONSE_CODE but the string it holds is ResultCode.
     */
    String RESPONSE_CODE = "ResultCode";
    String MESSAGE = "Message";
    String AMEX = "AMEX";
    String BALANCE = "Balance";
    String CHIP = "CHIP";
    /**
     * This value contains a space, so it would not form a well-formed element name if listed as a
     * field.
     */
    String CHIP_CONTACTLESS = "CHIP Contactless";
    String CONTACTLESS = "Contactless";
    String DINERSCLUB = "DINERSCLUB";
    String DISCOVER = "DISCOVER";
    String DISC = "DISC";
    String EBT_CASH_AVAIL_BALANCE = "EBTCashAvailBalance";
    String EBT_CASH_BEGIN_BALANCE = "EBTCashBeginBalance";
    String EBT_CASH_LEDGER_BALANCE = "EBTCashLedgerBalance";
    String EBT_FS_AVAIL_BALANCE = "EBTFSAvailBalance";
    String EBT_FS_BEGIN_BALANCE = "EBTFSBeginBalance";
    String EBT_FS_LEDGER_BALANCE = "EBTFSLedgerBalance";
    String ENROUTE = "ENROUTE";
    String FEE = "Fee";
    String JCB = "JCB";
    String MASTERCARD = "MASTERCARD";
    String SHFEE = "SHFee";
    String VISA = "VISA";
    String OTHER = "OTHER";
}
