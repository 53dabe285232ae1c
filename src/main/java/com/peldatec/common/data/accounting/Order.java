/*
 * A mutable implementation of IOrder that is filled field by field and then handed to the driver,
 * which writes back the reference number, transaction ID, edit sequence, transaction number and
 * posted flag. Most members are a plain field with a getter and a setter. A few fields, such as
 * the order type, transaction ID, date posted, sales rep and payment terms record, have setters
 * but no getter here. The lines are kept in insertion order, and getTotal derives the total from
 * them on every call instead of storing it.
 */
package com.peldatec.common.data.accounting;

import com.dortevia.sdk.constants.FOBPointConst;
import com.peldatec.common.tables.address.AddressRecord;
import com.peldatec.common.tables.asaccount.ASAccountRecord;
import com.peldatec.common.tables.customer.CustomerRecord;
import com.peldatec.common.tables.paymentterms.PaymentTermsRecord;
import com.peldatec.common.tables.sysuser.SysUserRecord;
import com.peldatec.common.tables.vendor.VendorRecord;
import com.peldatec.jdbm.BaseRecord;
import com.peldatec.util.Money;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * A sales or purchase order built from its posting for the export: the parties and addresses,
 * terms, accounts, tax and class, its lines, the payment of a sales receipt, the posting it comes
 * from (the base record), and the IDs the accounting system gives it once posted.
 */
