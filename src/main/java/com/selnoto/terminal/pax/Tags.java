/*
 * Shared string constants for the PAX terminal code: mode flags, result codes, edit flags,
 * transaction and card type names, entry modes, signature states and keys for report totals and
 * other fields. Interface fields are implicitly public, static and final, so classes read them as
 * Tags.X or by implementing the interface. Many values repeat across groups, such as "0", "1" and
 * "2", so a value only has meaning next to the field it came from; compare with equals, not ==.
 */
package com.selnoto.terminal.pax;

public interface Tags {
    
    /**
     * These mode digits are reused by the edit flags, SAF query indicators and entry modes below,
     * so a raw digit alone cannot show which group it belongs to.
     */
    String ONLINE = "0";
    String OFFLINE = "1";
    String OFFLINE_TILL_BATCH = "2";
    String ON_DEMAND_AUTO = "3";
    
    /**
     * Six-digit result codes: OK and the outcomes further down start with "000", while every code
     * here named as an error starts with "1", up to TERMINAL_ERROR at "199999".
     */
    String OK = "000000";
    String TIMEOUT = "100001";
    String PINPAD_ERROR = "100022";
    String COMM_ERROR = "100010";
    String ABORTED = "100002";
    String ALREADY_VOIDED =  "100021";
    String TERMINAL_ERROR = "199999";
    String FORMAT_ERROR = "100003";
    String UNSUPPORTED_TRANS = "100004";
    String UNSUPPORTED_COMMAND = "100027";
    String UNSUPPORTED_EDC = "100005";
    String RECEIVE_ERROR = "100009";
    String SEND_ERROR = "100008";
    String BATCH_FAILED = "100007";
    String DUP_TRANSACTION = "100011";
    String GET_VAR_ERROR = "100012";
    String SET_VAR_ERROR = "100013";
    String INVALID_DATA_ENTRY = "100014";
    String CVV_ERROR = "100015";
    String AVS_ERROR = "100016";
    String HALO_EXCEED  = "100017";
    String SWIPE_ONLY = "100018";
    String CANNOT_ADJUST = "100020";
    String NO_HOST_APP = "100024";
    String UNKONWN_ERROR = "100023";
    String TAX_EXCEED_AMT = "100028";
    String PLEASE_SETTLE = "100025";
    
    /**
     * These outcomes share the "000" prefix with OK but are distinct values, so a test that
     * compares only against OK treats a decline, an offline or partial approval and OUT_OF_BALANCE
     * alike as not OK.
     */
    String DECLINE = "000100";
    String APPROVED_OFFLINE = "000001";
    String PARTIALLY_APPROVED = "000002";
    String OUT_OF_BALANCE = "000300";
    
    /**
     * EDC_TYPE is a key name and ALL a value, while TRACK_INVALID follows the "1000" error-code
     * pattern of the result codes above.
     */
    String EDC_TYPE = "EDCType";
    String ALL = "ALL";
    String TRACK_INVALID = "100019";
    
    /**
     * Edit-action flags; ADD is "0", not "1", so the digits do not follow declaration order.
     */
    String UPDATE = "1";
    String ADD = "0";
    String DELETE = "2";
    
    //Transaction Type
    String AUTH = "AUTH";
    /**
     * Multi-word transaction types from AUTH onward are joined with no separator, e.g.
     * INCREMENTALAUTH and CAPTUREALL, unlike the void names below.
     */
    String SALE = "SALE";
    String SETUP = "SETUP";
    String RETURN = "RETURN";
    String VOID = "VOID";
    String POSTAUTH = "POSTAUTH";
    String VERIFY = "VERIFY";
    String INIT = "INIT";
    String REACTIVATE = "REACTIVATE";
    String INCREMENTALAUTH = "INCREMENTALAUTH";
    String FORCEAUTH = "FORCEAUTH";
    String CAPTURE = "CAPTURE";
    String CAPTUREALL = "CAPTUREALL";
    String REPEATSALE = "REPEATSALE";
    String ACTIVATE = "ACTIVATE";
    String REVERSAL = "REVERSAL";
    String REBOOT = "REBOOT";
    String SHOWMESSAGE = "SHOWMESSAGE";
    String CLEARMESSAGE = "CLEARMESSAGE";
    String SAFUPLOAD = "SAFUPLOAD";
    String SHOWITEM = "SHOWITEM";
    String TOKENIZE = "TOKENIZE";
    String CASHOUT = "CASHOUT";
    String CHECK = "CHECK";
    String MERGE = "MERGE";
    
