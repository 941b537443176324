/*
 * Defines the fixed string codes used to describe payment transactions. They cover card types,
 * transaction and report types, verification, entry and tender modes, and result statuses, plus
 * numbered field tags for transaction, customer, host, batch, receipt, EMV and terminal data.
 * Every value is a short string of decimal digits or a plain word, and leading zeros are part of
 * it, so values must be compared with equals and not as numbers. Several groups reuse the same
 * digits, so a code only has meaning together with the field or context that carries it.
 */
package com.selnoto.terminal.ingenico.iconnect;

/**
 * Because this is an interface, every field is implicitly public, static and final even where the
 * modifiers are written out. Each one is a compile-time constant that the Java compiler copies
 * into the classes that use it, so a changed value only reaches those classes once they are
 * recompiled.
 */
public interface Tags {   
    
    // Card Types
    public static final String DEBIT = "00";
    /**
     * Card-type codes run from 00 for DEBIT, declared just above, to 10 for CASH, with PAYPAL at
     * 13. They are not declared in numeric order: DISCOVER_CARD is 05 and comes before DINERS_CLUB
     * at 04.
     */
    public static final String VISA = "01";
    public static final String MASTER_CARD = "02";
    public static final String AMEX = "03";
    public static final String DISCOVER_CARD = "05";
    public static final String DINERS_CLUB = "04";
    public static final String JCB = "06";
    public static final String UNION_PAY_CARD = "07";
    public static final String OTHER_CREDIT_CARD = "08";
    public static final String GIFT_CARD = "09";
    public static final String PAYPAL = "13"; 
    public static final String CASH = "10";   

    // transaction types (ISOTransactionType)
    public static final String SALE = "00";
    /**
     * Transaction-type codes reuse the same two-digit space as card types: SALE is 00 like DEBIT,
     * and REFUND is 03 like AMEX. A single switch whose case labels mix constants from both groups
     * will not compile, because duplicate case labels are rejected.
     */
    public static final String REFUND = "03";
    public static final String VOID = "05";
    public static final String FORCE = "04";
    public static final String PRE_AUTH = "01";
    public static final String PRE_AUTH_COMPLETION = "02";
    public static final String AUTH_ONLY = "07";
    public static final String CARD_BALANCE_INQUIRY = "06";
    /**
     * The gift-card transaction codes ISSUANCE 50, REDEMPTION 53, DEACTIVATION 58 and RELOAD 62
     * share the 50 to 63 range with ACTIVATION 51, ADD_TIP 54 and the codes further down from
     * BLOCK_ACTIVATION 52 to BLOCK_REACTIVATION 63.
     */
    public static final String ISSUANCE = "50";
    public static final String REDEMPTION = "53";
    public static final String DEACTIVATION = "58";
    public static final String RELOAD = "62"; 
    /**
     * SETTLEMENT 20, AUTO_SETTLEMENT 21, REPRINT_RECEIPT 22 and TIP_ADJUST 23 form a run that
     * continues with TAB_OPEN 24 through TAB_DELETE 27 below.
     */
    public static final String SETTLEMENT = "20";
    public static final String TIP_ADJUST = "23";
    public static final String REPRINT_RECEIPT = "22"; 
    public static final String AUTO_SETTLEMENT = "21";
    public static final String ACTIVATION = "51";
    public static final String RECALL = "91";
    public static final String ADD_TIP = "54";
    public static final String ACTIVITY_REPORT = "37";
    
    /**
     * EBT_FOOD_STAMP 11 and EBT_CASH_BENEFIT 12 fall between CASH 10 and PAYPAL 13 in the
     * card-type numbering, not in the transaction-type range around them.
     */
    public static final String EBT_FOOD_STAMP = "11";
    public static final String EBT_CASH_BENEFIT = "12";   
    /**
     * These four are three-digit values in the same 5xx range as the batch totals below, laid out
     * as amount and count pairs: deactivation is 534 and 535, reactivation is 536 and 537.
     */
    public static final String GIFT_DEACTIVATION_AMOUNT = "534";
    public static final String GIFT_DEACTIVATION_COUNT = "535";
    public static final String GIFT_REACTIVATION_AMOUNT = "536";
    public static final String GIFT_REACTIVATION_COUNT = "537";

