/*
 * Wraps one purchase order record and its lines in memory, sorted by line number once, at
 * construction. removeItem keeps the numbering free of gaps by moving later lines down. Neither
 * the removal nor the renumbering is written to the database here, so the caller saves the changed
 * lines and deletes the removed one.
 */
package com.peldatec.common.data.po;

import com.peldatec.common.data.poitem.POItem;
import com.peldatec.common.tables.po.PORecord;
import com.peldatec.common.tables.poitem.POItemManager;
import com.peldatec.common.tables.poitem.POItemRecord;
import com.peldatec.jdbm.DBManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;

/**
 * A purchase order with its lines, read from the database. Changes are made to the objects; the
 * caller saves them.
 */
public class PO
{
    private final PORecord poRecord;
    private final ArrayList<POItem> poItems = new ArrayList<POItem>();

    /**
     * Reads the order's lines, in line order.
     */
    public PO(PORecord poRecord, DBManager dbManager) throws SQLException
    {
        this.poRecord = poRecord;
        for (POItemRecord record : POItemManager.getInstance(dbManager).findAllByPOID(poRecord.getID())) {
            poItems.add(new POItem(record.getCore()));
        }
        // Sorted here so that the list order matches the line numbers from the start, whatever
        // order findAllByPOID returns.
        poItems.sort(Comparator.comparingInt(POItem::getPOLineItem));
    }

    public PORecord getPoRecord()
    {
        return poRecord;
    }

    /**
     * The lines, in line order.
     */
    public ArrayList<POItem> getPoItems()
    {
        return poItems;
    }

    /**
     * Takes the line with that line number off the order and numbers the lines after it down by
     * one (removing line 2 of 1, 2, 3 leaves 1, 2).
     *
     * @return whether the order had that line
     */
    public boolean removeItem(int lineItem)
    {
        POItem removed = null;
        // Only the first line with that number is taken, should two lines share it.
        for (POItem item : poItems) {
            if (item.getPOLineItem() == lineItem) {
                removed = item;
                break;
            }
        }
        if (removed == null) {
            return false;
        }
        // Dropped only from the list; the line's row stays in the database until the caller
        // deletes it.
        poItems.remove(removed);
        for (POItem item : poItems) {
            if (item.getPOLineItem() > lineItem) {
                item.setPOLineItem(item.getPOLineItem() - 1);
            }
        }
        return true;
    }
}