    /**
     * Each void name is "VOID " plus a base type with one space, so VOID_SALE equals "VOID " +
     * SALE; joining with an underscore instead would not match.
     */
    String VOID_AUTH = "VOID AUTH";
    String VOID_SALE = "VOID SALE";
    String VOID_POSTAUTH = "VOID POSTAUTH";
    String VOID_FORCEAUTH = "VOID FORCEAUTH";
    String VOID_RETURN = "VOID RETURN";

    //Gift transactions
    String GIFT="GIFT";
    /**
     * Gift names mix styles: STATUS_CHECK keeps its underscore, while VOID_WITHDRAWAL, FORCED_ADD
     * and FORCED_ISSUE hold a space, so a constant's name is not always its string.
     */
    String INQUIRY="INQUIRY";
    String ENROUTE="ENROUTE";
    String REPLACE="REPLACE";
    String STATUS_CHECK="STATUS_CHECK";
    String VOID_WITHDRAWAL = "VOID WITHDRAWAL";
    String WITHDRAWAL="WITHDRAWAL";
    String FORCED_ADD = "FORCED ADD";
    String ADJUST = "ADJUST";
    String DEACTIVATE = "DEACTIVATE";
    String RENEW = "RENEW";
    String RELOAD = "RELOAD";
    String FORCED_ISSUE = "FORCED ISSUE";
    String UNLOAD = "UNLOAD";
    String RESET = "RESET";
    String ISSUE = "ISSUE";
    String REDEEM = "REDEEM";
    String HISTORYREPORT = "HISTORYREPORT";
    String REPORTLOST = "REPORTLOST";
    
    //Host Transactions
    String HOSTREPORT = "HOSTREPORT";
    //Batch Close
    String BATCHCLOSE = "BATCHCLOSE";
    String FORCEBATCHCLOSE = "FORCEBATCHCLOSE";
    String LOCALDETAILREPORT = "LOCALDETAILREPORT";
    String LOCALTOTALREPORT = "LOCALTOTALREPORT";
    
    //SAFTransaction Type
    String INPUTACCOUNT = "INPUTACCOUNT";
    /**
     * Besides SAF operations, this group holds signature, image and application entries such as
     * GETSIGNATURE, DELETEIMAGE, AID and APPLAB.
     */
    String SETSAFPARAMETERS = "SETSAFPARAMETERS";
    String GETSIGNATURE = "GETSIGNATURE";
    String DELETEIMAGE = "DELETEIMAGE";
    String SAFSUMMARYREPORT = "SAFSUMMARYREPORT";
    String DELETESAFFILE = "DELETESAFFILE";
    String AID = "AID";
    String APPLAB = "APPLAB";
    
    //Card Type    
    String UNKNOWN = "UNKNOWN";
    String CREDIT = "CREDIT";
    String DEBIT = "DEBIT";
    String LOYALTY = "LOYALTY";
    
    //SAF Query Indicator
    String SAF_INDICATOR_NEW = "0";
    /**
     * ALL_TRANSACTIONS, FAILED_TRANSACTIONS and NEW_TRANSACTIONS repeat "2", "1" and "0", so
     * either name set yields equal values.
     */
    String SAF_INDICATOR_FAILED = "1";
    String SAF_INDICATOR_ALL = "2";
    String ALL_TRANSACTIONS = "2";
    String FAILED_TRANSACTIONS = "1";
    String NEW_TRANSACTIONS = "0";
    