    // report types (ISOReportType)
    public static final String PARAMETERS_REPORT = "34";
    /**
     * Report-type codes span 30 to 44. SUMMARY_REPORT is 31 and DETAILED_REPORT is 30, so the
     * report numbering overlaps both status codes and transaction codes.
     */
    public static final String EMV_LAST_TRANS_REPORT = "32";
    public static final String OPEN_PRE_AUTH_REPORT = "35";
    public static final String SUMMARY_REPORT = "31";
    public static final String DETAILED_REPORT = "30";
    public static final String SAF_BATCH_COUNT_REPORT = "44";
    public static final String RECENT_ERROR_REPORT = "36";  
    public static final String EMV_KEY_DATE_REPORT = "43";
    public static final String EMV_STATISTIC_REPORT = "40";
    public static final String EMV_PARAMETER_REPORT = "39";
    public static final String EMV_PUBLIC_KEY_REPORT = "41";
    public static final String CLERK_SUMMARY_REPORT = "33";
    public static final String CLERK_ID_LIST = "38";
    public static final String TERMINAL_INFO_REPORT = "42";
    /**
     * This holds 30, the same string as DETAILED_REPORT, so an equals test cannot tell the two
     * apart; only the surrounding context can.
     */
    public static final String INVALID_ECR_PARAMETER = "30"; 
    /**
     * From here to TAB_DELETE the values sit in the 50 to 63 gift range and the 24 to 27 run that
     * follows TIP_ADJUST 23, not in the 30 to 44 report range.
     */
    public static final String BLOCK_ACTIVATION = "52";
    public static final String FORCE_ISSUANCE = "55";
    public static final String FORCE_ACTIVATION = "56";
    public static final String FORCE_REDEMPTION = "57";
    public static final String REACTIVATION = "60";
    public static final String ZERO_GIFT_CARD_BALANCE = "61";
    public static final String BLOCK_DEACTIVATION = "59";
    public static final String BLOCK_REACTIVATION = "63";
    /**
     * SAF holds 44, the same value as SAF_BATCH_COUNT_REPORT.
     */
    public static final String SAF = "44";
    public static final String TAB_OPEN = "24";
    public static final String TAB_CLOSE = "25";
    public static final String TAB_FORCE = "26";
    public static final String TAB_DELETE = "27";
    
    //iConnect
    public static final String NO_VERIFICATION = "0";
    /**
     * Verification codes are single digits from 0 to 3, with NO_VERIFICATION declared just above
     * as 0, so the same "1" or "2" also appears as an input type and a tender type below.
     */
    public static final String VERIFIED_BY_PIN = "1";
    public static final String SIGNATURE_REQUIRED = "2";
    public static final String PIN_AND_SIGNATURE = "3";
    // Tags for Input type
    public static final String INSERT = "1";
    public static final String TAP = "2";
    public static final String MANUAL_ENTRY = "3";
    public static final String CHIP_FALLBACK_TO_SWIPE = "4";
    public static final String CHIP_FALLBACK_TO_MANUAL = "5";
    public static final String CARD_NOT_PRESENT_MANUAL = "6";
    
    // Tender Types
    public static final String TENDER_ALL_CARD_TYPES = "0";
    /**
     * Tender codes are 0 for all card types, declared just above, then 1 to 4, with CASH at 7.
     * These are single digits, unlike the two-digit card types, so TENDER_DEBIT "1" never equals
     * DEBIT "00".
     */
    public static final String TENDER_DEBIT = "1";
    public static final String TENDER_CREDIT = "2";
    public static final String TENDER_GIFT = "3";
    public static final String TENDER_EBT = "4";
    public static final String TENDER_CASH = "7";
    
