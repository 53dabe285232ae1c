/*
 * Finds KitItem rows from either end of a kit: by the productID column or by the kitProductID
 * column, each limited to one kit type. Both lookups turn a SQLException into an ExceptionMainFree
 * carrying the caller's CodeObjectConst and DB_RETRIEVE, so callers face no checked exception.
 */
package com.peldatec.common.tables.kititem;

import com.dortevia.sdk.constants.KitTypeConst;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Reads and writes the rows of the KitItem table.
 */
public class KitItemManager extends BaseManager<KitItemRecord>
{
    public KitItemManager(DBManager dbm)
    {
        super(dbm, KitItemRecord.class);
    }

    public static KitItemManager getInstance(DBManager dbm)
    {
        return new KitItemManager(dbm);
    }

    /**
     * The items of that kit type that use the product, in ID order; a failed read is an
     * ExceptionMainFree that names the object.
     */
    public ArrayList<KitItemRecord> findAllByProductID(int productID, KitTypeConst kitType, CodeObjectConst object)
    {
        try {
            // kitType.getId() supplies the bound kitTypeID value, so the KitTypeConst passed in
            // must not be null.
            return findList("productID = ? AND kitTypeID = ? ORDER BY ID", Integer.valueOf(productID),
                    Integer.valueOf(kitType.getId()));
        }
        catch (SQLException e) {
            // The method declares no throws clause, so ExceptionMainFree is unchecked; the
            // SQLException is passed along with the caller's object.
            throw new ExceptionMainFree(object, CodeErrorConst.DB_RETRIEVE, e);
        }
    }

    /**
     * The items of that kit type that belong to the kit product, in ID order; a failed read is an
     * ExceptionMainFree that names the object.
     */
    public ArrayList<KitItemRecord> findAllByKitProduct(int kitProductID, KitTypeConst kitType, CodeObjectConst object)
    {
        try {
            // Same query shape as findAllByProductID, but matched on the kitProductID column
            // instead of productID.
            return findList("kitProductID = ? AND kitTypeID = ? ORDER BY ID", Integer.valueOf(kitProductID),
                    Integer.valueOf(kitType.getId()));
        }
        catch (SQLException e) {
            // Wraps the failure the same way as findAllByProductID, naming the caller's object.
            throw new ExceptionMainFree(object, CodeErrorConst.DB_RETRIEVE, e);
        }
    }
}