    /**
     * SCANNER is "3", the digit the entry modes below leave out and also the value of
     * ON_DEMAND_AUTO; DISCOVER is absent from the brand list.
     */
    String SCANNER = "3";
    String DISCOVER = "DISCOVER";
    
    
    //Revolution Card
    String REVOLUTIONCARD = "REVOLUTIONCARD";
    /**
     * SIGN_STATUS_NUM is a mixed-case key, unlike the upper-case operation names around it.
     */
    String UPDATERESOURCE = "UPDATERESOURCE";
    String SIGN_STATUS_NUM = "SignStatusNum";
    
    //SignatureStatus
    String SIGN_STATUS_CAPTURED_LOCALLY = "1";
    /**
     * Signature status codes run "1" through "6", with no "0".
     */
    String SIGN_STATUS_ABORTED = "2";
    String SIGN_STATUS_TIMEOUT= "3";
    String SIGN_STATUS_NA = "4";
    String SIGN_STATUS_SUCCESSFUL_UPLOAD = "5";
    String SIGN_STATUS_UPLOAD_FAILED = "6";
    
    //Card EntryMode
    String MANUAL = "0";
    /**
     * Entry mode codes skip "3", so a range check from "0" to "5" would accept a value not named
     * here.
     */
    String SWIPE = "1";
    String CONTACTLESS = "2";
    String CHIP = "4";
    String CHIP_FALLBACK_SWIPE = "5";
    
    //CardBrands
    String VISA = "VISA";
    String MASTERCARD = "MASTERCARD";
    String AMEX = "AMEX";
    String JCB = "JCB";
    String DINERCLUB = "DINERCLUB";
    String OTHER = "OTHER";
    
    /**
     * Report total keys come mostly as Amount and Count pairs per card kind and action, e.g.
     * CashSaleAmount and CashSaleCount; readers match the string value, which does not always
     * spell the constant name, as with CASH_BACK_AMOUNT.
     */
    String CASH_BACK_AMOUNT = "CashBackAmout";
    String CASH_RETURN_AMOUNT = "CashReturnAmount";
    String CASH_SALE_AMOUNT = "CashSaleAmount";
    String CASH_RETURN_COUNT = "CashReturnCount";
    String CASH_SALE_COUNT = "CashSaleCount";
    String CREDIT_SALE_AMOUNT = "CreditSaleAmount";
    String CREDIT_SALE_COUNT = "CreditSaleCount";
    String CREDIT_POST_AUTH_AMOUNT = "CreditPostAuthAmount";
    String CREDIT_POST_AUTH_COUNT = "CreditPostAuthCount";
    String CREDIT_RETURN_AMOUNT = "CreditReturnAmount";
    String CREDIT_RETURN_COUNT = "CreditReturnCount";
    String CHECK_SALE_COUNT = "CheckSaleCount";
    String CHECK_ADJUST_AMOUNT = "CheckAdjustAmount";
    String CHECK_ADJUST_COUNT = "CheckAdjustCount";
    String CHECK_SALE_AMOUNT = "CheckSaleAmount";
    
    //Gift Card
    String GIFT_CASH_OUT_AMOUNT = "GiftCashoutAmount";
    /**
     * Gift totals form eleven Amount and Count pairs, one per gift action.
     */
    String GIFT_CASH_OUT_COUNT = "GiftCashoutCount";
    String GIFT_SALE_AMOUNT = "GiftSaleAmount";
    String GIFT_SALE_COUNT = "GiftSaleCount";
    String GIFT_AUTH_AMOUNT = "GiftAuthAmount";
    String GIFT_AUTH_COUNT = "GiftAuthCount";
    String GIFT_POST_AUTH_AMOUNT = "GiftPostAuthAmount";
    String GIFT_POST_AUTH_COUNT = "GiftPostAuthCount";
    String GIFT_FORCED_COUNT = "GiftForcedCount";
    String GIFT_FORCED_AMOUNT = "GiftForcedAmount";
    String GIFT_RETURN_AMOUNT = "GiftReturnAmount";
    String GIFT_RETURN_COUNT = "GiftReturnCount";
    String GIFT_ISSIE_AMOUNT = "GiftIssueAmount";
    String GIFT_ISSUE_COUNT = "GiftIssueCount";
    String GIFT_RELOAD_COUNT = "GiftReloadCount";
    String GIFT_RELOAD_AMOUNT = "GiftReloadAmount";
    String GIFT_ACTIVATE_AMOUNT = "GiftActivateAmount";
    String GIFT_ACTIVATE_COUNT = "GiftActivateCount";
    String GIFT_ADJUST_AMOUNT = "GiftAdjustAmount";
    String GIFT_ADJUST_COUNT = "GiftAdjustCount";
    String GIFT_DEACTIVATE_AMOUNT = "GiftDeactivateAmount";
    String GIFT_DEACTIVATE_COUNT = "GiftDeactivateCount";
    
