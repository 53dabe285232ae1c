/*
 * Pins down how the Money, Quantity and Percent value types and EncoderDecoder behave, using only
 * their public calls. It covers rounding to cents, equality by value whatever the scale, the
 * arithmetic used for tax, cost and variance, and splitting an amount into shares without losing a
 * cent. It also covers text forms that parse back, and encoding a map to bytes and back with or
 * without zipping. Each expected value is built from a string, long or double and compared with
 * assertEquals, so every check relies on equals comparing amounts by value rather than by scale.
 */
package com.peldatec.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

class MoneyQuantityTest
{
    @Test
    void moneyRoundsToCentsHalfAwayFromZero()
    {
        // A half cent moves away from zero on both sides: 2.345 goes up to 2.35 and -2.345 goes
        // down to -2.35.
        assertEquals(new Money("2.35"), new Money("2.345").round());
        assertEquals(new Money("-2.35"), new Money("-2.345").round());
        // Less than half a cent is dropped, so 1.004 becomes 1.00.
        assertEquals(new Money("1.00"), new Money("1.004").round());
        // Equal by value whatever the scale, and equal to a plain number as callers compare it.
        assertEquals(new Money("2.5"), new Money("2.50"));
        // Comparing with a plain int is true only when the value is exactly zero; one cent is
        // already unequal.
        assertTrue(new Money(0L).equals(0));
        assertFalse(new Money("0.01").equals(0));
    }

    @Test
    void moneyArithmeticUsedForTaxCostAndVariance()
    {
        // Tax: taxable lines times the rate, then rounded (SO.calcTax).
        ArrayList<Money> taxable = new ArrayList<Money>(Arrays.asList(new Money(80L), new Money(20L)));
        // The add call takes the whole list starting from moneyZero: 80 plus 20 is 100, times 0.08
        // gives 8, which rounds to 8.00.
        assertEquals(new Money("8.00"), Money.moneyZero.add(taxable).multiply(new Percent(0.08)).round());
        // The taxable share of a discount.
        assertEquals(0.8, new Money(80L).divide(new Money(100L)), 1e-12);
        // Unit cost keeps its precision; times the quantity and rounded it gives the total back.
        Money unitCost = new Money(10L).divide(3.0);
        // Ten divided by three keeps its fraction, 3.333..., so three times it rounds back to
        // 10.00. Had the unit cost been rounded to 3.33 first, the total would be 9.99.
        assertEquals(new Money("10.00"), unitCost.multiply(new Quantity(3L)).round());
        // Money divided by a Quantity yields a BigDecimal, here 10 / 4 = 2.5. stripTrailingZeros
        // is needed because BigDecimal.equals also compares scale, so 2.50 would not equal 2.5.
        assertEquals(new BigDecimal("2.5"), new Money(10L).divide(new Quantity(4L)).stripTrailingZeros());
        // Dividing by a zero double throws rather than giving an infinity or NaN.
        assertThrows(ArithmeticException.class, () -> new Money(1L).divide(0.0));
        assertEquals(new Money(-5L), new Money(5L).negate());
        assertEquals(new Money(5L), new Money(-5L).abs());
        assertTrue(new Money(-1L).isNegative() && new Money(1L).isPositive() && Money.moneyZero.isZero());
        assertTrue(new Money(-1L).lessThan(0));
        // 3 and 3.00 compare as the same value, so greaterThanOrEqualTo holds at equality.
        assertTrue(new Money(3L).greaterThanOrEqualTo(new Money("3.00")));
        // longValue truncates toward zero: 3.99 gives 3, not 4.
        assertEquals(3L, new Money("3.99").longValue());
    }

    @Test
    void moneyAllocatesEveryCent()
    {
        // 100 split three ways is 33.33 each with one cent left over. That cent goes to the first
        // share, so the shares still add up to exactly 100.00.
        assertArrayEquals(new Money[] { new Money("33.34"), new Money("33.33"), new Money("33.33") },
                new Money(100L).allocate(new long[] { 1, 1, 1 }));
        // For a negative amount the leftover cent is negative and also lands on the first share:
        // -1.00 becomes -0.34, -0.33 and -0.33.
        assertArrayEquals(new Money[] { new Money("-0.34"), new Money("-0.33"), new Money("-0.33") },
                new Money(-1L).allocate(new long[] { 1, 1, 1 }));
        // The ratios need not be in lowest terms: 10:30 acts as 1:3 and gives 25.00 and 75.00.
        assertArrayEquals(new Money[] { new Money("25.00"), new Money("75.00") },
                new Money(100L).allocate(new long[] { 10, 30 }));
        // All-zero ratios leave no total to divide by, and the call throws instead of returning
        // shares.
        assertThrows(ArithmeticException.class, () -> new Money(1L).allocate(new long[] { 0, 0 }));
    }

