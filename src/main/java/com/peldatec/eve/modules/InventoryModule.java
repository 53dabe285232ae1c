/*
 * Keeps the Tag table's quantities, the per-part average cost, the cost layers and the
 * InventoryLog consistent for every stock change. The public methods load TagRecords through
 * findTag, change their quantities, and write them back through saveOrRemove, createTag, relocate
 * or split. Additions then feed addCost and addLayer, shipments feed takeCost, and every change
 * ends in a log record from newLog. The managers are fetched in onInit, which must run before any
 * other method. Nothing here commits; all writes stay in the calling request's transaction on the
 * shared DBManager, and a method that throws partway leaves its earlier writes for the caller to
 * roll back.
 */
package com.peldatec.eve.modules;

import com.dortevia.fbo.Tag;
import com.dortevia.fbo.tracking.SerialBox;
import com.dortevia.fbo.tracking.Tracking;
import com.dortevia.sapi.ObjectManager;
import com.dortevia.sapi.SapiException;
import com.dortevia.sdk.constants.TagTypeConst;
import com.peldatec.common.tables.costlayer.CostLayerManager;
import com.peldatec.common.tables.costlayer.CostLayerRecord;
import com.peldatec.common.tables.inventorylog.InventoryLogManager;
import com.peldatec.common.tables.inventorylog.InventoryLogRecord;
import com.peldatec.common.tables.part.PartManager;
import com.peldatec.common.tables.part.PartRecord;
import com.peldatec.common.tables.partcost.PartCostManager;
import com.peldatec.common.tables.partcost.PartCostRecord;
import com.peldatec.common.tables.tag.TagManager;
import com.peldatec.common.tables.tag.TagRecord;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.fb.inventory.CostManager;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Inventory: the quantities on the tags. Stock is added to a tag, committed to and uncommitted
 * from an order's pick on its tag, moved to other locations (a whole tag, or committed stock yielded
 * to a new tag) and shipped out. Every change of the quantity on hand is written to the
 * InventoryLog table; the average cost of each part (PartCost) follows the stock added and
 * shipped, and each addition opens a cost layer (CostLayer) that shipping draws on by the costing
 * method. Adding stock fires TRIGGER_ADD_INITIAL, which the accounting module posts.
 * <p>
 * Quantities given to the methods are in the part's UOM unless a UOM ID comes with them.
 */
public class InventoryModule extends EVEModule
{
    private static final Log logger = LogFactory.getLog(InventoryModule.class);

    public static final String MODULE_NAME = "Inventory";

    public static final String ACCESS_VIEW = MODULE_NAME + "-View";
    public static final String ACCESS_EDIT = MODULE_NAME + "-Edit";
    public static final String[] ACCESS_KEY_LIST = {ACCESS_VIEW, ACCESS_EDIT};

    /**
     * Fired after stock is added to a tag, with "Part ID", "Quantity", "totalCost", "qbClassID",
     * "inventoryLog" (the log record's core) and "Cycle Date" (the date of the addition).
     */
    public static final int TRIGGER_ADD_INITIAL = "inventoryAddInitial".hashCode();
    /** Stock scrapped (the accounting module posts it). */
    public static final int TRIGGER_SCRAP = "inventoryScrap".hashCode();
    /** A cycle count adjustment (the accounting module posts it). */
    public static final int TRIGGER_CYCLE_COUNT_ADJ = "inventoryCycleCountAdj".hashCode();
    /** A change of a part's cost of goods (the accounting module posts it). */
    public static final int TRIGGER_PART_COGS_CHANGES = "inventoryPartCogsChanges".hashCode();
    /** A work order's parts manufactured (the accounting module posts it). */
    public static final int TRIGGER_PART_MANUFACTURED = "inventoryPartManufactured".hashCode();

    /** InventoryLog.typeID: stock added to a tag. */
    public static final int LOG_TYPE_ADD = 10;
    /** InventoryLog.typeID: stock moved from one location to another. */
    private static final int LOG_TYPE_MOVE = 20;
    /** InventoryLog.typeID: stock shipped out. */
    private static final int LOG_TYPE_SHIP = 30;

