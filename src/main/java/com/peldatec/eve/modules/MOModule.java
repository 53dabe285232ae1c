/*
 * Keeps manufacture order records and their item records in step with in-memory MO and MOItem
 * objects, through two record managers fetched in onInit; that must run before any instance
 * method. saveMO writes the order and points its items at it. saveMOItems writes the items,
 * turning parent links into saved IDs, and drops old records that are no longer listed;
 * deleteMOItems also removes their sales order links. updateMOItemQtys rescales quantities in
 * memory only, and deleteEmptyOrders removes orders that have no items left.
 */
package com.peldatec.eve.modules;

import com.dortevia.fbo.wo.MO;
import com.dortevia.fbo.wo.MOItem;
import com.dortevia.sdk.constants.wo.BOMItemTypeConst;
import com.dortevia.sdk.constants.wo.MOStatusConst;
import com.peldatec.common.tables.mo.MOManager;
import com.peldatec.common.tables.mo.MORecord;
import com.peldatec.common.tables.moitem.MOItemManager;
import com.peldatec.common.tables.moitem.MOItemRecord;
import com.peldatec.eve.modules.logicImpl.setup.LogicSysPropertiesImpl;
import com.peldatec.util.Quantity;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Manufacture orders: an MO and its items (a BOM line per build, with the finished and raw goods
 * of the BOM under it), as the sales orders that need them save them.
 */
public class MOModule extends EVEModule
{
    public static final String MODULE_NAME = "Manufacture Order";

    public static final String ACCESS_VIEW = MODULE_NAME + "-View";
    public static final String ACCESS_EDIT = MODULE_NAME + "-Edit";
    public static final String ACCESS_DELETE = MODULE_NAME + "-Delete";
    public static final String[] ACCESS_KEY_LIST = {ACCESS_VIEW, ACCESS_EDIT, ACCESS_DELETE};

    /** The message of the refusal to delete an MO that is not Entered (SOModule compares it). */
    public static final String MSG_DELETE_NOT_ENTERED = "The Manufacture Order status must be Entered in order to be Deleted.";

    /**
     * Stays null until onInit runs; every instance method that reads or saves records relies on
     * it.
     */
    private MOManager moManager = null;
    private MOItemManager moItemManager = null;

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

    @Override
    public void onInit()
    {
        super.onInit();
        moManager = MOManager.getInstance(getDBManager());
        moItemManager = MOItemManager.getInstance(getDBManager());
    }

    /**
     * Sets the MO items for a new number of builds: the top BOM line gets the number of builds and
     * every other line keeps its quantity per build (e.g. 4 raw goods for 2 builds become 6 for 3).
     */
    public static void updateMOItemQtys(ArrayList<MOItem> items, Quantity builds)
    {
        // Collects all the given item IDs so the top line can be found: a BOM line whose parent is
        // not one of these items.
        HashSet<Integer> ids = new HashSet<Integer>();
        for (MOItem item : items) {
            ids.add(Integer.valueOf(item.getID()));
        }
        MOItem top = null;
        for (MOItem item : items) {
            // The first such BOM line in list order wins; any later ones are scaled like ordinary
            // lines.
            if (item.getType() == BOMItemTypeConst.BOM && !ids.contains(Integer.valueOf(item.getParentItemID()))) {
                top = item;
                break;
            }
        }
        // Without a top BOM line nothing is changed, not even the builds.
        if (top == null) {
            return;
        }
        Quantity oldBuilds = top.getQtyToFulfill();
        // A null or zero old build count gives no ratio, so only the top line is set and the other
        // quantities stay as they are.
        if (oldBuilds != null && oldBuilds.greaterThan(0)) {
            // DECIMAL64 rounds to 16 digits, so a ratio like 3/2 = 1.5 is exact and 2/3 ends there
            // instead of throwing for a non-terminating quotient; with 1.5 a line of 4 becomes 6.
            BigDecimal ratio = builds.toBigDecimal().divide(oldBuilds.toBigDecimal(), MathContext.DECIMAL64);
            for (MOItem item : items) {
                if (item != top && item.getQtyToFulfill() != null) {
                    item.setQtyToFulfill(new Quantity(item.getQtyToFulfill().toBigDecimal().multiply(ratio)));
                }
            }
        }
        // Set last, because the ratio above needed the old build count.
        top.setQtyToFulfill(builds);
    }

