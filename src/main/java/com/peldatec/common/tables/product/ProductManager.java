/*
 * Reads Product rows by number, by part or by kit flag, and lists the kits nested in a kit. The
 * finders pass a WHERE condition and its bound values to findList or findFirst. The variants that
 * declare no SQLException turn a database failure, or a missing product, into an ExceptionMainFree
 * tagged with a CodeObjectConst and a CodeErrorConst. findSubKitProductID instead runs its own
 * SELECT through the DBManager and closes the statement itself.
 */
package com.peldatec.common.tables.product;

import com.dortevia.sdk.constants.KitTypeConst;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Reads and writes the rows of the Product table.
 */
public class ProductManager extends BaseManager<ProductRecord>
{
    public ProductManager(DBManager dbm)
    {
        super(dbm, ProductRecord.class);
    }

    public static ProductManager getInstance(DBManager dbm)
    {
        return new ProductManager(dbm);
    }

    /**
     * The product with that number, or null.
     */
    public ProductRecord findByNumber(String num) throws SQLException
    {
        return findFirst("num = ?", num);
    }

    /**
     * The product with that number; when there is none, an ExceptionMainFree that names the object.
     */
    public ProductRecord findByNumber(String num, CodeObjectConst object)
    {
        // ExceptionMainFree leaves this method without a throws clause, so it is unchecked.
        // Callers of this overload get either a record or that exception, never null.
        ProductRecord record;
        try {
            record = findByNumber(num);
        }
        catch (SQLException e) {
            throw new ExceptionMainFree(object, CodeErrorConst.DB_RETRIEVE, e);
        }
        if (record == null) {
            throw new ExceptionMainFree(object, CodeErrorConst.DB_UNABLE_TO_FIND);
        }
        return record;
    }

    /**
     * The products of a part, in ID order.
     */
    public ArrayList<ProductRecord> findAllByPartID(int partID) throws SQLException
    {
        return findList("partID = ? ORDER BY ID", Integer.valueOf(partID));
    }

    /**
     * The core products (those that are not kits) whose number contains the given text, whatever
     * its case, ordered by number; a null or empty text gives every core product.
     */
    public ArrayList<ProductRecord> findAllCoreProducts(String productNumber)
    {
        // A null text is treated as empty, so the pattern becomes %%, which matches every core
        // product whose num is not null. For "ab" the pattern is %ab%, and because both sides are
        // upper-cased it matches "XAB-1". Any % or _ in the text acts as a LIKE wildcard.
        String text = productNumber == null ? "" : productNumber;
        try {
            return findList("kitFlag = 0 AND UPPER(num) LIKE UPPER(?) ORDER BY num", "%" + text + "%");
        }
        catch (SQLException e) {
            throw new ExceptionMainFree(CodeObjectConst.PRODUCT, CodeErrorConst.DB_RETRIEVE, e);
        }
    }

    /**
     * The IDs of the kits used in a kit: the products of its kit items, and of those items'
     * options, that are kits themselves.
     */
    public ArrayList<Integer> findSubKitProductID(int kitProductID)
    {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        // The LEFT JOIN keeps items that have no options. The Product join then matches either the
        // item's product or the option's product. DISTINCT drops a kit reached through several
        // items or options, and only one level below the kit is searched.
        String sql = "SELECT DISTINCT Product.ID FROM KitItem"
                + " LEFT JOIN KitOption ON KitOption.kitItemID = KitItem.ID"
                + " INNER JOIN Product ON (Product.ID = KitItem.productID OR Product.ID = KitOption.productID)"
                + " WHERE KitItem.kitProductID = ? AND KitItem.kitTypeID = ? AND Product.kitFlag = 1"
                + " ORDER BY Product.ID";
        try {
            ResultSet rs = getDBManager().select(sql, Integer.valueOf(kitProductID),
                    Integer.valueOf(KitTypeConst.KIT_ITEM.getId()));
            try {
                while (rs.next()) {
                    ids.add(Integer.valueOf(rs.getInt(1)));
                }
            }
            finally {
                // Closing the statement also closes its result set; the finally runs whether the
                // loop ends normally or throws.
                rs.getStatement().close();
            }
        }
        catch (SQLException e) {
            throw new ExceptionMainFree(CodeObjectConst.KIT_ITEM, CodeErrorConst.DB_RETRIEVE, e);
        }
        return ids;
    }
}
