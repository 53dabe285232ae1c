/*
 * Masks card numbers for display: only the last four digits stay readable, and separators stay
 * where they are.
 */
package com.peldatec.creditcard;

/**
 * Card number helpers.
 */
public class UtilCreditCard
{
    /** How many trailing digits a masked number keeps. */
    private static final int SHOWN_DIGITS = 4;

    /**
     * The card number to show: whole when showAll is set, otherwise every digit but the last four
     * replaced by 'X' ("4111111111111111" gives "XXXXXXXXXXXX1111"). Null stays null.
     */
    public static String getCreditCardNumber(String number, boolean showAll)
    {
        if (number == null || showAll) {
            return number;
        }
        StringBuilder masked = new StringBuilder(number.length());
        // The digits are counted first, so that at each digit the second pass knows how many
        // digits remain from there to the end.
        int digitsLeft = 0;
        for (int i = 0; i < number.length(); i++) {
            if (Character.isDigit(number.charAt(i))) {
                digitsLeft++;
            }
        }
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            if (Character.isDigit(c)) {
                // A digit shows only when at most four digits remain, itself included. For
                // "4111-1111-1111-1111", digitsLeft starts at 16, so the first twelve digits
                // become 'X' and the result is "XXXX-XXXX-XXXX-1111"; a number of four digits or
                // fewer comes back unchanged.
                masked.append(digitsLeft > SHOWN_DIGITS ? 'X' : c);
                digitsLeft--;
            }
            else {
                masked.append(c);
            }
        }
        return masked.toString();
    }
}
