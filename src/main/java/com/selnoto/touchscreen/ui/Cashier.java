/*
 * Plain value holder for a cashier's name, id and cash-in date. It is filled either through the
 * setters or by copying from a CashInOut. It does not override read or write.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.CashInOut;
import com.selnoto.db.MappableAdapter;

import java.util.Date;

public class Cashier extends MappableAdapter {
    private String userName;
    private Date cashInDate;
    private long userId;

    public Cashier() {
    }

    /**
     * Calls inOut.getUser() twice, so inOut and its user must both be non-null or this throws
     * NullPointerException. The date reference is stored as returned.
     */
    public Cashier(CashInOut inOut) {
        this.userName = inOut.getUser().getName();
        this.cashInDate = inOut.getCashInDate();
        this.userId = inOut.getUser().getId();
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Date getCashInDate() {
        return cashInDate;
    }

    public void setCashInDate(Date cashInDate) {
        this.cashInDate = cashInDate;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }
}
