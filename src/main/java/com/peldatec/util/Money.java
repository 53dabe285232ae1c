/*
 * Represents money as an immutable BigDecimal, with the arithmetic, comparison, rounding,
 * allocation and formatting that amounts need. Sums and differences are exact, and multiplying by
 * a Quantity or a factor keeps every decimal. Division stops at 16 significant digits through
 * Quantity.DIVISION, so amounts stay unrounded until round() or allocate() brings them to cents.
 * Equality and hashing ignore scale, and the two string forms pair with the String constructor,
 * which accepts both.
 */
package com.peldatec.util;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

/**
 * An exact decimal amount of money. Arithmetic returns a new Money and never changes this one, so
 * moneyZero can be shared. Products and quotients keep their full precision (a unit cost may have
 * more than two decimals); round() brings an amount to whole cents.
 */
public class Money implements Serializable, Comparable<Money>
{
    private static final long serialVersionUID = 1L;

    /** Decimals of a rounded amount. */
    private static final int CENTS = 2;

    public static final Money moneyZero = new Money(BigDecimal.ZERO);

    private final BigDecimal value;

    public Money(long amount)
    {
        this(BigDecimal.valueOf(amount));
    }

    /**
     * Takes the double's shortest decimal form, so 0.1 is exactly 0.1.
     */
    public Money(double amount)
    {
        this(BigDecimal.valueOf(amount));
    }

    /**
     * Parses a plain number or the displayed form toString() gives, such as "$1,234.50".
     *
     * @throws NumberFormatException when the text is not an amount
     */
    public Money(String amount)
    {
        // Only "$", "," and surrounding spaces are removed: "-$5.00" becomes "-5.00", and any
        // other symbol makes BigDecimal throw.
        this(new BigDecimal(amount.trim().replace("$", "").replace(",", "")));
    }

    public Money(BigDecimal amount)
    {
        this.value = amount;
    }

    public Money add(Money money)
    {
        return new Money(value.add(money.value));
    }

    /**
     * This amount plus every amount of the list.
     */
    public Money add(List<Money> moneyList)
    {
        // Starts from this amount, so an empty list gives this amount back as a new Money.
        BigDecimal total = value;
        for (Money money : moneyList)
        {
            total = total.add(money.value);
        }
        return new Money(total);
    }

    public Money subtract(Money money)
    {
        return new Money(value.subtract(money.value));
    }

    public Money multiply(Quantity qty)
    {
        // No rounding happens here: 2.50 times a quantity of 1.125 gives 2.81250.
        return new Money(value.multiply(qty.toBigDecimal()));
    }

    public Money multiply(double factor)
    {
        return new Money(value.multiply(BigDecimal.valueOf(factor)));
    }

    /**
     * Divides to 16 significant digits, as for a unit cost.
     *
     * @throws ArithmeticException when the divisor is zero
     */
    public Money divide(double divisor)
    {
        // DECIMAL64 rounds half to even at 16 significant digits, so 10.00 divided by 3 gives
        // 3.333333333333333.
        return new Money(value.divide(BigDecimal.valueOf(divisor), Quantity.DIVISION));
    }

    /**
     * The ratio of this amount to another: 80 divided by 100 gives 0.8.
     *
     * @throws ArithmeticException when the divisor is zero
     */
    public double divide(Money money)
    {
        return value.divide(money.value, Quantity.DIVISION).doubleValue();
    }

    /**
     * The amount per unit of the quantity, to 16 significant digits.
     *
     * @throws ArithmeticException when the quantity is zero
     */
    public BigDecimal divide(Quantity qty)
    {
        return value.divide(qty.toBigDecimal(), Quantity.DIVISION);
    }

    public Money negate()
    {
        return new Money(value.negate());
    }

    public Money abs()
    {
        return new Money(value.abs());
    }

    /**
     * To whole cents, halves away from zero: 2.345 gives 2.35 and -2.345 gives -2.35.
     */
    public Money round()
    {
        return new Money(value.setScale(CENTS, RoundingMode.HALF_UP));
    }

