/*
 * Holds one PO row: its vendor, status, type, remit-to and ship-to addresses, carrier, terms,
 * class and dates, each read or written by column name. Some columns, such as buyer, customerSO
 * and username, have only setters here, and a few, such as dateIssued, only getters.
 * PickItemManager reads the PO table's statusID to decide whether a purchase order is done.
 */
package com.peldatec.common.tables.po;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;

import java.util.Date;

/**
 * A row of the PO table.
 */
public class PORecord extends BaseRecord
{
    /**
     * Fixed serial version for Java serialization of the record.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Table number passed to BaseRecord with the name PO.
     */
    public static final int TABLE_ID = 360;

    /**
     * Starts a new record tied to the table name PO.
     */
    public PORecord()
    {
        super("PO", TABLE_ID);
    }

    /**
     * Takes its column values from an existing RecordCore.
     */
    public PORecord(RecordCore core)
    {
        super(core);
    }

    public int getCarrierID() { return getInt("carrierID"); }

    public Date getDateFirstShip() { return getDate("dateFirstShip"); }

    public Date getDateIssued() { return getDate("dateIssued"); }

    /**
     * The column name FOBPointID begins with capitals and is used as spelled.
     */
    public int getFOBPointID() { return getInt("FOBPointID"); }

    public int getLocationGroupID() { return getInt("locationGroupID"); }

    public String getNote() { return getString("note"); }

    public String getNum() { return getString("num"); }

    /**
     * paymentTermsID is stored as a plain int; nothing here checks it against the PaymentTerms
     * table.
     */
    public int getPaymentTermsID() { return getInt("paymentTermsID"); }

    public int getQbClassID() { return getInt("qbClassID"); }

    /**
     * The remit and ship-to fields are separate columns, so setting one address leaves the other
     * unchanged.
     */
    public String getRemitAddress() { return getString("remitAddress"); }

    public String getRemitCity() { return getString("remitCity"); }

    /**
     * Countries and states are stored as int IDs, while address, city and zip are strings.
     */
    public int getRemitCountryID() { return getInt("remitCountryID"); }

    public int getRemitStateID() { return getInt("remitStateID"); }

    public String getRemitToName() { return getString("remitToName"); }

    public String getRemitZip() { return getString("remitZip"); }

    public String getShipToAddress() { return getString("shipToAddress"); }

    public String getShipToCity() { return getString("shipToCity"); }

    public int getShipToCountryID() { return getInt("shipToCountryID"); }

    public String getShipToName() { return getString("shipToName"); }

    public int getShipToStateID() { return getInt("shipToStateID"); }

    public String getShipToZip() { return getString("shipToZip"); }

    /**
     * Among the statusID values, PickItemManager treats POStatusConst FULFILLED, CLOSED_SHORT and
     * VOID as done.
     */
    public int getStatusID() { return getInt("statusID"); }

    public int getTypeID() { return getInt("typeID"); }

    public int getVendorID() { return getInt("vendorID"); }

    public void setBuyer(String v) { setValue("buyer", v); }

    public void setCarrierID(int v) { setValue("carrierID", Integer.valueOf(v)); }

    public void setCustomerSO(String v) { setValue("customerSO", v); }

    /**
     * dateCreated and dateRevision can be written but have no getters here.
     */
    public void setDateCreated(Date v) { setValue("dateCreated", v); }

    public void setDateFirstShip(Date v) { setValue("dateFirstShip", v); }

    public void setDateRevision(Date v) { setValue("dateRevision", v); }

    public void setDeliverTo(String v) { setValue("deliverTo", v); }

    public void setLocationGroupID(int v) { setValue("locationGroupID", Integer.valueOf(v)); }

    public void setNote(String v) { setValue("note", v); }

    /**
     * num is the value that POManager.findByNum matches exactly.
     */
    public void setNum(String v) { setValue("num", v); }

    public void setPaymentTermsID(int v) { setValue("paymentTermsID", Integer.valueOf(v)); }

    public void setQbClassID(int v) { setValue("qbClassID", Integer.valueOf(v)); }

    public void setRemitAddress(String v) { setValue("remitAddress", v); }

    public void setRemitCity(String v) { setValue("remitCity", v); }

    public void setRemitCountryID(int v) { setValue("remitCountryID", Integer.valueOf(v)); }

    public void setRemitStateID(int v) { setValue("remitStateID", Integer.valueOf(v)); }

    public void setRemitToName(String v) { setValue("remitToName", v); }

    public void setRemitZip(String v) { setValue("remitZip", v); }

    /**
     * shipTermsID has a setter but no getter here.
     */
    public void setShipTermsID(int v) { setValue("shipTermsID", Integer.valueOf(v)); }

    public void setShipToAddress(String v) { setValue("shipToAddress", v); }

    public void setShipToCity(String v) { setValue("shipToCity", v); }

    public void setShipToCountryID(int v) { setValue("shipToCountryID", Integer.valueOf(v)); }

    public void setShipToName(String v) { setValue("shipToName", v); }

    public void setShipToStateID(int v) { setValue("shipToStateID", Integer.valueOf(v)); }

    public void setShipToZip(String v) { setValue("shipToZip", v); }

    public void setStatusID(int v) { setValue("statusID", Integer.valueOf(v)); }

    public void setTypeID(int v) { setValue("typeID", Integer.valueOf(v)); }

    public void setUsername(String v) { setValue("username", v); }

    public void setVendorContact(String v) { setValue("vendorContact", v); }

    public void setVendorID(int v) { setValue("vendorID", Integer.valueOf(v)); }
}
