/*
 * Holds one payment card's details and its transaction amounts, extending CardData with fields
 * filled from a magnetic card, from a raw track string or from a map. The card-based constructors
 * take the bytes of each sensitive value, encrypt them with the RSA public key when one is passed,
 * and store the result as Base64 text. A masked form of the account number is kept in plain text
 * beside it. read and write move every field to and from a map under keys named after the fields,
 * after the superclass has handled the CardData part, so a map written here reads back into the
 * same values.
 */
package com.selnoto.host;

import com.codename1.util.Base64;
import com.selnoto.db.MappingFactory;
import com.selnoto.device.CardData;
import com.selnoto.device.MagneticCard;
import com.selnoto.device.MagneticReader;
import com.selnoto.net.Security;
import com.selnoto.touchscreen.Payment;

import java.util.Map;

import org.bouncycastle.crypto.params.RSAKeyParameters;

public class PaymentCardData extends CardData {
    /**
     * Base64 text of the account number's bytes, encrypted when a public key was supplied; the
     * card constructors and setNumber(RSAKeyParameters, String) set it together with maskedNumber.
     */
    protected String number;
    /**
     * Base64 text of the MMYY expiration date, encrypted or not by the same rule as number.
     */
    protected String expDate;
    /**
     * Plain result of Payment.maskNumber on the unencoded account number.
     */
    protected String maskedNumber;
    protected String name;
    protected long subTotal;
    protected long tip;
    protected long tax;
    protected String approval;
    protected String cardSecurityCode;
    protected String cardSecurityCodePresence;
    protected String refNumber;
    protected String origRefNumber;
    protected String avsData;

    public PaymentCardData() {
    }

    /**
     * Passes a null key to CardData and does not set any of the fields declared in this class
     * itself.
     */
    public PaymentCardData(MagneticCard card) throws Exception {
        super(null, card);
    }

    /**
     * Leaves all reading to CardData's reader constructor; none of the fields declared here are
     * set by it.
     */
    public PaymentCardData(MagneticReader reader) throws Exception {
        super(reader);
    }

    /**
     * Each field is filled only when the card returns a non-null value, so a card without an
     * account number leaves number and maskedNumber null.
     */
    public PaymentCardData(RSAKeyParameters publicKey, MagneticCard card) throws Exception {
        super(publicKey, card);
        if(card.getAccountNumber() != null) {
            String accountNumber = card.getAccountNumber();
            byte[] number = accountNumber.getBytes();
            // With a null key the raw bytes are Base64 encoded unchanged; the masked number is
            // made from the plain account number, never from the encoded one.
            setNumber(Base64.encode(publicKey != null ? Security.encrypt(publicKey, number) : number));
            setMaskedNumber(Payment.maskNumber(accountNumber));
        }
        if(card.getExpirationDateMMYY() != null) {
            byte[] expDate = card.getExpirationDateMMYY().getBytes();
            // Same rule as the number with the ternary written the other way round: encrypt only
            // when a key is present.
            setExpDate(Base64.encode(publicKey == null ? expDate :Security.encrypt(publicKey, expDate)));
        }
        if(card.getFormattedName() != null) {
            // The name is stored as plain text and is never encrypted.
            setName(card.getFormattedName());
        }

    }

    /**
     * Runs CardData's no-argument constructor; the whole track, encrypted when a key is given,
     * becomes Base64 track2 text. A null track throws NullPointerException at getBytes.
     */
    public PaymentCardData(RSAKeyParameters publicKey, String track) throws Exception {
        byte[] data = track.getBytes();
        data = publicKey != null ? Security.encrypt(publicKey, data) : data;
        setTrack2(Base64.encode(data));
        // Only a track framed by ';' at the start and '?' at the end yields a number, taken from
        // the characters between the two, so ";123?" gives "123". Any other track leaves number
        // and maskedNumber null.
        if(track.startsWith(";") && track.endsWith("?")) {
            String number = track.substring(1, track.length()-1);
            byte[] numberBytes = number.getBytes();
            setNumber(Base64.encode(publicKey == null ? numberBytes : Security.encrypt(publicKey, numberBytes)));
            setMaskedNumber(Payment.maskNumber(number));
        }
    }

