/*
 * Reads stock straight from the Tag, Location, Part, PartTracking and PickItem tables and turns it
 * into list items and pick rows. readTags and readPart supply both the offering methods and
 * allocate. convert and UOMModule.convertQty move quantities between a line's UOM and the part's
 * UOM. allocate keeps its result in pickTable and shortTable and clears them on every call; the
 * two getters return those same lists. A Picker therefore holds only its latest allocation, and
 * two threads that allocate on one Picker share those lists.
 */
package com.peldatec.common.data.pick;

import com.peldatec.common.exceptions.pick.PickException;
import com.peldatec.common.tables.tag.TagRecord;
import com.peldatec.eve.modules.EVEModule;
import com.peldatec.eve.modules.UOMModule;
import com.peldatec.fb.util.DBUtil;
import com.peldatec.jdbm.DBManager;
import com.peldatec.util.Quantity;
import com.dortevia.fbo.tracking.SerialBox;
import com.dortevia.sapi.SapiException;
import com.dortevia.sapi.SapiFactory;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.pick.PickItemStatusConst;
import com.jdc.components.DefaultListItem;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * The legacy picker: offers the locations, tags and serial numbers a part can be picked from, and
 * allocates pick lines to tags. Stock is taken from the tags of pickable, active locations in the
 * given location groups (all groups when none are given), oldest tag first. A tag offers its
 * quantity less what is committed on it; picking "for" orders (pickForFlag) also offers the
 * committed quantity, which those orders hold.
 */
public class Picker
{
    /** Sort orders of the allocated pick table. */
    private static final int ORDER_BY_LOCATION = 1;
    /**
     * Matched against allocate's pickOrder; any other value keeps the rows in request order.
     */
    private static final int ORDER_BY_PART = 2;

    /**
     * The PartTracking typeID that readPart counts as serial tracking.
     */
    private static final int SERIAL_TRACKING_TYPE = 40;

    private final EVEModule module;
    private final boolean pickForFlag;

    /**
     * Owned by this object and returned directly by the getters, so callers see these lists change
     * on the next allocate.
     */
    private final ArrayList<PickRowDataOLD> pickTable = new ArrayList<PickRowDataOLD>();
    private final ArrayList<PickRowDataOLD> shortTable = new ArrayList<PickRowDataOLD>();

    public Picker(EVEModule module, boolean pickForFlag)
    {
        this.module = module;
        this.pickForFlag = pickForFlag;
    }

    private DBManager getDBManager()
    {
        return module.getDBManager();
    }

    /**
     * A tag with stock of a part, its available quantity in the part's UOM.
     */
    private static class TagStock
    {
        int tagID;
        int tagNum;
        int locationID;
        String locationName;
        /**
         * The only field that changes after reading: allocate draws it down as lines take stock
         * from the tag.
         */
        Quantity available;
    }