    /**
     * Saves the MO items (on the MO when one is given, else each on its own MO) and deletes the
     * old items that are not among them. Each item receives its record's ID; a parent ID that
     * named an item saved here is turned into that item's new ID.
     *
     * @return the IDs of the saved items, in the items' order
     */
    public ArrayList<Integer> saveMOItems(ArrayList<MOItem> items, ArrayList<MOItemRecord> oldItems, MO mo)
            throws SQLException
    {
        // Maps each item's ID as it was before saving to the ID of its saved record.
        HashMap<Integer, Integer> newIDs = new HashMap<Integer, Integer>();
        ArrayList<Integer> savedIDs = new ArrayList<Integer>();
        for (MOItem item : items) {
            // Items with an ID of 0 or less, or whose record no longer exists, get a new record.
            MOItemRecord record = item.getID() > 0 ? moItemManager.findByID(item.getID()) : null;
            if (record == null) {
                record = moItemManager.getNewRecord();
            }
            // A parent saved earlier in this list gets its new ID, so parents must come before
            // their children; other parent IDs are written as they are.
            Integer parentID = newIDs.get(Integer.valueOf(item.getParentItemID()));
            writeItem(record, item, mo == null ? item.getMOId() : mo.getID(),
                    parentID == null ? item.getParentItemID() : parentID.intValue());
            save(record);
            // Keyed by the item's ID before setID below replaces it, so later children that still
            // name the old ID find the new one.
            newIDs.put(Integer.valueOf(item.getID()), Integer.valueOf(record.getID()));
            item.setID(record.getID());
            item.setMOId(record.getMoID());
            savedIDs.add(Integer.valueOf(record.getID()));
        }
        // Old records whose IDs were not saved again are removed; a null old list removes nothing.
        ArrayList<MOItemRecord> removed = new ArrayList<MOItemRecord>();
        if (oldItems != null) {
            for (MOItemRecord old : oldItems) {
                if (!savedIDs.contains(Integer.valueOf(old.getID()))) {
                    removed.add(old);
                }
            }
        }
        // Runs after all the saves, so an old record reused above is never deleted.
        deleteMOItems(removed);
        return savedIDs;
    }

    private static void writeItem(MOItemRecord record, MOItem item, int moID, int parentID)
    {
        record.setMoID(moID);
        record.setParentID(parentID);
        record.setPartID(item.getPart() == null ? 0 : item.getPart().getID());
        record.setUomID(item.getUOM() == null ? 0 : item.getUOM().getUOMID());
        record.setQtyToFulfill(item.getQtyToFulfill());
        record.setTypeID(item.getType().getId());
        record.setStatusID(item.getStatus().getID());
        record.setPriceAdjustment(item.getPriceAdjustment());
        record.setQbClassID(item.getQbClassID());
        record.setDescription(item.getDescription());
        record.setDateScheduled(item.getDateScheduled());
        record.setBomID(item.getBom() == null ? 0 : item.getBom().getID());
    }

    /**
     * Deletes the MO items with their links to sales order items.
     */
    public void deleteMOItems(ArrayList<MOItemRecord> items) throws SQLException
    {
        for (MOItemRecord item : items) {
            // The links are removed before the item itself, so no SOItemToMOItem row is left
            // naming a deleted item.
            getDBManager().execute("DELETE FROM SOItemToMOItem WHERE MOItemID = ?", Integer.valueOf(item.getID()));
            delete(item);
        }
    }

    /**
     * Saves the MO (a new one without a number gets the next number of the setting
     * "AutoMONumber", handed back by the caller's rollback) and puts its items on it; the MO
     * receives its ID.
     */
    public void saveMO(MO mo) throws SQLException
    {
        MORecord record = mo.getID() > 0 ? moManager.findByID(mo.getID()) : null;
        // An MO with no ID, or whose record is gone, gets a new record.
        if (record == null) {
            record = moManager.getNewRecord();
        }
        String num = mo.getNum();
        // Only a null or empty number draws a new one; an MO that already has a number keeps it.
        if (num == null || num.length() == 0) {
            num = LogicSysPropertiesImpl.getIncPropertyNotNull(this, "AutoMONumber", false);
            mo.setNum(num);
        }
        record.setNum(num);
        record.setStatusID(mo.getStatus().getId());
        record.setTypeID(mo.getTypeID());
        record.setDateCreated(mo.getDateCreated());
        record.setDateScheduled(mo.getDateScheduled());
        record.setRevisionNum(mo.getRevision());
        record.setQbClassID(mo.getQbClassID());
        // 0 stands for no location group.
        record.setLocationGroupID(mo.getLocGroup() == null ? 0 : mo.getLocGroup().getLocationGroupID());
        record.setSoID(mo.getSOID());
        save(record);
        // The ID is set before the item loop so that items can be pointed at this MO.
        mo.setID(record.getID());

        for (MOItem item : mo.getItems()) {
            // Items with an ID of 0 or less have no record yet; they only get the MO ID in memory,
            // for a later save to write.
            if (item.getID() > 0) {
                MOItemRecord itemRecord = moItemManager.findByID(item.getID());
                // A stored item is written again only when it sits on a different MO, which moves
                // it onto this one.
                if (itemRecord != null && itemRecord.getMoID() != record.getID()) {
                    itemRecord.setMoID(record.getID());
                    save(itemRecord);
                }
            }
            item.setMOId(record.getID());
        }
    }

    /**
     * Deletes the MOs of the IDs that have no items left.
     *
     * @throws SQLException (MSG_DELETE_NOT_ENTERED) when such an MO is no longer Entered
     */
    public void deleteEmptyOrders(Set<Integer> moIDs) throws SQLException
    {
        for (Integer moID : moIDs) {
            MORecord record = moManager.findByID(moID.intValue());
            // Unknown IDs and MOs that still have items are skipped.
            if (record == null || !moItemManager.findAllByMOID(moID.intValue()).isEmpty()) {
                continue;
            }
            // The status is checked only after the MO is known to be empty, so non-empty MOs never
            // cause the refusal.
            if (record.getStatusID() != MOStatusConst.ENTERED.getId()) {
                // Throwing ends the loop, so MOs visited earlier in the set's iteration order may
                // already have been deleted.
                throw new SQLException(MSG_DELETE_NOT_ENTERED);
            }
            delete(record);
        }
    }
}
