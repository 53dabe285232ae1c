/*
 * Wraps an immutable BigDecimal with the arithmetic, comparisons and formatting used for
 * quantities and rates. Sums, differences and products are exact. Only division rounds, to the 16
 * digits of DIVISION, which Money also uses for its own divisions. The UOM ID is a separate
 * mutable field: every arithmetic result is a new object whose UOM ID starts at 0, and clone
 * copies a quantity together with its ID.
 */
package com.peldatec.util;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * An exact decimal quantity (of a part, a weight, a rate). Arithmetic returns a new Quantity and
 * never changes this one, so the shared constants can be handed out freely. The unit of measure ID
 * travels with the value but takes no part in the arithmetic or the comparisons.
 */
public class Quantity implements Serializable, Cloneable, Comparable<Quantity>
{
    private static final long serialVersionUID = 1L;

    /** Precision of a division, whose result may not end. */
    static final MathContext DIVISION = MathContext.DECIMAL64;

    public static final Quantity quantityZero = new Quantity(BigDecimal.ZERO);
    public static final Quantity quantityOne = new Quantity(BigDecimal.ONE);

    private final BigDecimal value;
    /**
     * It is zero unless set, and it is the only field setUOMID changes.
     */
    private int uomID;

    public Quantity(long value)
    {
        this(BigDecimal.valueOf(value));
    }

    /**
     * Takes the double's shortest decimal form, so 0.1 is exactly 0.1.
     */
    public Quantity(double value)
    {
        this(BigDecimal.valueOf(value));
    }

    /**
     * Parses a plain number or the grouped form toString() gives, such as "1,234.5".
     *
     * @throws NumberFormatException when the text is not a number
     */
    public Quantity(String value)
    {
        // Only commas and outer spaces are removed, matching the grouping that toString adds.
        this(new BigDecimal(value.trim().replace(",", "")));
    }

    public Quantity(BigDecimal value)
    {
        this.value = value;
    }

    public Quantity add(Quantity qty)
    {
        return new Quantity(value.add(qty.value));
    }

    public Quantity subtract(Quantity qty)
    {
        return new Quantity(value.subtract(qty.value));
    }

    public Quantity multiply(Quantity qty)
    {
        return new Quantity(value.multiply(qty.value));
    }

    public Quantity multiply(double factor)
    {
        // The double goes through BigDecimal.valueOf, so a factor of 0.1 multiplies by exactly
        // 0.1.
        return new Quantity(value.multiply(BigDecimal.valueOf(factor)));
    }

    /**
     * Divides to 16 significant digits.
     *
     * @throws ArithmeticException when the divisor is zero
     */
    public Quantity divide(double divisor)
    {
        return new Quantity(value.divide(BigDecimal.valueOf(divisor), DIVISION));
    }

    /**
     * The next whole number at or above this quantity: 2.1 gives 3 and 2 stays 2.
     */
    public Quantity roundUp()
    {
        // CEILING rounds toward positive infinity, so -2.1 gives -2, not -3.
        return new Quantity(value.setScale(0, RoundingMode.CEILING));
    }

    /**
     * True when the quantity has no fractional part, as 3 or 3.000.
     */
    public boolean isIntegral()
    {
        // Zero is answered before any stripping. Otherwise trailing zeros are dropped, and a scale
        // of zero or less means no fraction: 300 strips to 3E+2 (scale -2) and counts, while 2.50
        // strips to 2.5 (scale 1) and does not.
        return value.signum() == 0 || value.stripTrailingZeros().scale() <= 0;
    }

    public boolean isZero()
    {
        return value.signum() == 0;
    }

    public boolean isNegative()
    {
        return value.signum() < 0;
    }

    public int compareTo(Quantity qty)
    {
        return value.compareTo(qty.value);
    }

    public boolean greaterThan(Quantity qty)
    {
        return compareTo(qty) > 0;
    }

    public boolean greaterThan(int number)
    {
        return value.compareTo(BigDecimal.valueOf(number)) > 0;
    }

    public boolean greaterThanOrEqualTo(Quantity qty)
    {
        return compareTo(qty) >= 0;
    }

    public boolean lessThan(Quantity qty)
    {
        return compareTo(qty) < 0;
    }

    public boolean lessThan(int number)
    {
        return value.compareTo(BigDecimal.valueOf(number)) < 0;
    }

    public boolean lessThanOrEqualTo(Quantity qty)
    {
        return compareTo(qty) <= 0;
    }

    public boolean lessThanOrEqualTo(int number)
    {
        return value.compareTo(BigDecimal.valueOf(number)) <= 0;
    }

    public double doubleValue()
    {
        return value.doubleValue();
    }

    public BigDecimal toBigDecimal()
    {
        return value;
    }

    public void setUOMID(int uomID)
    {
        this.uomID = uomID;
    }

    /**
     * Equal by value, whatever the scale (2.5 equals 2.50) or the UOM ID. Callers also compare a
     * quantity with a plain number, as {@code qty.equals(0)}; a Number is compared by its value.
     */
    public boolean equals(Object obj)
    {
        if (obj instanceof Quantity)
        {
            return value.compareTo(((Quantity) obj).value) == 0;
        }
        if (obj instanceof Number)
        {
            return value.compareTo(new BigDecimal(obj.toString())) == 0;
        }
        return false;
    }

    public int hashCode()
    {
        return value.stripTrailingZeros().hashCode();
    }

    public Object clone()
    {
        try
        {
            // The copy shares the immutable BigDecimal and carries over the UOM ID.
            return super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            // Quantity is Cloneable, so Object.clone does not refuse it.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The value as plain digits without grouping and without trailing zeros, as "1234.5": the form
     * for SQL and for export files.
     */
    public String toStringNoGrouping()
    {
        // toPlainString keeps exponents out: 1200 strips to 1.2E+3 but still prints as "1200".
        return value.signum() == 0 ? "0" : value.stripTrailingZeros().toPlainString();
    }

    /**
     * The value for display, grouped and without trailing zeros, as "1,234.5".
     */
    public String toString()
    {
        // US symbols give '.' and ',' whatever the default locale, matching what the String
        // constructor parses.
        DecimalFormat format = new DecimalFormat("#,##0.################", DecimalFormatSymbols.getInstance(Locale.US));
        // Allowing as many fraction digits as the scale means no digit is ever rounded away, while
        // '#' still drops trailing zeros: 1234.500 shows as "1,234.5", and a negative scale allows
        // no fraction digits.
        format.setMaximumFractionDigits(Math.max(0, value.scale()));
        return format.format(value);
    }
}
