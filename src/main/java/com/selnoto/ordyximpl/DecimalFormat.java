/*
 * Formats a long as a fixed-point number, using decimal and grouping separators chosen once in the
 * constructor from how L10NManager formats zero. format splits the value's decimal digits into
 * integer and fraction parts by the power of ten in multiplier, pads each part to its minimum
 * length, groups the integer part in threes and joins the parts with the decimal separator. parse
 * turns such text back into a long by dropping every non-digit.
 */
package com.selnoto.ordyximpl;

import com.codename1.l10n.L10NManager;
import com.codename1.util.MathUtil;
import com.codename1.util.regex.RE;
import com.selnoto.util.Formatter;

public class DecimalFormat {
    protected RE noNumbersRegEx = new RE("[^0-9]");
    protected RE numbersOnlyRegEx = new RE("[0-9]");
    protected int minimumIntegerDigits = 1;
    protected int minimumFractionDigits = 2;
    /**
     * Only its power of ten matters: that exponent is how many trailing digits of the value become
     * the fraction.
     */
    protected long multiplier = 2;
    protected boolean groupingUsed = true;
    protected char decimalSeparator, groupingSeparator;
    
    public DecimalFormat() {
        String number = L10NManager.getInstance().format(0);
        // Removes every digit from the formatted zero, leaving only its separators; only an exact
        // single comma picks comma as the decimal separator, and any other leftover, empty
        // included, picks period.
        String nonNumbers = numbersOnlyRegEx.subst(number, "", 2);
        if(nonNumbers.equals(",")) {
            decimalSeparator = ',';
            groupingSeparator = '.';
        } else {
            decimalSeparator = '.';
            groupingSeparator = ',';
        }
    }
    
    /**
     * Drops every non-digit, including separators, and keeps a leading minus sign, so "-1,234.56"
     * parses to -123456. Input with no digits makes Long.parseLong throw NumberFormatException.
     */
    public long parse(String source) {
        long value = Long.parseLong(noNumbersRegEx.subst(source, "", 2));
        return source.trim().startsWith("-") ? -value : value;
    }
    
    public String format(long value) {
        boolean negative = value < 0;
        if (negative) {
            value = -value;
        }
        // Rounded exponent of the multiplier: 100 gives 2, while the default 2 gives 0, so the
        // fraction starts empty and is only zero-padded, e.g. 1234 formats as 1,234.00.
        int log = (int)MathUtil.round(MathUtil.log10(multiplier));
        String fraction = Long.toString(value);
        fraction = fraction.length() < log ? fraction : fraction.substring(fraction.length() - log);
        String integer = Long.toString(value);
        // With fewer digits than log, all of them stay in the fraction and the integer part is
        // empty until padded to minimumIntegerDigits below.
        integer = integer.length() < log ? "" : integer.substring(0, integer.length() - log);
        if(fraction.length() < minimumFractionDigits) {
            fraction = Formatter.lpad(fraction, '0', minimumFractionDigits);
        }
        if(integer.length() < minimumIntegerDigits) {
            integer = Formatter.lpad(integer, '0', minimumIntegerDigits);
        }
        if (integer.length() > 3 && groupingUsed) {
            // see if we need grouping separators
            StringBuilder sb = new StringBuilder();
            // Walks the digits right to left, adding a separator before every third one, then
            // reverses; with multiplier 100, 123456 gives integer 1234, built as 432,1, reversed
            // to 1,234, so the result is 1,234.56.
            int pos = integer.length() - 1;
            for(int i = 0 ; i < integer.length() ; i++) {
                if(i != 0 && i % 3 == 0) {
                    sb.append(groupingSeparator);
                } 
                sb.append(integer.charAt(pos));
                pos--;
            }
            integer = sb.reverse().toString();
        }
        
        return (negative ? "-" : "") + integer + decimalSeparator + fraction;
    }

    public int getMinimumIntegerDigits() {
        return minimumIntegerDigits;
    }

    public void setMinimumIntegerDigits(int minimumIntegerDigits) {
        this.minimumIntegerDigits = minimumIntegerDigits;
    }

    public int getMinimumFractionDigits() {
        return minimumFractionDigits;
    }

    public void setMinimumFractionDigits(int minimumFractionDigits) {
        this.minimumFractionDigits = minimumFractionDigits;
    }

    public long getMultiplier() {
        return multiplier;
    }

    public void setMultiplier(int multiplier) {
        this.multiplier = multiplier;
    }

    public boolean isGroupingUsed() {
        return groupingUsed;
    }

    public void setGroupingUsed(boolean groupingUsed) {
        this.groupingUsed = groupingUsed;
    }
    
}
