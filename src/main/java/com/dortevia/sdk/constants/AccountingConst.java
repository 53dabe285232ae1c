package com.dortevia.sdk.constants;

/**
 * Constants of the accounting integration, used unqualified by AccountingModule.
 */
public interface AccountingConst
{
    /**
     * The SysProperties keys holding the ids (ASAccount.ID) of the default accounts, the ones the
     * accounting settings choose.
     */
    String[] asAccountIDs = {
            "Acct ID accountsPayable",
            "Acct ID accountsReceivable",
            "Acct ID Undeposited Funds",
            "Acct ID Capital Equipment",
            "Acct ID Internal Use",
            "Acct ID Non-Inventory",
            "Acct ID Service",
            "Acct ID Labor",
            "Acct ID Overhead",
            "Acct ID salesRetail",
            "Acct ID Discount Income",
            "Acct ID Discount Expense",
            "Acct ID Miscellaneous Expense",
            "Acct ID ShippingAccrual",
            "Acct ID ShippingExpense",
            "Acct ID ShippingIncome",
            "Acct ID inventoryAsset",
            "Acct ID cogsAccount",
            "Acct ID Scrapped Inventory",
            "Acct ID Cost Variance",
            "Acct ID Inventory Adjustment"
    };
}
