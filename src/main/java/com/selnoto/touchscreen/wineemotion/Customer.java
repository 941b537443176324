package com.selnoto.touchscreen.wineemotion;

import com.selnoto.db.MappingFactory;

import java.util.Map;

/**
 * A customer record of the wine card service. Every field is a string mapped under its own name;
 * id is the owner id the store keeps as the customer's WINE_EMOTION_OWNER_ID param.
 */
public class Customer extends MappableAdapter {

    protected String id;
    protected String storeId;
    protected String firstName;
    protected String lastName;
    protected String address;
    protected String city;
    protected String zip;
    protected String region;
    protected String country;
    protected String phone;
    protected String mobile;
    protected String email;

    @Override
    public void read(MappingFactory f, Map m) throws Exception {
        super.read(f, m);
        setId(f.getString(m, "id"));
        setStoreId(f.getString(m, "storeId"));
        setFirstName(f.getString(m, "firstName"));
        setLastName(f.getString(m, "lastName"));
        setAddress(f.getString(m, "address"));
        setCity(f.getString(m, "city"));
        setZip(f.getString(m, "zip"));
        setRegion(f.getString(m, "region"));
        setCountry(f.getString(m, "country"));
        setPhone(f.getString(m, "phone"));
        setMobile(f.getString(m, "mobile"));
        setEmail(f.getString(m, "email"));
    }

    @Override
    public Map write(MappingFactory f, boolean r) {
        Map m = super.write(f, r);
        f.put(m, "id", getId());
        f.put(m, "storeId", getStoreId());
        f.put(m, "firstName", getFirstName());
        f.put(m, "lastName", getLastName());
        f.put(m, "address", getAddress());
        f.put(m, "city", getCity());
        f.put(m, "zip", getZip());
        f.put(m, "region", getRegion());
        f.put(m, "country", getCountry());
        f.put(m, "phone", getPhone());
        f.put(m, "mobile", getMobile());
        f.put(m, "email", getEmail());
        return m;
    }

    /**
     * Copies the wine card record into a store customer, the reverse of what CustomerRest sends:
     * zip goes to the postal code, region to the state, phone and mobile to the home and cell
     * numbers, and the id becomes the WINE_EMOTION_OWNER_ID param.
     */
    public static void setCustomer(com.selnoto.touchscreen.Customer customer, Customer wineEmotionCustomer) {
        customer.setFirstName(wineEmotionCustomer.getFirstName());
        customer.setLastName(wineEmotionCustomer.getLastName());
        customer.setAddress(wineEmotionCustomer.getAddress());
        customer.setCity(wineEmotionCustomer.getCity());
        customer.setPostalCode(wineEmotionCustomer.getZip());
        customer.setState(wineEmotionCustomer.getRegion());
        customer.setHomeNumber(wineEmotionCustomer.getPhone());
        customer.setCellNumber(wineEmotionCustomer.getMobile());
        customer.setEmailAddress(wineEmotionCustomer.getEmail());
        customer.addParam("WINE_EMOTION_OWNER_ID", wineEmotionCustomer.getId());
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStoreId() {
        return storeId;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

}
