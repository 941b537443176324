package com.selnoto.host.agora;

import com.codename1.util.regex.StringReader;

import java.util.Map;

/**
 * One folio entry from a folio lookup response. Every value is kept as the string it arrived as,
 * with no numeric parsing.
 */
public class Folio {
    
    protected String folioId;
    protected String guestName;
    protected String balance;
    protected String chargeLimit;
    protected String currencytCode;
    
    public Folio() {
    }

    /**
     * Parses the JSON text and fills the fields through read(Map). Parse errors reach the caller.
     */
    public void read(String query) throws Exception{
        read(ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(query)));
    }
    
    /**
     * Reads capitalized keys such as FolioId, unlike the lower-camel keys FolioPosting writes. The
     * value under CurrencyCode is stored through setCurrencytCode.
     */
    public void read(Map m) throws Exception{
        MappingFactoryAdapter factory = new MappingFactoryAdapter();
        this.setFolioId(factory.getString(m, "FolioId"));
        this.setGuestName(factory.getString(m, "GuestName"));
        this.setBalance(factory.getString(m, "Balance"));
        this.setChargeLimit(factory.getString(m, "ChargeLimit"));
        this.setCurrencytCode(factory.getString(m, "CurrencyCode"));
    }
  
    /**
     * @return the folioId
     */
    public String getFolioId() {
        return folioId;
    }

    /**
     * @param folioId the folioId to set
     */
    public void setFolioId(String folioId) {
        this.folioId = folioId;
    }
    
    /**
     * @return the guestName
     */
    public String getGuestName() {
        return guestName;
    }

    /**
     * @param guestName the guestName to set
     */
    public void setGuestName(String guestName) {
        this.guestName = guestName;
    }

    /**
     * @return the balance
     */
    public String getBalance() {
        return balance;
    }

    /**
     * @param balance the balance to set
     */
    public void setBalance(String balance) {
        this.balance = balance;
    }

    /**
     * @return the chargeLimit
     */
    public String getChargeLimit() {
        return chargeLimit;
    }

    /**
     * @param chargeLimit the chargeLimit to set
     */
    public void setChargeLimit(String chargeLimit) {
        this.chargeLimit = chargeLimit;
    }

    /**
     * @return the currencytCode
     */
    public String getCurrencytCode() {
        return currencytCode;
    }

    /**
     * @param currencytCode the currencytCode to set
     */
    public void setCurrencytCode(String currencytCode) {
        this.currencytCode = currencytCode;
    }

}