public class Order
        implements
        IOrder {
    /**
     * Stays 0 until setId, which always sets it together with the order type, so the two cannot be
     * set apart.
     */
    private int id = 0;
    /**
     * Written only by setId and never read in this class.
     */
    private int orderTypeID = 0;
    /**
     * Written by setTransactionID and not read here; it is separate from txnNumber, which comes
     * back from the driver.
     */
    private int transactionID = 0;
    private String refNumber = null;
    private String memo = null;
    private Date date = null;
    /**
     * Set but never read here; getDate returns the order date, not this one.
     */
    private Date datePosted = null;
    private String customerPONumber = null;
    private AddressRecord billToAddressRecord = null;
    private AddressRecord shipToAddressRecord = null;
    private CustomerRecord customerRecord = null;
    private AddressRecord customerAddressRecord = null;
    private VendorRecord vendorRecord = null;
    private AddressRecord vendorAddressRecord = null;
    /**
     * The name the driver reads and the record it came from are set together by setPaymentTerms,
     * and only the name has a getter.
     */
    private String paymentTerms = null;
    private PaymentTermsRecord paymentTermsRecord = null;
    private ASAccountRecord accountsReceivable = null;
    private ASAccountRecord accountsPayable = null;
    private String qbClass = null;
    private String carrier = null;
    private FOBPointConst fobPoint = null;
    /**
     * The sales rep's name and user record have setters only; IOrder exposes just the initials, so
     * only those reach the driver.
     */
    private String salesRep = null;
    private SysUserRecord salesRepSysUser = null;
    private String salesRepInitials = null;
    private boolean trackingSalesTax = false;
    private String salesTaxRef = null;
    /**
     * Stays 0 until set, and getTotal does not use it.
     */
    private float salesTaxRate = 0;
    private String salesTaxAgency = null;
    private String customerSalesTaxRef = null;
    private BaseRecord baseRecord = null;
    /**
     * Declared as IPayment, but setPayment accepts only the concrete Payment class.
     */
    private IPayment payment = null;
    /**
     * Kept in the order add was called, which is also the order getItemIterator walks them.
     */
    private final ArrayList<IOrderItem> items = new ArrayList<IOrderItem>();
    /**
     * Write-backs from the driver: null, 0 and false until the order has been posted.
     */
    private String txnID = null;
    private String editSequence = null;
    private int txnNumber = 0;
    private boolean posted = false;

    public Order() {
    }

    public int getId() {
        return id;
    }

    /**
     * @param id the ID of the sales or purchase order
     * @param orderTypeID 20 for a sales order, 10 for a purchase order
     */
    public void setId(int id, int orderTypeID) {
        this.id = id;
        this.orderTypeID = orderTypeID;
    }

    public void setTransactionID(int transactionID) {
        this.transactionID = transactionID;
    }

    /**
     * Read when the order is sent and may be overwritten by the driver through
     * IOrder.setRefNumber.
     */
    public String getRefNumber() {
        return refNumber;
    }

    public void setRefNumber(String refNumber) {
        this.refNumber = refNumber;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setDatePosted(Date datePosted) {
        this.datePosted = datePosted;
    }

    public String getCustomerPONumber() {
        return customerPONumber;
    }

    public void setCustomerPONumber(String customerPONumber) {
        this.customerPONumber = customerPONumber;
    }

    public AddressRecord getBillToAddressRecord() {
        return billToAddressRecord;
    }

    public void setBillToAddressRecord(AddressRecord billToAddressRecord) {
        this.billToAddressRecord = billToAddressRecord;
    }

    public AddressRecord getShipToAddressRecord() {
        return shipToAddressRecord;
    }

    public void setShipToAddressRecord(AddressRecord shipToAddressRecord) {
        this.shipToAddressRecord = shipToAddressRecord;
    }

    public CustomerRecord getCustomerRecord() {
        return customerRecord;
    }

    public void setCustomerRecord(CustomerRecord customerRecord) {
        this.customerRecord = customerRecord;
    }

    public AddressRecord getCustomerAddressRecord() {
        return customerAddressRecord;
    }

    public void setCustomerAddressRecord(AddressRecord customerAddressRecord) {
        this.customerAddressRecord = customerAddressRecord;
    }

    public VendorRecord getVendorRecord() {
        return vendorRecord;
    }

    public void setVendorRecord(VendorRecord vendorRecord) {
        this.vendorRecord = vendorRecord;
    }

    public AddressRecord getVendorAddressRecord() {
        return vendorAddressRecord;
    }

    public void setVendorAddressRecord(AddressRecord vendorAddressRecord) {
        this.vendorAddressRecord = vendorAddressRecord;
    }

    /**
     * The name of the payment terms.
     */
    public String getPaymentTerms() {
        return paymentTerms;
    }

    public void setPaymentTerms(String paymentTerms, PaymentTermsRecord paymentTermsRecord) {
        this.paymentTerms = paymentTerms;
        this.paymentTermsRecord = paymentTermsRecord;
    }

    public ASAccountRecord getAccountsReceivable() {
        return accountsReceivable;
    }

    public void setAccountsReceivable(ASAccountRecord accountsReceivable) {
        this.accountsReceivable = accountsReceivable;
    }

    public ASAccountRecord getAccountsPayable() {
        return accountsPayable;
    }

    public void setAccountsPayable(ASAccountRecord accountsPayable) {
        this.accountsPayable = accountsPayable;
    }

    public String getQbClass() {
        return qbClass;
    }

    public void setQbClass(String qbClass) {
        this.qbClass = qbClass;
    }

    /**
     * The name of the carrier the order ships by.
     */
    public String getCarrier() {
        return carrier;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public FOBPointConst getFOBPoint() {
        return fobPoint;
    }

    public void setFOBPoint(FOBPointConst fobPoint) {
        this.fobPoint = fobPoint;
    }

    public void setSalesRep(String salesRep) {
        this.salesRep = salesRep;
    }

    public void setSalesRepSysUser(SysUserRecord salesRepSysUser) {
        this.salesRepSysUser = salesRepSysUser;
    }

    public String getSalesRepInitials() {
        return salesRepInitials;
    }

    public void setSalesRepInitials(String salesRepInitials) {
        this.salesRepInitials = salesRepInitials;
    }

    public boolean isTrackingSalesTax() {
        return trackingSalesTax;
    }

    public void setTrackingSalesTax(boolean trackingSalesTax) {
        this.trackingSalesTax = trackingSalesTax;
    }

    /**
     * The name of the order's tax rate.
     */
    public String getSalesTaxRef() {
        return salesTaxRef;
    }

    public void setSalesTaxRef(String salesTaxRef) {
        this.salesTaxRef = salesTaxRef;
    }

    public float getSalesTaxRate() {
        return salesTaxRate;
    }

    public void setSalesTaxRate(float salesTaxRate) {
        this.salesTaxRate = salesTaxRate;
    }

    /**
     * The name of the vendor the sales tax is paid to.
     */
    public String getSalesTaxAgency() {
        return salesTaxAgency;
    }

    public void setSalesTaxAgency(String salesTaxAgency) {
        this.salesTaxAgency = salesTaxAgency;
    }

    /**
     * The sales tax code of the customer: the taxable or the non-taxable one.
     */
    public String getCustomerSalesTaxRef() {
        return customerSalesTaxRef;
    }

    public void setCustomerSalesTaxRef(String customerSalesTaxRef) {
        this.customerSalesTaxRef = customerSalesTaxRef;
    }

    /**
     * The posting (PostSO or PostPO) the order was built from.
     */
    public BaseRecord getBaseRecord() {
        return baseRecord;
    }

    public void setBaseRecord(BaseRecord baseRecord) {
        this.baseRecord = baseRecord;
    }

    /**
     * The payment of a sales receipt, or null.
     */
    public IPayment getPayment() {
        return payment;
    }

    /**
     * Takes the concrete Payment, so no other IPayment implementation can be stored here; passing
     * null leaves the order with no payment.
     */
    public void setPayment(Payment payment) {
        this.payment = payment;
    }

    /**
     * Lines are taken as given, nulls and repeats included. A null line makes getTotal throw a
     * NullPointerException when it reads the line's type.
     */
    public void add(IOrderItem orderItem) {
        items.add(orderItem);
    }

    public Iterator<IOrderItem> getItemIterator() {
        // Iterates over the live list, so calling add during an iteration makes the iterator fail
        // with a ConcurrentModificationException on its next step.
        return items.iterator();
    }

    /**
     * The sum of the line totals. Subtotal lines and the percentage lines (percentage discounts
     * and taxes), whose quantity is a percentage, carry no amount of their own and are left out.
     */
    public Money getTotal() {
        // Starts from Money.moneyZero, so an order with no lines, or only skipped lines, totals
        // zero.
        Money total = Money.moneyZero;
        for (IOrderItem item : items) {
            int type = item.getOrderItemType();
            // For example, a sale totaling 100, a subtotal line of 100, an amount discount line
            // totaling -10 and a tax line give 100 + (-10) = 90. The subtotal and the tax are
            // skipped, and types 0, 2, 4, 6 and 7 are all added.
            if (type != 1 && type != 3 && type != 5) {
                // Each included line's getTotal is added as that line reports it; quantity times
                // unit amount is not recomputed here.
                total = total.add(item.getTotal());
            }
        }
        return total;
    }

    /**
     * This getter and those below are not part of IOrder, so code holding only the interface
     * cannot read these write-backs.
     */
    public String getTxnID() {
        return txnID;
    }

    public void setTxnID(String txnID) {
        this.txnID = txnID;
    }

    public String getEditSequence() {
        return editSequence;
    }

    public void setEditSequence(String editSequence) {
        this.editSequence = editSequence;
    }

    public int getTxnNumber() {
        return txnNumber;
    }

    public void setTxnNumber(int txnNumber) {
        this.txnNumber = txnNumber;
    }

    public boolean isPosted() {
        return posted;
    }

    /**
     * Only a flag; nothing here checks that the transaction ID or edit sequence were set first.
     */
    public void setPosted(boolean posted) {
        this.posted = posted;
    }
}
