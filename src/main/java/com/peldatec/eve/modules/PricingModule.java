/*
 * Answers client requests about product pricing and computes the values behind them.
 * getPricingList here and getProductDetails in ProductModule both rely on getPricingManager, which
 * reads the product, its part's costs and the product's active pricing rules, then passes them all
 * to a PricingManager. getAssocPriceByList sums, over a list of order lines, each product's price
 * of a named associated price type times the line's quantity after unit conversion. The
 * client-called methods catch every exception and answer it with an exception event in place of a
 * normal response.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.tables.assocprice.AssocPriceManager;
import com.peldatec.common.tables.assocprice.AssocPriceRecord;
import com.peldatec.common.tables.assocpricetype.AssocPriceTypeManager;
import com.peldatec.common.tables.assocpricetype.AssocPriceTypeRecord;
import com.peldatec.common.tables.part.PartManager;
import com.peldatec.common.tables.part.PartRecord;
import com.peldatec.common.tables.partcost.PartCostManager;
import com.peldatec.common.tables.partcost.PartCostRecord;
import com.peldatec.common.tables.pricingrule.PricingRuleManager;
import com.peldatec.common.tables.pricingrule.PricingRuleRecord;
import com.peldatec.common.tables.product.ProductManager;
import com.peldatec.common.tables.product.ProductRecord;
import com.peldatec.common.tables.vendorparts.VendorPartsManager;
import com.peldatec.common.tables.vendorparts.VendorPartsRecord;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.event.MesgConst;
import com.peldatec.fb.util.FBException;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.dortevia.brains.sales.PricingManager;
import com.dortevia.fbo.PricingRule;
import com.dortevia.util.annotation.ClientCalled;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * The pricing module: the pricing rules of the products (PricingRule rows) and their associated
 * prices (AssocPrice rows, one price of a product for each associated price type).
 */
public class PricingModule extends EVEModule
{
    public static final String MODULE_NAME = "Pricing Rule";

    public static final String ACCESS_VIEW = MODULE_NAME + "-View";
    public static final String ACCESS_EDIT = MODULE_NAME + "-Edit";
    public static final String ACCESS_DELETE = MODULE_NAME + "-Delete";
    /**
     * getAccessList returns this same static array, not a copy.
     */
    public static final String[] ACCESS_KEY_LIST = {ACCESS_VIEW, ACCESS_EDIT, ACCESS_DELETE};

    public static final String KEY_PRODUCT = "product";
    /**
     * Read with getInt, so the request carries the customer's numeric ID under this key, whatever
     * its wording.
     */
    public static final String KEY_CUSTOMER = "customer data";
    public static final String KEY_PRICING_MANAGER = "pricing manager";
    public static final String KEY_ASSOC_PRICE_LIST = "assocPriceList";
    public static final String KEY_ASSOC_PRICE = "assocPrice";
    public static final String KEY_ID = "ID";
    public static final String KEY_ASSOC_PRICE_TYPE = "assocPriceType";

    @Override
    public String getModuleName()
    {
        return MODULE_NAME;
    }

    @Override
    public String[] getAccessList()
    {
        return ACCESS_KEY_LIST;
    }

    /**
     * The pricing manager of KEY_PRODUCT for KEY_CUSTOMER, in KEY_PRICING_MANAGER.
     */
    @ClientCalled
    public EVEvent getPricingList(EVEvent request)
    {
        EVEvent response = EVEventUtil.createResponse(request, MesgConst.MESG_RESPONSE);
        try {
            // Any failure here, including the FBException for an unknown product, ends in the
            // catch below and comes back as an exception event.
            response.addObject(KEY_PRICING_MANAGER, getPricingManager(request.getInt(KEY_PRODUCT),
                    request.getInt(KEY_CUSTOMER)));
        }
        catch (Exception e) {
            response = EVEventUtil.exceptionEvent(request, e);
        }
        return response;
    }

    /**
     * The total of the associated prices of KEY_ASSOC_PRICE_LIST (see getAssocPriceByList), in
     * KEY_ASSOC_PRICE.
     */
    @ClientCalled
    @SuppressWarnings("unchecked")
    public EVEvent getAssocPriceByList(EVEvent request)
    {
        EVEvent response = EVEventUtil.createResponse(request, MesgConst.MESG_RESPONSE);
        try {
            // The cast is unchecked: the list must hold Object[] entries laid out as
            // getAssocPriceByList(ArrayList) expects. A wrong element type fails with a
            // ClassCastException inside the loop, which the catch turns into an exception event.
            response.add(KEY_ASSOC_PRICE, getAssocPriceByList((ArrayList<Object[]>) request.getObject(KEY_ASSOC_PRICE_LIST)));
        }
        catch (Exception e) {
            response = EVEventUtil.exceptionEvent(request, e);
        }
        return response;
    }

