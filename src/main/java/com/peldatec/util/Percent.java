/*
 * Stores a rate as its fraction of one, so 8% is 0.08 and an amount times it gives the share. All
 * of its arithmetic, parsing and display come from Quantity.
 */
package com.peldatec.util;

/**
 * A rate held as a fraction of one (8% is 0.08), so that an amount times the rate is the share:
 * a tax or discount line multiplies its base by it directly. It is a Quantity, and a record's
 * percentage travels and computes as one.
 */
public class Percent extends Quantity
{
    private static final long serialVersionUID = 1L;

    public Percent(double fraction)
    {
        super(fraction);
    }

    /**
     * Parses the fraction as toString() writes it, such as "0.08".
     *
     * @throws NumberFormatException when the text is not a number
     */
    public Percent(String fraction)
    {
        super(fraction);
    }
}
