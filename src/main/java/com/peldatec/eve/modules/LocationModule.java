/*
 * Supports location records with two static helpers that take the caller's DBManager rather than
 * the module's own. One helper finds the next sort order inside a location group, and the other
 * creates and saves the empty LOCATION tag a new location needs, so a caller creating a location
 * can use both around its own save.
 */
package com.peldatec.eve.modules;

import com.dortevia.sdk.constants.TagTypeConst;
import com.peldatec.common.tables.tag.TagManager;
import com.peldatec.common.tables.tag.TagRecord;
import com.peldatec.jdbm.DBManager;
import com.peldatec.util.Quantity;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

/**
 * The locations of the location groups.
 */
public class LocationModule extends EVEModule
{
    public static final String MODULE_NAME = "Location";

    /**
     * Keys are the module name plus a suffix, e.g. "Location-View".
     */
    public static final String ACCESS_VIEW = MODULE_NAME + "-View";
    public static final String ACCESS_EDIT = MODULE_NAME + "-Edit";
    public static final String ACCESS_DELETE = MODULE_NAME + "-Delete";
    public static final String[] ACCESS_KEY_LIST = {ACCESS_VIEW, ACCESS_EDIT, ACCESS_DELETE};

    @Override
    public String getModuleName()
    {
        return MODULE_NAME;
    }

    @Override
    public String[] getAccessList()
    {
        return ACCESS_KEY_LIST;
    }

    /**
     * The sort order after the highest one of the location group's locations (1 for a group
     * without locations).
     */
    public static int getNextSortOrder(int locationGroupID, DBManager dbm) throws SQLException
    {
        // COALESCE turns the NULL MAX of a group without locations into 0, so the query always
        // gives one row: sort orders 1, 2, 5 give 6, no rows give 1.
        ResultSet rs = dbm.select("SELECT COALESCE(MAX(sortOrder), 0) + 1 FROM Location WHERE locationGroupID = ?",
                Integer.valueOf(locationGroupID));
        try {
            // An aggregate without GROUP BY always returns exactly one row, so the result of
            // next() is not checked.
            rs.next();
            return rs.getInt(1);
        }
        finally {
            // Closed in finally so the statement is released even when reading the value throws.
            rs.getStatement().close();
        }
    }

    /**
     * Creates the location tag of a new location: the tag (Tag.typeID LOCATION, the next free
     * number, empty) standing for the location itself, where stock put on the location without a
     * tag of its own is kept.
     */
    public static TagRecord createTag(int locationID, DBManager dbm) throws SQLException
    {
        TagManager tagManager = TagManager.getInstance(dbm);
        TagRecord tagRecord = tagManager.getNewRecord();
        // The tag number is taken from the manager before saving, so it is the next number at the
        // time of the call.
        tagRecord.setNum(tagManager.getNextTagNum());
        tagRecord.setLocationID(locationID);
        // Part 0 marks the tag as holding no particular part, only the location itself.
        tagRecord.setPartID(0);
        tagRecord.setTypeID(TagTypeConst.LOCATION.getId());
        // Both the quantity on hand and the committed quantity start at zero.
        tagRecord.setQty(Quantity.quantityZero);
        tagRecord.setQtyCommitted(Quantity.quantityZero);
        tagRecord.setDateCreated(new Date());
        // The record is returned after the save so the caller can use the stored tag.
        dbm.save(tagRecord);
        return tagRecord;
    }
}
