/*
 * Works out a unit price from a product ID, a customer ID, a set of costs and two lists of
 * PricingRule objects, all fixed at construction. getPrice asks getBestPrice about the first list
 * and turns to the second only when no rule in the first applies; with neither, it falls back to
 * the plain price. getBestPrice hands every cost to each applying rule and keeps the lowest
 * result.
 */
package com.dortevia.brains.sales;

import com.dortevia.fbo.PricingRule;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Prices a product for a customer. It holds the product's price and costs and two tiers of
 * pricing rules: the rules of tier 2 (those written for the customer) come before the rules of
 * tier 3 (those for every customer). The price of a quantity on a date is the lowest price that
 * the applying rules of the first tier that has any give; with no applying rule it is the
 * product's price. It travels to the client with the product's details.
 */
public class PricingManager implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final int productID;
    private final int customerID;
    private final Money averageCost;
    private final Money lastPurchaseCost;
    private final Money price;
    private final Money standardCost;
    private final Money averageLeadCost;
    private final ArrayList<PricingRule> tier2Rules;
    private final ArrayList<PricingRule> tier3Rules;

    public PricingManager(int productID, int customerID, Money averageCost, Money lastPurchaseCost, Money price,
                          Money standardCost, Money averageLeadCost, List<PricingRule> tier2Rules,
                          List<PricingRule> tier3Rules)
    {
        this.productID = productID;
        this.customerID = customerID;
        this.averageCost = averageCost;
        this.lastPurchaseCost = lastPurchaseCost;
        this.price = price;
        this.standardCost = standardCost;
        this.averageLeadCost = averageLeadCost;
        // The lists are copied, so later changes to the caller's lists do not change the prices. A
        // null list throws NullPointerException here.
        this.tier2Rules = new ArrayList<PricingRule>(tier2Rules);
        this.tier3Rules = new ArrayList<PricingRule>(tier3Rules);
    }

    /**
     * The unit price of the quantity on the date (an order's creation date).
     */
    public Money getPrice(Quantity qty, Date date)
    {
        Money best = getBestPrice(tier2Rules, qty, date);
        // The tiers are not merged: tier 3 is never consulted once any tier 2 rule applies, even
        // if it would be cheaper. Example: tier 2 gives 9.00 and tier 3 gives 8.00; the result is
        // 9.00.
        if (best == null) {
            best = getBestPrice(tier3Rules, qty, date);
        }
        return best == null ? price : best;
    }

    /**
     * The lowest price the applying rules give, or null when none applies.
     */
    private Money getBestPrice(List<PricingRule> rules, Quantity qty, Date date)
    {
        Money best = null;
        for (PricingRule rule : rules) {
            if (rule.appliesTo(productID, customerID, qty, date)) {
                Money rulePrice = rule.calculatePrice(price, averageCost, lastPurchaseCost, standardCost,
                        averageLeadCost);
                // The first applying rule always sets best. The strict less-than keeps the
                // earliest of equally low prices in list order.
                if (best == null || rulePrice.compareTo(best) < 0) {
                    best = rulePrice;
                }
            }
        }
        return best;
    }
}
