/*
 * Finds VendorParts rows, the entries that link a vendor to a part. They can be found by part, by
 * vendor, by vendor with part and unit of measure, or as a part's default entry. All of these go
 * through BaseManager's findList and findFirst. getByVendorID reuses findByVendorID and wraps each
 * row in a VendorPartHelper in the form the client edits.
 */
package com.peldatec.common.tables.vendorparts;

import com.peldatec.common.data.vendorpart.VendorPartHelper;
import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Reads and writes the rows of the VendorParts table.
 */
public class VendorPartsManager extends BaseManager<VendorPartsRecord>
{
    public VendorPartsManager(DBManager dbm)
    {
        super(dbm, VendorPartsRecord.class);
    }

    public static VendorPartsManager getInstance(DBManager dbm)
    {
        return new VendorPartsManager(dbm);
    }

    public ArrayList<VendorPartsRecord> findByPartID(int partID) throws SQLException
    {
        return findList("partID = ? ORDER BY ID", Integer.valueOf(partID));
    }

    public ArrayList<VendorPartsRecord> findByVendorID(int vendorID) throws SQLException
    {
        return findList("vendorID = ? ORDER BY ID", Integer.valueOf(vendorID));
    }

    /**
     * The vendor's entry for the part in that unit of measure, or null.
     */
    public VendorPartsRecord findByVendorPartIDUOM(int vendorID, int partID, int uomID) throws SQLException
    {
        // With ORDER BY ID, the lowest-ID entry wins if the same vendor, part and UOM occur more
        // than once.
        return findFirst("vendorID = ? AND partID = ? AND UOMID = ? ORDER BY ID",
                Integer.valueOf(vendorID), Integer.valueOf(partID), Integer.valueOf(uomID));
    }

    /**
     * The part's default vendor entry, or null; with activeVendorOnly, only one whose vendor is
     * active.
     */
    public VendorPartsRecord findDefaultForPartID(int partID, boolean activeVendorOnly) throws SQLException
    {
        // The subquery allows only vendors with activeFlag = 1, so a default entry whose vendor is
        // inactive is skipped and null can come back even though the part has a default.
        if (activeVendorOnly) {
            return findFirst("partID = ? AND defaultFlag = 1"
                    + " AND vendorID IN (SELECT ID FROM Vendor WHERE activeFlag = 1) ORDER BY ID",
                    Integer.valueOf(partID));
        }
        // Without the active check, any vendor's default entry qualifies, again the lowest ID
        // first.
        return findFirst("partID = ? AND defaultFlag = 1 ORDER BY ID", Integer.valueOf(partID));
    }

    /**
     * The vendor's part entries, in the form the client edits them.
     */
    public ArrayList<VendorPartHelper> getByVendorID(int vendorID) throws SQLException
    {
        // Each record is wrapped in the order findByVendorID returns it, which is ID order.
        ArrayList<VendorPartHelper> helpers = new ArrayList<VendorPartHelper>();
        for (VendorPartsRecord record : findByVendorID(vendorID)) {
            helpers.add(new VendorPartHelper(record));
        }
        return helpers;
    }
}
