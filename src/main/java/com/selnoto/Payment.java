/*
 * Keeps one payment of a customer order: local and foreign-currency amounts, card and
 * host-response data, and links to the creating and voiding users, terminal, cash drawer and
 * payment terminal. read and write turn it into and out of a map through a MappingFactory, storing
 * linked objects as ids and captured bytes as Base64, while setters raise the inherited updated
 * flag, some only when the value really changes. Tagged extras live as a JSON object in jsonData,
 * parsed and rewritten on every getValue, setValue or removeValue call. Static helpers turn type
 * and entry-mode codes into labels, work out surcharges, subtotals and exchange-rate conversions
 * from store parameters, and getTax and getCompAndDiscountAmount split an order's tax and
 * discounts across its payments. As a delete-veto listener it refuses deletion of the terminal it
 * references.
 */
package com.selnoto;

import com.codename1.io.Log;
import com.codename1.processing.Result;
import com.codename1.util.Base64;
import com.selnoto.db.DeleteVetoException;
import com.selnoto.db.DeleteVetoListener;
import com.selnoto.db.MappingFactory;
import com.selnoto.db.RemoteSerializableAdapter;
import com.selnoto.event.ObjectMapper;
import com.selnoto.event.ObjectMapperProvider;
import com.selnoto.host.CreditCard;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.util.ByteUtils;
import com.selnoto.util.EventObject;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.StringUtils;

import java.io.PrintStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Name, description, id, dates, the updated flag and the base map handling come from
 * RemoteSerializableAdapter; this class adds payment fields on top and vetoes deletes through
 * DeleteVetoListener.
 */
public class Payment extends RemoteSerializableAdapter implements DeleteVetoListener {

    /**
     * Card entry mode codes 0 to 6; isManual counts modes 1, 4 and 6 as keyed-in entry, and
     * getCardEntryModeLabel maps each code to a bundle key.
     */
    public static final int PAYMENT_CARD_ENTRY_MODE_SWIPE = 0;

    public static final int PAYMENT_CARD_ENTRY_MODE_MANUAL = 1;

    public static final int PAYMENT_CARD_ENTRY_MODE_CHIP = 2;

    public static final int PAYMENT_CARD_ENTRY_MODE_TAP = 3;

    public static final int PAYMENT_CARD_ENTRY_MODE_CHIP_FALLBACK_TO_MANUAL = 4;

    public static final int PAYMENT_CARD_ENTRY_MODE_CHIP_FALLBACK_TO_SWIPE = 5;

    public static final int PAYMENT_CARD_ENTRY_MODE_CARD_NOT_PRESENT_MANUAL = 6;

    /**
     * Payment type codes; -1 is a built-in type, while getLabel reads any value below -1 as a
     * custom payment type whose id is the negated value, so -5 looks up custom type 5.
     */
    public static final int PAYMENT_CASH = 1;

    public static final int PAYMENT_CREDIT = 2;

    public static final int PAYMENT_DEPOSIT_ON_TS = -1;

    public static final int PAYMENT_DEBIT = 3;

    public static final int PAYMENT_GIFT = 4;

    public static final int PAYMENT_COUPON = 5;

    public static final int PAYMENT_CHECK = 6;

    public static final int PAYMENT_BILL = 7;

    public static final int PAYMENT_EXT_CREDIT = 8;

    public static final int PAYMENT_EXT_DEBIT = 9;

    public static final int PAYMENT_CREDIT_AUTH_ONLY = 10;

    public static final int PAYMENT_EXT_GIFT = 11;

    public static final int PAYMENT_ROOM_CHARGE = 12;

    public static final int PAYMENT_OTHER = 13;

    public static final int PAYMENT_ONLINE_CREDIT = 14;

    public static final int PAYMENT_PLAY_CARD = 15;

    public static final int PAYMENT_NOSHER = 16;

    /**
     * Shared by every instance to parse jsonData in getValue, setValue and removeValue.
     */
    protected static final ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();

    /**
     * Keys inside the jsonData object; isTipAdjusted reads TAG_TIP_ADJUSTED as the text "true" or
     * not.
     */
    public static final String TAG_TIP_ADJUSTED = "tipAdj";

    public static final String TAG_SEAT = "seat";

    public static final String TAG_EMV_TC = "emvTc";

    public static final String TAG_EMV_AID = "emvAid";

    public static final String TAG_EMV_APPLAB = "emvApplab";

    /**
     * A non-null value is what isVoid tests, so setting it marks the payment void everywhere (tax,
     * discount, tip checks, isUnfinalized).
     */
    protected User voidBy = null;

    protected User createdBy = null;

    /**
     * Non-null means settled, as isSettled checks.
     */
    protected Date dateSettled = null;

    protected int type = PAYMENT_CREDIT;

    protected int cardType = 0;

    /**
     * Raw track bytes, kept out of read and write, handed out only as copies by the getters and
     * dropped by clearCardHolderData.
     */
    protected byte[] track1 = null;

    protected byte[] track2 = null;

    protected byte[] track3 = null;

    /**
     * The four local amounts summed by getTotal; change is kept apart and is not part of the
     * total.
     */
    protected long subTotal = 0;

    protected long surcharge = 0;

    protected long gratuity = 0;

    protected long tip = 0;

    protected long change = 0;

    /**
     * Boxed so that null can mean no balance known; print skips it when null and isEquivalent
     * counts two nulls as equal.
     */
    protected Long balance = null;

    protected String foreignCurrencyCode = null;

    /**
     * Foreign-currency counterparts of the local amounts; getForeignCurrencyTotal adds all but the
     * tendered figure.
     */
    protected long foreignCurrencySubTotal = 0;

    protected long foreignCurrencySurcharge = 0;

    protected long foreignCurrencyGratuity = 0;

    protected long foreignCurrencyTip = 0;

    protected long foreignCurrencyTendered = 0;

    protected String approval = null;

    /**
     * Card number as given, possibly already masked with '*'; clearCardHolderData cuts an unmasked
     * one down to its last four digits.
     */
    protected String number = null;

    protected String expDate = null;

    protected String cardSecurityCode = null;

    protected String cardSecurityCodeConf = null;

    protected String zipCode = null;
    
    protected String referenceNumber = null;

    protected String hostData = null;

    protected String jsonData = null;

    /**
     * Binary content stored raw in memory and as Base64 text in the map, with its type kept in
     * mimeType.
     */
    protected byte[] captured = null;

    protected String mimeType = null;

    protected String responseCode = null;

    protected String responseMsg = null;

    protected boolean payrollTip = false;

    /**
     * Held only in memory: read and write skip it and setOrder leaves updated alone; getTax and
     * getCompAndDiscountAmount return 0 while it is null.
     */
    protected CustomerOrder order = null;

    protected Terminal terminal = null;

    protected CashDrawer cashDrawer = null;

    protected PaymentTerminal paymentTerminal = null;
    
    /**
     * Starts as swipe, so a map without cardEntryMode keeps that value.
     */
    protected int cardEntryMode = PAYMENT_CARD_ENTRY_MODE_SWIPE;

