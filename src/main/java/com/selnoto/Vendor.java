/*
 * Persistable supplier record holding the account number, phone, fax, web site, postal address and
 * a contact person's name, number and email, all nullable strings defaulting to null. Each setter
 * stores the value as given, without validation or a change check, and sets the inherited updated
 * flag. Because of that, assigning an identical value still marks the record for saving, unlike
 * the change-checking setters used elsewhere. The id constructor only fills the inherited id,
 * leaving every other field null until set or loaded.
 */
package com.selnoto;

import com.selnoto.db.SerializableAdapter;

public class Vendor extends SerializableAdapter {
    protected String accountNumber = null;
    protected String phoneNumber = null;
    protected String faxNumber = null;
    protected String webSite = null;
    protected String address = null;
    protected String city = null;
    protected String state = null;
    protected String postalCode = null;
    protected String contactName = null;
    protected String contactNumber = null;
    protected String contactEmail = null;

    public Vendor() {
    }

    /**
     * Sets only the inherited id, for example to refer to an existing vendor before its details
     * are loaded.
     */
    public Vendor(long vendorId) {
        super();
        id = vendorId;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
        updated = true;
    }
    
    public String getAccountNumber() {
        return accountNumber;
    }
    
    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
        updated = true;
    }
    
    public String getPhoneNumber() {
        return phoneNumber;
    }
    
    public void setFaxNumber(String faxNumber) {
        this.faxNumber = faxNumber;
        updated = true;
    }
    
    public String getFaxNumber() {
        return faxNumber;
    }
    
    public void setWebSite(String webSite) {
        this.webSite = webSite;
        updated = true;
    }
    
    public String getWebSite() {
        return webSite;
    }
    
    public void setAddress(String address) {
        this.address = address;
        updated = true;
    }
    
    public String getAddress() {
        return address;
    }
    
    public void setCity(String city) {
        this.city = city;
        updated = true;
    }
    
    public String getCity() {
        return city;
    }
    
    public void setState(String state) {
        this.state = state;
        updated = true;
    }
    
    public String getState() {
        return state;
    }
    
    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
        updated = true;
    }
    
    public String getPostalCode() {
        return postalCode;
    }
    
    public void setContactNumber(String contactNumber) {
        this.contactNumber = contactNumber;
        updated = true;
    }
    
    public String getContactNumber() {
        return contactNumber;
    }
    
    public void setContactName(String contactName) {
        this.contactName = contactName;
        updated = true;
    }
    
    public String getContactName() {
        return contactName;
    }
    
    public void setContactEmail(String contactEmail) {
        this.contactEmail = contactEmail;
        updated = true;
    }
    
    public String getContactEmail() {
        return contactEmail;
    }
}
