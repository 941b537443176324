package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.Map;

/**
 * Map form of tip-adjust parameters. read and write use the same keys, so a key rename must be
 * made in both.
 */
public class TipAdjustInfo extends MappableAdapter {

    /**
     * user and terminal are Long and may be null, whereas unadjustedOnly is a plain boolean.
     */
    protected Long user;
    protected Long terminal;
    protected String orderRemoteId;
    protected String approval;
    protected String referenceNumber;
    protected String barCode;
    protected boolean unadjustedOnly;
    
    /**
     * Every field is set from the map whether or not its key is present, so read replaces all
     * earlier values on a reused instance.
     */
    public void read(MappingFactory mf, Map map) throws Exception {
        super.read(mf, map);
        setUser(mf.getLong(map, "user"));
        setTerminal(mf.getLong(map, "terminal"));
        setOrderRemoteId(mf.getString(map, "orderRemoteId"));
        setApproval(mf.getString(map, "approval"));
        setReferenceNumber(mf.getString(map, "referenceNumber"));
        setBarCode(mf.getString(map, "barCode"));
        setUnadjustedOnly(mf.getBoolean(map, "unadjustedOnly"));
    }

    public Map write(MappingFactory mf, boolean addClass) {
        Map m = super.write(mf, addClass);
        mf.put(m, "user", getUser());
        mf.put(m, "terminal", getTerminal());
        mf.put(m, "orderRemoteId", getOrderRemoteId());
        mf.put(m, "approval", getApproval());
        mf.put(m, "referenceNumber", getReferenceNumber());
        mf.put(m, "barCode", getBarCode());
        mf.put(m, "unadjustedOnly", isUnadjustedOnly());
        return m;
    }
    
    /**
     * @return the user
     */
    public Long getUser() {
        return user;
    }

    /**
     * @param user the user to set
     */
    public void setUser(Long user) {
        this.user = user;
    }

    /**
     * @return the terminal
     */
    public Long getTerminal() {
        return terminal;
    }

    /**
     * @param terminal the terminal to set
     */
    public void setTerminal(Long terminal) {
        this.terminal = terminal;
    }

    /**
     * @return the orderRemoteId
     */
    public String getOrderRemoteId() {
        return orderRemoteId;
    }

    /**
     * @param orderRemoteId the orderRemoteId to set
     */
    public void setOrderRemoteId(String orderRemoteId) {
        this.orderRemoteId = orderRemoteId;
    }

    /**
     * @return the approval
     */
    public String getApproval() {
        return approval;
    }

    /**
     * @param approval the approval to set
     */
    public void setApproval(String approval) {
        this.approval = approval;
    }

    /**
     * @return the referenceNumber
     */
    public String getReferenceNumber() {
        return referenceNumber;
    }

    /**
     * @param referenceNumber the referenceNumber to set
     */
    public void setReferenceNumber(String referenceNumber) {
        this.referenceNumber = referenceNumber;
    }

    /**
     * @return the barCode
     */
    public String getBarCode() {
        return barCode;
    }

    /**
     * @param barCode the barCode to set
     */
    public void setBarCode(String barCode) {
        this.barCode = barCode;
    }

    /**
     * @return the unadjustedOnly
     */
    public boolean isUnadjustedOnly() {
        return unadjustedOnly;
    }

    /**
     * @param unadjustedOnly the unadjustedOnly to set
     */
    public void setUnadjustedOnly(boolean unadjustedOnly) {
        this.unadjustedOnly = unadjustedOnly;
    }
}
