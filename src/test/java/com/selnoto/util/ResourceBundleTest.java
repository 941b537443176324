/*
 * Checks ResourceBundle.getInstance for the "Selnoto" bundle, covering locale fallback, message
 * arguments and missing keys. The bundle's current locale is global static state, so it is saved
 * before each test and put back after.
 */
package com.selnoto.util;

import com.selnoto.TestSupport;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The language bundle the screens and receipts take their text from, loaded as SelnotoOne.init
 * loads it: the US file, the locales without a file of their own falling back to it, message
 * arguments, and what a missing key gives.
 */
public class ResourceBundleTest {

    @BeforeClass
    public static void display() throws Exception {
        TestSupport.display();
    }

    private String currentLocale;

    @Before
    public void keepLocale() {
        currentLocale = ResourceBundle.getCurrentLocale();
    }

    @After
    public void restoreLocale() {
        // Puts the locale back so later test classes see the same current locale.
        ResourceBundle.setCurrentLocale(currentLocale);
    }

    @Test
    public void usBundleGivesTheEnglishTexts() {
        assertEquals("Action", ResourceBundle.getInstance("Selnoto", "US").getString("ACTION"));
    }

    @Test
    public void localeWithoutItsOwnFileFallsBackToUs() {
        assertEquals("US", ResourceBundle.getDefaultLocale());
        assertEquals("Action", ResourceBundle.getInstance("Selnoto", "IT").getString("ACTION"));
        // "TONIC" is not a locale code at all, and it still falls back to the US texts.
        assertEquals("Action", ResourceBundle.getInstance("Selnoto", "TONIC").getString("ACTION"));
    }

    @Test
    public void argumentsFillTheNumberedMarkers() {
        ResourceBundle bundle = ResourceBundle.getInstance("Selnoto", "US");
        assertEquals("Already part of tip pool Bar.", bundle.getString("ALREADY_PART_OF_TIP_POOL_X", new String[] {"Bar"}));
        Vector args = new Vector();
        args.add("12.50");
        // Arguments fill the markers whether given as a String array or as a Vector.
        assertEquals("The amount is greater than the amount due of 12.50.", bundle.getString("AMOUNT_GREAT_THAN_DUE", args));
    }

    @Test
    public void missingKeyGivesEmptyText() {
        ResourceBundle bundle = ResourceBundle.getInstance("Selnoto", "US");
        assertEquals("", bundle.getString("NO_SUCH_KEY"));
        // A missing key gives empty text, even when arguments are supplied.
        assertEquals("", bundle.getString("NO_SUCH_KEY", new String[] {"x"}));
    }
}