    @Override
    @SuppressWarnings({"UseOfObsoleteCollectionType"})
    public void read(MappingFactory mf, Map map) throws Exception {
        // The base fields are filled first, then the payment fields; setters that ignore null
        // (approval, reference number, foreign currency code) keep their current value when the
        // map has no entry.
        super.read(mf, map);
        // An absolute lastUpdated wins; only without it is the elapsed value turned back into a
        // timestamp, and with neither present the current value stays.
        if(map.get("lastUpdated") == null) {
            if(map.get("elapsed") != null) {
                setLastUpdated(RemoteSerializableAdapter.getLastUpdatedFromElapsed(mf.getLong(map, "elapsed")));
            }
        } else {
            setLastUpdated(mf.getLong(map, "lastUpdated"));
        } 
        if(map.get("voidBy") != null) {
            // Linked users, terminal, cash drawer and payment terminal arrive as ids and are
            // resolved by class and id against the map's "@url" source.
            setVoidBy(mf.get(User.class, mf.getLong(map, "voidBy"), mf.getString(map, "@url")));
        }
        
        if(map.get("createdBy") != null) {
            setCreatedBy(mf.get(User.class, mf.getLong(map, "createdBy"), mf.getString(map, "@url")));
        }
        
        setDateSettled(mf.getDate(map, "dateSettled"));

        setType(mf.getInteger(map, "type"));

        setCardType(mf.getInteger(map, "cardType"));

        setSubTotal(mf.getLong(map, "subTotal"));

        setSurcharge(mf.getLong(map, "surcharge"));

        setGratuity(mf.getLong(map, "gratuity"));

        setTip(mf.getLong(map, "tip"));

        setChange(mf.getLong(map, "change"));

        setBalance(mf.getLong(map, "balance"));

        setForeignCurrencyCode(mf.getString(map, "foreignCurrencyCode"));

        setForeignCurrencySubTotal(mf.getLong(map, "foreignCurrencySubTotal"));

        setForeignCurrencySurcharge(mf.getLong(map, "foreignCurrencySurcharge"));

        setForeignCurrencyGratuity(mf.getLong(map, "foreignCurrencyGratuity"));

        setForeignCurrencyTip(mf.getLong(map, "foreignCurrencyTip"));

        setForeignCurrencyTendered(mf.getLong(map, "foreignCurrencyTendered"));

        setApproval(mf.getString(map, "approval"));

        setNumber(mf.getString(map, "number"));

        setExpDate(mf.getString(map, "expDate"));

        setCardSecurityCode(mf.getString(map, "cardSecurityCode"));

        setCardSecurityCodeConf(mf.getString(map, "cardSecurityCodeConf"));

        setZipCode(mf.getString(map, "zipCode"));
        
        setReferenceNumber(mf.getString(map, "referenceNumber"));

        setHostData(mf.getString(map, "hostData"));

        setJsonData(mf.getString(map, "jsonData"));

        // write stores these bytes as Base64 text, so the string is turned back into bytes with
        // UTF-8 and decoded; a missing key gives null.
        setCaptured(map.get("captured") == null ? null : Base64.decode(mf.getString(map, "captured").getBytes("UTF-8")));

        setMimeType(mf.getString(map, "mimeType"));

        setResponseCode(mf.getString(map, "responseCode"));

        setResponseMsg(mf.getString(map, "responseMsg"));

        setPayrollTip(mf.getBoolean(map, "payrollTip"));

        if(map.get("terminal") != null) {
            setTerminal(mf.get(Terminal.class, mf.getLong(map, "terminal"), mf.getString(map, "@url")));
        }

        if(map.get("cashDrawer") != null) {
            setCashDrawer(mf.get(CashDrawer.class, mf.getLong(map, "cashDrawer"), mf.getString(map, "@url")));
        }

        if(map.get("paymentTerminal") != null) {
            setPaymentTerminal(mf.get(PaymentTerminal.class, mf.getLong(map, "paymentTerminal"), mf.getString(map, "@url")));
        }

        // setCardEntryMode raises updated only when the mode differs from the current one.
        setCardEntryMode(mf.getInteger(map, "cardEntryMode"));

    }

    @Override
    public Map write(MappingFactory mf, boolean deep) {
        // The base class builds the map first and the payment keys are added to it.
        Map map = super.write(mf, deep);

        // lastUpdated goes out only in deep writes, while elapsed below is always written, so read
        // can rebuild the time from whichever it finds.
        if(deep) {
            mf.put(map, "lastUpdated", getLastUpdated());
        }
        
        // Users are written only when present, whereas terminal, cash drawer and payment terminal
        // below are written with a null id when absent.
        if(getVoidBy() != null) {
            mf.put(map, "voidBy", getVoidBy().getId());
        }
        
        if(getCreatedBy() != null) {
            mf.put(map, "createdBy", getCreatedBy().getId());
        }
        
        mf.put(map, "elapsed", getElapsed());

        mf.put(map, "dateSettled", getDateSettled());

        mf.put(map, "type", getType());

        mf.put(map, "cardType", getCardType());

        mf.put(map, "subTotal", getSubTotal());

        mf.put(map, "surcharge", getSurcharge());

        mf.put(map, "gratuity", getGratuity());

        mf.put(map, "tip", getTip());

        mf.put(map, "change", getChange());

        mf.put(map, "balance", getBalance());

        mf.put(map, "foreignCurrencyCode", getForeignCurrencyCode());

        mf.put(map, "foreignCurrencySubTotal", getForeignCurrencySubTotal());

        mf.put(map, "foreignCurrencySurcharge", getForeignCurrencySurcharge());

        mf.put(map, "foreignCurrencyGratuity", getForeignCurrencyGratuity());

        mf.put(map, "foreignCurrencyTip", getForeignCurrencyTip());

        mf.put(map, "foreignCurrencyTendered", getForeignCurrencyTendered());

        mf.put(map, "approval", getApproval());

        mf.put(map, "number", getNumber());

        mf.put(map, "expDate", getExpDate());

        mf.put(map, "cardSecurityCode", getCardSecurityCode());

        mf.put(map, "cardSecurityCodeConf", getCardSecurityCodeConf());

        mf.put(map, "zipCode", getZipCode());
        
        mf.put(map, "referenceNumber", getReferenceNumber());

        mf.put(map, "hostData", getHostData());

        mf.put(map, "jsonData", getJsonData());

        // Track data is never written; captured bytes go out as Base64 text, which read decodes.
        mf.put(map, "captured", getCaptured() == null ? null : Base64.encode(getCaptured()));

        mf.put(map, "mimeType", getMimeType());

        mf.put(map, "responseCode", getResponseCode());

        mf.put(map, "responseMsg", getResponseMsg());

        mf.put(map, "payrollTip", isPayrollTip());

        mf.put(map, "terminal", getTerminal() == null ? null : getTerminal().getId());

        mf.put(map, "cashDrawer", getCashDrawer() == null ? null : getCashDrawer().getId());

        mf.put(map, "paymentTerminal", getPaymentTerminal() == null ? null : getPaymentTerminal().getId());

        mf.put(map, "cardEntryMode", getCardEntryMode());

        return map;
    }

