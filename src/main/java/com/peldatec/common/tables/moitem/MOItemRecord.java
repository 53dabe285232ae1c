/*
 * Holds one MOItem row as typed accessors over named columns: its MO, part, BOM and BOM item, a
 * parent ID, quantities, costs, a schedule date, stage and instruction order. Getters read through
 * getInt, getString, getDate, getMoney, getQuantity and getBoolean. Setters box ints and booleans
 * and store Money, Quantity, Date and String objects as given. MOItemManager orders an MO's items
 * by sortIDInstruct, the column set by setSortIDInstruct.
 */
package com.peldatec.common.tables.moitem;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import java.util.Date;

/**
 * A row of the MOItem table.
 */
public class MOItemRecord extends BaseRecord
{
    /**
     * Java serialization compares this value when reading MOItemRecord objects back, so changing
     * it makes earlier serialized data unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Table number 330, passed to BaseRecord with the name MOItem by the no-argument constructor.
     */
    public static final int TABLE_ID = 330;

    public MOItemRecord()
    {
        super("MOItem", TABLE_ID);
    }

    public MOItemRecord(RecordCore core)
    {
        super(core);
    }

    public int getBomID() { return getInt("bomID"); }

    public int getBomItemID() { return getInt("bomItemID"); }

    public Date getDateScheduled() { return getDate("dateScheduled"); }

    public String getDescription() { return getString("description"); }

    public String getInstructionNote() { return getString("instructionNote"); }

    /**
     * moID is the column MOItemManager.findAllByMOID filters on.
     */
    public int getMoID() { return getInt("moID"); }

    /**
     * A boolean column read through getBoolean, named with a get prefix rather than is.
     */
    public boolean getOneTimeItem() { return getBoolean("oneTimeItem"); }

    /**
     * parentID is read and written as a plain int.
     */
    public int getParentID() { return getInt("parentID"); }

    public int getPartID() { return getInt("partID"); }

    public Money getPriceAdjustment() { return getMoney("priceAdjustment"); }

    /**
     * qtyFulfilled and qtyToFulfill are separate Quantity columns, and no check in this class
     * relates one to the other.
     */
    public Quantity getQtyFulfilled() { return getQuantity("qtyFulfilled"); }

    public Quantity getQtyToFulfill() { return getQuantity("qtyToFulfill"); }

    /**
     * sortIDInstruct is the first sort key of MOItemManager.findAllByMOID.
     */
    public int getSortIDInstruct() { return getInt("sortIDInstruct"); }

    /**
     * stage and stageLevel are separate int columns, each with its own getter and setter.
     */
    public int getStage() { return getInt("stage"); }

    public int getStageLevel() { return getInt("stageLevel"); }

    public Money getTotalCost() { return getMoney("totalCost"); }

    public int getTypeID() { return getInt("typeID"); }

    public int getUomID() { return getInt("uomID"); }

    public void setBomID(int v) { setValue("bomID", Integer.valueOf(v)); }

    public void setBomItemID(int v) { setValue("bomItemID", Integer.valueOf(v)); }

    public void setDateScheduled(Date v) { setValue("dateScheduled", v); }

    public void setDescription(String v) { setValue("description", v); }

    public void setInstructionNote(String v) { setValue("instructionNote", v); }

    public void setMoID(int v) { setValue("moID", Integer.valueOf(v)); }

    public void setOneTimeItem(boolean v) { setValue("oneTimeItem", Boolean.valueOf(v)); }

    public void setParentID(int v) { setValue("parentID", Integer.valueOf(v)); }

    public void setPartID(int v) { setValue("partID", Integer.valueOf(v)); }

    public void setPriceAdjustment(Money v) { setValue("priceAdjustment", v); }

    /**
     * qbClassID and statusID are written here, and their getters sit at the end of the class.
     */
    public void setQbClassID(int v) { setValue("qbClassID", Integer.valueOf(v)); }

    public void setQtyFulfilled(Quantity v) { setValue("qtyFulfilled", v); }

    public void setQtyToFulfill(Quantity v) { setValue("qtyToFulfill", v); }

    public void setSortIDInstruct(int v) { setValue("sortIDInstruct", Integer.valueOf(v)); }

    public void setStage(int v) { setValue("stage", Integer.valueOf(v)); }

    public void setStageLevel(int v) { setValue("stageLevel", Integer.valueOf(v)); }

    public void setStatusID(int v) { setValue("statusID", Integer.valueOf(v)); }

    public void setTotalCost(Money v) { setValue("totalCost", v); }

    public void setTypeID(int v) { setValue("typeID", Integer.valueOf(v)); }

    public void setUomID(int v) { setValue("uomID", Integer.valueOf(v)); }
    /**
     * Read through getInt, matching the boxed Integer written by setQbClassID.
     */
    public int getQbClassID() { return getInt("qbClassID"); }
    public int getStatusID() { return getInt("statusID"); }
}
