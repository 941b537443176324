/*
 * Extends the parsed host reply with a check that the totals it returns match the totals in the
 * batch close request that was sent. The pairs are matched by field name, not by a fixed offset.
 * Purchase count 208 pairs with 308 (+100), activation count 216 with 314 (+98), and in-store
 * credit balance 222 with 322 (+100 again). Response ids 320 and 321 sit between these runs and
 * are not compared. For these ids to line up with parsed data, Response.read must be started at
 * 301.
 */
package com.selnoto.host.spaysys;

import static com.selnoto.host.spaysys.Fields.*;

public class BatchCloseResponse extends Response {
    
    /**
     * Returns true only when all 11 count/amount pairs (22 comparisons) are equal as exact
     * strings; && stops at the first mismatch. The comparison is textual, so "0010" and "10"
     * differ. getString returns "" for a key the response lacks, so a missing response field
     * matches only an empty request value. Each request key must have a value, because .equals is
     * called on what getValue returns. After this method, wasNull reflects only the last getString
     * actually evaluated.
     */
    public boolean doTotalsMatch(Message message) {
        return  (message.getValue(BATCH_CLOSE_REQUEST_TRANS_PURCHASE_COUNT).equals(getString(BATCH_CLOSE_RESPONSE_TRANS_PURCHASE_COUNT)) &&
                message.getValue(BATCH_CLOSE_REQUEST_TRANS_PURCHASE_AMOUNT).equals(getString(BATCH_CLOSE_RESPONSE_TRANS_PURCHASE_AMOUNT)) &&
                message.getValue(BATCH_CLOSE_REQUEST_CREDIT_COUNT).equals(getString(BATCH_CLOSE_RESPONSE_CREDIT_COUNT)) &&
                message.getValue(BATCH_CLOSE_REQUEST_CREDIT_AMOUNT).equals(getString(BATCH_CLOSE_RESPONSE_CREDIT_AMOUNT)) &&
                message.getValue(BATCH_CLOSE_REQUEST_VOID_COUNT).equals(getString(BATCH_CLOSE_RESPONSE_VOID_COUNT)) &&
                message.getValue(BATCH_CLOSE_REQUEST_VOID_AMOUNT).equals(getString(BATCH_CLOSE_RESPONSE_VOID_AMOUNT)) &&
                message.getValue(BATCH_CLOSE_REQUEST_ACTIVATION_COUNT).equals(getString(BATCH_CLOSE_RESPONSE_ACTIVATION_COUNT)) &&
                message.getValue(BATCH_CLOSE_REQUEST_ACTIVATION_AMOUNT).equals(getString(BATCH_CLOSE_RESPONSE_ACTIVATION_AMOUNT)) &&
                message.getValue(BATCH_CLOSE_REQUEST_BALANCE_INC_COUNT).equals(getString(BATCH_CLOSE_RESPONSE_BALANCE_INC_COUNT)) &&
                message.getValue(BATCH_CLOSE_REQUEST_BALANCE_INC_AMOUNT).equals(getString(BATCH_CLOSE_RESPONSE_BALANCE_INC_AMOUNT)) &&
                message.getValue(BATCH_CLOSE_REQUEST_ACTIVATION_IN_STORE_CREDIT_COUNT).equals(getString(BATCH_CLOSE_RESPONSE_ACTIVATION_IN_STORE_CREDIT_COUNT)) &&
                message.getValue(BATCH_CLOSE_REQUEST_ACTIVATION_IN_STORE_CREDIT_AMOUNT).equals(getString(BATCH_CLOSE_RESPONSE_ACTIVATION_IN_STORE_CREDIT_AMOUNT)) &&
                message.getValue(BATCH_CLOSE_REQUEST_BALANCE_INC_IN_STORE_CREDIT_COUNT).equals(getString(BATCH_CLOSE_RESPONSE_BALANCE_INC_IN_STORE_CREDIT_COUNT)) &&
                message.getValue(BATCH_CLOSE_REQUEST_BALANCE_INC_IN_STORE_CREDIT_AMOUNT).equals(getString(BATCH_CLOSE_RESPONSE_BALANCE_INC_IN_STORE_CREDIT_AMOUNT)) &&
                message.getValue(BATCH_CLOSE_REQUEST_BALANCE_INC_ADJUST_COUNT).equals(getString(BATCH_CLOSE_RESPONSE_BALANCE_INC_ADJUST_COUNT)) &&
                message.getValue(BATCH_CLOSE_REQUEST_BALANCE_INC_ADJUST_AMOUNT).equals(getString(BATCH_CLOSE_RESPONSE_BALANCE_INC_ADJUST_AMOUNT)) &&
                message.getValue(BATCH_CLOSE_REQUEST_TRANS_PURCHASE_ADJUST_COUNT).equals(getString(BATCH_CLOSE_RESPONSE_TRANS_PURCHASE_ADJUST_COUNT)) &&
                message.getValue(BATCH_CLOSE_REQUEST_TRANS_PURCHASE_ADJUST_AMOUNT).equals(getString(BATCH_CLOSE_RESPONSE_TRANS_PURCHASE_ADJUST_AMOUNT)) &&
                message.getValue(BATCH_CLOSE_REQUEST_ACTIVATION_BY_RANGE_COUNT).equals(getString(BATCH_CLOSE_RESPONSE_ACTIVATION_BY_RANGE_COUNT)) &&
                message.getValue(BATCH_CLOSE_REQUEST_ACTIVATION_BY_RANGE_AMOUNT).equals(getString(BATCH_CLOSE_RESPONSE_ACTIVATION_BY_RANGE_AMOUNT)) &&
                message.getValue(BATCH_CLOSE_REQUEST_TRANS_PURCHASE_CASH_BACK_COUNT).equals(getString(BATCH_CLOSE_RESPONSE_TRANS_PURCHASE_CASH_BACK_COUNT)) &&
                message.getValue(BATCH_CLOSE_REQUEST_TRANS_PURCHASE_CASH_BACK_AMOUNT).equals(getString(BATCH_CLOSE_RESPONSE_TRANS_PURCHASE_CASH_BACK_AMOUNT)));
    }
    
}