    /**
     * The associated price type KEY_ID, as its record's core in KEY_ASSOC_PRICE_TYPE.
     */
    @ClientCalled
    public EVEvent getAssocPriceTypeDetails(EVEvent request)
    {
        EVEvent response = EVEventUtil.createResponse(request, MesgConst.MESG_RESPONSE);
        try {
            int typeID = request.getInt(KEY_ID);
            AssocPriceTypeRecord type = new AssocPriceTypeManager(getDBManager()).findByID(typeID);
            if (type == null) {
                // Returning the exception event here gives the caller the same kind of answer as a
                // thrown exception would, with a readable message.
                return EVEventUtil.exceptionEvent(request, new Exception("There is no associated price type " + typeID + "."));
            }
            // The record's core object goes into the answer, not the record itself.
            response.addObject(KEY_ASSOC_PRICE_TYPE, type.getCore());
        }
        catch (Exception e) {
            response = EVEventUtil.exceptionEvent(request, e);
        }
        return response;
    }

    /**
     * The pricing manager of the product for the customer: the product's price, the costs of its
     * part (average, standard, and the last cost of its default vendor, which stands for both the
     * last purchase cost and the lead vendor's cost), the active rules written for the customer
     * (tier 2) and those for every customer (tier 3).
     */
    public PricingManager getPricingManager(int productID, int customerID) throws SQLException, FBException
    {
        ProductRecord product = new ProductManager(getDBManager()).findByID(productID);
        if (product == null) {
            // An unknown product is the only case that throws before any cost is read; the callers
            // turn it into an exception event.
            throw new FBException("There is no product " + productID + ".");
        }
        // Every cost starts at zero, so a product with no part, no part cost row or no default
        // vendor still yields a manager, with zero for each missing cost.
        Money averageCost = Money.moneyZero;
        Money standardCost = Money.moneyZero;
        Money lastCost = Money.moneyZero;
        // A part ID of 0 or less skips the lookup entirely, which leaves all three costs at zero.
        PartRecord part = product.getPartID() > 0 ? new PartManager(getDBManager()).findByID(product.getPartID()) : null;
        if (part != null) {
            standardCost = part.getStdCost();
            PartCostRecord partCost = new PartCostManager(getDBManager()).findByPartID(part.getID());
            if (partCost != null) {
                averageCost = partCost.getAvgCost();
            }
            VendorPartsRecord vendorPart = new VendorPartsManager(getDBManager()).findDefaultForPartID(part.getID(), false);
            if (vendorPart != null) {
                lastCost = vendorPart.getLastCost();
            }
        }
        ArrayList<PricingRule> customerRules = new ArrayList<PricingRule>();
        ArrayList<PricingRule> allCustomerRules = new ArrayList<PricingRule>();
        for (PricingRuleRecord rule : new PricingRuleManager(getDBManager()).findAllActiveByProductID(productID)) {
            // A rule's customer ID of 0 always lands in the every-customer list, even when
            // customerID is also 0. For example, with customerID 7, rules for customers 0, 7 and 9
            // go to the every-customer list, the customer list and nowhere.
            if (rule.getCustomerID() == 0) {
                allCustomerRules.add(new PricingRule(rule));
            }
            else if (rule.getCustomerID() == customerID) {
                customerRules.add(new PricingRule(rule));
            }
        }
        // Arguments are matched to PricingManager's constructor by position; lastCost deliberately
        // fills two of them, as the method comment says.
        return new PricingManager(productID, customerID, averageCost, lastCost, product.getPrice(), standardCost,
                lastCost, customerRules, allCustomerRules);
    }

    /**
     * The total of the associated prices of the lines: each entry holds a product ID, the name of
     * the associated price type, the product's unit, the line's unit and the line's quantity. A
     * product's price of that type is for one of the product's unit; a product without one adds
     * nothing.
     *
     * @throws FBException when the type is unknown or a line's unit cannot be converted
     */
    public Money getAssocPriceByList(ArrayList<Object[]> lines) throws SQLException, FBException
    {
        // An empty list, or lines whose products lack a price of the type, totals zero.
        Money total = Money.moneyZero;
        // Both managers are built once and reused for every line.
        AssocPriceTypeManager typeManager = new AssocPriceTypeManager(getDBManager());
        AssocPriceManager priceManager = new AssocPriceManager(getDBManager());
        for (Object[] line : lines) {
            // Entries are read by position: 0 product ID (Integer), 1 type name, 2 product unit
            // ID, 3 line unit ID, 4 quantity.
            int productID = ((Integer) line[0]).intValue();
            String typeName = (String) line[1];
            // The type is looked up again for each line, so a list may mix types; one unknown name
            // fails the whole total.
            AssocPriceTypeRecord type = typeManager.findByName(typeName);
            if (type == null) {
                throw new FBException("There is no associated price type " + typeName + ".");
            }
            // Only the first price of the matching type counts, because of the break below.
            for (AssocPriceRecord price : priceManager.findAllByProductID(productID)) {
                if (price.getAssocPriceTypeID() != type.getID()) {
                    continue;
                }
                // Converts the line's quantity between the line's unit (entry 3) and the product's
                // unit (entry 2); a null result means the two units have no conversion.
                Quantity qty = UOMModule.convertQty((Quantity) line[4], ((Integer) line[3]).intValue(),
                        ((Integer) line[2]).intValue());
                if (qty == null) {
                    throw new FBException("No conversion joins the units of product " + productID + ".");
                }
                // For example, a price of 2.50 and a converted quantity of 4 add 10.00 to the
                // total.
                total = total.add(price.getPrice().multiply(qty));
                break;
            }
        }
        return total;
    }
}
