/*
 * Defines the string keys shared by the metadata classes, Message and Response. Most are
 * three-digit field numbers. Message.write pads each to three characters and writes it before the
 * field's value, and Response.read stores parsed values under the raw three-character id it
 * receives. Non-numeric keys, such as the header ones, name table entries rather than field
 * numbers in a record.
 */
package com.selnoto.host.comtrol;

public interface Fields {
    String MEAL_TIME_PERIOD                     = "218";  
    String NUMBER_OF_COVERS                     = "217";
    
    String CATEGORY                             = "007";
    String FULL_NAME                            = "008";
    
    /**
     * Response.getString(int) builds its key with Integer.toString, so index 1 looks up "1" and
     * not this "001". Ids with a leading zero are reachable only through the String overloads.
     */
    String TEXT_STRING                          = "001";
    String SEQUENCE_NUMBER                      = "090";
    String TRANSACTION_ID                       = "091";
    String PREPAYMENT_AMOUNT                    = "100";
    
    String AGENT_ID                             = "104";
    String ACCOUNT_NUMBER                       = "106";
             
    String STATION_NUMBER                       = "174";
    String ROOM_NUMBER                          = "175";
    String TERMINAL_NUMBER                      = "181";
     
    String EXPIRATION_DATE                      = "187";
     
    String TIME                                 = "197";
    String DURATION                             = "198";
     
    String TABLE_NUMBER                         = "216";
    String SERVER_ID                            = "244";
    String CHECK_NUMBER                         = "245";
     
    String GENERAL_REMARKS                      = "057";

    String GENERIC_STATUS                       = "144";
    /**
     * Longer than three characters, so it can never collide with a field id stored by
     * Response.read.
     */
    String ORIGINAL_GENERIC_STATUS              = "ORIGINAL_GENERIC_STATUS";
    String FOLIO_POST_TRANS_CODE                = "145";
    String ERROR_CODE                           = "146";
    String REVENUE_CODE                         = "147";
    String CHARGE_DESCRIPTION                   = "148";
    String CHARGE_AMOUNT                        = "149";
    String MESSAGE_WAITING                      = "151";
    String GUEST_ID                             = "163";
    String GENERAL_RESPONSE_CODE                = "192";
    String CHARGE_NUMBER                        = "287";
    String TAX                                  = "288";
    String TIP_AMOUNT                           = "295";
     
    String TENDER_KEY_NUMBER                    = "294";
   
    
    /**
     * These are single-digit strings, not three-digit field ids, and no order list in the metadata
     * classes includes them.
     */
    String CHARGE_TYPE_ROOM_CHARGE              = "0";
    String CHARGE_TYPE_VOID                     = "1";
    String CHARGE_TYPE_ROOM_AUTH                = "2";
    
    String SELECTED_ITEM_DESC                   = "292";
    String SELECTED_ITEM_NUM                    = "293";
    String SERVICE_CHARGE                       = "291";
    String DISCOUNT                             = "289";
    String INHIBIT                     		= "177";

    
    String DMM                                  = "178";

    String COMTROL_RESPONSE			= "COMTROL_RESPONSE";

    /**
     * Response.read stores the fixed-position header values under these names. Message.write
     * requires the DMM, transaction ID and sequence number entries before it writes anything, and
     * left-pads the last two to four digits, e.g. "7" becomes "0007".
     */
    String HEADER_TRANSACTION_ID                = "H_TRANS_ID";
    String HEADER_SEQUENCE_NUMBER               = "H_SEQ_NUM";
    String HEADER_DMM                           = "H_DMM";
    String HEADER_MESSAGE_TYPE                  = "H_MSG_TYPE";    

    String SPLIT_INDICATOR			= "296";

}