    /**
     * Splits this amount, rounded to cents, into parts in proportion to the ratios; the parts add
     * up to the amount exactly. Each part first gets its share cut to whole cents, then the cents
     * left over go one each to the first parts. 100.00 over 1, 1, 1 gives 33.34, 33.33, 33.33.
     *
     * @throws ArithmeticException when the ratios add up to zero
     */
    public Money[] allocate(long[] ratios)
    {
        // The amount is rounded to cents first, so 10.005 is allocated as 10.01.
        BigDecimal total = value.setScale(CENTS, RoundingMode.HALF_UP);
        long ratioSum = 0;
        for (long ratio : ratios)
        {
            ratioSum += ratio;
        }
        // An empty ratio array also sums to zero and ends here.
        if (ratioSum == 0)
        {
            throw new ArithmeticException("The allocation ratios add up to zero");
        }
        BigDecimal divisor = BigDecimal.valueOf(ratioSum);
        BigDecimal[] parts = new BigDecimal[ratios.length];
        BigDecimal remainder = total;
        for (int i = 0; i < ratios.length; i++)
        {
            // Each share is cut toward zero to whole cents: 100.00 times 1 over 3 is 33.333...,
            // kept as 33.33, which leaves 0.01 in the remainder after all three parts.
            parts[i] = total.multiply(BigDecimal.valueOf(ratios[i])).divide(divisor, CENTS, RoundingMode.DOWN);
            remainder = remainder.subtract(parts[i]);
        }
        BigDecimal cent = BigDecimal.ONE.movePointLeft(CENTS);
        // A negative total leaves a negative remainder, so negative cents are handed out: -100.00
        // over 1, 1, 1 gives -33.34, -33.33, -33.33.
        if (remainder.signum() < 0)
        {
            cent = cent.negate();
        }
        // Hands out one cent per part, starting from the first part and wrapping back to it if
        // more cents remain than there are parts.
        for (int i = 0; remainder.signum() != 0; i = (i + 1) % parts.length)
        {
            parts[i] = parts[i].add(cent);
            remainder = remainder.subtract(cent);
        }
        Money[] allocations = new Money[ratios.length];
        for (int i = 0; i < parts.length; i++)
        {
            allocations[i] = new Money(parts[i]);
        }
        return allocations;
    }

    public boolean isZero()
    {
        return value.signum() == 0;
    }

    public boolean isPositive()
    {
        return value.signum() > 0;
    }

    public boolean isNegative()
    {
        return value.signum() < 0;
    }

    public int compareTo(Money money)
    {
        return value.compareTo(money.value);
    }

    public boolean greaterThanOrEqualTo(Money money)
    {
        return compareTo(money) >= 0;
    }

    public boolean lessThan(int amount)
    {
        return value.compareTo(BigDecimal.valueOf(amount)) < 0;
    }

    public double doubleValue()
    {
        return value.doubleValue();
    }

    /**
     * The whole part of the amount; the cents are cut off.
     */
    public long longValue()
    {
        // Truncates toward zero, so -2.75 gives -2.
        return value.longValue();
    }

    public BigDecimal toBigDecimal()
    {
        return value;
    }

    /**
     * Equal by value, whatever the scale (2.5 equals 2.50). Callers also compare an amount with a
     * plain number, as {@code amount.equals(0)}; a Number is compared by its value.
     */
    public boolean equals(Object obj)
    {
        if (obj instanceof Money)
        {
            return value.compareTo(((Money) obj).value) == 0;
        }
        if (obj instanceof Number)
        {
            // The Number's toString is parsed, so an Integer 0 and a Double 0.0 both equal a zero
            // amount.
            return value.compareTo(new BigDecimal(obj.toString())) == 0;
        }
        return false;
    }

    public int hashCode()
    {
        // Stripping trailing zeros makes 2.5 and 2.50 hash alike, matching equals.
        return value.stripTrailingZeros().hashCode();
    }

    /**
     * Plain digits with at least two decimals and no symbol or grouping, as "1234.50": the form
     * for SQL.
     */
    public String toStringNoSymbolNoGrouping()
    {
        // A scale below two is padded and a longer one is kept: 5 gives "5.00" and 1.125 gives
        // "1.125".
        return (value.scale() < CENTS ? value.setScale(CENTS) : value).toPlainString();
    }

    /**
     * The amount for display in dollars and cents, as "$1,234.50" or "-$5.00".
     */
    public String toString()
    {
        // The US currency format shows two decimals and rounds half to even, so 2.345 displays as
        // $2.34, whereas round() gives 2.35.
        return NumberFormat.getCurrencyInstance(Locale.US).format(value);
    }
}
