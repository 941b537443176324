/*
 * Holds the string constants shared by the terminal code: command names, six-digit transaction
 * status codes, card brand names, void variants, transaction types, numeric mode and entry-mode
 * codes, field keys, report counter keys, SAF indicator values and signature status codes. As an
 * interface with only fields, every member is implicitly public static final, so it can be
 * referenced directly or inherited by implementing it. Many numeric values repeat across groups:
 * ONLINE, ADD, MANUAL, SAF_INDICATOR_NEW and NEW_TRANSACTIONS are all "0". A bare value therefore
 * only has meaning next to the field or command it belongs to.
 */
package com.selnoto.one.pax;

public interface Tags {

    /**
     * Command names whose values are spelled exactly like the constant names, so MERGE is "MERGE".
     */
    String MERGE = "MERGE";
    String REPORTLOST = "REPORTLOST";
    String REPLACE = "REPLACE";
    String RELOAD = "RELOAD";
    String ACTIVATE = "ACTIVATE";
    String DEACTIVATE = "DEACTIVATE";
    String INQUIRY = "INQUIRY";
    String UNLOAD = "UNLOAD";
    String REDEEM = "REDEEM";

    // Transaction Statuses
    String OK = "000000";
    /**
     * Status codes are six-digit strings and must be compared as strings, not numbers: OK is
     * "000000", DECLINE is "000100", and most errors sit in the 1000xx range. They are not
     * declared in numeric order; BATCH_FAILED "100007" comes after NO_HOST_APP "100024".
     */
    String DECLINE = "000100";
    String TIMEOUT = "100001";
    String ABORTED = "100002";
    String FORMAT_ERROR = "100003";
    String UNSUPPORTED_TRANS = "100004";
    String UNSUPPORTED_EDC = "100005";
    String SEND_ERROR = "100008";
    String RECEIVE_ERROR = "100009";
    String COMM_ERROR = "100010";
    String DUP_TRANSACTION = "100011";
    String GET_VAR_ERROR = "100012";
    String SET_VAR_ERROR = "100013";
    String INVALID_DATA_ENTRY = "100014";
    String CVV_ERROR = "100015";
    String AVS_ERROR = "100016";
    String HALO_EXCEED = "100017";
    String SWIPE_ONLY = "100018";
    String TRACK_INVALID = "100019";
    String CANNOT_ADJUST = "100020";
    String ALREADY_VOIDED = "100021";
    String PINPAD_ERROR = "100022";
    String UNKONWN_ERROR = "100023";
    String NO_HOST_APP = "100024";
    String BATCH_FAILED = "100007";
    /**
     * TERMINAL_ERROR is "199999", which lies outside the 1000xx run used by the other error codes.
     */
    String TERMINAL_ERROR = "199999";
    String UNSUPPORTED_COMMAND = "100027";
    String TAX_EXCEED_AMT = "100028";


    // Card brands
    String UNKNOWN = "UNKNOWN";
    /**
     * UNKNOWN and OTHER are separate brand values, so a brand that is recognised but not listed
     * can be told apart from one that could not be identified.
     */
    String AMEX = "AMEX";
    String VISA = "VISA";
    String MASTERCARD = "MASTERCARD";
    String DISCOVER = "DISCOVER";
    String DINERCLUB = "DINERCLUB";
    String JCB = "JCB";
    String ENROUTE = "ENROUTE";
    String REVOLUTIONCARD = "REVOLUTIONCARD";
    String OTHER = "OTHER";

    /**
     * Each VOID_x value is "VOID " plus the value of the matching constant x. For example,
     * VOID_SALE is "VOID " + SALE, giving "VOID SALE", and VOID_FORCEAUTH is "VOID " + FORCEAUTH,
     * giving "VOID FORCEAUTH".
     */
    String VOID = "VOID";
    String VOID_SALE = "VOID SALE";
    String VOID_AUTH = "VOID AUTH";
    String VOID_RETURN = "VOID RETURN";
    String VOID_POSTAUTH = "VOID POSTAUTH";
    String VOID_FORCEAUTH = "VOID FORCEAUTH";
    String VOID_WITHDRAWAL = "VOID WITHDRAWAL";

    // Transaction Types
    String LOYALTY = "LOYALTY";
    String DEBIT = "DEBIT";
    String CREDIT = "CREDIT";
    String CHECK = "CHECK";
    String GIFT = "GIFT";
    String SALE = "SALE";
    String RETURN = "RETURN";
    String WITHDRAWAL = "WITHDRAWAL";

    String REVERSAL = "REVERSAL";
    String POSTAUTH = "POSTAUTH";
    /**
     * These two values contain a space, while FORCEAUTH further down has none.
     */
    String FORCED_ISSUE = "FORCED ISSUE";
    String FORCED_ADD = "FORCED ADD";



