/*
 * Lists CostLayer rows either by part, keeping only layers whose qty is above zero, or by the
 * record they came from. Both queries sort on dateCreated and then on ID. Layers created at the
 * same moment therefore still come back in a fixed order.
 */
package com.peldatec.common.tables.costlayer;

import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Reads and writes the rows of the CostLayer table.
 */
public class CostLayerManager extends BaseManager<CostLayerRecord>
{
    public CostLayerManager(DBManager dbm)
    {
        super(dbm, CostLayerRecord.class);
    }

    public static CostLayerManager getInstance(DBManager dbm)
    {
        return new CostLayerManager(dbm);
    }

    /**
     * The part's layers that still hold a quantity, oldest first.
     */
    public ArrayList<CostLayerRecord> findOpenByPartID(int partID) throws SQLException
    {
        // A layer whose qty has fallen to 0 is left out here, but findBySource still returns it.
        return findList("partID = ? AND qty > 0 ORDER BY dateCreated, ID", Integer.valueOf(partID));
    }

    /**
     * The layers that came from one record (e.g. a receipt item), oldest first.
     */
    public ArrayList<CostLayerRecord> findBySource(int tableID, int recordID) throws SQLException
    {
        return findList("tableID = ? AND recordID = ? ORDER BY dateCreated, ID", Integer.valueOf(tableID),
                Integer.valueOf(recordID));
    }
}