    /**
     * Sets number and maskedNumber the same way the card constructors do, so all three paths
     * produce the same encoding; a null number throws NullPointerException at getBytes.
     */
    public void setNumber(RSAKeyParameters publicKey, String number) throws Exception {
        byte[] numberBytes = number.getBytes();
        setNumber(Base64.encode(publicKey == null ? numberBytes : Security.encrypt(publicKey, numberBytes)));
        setMaskedNumber(Payment.maskNumber(number));
    }

    @Override
    public void read(MappingFactory mappingFactory, Map map) throws Exception {
        // Superclass fields are read first; every key below matches the one write uses, so the two
        // must be changed together.
        super.read(mappingFactory, map);
        setNumber(mappingFactory.getString(map, "number"));
        setExpDate(mappingFactory.getString(map, "expDate"));
        setMaskedNumber(mappingFactory.getString(map, "maskedNumber"));
        setName(mappingFactory.getString(map, "name"));
        setSubTotal(mappingFactory.getLong(map, "subTotal"));
        setTip(mappingFactory.getLong(map, "tip"));
        setTax(mappingFactory.getLong(map, "tax"));
        setApproval(mappingFactory.getString(map, "approval"));
        setCardSecurityCode(mappingFactory.getString(map, "cardSecurityCode"));
        setCardSecurityCodePresence(mappingFactory.getString(map, "cardSecurityCodePresence"));
        setRefNumber(mappingFactory.getString(map, "refNumber"));
        setOrigRefNumber(mappingFactory.getString(map, "origRefNumber"));
        setAvsData(mappingFactory.getString(map, "avsData"));
    }

    @Override
    public Map write(MappingFactory mappingFactory, boolean nested) {
        Map map = super.write(mappingFactory, nested);
        mappingFactory.put(map, "number", getNumber());
        mappingFactory.put(map, "expDate", getExpDate());
        mappingFactory.put(map, "maskedNumber", getMaskedNumber());
        mappingFactory.put(map, "name", getName());
        mappingFactory.put(map, "subTotal", getSubTotal());
        mappingFactory.put(map, "tip", getTip());
        mappingFactory.put(map, "tax", getTax());
        mappingFactory.put(map, "approval", getApproval());
        mappingFactory.put(map, "cardSecurityCode", getCardSecurityCode());
        mappingFactory.put(map, "cardSecurityCodePresence", getCardSecurityCodePresence());
        mappingFactory.put(map, "refNumber", getRefNumber());
        mappingFactory.put(map, "origRefNumber", getOrigRefNumber());
        mappingFactory.put(map, "avsData", getAvsData());
        return map;
    }


    public String getNumber() {
        return number;
    }

    /**
     * Stores the value as given, with no encoding or masking, which is how read restores text that
     * is already Base64; maskedNumber is not updated here.
     */
    public void setNumber(String number) {
        this.number = number;
    }

    public String getExpDate() {
        return expDate;
    }

    public void setExpDate(String expDate) {
        this.expDate = expDate;
    }

    public String getMaskedNumber() {
        return maskedNumber;
    }

    public void setMaskedNumber(String maskedNumber) {
        this.maskedNumber = maskedNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSubTotal() {
        return subTotal;
    }

    public void setSubTotal(long subTotal) {
        this.subTotal = subTotal;
    }

    public long getTip() {
        return tip;
    }

    public void setTip(long tip) {
        this.tip = tip;
    }

    public long getTax() {
        return tax;
    }

    public void setTax(long tax) {
        this.tax = tax;
    }

    public String getApproval() {
        return approval;
    }

    public void setApproval(String approval) {
        this.approval = approval;
    }

    public String getCardSecurityCode() {
        return cardSecurityCode;
    }

    public void setCardSecurityCode(String cardSecurityCode) {
        this.cardSecurityCode = cardSecurityCode;
    }

    public String getCardSecurityCodePresence() {
        return cardSecurityCodePresence;
    }

    public void setCardSecurityCodePresence(String cardSecurityCodePresence) {
        this.cardSecurityCodePresence = cardSecurityCodePresence;
    }

    public String getRefNumber() {
        return refNumber;
    }

    public void setRefNumber(String refNumber) {
        this.refNumber = refNumber;
    }

    public String getOrigRefNumber() {
        return origRefNumber;
    }

    public void setOrigRefNumber(String origRefNumber) {
        this.origRefNumber = origRefNumber;
    }

    public String getAvsData() {
        return avsData;
    }

    public void setAvsData(String avsData) {
        this.avsData = avsData;
    }
}