    // Various MAG Card Entry modes
    public static final String MAGNETIC_STRIPE = "0";
    /**
     * MAGNETIC_STRIPE and CNP_CARD_NOT_PRESENT are both "0". Which one is meant depends only on
     * the field that carries the value.
     */
    public static final String CNP_CARD_NOT_PRESENT = "0";
    public static final String CNP_PHONE_ORDER = "1";
    public static final String CNP_MAIL_ORDER = "2";
    public static final String CNP_E_COMMERCE = "3";
    
    // tags 
    public static final String TRANSACTION_RECORD = "900";
    public static final String ACTIVITY_DATA_EFFECTED = "937";
    public static final String ACTIVITY_EVENT = "936";
    public static final String TICKET_NUMBER = "115";
    public static final String TRANSACTION_SEQ_NO = "113";
    public static final String CUSTOMER_NUMBER = "307";
    public static final String CUSTOMER_REF_NUMBER = "315";
    public static final String INVOICE_NUMBER = "110";
    public static final String TANSACTION_TYPE = "100";
    public static final String TANSACTION_STATUS = "101";
    public static final String TANSACTION_TIME = "103";    
    public static final String TANSACTION_DATE = "102";
    public static final String TANSACTION_AMOUNT = "104";
    /**
     * ORIG_TRANSACTION_AMOUNT 127 is TANSACTION_AMOUNT 104 plus 23. The same offset links each
     * ORIG_ amount tag further down to its current tag, for example TIP_AMOUNT 105 and
     * ORIG_TIP_AMOUNT 128.
     */
    public static final String ORIG_TRANSACTION_AMOUNT = "127";    
    public static final String TCP_NO_CVM = "836";
        
    public static final String MID = "602";
    public static final String TERMINAL_ID = "601";
    public static final String MERCH_CURRENCY_ALPHA_CODE = "603";
    public static final String REF_CURRENCY_CONVERSION = "811";
    public static final String MERCHANT_IDENTIFIER = "808";
    
    /**
     * MAGAVN 833 and EMVAVN 834 are separate tags from APP_VERSION_EMVAVN_SINGLE 815 and
     * EMVAVN_840.
     */
    public static final String MAGAVN = "833";
    public static final String EMVAVN = "834";
    /**
     * The tag pairs 930 with 931 and 932 with 933 name a label and its value side by side. A row
     * carries one of each.
     */
    public static final String EMV_DATA_TAG = "930";
    public static final String EMV_DATA_VALUE = "931";
    public static final String REPORT_TAG_LABEL = "932";
    public static final String REPORT_TAG_VALUE = "933";
    public static final String MSTRIPE = "839";
    public static final String TOS = "842";
    public static final String RRL = "843"; 
    
    public static final String RID = "844";
    
    public static final String PO_NUMBER = "111";
    public static final String REF_NUMBER = "112";
    public static final String TOTAL_NUMBER_OF_RECORDS = "938";
   
    
    public static final String EMV_KEY_DATE = "848";
    public static final String SAF_BATCH_COUNT = "849";
    /**
     * ECR tags keep a leading zero: ECR_TENDER_TYPE is "002", and as a string it does not equal
     * the tender value "2" or any two-digit code.
     */
    public static final String ECR_TENDER_TYPE = "002";
    public static final String ECR_INVOICE_NUM = "004"; 
    public static final String ECR_ORIG_REF_NUM = "006"; 
    
    /**
     * AMOUNT_DUE sits among the host-reply 4xx tags, while AMOUNT_DUE_PAYMENT_TYPE sits among the
     * 3xx customer tags.
     */
    public static final String AMOUNT_DUE = "405";
    public static final String AMOUNT_DUE_PAYMENT_TYPE = "314";
    
