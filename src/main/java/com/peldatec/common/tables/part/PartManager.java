/*
 * Finds Part rows by number, or by default product. The second lookup wraps a SQLException in an
 * unchecked ExceptionMainFree, while the first lets it through to the caller.
 */
package com.peldatec.common.tables.part;

import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Reads and writes the rows of the Part table.
 */
public class PartManager extends BaseManager<PartRecord>
{
    public PartManager(DBManager dbm)
    {
        super(dbm, PartRecord.class);
    }

    public static PartManager getInstance(DBManager dbm)
    {
        return new PartManager(dbm);
    }

    /**
     * The part with that number, or null.
     */
    public PartRecord findByNum(String num) throws SQLException
    {
        // No ORDER BY is given, so if several parts share a number, which one is returned is left
        // to the database.
        return findFirst("num = ?", num);
    }

    /**
     * The parts whose default product is the given one; a failed read is an ExceptionMainFree
     * that names the object.
     */
    public ArrayList<PartRecord> getAllByDefaultProduct(int productID, CodeObjectConst object)
    {
        try {
            // Ordered by ID; defaultProductID is the column PartRecord.setDefaultProductID writes.
            return findList("defaultProductID = ? ORDER BY ID", Integer.valueOf(productID));
        }
        catch (SQLException e) {
            // The caller's CodeObjectConst goes into the exception with DB_RETRIEVE, so the
            // failure names whose read failed.
            throw new ExceptionMainFree(object, CodeErrorConst.DB_RETRIEVE, e);
        }
    }
}
