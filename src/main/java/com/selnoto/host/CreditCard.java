/*
 * Static helpers for payment card numbers: a Luhn checksum, brand detection from length and
 * leading digits, checks on an MMyy expiry string, and masking of all but the last four digits.
 * isValid combines a null check, the checksum and the brand checks, while getCardType runs only
 * the brand checks in a fixed order and returns the first match. Each brand check catches any
 * exception, such as a null, a string too short for its prefix, or a non-digit prefix, then logs
 * it and returns false.
 */
package com.selnoto.host;

import com.codename1.io.Log;
import com.selnoto.ordyximpl.SimpleDateFormat;
import com.selnoto.util.Formatter;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

/**
 * Credit Card utility, the validation using the MOD10 - Luhn algorithm
 */
public abstract class CreditCard {
    public final static int NONE = 0;
    
    public final static int OTHER = 1;
    
    public final static int AMEX = 2;
    
    public final static int VISA = 3;
    
    public final static int MASTER_CARD = 4;
    
    public final static int DISCOVER = 5;
    
    public final static int DINERS = 6;
    
    public final static int CARTE_BLANCHE = 7;
    
    public final static int JCB = 8;
    
    /**
     * performs a MOD10 check on the number
     * @param cardNumber the card number
     * @return boolean true if it verifies ok, false otherwise
     */
    public static boolean isMOD10(String cardNumber) {
        // Digits are read right to left, every second one is doubled, and 9 is taken off any
        // double above 9. For example, 79927398713 sums to 70, so it passes. An empty string sums
        // to 0 and passes.
        long sum = 0;
        boolean alternate = false;
        for (int i = cardNumber.length() - 1; i >= 0; i--) {
            int n = Integer.parseInt(Character.valueOf(cardNumber.charAt(i)).toString());
            if (alternate) {
                n *= 2;
                if (n > 9) {
                    n -= 9;
                }
            }
            sum += n;
            alternate = !alternate;
        }
        return ((sum % 10) != 0) ? false : true;
    }
    
    /**
     * Checks if the card looks valid
     */
    public static boolean isValid(String cardNumber) {
        // Null is rejected before isMOD10 runs. A non-digit character makes isMOD10 throw
        // NumberFormatException, and this method does not catch it.
        return cardNumber != null && isMOD10(cardNumber) && (
                isVisa(cardNumber) || isMasterCard(cardNumber) || isAMEX(cardNumber) 
                || isDiscover(cardNumber) || isCarteBlanche(cardNumber) 
                || isJCB(cardNumber) || isDiners(cardNumber)
                );
    }
    
    /**
     * Checks if the expiration date looks valid
     */
    public static boolean isValidExpDateFormat(String expirationDate) {
        // The input must be exactly four characters in MMyy form. The month is checked to be 1 to
        // 12 before the format parse, so "1399" gives false without parsing, and a non-numeric
        // month gives false through NumberFormatException.
        boolean ok = expirationDate != null && expirationDate.length() == 4;
        if (ok) {
            try {
                int month = Integer.parseInt(expirationDate.substring(0, 2));
                if (month < 1 || month > 12) {
                    ok = false;
                } else {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("MMyy");
                    dateFormat.parse(expirationDate);
                }
            } catch (ParseException ex) {
                ok = false;
            } catch (NumberFormatException ex) {
                ok = false;
            }
        }
        return ok;
    }
    
