/*
 * Copies a pricing rule row into final fields once, at construction, so an instance does not
 * change afterward. A caller first asks appliesTo whether the rule fits a product, customer,
 * quantity and date, then calls calculatePrice for the unit price, passing the product's price and
 * all four costs. Only the markup types read a cost, and the rule's cost basis picks which one.
 */
package com.dortevia.fbo;

import com.peldatec.common.tables.pricingrule.PricingRuleRecord;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Date;

/**
 * A rule that prices a product, read from its PricingRule row. It applies to a customer (or to
 * every customer, customer 0) from a quantity on and, when it has dates, from its begin date up
 * to its end date. Its type says how it sets the price: a fixed price, a percentage or an amount
 * off the product's price, or a percentage or an amount over one of the product's costs.
 */
public class PricingRule implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** The price is the rule's amount. */
    public static final int TYPE_FIXED_PRICE = 10;
    /** The price is the product's price less the rule's percentage of it. */
    public static final int TYPE_PERCENT_OFF_PRICE = 20;
    /** The price is the product's price less the rule's amount. */
    public static final int TYPE_AMOUNT_OFF_PRICE = 30;
    /** The price is the cost plus the rule's percentage of it. */
    public static final int TYPE_MARKUP_PERCENT_ON_COST = 40;
    /** The price is the cost plus the rule's amount. */
    public static final int TYPE_MARKUP_AMOUNT_ON_COST = 50;

    /** The cost that markups start from: the average cost. */
    public static final int COST_AVERAGE = 10;
    /** The cost that markups start from: the last purchase cost. */
    public static final int COST_LAST_PURCHASE = 20;
    /** The cost that markups start from: the standard cost. */
    public static final int COST_STANDARD = 30;
    /** The cost that markups start from: the average cost of the lead vendor. */
    public static final int COST_AVERAGE_LEAD = 40;

    /**
     * Divisor in percentOf, so a stored percentage of 15 means 15%.
     */
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    /**
     * Set from the record in the constructor and never changed afterward.
     */
    private final int id;
    private final String name;
    private final int productID;
    private final int customerID;
    private final boolean active;
    private final Quantity minQty;
    private final Date dateBegin;
    private final Date dateEnd;
    private final int typeID;
    private final int costBasisID;
    private final BigDecimal percentage;
    private final Money amount;

    public PricingRule(PricingRuleRecord record)
    {
        id = record.getID();
        name = record.getName();
        productID = record.getProductID();
        customerID = record.getCustomerID();
        active = record.isActiveFlag();
        minQty = record.getMinQty();
        dateBegin = record.getDateBegin();
        dateEnd = record.getDateEnd();
        typeID = record.getTypeID();
        costBasisID = record.getCostBasisID();
        percentage = record.getPercentage();
        amount = record.getAmount();
    }

    /**
     * Whether the rule prices that quantity of the product for the customer on that date: it is
     * active, for the product (or every product) and the customer (or every customer), the
     * quantity reaches its minimum, and the date lies within its dates (a missing date leaves that
     * side open; a missing given date is now).
     */
    public boolean appliesTo(int productID, int customerID, Quantity qty, Date date)
    {
        // An inactive rule never applies, whatever the other arguments are.
        if (!active) {
            return false;
        }
        if (this.productID != 0 && this.productID != productID) {
            return false;
        }
        if (this.customerID != 0 && this.customerID != customerID) {
            return false;
        }
        // A null quantity never qualifies, and a quantity below minQty fails.
        if (qty == null || qty.lessThan(minQty)) {
            return false;
        }
        // Compares in epoch milliseconds; with no date given it uses the current clock, so the
        // same call can give a different answer once time passes one of the rule's dates.
        long time = date == null ? System.currentTimeMillis() : date.getTime();
        // Both bounds are inclusive to the millisecond: a time equal to dateBegin or dateEnd still
        // applies, and any later time on dateEnd's day does not.
        if (dateBegin != null && time < dateBegin.getTime()) {
            return false;
        }
        return dateEnd == null || time <= dateEnd.getTime();
    }

    /**
     * The unit price the rule gives, from the product's price and costs.
     *
     * @throws IllegalStateException for a rule of an unknown type
     */
    public Money calculatePrice(Money price, Money averageCost, Money lastPurchaseCost, Money standardCost,
                                Money averageLeadCost)
    {
        // Picks the formula by typeID; the arguments a type does not use are never read, so a
        // fixed-price rule ignores every argument.
        switch (typeID) {
            case TYPE_FIXED_PRICE:
                return amount;
            case TYPE_PERCENT_OFF_PRICE:
                // Example: a price of 20.00 with a percentage of 15 gives percentOf 3.00, so the
                // result is 17.00.
                return price.subtract(percentOf(price));
            case TYPE_AMOUNT_OFF_PRICE:
                return price.subtract(amount);
            case TYPE_MARKUP_PERCENT_ON_COST: {
                Money cost = getCost(averageCost, lastPurchaseCost, standardCost, averageLeadCost);
                // Example: a cost of 8.00 with a percentage of 25 adds 2.00, giving 10.00.
                return cost.add(percentOf(cost));
            }
            case TYPE_MARKUP_AMOUNT_ON_COST:
                return getCost(averageCost, lastPurchaseCost, standardCost, averageLeadCost).add(amount);
            default:
                // An unrecognised type stops the calculation, with the rule's ID and type in the
                // message.
                throw new IllegalStateException("Pricing rule " + id + " has the unknown type " + typeID);
        }
    }

    /**
     * Returns percentage/100 of the amount, e.g. 15 of 20.00 is 3.00. The division rounds to 16
     * significant digits (DECIMAL64), so a repeating result such as one third rounds instead of
     * throwing.
     */
    private Money percentOf(Money money)
    {
        return new Money(money.toBigDecimal().multiply(percentage).divide(HUNDRED, MathContext.DECIMAL64));
    }

    /**
     * Chooses the cost that the markup starts from by costBasisID. Only the two markup types call
     * it, so an unknown cost basis fails only for a markup rule.
     */
    private Money getCost(Money averageCost, Money lastPurchaseCost, Money standardCost, Money averageLeadCost)
    {
        switch (costBasisID) {
            case COST_LAST_PURCHASE:
                return lastPurchaseCost;
            case COST_STANDARD:
                return standardCost;
            case COST_AVERAGE_LEAD:
                return averageLeadCost;
            case COST_AVERAGE:
                return averageCost;
            default:
                throw new IllegalStateException("Pricing rule " + id + " has the unknown cost basis " + costBasisID);
        }
    }
}
