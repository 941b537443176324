/*
 * Field names used as keys when building and parsing interface messages. Each constant's value is
 * its own name, so a key can be written out or logged and read back as the same string.
 */
package com.selnoto.host.epi;

/**
 * Definition of interface attributes.
 */
public interface Fields {
    String BLANK = "BLANK";
    String MESSAGE_TYPE     = "MESSAGE_TYPE";
    String ANSWER = "ANSWER";
    String ESTABLISHMENT    = "ESTABLISHMENT";
    String RETRANSMIT_FLAG  = "RETRANSMIT_FLAG";
    String ROOM_NUMBER      = "ROOM_NUMBER";
    String POSTING_SUB_FOLIO = "POSTING_SUB_FOLIO";
    String POSTING_ENTRY    = "POSTING_ENTRY";
    String REVENUE_CENTER   = "REVENUE_CENTER";
    String CHECK_NUMBER     = "CHECK_NUMBER";
    String TRANS_NUMBER     = "TRANS_NUMBER";
    String TOTAL_AMOUNT     = "TOTAL_AMOUNT";
    String SALES_FOOD       = "SALES_FOOD";
    String SALES_LIQUOR     = "SALES_LIQUOR";
    String SALES_3          = "SALES_3";
    String SALES_4          = "SALES_4";
    String TIP              = "TIP";
    String TAX_1            = "TAX_1";
    String TAX_2            = "TAX_2";
    String TAX_3            = "TAX_3";
    String TAX_4            = "TAX_4";
    String STATION          = "STATION";
    String FOLIO_1    = "FOLIO_1";
    String FOLIO_2    = "FOLIO_2";
    String FOLIO_3    = "FOLIO_3";
    String FOLIO_4    = "FOLIO_4";
    /**
     * TRAILING_BLANKS names a padding field in the Inquiry layout, not data. FOLIO_1 to FOLIO_4
     * above must keep this exact spelling, because Response builds folio keys as "FOLIO_" plus a
     * running count.
     */
    String TRAILING_BLANKS = "TRAILING_BLANKS";
    String SELNOTO_VOIDED = "SELNOTO_VOIDED";
    String SELNOTO_TIME = "SELNOTO_TIME";
    
}