    /**
     * Checks if the expiration data is expired; an invalid date counts as expired
     */
    public static boolean isExpired(String expirationDate) {
        // Any string that fails the format check stays expired, because expired starts as true.
        boolean ok = isValidExpDateFormat(expirationDate);
        boolean expired = true;
        if (ok) {
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("MMyy");
                Date exp = dateFormat.parse(expirationDate);
                Calendar expDate = Calendar.getInstance();
                expDate.setTime(exp);
                // The boundary moves to the first day of the month after the expiry month, so a
                // card stays usable through its whole expiry month. Month 09 becomes the first of
                // month 10, and month 12 rolls over to January of the next year.
                expDate.add(Calendar.MONTH, 1);
                expDate.set(Calendar.DATE, 1);
                Date now = Calendar.getInstance().getTime();
                // The card counts as unexpired only while the current time is strictly before that
                // boundary.
                if (now.getTime() < expDate.getTime().getTime()) {
                    expired = false;
                }
            } catch (ParseException ex) {
            }
        }
        return expired;
    }
    
    /**
     * Checks if the card is a Visa card
     */
    public static boolean isVisa(String cardNumber) {
        boolean ok = false;
        try {
            // The length is tested before charAt(0), so an empty string returns false without an
            // exception. A null throws inside the try, is logged, and gives false.
            if ((cardNumber.length() == 13 || cardNumber.length() == 16) && cardNumber.charAt(0) == '4') {
                ok = true;
            }
        } catch (Exception ex) {
            Log.e(ex);
        }
        return ok;
    }
    
    /**
     * Checks if the card is a AMEX card
     */
    public static boolean isAMEX(String cardNumber) {
        boolean ok = false;
        try {
            // The two-digit prefix is parsed before the length check, so a string shorter than two
            // characters throws, is logged, and returns false.
            int prefix = Integer.parseInt(cardNumber.substring(0, 2));
            if (cardNumber.length() == 15 && (prefix == 34 || prefix == 37)) {
                ok = true;
            }
        } catch (Exception ex) {
            Log.e(ex);
        }
        return ok;
    }
    
    /**
     * Checks if the card is a MasterCard card
     */
    public static boolean isMasterCard(String cardNumber) {
        boolean ok = false;
        try {
            // The length is checked before the prefix is parsed, so short numbers return false
            // without logging. Accepted prefixes are 5100 to 5599 and 2221 to 2720.
            if (cardNumber.length() >= 16 && cardNumber.length() <= 19) {
                int prefix = Integer.parseInt(cardNumber.substring(0, 4));
                if ((prefix >= 5100 && prefix <= 5599) || (prefix >= 2221 && prefix <= 2720)) {
                    ok = true;
                }
            }
        } catch (Exception ex) {
            Log.e(ex);
        }
        return ok;
    }
    
    /**
     * Checks if the card is a Diners Club card
     */
    public static boolean isDiners(String cardNumber) {
        boolean ok = false;
        try {
            // The three-digit prefix is parsed before the length test. Accepted are 14 or 16
            // digits whose prefix is 300 to 309, 360 to 369, or 380 to 399.
            int prefix = Integer.parseInt(cardNumber.substring(0, 3));
            if (cardNumber.length() != 14 && cardNumber.length() != 16) {
                return false;
            }
            if ((prefix >= 300 && prefix < 310)
                    || (prefix >= 360 && prefix < 370)
                    || (prefix >= 380 && prefix <= 399)
                    ) {
                ok = true;
            }
        } catch (Exception ex) {
            Log.e(ex);
        }
        return ok;
    }
    
    /**
     * Checks if the card is a Carte Blanche card
     */
    public static boolean isCarteBlanche(String cardNumber) {
        boolean ok = false;
        try {
            int prefix = Integer.parseInt(cardNumber.substring(0, 3));
            // A 14-digit number starting 389 also meets every condition of isDiners.
            if (cardNumber.length() == 14 && prefix == 389) {
                ok = true;
            }
        } catch (Exception ex) {
            Log.e(ex);
        }
        return ok;
    }
    
    /**
     * Checks if the card is a Discover card
     */
    public static boolean isDiscover(String cardNumber) {
        boolean ok = false;
        try {
            int prefix2 = Integer.parseInt(cardNumber.substring(0, 2));
            int prefix4 = Integer.parseInt(cardNumber.substring(0, 4));
            if (cardNumber.length() == 16 && (prefix2 == 62 || prefix2 == 64 || prefix2 == 65 || prefix4 == 6011)) {
                ok = true;
            }
        } catch (Exception ex) {
            Log.e(ex);
        }
        return ok;
    }
    
    /**
     * Checks if the card is a JCB card
     */
    public static boolean isJCB(String cardNumber) {
        boolean ok = false;
        try {
            // The first eight digits are parsed before the length test, so a string shorter than
            // eight characters throws and is logged. An eight-digit prefix always fits in an int.
            int prefix8 = Integer.parseInt(cardNumber.substring(0, 8));
            if (cardNumber.length() >= 10 && cardNumber.length() <= 19 &&
                    ((prefix8 >= 35280000 && prefix8 <= 35899999)
                    || (prefix8 >= 30880000 && prefix8 <= 30940000)
                    || (prefix8 >= 30960000 && prefix8 <= 31029999)
                    || (prefix8 >= 31120000 && prefix8 <= 31209999)
                    || (prefix8 >= 31580000 && prefix8 <= 31599999)
                    || (prefix8 >= 33370000 && prefix8 <= 33499999)
                    )
                    ) {
                ok = true;
            }
        } catch (Exception ex) {
            Log.e(ex);
        }
        return ok;
    }
    
    /**
     * Gets the card type for the given card number
     */
    public static int getCardType(String cardNumber) {
        // The order decides ties. A null number makes every check log and return false, which
        // gives OTHER, and no checksum is applied here.
        if (isVisa(cardNumber)) {
            return VISA;
        }
        if (isMasterCard(cardNumber)) {
            return MASTER_CARD;
        }
        if (isAMEX(cardNumber)) {
            return AMEX;
        }
        
        // Carte Blanche is tested before Diners, because 14-digit numbers starting 389 pass both
        // checks. Swapping the two would mean CARTE_BLANCHE is never returned.
        if (isCarteBlanche(cardNumber)) {
            return CARTE_BLANCHE;
        }
        
        if (isDiners(cardNumber)) {
            return DINERS;
        }

        // Diners runs before JCB, so a 16-digit number starting 3088 is reported as DINERS even
        // though it also falls in a JCB range.
        if (isDiscover(cardNumber)) {
            return DISCOVER;
        }

        if (isJCB(cardNumber)) {
            return JCB;
        }
        
        return OTHER;
    }
    
    public static String mask(String cardNumber) {
        if(cardNumber == null) {
            return null;
        }
        
        // All but the last four characters become '*', so a 16-digit number gives twelve asterisks
        // followed by its last four digits. Strings of four or fewer characters are returned
        // unchanged.
        if(cardNumber.length() > 4) {
            return Formatter.lpad("", '*', cardNumber.length() - 4) + cardNumber.substring(cardNumber.length() - 4);
        }
        
        return cardNumber;
    }

}
