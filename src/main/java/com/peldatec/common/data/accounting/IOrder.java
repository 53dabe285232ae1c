/*
 * A read-only view of one order for the accounting driver, plus setters through which the driver
 * records what the accounting system returned: reference number, transaction ID, edit sequence,
 * transaction number and posted flag. Both customer and vendor getters are declared because one
 * type serves sales and purchase documents alike. Lines come through getItemIterator, and an
 * optional payment comes through getPayment.
 */
package com.peldatec.common.data.accounting;

import com.dortevia.sdk.constants.FOBPointConst;
import com.peldatec.common.tables.address.AddressRecord;
import com.peldatec.common.tables.asaccount.ASAccountRecord;
import com.peldatec.common.tables.customer.CustomerRecord;
import com.peldatec.common.tables.vendor.VendorRecord;
import com.peldatec.util.Money;

import java.util.Date;
import java.util.Iterator;

/**
 * A sales or purchase order as it is sent to the accounting system as an invoice, sales receipt,
 * credit memo, bill, vendor credit or item receipt. The driver writes back the IDs the accounting
 * system gives the transaction and marks it posted.
 */
public interface IOrder
{
    /**
     * The ID of the sales or purchase order.
     */
    int getId();

    Date getDate();

    String getMemo();

    String getCustomerPONumber();

    AddressRecord getBillToAddressRecord();

    AddressRecord getShipToAddressRecord();

    CustomerRecord getCustomerRecord();

    AddressRecord getCustomerAddressRecord();

    VendorRecord getVendorRecord();

    AddressRecord getVendorAddressRecord();

    String getPaymentTerms();

    ASAccountRecord getAccountsReceivable();

    ASAccountRecord getAccountsPayable();

    String getQbClass();

    String getCarrier();

    FOBPointConst getFOBPoint();

    String getSalesRepInitials();

    boolean isTrackingSalesTax();

    String getSalesTaxRef();

    float getSalesTaxRate();

    String getSalesTaxAgency();

    String getCustomerSalesTaxRef();

    Iterator<IOrderItem> getItemIterator();

    /**
     * Computed by the implementation; Order sums its line totals and skips some line types.
     */
    Money getTotal();

    IPayment getPayment();

    /**
     * The only field the driver can both read and write through this interface.
     */
    String getRefNumber();

    void setRefNumber(String refNumber);

    void setTxnID(String txnID);

    void setEditSequence(String editSequence);

    void setTxnNumber(int txnNumber);

    void setPosted(boolean posted);
}
