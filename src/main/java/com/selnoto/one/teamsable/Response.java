/*
 * Parses a payment reply. read looks up the inner object under the name given at construction and
 * copies status, messages, auth code, transaction id and amount into fields that the getters
 * expose. An instance is read once after construction, and its fields keep their defaults (null
 * strings, zero amount) until then or when the named object is missing.
 */
package com.selnoto.one.teamsable;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.Map;

/**
 * Reply of the OLAPay local API. The fields sit inside one object keyed by the response name,
 * e.g. {"voidResponse":{"errorMsg":"Success",..}}. The reply carries no "@class", so read does
 * not check the map class.
 */
public class Response extends MappableAdapter {

    protected final String name;
    protected String status;
    protected String responseMessage;
    protected String errorMsg;
    protected String authCode;
    protected String transactionID;
    /**
     * A primitive, so a missing amount reads as 0 instead of null; callers cannot tell a zero
     * amount from an absent one.
     */
    protected long amount;

    public Response(String name) {
        this.name = name;
    }

    /**
     * A reply without the named object leaves every field unset.
     */
    @Override
    public void read(MappingFactory f, Map data) throws Exception {
        // If the value under the name is not a Map, this cast throws ClassCastException out of
        // read.
        Map m = (Map) data.get(name);
        if (m != null) {
            status = f.getString(m, "status");
            responseMessage = f.getString(m, "responseMessage");
            errorMsg = f.getString(m, "errorMsg");
            authCode = f.getString(m, "authCode");
            transactionID = f.getString(m, "transactionID");
            // Boxed temporary, so a null from getLong becomes 0 instead of causing an unboxing
            // NullPointerException.
            Long a = f.getLong(m, "amount");
            amount = a == null ? 0 : a;
        }
    }

    /**
     * @return the status
     */
    public String getStatus() {
        return status;
    }

    /**
     * @return the responseMessage
     */
    public String getResponseMessage() {
        return responseMessage;
    }

    /**
     * @return the errorMsg
     */
    public String getErrorMsg() {
        return errorMsg;
    }

    /**
     * @return the authCode
     */
    public String getAuthCode() {
        return authCode;
    }

    /**
     * @return the transactionID
     */
    public String getTransactionID() {
        return transactionID;
    }

    /**
     * @return the amount
     */
    public long getAmount() {
        return amount;
    }

}
