/*
 * Carries one customer payment as a mutable bean behind IPayment: the receivable and deposit
 * accounts, amount and order total, customer and address records, method, card and check details,
 * and external identifiers. Each field is read and written through a plain getter and setter pair
 * with no checks, so values pass through exactly as set. Text fields start as empty strings and
 * amounts as zero money, while records and the expiry date start as null. The date starts at the
 * moment the object is built.
 */
package com.peldatec.common.data.accounting;

import com.peldatec.common.tables.address.AddressRecord;
import com.peldatec.common.tables.asaccount.ASAccountRecord;
import com.peldatec.common.tables.customer.CustomerRecord;
import com.peldatec.common.tables.post.PostRecord;
import com.peldatec.util.Money;

import java.util.Date;

public class Payment
  implements IPayment {

  private ASAccountRecord accountsReceivable = null;
  private ASAccountRecord depositToAccount = null;
  /**
   * Amount and order total are separate values; nothing here compares or links them.
   */
  private Money amount = Money.moneyZero;
	private Money orderTotal = Money.moneyZero;
  private AddressRecord addressRecord = null;
  private CustomerRecord customerRecord = null;
  private String memo = "";
  /**
   * Set to the current time when the object is constructed, not when the payment is posted.
   */
  private Date date = new Date();
  /**
   * The numeric ID and the text name of the payment method are stored separately, and neither
   * setter updates the other.
   */
  private int paymentMethodID = 0;
  private String paymentMethod = "";
  private String checkNumber = "";
  /**
   * Changed only through setPosted; assigning a post record does not set it.
   */
  private boolean posted = false;
  private PostRecord postRecord = null;
  private String cardNumber = "";
  /**
   * Unlike the text fields, the expiry date starts as null rather than an empty value.
   */
  private Date expDate = null;
  private String confirmationNumber = "";
  private String qbClass = "";
  private String extTxnID = "";
  
  public Payment() {
  }

  /**
   * Gets the accounts receivable account used in the transaction.
   */
  public ASAccountRecord getAccountsReceivable() {
    return accountsReceivable;
  }
  
  public void setAccountsReceivable(ASAccountRecord accountsReceivable) {
    this.accountsReceivable = accountsReceivable;
  }

  public ASAccountRecord getDepositToAccount() {
    return depositToAccount;
  }
  
  public void setDepositToAccount(ASAccountRecord depositToAccount) {
    this.depositToAccount = depositToAccount;
  }

  public Money getAmount() {
    return amount;
  }

  public void setAmount(Money amount) {
    this.amount = amount;
  }

	public Money getOrderTotal() {
		return orderTotal;
	}

	public void setOrderTotal(Money orderTotal) {
		this.orderTotal = orderTotal;
	}

	public AddressRecord getCustomerAddress() {
    return addressRecord;
  }

  public void setCustomerAddress(AddressRecord addressRecord) {
    this.addressRecord = addressRecord;
  }

  public CustomerRecord getCustomerRecord() {
    return customerRecord;
  }

  public void setCustomerRecord(CustomerRecord addressRecord) {
    this.customerRecord = addressRecord;
  }

  public Date getDate() {
    return date;
  }

  public void setDate(Date date) {
    this.date = date;
  }

  public String getMemo() {
    return memo;
  }

  public void setMemo(String memo) {
    this.memo = memo;
  }

  public int getPaymentMethodID() {
    return paymentMethodID;
  }

  public void setPaymentMethodID(int paymentMethodID) {
    this.paymentMethodID = paymentMethodID;
  }

  public String getPaymentMethod() {
    return paymentMethod;
  }

  public void setPaymentMethod(String paymentMethod) {
    this.paymentMethod = paymentMethod;
  }

  public String getCheckNumber() {
    return checkNumber;
  }

  public void setCheckNumber(String checkNumber) {
    this.checkNumber = checkNumber;
  }

  public boolean isPosted() {
    return posted;
  }

  public void setPosted(boolean posted) {
    this.posted = posted;
  }

  public PostRecord getPostRecord() {
    return postRecord;
  }

  public void setPostRecord(PostRecord postRecord) {
    this.postRecord = postRecord;
  }

  public String getCardNumber() {
    return this.cardNumber;
  }

  public void setCardNumber(String cardNumber) {
    this.cardNumber = cardNumber;
  }

  public Date getExpDate() {
    return expDate;
  }

  public void setExpDate(Date expDate) {
    this.expDate = expDate;
  }

	public String getConfirmationNumber() {
		return confirmationNumber;
	}

	public void setConfirmationNumber(String confirmationNumber) {
		this.confirmationNumber = confirmationNumber;
	}

	public String getQbClass() {
		return qbClass;
	}

	/**
	 * Stores the value as given, so an empty string stays empty here, unlike OrderItem.setQbClass,
	 * which turns it into null.
	 */
	public void setQbClass(String qbClass) {
		this.qbClass = qbClass;
	}

	public String getExtTxnID() {
		return extTxnID;
	}

	public void setExtTxnID(String extTxnID) {
		this.extTxnID = extTxnID;
	}

}