    @Test
    void quantityRoundingAndComparisons()
    {
        // roundUp is a ceiling: 2.1 goes to 3.
        assertEquals(new Quantity(3L), new Quantity(2.1).roundUp());
        // A value that is already whole stays the same whatever its scale, so 2.000 is not pushed
        // up to 3.
        assertEquals(new Quantity(2L), new Quantity("2.000").roundUp());
        assertTrue(new Quantity("3.000").isIntegral());
        assertFalse(new Quantity(2.5).isIntegral());
        // Share of a kit line fulfilled: 2 of 4.
        assertEquals(new Quantity(0.5), new Quantity(2L).divide(4.0));
        assertEquals(new Quantity(3L), new Quantity(6L).multiply(new Quantity(0.5)));
        // multiply also takes a Double, here 2.5 times 3 gives 7.5.
        assertEquals(new Quantity(7.5), new Quantity(2.5).multiply(Double.valueOf(3)));
        assertEquals(new Quantity(1L), new Quantity(3L).subtract(new Quantity(2L)));
        // greaterThan compares with a plain number, and zero is not greater than 0.
        assertTrue(new Quantity(1L).greaterThan(0) && !Quantity.quantityZero.greaterThan(0));
        assertTrue(Quantity.quantityZero.lessThanOrEqualTo(0) && new Quantity(-1L).lessThan(0));
        assertTrue(new Quantity(2L).greaterThanOrEqualTo(new Quantity("2.0")));
        assertTrue(new Quantity(1L).lessThan(Quantity.quantityOne.add(Quantity.quantityOne)));
        assertTrue(new Quantity(-0.5).isNegative());
        assertTrue(new Quantity(0L).equals(0) && Quantity.quantityZero.isZero());
        // compareTo gives exactly -1 for a smaller value, not just any negative number.
        assertEquals(-1, new Quantity(1L).compareTo(new Quantity(2L)));
        Quantity qty = new Quantity(4L);
        // clone must give a separate object that still equals the original.
        Quantity copy = (Quantity) qty.clone();
        assertNotSame(qty, copy);
        assertEquals(qty, copy);
    }

    @Test
    void textFormsReadBack()
    {
        Money money = new Money("1234.5");
        assertEquals("$1,234.50", money.toString());
        assertEquals("1234.50", money.toStringNoSymbolNoGrouping());
        // The Money constructor reads its own display form, with the dollar sign and the comma, so
        // an amount shown to the user parses back to the same value.
        assertEquals(money, new Money(money.toString()));
        // A negative amount's display form also parses back, whatever sign style toString uses.
        assertEquals(new Money(-5L), new Money(new Money(-5L).toString()));
        Quantity qty = new Quantity("1234.50");
        // Unlike Money, a Quantity's text keeps grouping but drops trailing zeros, so 1234.50
        // shows as 1,234.5.
        assertEquals("1,234.5", qty.toString());
        assertEquals("1234.5", qty.toStringNoGrouping());
        assertEquals(qty, new Quantity(qty.toString()));
        assertEquals("0.08", new Percent(0.08).toString());
        // Percent prints the plain fraction, not the value times 100, so its text reads back as a
        // Quantity of 0.08.
        assertEquals(new Quantity(0.08), new Quantity(new Percent("0.08").toString()));
    }

    @Test
    void encoderDecoderRoundTrip() throws Exception
    {
        EncoderDecoder encoder = new EncoderDecoder();
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("amount", new Money("12.34"));
        map.put("qty", new Quantity(2.5));
        map.put("name", "Widget");
        // Both the plain and the zipped encoding must decode to a map equal to the original, so
        // Money, Quantity and String values keep their values through the bytes.
        for (boolean zip : new boolean[] { false, true })
        {
            byte[] bytes = encoder.encodeObject(map, zip);
            assertEquals(map, encoder.decodeObject(bytes));
        }
        // A null byte array decodes to null without throwing.
        assertNull(encoder.decodeObject(null));
    }
}
