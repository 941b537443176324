package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.touchscreen.Customer;

import java.util.Date;
import java.util.Map;

/**
 * Changes to the checked-out order. A null field means "leave as is"; the reset flags clear the
 * customer or the driver.
 */
public class UpdateOrder extends MappableAdapter {
    protected String name;
    protected Integer type;
    protected Integer seats;
    protected Long server;
    protected Long driver;
    protected boolean resetDriver;
    protected Customer customer;
    protected boolean resetCustomer;
    protected Long area;
    protected Long areaLocation;
    protected Integer floatingLocationX;
    protected Integer floatingLocationY;
    protected String phoneNumber;
    protected String address;
    protected String city;
    protected String state;
    protected String postalCode;
    protected Long deliveryCharge;
    protected String deliveryZone;
    protected Integer gratuityPercentage;
    protected Integer gratuityMinSeats;
    protected Long gratuityAmount;
    protected Long gratuityMinAmount;
    protected boolean updateRequested;
    protected Date requested;

    public UpdateOrder() {
    }

    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        setName(factory.getString(map, "name"));
        setType(factory.getInteger(map, "type"));
        setSeats(factory.getInteger(map, "seats"));
        setServer(factory.getLong(map, "server"));
        setDriver(factory.getLong(map, "driver"));
        setResetDriver(factory.getBoolean(map, "resetDriver"));
        if (map.get("customer") != null) {
            setCustomer(factory.create(Customer.class, (Map)map.get("customer")));
        }
        setResetCustomer(factory.getBoolean(map, "resetCustomer"));
        setArea(factory.getLong(map, "area"));
        setAreaLocation(factory.getLong(map, "areaLocation"));
        setFloatingLocationX(factory.getInteger(map, "floatingLocationX"));
        setFloatingLocationY(factory.getInteger(map, "floatingLocationY"));
        setPhoneNumber(factory.getString(map, "phoneNumber"));
        setAddress(factory.getString(map, "address"));
        setCity(factory.getString(map, "city"));
        setState(factory.getString(map, "state"));
        setPostalCode(factory.getString(map, "postalCode"));
        setDeliveryCharge(factory.getLong(map, "deliveryCharge"));
        setDeliveryZone(factory.getString(map, "deliveryZone"));
        setGratuityPercentage(factory.getInteger(map, "gratuityPercentage"));
        setGratuityMinSeats(factory.getInteger(map, "gratuityMinSeats"));
        setGratuityAmount(factory.getLong(map, "gratuityAmount"));
        setGratuityMinAmount(factory.getLong(map, "gratuityMinAmount"));
        setUpdateRequested(factory.getBoolean(map, "updateRequested"));
        setRequested(factory.getDate(map, "requested"));
    }

    @Override
    public Map write(MappingFactory factory, boolean details) {
        Map map = super.write(factory, details);
        factory.put(map, "name", getName());
        factory.put(map, "type", getType());
        factory.put(map, "seats", getSeats());
        factory.put(map, "server", getServer());
        factory.put(map, "driver", getDriver());
        factory.put(map, "resetDriver", isResetDriver());
        if (customer != null) {
            map.put("customer", customer.write(factory, details));
        }
        factory.put(map, "resetCustomer", isResetCustomer());
        factory.put(map, "area", getArea());
        factory.put(map, "areaLocation", getAreaLocation());
        factory.put(map, "floatingLocationX", getFloatingLocationX());
        factory.put(map, "floatingLocationY", getFloatingLocationY());
        factory.put(map, "phoneNumber", getPhoneNumber());
        factory.put(map, "address", getAddress());
        factory.put(map, "city", getCity());
        factory.put(map, "state", getState());
        factory.put(map, "postalCode", getPostalCode());
        factory.put(map, "deliveryCharge", getDeliveryCharge());
        factory.put(map, "deliveryZone", getDeliveryZone());
        factory.put(map, "gratuityPercentage", getGratuityPercentage());
        factory.put(map, "gratuityMinSeats", getGratuityMinSeats());
        factory.put(map, "gratuityAmount", getGratuityAmount());
        factory.put(map, "gratuityMinAmount", getGratuityMinAmount());
        factory.put(map, "updateRequested", isUpdateRequested());
        factory.put(map, "requested", getRequested());
        return map;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Integer getSeats() {
        return seats;
    }

    public void setSeats(Integer seats) {
        this.seats = seats;
    }

    public Long getServer() {
        return server;
    }

    public void setServer(Long server) {
        this.server = server;
    }

    public Long getDriver() {
        return driver;
    }

    public void setDriver(Long driver) {
        this.driver = driver;
    }

    public boolean isResetDriver() {
        return resetDriver;
    }

    public void setResetDriver(boolean resetDriver) {
        this.resetDriver = resetDriver;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public boolean isResetCustomer() {
        return resetCustomer;
    }

    public void setResetCustomer(boolean resetCustomer) {
        this.resetCustomer = resetCustomer;
    }

    public Long getArea() {
        return area;
    }

    public void setArea(Long area) {
        this.area = area;
    }

    public Long getAreaLocation() {
        return areaLocation;
    }

    public void setAreaLocation(Long areaLocation) {
        this.areaLocation = areaLocation;
    }

    public Integer getFloatingLocationX() {
        return floatingLocationX;
    }

    public void setFloatingLocationX(Integer floatingLocationX) {
        this.floatingLocationX = floatingLocationX;
    }

    public Integer getFloatingLocationY() {
        return floatingLocationY;
    }

    public void setFloatingLocationY(Integer floatingLocationY) {
        this.floatingLocationY = floatingLocationY;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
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

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public Long getDeliveryCharge() {
        return deliveryCharge;
    }

    public void setDeliveryCharge(Long deliveryCharge) {
        this.deliveryCharge = deliveryCharge;
    }

    public String getDeliveryZone() {
        return deliveryZone;
    }

    public void setDeliveryZone(String deliveryZone) {
        this.deliveryZone = deliveryZone;
    }

    public Integer getGratuityPercentage() {
        return gratuityPercentage;
    }

    public void setGratuityPercentage(Integer gratuityPercentage) {
        this.gratuityPercentage = gratuityPercentage;
    }

    public Integer getGratuityMinSeats() {
        return gratuityMinSeats;
    }

    public void setGratuityMinSeats(Integer gratuityMinSeats) {
        this.gratuityMinSeats = gratuityMinSeats;
    }

    public Long getGratuityAmount() {
        return gratuityAmount;
    }

    public void setGratuityAmount(Long gratuityAmount) {
        this.gratuityAmount = gratuityAmount;
    }

    public Long getGratuityMinAmount() {
        return gratuityMinAmount;
    }

    public void setGratuityMinAmount(Long gratuityMinAmount) {
        this.gratuityMinAmount = gratuityMinAmount;
    }

    public boolean isUpdateRequested() {
        return updateRequested;
    }

    public void setUpdateRequested(boolean updateRequested) {
        this.updateRequested = updateRequested;
    }

    public Date getRequested() {
        return requested;
    }

    public void setRequested(Date requested) {
        this.requested = requested;
    }
}
