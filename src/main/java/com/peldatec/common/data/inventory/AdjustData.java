/*
 * Holds the inputs for one inventory quantity adjustment: part, tag, quantity, note, unit cost,
 * date, serial list, customer and class IDs, and a cycle flag. The fields are package-private, so
 * other classes in this package can read them directly. The constructor runs reset, and calling
 * reset again restores the same starting state so one object can be reused.
 */
package com.peldatec.common.data.inventory;

import com.peldatec.common.tables.part.PartRecord;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.dortevia.fbo.Tag;
import com.dortevia.fbo.tracking.SerialBox;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class AdjustData implements Serializable {
    boolean cycle;
    Quantity qty;
    String note;
    Money unitCost;
    Date date;
    int customerID;
    int qbClassID;
    Tag tag;
    PartRecord partRecord;
    ArrayList<SerialBox> serialList;

    public AdjustData() {
        reset();
    }

    /**
     * The defaults are cycle on, a zero quantity, the current date, and -1 for both IDs. Part,
     * tag, note, serials and cost all start as null.
     */
    public void reset() {
        this.cycle = true;
        this.partRecord = null;
        this.tag = null;
        this.qty = new Quantity(0L);
        this.note = null;
        this.serialList = null;
        this.unitCost = null;
        date = new Date();
        customerID = -1;
        qbClassID = -1;
    }

    public Tag getTag() {
        return tag;
    }

    public void setTag(Tag tag) {
        this.tag = tag;
    }

    public Quantity getQty() {
        return qty;
    }

    public void setQty(Quantity qty) {
        this.qty = qty;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public ArrayList<SerialBox> getSerialList() {
        return serialList;
    }

    /**
     * Stores the given list itself, which getSerialList then returns.
     */
    public void setSerialNums(ArrayList<SerialBox> serialList) {
        this.serialList = serialList;
    }

    public boolean isCycle() {
        return cycle;
    }

    public void setCycle(boolean cycle) {
        this.cycle = cycle;
    }

    public PartRecord getPart() {
        return partRecord;
    }

    public void setPart(PartRecord partRec) {
        // Drops a tag that belongs to a different part, so the part and tag stay consistent. For
        // example, a tag with part ID 7 survives setPart with part 7 but is cleared by part 8, and
        // a null part always clears the tag.
        this.partRecord = partRec;
        // Clear the tag - different part.
        if (partRec == null || (tag != null && tag.getPartID() != partRecord.getID()))
            tag = null;
    }

    public Money getUnitCost() {
        return unitCost;
    }

    public void setUnitCost(Money unitCost) {
        this.unitCost = unitCost;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Date getDate() {
        return date;
    }

    public int getCustomerID() {
        return customerID;
    }

    public void setCustomerID(int customerID) {
        this.customerID = customerID;
    }

    public int getQbClassID() {
        return qbClassID;
    }

    public void setQbClassID(int qbClassID) {
        this.qbClassID = qbClassID;
    }

}
