/*
 * A read-only view of one line for the accounting driver. It covers what was sold or bought, its
 * quantity, unit amount and total, its tax flags, and the accounts its income, cost of goods,
 * inventory asset, expense and cost variance post to. The last four get/set pairs are the only
 * setters, and the driver fills them with what the accounting system returned.
 */
package com.peldatec.common.data.accounting;

import com.dortevia.sdk.constants.PartTypeConst;
import com.peldatec.common.tables.asaccount.ASAccountRecord;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

/**
 * A line of an order or adjustment as it is sent to the accounting system. The type
 * (getOrderItemType) is 0 a sale or purchase, 1 a subtotal, 2 an amount discount, 3 a percentage
 * discount (the quantity is the percentage), 4 a credit, 5 a tax (the quantity is the rate),
 * 6 shipping the vendor does not bill, 7 a drop ship. The driver writes back the IDs the
 * accounting system gives the line.
 */
public interface IOrderItem
{
    int getOrderItemType();

    String getName();

    String getDescription();

    /**
     * For types 3 and 5 this holds a percentage or a rate rather than a count.
     */
    Quantity getQuantity();

    Money getUnitAmount();

    Money getTotal();

    boolean isTaxable();

    String getTaxCode();

    PartTypeConst getPartType();

    boolean isInventory();

    Money getCostOfGoodsSold();

    ASAccountRecord getCogsAccount();

    ASAccountRecord getInventoryAssetAccount();

    ASAccountRecord getExpenseAccount();

    ASAccountRecord getIncomeASAccountRecord();

    Money getTotalVariance();

    ASAccountRecord getCostVarianceAccount();

    String getQbClass();

    String getUOMName();

    String getUOMCode();

    String getOther1();

    String getOther2();

    /**
     * Returned as an IEntity, the same form used when customers are sent to the accounting system.
     */
    IEntity getCustomer();

    String getTxnID();

    void setTxnID(String value);

    String getTxnLineID();

    void setTxnLineID(String value);

    String getEditSequence();

    void setEditSequence(String value);

    String getRefNumber();

    void setRefNumber(String value);
}
