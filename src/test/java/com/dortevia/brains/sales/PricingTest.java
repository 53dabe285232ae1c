/*
 * Checks how PricingManager prices product 7 for customer 3 from two rule lists. The rule helper
 * builds the rules and the manager helper hands them to PricingManager. Every rule starts at
 * NEW_YEAR and has a minimum quantity. Each test asks getPrice for a quantity and a date and
 * compares the Money it returns.
 */
package com.dortevia.brains.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortevia.fbo.PricingRule;
import com.peldatec.common.tables.pricingrule.PricingRuleRecord;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The price a sales order line gets: product 7 sells at 10.00 and costs 6.00 on average; the
 * rules give 10% off from 10 units on, from the first of the year 2024.
 */
class PricingTest
{
    private static final int PRODUCT = 7;
    private static final int CUSTOMER = 3;
    private static final Date NEW_YEAR = new Date(1704067200000L); // 2024-01-01 UTC
    /**
     * One day (86,400,000 ms) before NEW_YEAR, so a rule that begins at NEW_YEAR is not yet in
     * force.
     */
    private static final Date BEFORE = new Date(NEW_YEAR.getTime() - 86400000L);

    /**
     * Builds an active rule for PRODUCT on the average cost basis, beginning at NEW_YEAR. The
     * tests pass customer 0 for the rules that stand for every customer.
     */
    private static PricingRule rule(int customerID, int typeID, String minQty, String percentage, String amount)
    {
        PricingRuleRecord record = new PricingRuleRecord();
        record.setDefaultValues();
        record.setProductID(PRODUCT);
        record.setCustomerID(customerID);
        record.setActiveFlag(true);
        record.setMinQty(new Quantity(minQty));
        record.setDateBegin(NEW_YEAR);
        record.setTypeID(typeID);
        record.setCostBasisID(PricingRule.COST_AVERAGE);
        record.setPercentage(new BigDecimal(percentage));
        record.setAmount(new Money(amount));
        return new PricingRule(record);
    }

    private static PricingManager manager(List<PricingRule> tier2, List<PricingRule> tier3)
    {
        return new PricingManager(PRODUCT, CUSTOMER, new Money("6.00"), new Money("6.50"), new Money("10.00"),
                new Money("5.00"), new Money("6.20"), tier2, tier3);
    }

    @Test
    void ruleAppliesFromItsQuantityAndDateOn()
    {
        PricingManager pm = manager(Collections.<PricingRule>emptyList(),
                Arrays.asList(rule(0, PricingRule.TYPE_PERCENT_OFF_PRICE, "10", "10", "0")));
        // 10 units meet the minimum of 10, so 10% off 10.00 gives 9.00. 9 units fall below the
        // minimum, and one day before the start the rule is not in force, so both keep the 10.00
        // price.
        assertEquals(new Money("9.00"), pm.getPrice(new Quantity(10), NEW_YEAR));
        assertEquals(new Money("10.00"), pm.getPrice(new Quantity(9), NEW_YEAR));
        assertEquals(new Money("10.00"), pm.getPrice(new Quantity(10), BEFORE));
    }

    @Test
    void customerRulesComeBeforeRulesForEveryCustomer()
    {
        // The customer's markup rule goes in the second list and customer 0's fixed-price rule in
        // the third; both apply from one unit on at NEW_YEAR.
        PricingManager pm = manager(Arrays.asList(rule(CUSTOMER, PricingRule.TYPE_MARKUP_PERCENT_ON_COST, "1", "50", "0")),
                Arrays.asList(rule(0, PricingRule.TYPE_FIXED_PRICE, "1", "0", "7.00")));
        // the customer's rule (6.00 + 50%) wins over the lower price for everyone
        assertEquals(new Money("9.00"), pm.getPrice(new Quantity(1), NEW_YEAR));
    }
}