    /**
     * Parses the whole jsonData on each call and returns the text under tag; with no data, a
     * missing tag, a non-text value or unparsable JSON the error is logged where one occurs and
     * null comes back.
     */
    @SuppressWarnings({"UseOfObsoleteCollectionType"})
    public String getValue(String tag) {
        String val = null;
        try {
            if(jsonData != null && !jsonData.isEmpty()) {
                Map map = mapper.readValue(jsonData, Map.class);
                val = (String)map.get(tag);
            }
        } catch (Exception e) {
            Log.e(e);
        }
        return val;
    }

    /**
     * Reads the existing object (or starts empty), puts the entry and writes the JSON back through
     * setJsonData, which raises updated only if the text changed; on a parse failure the error is
     * logged and jsonData is left as it was.
     */
    @SuppressWarnings({"UseOfObsoleteCollectionType"})
    public void setValue(String tag, String val) {
        try {
            Map map = new HashMap();
            if(jsonData != null && !jsonData.isEmpty()) {
                map = mapper.readValue(jsonData, Map.class);
            }
            map.put(tag, val);
            setJsonData(Result.fromContent(map).toString());
        } catch (Exception e) {
            Log.e(e);
        }
    }

    /**
     * Removes the entry and returns its old value; once the object is empty jsonData becomes null
     * rather than an empty JSON object, and with no data nothing changes and null is returned.
     */
    @SuppressWarnings({"UseOfObsoleteCollectionType"})
    public String removeValue(String tag) {
        String val = null;
        try {
            if(jsonData != null && !jsonData.isEmpty()) {
                Map map = mapper.readValue(jsonData, Map.class);
                val = (String)map.remove(tag);
                setJsonData(map.isEmpty() ? null : Result.fromContent(map).toString());
            }
        } catch (Exception e) {
            Log.e(e);
        }
        return val;
    }

    public User getVoidBy() {
        return voidBy;
    }

    public User getCreatedBy() {
        return createdBy;
    }

    /**
     * Null and an unchanged value are both ignored, so this setter can never clear the reference
     * number and a repeated set does not mark the payment updated.
     */
    public void setReferenceNumber(String referenceNumber) {
        if(referenceNumber != null && (this.referenceNumber == null || !this.referenceNumber.equals(referenceNumber))) {
            this.referenceNumber = referenceNumber;
            updated = true;
        }
    }

    public void setHostData(String hostData) {
        this.hostData = hostData;
        updated = true;
    }

    /**
     * Null-safe comparison: updated is raised only when the text really changes, including null to
     * text and text to null.
     */
    public void setJsonData(String jsonData) {
        if((this.jsonData == null && jsonData != null) ||
            (this.jsonData != null && jsonData == null) ||
            (this.jsonData != null && jsonData != null && !this.jsonData.equals(jsonData))) {
            this.jsonData = jsonData;
            updated = true;
        }
    }

    public void setCaptured(byte[] captured) {
        this.captured = captured;
        updated = true;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
        updated = true;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
        updated = true;
    }

    public void setResponseMsg(String responseMsg) {
        this.responseMsg = responseMsg;
        updated = true;
    }

    public void setType(int type) {
        this.type = type;
        updated = true;
    }

    public void setCardType(int cardType) {
        this.cardType = cardType;
        updated = true;
    }

    public void setExpDate(String expDate) {
        this.expDate = expDate;
        updated = true;
    }

    public void setCardSecurityCode(String cardSecurityCode) {
        this.cardSecurityCode = cardSecurityCode;
        updated = true;
    }

    public void setCardSecurityCodeConf(String cardSecurityCodeConf) {
        this.cardSecurityCodeConf = cardSecurityCodeConf;
        updated = true;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
        updated = true;
    }

    public void setNumber(String number) {
        this.number = number;
        updated = true;
    }

    /**
     * Like setReferenceNumber, a null is ignored and the same value does not raise updated.
     */
    public void setApproval(String approval) {
        if(approval != null && (this.approval == null || !this.approval.equals(approval))) {
            this.approval = approval;
            updated = true;
        }
    }

    /**
     * The array is stored as passed, not copied; only the getters copy.
     */
    public void setTrack1(byte[] track1) {
        this.track1 = track1;
        updated = true;
    }

    public void setTrack2(byte[] track2) {
        this.track2 = track2;
        updated = true;
    }

    public void setTrack3(byte[] track3) {
        this.track3 = track3;
        updated = true;
    }

    public void setVoidBy(User voidBy) {
        this.voidBy = voidBy;
        updated = true;
    }

    public void setCreatedBy(User createdBy) {
        this.createdBy = createdBy;
        updated = true;
    }

    public void setDateSettled(Date dateSettled) {
        this.dateSettled = dateSettled;
        updated = true;
    }
    
    public boolean isSettled() {
        return dateSettled != null;
    }
    
    public Date getDateSettled() {
        return dateSettled;
    }

    public boolean isPayrollTip() {
        return payrollTip;
    }
    
    /**
     * True for manual, chip fallback to manual and card-not-present manual entry; swipe, chip, tap
     * and fallback to swipe count as card present.
     */
    public boolean isManual() {
        return cardEntryMode == PAYMENT_CARD_ENTRY_MODE_MANUAL || 
               cardEntryMode == PAYMENT_CARD_ENTRY_MODE_CHIP_FALLBACK_TO_MANUAL ||
               cardEntryMode == PAYMENT_CARD_ENTRY_MODE_CARD_NOT_PRESENT_MANUAL;
    }

    public int getCardEntryMode() {
        return cardEntryMode;
    }

    public void setCardEntryMode(int cardEntryMode) {
        if(this.cardEntryMode != cardEntryMode) {
            this.cardEntryMode = cardEntryMode;
            updated = true;
        }
    }

    public void setPayrollTip(boolean payrollTip) {
        this.payrollTip = payrollTip;
        updated = true;
    }

    public boolean isVoid() {
        return voidBy != null;
    }

    public void setSubTotal(long subTotal) {
        this.subTotal = subTotal;
        updated = true;
    }

    public void setSurcharge(long surcharge) {
        this.surcharge = surcharge;
        updated = true;
    }

    public void setGratuity(long gratuity) {
        this.gratuity = gratuity;
        updated = true;
    }

    public void setTip(long tip) {
        this.tip = tip;
        updated = true;
    }

    public void setChange(long change) {
        this.change = change;
        updated = true;
    }

    public void setBalance(Long balance) {
        this.balance = balance;
        updated = true;
    }

    public void setForeignCurrencyCode(String foreignCurrencyCode) {
        if(foreignCurrencyCode != null && (this.foreignCurrencyCode == null || !this.foreignCurrencyCode.equals(foreignCurrencyCode))) {
            this.foreignCurrencyCode = foreignCurrencyCode;
            updated = true;
        }
    }

    public void setForeignCurrencySubTotal(long foreignCurrencySubTotal) {
        this.foreignCurrencySubTotal = foreignCurrencySubTotal;
        updated = true;
    }

    public void setForeignCurrencySurcharge(long foreignCurrencySurcharge) {
        this.foreignCurrencySurcharge = foreignCurrencySurcharge;
        updated = true;
    }

