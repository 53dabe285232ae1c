/*
 * Declares the setters a payment search uses to fill one row and the getters the client reads
 * back. The ID and order number can be set but are not readable through this interface.
 */
package com.dortevia.fbdata.accounting;

import com.dortevia.sdk.constants.PaymentMethodConst;
import com.dortevia.sdk.constants.PostStatusConst;
import com.peldatec.util.Money;

import java.io.Serializable;
import java.util.Date;

/**
 * A row of the payment search (PosTransactionModule.transactionSearch): one payment of a sales
 * order, with its customer, date, amount, method and posting status.
 */
public interface PaymentSearch extends Serializable
{
    void setId(int id);

    void setSoNum(String soNum);

    String getCustomerName();

    void setCustomerName(String customerName);

    Date getDate();

    void setDate(Date date);

    Money getAmount();

    void setAmount(Money amount);

    PaymentMethodConst getType();

    void setType(PaymentMethodConst type);

    PostStatusConst getStatus();

    void setStatus(PostStatusConst status);
}