    public static final String SCHEME = "812";
    public static final String KEY_INDEX = "845";
    public static final String KEY_MODULUS = "846";
    public static final String KEY_EXPONENT = "847";
    
    /**
     * Status codes are two-digit strings from 10 to 16, plus 31, 40 and 41. They overlap other
     * groups: DECLINED_BY_ACQUIRER 10 equals CASH 10, and BATTERY_LOW 31 equals SUMMARY_REPORT 31.
     */
    public static final String DECLINED_BY_MERCHANT = "16";
    /**
     * GIFT_CARD_REF_NUMBER is a 1xx field tag placed among the status codes. Its value 133 sits
     * right after ORIG_TOTAL_AMOUNT 132.
     */
    public static final String GIFT_CARD_REF_NUMBER = "133";
    public static final String DECLINED_BY_ACQUIRER = "10";
    public static final String CANCELLED_BY_USER = "12";
    public static final String BATTERY_LOW = "31";
    public static final String SUCCESS = "40";
    public static final String FAILED = "41";
    public static final String COMMUNICATION_ERROR = "11";
    public static final String TIMED_OUT_ON_USER_INPUT = "13";
    public static final String TRANSACTION_NOT_COMPLETE = "14"; 
    public static final String BATCH_EMPTY = "15";
  
    /**
     * APPROVED "00" and PARTIAL_APPROVED "01" share their strings with SALE and PRE_AUTH and with
     * DEBIT and VISA.
     */
    public static final String APPROVED = "00";
    public static final String PARTIAL_APPROVED = "01"; 
    
    /**
     * Tags 800 to 849 hold EMV and terminal configuration. They are mostly consecutive but
     * scattered across several blocks here; for example 811 is REF_CURRENCY_CONVERSION and 808 is
     * MERCHANT_IDENTIFIER, both declared near the top.
     */
    public static final String TERMINAL_CAPABILITIES = "800";
    public static final String ADDITIONAL_CAPABILITIES = "801";
    public static final String COUNTRY_CODE = "802";
    public static final String TERMINAL_TYPE = "803";
    
    public static final String TRANS_CURRENCY_CODE = "804";
    public static final String TRANS_CURRENCY_EXPONENT = "805";
  
    public static final String ACQUIRER_ID = "806";
    public static final String MERCHANT_CAT_CODE = "807";
     
    public static final String TRANS_REF_CURRENCY_CODE = "809";
    public static final String TRANS_REF_CURRENCY_IDENTIFIER = "810";
    
    public static final String DEMO_INDICATOR = "600";
    /**
     * DEMO_MODE is a single-digit value rather than a three-digit tag, shown next to the
     * DEMO_INDICATOR tag 600.
     */
    public static final String DEMO_MODE = "1";
    
    public static final String AID = "813";
    public static final String APP_NAME = "814";
    public static final String APP_VERSION_EMVAVN_SINGLE = "815";
    
    public static final String PARTIAL_NAME_SEL = "816";
    public static final String ENABLE_AUTO_SEL = "817";
    public static final String FALLBACK_INDICATOR = "818";
    public static final String FLOOR_LIMIT = "819";
    
    public static final String THRESHOLD_VAL_RDM_SELECT = "820";
    public static final String TAC_DEFAULT = "821";
    public static final String TAC_DENIAL = "822";
    public static final String TAC_ONLINE = "823";
    
    public static final String MAX_TARGET_PERCENT = "824";
    public static final String TARGET_PERCENT = "825";
    public static final String DDOL = "826";
    public static final String TDOL = "827";
    
    public static final String EVTRNCAT = "828";
  
    public static final String OPTION = "830";
    public static final String CVMLMT = "831";
    public static final String TTQ = "832";
    public static final String TCPCVM = "835";
    public static final String MTI = "837";
    
    public static final String UDOL = "838";
    
    public static final String TTI = "841";
    
