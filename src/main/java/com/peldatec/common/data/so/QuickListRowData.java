/*
 * Adapts a quick list item row to the client's table: it is built from the record plus product
 * details passed in, the table reads cells through getData and writes them through setValueAt. The
 * view argument is ignored, so every view shows the same five columns. Only qty is mutable, and an
 * edit changes this object, not the record.
 */
package com.peldatec.common.data.so;

import com.peldatec.common.tables.quicklistitem.QuickListItemRecord;
import com.peldatec.util.Quantity;
import com.jdc.components.TableRowData;

import java.io.Serializable;

/**
 * A row of a customer's quick list as the client shows it: product number, description,
 * quantity, customer part number and whether the product is active. Only the quantity can be
 * edited.
 */
public class QuickListRowData implements TableRowData, Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Zero-based index of qty in the getData array: product number 0, description 1, quantity 2.
     */
    private static final int COLUMN_QTY = 2;

    private final int id;
    private final String productNum;
    private final String description;
    private Quantity qty;
    private final String customerPartNum;
    private final boolean active;

    public QuickListRowData(QuickListItemRecord itemRecord, String productNum, String description, boolean active)
    {
        this.id = itemRecord.getID();
        this.productNum = productNum;
        this.description = description;
        this.qty = itemRecord.getQuantity();
        this.customerPartNum = itemRecord.getCustomerPartNum();
        this.active = active;
    }

    /**
     * The QuickListItem row's ID.
     */
    public int getID()
    {
        return id;
    }

    /**
     * Product number, description, quantity, customer part number, active.
     */
    public Object[] getData()
    {
        // A new array on each call, so changing it does not change the row; active is boxed to
        // Boolean for the table.
        return new Object[] {productNum, description, qty, customerPartNum, Boolean.valueOf(active)};
    }

    public Object[] getData(int view)
    {
        return getData();
    }

    /**
     * Only the quantity column takes a value (a Quantity); other columns are left as they are.
     */
    public void setValueAt(int column, Object data)
    {
        if (column == COLUMN_QTY) {
            // The value is cast, so anything other than a Quantity or null throws
            // ClassCastException.
            qty = (Quantity) data;
        }
    }

    public void setValueAt(int view, int column, Object data)
    {
        setValueAt(column, data);
    }
}
