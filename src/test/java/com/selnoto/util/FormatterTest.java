/*
 * Checks how Formatter and DateUtils turn cents, hundredths of hours and milliseconds into display
 * text and back. It also covers receipt line wrapping and truncation, and the equality, cloning
 * and unit change of Weight and Length measurements. Setup only prepares the display through
 * TestSupport.
 */
package com.selnoto.util;

import com.selnoto.TestSupport;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

/**
 * Amounts, hours and times as the screens show them and read them back from the keypads, the line
 * wrapping of printed receipts, and the measured quantities of ingredients.
 */
public class FormatterTest {

    /**
     * Formatting follows the display setup, so it runs once before any test.
     */
    @BeforeClass
    public static void display() throws Exception {
        TestSupport.display();
    }

    @Test
    public void amountsInCentsShowWithTwoDecimalsAndGrouping() {
        // Cents divide by 100: 123456789 shows as 1,234,567.89, and the false flag drops the
        // grouping commas.
        assertEquals("1,234,567.89", Formatter.formatAmount(123456789));
        assertEquals("1234567.89", Formatter.formatAmount(123456789, false));
        assertEquals("0.05", Formatter.formatAmount(5));
        assertEquals("-12.50", Formatter.formatAmount(-1250));
    }

    @Test
    public void keypadAmountReadsBackToTheCentsItShows() {
        // Parsing the formatted text must give back the same cents, including a negative amount.
        // Exchange rates use six decimals: 1250000 shows as 1.250000.
        assertEquals(123456789, Formatter.parseAmount(Formatter.formatAmount(123456789)));
        assertEquals(1250, Formatter.parseAmount("12.50"));
        assertEquals(1250000, Formatter.parseExchangeRate(Formatter.formatExchangeRate(1250000)));
        assertEquals("1.250000", Formatter.formatExchangeRate(1250000));
        assertEquals(-1250, Formatter.parseAmount(Formatter.formatAmount(-1250)));
    }

    @Test
    public void hoursInHundredthsShowAsHoursAndMinutes() {
        // 250 hundredths are 2.5 hours, which is 2:30. 1215 are 12.15 hours, and 0.15 of an hour
        // is 9 minutes, giving 12:09.
        assertEquals("2:30", DateUtils.formatHours("HH:MM", 250));
        assertEquals("12:09", DateUtils.formatHours("HH:MM", 1215));
        assertEquals("2.50", DateUtils.formatHours("0.00", 250));
    }

    @Test
    public void elapsedTimeOfOrdersShowsAsClockAndInWords() {
        // 3723004 ms is 1 hour, 2 minutes and 3 seconds, with the 4 ms dropped. 25 hours show as
        // 25:00 with no wrap to days. Under one minute, the words form shows <1m.
        assertEquals("1:02:03", DateUtils.formatElapsed(3723004, true, false));
        assertEquals("25:00", DateUtils.formatElapsed(25 * DateUtils.MILLIS_PER_HOUR, false, false));
        assertEquals("1h 30m", DateUtils.formatElapsedInWords(90 * DateUtils.MILLIS_PER_MINUTE, false));
        assertEquals("<1m", DateUtils.formatElapsedInWords(59000, false));
    }

    @Test
    public void receiptLinesWrapAtWordsAndCutLongWords() {
        // "cheeseburger" is exactly 12 chars, so it fills a line alone. A 15-char word is cut at
        // width 10, and the empty line between the two newlines is kept as "".
        assertEquals(Arrays.asList("Bacon", "cheeseburger", "with fries"), Formatter.wrap("Bacon cheeseburger with fries", 12));
        assertEquals(Arrays.asList("ABCDEFGHIJ", "KLMNO", "", "x"), Formatter.wrap("ABCDEFGHIJKLMNO\n\nx", 10));
        // Truncating to 11 keeps 8 chars and adds "...", which makes 11 in all.
        assertEquals("Bacon ch...", Formatter.trunc("Bacon cheeseburger", 11));
    }

    @Test
    public void measurementWithAValueIsNotEqualToAnUnsetOneInTheSameUnit() {
        // Same unit, but a value of 5.0 against a null value must not be equal.
        assertFalse(new Weight(Weight.UNIT_GRAM, 5.0).equals(new Weight(Weight.UNIT_GRAM, null)));
    }

    @Test
    public void lengthCopiesLikeTheOtherMeasurements() {
        Length length = new Length(Length.UNIT_METER);
        length.setValue(2.5);
        assertEquals(length, length.clone());
    }

    @Test
    public void lengthKeepsItsValueWhenItCannotChangeUnit() {
        // A unit change with no conversion must throw and leave both the unit and 2.5 untouched.
        Length length = new Length(Length.UNIT_METER);
        length.setValue(2.5);
        try {
            length.setUnit(Length.UNIT_FOOT);
            fail("changed a length to a unit it has no conversion for");
        } catch (Exception expected) {
        }
        assertEquals(Length.UNIT_METER, length.getUnit());
        assertEquals(2.5, length.doubleValue(), 0.0);
    }
}