    public static final String EMVAVN_840 = "840";
    
    /**
     * Host reply tags run from 400 for AUTHORIZATION_NUMBER, declared further down, to 413, with
     * AMOUNT_DUE taking 405.
     */
    public static final String HOST_RESPONSE_CODE = "401";
    public static final String HOST_RESPONSE_TEXT = "402";
    public static final String HOST_RESPONSE_ISO_CODE = "403";
    public static final String RETRIEVAL_REF_NUMBER = "404";  
    public static final String TRACE_NUMBER = "406"; // STAN
    public static final String AVS_RESULT = "407";
    public static final String CVV_RESULT = "408";
    public static final String CARD_BALANCE = "409";
    public static final String EBT_FOOD_BALANCE = "410";  
    public static final String CASH_OUT_AMOUNT = "411";
    public static final String HOST_TRANS_REF_NUM = "412";
    public static final String HOST_VALIDATION_CODE = "413";
    
    /**
     * The amount tags run TANSACTION_AMOUNT 104, TIP 105, CASHBACK 106, SURCHARGE 107, TAX 108 and
     * TOTAL 109, so each ORIG_ counterpart lies 23 higher.
     */
    public static final String CASHBACK_AMOUNT = "106";
    public static final String TIP_AMOUNT = "105";
    public static final String SURCHARGE_AMOUNT = "107";
    public static final String TAX_AMOUNT = "108";
    public static final String TOTAL_AMOUNT = "109";
    
    /**
     * These and the REQUESTED_ keys below are plain words equal to their own names, not digit
     * strings, so they can never match a numeric tag.
     */
    public static final String MULTI_TRAN_NEXT = "MULTI_TRAN_NEXT";
    public static final String MULTI_TRAN_FLAG = "MULTI_TRAN_FLAG";
    
    public static final String CUSTOMER_CARD_TYPE = "300";
    public static final String CUSTOMER_CARD_DESC = "301";
    public static final String CUSTOMER_ACCOUNT_NUMBER = "302";
    public static final String EMV_AID = "308";
    public static final String EMV_TVR = "309";
    public static final String EMV_TSI = "310";
    public static final String EMV_APP_LABEL = "311";
    public static final String CVM_RESULT = "312";
    public static final String CARD_NOT_PRESENT = "313";
    public static final String CUSTOMER_LANGUAGE = "303";
    public static final String CUSTOMER_NAME = "304";
    public static final String CUSTOMER_ACCOUNT_TYPE = "305";
    public static final String CUSTOMER_CARD_ENTRY_MODE = "306";
    
    public static final String REQUESTED_TIP = "REQUESTED_TIP";
    public static final String REQUESTED_SURCHARGE = "REQUESTED_SURCHARGE";
    public static final String REQUESTED_GRATUITY = "REQUESTED_GRATUITY";
    public static final String REQUESTED_SUBTOTAL = "REQUESTED_SUBTOTAL";
    /**
     * TRANSACTION_STATUS holds the word itself, while TANSACTION_STATUS above holds the tag "101".
     * The two names differ by one letter and their values differ completely.
     */
    public static final String TRANSACTION_STATUS = "TRANSACTION_STATUS";
    
    // Only for DCC 
    public static final String DCC_OPT_IN_FLAG = "121";
    public static final String DCC_CONVERSION_RATE = "122";
    public static final String DCC_TOTAL_AMOUNT = "126";
    public static final String DCC_TIP_AMOUNT = "125";
    public static final String DCC_CURRENCY_ALPHA_CODE = "124";
    
    /**
     * Check: ORIG_TOTAL_AMOUNT 132 minus 23 gives 109, which is TOTAL_AMOUNT.
     */
    public static final String ORIG_TIP_AMOUNT = "128";
    public static final String ORIG_CASHBACK_AMOUNT = "129";
    public static final String ORIG_SURCHARGE_AMOUNT = "130";
    public static final String ORIG_TAX_AMOUNT = "131";
    public static final String ORIG_TOTAL_AMOUNT = "132"; 
   
