/*
 * Checks the denomination lists the cash counts use, with amounts in cents. The USD list opens
 * with 10000 (icon 100.png) and ends at 1. A currency with no list of its own, here CHF, gets the
 * list named Default, which has as many entries as the USD list.
 */
package com.selnoto.one.ui;

import com.selnoto.TestSupport;
import com.selnoto.touchscreen.ui.CurrencyDenominations;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The bills and coins the cash count screens list, read from the cashIn&lt;currency&gt;.json
 * resources, with cashInDefault.json for a currency that has no file.
 */
public class CurrencyDenominationsTest {

    @BeforeClass
    public static void display() throws Exception {
        // The display is started once for the class, before any list is read.
        TestSupport.display();
    }

    @Test
    public void dollarsListFromTheHundredDownToThePenny() {
        CurrencyDenominations usd = Utilities.getCurrencyDenominations("USD");
        assertEquals("USD", usd.getName());
        assertEquals(10000, usd.getDenominations().get(0).getAmount());
        assertEquals("100.png", usd.getDenominations().get(0).getIcon());
        assertEquals(1, usd.getDenominations().get(usd.getDenominations().size() - 1).getAmount());
    }

    @Test
    public void currencyWithoutItsFileTakesTheDefaultList() {
        CurrencyDenominations other = Utilities.getCurrencyDenominations("CHF");
        assertEquals("Default", other.getName());
        assertEquals(Utilities.getCurrencyDenominations("USD").getDenominations().size(), other.getDenominations().size());
    }
}
