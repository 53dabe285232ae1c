/*
 * Lists the KitOption rows of one kit item through BaseManager's findList. It turns a SQLException
 * into an unchecked ExceptionMainFree, so callers need no try block.
 */
package com.peldatec.common.tables.kitoption;

import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Reads and writes the rows of the KitOption table.
 */
public class KitOptionManager extends BaseManager<KitOptionRecord>
{
    public KitOptionManager(DBManager dbm)
    {
        super(dbm, KitOptionRecord.class);
    }

    public static KitOptionManager getInstance(DBManager dbm)
    {
        return new KitOptionManager(dbm);
    }

    /**
     * The options of a kit item, in ID order; a failed read is an ExceptionMainFree that names the
     * object.
     */
    public ArrayList<KitOptionRecord> findAllByKitItem(int kitItemID, CodeObjectConst object)
    {
        try {
            // kitItemID ties an option to its kit item, and ORDER BY ID gives the same order on
            // every call.
            return findList("kitItemID = ? ORDER BY ID", Integer.valueOf(kitItemID));
        }
        catch (SQLException e) {
            // The caller's CodeObjectConst goes into the exception with DB_RETRIEVE, so the
            // failure names whose read failed.
            throw new ExceptionMainFree(object, CodeErrorConst.DB_RETRIEVE, e);
        }
    }
}