    public void setForeignCurrencyGratuity(long foreignCurrencyGratuity) {
        this.foreignCurrencyGratuity = foreignCurrencyGratuity;
        updated = true;
    }

    public void setForeignCurrencyTip(long foreignCurrencyTip) {
        this.foreignCurrencyTip = foreignCurrencyTip;
        updated = true;
    }

    public void setForeignCurrencyTendered(long foreignCurrencyTendered) {
        this.foreignCurrencyTendered = foreignCurrencyTendered;
        updated = true;
    }

    public long getSubTotal() {
        return subTotal;
    }

    public long getSurcharge() {
        return surcharge;
    }

    public long getGratuity() {
        return gratuity;
    }

    public long getTip() {
        return tip;
    }

    /**
     * Example: subtotal 1000, surcharge 30, gratuity 0 and tip 200 give 1230; change is left out,
     * which applyApprovedAmount allows for by adding it separately.
     */
    public long getTotal() {
        return subTotal + surcharge + gratuity + tip;
    }

    public long getChange() {
        return change;
    }
    
    public Long getBalance() {
        return balance;
    }

    public String getForeignCurrencyCode() {
        return foreignCurrencyCode;
    }

    public long getForeignCurrencySubTotal() {
        return foreignCurrencySubTotal;
    }

    public long getForeignCurrencySurcharge() {
        return foreignCurrencySurcharge;
    }

    public long getForeignCurrencyGratuity() {
        return foreignCurrencyGratuity;
    }

    public long getForeignCurrencyTip() {
        return foreignCurrencyTip;
    }

    public long getForeignCurrencyTendered() {
        return foreignCurrencyTendered;
    }

    public long getForeignCurrencyTotal() {
        return foreignCurrencySubTotal + foreignCurrencySurcharge + foreignCurrencyGratuity + foreignCurrencyTip;
    }

    public CustomerOrder getOrder() {
        return order;
    }

    /**
     * Plain assignment with no updated flag, because the order link is not serialized.
     */
    public void setOrder(CustomerOrder order) {
        this.order = order;
    }

    /**
     * Null is ignored and an equal terminal leaves updated alone; the field only goes back to null
     * in release.
     */
    public void setTerminal(Terminal terminal) {
        if(terminal != null && (this.terminal == null || !this.terminal.equals(terminal))) {
            this.terminal = terminal;
            updated = true;
        }
    }

    public Terminal getTerminal() {
        return terminal;
    }

    /**
     * Same null and equality rule as setTerminal.
     */
    public void setCashDrawer(CashDrawer cashDrawer) {
        if(cashDrawer != null && (this.cashDrawer == null || !this.cashDrawer.equals(cashDrawer))) {
            this.cashDrawer = cashDrawer;
            updated = true;
        }
    }

    public CashDrawer getCashDrawer() {
        return cashDrawer;
    }

    /**
     * Same null and equality rule as setTerminal.
     */
    public void setPaymentTerminal(PaymentTerminal paymentTerminal) {
        if(paymentTerminal != null && (this.paymentTerminal == null || !this.paymentTerminal.equals(paymentTerminal))) {
            this.paymentTerminal = paymentTerminal;
            updated = true;
        }
    }

    public PaymentTerminal getPaymentTerminal() {
        return paymentTerminal;
    }

    public int getType() {
        return type;
    }

    public int getCardType() {
        return cardType;
    }

    public String getApproval() {
        return approval;
    }

    public String getNumber() {
        return number;
    }

    public String getLast4Digits() {
        // Numbers longer than four characters are cut to their last four, so "4111111111111111"
        // gives "1111"; shorter ones and null come back unchanged.
        return (number != null && number.length() > 4) ? number.substring(number.length() - 4) : number;
    }

    public String getExpDate() {
        return expDate;
    }

    public String getCardSecurityCode() {
        return cardSecurityCode;
    }

    public String getCardSecurityCodeConf() {
        return cardSecurityCodeConf;
    }

    public String getZipCode() {
        return zipCode;
    }

    public String getReferenceNumber() {
        return referenceNumber;
    }

    public String getHostData() {
        return hostData;
    }

    public String getJsonData() {
        return jsonData;
    }