    public static final String NET_TIP_AMOUNT = "538";
    public static final String NET_CASHBACK_AMOUNT = "539";
    public static final String BATCH_TIP_AMOUNT = "510";
  
    /**
     * Batch amount tags pair a total with its voided counterpart one higher: surcharge is 514 with
     * void 515, tax is 516 with void 517, and tip is 510 with void 511.
     */
    public static final String BATCH_SURCHARGE_AMOUNT = "514";
    public static final String BATCH_TAX_AMOUNT = "516";
    public static final String BATCH_TOTAL_AMOUNT = "502";
    public static final String TIP_ASSIST_LINE = "727";
    public static final String TAX_REGISTRATION_NUMBER = "728";
    /**
     * Endorsement line n is 713 plus n, running 714 to 719. Customer endorsement line n is 719
     * plus n, running 720 to 725.
     */
    public static final String ENDORSEMENT_LINE1 = "714";
    public static final String ENDORSEMENT_LINE2 = "715";
    public static final String ENDORSEMENT_LINE3 = "716";
    public static final String ENDORSEMENT_LINE4 = "717";
    public static final String ENDORSEMENT_LINE5 = "718";
    public static final String ENDORSEMENT_LINE6 = "719";
    public static final String CUSTOMER_ENDORSEMENT_LINE1 = "720";
    public static final String CUSTOMER_ENDORSEMENT_LINE2 = "721";
    public static final String CUSTOMER_ENDORSEMENT_LINE3 = "722";
    public static final String CUSTOMER_ENDORSEMENT_LINE4 = "723";
    public static final String CUSTOMER_ENDORSEMENT_LINE5 = "724";
    public static final String CUSTOMER_ENDORSEMENT_LINE6 = "725";
    public static final String BLANK_TIP_LINE_INDICATOR = "726";
   
    /**
     * This and PRINT_BLANK_TIP_LINE are single-digit values, not three-digit tags, and are shown
     * near BLANK_TIP_LINE_INDICATOR 726.
     */
    public static final String PRINT_TIP_AND_SIGNATURE_LINE = "2";
    
    public static final String AUTHORIZATION_NUMBER = "400";
    public static final String PRINT_BLANK_TIP_LINE = "1";
    public static final String TAX_LABEL = "729";
    
    public static final String RECEIPT_HEADER1 = "700";
    public static final String RECEIPT_HEADER2 = "701";
    public static final String RECEIPT_HEADER3 = "702";
    public static final String RECEIPT_HEADER4 = "703";
    public static final String RECEIPT_HEADER5 = "704";
    public static final String RECEIPT_HEADER6 = "705";
    public static final String RECEIPT_HEADER7 = "706";
    public static final String RECEIPT_FOOTER1 = "707";
    public static final String RECEIPT_FOOTER2 = "708";
    public static final String RECEIPT_FOOTER3 = "709";
    public static final String RECEIPT_FOOTER4 = "710";
    public static final String RECEIPT_FOOTER5 = "711";
    public static final String RECEIPT_FOOTER6 = "712";
    public static final String RECEIPT_FOOTER7 = "713";
    public static final String HOST_NAME = "550";

    /**
     * RAW_PRINT_DATA_SIZE 920 comes one below RAW_PRINT_DATA_TEXT 921 numerically, although it is
     * declared after it.
     */
    public static final String RAW_PRINT_DATA_TEXT = "921"; 
    public static final String RAW_PRINT_DATA_SIZE = "920"; 
    
    public static final String CLERK_ID = "118";
    public static final String CLERK_NAME = "119";
    public static final String VOUCHER_NUMBER = "116";
    public static final String SHIP_TO_POSTAL = "117";
    
    public static final String ERROR_RESULT_CODE = "934";
    public static final String ERROR_MESSAGE = "935";
    
