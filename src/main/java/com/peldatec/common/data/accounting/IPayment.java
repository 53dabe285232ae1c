/*
 * A read-only view of one customer payment for the accounting driver: its amount, payer and
 * address, date, method and check number, the receivable and deposit accounts, and the invoice it
 * applies to. setPosted is its only write-back.
 */
package com.peldatec.common.data.accounting;

import com.peldatec.common.tables.address.AddressRecord;
import com.peldatec.common.tables.asaccount.ASAccountRecord;
import com.peldatec.common.tables.customer.CustomerRecord;
import com.peldatec.util.Money;

import java.util.Date;

/**
 * A customer payment as it is sent to the accounting system. The driver marks it posted once the
 * accounting system has recorded it.
 */
public interface IPayment
{
    Money getAmount();

    CustomerRecord getCustomerRecord();

    AddressRecord getCustomerAddress();

    Date getDate();

    String getMemo();

    String getPaymentMethod();

    String getCheckNumber();

    ASAccountRecord getAccountsReceivable();

    ASAccountRecord getDepositToAccount();

    String getQbClass();

    /**
     * The accounting system's ID of the invoice the payment pays, or empty.
     */
    String getExtTxnID();

    void setPosted(boolean posted);
}