    public byte[] getCaptured() {
        return captured;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public String getResponseMsg() {
        return responseMsg;
    }

    public byte[] getTrack1() {
        // Returns a fresh copy so callers cannot alter the stored track bytes; null stays null.
        byte[] copy = null;
        if(track1 != null) {
            copy = new byte[track1.length];
            System.arraycopy(track1, 0, copy, 0, track1.length);
        }
        return copy;
    }

    public byte[] getTrack2() {
        byte[] copy = null;
        if(track2 != null) {
            copy = new byte[track2.length];
            System.arraycopy(track2, 0, copy, 0, track2.length);
        }
        return copy;
    }

    public byte[] getTrack3() {
        byte[] copy = null;
        if(track3 != null) {
            copy = new byte[track3.length];
            System.arraycopy(track3, 0, copy, 0, track3.length);
        }
        return copy;
    }

    /**
     * Card-like and host-checked types are approved only when responseCode parses as the integer
     * 0, so "0" and "00" pass while "05", null or non-numeric text fail; cash, coupon, check, bill
     * and custom types count as approved.
     */
    public boolean isApproved() {
        boolean approved = true;
        switch(type) {
            case Payment.PAYMENT_DEPOSIT_ON_TS:
            case Payment.PAYMENT_CREDIT:
            case Payment.PAYMENT_DEBIT:
            case Payment.PAYMENT_GIFT:
            case Payment.PAYMENT_EXT_CREDIT:
            case Payment.PAYMENT_EXT_DEBIT:
            case Payment.PAYMENT_CREDIT_AUTH_ONLY:
            case Payment.PAYMENT_EXT_GIFT:
            case Payment.PAYMENT_ROOM_CHARGE:
            case Payment.PAYMENT_OTHER:
            case Payment.PAYMENT_ONLINE_CREDIT:
            case Payment.PAYMENT_PLAY_CARD:
            case Payment.PAYMENT_NOSHER:
                try {
                    approved = responseCode != null && Integer.parseInt(responseCode) == 0;
                } catch (NumberFormatException nfe) {
                    approved = false;
                }
                break;
        }
        return approved;
    }

    /**
     * Starts from true and clears it for coupons, checks, void payments, cash unless
     * ALLOW_CASH_TIP is "true", and gift unless a gift terminal id is set and cash back is off for
     * gift payments.
     */
    public boolean isTipAdjustable(Store store) {
        boolean canTipAdjust = true;

        canTipAdjust &= type != PAYMENT_COUPON;

        canTipAdjust &= type != PAYMENT_CHECK;

        canTipAdjust &= !isVoid();

        if(type == PAYMENT_CASH)
        {
            canTipAdjust &= Boolean.parseBoolean(store.getParam("ALLOW_CASH_TIP"));
        }

        if(type == PAYMENT_GIFT)
        {
            canTipAdjust &= (store.getParam("PAYMENT_GIFT_TERMINAL_ID") != null && store.getParam("PAYMENT_GIFT_TERMINAL_ID").length() != 0 && !store.allowCashBack(type));
        }

        return canTipAdjust;

    }

    /**
     * Every case isTipAdjustable rejects also counts as already adjusted here, alongside a
     * non-zero tip or the tipAdj tag set to "true". Example: a cash payment with tip 0 in a store
     * without ALLOW_CASH_TIP reports adjusted.
     */
    public boolean isTipAdjusted(Store store) {
        boolean tipAdjusted = tip != 0;

        if(type == PAYMENT_CASH)
        {
            tipAdjusted |= !Boolean.parseBoolean(store.getParam("ALLOW_CASH_TIP"));
        }

        if(type == PAYMENT_GIFT)
        {
            tipAdjusted |= !(store.getParam("PAYMENT_GIFT_TERMINAL_ID") != null && store.getParam("PAYMENT_GIFT_TERMINAL_ID").length() != 0 && !store.allowCashBack(type));
        }

        tipAdjusted |= type == PAYMENT_CHECK;

        tipAdjusted |= type == PAYMENT_COUPON;

        tipAdjusted |= isVoid();

        // getValue returns null when the tag is absent, and parseBoolean reads null as false.
        tipAdjusted = tipAdjusted || Boolean.parseBoolean(getValue(TAG_TIP_ADJUSTED));

        return tipAdjusted;
    }    
    
    /**
     * The store decides per payment type whether the drawer opens, and that answer is used as
     * whether the payment is kept in the cash drawer.
     */
    public static boolean isStoredInCashDrawer(Store store, int type) {
        return store.openDrawer(type);
    }

    /**
     * Uses the default bundle; the overload below looks the bundle up by name.
     */
    public static String getLabel(Store store, int type) {
        return getLabel(store, type, ResourceBundle.getInstance());
    }

    public static String getLabel(Store store, int type, String bundleName) {
        return getLabel(store, type, ResourceBundle.getInstance(bundleName));
    }

    /**
     * Reverse of getLabel against the default bundle only: the first matching key wins and null
     * comes back for custom types or unknown text.
     */
    public static Integer getPaymentTypeNumber(String label) {
        ResourceBundle bundle = ResourceBundle.getInstance();
        Integer returnValue = null;
        if (label.equals(bundle.getString("DEPOSIT_ON_TS"))) {
            returnValue = Payment.PAYMENT_DEPOSIT_ON_TS;
        } else if (label.equals(bundle.getString("CASH"))) {            
            returnValue = Payment.PAYMENT_CASH;
        } else if (label.equals(bundle.getString("CREDIT"))) {            
            returnValue = Payment.PAYMENT_CREDIT;
        } else if (label.equals(bundle.getString("DEBIT"))) {            
            returnValue = Payment.PAYMENT_DEBIT;
        } else if (label.equals(bundle.getString("EXT_CREDIT"))) {            
            returnValue = Payment.PAYMENT_EXT_CREDIT;
        } else if (label.equals(bundle.getString("EXT_DEBIT"))) {            
            returnValue = Payment.PAYMENT_EXT_DEBIT;
        } else if (label.equals(bundle.getString("GIFT"))) {            
            returnValue = Payment.PAYMENT_GIFT;
        } else if (label.equals(bundle.getString("COUPON"))) {            
            returnValue = Payment.PAYMENT_COUPON;
        } else if (label.equals(bundle.getString("CHECK"))) {            
            returnValue = Payment.PAYMENT_CHECK;
        } else if (label.equals(bundle.getString("BILL"))) {            
            returnValue = Payment.PAYMENT_BILL;
        } else if (label.equals(bundle.getString("CREDIT_AUTH_ONLY"))) {
            returnValue = Payment.PAYMENT_CREDIT_AUTH_ONLY;
        } else if (label.equals(bundle.getString("EXT_GIFT"))) {
            returnValue = Payment.PAYMENT_EXT_GIFT;
        } else if (label.equals(bundle.getString("ROOM_CHARGE"))) {
            returnValue = Payment.PAYMENT_ROOM_CHARGE;
        } else if (label.equals(bundle.getString("ONLINE_CREDIT"))) {
            returnValue = Payment.PAYMENT_ONLINE_CREDIT;
        } else if (label.equals(bundle.getString("PLAY_CARD"))) {
            returnValue = Payment.PAYMENT_PLAY_CARD;
        } else if (label.equals(bundle.getString("NOSHER"))) {
            returnValue = Payment.PAYMENT_NOSHER;
        } else if (label.equals(bundle.getString("OTHER"))) {
            returnValue = Payment.PAYMENT_OTHER;
        }
        return returnValue;
    }
    
    private static String getLabel(Store store, int type, ResourceBundle bundle) {
        // UNKNOWN stays for any code without a case and for a custom id the store doesn't know.
        String label = bundle.getString("UNKNOWN");
        if(type < -1) {
            CustomPaymentType customPaymentType = store.getCustomPaymentType(-type);
            if(customPaymentType != null) {
                label = customPaymentType.getName();
            }
        } else {
            switch(type) {
                case Payment.PAYMENT_DEPOSIT_ON_TS:
                    label = bundle.getString("DEPOSIT_ON_TS");
                    break;
                case Payment.PAYMENT_CASH:
                    label = bundle.getString("CASH");
                    break;
                case Payment.PAYMENT_CREDIT:
                    label = bundle.getString("CREDIT");
                    break;
                case Payment.PAYMENT_DEBIT:
                    label = bundle.getString("DEBIT");
                    break;
                case Payment.PAYMENT_GIFT:
                    label = bundle.getString("GIFT");
                    break;
                case Payment.PAYMENT_COUPON:
                    label = bundle.getString("COUPON");
                    break;
                case Payment.PAYMENT_CHECK:
                    label = bundle.getString("CHECK");
                    break;
                case Payment.PAYMENT_BILL:
                    label = bundle.getString("BILL");
                    break;
                case Payment.PAYMENT_EXT_CREDIT:
                    label = bundle.getString("EXT_CREDIT");
                    break;
                case Payment.PAYMENT_EXT_DEBIT:
                    label = bundle.getString("EXT_DEBIT");
                    break;
                case Payment.PAYMENT_CREDIT_AUTH_ONLY:
                    label = bundle.getString("CREDIT_AUTH_ONLY");
                    break;
                case Payment.PAYMENT_EXT_GIFT:
                    label = bundle.getString("EXT_GIFT");
                    break;
                case Payment.PAYMENT_ROOM_CHARGE:
                    label = bundle.getString("ROOM_CHARGE");
                    break;
                case Payment.PAYMENT_ONLINE_CREDIT:
                    label = bundle.getString("ONLINE_CREDIT");
                    break;
                case Payment.PAYMENT_PLAY_CARD:
                    label = bundle.getString("PLAY_CARD");
                    break;
                case Payment.PAYMENT_NOSHER:
                    label = bundle.getString("NOSHER");
                    break;
                case Payment.PAYMENT_OTHER:
                    label = bundle.getString("OTHER");
                    break;
            }
        }
        return label;
    }

    public static String getCardTypeLabel(int cardType) {
        return getCardTypeLabel(cardType, ResourceBundle.getInstance());
    }

    public static String getCardTypeLabel(int cardType, String bundleName) {
        return getCardTypeLabel(cardType, ResourceBundle.getInstance(bundleName));
    }

    /**
     * Brand names are fixed text; only the fallback for unknown codes comes from the bundle.
     */
    public static String getCardTypeLabel(int cardType, ResourceBundle bundle) {
        String label = bundle.getString("OTHER");
        switch(cardType) {
            case CreditCard.NONE:
                label = "N/A";
                break;
            case CreditCard.AMEX:
                label = "Amex";
                break;
            case CreditCard.VISA:
                label = "Visa";
                break;
            case CreditCard.MASTER_CARD:
                label = "MasterCard";
                break;
            case CreditCard.DISCOVER:
                label = "Discover";
                break;
            case CreditCard.DINERS:
                label = "Diners";
                break;
            case CreditCard.CARTE_BLANCHE:
                label = "Carte Blanche";
                break;
            case CreditCard.JCB:
                label = "JCB";
                break;
        }
        return label;
    }

    /**
     * Detection of the brand from the digits is left entirely to CreditCard.
     */
    public static int getCardType(String cardNumber) {
        return CreditCard.getCardType(cardNumber);
    }

    public static String getCardEntryModeLabel(int cardEntryMode) {
        return getCardEntryModeLabel(cardEntryMode, ResourceBundle.getInstance());
    }

    public static String getCardEntryModeLabel(int cardEntryMode, String bundleName) {
        return getCardEntryModeLabel(cardEntryMode, ResourceBundle.getInstance(bundleName));
    }

    /**
     * Codes outside 0 to 6 fall back to the bundle's OTHER text.
     */
    public static String getCardEntryModeLabel(int cardEntryMode, ResourceBundle bundle) {
        String label = bundle.getString("OTHER");
        switch(cardEntryMode) {
            case PAYMENT_CARD_ENTRY_MODE_SWIPE:
                label = bundle.getString("CARD_ENTRY_MODE_SWIPE");
                break;
            case PAYMENT_CARD_ENTRY_MODE_MANUAL:
                label = bundle.getString("CARD_ENTRY_MODE_MANUAL");
                break;
            case PAYMENT_CARD_ENTRY_MODE_CHIP:
                label = bundle.getString("CARD_ENTRY_MODE_CHIP");
                break;
            case PAYMENT_CARD_ENTRY_MODE_TAP:
                label = bundle.getString("CARD_ENTRY_MODE_TAP");
                break;
            case PAYMENT_CARD_ENTRY_MODE_CHIP_FALLBACK_TO_MANUAL:
                label = bundle.getString("CARD_ENTRY_MODE_CHIP_FALLBACK_TO_MANUAL");
                break;
            case PAYMENT_CARD_ENTRY_MODE_CHIP_FALLBACK_TO_SWIPE:
                label = bundle.getString("CARD_ENTRY_MODE_CHIP_FALLBACK_TO_SWIPE");
                break;
            case PAYMENT_CARD_ENTRY_MODE_CARD_NOT_PRESENT_MANUAL:
                label = bundle.getString("CARD_ENTRY_MODE_CARD_NOT_PRESENT_MANUAL");
                break;
        }
        return label;
    }

    public static String getSurchargeLabel(Store store, String bundleName) {
        return getSurchargeLabel(store, ResourceBundle.getInstance(bundleName));
    }

    /**
     * A non-empty SURCHARGE_LABEL store parameter overrides the bundle text; null or empty falls
     * back to it.
     */
    public static String getSurchargeLabel(Store store, ResourceBundle bundle) {
        String label = store.getParam("SURCHARGE_LABEL");
        if(label == null || label.isEmpty()) {
            label = bundle.getString("SURCHARGE");
        }
        return label;
    }

    /**
     * Only credit, debit, their external forms and auth-only payments are cleared; other types
     * keep their card fields untouched.
     */
    public void clearCardHolderData() {
        if(type == Payment.PAYMENT_CREDIT || type == Payment.PAYMENT_DEBIT || type == Payment.PAYMENT_EXT_CREDIT || type == Payment.PAYMENT_EXT_DEBIT || type == Payment.PAYMENT_CREDIT_AUTH_ONLY) {
            // A number already holding '*' is treated as masked and kept as it is; otherwise it
            // shrinks to the last four digits, e.g. "4111111111111111" becomes "1111".
            if(number != null && !number.contains("*")) {
                number = getLast4Digits();
            }
            track1 = null;
            track2 = null;
            track3 = null;
            expDate = null;
            cardSecurityCode = null;
            updated = true;
        }
    }

    @Override
    public void deleting(EventObject eo) throws DeleteVetoException {
        // Refuses deletion of the very terminal this payment references, with a message built from
        // the terminal name and this payment's name.
        Object source = eo.getSource();
        if(source instanceof Terminal && terminal.equals(source)) {
            String[] params = new String[] {
                ((Terminal)source).getName(),
                getName()
            };
            throw new DeleteVetoException(this, Selnoto.getResourceBundle().getString("PAYMENT_TERMINAL_X_IS_PART_OF_PAYMENT_Y", params));
        }
    }

    @Override
    public void deleted(EventObject eo) {
        // Only when this payment itself is deleted does it drop its terminal link and listener
        // registration before the base handling.
        if(eo.getSource() == this) {
            release();
        }
        super.deleted(eo);
    }

    @Override
    public void release() {
        // Detaches from the terminal's serializer so later terminal deletes no longer consult this
        // payment; the field is cleared directly, so updated is not raised.
        if(terminal != null) {
            terminal.getSerializer().removeDeleteVetoListener(this);
            terminal = null;
        }
    }

    public void print(ResourceBundle bundle, Store store, PrintStream ps, String locale, boolean includePaymentDetails) {
        if(getName() != null) {
            ps.println(bundle.getString("NAME") + ": " + getName());
        }
        // The locale argument is passed as a bundle name for the type label, while the card type
        // label uses the default bundle.
        ps.println("TYPE: " + getLabel(store, getType(), locale));
        ps.println("CARD TYPE: " + getCardTypeLabel(getCardType()));
        // Card number and expiry are printed only when the caller asks for payment details.
        if(includePaymentDetails) {
            ps.println(bundle.getString("NUMBER") + ": " + getNumber());
            ps.println(bundle.getString("EXP_DATE") + ": " + getExpDate());
        }
        if(getApproval() != null) {
            ps.println(bundle.getString("APPROVAL") + ": " + getApproval());
        }
        if(getReferenceNumber() != null) {
            ps.println("REF#: " + getReferenceNumber());
        }
        if(getCreatedBy() != null) {
            ps.println("CREATED BY: " + getCreatedBy().getName() + " (ID: " + getCreatedBy().getId() + ")");
        }
        if(getVoidBy() != null) {
            ps.println("VOIDED BY: " + getVoidBy().getName() + " (ID: " + getVoidBy().getId() + ")");
        }
        ps.println(bundle.getString("SUB_TOTAL") + ": " + Formatter.formatAmount(getSubTotal()));
        ps.println(bundle.getString("SURCHARGE") + ": " + Formatter.formatAmount(getSurcharge()));
        ps.println(bundle.getString("GRATUITY") + ": " + Formatter.formatAmount(getGratuity()));
        ps.println(bundle.getString("TIP") + ": " + Formatter.formatAmount(getTip()));
        ps.println(bundle.getString("TOTAL") + ": " + Formatter.formatAmount(getTotal()));
        ps.println(bundle.getString("CHANGE_DUE") + ": " + Formatter.formatAmount(getChange()));
        if(getBalance() != null) {
            ps.println("BALANCE: " + Formatter.formatAmount(getBalance()));
        }
    }

    /**
     * The rate carries six implied decimals: local 1000 at rate 1,500,000 (1.5) gives
     * round(1,500,000,000 / 1e6) = 1500.
     */
    public static long exchangeToForeignCurrency(long localValue, long exchangeRate) {
        return Math.round((exchangeRate * localValue) / 1e6);
    }

    /**
     * Inverse of exchangeToForeignCurrency, with the rate as the first argument here: 1500 at rate
     * 1,500,000 gives round(1,500,000,000 / 1,500,000) = 1000.
     */
    public static long exchangeFromForeignCurrency(long exchangeRate, long foreignValue) {
        return Math.round((foreignValue * 1000000L) / (double)exchangeRate);
    }
    
    /**
     * Field-by-field match that treats null text like the substitute from getNonNullValue and
     * compares linked users, terminal, drawer and payment terminal by identity; foreign-currency
     * amounts, security codes, zip, track data, settlement date and response fields take no part.
     */
    public boolean isEquivalent(Object o) {
        boolean equivalent = getClass().isInstance(o);
        if(equivalent) {
            Payment p = (Payment)o;
            boolean last4Equal = false;
            // Last-four matching is only worked out for card types; elsewhere last4Equal stays
            // false and the numbers must match exactly.
            if(type == PAYMENT_CREDIT || type == PAYMENT_DEBIT || type == PAYMENT_EXT_CREDIT || type == PAYMENT_EXT_DEBIT || type == PAYMENT_CREDIT_AUTH_ONLY) {
                if(getLast4Digits() != null && p.getLast4Digits() != null) {
                    last4Equal = getLast4Digits().equals(p.getLast4Digits());
                }
            }
            equivalent = StringUtils.getNonNullValue(name).equals(StringUtils.getNonNullValue(p.getName())) &&
                         StringUtils.getNonNullValue(description).equals(StringUtils.getNonNullValue(p.getDescription())) &&
                         terminal == p.getTerminal() &&
                         type == p.getType() &&
                         cardType == p.getCardType() &&
                         getSubTotal() == p.getSubTotal() &&
                         getSurcharge() == p.getSurcharge() &&
                         getGratuity() == p.getGratuity() &&
                         getTip() == p.getTip() &&
                         getChange() == p.getChange() &&
                         ((getBalance() == null && p.getBalance() == null) || (getBalance() != null && p.getBalance() != null && getBalance().equals(p.getBalance()))) &&

                         (StringUtils.getNonNullValue(number).equals(StringUtils.getNonNullValue(p.getNumber())) ||
                          (!StringUtils.getNonNullValue(number).contains("*") && !StringUtils.getNonNullValue(p.getNumber()).contains("*") && last4Equal)) &&

                         StringUtils.getNonNullValue(expDate).equals(StringUtils.getNonNullValue(p.getExpDate())) &&
                         StringUtils.getNonNullValue(approval).equals(StringUtils.getNonNullValue(p.getApproval())) &&
                         StringUtils.getNonNullValue(referenceNumber).equals(StringUtils.getNonNullValue(p.getReferenceNumber())) &&
                         StringUtils.getNonNullValue(hostData).equals(StringUtils.getNonNullValue(p.getHostData())) &&
                         StringUtils.getNonNullValue(jsonData).equals(StringUtils.getNonNullValue(p.getJsonData())) &&
                         ((captured == null && p.getCaptured() == null) || ByteUtils.equals(captured, p.getCaptured())) &&
                         StringUtils.getNonNullValue(mimeType).equals(StringUtils.getNonNullValue(p.getMimeType())) &&
                         voidBy == p.getVoidBy() &&
                         createdBy == p.getCreatedBy() &&
                         payrollTip == p.isPayrollTip() &&
                         cardEntryMode == p.getCardEntryMode() &&
                         cashDrawer == p.getCashDrawer() &&
                         paymentTerminal == p.getPaymentTerminal();
        }
        return equivalent;
    }
    
    public long getTax() {
        // Void payments and payments without an order carry no tax.
        long tax = 0;
        if(!isVoid() && order != null) {
            long total = order.getTotal();
            long taxTotal = order.getTax();
            // A payment covering the whole order total takes all of the tax; otherwise the tax is
            // split by subtotal share.
            if(getSubTotal() != total) {
                long balance = order.getBalanceDue();
                double percent;
                // Counts the order's non-void payments; the loop below counts down once per
                // payment it passes, void or not, to spot the last one.
                int sum = 0;
                for(Payment p : order.getPayments()) {
                    if(!p.isVoid()) {
                        sum ++;
                    }
                }
                boolean found = false;
                // tax left over after the shares of the payments before this one
                long remaining = taxTotal;
                for(Payment p : order.getPayments()) {
                    // Share rounded down, e.g. subtotal 333 of total 1000 with tax 80 gives
                    // floor(26.64) = 26.
                    percent = Math.floor((p.getSubTotal() / (double)total) * (double)(taxTotal));
                    sum--;
                    if(p == this) {
                        found = true;
                        // The last payment of a fully paid order gets the remainder, absorbing the
                        // rounding: subtotals 333, 333 and 334 get 26, 26 and 80 - 52 = 28,
                        // totalling 80.
                        tax = sum == 0 && balance == 0 ? remaining : (long)percent;
                        break;
                    } else {
                        remaining -= (long)percent;
                    }
                }
                // This payment is not yet in the order's list: if it settles the exact balance due
                // it takes what is left after every listed share, else its own rounded-down share.
                if(!found) {
                    if(balance == getSubTotal()) {
                        tax = remaining;
                    } else {
                        tax = (long)Math.floor((getSubTotal() / (double)total) * (double)(taxTotal));
                    }
                }
            } else {
                tax = taxTotal;
            }
        }
        return tax;
    }

    /**
     * Same split as getTax over the order's comp plus discount total, but each share is rounded to
     * nearest instead of down.
     */
    public long getCompAndDiscountAmount() {
        long discount = 0;
        if(!isVoid() && order != null) {
            long total = order.getTotal();
            long discountTotal = order.getCompTotal() + order.getDiscountTotal();
            if(getSubTotal() != total) {
                long balance = order.getBalanceDue();
                long percent;
                int sum = 0;
                for(Payment p : order.getPayments()) {
                    if(!p.isVoid()) {
                        sum ++;
                    }
                }
                boolean found = false;
                // discount left over after the shares of the payments before this one
                long remaining = discountTotal;
                for(Payment p : order.getPayments()) {
                    percent = Math.round(discountTotal * (p.getSubTotal() / (double)total));
                    sum--;
                    if(p == this) {
                        found = true;
                        // With discounts of 100 on a total of 1000 and two payments of 500 on a
                        // paid-off order, the first gets round(50) = 50 and the second the
                        // remaining 50.
                        discount = sum == 0 && balance == 0 ? remaining : percent;
                        break;
                    } else {
                        remaining -= percent;
                    }
                }
                if(!found) {
                    if(balance == getSubTotal()) {
                        discount = remaining;
                    } else {
                        discount = Math.round(discountTotal * (getSubTotal() / (double)total));
                    }
                }
            } else {
                discount = discountTotal;
            }
        }
        return discount;
    }
    
    @Override
    public int compareTo(Object o) {
        int r = 0;
        // Equal objects compare as 0; others order by creation time, earliest first, with hash
        // codes breaking ties, and the base ordering is used when either creation date is missing.
        if(!equals(o)) {
            if(getDateCreated() != null && ((Payment)o).getDateCreated() != null) {
                r = getDateCreated().getTime() < ((Payment)o).getDateCreated().getTime() ? -1 : getDateCreated().getTime() == ((Payment)o).getDateCreated().getTime() ? 0 : 1;
                if(r == 0) {
                    r = hashCode() < o.hashCode() ? -1 : hashCode() == o.hashCode() ? 0 : 1;
                }
            } else {
                r = super.compareTo(o);
            }
        }
        return r;
    }
    
    /**
     * When the host approves an amount other than total plus change, it is spread over the parts
     * in order: subtotal and surcharge first, then gratuity, then change, with any excess over all
     * of those becoming tip.
     */
    public static void applyApprovedAmount(Store store, Payment payment, long approvedAmount) {
        if(approvedAmount != payment.getTotal() + payment.getChange()) {
            // Example: subtotal 1000 and nothing else with 1200 approved makes tip 200.
            if(approvedAmount > payment.getSubTotal() + payment.getSurcharge() + payment.getChange() + payment.getGratuity()) {
                payment.setTip(approvedAmount - payment.getSubTotal() - payment.getSurcharge() - payment.getChange() - payment.getGratuity());
            } else if(approvedAmount > payment.getSubTotal() + payment.getSurcharge() + payment.getGratuity()) {
                payment.setChange(approvedAmount - payment.getSubTotal() - payment.getSurcharge() - payment.getGratuity());
                payment.setTip(0);
            } else if(approvedAmount > payment.getSubTotal() + payment.getSurcharge()) {
                payment.setGratuity(approvedAmount - payment.getSubTotal() - payment.getSurcharge());
                payment.setChange(0);
                payment.setTip(0);
            } else {
                long subTotal = approvedAmount;
                if(payment.getType() == PAYMENT_CREDIT || payment.getType() == PAYMENT_EXT_CREDIT || payment.getType() == PAYMENT_ONLINE_CREDIT) {
                    // Credit surcharges are recalculated unless the store removes them
                    // (CC_SURCHARGE_REMOVE true) and the payment has none; the subtotal is capped
                    // at its current value.
                    if(!Boolean.parseBoolean(store.getParam("CC_SURCHARGE_REMOVE")) || payment.getSurcharge() > 0) { 
                        subTotal = calculateSubTotal(store, approvedAmount, payment.getSubTotal());
                    }
                }
                payment.setSubTotal(subTotal);
                payment.setSurcharge(approvedAmount - subTotal);
                payment.setGratuity(0);
                payment.setChange(0);
                payment.setTip(0);
            }
        }
    }
    
    /**
     * Takes the larger of the flat fee and the percentage charge, where the percentage parameter
     * is divided by 10000: with 300, a total of 1000 gives round(30) = 30, but a flat fee of 50
     * would win. Non-numeric parameters make parseLong throw.
     */
    public static long calculateSurcharge(Store store, long total) {
        String flatFee = store.getParam("CC_SURCHARGE_FLAT_FEE");
        String percent = store.getParam("CC_SURCHARGE_PERCENTAGE");
        long surcharge = (flatFee == null || flatFee.isEmpty()) ? 0 : Long.parseLong(flatFee);
        if(percent != null && !percent.isEmpty()) {
            double val = total * Long.parseLong(percent);
            long calc = Math.round(val / 10000.0);
            if(calc > surcharge) {
                surcharge = calc;
            }
        }
        return surcharge;
    }
    
    /**
     * Splits a surcharge-inclusive total back into subtotal and surcharge, then caps the subtotal
     * at max; without a percentage the whole total counts as subtotal before the flat-fee step.
     */
    public static long calculateSubTotal(Store store, long total, long max) {
        long subTotal = 0;
        long surcharge = 0;
        String ff = store.getParam("CC_SURCHARGE_FLAT_FEE");
        String pct = store.getParam("CC_SURCHARGE_PERCENTAGE");
        if(pct != null && !pct.isEmpty() && Long.parseLong(pct) != 0) {
            double val = Long.parseLong(pct) / 10000d;
            // First guess by dividing out the rate: with 300 (3%) and a total of 1000, floor(1000
            // / 1.03) = 970 with surcharge 30.
            subTotal = (long)Math.floor(total / (val + 1));
            surcharge = total - subTotal;
            // Moves one unit at a time from surcharge to subtotal while the surcharge computed for
            // the subtotal is still smaller: 970 gives 29 < 30, so 971/29; 971 gives 29, so the
            // loop stops at 971 + 29 = 1000.
            while(surcharge > 1 && calculateSurcharge(store, subTotal) < surcharge) {
                subTotal++;
                surcharge--;
            }
        } else {
            subTotal = total;
        }
        // A non-zero flat fee larger than the percentage surcharge takes over, so with a fee of 50
        // and no percentage a total of 1000 yields a subtotal of 950.
        if(ff != null && !ff.isEmpty() && Long.parseLong(ff) != 0 && Long.parseLong(ff) > surcharge) {
            subTotal = total - Long.parseLong(ff);
        }
        if(subTotal > max) {
            subTotal = max;
        }
        return subTotal;
    }
    
    public static boolean showCashBack(Store store, Payment payment) {
        return showCashBack(store, payment.getType());
    }

    public static boolean showCashBack(Store store, int paymentType) {
        // Cash back is offered only where the store allows it, and never for cash or check.
        return store.allowCashBack(paymentType) && paymentType != PAYMENT_CASH && paymentType != PAYMENT_CHECK;
    }
    
    public static boolean showTendered(Store store, Payment payment) {
        return showTendered(store, payment.getType());
    }
    
    public static boolean showTendered(Store store, int paymentType) {
        // Cash always shows a tendered amount; other types follow the store setting.
        return store.allowTendered(paymentType) || paymentType == PAYMENT_CASH;
    }    
    
    public boolean isUnfinalized() {
        // Auth-only payments, and NOSHER payments whose reference number is exactly "FORCE", count
        // as unfinalized until they are voided.
        return (getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY || (getType() == Payment.PAYMENT_NOSHER && getReferenceNumber() != null && getReferenceNumber().equals("FORCE"))) &&
                !isVoid();
    }
    
}
