/*
 * Gives a purchase order line its own type inside PO; it is built from a row's RecordCore and
 * otherwise behaves exactly like POItemRecord.
 */
package com.peldatec.common.data.poitem;

import com.peldatec.common.tables.poitem.POItemRecord;
import com.peldatec.jdbm.RecordCore;

/**
 * A purchase order line as a PO object holds it: its POItem row.
 */
public class POItem extends POItemRecord
{
    private static final long serialVersionUID = 1L;

    public POItem(RecordCore core)
    {
        super(core);
    }
}