    /**
     * Fetched in onInit; until then they are null and every method that uses them throws a
     * NullPointerException.
     */
    private TagManager tagManager = null;
    private PartManager partManager = null;
    private PartCostManager partCostManager = null;
    private InventoryLogManager inventoryLogManager = null;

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
        // The base setup runs first so the SysProperties are loaded before the managers are
        // fetched.
        super.onInit();
        tagManager = TagManager.getInstance(getDBManager());
        partManager = PartManager.getInstance(getDBManager());
        partCostManager = PartCostManager.getInstance(getDBManager());
        inventoryLogManager = InventoryLogManager.getInstance(getDBManager());
    }

    /**
     * The quantity of the part on hand in the locations of the location groups (all groups when
     * none are given).
     */
    public Quantity getQtyOnHand(int partID, Object[] locationGroupIDs) throws SQLException
    {
        // Counts everything on the tags, committed stock included, in every location type.
        return sumTags("SUM(Tag.qty)", "", partID, locationGroupIDs);
    }

    /**
     * The quantity of the part on hand and not committed in the locations counted as available of
     * the location groups (all groups when none are given).
     */
    public Quantity getQtyAvailable(int partID, Object[] locationGroupIDs) throws SQLException
    {
        // Subtracts each tag's committed quantity and keeps only locations flagged as available;
        // for example, tags of 10 with 4 committed and of 5 with 0 committed give 11.
        return sumTags("SUM(Tag.qty - Tag.qtyCommitted)", " AND Location.countedAsAvailable = 1", partID,
                locationGroupIDs);
    }

    private Quantity sumTags(String sum, String condition, int partID, Object[] locationGroupIDs)
            throws SQLException
    {
        StringBuilder sql = new StringBuilder("SELECT ").append(sum)
                .append(" FROM Tag INNER JOIN Location ON Location.ID = Tag.locationID WHERE Tag.partID = ?")
                .append(condition);
        ArrayList<Object> params = new ArrayList<Object>();
        params.add(Integer.valueOf(partID));
        // One placeholder is added per group; groups {3, 7} give " AND Location.locationGroupID IN
        // (?, ?)" with parameters [partID, 3, 7]. A null or empty array adds no filter.
        if (locationGroupIDs != null && locationGroupIDs.length > 0) {
            sql.append(" AND Location.locationGroupID IN (");
            for (int i = 0; i < locationGroupIDs.length; i++) {
                sql.append(i == 0 ? "?" : ", ?");
                params.add(locationGroupIDs[i]);
            }
            sql.append(")");
        }
        ResultSet rs = getDBManager().select(sql.toString(), params.toArray());
        try {
            // SUM over no matching tags yields one row holding NULL, so a part without tags reads
            // as zero.
            BigDecimal total = rs.next() ? rs.getBigDecimal(1) : null;
            return total == null ? Quantity.quantityZero : new Quantity(total);
        }
        finally {
            rs.getStatement().close();
        }
    }

    /**
     * Adds stock to the tag: to the stored tag when it has an ID, else to a new tag (with the
     * tag's number, or the next free one) of the tag's part at its location. The quantity is
     * converted from cvtFromUOM into cvtToUOM (the part's UOM) when they differ, and the total cost
     * joins the part's average cost and opens a cost layer from the record tableID/recordID. The
     * addition is logged, with the note, against the record tableID/recordID when they are above 0,
     * and TRIGGER_ADD_INITIAL is fired. The tag object receives the stored ID, number and quantity.
     * Serial numbers are recorded by the caller's tracking, not on the tag.
     *
     * @throws SapiException when the UOMs do not convert, the tag is gone or a hook refuses
     */
    public void addInventoryTag(Tag tag, Quantity qty, Money totalCost, ArrayList<SerialBox> serialList,
            int cvtFromUOM, int cvtToUOM, String note, Date actionDate, int tableID, int recordID)
            throws SQLException, SapiException
    {
        // convertQty answers null when the two UOMs have no conversion, which is turned into the
        // 2404 error below.
        Quantity qtyToAdd = UOMModule.convertQty(qty, cvtFromUOM, cvtToUOM);
        if (qtyToAdd == null) {
            throw new SapiException(2404, "No UOM conversion from UOM " + cvtFromUOM + " to UOM " + cvtToUOM + ".");
        }
        if (totalCost == null) {
            // A missing cost adds stock at zero cost, so the average cost drops accordingly.
            totalCost = Money.moneyZero;
        }
        // The action date dates the log and the trigger's "Cycle Date"; the tag's own creation
        // date is always now.
        Date date = actionDate == null ? new Date() : actionDate;

        TagRecord tagRecord;
        // A positive tag ID adds to that stored tag and throws when it is gone; otherwise a new
        // CHILD tag is created.
        if (tag.getTagID() > 0) {
            tagRecord = findTag(tag.getTagID());
            tagRecord.setQty(tagRecord.getQty().add(qtyToAdd));
            save(tagRecord);
        }
        else {
            // A tag number of 0 or less asks the manager for the next free number.
            int num = tag.getNum() > 0 ? tag.getNum() : tagManager.getNextTagNum();
            tagRecord = createTag(num, tag.getPartID(), tag.getLocationID(), qtyToAdd, Quantity.quantityZero,
                    tag.getWOItemID());
        }
        // Cost and layer use the converted quantity, so the average cost and the layers stay in
        // the part's UOM.
        addCost(tagRecord.getPartID(), qtyToAdd, totalCost);
        addLayer(tagRecord.getPartID(), qtyToAdd, totalCost, tableID, recordID);

        // Logged against the source record only when both tableID and recordID are above 0; see
        // newLog.
        InventoryLogRecord log = newLog(LOG_TYPE_ADD, tagRecord.getPartID(), qtyToAdd, totalCost, note, date,
                tableID, recordID);
        log.setEndLocationID(tagRecord.getLocationID());
        log.setEndTagNum(tagRecord.getNum());
        save(log);

        EVEvent event = EVEventUtil.createEvent();
        event.add("Part ID", Integer.valueOf(tagRecord.getPartID()));
        event.add("Quantity", qtyToAdd);
        event.add("totalCost", totalCost);
        event.add("qbClassID", Integer.valueOf(getQBClassID(tagRecord.getLocationID())));
        event.add("inventoryLog", log.getCore());
        event.add("Cycle Date", date);
        // Fired after the log is saved so the hooks get the saved log record's core.
        int answer = getBroadcaster().fireTrigger(TRIGGER_ADD_INITIAL, event);
        // A refusal throws after the tag, cost, layer and log have been written; this method does
        // not roll them back.
        if (answer != 0) {
            throw new SapiException(answer, "Adding inventory to tag " + tagRecord.getNum() + " was refused.");
        }

        // The caller's Tag object is updated only after the trigger agreed, so on a refusal it
        // keeps its old values.
        tag.setTagID(tagRecord.getID());
        tag.setNum(tagRecord.getNum());
        tag.setQuantity(tagRecord.getQty());
    }

    /**
     * Commits the quantity (in uomID, or the part's UOM when uomID is below 1) of the tag to an
     * order: it stays on hand but is no longer available. The tag object's committed quantity
     * follows. The serials committed are kept with the pick item's tracking by the caller.
     *
     * @throws SapiException when the tag lacks that much available stock or the UOMs do not
     *         convert
     */
    public void commitInventory(Tag tag, Quantity qty, int uomID, Tracking tracking)
            throws SQLException, SapiException
    {
        TagRecord tagRecord = findTag(tag.getTagID());
        // The quantity is converted to the part's UOM before it is compared, because tag
        // quantities are kept in that UOM.
        Quantity qtyInPartUOM = toPartUOM(tagRecord.getPartID(), qty, uomID);
        // For example, a tag holding 10 with 4 committed has 6 available, so committing 7 throws
        // 2305 and committing 6 succeeds.
        Quantity available = tagRecord.getQty().subtract(tagRecord.getQtyCommitted());
        if (available.lessThan(qtyInPartUOM)) {
            throw new SapiException(2305, "Tag " + tagRecord.getNum() + " has " + available
                    + " available, not the " + qtyInPartUOM + " to commit.");
        }
        tagRecord.setQtyCommitted(tagRecord.getQtyCommitted().add(qtyInPartUOM));
        save(tagRecord);
        tag.setQuantityCommitted(tagRecord.getQtyCommitted());
    }

    /**
     * Releases the quantity (in uomID, or the part's UOM when uomID is below 1) the record
     * tableID/recordID had committed on the tag; the committed quantity does not go below 0. A tag
     * ID below 1 means nothing was committed.
     */
    public void uncommitInventory(int tagID, Quantity qty, int uomID, int tableID, int recordID)
            throws SQLException
    {
        if (tagID < 1) {
            return;
        }
        // Read through the manager directly rather than findTag, so a missing tag surfaces as an
        // SQLException, the only checked exception this method declares.
        TagRecord tagRecord = tagManager.findByID(tagID);
        if (tagRecord == null) {
            throw new SQLException("Tag " + tagID + " committed to record " + recordID + " of table " + tableID
                    + " does not exist.");
        }
        Quantity qtyInPartUOM = qty;
        int partUOMID = getPartUOMID(tagRecord.getPartID());
        // A uomID of 0 or less, or one equal to the part's UOM, uses the quantity as given.
        if (uomID > 0 && uomID != partUOMID) {
            qtyInPartUOM = UOMModule.convertQty(qty, uomID, partUOMID);
            if (qtyInPartUOM == null) {
                throw new SQLException("No UOM conversion from UOM " + uomID + " to UOM " + partUOMID + ".");
            }
        }
        // Floored at zero: a tag with 3 committed that is released by 5 ends with 0 committed, not
        // -2.
        tagRecord.setQtyCommitted(max0(tagRecord.getQtyCommitted().subtract(qtyInPartUOM)));
        save(tagRecord);
        logger.debug("Uncommitted " + qtyInPartUOM + " on tag " + tagRecord.getNum() + " for record " + recordID
                + " of table " + tableID);
    }

    /**
     * Moves the whole tag to the location, committed stock and all, and gives the ID of the tag
     * that holds it there: the tag itself, or a new tag when it is a location's own tag (which
     * stays where it is).
     */
    public int transfer(Tag tag, int locationID, int userID, String num) throws SQLException, SapiException
    {
        TagRecord tagRecord = findTag(tag.getTagID());
        // The quantity and the start location are captured first because split changes the
        // record's quantity before the move is logged.
        Quantity qty = tagRecord.getQty();
        int begLocationID = tagRecord.getLocationID();
        TagRecord result;
        // A location's own tag never moves; its whole quantity and commitment go to a new tag at
        // the destination, and the emptied location tag is kept.
        if (tagRecord.getTypeID() == TagTypeConst.LOCATION.getId()) {
            result = split(tagRecord, locationID, qty, tagRecord.getQtyCommitted(), Quantity.quantityZero);
        }
        else {
            result = relocate(tagRecord, locationID, tagRecord.getQtyCommitted());
        }
        // The move is logged with table and record 0, so it is tied to no source record.
        logMove(result.getPartID(), qty, begLocationID, tagRecord.getNum(), result, userID, num, 0, 0);
        return result.getID();
    }

    /**
     * Yields the quantity (in the part's UOM) of the source tag to a new tag at the location of the
     * destination tag (a stored tag, or a tag object that only names the location) and gives the ID
     * of the tag holding it there.
     *
     * @param committed      the quantity was committed on the source tag and is released there
     * @param recommit       the quantity is committed on the tag it moves to
     * @param keepTagID      the moved quantity keeps the source tag's ID (the rest of a source tag
     *                       not moved whole goes to a new tag at the source location)
     * @param objectManager  the caller's object manager (its tags are read again by the caller)
     * @throws SapiException when the source tag holds less than the quantity
     */
    public int yieldCommittedToNewTag(Tag srcTag, Tag destTag, Quantity qty, int userID, String num, int tableID,
            int recordID, Tracking tracking, boolean committed, boolean recommit, boolean keepTagID,
            ObjectManager objectManager) throws SQLException, SapiException
    {
        // An unsaved destination Tag only names a location; a stored one is reread so its current
        // location is used.
        int destLocationID = destTag.getLocationID();
        if (destTag.getTagID() > 0) {
            destLocationID = findTag(destTag.getTagID()).getLocationID();
        }
        return yieldCommitted(findTag(srcTag.getTagID()), destLocationID, qty, userID, num, tableID, recordID,
                committed, recommit, keepTagID);
    }

    /**
     * {@link #yieldCommittedToNewTag(Tag, Tag, Quantity, int, String, int, int, Tracking, boolean,
     * boolean, boolean, ObjectManager)} for stored tags given by ID.
     */
    public int yieldCommittedToNewTag(int srcTagID, int destTagID, Quantity qty, int userID, String num, int tableID,
            int recordID, Tracking tracking, boolean committed, boolean recommit, boolean keepTagID,
            ObjectManager objectManager) throws SQLException, SapiException
    {
        return yieldCommitted(findTag(srcTagID), findTag(destTagID).getLocationID(), qty, userID, num, tableID,
                recordID, committed, recommit, keepTagID);
    }

    private int yieldCommitted(TagRecord source, int destLocationID, Quantity qty, int userID, String num,
            int tableID, int recordID, boolean committed, boolean recommit, boolean keepTagID)
            throws SQLException, SapiException
    {
        // The quantity is taken before any split, because split lowers the source record's
        // quantity.
        Quantity onTag = source.getQty();
        if (onTag.lessThan(qty)) {
            throw new SapiException(2306, "Tag " + source.getNum() + " holds " + onTag + ", not the " + qty
                    + " to move.");
        }
        int begLocationID = source.getLocationID();
        int begTagNum = source.getNum();
        // For example, a tag with 10 on hand and 6 committed, moving 4 with committed and recommit
        // true, gives movedCommitted 4 and leftCommitted max0(6 - 4) = 2.
        Quantity movedCommitted = recommit ? qty : Quantity.quantityZero;
        // When the quantity was not committed on the source, the source keeps its whole
        // commitment.
        Quantity leftCommitted = committed ? max0(source.getQtyCommitted().subtract(qty)) : source.getQtyCommitted();

        TagRecord result;
        boolean locationTag = source.getTypeID() == TagTypeConst.LOCATION.getId();
        // Since the check above ensures the tag holds at least qty, not being less means qty
        // equals the whole tag.
        if (!locationTag && !qty.lessThan(onTag)) {
            // The whole tag moves, with whatever else stays committed on it.
            Quantity total = movedCommitted.add(leftCommitted);
            // The commitment is capped at the quantity moved: moving all 10 with committed false
            // and recommit true gives 10 + 6 = 16, capped to 10.
            result = relocate(source, destLocationID, total.greaterThan(qty) ? qty : total);
        }
        else if (!locationTag && keepTagID) {
            // The rest stays behind on a new tag; the source tag moves with the quantity.
            split(source, begLocationID, onTag.subtract(qty), leftCommitted, Quantity.quantityZero);
            // Because split already moved the remainder away, the source now holds exactly qty and
            // carries its own ID to the destination.
            result = relocate(source, destLocationID, movedCommitted);
        }
        else {
            // Location tags and partial moves without keepTagID end here. In the example above,
            // the new tag holds 4 with 4 committed, and the source keeps 6 with 2 committed.
            result = split(source, destLocationID, qty, movedCommitted, leftCommitted);
        }
        // The start tag number and location are the ones captured before the change, so the log
        // shows where the stock came from.
        logMove(result.getPartID(), qty, begLocationID, begTagNum, result, userID, num, tableID, recordID);
        return result.getID();
    }

    /**
     * Moves the quantity (in uomID, or the part's UOM when uomID is below 1) from the current tag
     * onto the target tag: the stored tag, or a new tag made from the target object (its number or
     * the next free one, at its location), whose ID the object then receives. The moved stock is
     * not committed; an emptied tag is removed. Serial numbers travel with the caller's tracking.
     *
     * @throws SapiException when the current tag holds less than the quantity
     */
    public void yield(Tag currentTag, Tag targetTag, ArrayList<SerialBox> serials, Quantity qty, int uomID,
            int userID, String num, int tableID, int recordID) throws SQLException, SapiException
    {
        TagRecord source = findTag(currentTag.getTagID());
        // Only the quantity is converted; target and source tags both hold quantities in the
        // part's UOM.
        Quantity qtyInPartUOM = toPartUOM(source.getPartID(), qty, uomID);
        if (source.getQty().lessThan(qtyInPartUOM)) {
            throw new SapiException(2306, "Tag " + source.getNum() + " holds " + source.getQty() + ", not the "
                    + qtyInPartUOM + " to move.");
        }
        TagRecord target;
        // A stored target only gains quantity, and its commitment is unchanged, so the moved stock
        // arrives uncommitted.
        if (targetTag.getTagID() > 0) {
            target = findTag(targetTag.getTagID());
            target.setQty(target.getQty().add(qtyInPartUOM));
            save(target);
        }
        else {
            // A new target takes the Tag object's number or the next free one, and the object
            // receives the stored ID and number.
            int targetNum = targetTag.getNum() > 0 ? targetTag.getNum() : tagManager.getNextTagNum();
            target = createTag(targetNum, source.getPartID(), targetTag.getLocationID(), qtyInPartUOM,
                    Quantity.quantityZero, targetTag.getWOItemID());
            targetTag.setTagID(target.getID());
            targetTag.setNum(target.getNum());
        }
        source.setQty(source.getQty().subtract(qtyInPartUOM));
        // The commitment is clamped to what is left: a tag holding 10 with 8 committed that yields
        // 5 keeps 5 with 5 committed.
        if (source.getQtyCommitted().greaterThan(source.getQty())) {
            source.setQtyCommitted(source.getQty());
        }
        // An emptied non-location tag is deleted here, but its record object still supplies the
        // location and number for the log below.
        saveOrRemove(source);
        logMove(source.getPartID(), qtyInPartUOM, source.getLocationID(), source.getNum(), target, userID, num,
                tableID, recordID);
    }

    /**
     * Ships the quantity (in the part's UOM) out of the tag: it leaves the stock, committed first,
     * and the cost layers, and its cost by the costing method leaves the part's total cost. An
     * emptied tag is removed. The shipment is logged against the record tableID/recordID on the
     * date.
     *
     * @return the cost of the quantity shipped
     * @throws SapiException when the tag holds less than the quantity
     */
    public Money ship(Tag tag, Quantity qty, ArrayList<SerialBox> serials, int userID, String num, int tableID,
            int recordID, Date date) throws SQLException, SapiException
    {
        TagRecord tagRecord = findTag(tag.getTagID());
        // The check uses the quantity as given, already in the part's UOM; no UOM conversion
        // happens in ship.
        if (tagRecord.getQty().lessThan(qty)) {
            throw new SapiException(2306, "Tag " + tagRecord.getNum() + " holds " + tagRecord.getQty()
                    + ", not the " + qty + " to ship.");
        }
        tagRecord.setQty(tagRecord.getQty().subtract(qty));
        // Committed stock goes first: a tag with 10 on hand and 3 committed that ships 5 is left
        // with 5 and 0 committed.
        tagRecord.setQtyCommitted(max0(tagRecord.getQtyCommitted().subtract(qty)));
        saveOrRemove(tagRecord);
        // The cost is taken after the tag is updated; takeCost reads only the part's cost records,
        // not the tag.
        Money cost = takeCost(tagRecord.getPartID(), qty);

        // The note of the log is the num argument, and the date falls back to now when none is
        // given.
        InventoryLogRecord log = newLog(LOG_TYPE_SHIP, tagRecord.getPartID(), qty, cost, num,
                date == null ? new Date() : date, tableID, recordID);
        log.setBegLocationID(tagRecord.getLocationID());
        log.setBegTagNum(tagRecord.getNum());
        log.setUserID(userID);
        save(log);

        tag.setQuantity(tagRecord.getQty());
        tag.setQuantityCommitted(tagRecord.getQtyCommitted());
        return cost;
    }

    /*************************************************
     * Tags
     *************************************************/

    private TagRecord findTag(int tagID) throws SQLException, SapiException
    {
        // IDs of 0 or less are treated as missing without a query, so an unsaved Tag object fails
        // with 2300.
        TagRecord tagRecord = tagID > 0 ? tagManager.findByID(tagID) : null;
        if (tagRecord == null) {
            throw new SapiException(2300, "Tag " + tagID + " does not exist.");
        }
        return tagRecord;
    }

    private TagRecord createTag(int num, int partID, int locationID, Quantity qty, Quantity qtyCommitted,
            int woItemID) throws SQLException
    {
        TagRecord tagRecord = tagManager.getNewRecord();
        tagRecord.setNum(num);
        tagRecord.setPartID(partID);
        tagRecord.setLocationID(locationID);
        // Every tag created here is a CHILD tag, which saveOrRemove deletes once it is emptied.
        tagRecord.setTypeID(TagTypeConst.CHILD.getId());
        tagRecord.setQty(qty);
        tagRecord.setQtyCommitted(qtyCommitted);
        tagRecord.setWoItemID(woItemID);
        tagRecord.setDateCreated(new Date());
        save(tagRecord);
        return tagRecord;
    }

    /**
     * Moves the tag itself to the location with that committed quantity.
     */
    private TagRecord relocate(TagRecord tagRecord, int locationID, Quantity qtyCommitted) throws SQLException
    {
        tagRecord.setLocationID(locationID);
        // The commitment is replaced, not added to; callers pass the full committed quantity the
        // tag should carry.
        tagRecord.setQtyCommitted(qtyCommitted);
        save(tagRecord);
        return tagRecord;
    }

    /**
     * Puts the quantity of the tag on a new tag at the location; the tag keeps the rest with
     * leftCommitted committed, and is removed when emptied (a location's own tag stays).
     */
    private TagRecord split(TagRecord tagRecord, int locationID, Quantity qty, Quantity newCommitted,
            Quantity leftCommitted) throws SQLException
    {
        // The new tag takes the next free number and keeps the source's work order item.
        TagRecord newTag = createTag(tagManager.getNextTagNum(), tagRecord.getPartID(), locationID, qty,
                newCommitted, tagRecord.getWoItemID());
        tagRecord.setQty(tagRecord.getQty().subtract(qty));
        tagRecord.setQtyCommitted(leftCommitted);
        // The source is deleted when nothing is left, unless it is a location tag, which is saved
        // even at zero.
        saveOrRemove(tagRecord);
        return newTag;
    }

    private void saveOrRemove(TagRecord tagRecord) throws SQLException
    {
        // A quantity of zero or less removes a non-location tag, so an emptied tag does not stay
        // behind in the Tag table.
        if (tagRecord.getTypeID() != TagTypeConst.LOCATION.getId() && !tagRecord.getQty().greaterThan(0)) {
            delete(tagRecord);
        }
        else {
            save(tagRecord);
        }
    }

    private Quantity toPartUOM(int partID, Quantity qty, int uomID) throws SQLException, SapiException
    {
        int partUOMID = getPartUOMID(partID);
        // A uomID below 1 means the quantity is already in the part's UOM.
        if (uomID < 1 || uomID == partUOMID) {
            return qty;
        }
        Quantity converted = UOMModule.convertQty(qty, uomID, partUOMID);
        if (converted == null) {
            throw new SapiException(2404, "No UOM conversion from UOM " + uomID + " to the part's UOM " + partUOMID + ".");
        }
        return converted;
    }

    /**
     * The UOM of the part.
     *
     * @throws SQLException when there is no such part
     */
    int getPartUOMID(int partID) throws SQLException
    {
        PartRecord partRecord = partManager.findByID(partID);
        if (partRecord == null) {
            throw new SQLException("Part " + partID + " does not exist.");
        }
        return partRecord.getUomID();
    }

    private static Quantity max0(Quantity qty)
    {
        // Clamps negative results to zero; zero and positive quantities are returned unchanged.
        return qty.isNegative() ? Quantity.quantityZero : qty;
    }

    /**
     * The class of the location's group (0 when it has none).
     */
    private int getQBClassID(int locationID) throws SQLException
    {
        // The inner join drops a location without a group, so that case also gives no row and 0.
        ResultSet rs = getDBManager().select("SELECT LocationGroup.qbClassID FROM Location INNER JOIN LocationGroup "
                + "ON LocationGroup.ID = Location.locationGroupID WHERE Location.ID = ?", Integer.valueOf(locationID));
        try {
            return rs.next() ? rs.getInt(1) : 0;
        }
        finally {
            rs.getStatement().close();
        }
    }

    /*************************************************
     * Average cost
     *************************************************/

    private void addCost(int partID, Quantity qty, Money totalCost) throws SQLException
    {
        // A part's first addition creates its PartCost row with zero quantity and zero total.
        PartCostRecord cost = partCostManager.findByPartID(partID);
        if (cost == null) {
            cost = partCostManager.getNewRecord();
            cost.setPartID(partID);
            cost.setQty(Quantity.quantityZero);
            cost.setTotalCost(Money.moneyZero);
        }
        // For example, 10 on hand at a total of 100, plus 5 costing 80, gives 15 at a total of 180
        // and an average of 12.
        Quantity newQty = cost.getQty().add(qty);
        Money newTotal = cost.getTotalCost().add(totalCost);
        cost.setQty(newQty);
        cost.setTotalCost(newTotal);
        // When the new quantity is zero or less, the previous average cost is kept, which avoids
        // division by zero.
        if (newQty.greaterThan(0)) {
            cost.setAvgCost(new Money(newTotal.toBigDecimal().divide(newQty.toBigDecimal(), MathContext.DECIMAL64)));
        }
        save(cost);
    }

    /**
     * Opens a cost layer of the quantity added at its total cost, from the record tableID/recordID.
     */
    private void addLayer(int partID, Quantity qty, Money totalCost, int tableID, int recordID) throws SQLException
    {
        // Each addition opens its own layer, holding the current and original quantity and total
        // so that shipping can draw the layer down.
        CostLayerRecord layer = CostLayerManager.getInstance(getDBManager()).getNewRecord();
        layer.setPartID(partID);
        layer.setQty(qty);
        layer.setOrgQty(qty);
        layer.setTotalCost(totalCost);
        layer.setOrgTotalCost(totalCost);
        if (qty.greaterThan(0)) {
            // A zero quantity leaves the unit cost unset instead of dividing by zero.
            layer.setUnitCost(totalCost.divide(qty.doubleValue()));
        }
        layer.setTableID(tableID);
        layer.setRecordID(recordID);
        layer.setDateCreated(new Date());
        save(layer);
    }

    /**
     * Takes the quantity out of the part's cost layers and its total cost, and gives its cost by
     * the costing method (the standard cost times the quantity when the part has no cost yet).
     */
    private Money takeCost(int partID, Quantity qty) throws SQLException
    {
        // The layers are drawn down first, whether or not the part has a PartCost row; without
        // one, the layer cost is returned as is.
        Money taken = new CostManager(this).takeFromLayers(partManager.findByID(partID), qty);
        PartCostRecord cost = partCostManager.findByPartID(partID);
        if (cost == null) {
            return taken;
        }
        // For example, 10 on hand at 100 shipping 4 with a layer cost of 40 leaves 6 at 60;
        // shipping those 6 then takes the remaining 60, whatever the layers gave.
        Quantity left = cost.getQty().subtract(qty);
        cost.setQty(left);
        // The last of the stock takes whatever total is left, so no rounding remains behind.
        if (!left.greaterThan(0)) {
            // The last of the stock takes the remaining total instead of the layer cost, so the
            // part's total ends at exactly zero.
            taken = cost.getTotalCost();
            cost.setTotalCost(Money.moneyZero);
        }
        else {
            cost.setTotalCost(cost.getTotalCost().subtract(taken));
        }
        save(cost);
        return taken;
    }

    /*************************************************
     * Inventory log
     *************************************************/

    private InventoryLogRecord newLog(int typeID, int partID, Quantity qty, Money cost, String info, Date eventDate,
            int tableID, int recordID)
    {
        InventoryLogRecord log = inventoryLogManager.getNewRecord();
        log.setTypeID(typeID);
        log.setPartID(partID);
        log.setChangeQty(qty);
        log.setCost(cost);
        log.setInfo(info);
        log.setEventDate(eventDate);
        log.setDateCreated(new Date());
        // Both IDs must be above 0; otherwise the log is tied to no source record.
        if (tableID > 0 && recordID > 0) {
            log.setTableID(tableID);
            log.setRecordID(recordID);
        }
        // The session's user is used only on a request thread; logMove and ship override it with
        // the user ID their callers give.
        if (getSession() != null) {
            log.setUserID(getUserID());
        }
        return log;
    }

    private void logMove(int partID, Quantity qty, int begLocationID, int begTagNum, TagRecord end, int userID,
            String num, int tableID, int recordID) throws SQLException
    {
        // Moves are logged at zero cost and dated now, with the num argument as the note.
        InventoryLogRecord log = newLog(LOG_TYPE_MOVE, partID, qty, Money.moneyZero, num, new Date(), tableID,
                recordID);
        log.setBegLocationID(begLocationID);
        log.setBegTagNum(begTagNum);
        log.setEndLocationID(end.getLocationID());
        log.setEndTagNum(end.getNum());
        log.setUserID(userID);
        save(log);
    }
}