    /**
     * The tags holding stock of the part, oldest first; only at that location when locationID is
     * above 0.
     */
    private ArrayList<TagStock> readTags(int partID, int locationID, Object[] locGrpIDs) throws SQLException
    {
        // Only tags with positive stock at active, pickable locations are read. Committed stock is
        // subtracted afterwards, so a row can come back with zero or negative availability, and
        // callers test for more than 0.
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT Tag.id, Tag.num, Tag.qty, Tag.qtyCommitted, Location.id AS locationID, ");
        sql.append("Location.name AS locationName FROM Tag JOIN Location ON Location.id = Tag.locationID ");
        sql.append("WHERE Tag.partID = ? AND Tag.qty > 0 AND Location.activeFlag = 1 AND Location.pickable = 1");
        ArrayList<Object> params = new ArrayList<Object>();
        params.add(Integer.valueOf(partID));
        if (locationID > 0) {
            sql.append(" AND Location.id = ?");
            params.add(Integer.valueOf(locationID));
        }
        if (locGrpIDs != null && locGrpIDs.length > 0) {
            sql.append(" AND Location.locationGroupID IN (");
            for (int i = 0; i < locGrpIDs.length; i++) {
                sql.append(i == 0 ? "?" : ", ?");
                // Each group ID goes through its string form, so an Integer 4 and a String "4"
                // both bind as 4, and a non-numeric value throws NumberFormatException.
                params.add(Integer.valueOf(String.valueOf(locGrpIDs[i])));
            }
            sql.append(")");
        }
        // Tag.id breaks ties between tags created at the same time, so the oldest-first order is
        // stable.
        sql.append(" ORDER BY Tag.dateCreated, Tag.id");

        ArrayList<TagStock> tags = new ArrayList<TagStock>();
        ResultSet rs = getDBManager().select(sql.toString(), params.toArray());
        try {
            while (rs.next()) {
                TagStock tag = new TagStock();
                tag.tagID = rs.getInt("id");
                tag.tagNum = rs.getInt("num");
                tag.locationID = rs.getInt("locationID");
                tag.locationName = rs.getString("locationName");
                Quantity qty = new Quantity(rs.getBigDecimal("qty"));
                // Committed stock is held for orders, and picking for those orders may use it. A
                // tag with qty 10 and qtyCommitted 4 offers 6, or 10 with pickForFlag; a null
                // qtyCommitted counts as nothing committed.
                if (!pickForFlag && rs.getBigDecimal("qtyCommitted") != null) {
                    qty = qty.subtract(new Quantity(rs.getBigDecimal("qtyCommitted")));
                }
                tag.available = qty;
                tags.add(tag);
            }
        }
        finally {
            // Closed in finally, so a failure while reading rows does not leave the result set
            // open.
            DBUtil.closeResultSet(rs);
        }
        return tags;
    }

    /**
     * The part's number, description, type, UOM and whether it is serial tracked; null when there is
     * no such part.
     */
    private Object[] readPart(int partID) throws SQLException
    {
        // The subquery counts the part's serial-type tracking rows, so the serial flag comes back
        // in the same query.
        ResultSet rs = getDBManager().select("SELECT num, description, typeID, uomID, "
                + "(SELECT COUNT(*) FROM PartTracking WHERE PartTracking.partID = Part.id AND PartTracking.typeID = ?) "
                + "AS serials FROM Part WHERE id = ?", Integer.valueOf(SERIAL_TRACKING_TYPE), Integer.valueOf(partID));
        try {
            if (!rs.next()) {
                return null;
            }
            // By position: 0 number, 1 description, 2 type ID, 3 UOM ID, 4 serialized flag;
            // callers read the values by index.
            return new Object[] {rs.getString("num"), rs.getString("description"), Integer.valueOf(rs.getInt("typeID")),
                    Integer.valueOf(rs.getInt("uomID")), Boolean.valueOf(rs.getInt("serials") > 0)};
        }
        finally {
            DBUtil.closeResultSet(rs);
        }
    }

    /**
     * The quantity in another UOM.
     *
     * @throws PickException when no conversion joins the two UOMs
     */
    private static Quantity convert(Quantity qty, int fromUOMID, int toUOMID) throws PickException
    {
        // For the same UOM the very object passed in is returned, and the converter is not called.
        if (fromUOMID == toUOMID) {
            return qty;
        }
        Quantity converted = UOMModule.convertQty(qty, fromUOMID, toUOMID);
        if (converted == null) {
            throw new PickException("No conversion from UOM " + fromUOMID + " to UOM " + toUOMID);
        }
        return converted;
    }

    /**
     * The locations (DefaultListItem: location ID and name) that hold stock of the part, each once,
     * in the order their oldest tags come.
     */
    public ArrayList getPossibleLocations(int partID, Object[] locGrpIDs) throws SQLException
    {
        ArrayList<DefaultListItem> locations = new ArrayList<DefaultListItem>();
        ArrayList<Integer> seen = new ArrayList<Integer>();
        for (TagStock tag : readTags(partID, 0, locGrpIDs)) {
            // A location whose stock is all committed is left out; the seen list keeps each
            // location once, at the place of its oldest tag.
            if (tag.available.greaterThan(0) && !seen.contains(Integer.valueOf(tag.locationID))) {
                seen.add(Integer.valueOf(tag.locationID));
                locations.add(new DefaultListItem(tag.locationID, tag.locationName));
            }
        }
        return locations;
    }

