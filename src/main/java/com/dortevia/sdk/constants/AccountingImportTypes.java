/*
 * Names the kinds of record an import can cover; the constants carry no ids, so only their names
 * and order tell them apart.
 */
package com.dortevia.sdk.constants;

/**
 * What an import from the accounting system may bring in. A request names its choice as a set of
 * these ("ImportSet").
 */
public enum AccountingImportTypes
{
    Accounts,
    CompanyInformation,
    Classes,
    Vendors,
    Items,
    Customers,
    Jobs,
    BillOfMaterials,
    InventoryQuantities
}