    //Loyalty Card
    String LOYALTY_RETURN_AMOUNT = "LoyaltyReturnAmount";
    /**
     * Loyalty keys are declared out of pair order, so an Amount and its Count can sit apart, as
     * with issue.
     */
    String LOYALTY_RETURN_COUNT = "LoyaltyReturnCount";
    String LOYALTY_ISSUE_COUNT = "LoyaltyIssueCount";
    String LOYALTY_RELOAD_COUNT = "LoyaltyReloadCount";
    String LOYALTY_RELOAD_AMOUNT = "LoyaltyReloadAmount";
    String LOYALTY_AXCTIVATE_AMOUNT = "LoyaltyActivateAmount";
    String LOYALTY_ACTIVATE_COUNT = "LoyaltyActivateCount";
    String LOYALTY_DEACTIVATE_AMOUNT = "LoyaltyDeactivateAmount";
    String LOYALTY_DEACTIVATE_COUNT = "LoyaltyDectivateCount";
    String LOYALTY_ISSUE_AMOUNT = "LoyaltyIssueAmount";
    String LOYALTY_REDEEEM_COUNT = "LoyaltyRedeemCount";
    String LOYALTY_REDEEM_AMOUNT = "LoyaltyRedeemAmount";
    String LOYALTY_FORCED_AMOUNT = "LoyaltyForcedAmount";
    String LOYALTY_FORCED_COUNT = "LoyaltyForcedCount";
    
    //EBT
    String EBT_RETURN_AMOUNT = "EBTReturnAmount";
    String EBT_RETURN_COUNT = "EBTReturnCount";
    String EBT_WITHDRAWAL_AMOUNT = "EBTWithdrawalAmount";
    String EBT_WITHDRAWAL_COUNT = "EBTWithdrawalCount";
    String EBT_SALE_AMOUNT = "EBTSaleAmount";
    String EBT_SALE_COUNT = "EBTSaleCount";
    
    //Debit
    String DEBIT_RETURN_AMOUNT = "DebitReturnAmount";
    /**
     * Despite the heading, this group also holds the credit auth and credit forced keys.
     */
    String DEBIT_RETURN_COUNT = "DebitReturnCount";
    String DEBIT_SALE_AMOUNT = "DebitSaleAmount";
    String DEBIT_SALE_COUNT = "DebitSaleCount";
    String CREDIT_AUTH_AMOUNT = "CreditAuthAmount";
    String CREDIT_AUTH_COUNT = "CreditAuthCount";
    String CREDIT_FORCED_AMOUNT = "CreditForcedAmount";
    String CREDIT_FORCED_COUNT = "CreditForcedCount";
    
    //Failed Transaction Report
    String LOCALFAILEDREPORT = "LOCALFAILEDREPORT";
    
    /**
     * The card entry mode and name-on-card keys carry a "PL" prefix, while TipAmount does not.
     */
    String CARD_ENTRY_MODE = "PLEntryMode";
    String NAME_ON_CARD = "PLNameOnCard";
    String TIP_AMOUNT = "TipAmount";
    
    //Device Type
    String TC = "TC";
    
}
