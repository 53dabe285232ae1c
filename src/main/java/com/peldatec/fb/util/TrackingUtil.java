/*
 * Stores, removes and compares the tracking of records. saveAssocTracking writes a Tracking into
 * TrackingInfo rows keyed by record type and ID, and deleteAssocTrackingInfo clears those same
 * keys. Because saving only inserts, deleting first is what keeps a record from also holding its
 * old rows. The serial helpers deep-copy the first Tracking and replace the copy's serial list,
 * leaving both inputs unchanged.
 */
package com.peldatec.fb.util;

import com.peldatec.eve.modules.EVEModule;
import com.peldatec.util.Quantity;
import com.dortevia.fbo.tracking.SerialBox;
import com.dortevia.fbo.tracking.Tracking;
import com.dortevia.fbo.tracking.TrackingItem;
import com.peldatec.jdbm.DBManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * The tracking (lot, serial numbers, dates ...) that goes with a record such as a pick item or a
 * ship item, kept in TrackingInfo rows under the record's type and ID: one row per tracking value,
 * and for serial tracking one row per unit (serialIndex from 1).
 */
public class TrackingUtil
{
    /**
     * Stores the tracking of a record, covering the given quantity (in the part's UOM): at most
     * that many serial units are written. A record's earlier tracking is deleted first with
     * {@link #deleteAssocTrackingInfo}.
     */
    public static void saveAssocTracking(Tracking tracking, Quantity qty, int recordType, int recordID,
                                         EVEModule module) throws SQLException
    {
        DBManager dbm = module.getDBManager();
        // The quantity is cut to whole units, so 2.5 gives 2. A null quantity writes no serials,
        // though other tracking values are still written.
        int units = qty == null ? 0 : qty.toBigDecimal().intValue();
        for (TrackingItem item : tracking.getTrackingItems()) {
            int partTrackingID = item.getPartTrackingID();
            if (item.getPartTracking().isSerial()) {
                ArrayList<SerialBox> serials = item.getSerialList();
                // Serials beyond the quantity are left out: with 5 serials and a quantity of 3,
                // the rows get serialIndex 1, 2 and 3.
                for (int i = 0; i < serials.size() && i < units; i++) {
                    insert(dbm, recordType, recordID, partTrackingID, serials.get(i).getSerialNumber(partTrackingID), i + 1);
                }
            }
            else {
                // A non-serial value is always one row with serialIndex 0, whatever the quantity.
                insert(dbm, recordType, recordID, partTrackingID, item.getInfo(), 0);
            }
        }
    }

    private static void insert(DBManager dbm, int recordType, int recordID, int partTrackingID, String info,
                               int serialIndex) throws SQLException
    {
        dbm.execute("INSERT INTO TrackingInfo (recordType, recordID, partTrackingID, info, serialIndex) "
                + "VALUES (?, ?, ?, ?, ?)", Integer.valueOf(recordType), Integer.valueOf(recordID),
                Integer.valueOf(partTrackingID), info, Integer.valueOf(serialIndex));
    }

    /**
     * Deletes the tracking stored for a record.
     */
    public static void deleteAssocTrackingInfo(int recordType, int recordID, EVEModule module) throws SQLException
    {
        // Removes every row of the record, serial or not.
        module.getDBManager().execute("DELETE FROM TrackingInfo WHERE recordType = ? AND recordID = ?",
                Integer.valueOf(recordType), Integer.valueOf(recordID));
    }

    /**
     * A copy of the first tracking holding only the serial numbers that both trackings hold.
     */
    public static Tracking getCommonSerialNumbers(Tracking tracking, Tracking other)
    {
        ArrayList<SerialBox> common = new ArrayList<SerialBox>();
        for (SerialBox serial : tracking.getSerialList()) {
            // Matching goes by SerialBox.equals, and the order of the first tracking is kept.
            if (other.getSerialList().contains(serial)) {
                common.add(serial);
            }
        }
        Tracking result = copy(tracking);
        // The serial quantity is set to the number of serials kept; for example, 3 of 5 in common
        // gives a quantity of 3.
        result.setSerialList(new Quantity(common.size()), common);
        return result;
    }

    /**
     * A copy of the first tracking without the serial numbers the second holds.
     */
    public static Tracking subtractSerialNumbers(Tracking tracking, Tracking toRemove)
    {
        ArrayList<SerialBox> rest = new ArrayList<SerialBox>(tracking.getSerialList());
        // removeAll drops every box equal to one in toRemove, repeats included.
        rest.removeAll(toRemove.getSerialList());
        Tracking result = copy(tracking);
        result.setSerialList(new Quantity(rest.size()), rest);
        return result;
    }

    /**
     * A deep copy, made through the serialized form the tracking travels in.
     */
    private static Tracking copy(Tracking tracking)
    {
        // Tracking and everything it holds must be serializable; otherwise
        // NotSerializableException, an IOException, becomes an IllegalStateException.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(tracking);
            // Closing flushes the object stream, so the bytes are complete before they are read
            // back.
            out.close();
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
            return (Tracking) in.readObject();
        }
        catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Cannot copy the tracking", e);
        }
    }
}
