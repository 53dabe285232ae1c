/*
 * Holds one PartReorder row; the only column it exposes is partID, and only for writing.
 */
package com.peldatec.common.tables.partreorder;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;

/**
 * A row of the PartReorder table.
 */
public class PartReorderRecord extends BaseRecord
{
    public static final int TABLE_ID = 410;

    public PartReorderRecord()
    {
        super("PartReorder", TABLE_ID);
    }

    public PartReorderRecord(RecordCore core)
    {
        super(core);
    }

    /**
     * The int is boxed before setValue, as the other record setters do.
     */
    public void setPartID(int v) { setValue("partID", Integer.valueOf(v)); }
}