    String INIT = "INIT";
    String AUTH = "AUTH";
    String REBOOT = "REBOOT";
    String GETSIGNATURE = "GETSIGNATURE";
    String INPUTACCOUNT = "INPUTACCOUNT";
    /**
     * Mode codes are the single digits "0" to "3", and they share those values with ADD, UPDATE,
     * DELETE and the entry-mode constants.
     */
    String ONLINE = "0";
    String OFFLINE = "1";
    String OFFLINE_TILL_BATCH = "2";
    String ON_DEMAND_AUTO = "3";

    // Fields
    String AID = "AID";
    String APPLAB = "APPLAB";
    String TC = "TC";
    String EDC_TYPE = "EDCType";
    String NAME_ON_CARD = "PLNameOnCard";

    String BATCHCLOSE = "BATCHCLOSE";
    String FORCEBATCHCLOSE = "FORCEBATCHCLOSE";
    String VERIFY = "VERIFY";
    String STATUS_CHECK = "STATUS_CHECK";

    /**
     * Declared in the order UPDATE "1", ADD "0", DELETE "2", not in ascending order of value.
     */
    String UPDATE = "1";
    String ADD = "0";
    String DELETE = "2";
    String RESET = "RESET";
    String ALL = "ALL";

    String SETUP = "SETUP";

    String REACTIVATE = "REACTIVATE";
    String CASHOUT = "CASHOUT";
    String RENEW = "RENEW";
    /**
     * Report total keys use camel-case values that come in Amount/Count pairs for each tender and
     * transaction type.
     */
    String DEBIT_SALE_AMOUNT = "DebitSaleAmount";
    String DEBIT_SALE_COUNT = "DebitSaleCount";
    String DEBIT_RETURN_AMOUNT = "DebitReturnAmount";
    String DEBIT_RETURN_COUNT = "DebitReturnCount";
    String CREDIT_SALE_AMOUNT = "CreditSaleAmount";
    String CREDIT_SALE_COUNT = "CreditSaleCount";
    String CREDIT_RETURN_AMOUNT = "CreditReturnAmount";
    String CREDIT_RETURN_COUNT = "CreditReturnCount";
    String CASH_SALE_AMOUNT = "CashSaleAmount";
    String CASH_SALE_COUNT = "CashSaleCount";
    String CASH_BACK_AMOUNT = "CashBackAmout";
    String ISSUE = "ISSUE";
    /**
     * Entry modes by value are MANUAL 0, SWIPE 1, CONTACTLESS 2, SCANNER 3, CHIP 4 and
     * CHIP_FALLBACK_SWIPE 5; the declaration order differs from this value order.
     */
    String MANUAL = "0";
    String SWIPE = "1";
    String CHIP = "4";
    String CHIP_FALLBACK_SWIPE = "5";
    String CONTACTLESS = "2";
    String SCANNER = "3";
    String CAPTURE = "CAPTURE";
    String CLEARMESSAGE = "CLEARMESSAGE";
    String SETSAFPARAMETERS = "SETSAFPARAMETERS";
    String SAFUPLOAD = "SAFUPLOAD";
    String SAFSUMMARYREPORT = "SAFSUMMARYREPORT";
    String DELETESAFFILE = "DELETESAFFILE";
    String SHOWITEM = "SHOWITEM";
    String CHECK_SALE_COUNT = "CheckSaleCount";
    String CHECK_SALE_AMOUNT = "CheckSaleAmount";
    String CHECK_ADJUST_COUNT = "CheckAdjustCount";
    String CHECK_ADJUST_AMOUNT = "CheckAdjustAmount";
    String GIFT_ISSUE_COUNT = "GiftIssueCount";
    String GIFT_ISSIE_AMOUNT = "GiftIssueAmount";
    String GIFT_ACTIVATE_COUNT = "GiftActivateCount";
    String GIFT_ACTIVATE_AMOUNT = "GiftActivateAmount";
    String GIFT_RELOAD_COUNT = "GiftReloadCount";
    String GIFT_RELOAD_AMOUNT = "GiftReloadAmount";
    String GIFT_ADJUST_COUNT = "GiftAdjustCount";
    String GIFT_ADJUST_AMOUNT = "GiftAdjustAmount";
    String GIFT_DEACTIVATE_COUNT = "GiftDeactivateCount";
    String GIFT_DEACTIVATE_AMOUNT = "GiftDeactivateAmount";
    String GIFT_SALE_COUNT = "GiftSaleCount";
    String GIFT_SALE_AMOUNT = "GiftSaleAmount";
    String GIFT_RETURN_COUNT = "GiftReturnCount";
    String GIFT_RETURN_AMOUNT = "GiftReturnAmount";
    String GIFT_AUTH_COUNT = "GiftAuthCount";
    String GIFT_AUTH_AMOUNT = "GiftAuthAmount";
    String GIFT_POST_AUTH_COUNT = "GiftPostAuthCount";
    String GIFT_POST_AUTH_AMOUNT = "GiftPostAuthAmount";
    String GIFT_FORCED_COUNT = "GiftForcedCount";
    String GIFT_FORCED_AMOUNT = "GiftForcedAmount";
    String GIFT_CASH_OUT_COUNT = "GiftCashoutCount";
    String GIFT_CASH_OUT_AMOUNT = "GiftCashoutAmount";
    String CASH_RETURN_COUNT = "CashReturnCount";
    String CASH_RETURN_AMOUNT = "CashReturnAmount";
    String CREDIT_AUTH_COUNT = "CreditAuthCount";
    String CREDIT_AUTH_AMOUNT = "CreditAuthAmount";
    String CREDIT_POST_AUTH_COUNT = "CreditPostAuthCount";
    String CREDIT_POST_AUTH_AMOUNT = "CreditPostAuthAmount";
    String CREDIT_FORCED_COUNT = "CreditForcedCount";
    String CREDIT_FORCED_AMOUNT = "CreditForcedAmount";
    String EBT_SALE_COUNT = "EBTSaleCount";
    String EBT_SALE_AMOUNT = "EBTSaleAmount";
    String EBT_RETURN_COUNT = "EBTReturnCount";
    String EBT_RETURN_AMOUNT = "EBTReturnAmount";
    String EBT_WITHDRAWAL_COUNT = "EBTWithdrawalCount";
    String EBT_WITHDRAWAL_AMOUNT = "EBTWithdrawalAmount";
    String LOYALTY_ISSUE_COUNT = "LoyaltyIssueCount";
    String LOYALTY_AXCTIVATE_AMOUNT = "LoyaltyActivateAmount";
    String LOYALTY_ACTIVATE_COUNT = "LoyaltyActivateCount";
    String LOYALTY_RELOAD_AMOUNT = "LoyaltyReloadAmount";
    String LOYALTY_ISSUE_AMOUNT = "LoyaltyIssueAmount";
    String LOYALTY_RELOAD_COUNT = "LoyaltyReloadCount";
    String LOYALTY_REDEEEM_COUNT = "LoyaltyRedeemCount";
    String LOYALTY_REDEEM_AMOUNT = "LoyaltyRedeemAmount";
    String LOYALTY_DEACTIVATE_AMOUNT = "LoyaltyDeactivateAmount";
    String LOYALTY_DEACTIVATE_COUNT = "LoyaltyDectivateCount";
    String LOYALTY_RETURN_COUNT = "LoyaltyReturnCount";
    String LOYALTY_FORCED_AMOUNT = "LoyaltyForcedAmount";
    String LOYALTY_FORCED_COUNT = "LoyaltyForcedCount";
    String LOYALTY_RETURN_AMOUNT = "LoyaltyReturnAmount";