    /**
     * The tags (TagListItem) of the part at the location (any location when locID is 0 or less)
     * with their available quantity in the given UOM. What a pick's own committed items hold on a
     * tag counts as available to that pick.
     *
     * @throws IllegalArgumentException when the part's UOM does not convert to the given one
     */
    public ArrayList getPossibleTags(int partID, int locID, int pickID, int uomID, Object[] locGrpIDs)
            throws SQLException
    {
        Object[] part = readPart(partID);
        ArrayList<TagListItem> tags = new ArrayList<TagListItem>();
        // An unknown part gives an empty list rather than an error.
        if (part == null) {
            return tags;
        }
        int partUOMID = ((Integer) part[3]).intValue();
        for (TagStock tag : readTags(partID, locID, locGrpIDs)) {
            Quantity available = tag.available;
            // readTags subtracted the tag's committed stock; adding back what this pick itself
            // committed there keeps a pick from competing with its own items. A tag with qty 10
            // and 4 committed, 3 of them by this pick, is offered as 6 + 3 = 9.
            if (!pickForFlag) {
                available = available.add(getCommittedToPick(pickID, tag.tagID, partUOMID));
            }
            // Availability is worked out in the part's UOM and converted once, into the caller's
            // UOM, for display.
            Quantity inUOM = UOMModule.convertQty(available, partUOMID, uomID);
            if (inUOM == null) {
                throw new IllegalArgumentException("No conversion from UOM " + partUOMID + " to UOM " + uomID);
            }
            // Tags are listed even when their availability is 0 or less.
            tags.add(new TagListItem(tag.tagID, tag.tagNum + " (" + tag.locationName + ")", inUOM));
        }
        return tags;
    }

    /**
     * What the pick's committed items hold on the tag, in the part's UOM.
     */
    private Quantity getCommittedToPick(int pickID, int tagID, int partUOMID) throws SQLException
    {
        Quantity committed = Quantity.quantityZero;
        // A pick ID of 0 or less has no committed items, so nothing is added back.
        if (pickID <= 0) {
            return committed;
        }
        ResultSet rs = getDBManager().select("SELECT UOMID, SUM(qty) AS qty FROM PickItem "
                + "WHERE pickID = ? AND tagID = ? AND statusID = ? GROUP BY UOMID", Integer.valueOf(pickID),
                Integer.valueOf(tagID), Integer.valueOf(PickItemStatusConst.COMMITTED.getId()));
        try {
            while (rs.next()) {
                // Each UOM group is converted to the part's UOM; a group whose UOM has no
                // conversion is left out of the sum instead of failing.
                Quantity qty = UOMModule.convertQty(new Quantity(rs.getBigDecimal("qty")), rs.getInt("UOMID"), partUOMID);
                if (qty != null) {
                    committed = committed.add(qty);
                }
            }
        }
        finally {
            DBUtil.closeResultSet(rs);
        }
        return committed;
    }

    /**
     * The serial numbers on the tag (empty when its part is not serial tracked).
     */
    public ArrayList<SerialBox> getPossibleSerials(int tagID) throws SQLException, SapiException
    {
        // Reads the tracking of the tag's record through the object manager and returns only its
        // serial list.
        return SapiFactory.createSapiCreator(module).createObjectManager()
                .getTracking(TagRecord.RECORD_TYPE, tagID).getSerialList();
    }