    /**
     * The two 9xx tags are field identifiers, while the CD_ values 70 to 72 below are two-digit
     * codes in the same space as transaction and report types.
     */
    public static final String CASG_DRAWER_STATUS = "939";
    public static final String CASG_DRAWER_CAPABILITY = "940";
    public static final String CD_STATUS = "70";
    public static final String CD_OPEN = "71";
    public static final String CD_CAPABILITY = "72";
    /**
     * These ECR codes, like those above, keep a leading zero, so "050" is not equal to "50", which
     * is ISSUANCE.
     */
    public static final String ECR_REPRINT_TYPE = "050";
    public static final String ECR_PARAMETER_TYPE = "051";
    
    public static final String ECR_TRANSACTION_AMOUNT = "001";
    public static final String ECR_CLERK_ID = "003";
    public static final String TABLE_NUMBER = "114";    
    public static final String NUMBER_OF_CARDS = "120";    
    public static final String NUMBER_OF_CUSTOMERS = "135";    
    public static final String ORIG_TRANSACTION_TYPE = "134";    
    /**
     * Batch tags start at BATCH_NUMBER 500. From 504 onward, most kinds pair an even amount tag
     * with the next odd count tag, for example sale 504 and 505, refund 506 and 507, and void 508
     * and 509.
     */
    public static final String BATCH_NUMBER = "500";
    public static final String BATCH_TOTAL_BALANCE_FLAG = "501";
    public static final String BATCH_TOTAL_COUNT = "503";
    public static final String BATCH_SALE_AMOUNT = "504";    
   
    public static final String BATCH_SALE_COUNT = "505";
    
    public static final String BATCH_REFUND_AMOUNT = "506";    
    public static final String BATCH_REFUND_COUNT = "507";
    public static final String BATCH_VOID_AMOUNT = "508";   
    public static final String BATCH_VOID_COUNT = "509";
    
    public static final String BATCH_VOID_TIP_AMOUNT = "511";    
    
    public static final String BATCH_CASHBACK_AMOUNT = "512";
    
    public static final String BATCH_VOID_CASHBACK_AMOUNT = "513";    
   
    public static final String BATCH_VOID_SURCHARGE_AMOUNT = "515";    
   
    public static final String BATCH_VOID_TAX_AMOUNT = "517";    
    
    /**
     * The gift batch pairs continue the even-amount, odd-count pattern from 518 and 519 up to the
     * zero-card pair 528 and 529.
     */
    public static final String BATCH_GIFT_AMOUNT = "518";
    public static final String BATCH_GIFT_COUNT = "519";
    public static final String BATCH_GIFT_ACTIVATION_AMOUNT = "520";    
    public static final String BATCH_GIFT_ACTIVATION_COUNT = "521";
    public static final String BATCH_GIFT_REDEMPTION_AMOUNT = "522";    
    public static final String BATCH_GIFT_REDEMPTION_COUNT = "523";
    public static final String BATCH_GIFT_REFUND_AMOUNT = "524";    
    public static final String BATCH_GIFT_REFUND_COUNT = "525";
    public static final String BATCH_GIFT_RELOAD_ISSUANCE_AMOUNT = "526";    
    public static final String BATCH_GIFT_RELOAD_ISSUANCE_COUNT = "527";
    public static final String BATCH_GIFT_ZERO_CARD_AMOUNT = "528";    
    public static final String BATCH_GIFT_ZERO_CARD_COUNT = "529";
    
    /**
     * The network-fee tags 530 and 531 split sale from void instead of amount from count. The gift
     * add-tip pair 532 and 533 returns to the amount and count layout.
     */
    public static final String SALE_NETWORK_FEE = "530";
    public static final String VOID_NETWORK_FEE = "531";
    public static final String GIFT_ADD_TIP_AMOUNT = "532";
    public static final String GIFT_ADD_TIP_COUNT = "533";
}