    /**
     * Report names whose values are spelled exactly like the constant names.
     */
    String HOSTREPORT = "HOSTREPORT";
    String LOCALTOTALREPORT = "LOCALTOTALREPORT";

    String LOCALFAILEDREPORT = "LOCALFAILEDREPORT";
    String LOCALDETAILREPORT= "LOCALDETAILREPORT";
    String HISTORYREPORT= "HISTORYREPORT";

    // Indicator Values (SAF)
    String SAF_INDICATOR_NEW = "0";
    String SAF_INDICATOR_FAILED = "1";
    String SAF_INDICATOR_ALL = "2";
    String NEW_TRANSACTIONS = "0";
    String FAILED_TRANSACTIONS = "1";
    String ALL_TRANSACTIONS = "2";

    String ADJUST = "ADJUST";
    String FORCEAUTH = "FORCEAUTH";
    String REPEATSALE = "REPEATSALE";
    String TOKENIZE = "TOKENIZE";

    String CARD_ENTRY_MODE = "PLEntryMode";
    String SIGN_STATUS_NUM = "SignStatusNum";
    String TIP_AMOUNT = "TipAmount";
    /**
     * Signature status values by number are 1 captured locally, 2 aborted, 3 timeout, 4 not
     * applicable, 5 uploaded and 6 upload failed; they are declared out of numeric order.
     */
    String SIGN_STATUS_CAPTURED_LOCALLY = "1";
    String SIGN_STATUS_SUCCESSFUL_UPLOAD = "5";
    String SIGN_STATUS_UPLOAD_FAILED = "6";
    String SIGN_STATUS_ABORTED = "2";
    String SIGN_STATUS_TIMEOUT = "3";
    String SIGN_STATUS_NA = "4";

    /**
     * PLEASE_SETTLE "100025" belongs to the 1000xx status code range, although it is declared here
     * rather than with the other status codes.
     */
    String PLEASE_SETTLE = "100025";
    String CAPTUREALL = "CAPTUREALL";

}
