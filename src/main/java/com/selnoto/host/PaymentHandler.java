package com.selnoto.host;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

/**
 * Operations a payment host backend provides. Every call takes the caller's Signature and a string
 * map of settings. Calls declaring PublicKeyMismatchException use it to report a signature whose
 * public key does not match.
 */
public interface PaymentHandler {
    final static int SIGNATURE_ENCODED = 0;
    final static int SIGNATURE_PUBLIC_KEY = 1;
    final static int SIGNATURE_HOST_NAME = 2;
    final static int SIGNATURE_KEY_PAIR_PUBLIC_KEY = 3;

    /**
     * Request field indexes run from 0 to 13 without gaps. New entries belong after 13 so existing
     * values stay unchanged.
     */
    final static int TRACK1 = 0;
    final static int TRACK2 = 1;
    final static int TRACK3 = 2;
    final static int NUMBER = 3;
    final static int EXP_DATE = 4;
    final static int SUB_TOTAL = 5;
    final static int TIP = 6;
    final static int APPROVAL = 7;
    final static int CARD_CONF = 8;
    final static int REF_NUMBER = 9;
    final static int ORIG_REF_NUMBER = 10;
    final static int CARD_CONF_PRESENCE = 11;
    final static int AVS_DATA = 12;
    final static int TAX = 13;


    /**
     * Response field indexes form their own group and reuse the same numbers as the request
     * indexes. For example, 3 is NUMBER on a request but RESP_AUTH on a response, so an index
     * means nothing without knowing its group.
     */
    final static int RESP_PROCESSED = 0;
    final static int RESP_CODE = 1;
    final static int RESP_MSG = 2;
    final static int RESP_AUTH = 3;
    final static int RESP_REF_NUMBER = 4;
    final static int RESP_CARD_CONF = 5;
    final static int RESP_NON_CRITICAL_ERROR_MSG = 6;
    final static int RESP_APPROVED_AMOUNT = 7;
    final static int RESP_BALANCE = 8;
    final static int RESP_RESULT_HASHTABLE = 9;

    /**
     * Presence of card security code
     */
    final static String CARD_CONF_VALUE_PRESENT = "1";

    /**
     * Illegible of card security code
     */
    final static String CARD_CONF_VALUE_ILLEGIBLE = "2";

    /**
     * Not on card of card security code
     */
    final static String CARD_CONF_VALUE_NOT_ON_CARD = "9";

    /**
     * Not provided card security code
     */
    final static String CARD_CONF_VALUE_NOT_PROVIDED = "0";

    /**
     * Reports a key mismatch separately from other failures, which surface as a general Exception.
     */
    public void validate(Signature signature, Map<String,String> map) throws Exception, PublicKeyMismatchException;



    /**
     * Supports Reversal
     *
     * @param type
     * @return
     */
    public boolean supportsReversal(String type);

    /**
     * Supports Partial Reversal
     *
     * @return
     */
    public boolean supportsPartialReversal(String type);

    /**
     * Supports Incremental auth
     *
     * @return
     */
    public boolean supportsIncrementalAuth();

    /**
     * Approval length
     *
     * @return
     */
    public int getApprovalLength();

    /**
     * Open batch
     *
     * @return
     */
    public String openBatch(Signature signature, Map<String,String> map) throws IOException ;

    /**
     * Sale
     *
     * @param signature
     * @param map
     * @return
     * @throws PublicKeyMismatchException
     */
    public PaymentCardDataResponse sale(Signature signature, Map<String, String> map, PaymentCardData cardData) throws PublicKeyMismatchException ;

    /**
     * Authorize
     *
     * @param signature
     * @param map
     * @return
     * @throws PublicKeyMismatchException
     */
    public PaymentCardDataResponse authorize(Signature signature, Map<String, String> map, PaymentCardData cardData) throws PublicKeyMismatchException;

    /**
     * Adjust
     *
     * @param signature
     * @param map
     * @param cardData
     * @return
     * @throws PublicKeyMismatchException
     */
    public PaymentCardDataResponse adjust(Signature signature, Map<String, String> map, PaymentCardData cardData) throws PublicKeyMismatchException ;

    /**
     * Refund
     *
     * @param signature
     * @param map
     * @param cardData
     * @return
     * @throws PublicKeyMismatchException
     */
    public PaymentCardDataResponse refund(Signature signature, Map<String, String> map, PaymentCardData cardData) throws PublicKeyMismatchException ;

    /**
     * Cancel
     *
     * @param signature
     * @param map
     * @param cardData
     * @return
     * @throws PublicKeyMismatchException
     */
    public PaymentCardDataResponse cancel(Signature signature, Map<String, String> map, PaymentCardData cardData) throws PublicKeyMismatchException ;

    /**
     * Close Batch
     *
     * @param signature
     * @param map
     * @return
     * @throws PublicKeyMismatchException
     */
    public PaymentCardDataResponse closeBatch(Signature signature, Map<String, String> map, ArrayList<String> ids) throws PublicKeyMismatchException ;


    /**
     * Is partial auth
     *
     * @param m
     * @return
     */
    public boolean isPartialAuth(Message m);

    /**
     * Is Partially reversed
     *
     * @param m
     * @return
     */
    public boolean isPartiallyReversed(Message m);

    /**
     * Set Partially reversed
     *
     * @param m
     * @param partiallyReversed
     * @throws ProtocolException
     */
    public void setPartiallyReversed(Message m, boolean partiallyReversed) throws ProtocolException;

    /**
     * Is voided
     *
     * @param m
     * @return
     */
    public boolean isVoided(Message m);

    /**
     * Set voided
     *
     * @param m
     * @param voided
     * @throws ProtocolException
     */
    public void setVoided(Message m, boolean voided) throws ProtocolException;


    /**
     * Is orphan
     *
     * @param m
     * @return
     */
    public boolean isOrphan(Message m);

    /**
     * Set Orphan
     *
     * @param m
     * @param orphan
     * @throws ProtocolException
     */
    public void setOrphan(Message m, boolean orphan) throws ProtocolException;

    /**
     * Is pending
     *
     * @param m
     * @return
     */
    public boolean isPending(Message m);

    /**
     * Is pending
     *
     * @param m
     * @return
     */
    public boolean isPending(Message m, boolean supportOffline);

    /**
     * Set Pending
     *
     * @param m
     * @param pending
     * @throws ProtocolException
     */
    public void setPending(Message m, boolean pending) throws ProtocolException;
}
