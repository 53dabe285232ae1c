/*
 * Reads the AssocPrice rows of a product in ID order. A failed read is reported as an unchecked
 * exception instead of an SQLException, so callers need not declare one.
 */
package com.peldatec.common.tables.assocprice;

import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Reads and writes the rows of the AssocPrice table.
 */
public class AssocPriceManager extends BaseManager<AssocPriceRecord>
{
    public AssocPriceManager(DBManager dbm)
    {
        super(dbm, AssocPriceRecord.class);
    }

    public static AssocPriceManager getInstance(DBManager dbm)
    {
        return new AssocPriceManager(dbm);
    }

    /**
     * The associated prices of the product; a failed read is an ExceptionMainFree about the product.
     */
    public ArrayList<AssocPriceRecord> findAllByProductID(int productID)
    {
        try {
            return findList("productID = ? ORDER BY ID", Integer.valueOf(productID));
        }
        catch (SQLException e) {
            // The exception carries only the object code, the error code and the SQLException as
            // its cause; the product ID itself is not included.
            throw new ExceptionMainFree(CodeObjectConst.PRODUCT, CodeErrorConst.DB_RETRIEVE, e);
        }
    }
}