    /**
     * Allocates the requested lines (PickRowDataOLD: sales order line, part, quantity and UOM) to
     * tags, oldest tag first, each tag's stock shared across the lines in their order. A line is
     * split over several tags as needed; what no tag covers goes to the short table. Parts that are
     * not stocked are picked without a location. The pick table is ordered by pickOrder: 1 by
     * location then part, 2 by part then location, otherwise as requested.
     *
     * @return true when every line was covered
     * @throws PickException when a line's UOM does not convert to its part's
     */
    public boolean allocate(List parts, int pickOrder, Object[] locGrpIDs) throws SQLException, PickException
    {
        // Cleared first, so rows of an earlier call never mix with this call's rows.
        pickTable.clear();
        shortTable.clear();
        // Tags are read once per part and cached here, so what earlier lines draw reduces what
        // later lines of the same part see. With tags of 5 and 3 and lines asking 4, then 6, the
        // first line takes 4 from the first tag; the second takes 1 and then 3, and 2 go short.
        HashMap<Integer, ArrayList<TagStock>> stockByPart = new HashMap<Integer, ArrayList<TagStock>>();

        for (Object entry : parts) {
            PickRowDataOLD request = (PickRowDataOLD) entry;
            Object[] part = readPart(request.getPartID());
            if (part == null) {
                // An unknown part stops the whole allocation; rows gathered before it stay in the
                // tables.
                throw new PickException("No part with ID " + request.getPartID());
            }
            String partNum = (String) part[0];
            String partDesc = (String) part[1];
            int partUOMID = ((Integer) part[3]).intValue();
            boolean serialized = ((Boolean) part[4]).booleanValue();

            // Parts that are not inventory skip stock entirely and go to the pick table with
            // location "" and tag 0, at the requested quantity and UOM.
            if (((Integer) part[2]).intValue() != PartTypeConst.INVENTORY.getId()) {
                pickTable.add(new PickRowDataOLD(request.getSOID(), request.getSOItemID(), request.getPartID(),
                        partNum, partDesc, 0, "", 0, request.getQty(), request.getUOMID(), serialized));
                continue;
            }

            ArrayList<TagStock> stock = stockByPart.get(Integer.valueOf(request.getPartID()));
            if (stock == null) {
                stock = readTags(request.getPartID(), 0, locGrpIDs);
                stockByPart.put(Integer.valueOf(request.getPartID()), stock);
            }

            // The need is worked out in the part's UOM so it can be compared with tag stock; a
            // missing conversion throws PickException before this line takes anything.
            Quantity needed = convert(request.getQty(), request.getUOMID(), partUOMID);
            for (TagStock tag : stock) {
                if (!needed.greaterThan(0)) {
                    break;
                }
                if (!tag.available.greaterThan(0)) {
                    continue;
                }
                // Takes the smaller of need and availability, so no tag goes below zero and the
                // rest of the line moves on to the next tag.
                Quantity taken = needed.lessThan(tag.available) ? needed : tag.available;
                tag.available = tag.available.subtract(taken);
                needed = needed.subtract(taken);
                // Each row's quantity is converted back into the line's own UOM.
                pickTable.add(new PickRowDataOLD(request.getSOID(), request.getSOItemID(), request.getPartID(),
                        partNum, partDesc, tag.locationID, tag.locationName, tag.tagID,
                        convert(taken, partUOMID, request.getUOMID()), request.getUOMID(), serialized));
            }
            if (needed.greaterThan(0)) {
                // One short row per line holds the uncovered rest, in the line's UOM, without
                // location or tag.
                shortTable.add(new PickRowDataOLD(request.getSOID(), request.getSOItemID(), request.getPartID(),
                        partNum, partDesc, 0, "", 0, convert(needed, partUOMID, request.getUOMID()),
                        request.getUOMID(), serialized));
            }
        }

        if (pickOrder == ORDER_BY_LOCATION) {
            // Rows without a location carry "" and so sort before every named location;
            // Collections.sort is stable, so equal keys keep their allocation order.
            Collections.sort(pickTable, Comparator.comparing(PickRowDataOLD::getLocation)
                    .thenComparing(PickRowDataOLD::getPartNum));
        } else if (pickOrder == ORDER_BY_PART) {
            Collections.sort(pickTable, Comparator.comparing(PickRowDataOLD::getPartNum)
                    .thenComparing(PickRowDataOLD::getLocation));
        }
        // Also true when the request list is empty.
        return shortTable.isEmpty();
    }

    /**
     * The lines allocated by the last {@link #allocate}.
     */
    public ArrayList<PickRowDataOLD> getPickTableData()
    {
        return pickTable;
    }

    /**
     * What the last {@link #allocate} could not cover.
     */
    public ArrayList<PickRowDataOLD> getShortTableData()
    {
        return shortTable;
    }
}
