/*
 * Turns table records into new business objects for a SapiManager request. Each public getter
 * finds a row through its table manager or a direct SQL select, throws a not-found SapiException
 * when the row is missing, and wraps any SQLException through failed, which also logs it. The
 * builders call each other: a pick builds its items, each item its part, unit, tags and tracking,
 * and a tag its location and tracking. The only state kept between calls is the partTrackings map,
 * filled by toPartTracking whenever trackings are read and consulted by findPartTracking when
 * tracking rows are decoded. Product and kit reads go through InventoryManager and report
 * ExceptionMainFree instead.
 */
package com.dortevia.sapi;

import com.dortevia.fbo.CustomField;
import com.dortevia.fbo.CustomFields;
import com.dortevia.fbo.Location;
import com.dortevia.fbo.LocationGroup;
import com.dortevia.fbo.PartDefaultLocation;
import com.dortevia.fbo.Tag;
import com.dortevia.fbo.TaxRate;
import com.dortevia.fbo.UOM;
import com.dortevia.fbo.VendorCostRule;
import com.dortevia.fbo.part.Part;
import com.dortevia.fbo.picking.Pick;
import com.dortevia.fbo.picking.PickItem;
import com.dortevia.fbo.product.AssociatedProduct;
import com.dortevia.fbo.product.KitItem;
import com.dortevia.fbo.product.KitOption;
import com.dortevia.fbo.product.Product;
import com.dortevia.fbo.tracking.PartTracking;
import com.dortevia.fbo.tracking.SerialBox;
import com.dortevia.fbo.tracking.Tracking;
import com.dortevia.fbo.tracking.TrackingItem;
import com.dortevia.fbo.wo.BOM;
import com.dortevia.fbo.wo.MO;
import com.dortevia.fbo.wo.MOItem;
import com.dortevia.sdk.constants.CustomFieldTypeConst;
import com.dortevia.sdk.constants.KitTypeConst;
import com.dortevia.sdk.constants.TagTypeConst;
import com.dortevia.sdk.constants.pick.PickItemStatusConst;
import com.dortevia.sdk.constants.pick.PickItemTypeConst;
import com.dortevia.sdk.constants.wo.BOMAutoCreateTypeConst;
import com.dortevia.sdk.constants.wo.BOMItemTypeConst;
import com.dortevia.sdk.constants.wo.MOItemStatusConst;
import com.dortevia.sdk.constants.wo.MOStatusConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.peldatec.common.tables.bom.BOMManager;
import com.peldatec.common.tables.bom.BOMRecord;
import com.peldatec.common.tables.defaultlocation.DefaultLocationManager;
import com.peldatec.common.tables.defaultlocation.DefaultLocationRecord;
import com.peldatec.common.tables.kititem.KitItemManager;
import com.peldatec.common.tables.kititem.KitItemRecord;
import com.peldatec.common.tables.kitoption.KitOptionManager;
import com.peldatec.common.tables.kitoption.KitOptionRecord;
import com.peldatec.common.tables.location.LocationManager;
import com.peldatec.common.tables.location.LocationRecord;
import com.peldatec.common.tables.locationgroup.LocationGroupManager;
import com.peldatec.common.tables.locationgroup.LocationGroupRecord;
import com.peldatec.common.tables.mo.MOManager;
import com.peldatec.common.tables.mo.MORecord;
import com.peldatec.common.tables.moitem.MOItemManager;
import com.peldatec.common.tables.moitem.MOItemRecord;
import com.peldatec.common.tables.part.PartManager;
import com.peldatec.common.tables.part.PartRecord;
import com.peldatec.common.tables.parttracking.PartTrackingManager;
import com.peldatec.common.tables.parttracking.PartTrackingRecord;
import com.peldatec.common.tables.pick.PickManager;
import com.peldatec.common.tables.pick.PickRecord;
import com.peldatec.common.tables.pickitem.PickItemManager;
import com.peldatec.common.tables.pickitem.PickItemRecord;
import com.peldatec.common.tables.tag.TagManager;
import com.peldatec.common.tables.tag.TagRecord;
import com.peldatec.common.tables.taxrate.TaxRateManager;
import com.peldatec.common.tables.taxrate.TaxRateRecord;
import com.peldatec.common.tables.trackinginfo.TrackingInfoManager;
import com.peldatec.common.tables.trackinginfo.TrackingInfoRecord;
import com.peldatec.common.tables.uom.UOMManager;
import com.peldatec.common.tables.uom.UOMRecord;
import com.peldatec.common.tables.vendorcostrule.VendorCostRuleManager;
import com.peldatec.common.tables.vendorcostrule.VendorCostRuleRecord;
import com.peldatec.jdbm.DBManager;
import com.peldatec.util.Quantity;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

/**
 * Loads the business objects from the tables of the module's database: tags, locations, parts,
 * units, picks, manufacture orders and the tracking of records. Every call builds new objects,
 * so callers may change what they get.
 */
public class ObjectManager
{
    /**
     * Errors are logged only in failed; buildTracking logs a warning for tracking rows that name
     * an unknown tracking.
     */
    private static final Log logger = LogFactory.getLog(ObjectManager.class);

    /** Status code of a request for an object that does not exist. */
    private static final int OBJECT_NOT_FOUND = 1013;
    /** Status code of a failure to read the database. */
    private static final int DATABASE_ERROR = 1014;

    /**
     * Not used directly for queries: getDBManager asks it for the DBManager on every call, and
     * getProductObject asks it for an InventoryManager.
     */
    private final SapiManager sapi;

    /** The trackings read so far, by ID: they do not change while a request runs. */
    private final HashMap<Integer, PartTracking> partTrackings = new HashMap<Integer, PartTracking>();

    /**
     * Package-private. InventoryManager.getProduct gets a new instance through
     * sapi.createObjectManager for each unit it reads, so each such instance starts with an empty
     * partTrackings map.
     */
    ObjectManager(SapiManager sapi)
    {
        this.sapi = sapi;
    }

    /**
     * Fetched fresh on every call, so each read uses whatever DBManager the SapiManager holds at
     * that moment.
     */
    private DBManager getDBManager()
    {
        return sapi.getDBManager();
    }

    /**
     * Builds but does not throw the OBJECT_NOT_FOUND error; callers throw it themselves, e.g.
     * notFound("Part 7") carries the message "Part 7 does not exist".
     */
    static SapiException notFound(String what)
    {
        return new SapiException(OBJECT_NOT_FOUND, what + " does not exist");
    }

    /**
     * Logs the failure with its stack trace and returns a DATABASE_ERROR exception that keeps the
     * SQLException as its cause. For what = "tag 5" the message is "Cannot read tag 5: " followed
     * by the driver's message.
     */
    static SapiException failed(String what, SQLException e)
    {
        logger.error("Cannot read " + what, e);
        return new SapiException(DATABASE_ERROR, "Cannot read " + what + ": " + e.getMessage(), e);
    }

    // ---------------------------------------------------------------- locations

    /**
     * The location with that ID, with the name of its group.
     */
    public Location getLocation(int locationID) throws SapiException
    {
        try {
            LocationRecord record = LocationManager.getInstance(getDBManager()).findByID(locationID);
            if (record == null) {
                throw notFound("Location " + locationID);
            }
            Location location = new Location();
            location.setLocationID(record.getID());
            location.setName(record.getName());
            location.setLocationGroupID(record.getLocationGroupID());
            location.setSortOrder(record.getSortOrder());
            // Only the location itself must exist: a group ID that finds no row leaves the group
            // name empty rather than failing the read.
            LocationGroupRecord group = LocationGroupManager.getInstance(getDBManager()).findByID(record.getLocationGroupID());
            location.setLocationGroupName(group == null ? "" : group.getName());
            return location;
        }
        catch (SQLException e) {
            throw failed("location " + locationID, e);
        }
    }

    /**
     * The location of the tag with that number.
     */
    public Location getLocationContainingTag(int tagNum) throws SapiException
    {
        try {
            // Looked up by the tag's number, not its ID. A not-found SapiException from
            // getLocation passes through unchanged, because the catch takes only SQLException.
            TagRecord tag = TagManager.getInstance(getDBManager()).findByNum(tagNum);
            if (tag == null) {
                throw notFound("Tag number " + tagNum);
            }
            return getLocation(tag.getLocationID());
        }
        catch (SQLException e) {
            throw failed("tag number " + tagNum, e);
        }
    }

    // --------------------------------------------------------------------- tags

    /**
     * The tag with that ID, with its location and its whole tracking (serial numbers included).
     */
    public Tag getTag(int tagID) throws SapiException
    {
        // Reads everything: the tag's tracking, including the serial numbers of its units.
        return getTag(tagID, true, true);
    }

    /**
     * The tag with that ID, with its location.
     *
     * @param withSerials whether its tracking holds the serial numbers of its units (without,
     *            the serial tracking is there but holds no units)
     * @param withTracking whether to read its tracking at all (without, it has none)
     */
    public Tag getTag(int tagID, boolean withSerials, boolean withTracking) throws SapiException
    {
        try {
            TagRecord record = TagManager.getInstance(getDBManager()).findByID(tagID);
            if (record == null) {
                throw notFound("Tag " + tagID);
            }
            // The SQLException that buildTag throws is caught below, so every failure inside the
            // build is reported as a failure to read this tag.
            return buildTag(record, withSerials, withTracking);
        }
        catch (SQLException e) {
            throw failed("tag " + tagID, e);
        }
    }

    /**
     * The tags of a part at a location, oldest first, each with its whole tracking.
     */
    public ArrayList<Tag> getTagsByPartAndLocation(int partID, int locationID) throws SapiException
    {
        try {
            ArrayList<Tag> tags = new ArrayList<Tag>();
            // Every tag is built in full, so each one costs a location read, a possible work-order
            // query and its tracking rows; tags come in the order findAllByPartAndLocation
            // returns.
            for (TagRecord record : TagManager.getInstance(getDBManager()).findAllByPartAndLocation(partID, locationID)) {
                tags.add(buildTag(record, true, true));
            }
            return tags;
        }
        catch (SQLException e) {
            throw failed("the tags of part " + partID + " at location " + locationID, e);
        }
    }

    /**
     * Fills a Tag from its record, plus what other tables hold: the location when its ID is above
     * 0, the ID and number of the work order behind its work-order item, and the tracking. It lets
     * SQLException through so each public caller can wrap it with its own message.
     */
    private Tag buildTag(TagRecord record, boolean withSerials, boolean withTracking) throws SapiException, SQLException
    {
        Tag tag = new Tag();
        tag.setTagID(record.getID());
        tag.setNum(record.getNum());
        tag.setPartID(record.getPartID());
        // The loop runs over every constant, so the type stays unset when no TagTypeConst has the
        // record's type ID, and the last one matches when several share an ID.
        for (TagTypeConst type : TagTypeConst.values()) {
            if (type.getId() == record.getTypeID()) {
                tag.setType(type);
            }
        }
        // A location ID of 0 leaves the tag without a location instead of raising not-found.
        if (record.getLocationID() > 0) {
            tag.setLocation(getLocation(record.getLocationID()));
        }
        tag.setQuantity(record.getQty());
        tag.setQuantityCommitted(record.getQtyCommitted());
        tag.setDateCreated(record.getDateCreated());
        if (record.getWoItemID() > 0) {
            // the work order whose item built the tag's inventory
            tag.setWOItemID(record.getWoItemID());
            ResultSet rs = getDBManager().select("SELECT WO.ID, WO.num FROM WOItem INNER JOIN WO ON WO.ID = WOItem.WOID"
                    + " WHERE WOItem.ID = ?", Integer.valueOf(record.getWoItemID()));
            try {
                // A WOItem whose WO row is missing returns no row, leaving WOID and WONum unset
                // while WOItemID is still set.
                if (rs.next()) {
                    tag.setWOID(rs.getInt(1));
                    tag.setWONum(rs.getString(2));
                }
            }
            finally {
                // Closing the statement also closes its result set, as JDBC requires; the finally
                // runs even when reading a column throws.
                rs.getStatement().close();
            }
        }
        if (withTracking) {
            // A tag without a part (ID 0) passes null, so its tracking holds items only for
            // trackings with stored rows. With a part, every one of the part's trackings gets an
            // item, and reading them fills partTrackings before the rows are decoded.
            List<PartTracking> trackings = record.getPartID() > 0 ? getPartTrackingList(record.getPartID()) : null;
            tag.setTracking(buildTracking(TagRecord.RECORD_TYPE, record.getID(), trackings, withSerials));
        }
        return tag;
    }

    // ----------------------------------------------------------------- tracking

    /**
     * The trackings a part carries, in their order.
     */
    public ArrayList<PartTracking> getPartTrackingList(int partID) throws SapiException
    {
        try {
            ArrayList<PartTracking> list = new ArrayList<PartTracking>();
            // The list keeps the order that findAllByPartID returns; an unknown part simply gives
            // an empty list.
            for (PartTrackingRecord record : PartTrackingManager.getInstance(getDBManager()).findAllByPartID(partID)) {
                // Each conversion also records the tracking in partTrackings, so later tracking
                // rows that name it decode without another read.
                list.add(toPartTracking(record));
            }
            return list;
        }
        catch (SQLException e) {
            throw failed("the trackings of part " + partID, e);
        }
    }

    private PartTracking toPartTracking(PartTrackingRecord record)
    {
        // Replaces any earlier entry with the same ID, so the map holds the object read most
        // recently for that tracking.
        PartTracking tracking = new PartTracking(record.getID(), record.getName(), record.getAbbr(), record.getTypeID());
        partTrackings.put(Integer.valueOf(record.getID()), tracking);
        return tracking;
    }

    /**
     * The tracking stored for a record: recordType is the RECORD_TYPE of its table (a pick item,
     * a ship item, an SO item ...), recordID its ID. Empty when nothing is stored.
     */
    public Tracking getTracking(int recordType, int recordID) throws SapiException
    {
        try {
            // No part trackings are passed, so the result holds items only for trackings with
            // stored rows, and serial numbers are always gathered.
            return buildTracking(recordType, recordID, null, true);
        }
        catch (SQLException e) {
            throw failed("the tracking of record " + recordType + "/" + recordID, e);
        }
    }

    /**
     * Builds a record's tracking from its TrackingInfo rows. With the part's trackings known,
     * every one of them gets an item (empty where nothing is stored); otherwise only those with
     * rows.
     */
    private Tracking buildTracking(int recordType, int recordID, List<PartTracking> trackings, boolean withSerials)
            throws SQLException
    {
        Tracking tracking = new Tracking();
        // Seeding one empty item per part tracking keeps the part's order and makes a tracking
        // with no stored row still show up.
        if (trackings != null) {
            for (PartTracking partTracking : trackings) {
                tracking.addTrackingItem(new TrackingItem(partTracking, null));
            }
        }
        // Serial units are keyed by serialIndex in a TreeMap, so rows of the same unit merge into
        // one SerialBox and the units come out sorted by index. E.g. rows (index 2, tracking A),
        // (index 1, tracking A), (index 2, tracking B) give two units: index 1 holding A, then
        // index 2 holding A and B.
        TreeMap<Integer, SerialBox> units = new TreeMap<Integer, SerialBox>();
        for (TrackingInfoRecord row : TrackingInfoManager.getInstance(getDBManager()).findAllByRecord(recordType, recordID)) {
            PartTracking partTracking = findPartTracking(row.getPartTrackingID());
            // A row naming an unknown tracking is skipped with a warning rather than failing the
            // whole read.
            if (partTracking == null) {
                logger.warn("Tracking row " + row.getID() + " names tracking " + row.getPartTrackingID() + ", which does not exist");
                continue;
            }
            if (partTracking.isSerial()) {
                // A serial tracking gets one item however many rows it has, and only when none is
                // there yet; its values go into the serial list, not into the item.
                if (tracking.getTrackingItem(partTracking.getPartTrackingID()) == null) {
                    tracking.addTrackingItem(new TrackingItem(partTracking, null));
                }
                // With withSerials false the serial item is still added, but no units are gathered
                // and the serial list is never set.
                if (withSerials) {
                    SerialBox unit = units.get(Integer.valueOf(row.getSerialIndex()));
                    if (unit == null) {
                        unit = new SerialBox();
                        units.put(Integer.valueOf(row.getSerialIndex()), unit);
                    }
                    unit.setSerialNumber(partTracking.getPartTrackingID(), row.getInfo());
                }
            }
            else {
                // Non-serial rows add an item carrying the parsed value, even where an empty item
                // was seeded for the same tracking above; addTrackingItem decides how the two
                // combine.
                tracking.addTrackingItem(new TrackingItem(partTracking, TrackingItem.parseInfo(partTracking, row.getInfo())));
            }
        }
        if (!units.isEmpty()) {
            // The serial quantity is the number of distinct indexes, e.g. 3 units for indexes 1, 2
            // and 5, with the units in index order.
            tracking.setSerialList(new Quantity(units.size()), new ArrayList<SerialBox>(units.values()));
        }
        return tracking;
    }

    /**
     * Checks the cache first, then reads the tracking by ID. A found record is cached through
     * toPartTracking; a missing one returns null, is not cached, and is read again the next time
     * it is asked for.
     */
    private PartTracking findPartTracking(int partTrackingID) throws SQLException
    {
        PartTracking tracking = partTrackings.get(Integer.valueOf(partTrackingID));
        if (tracking == null) {
            PartTrackingRecord record = PartTrackingManager.getInstance(getDBManager()).findByID(partTrackingID);
            if (record != null) {
                tracking = toPartTracking(record);
            }
        }
        return tracking;
    }

    // ----------------------------------------------------------- parts, units

    /**
     * The part with that ID, with its unit, default locations and trackings.
     */
    public Part getPart(int partID) throws SapiException
    {
        try {
            PartRecord record = PartManager.getInstance(getDBManager()).findByID(partID);
            if (record == null) {
                throw notFound("Part " + partID);
            }
            Part part = new Part();
            part.setID(record.getID());
            part.setNum(record.getNum());
            part.setDescription(record.getDescription());
            part.setTypeID(record.getTypeID());
            // A unit ID of 0 leaves the part without a unit; buildPickItem falls back to this
            // unit, so a pick item can then end up with none.
            if (record.getUomID() > 0) {
                part.setUOM(getUOM(record.getUomID()));
            }
            part.setWeight(record.getWeight());
            part.setWeightUOMID(record.getWeightUOMID());
            ArrayList<PartDefaultLocation> defaults = new ArrayList<PartDefaultLocation>();
            // Default location rows with location ID 0 are skipped; every other one must exist, or
            // getLocation's not-found error fails the whole part.
            for (DefaultLocationRecord dl : DefaultLocationManager.getInstance(getDBManager()).findByPartID(partID)) {
                if (dl.getLocationID() > 0) {
                    defaults.add(new PartDefaultLocation(getLocation(dl.getLocationID())));
                }
            }
            part.setDefaultLocations(defaults);
            // Reading the trackings here also fills partTrackings, so tracking rows that name them
            // decode without further reads.
            part.setPartTrackingList(getPartTrackingList(partID));
            return part;
        }
        catch (SQLException e) {
            throw failed("part " + partID, e);
        }
    }

    /**
     * The unit with that ID, with its conversions to other units.
     */
    public UOM getUOM(int uomID) throws SapiException
    {
        try {
            UOMRecord record = UOMManager.getInstance(getDBManager()).findByID(uomID);
            if (record == null) {
                throw notFound("Unit of measure " + uomID);
            }
            // Maps each target unit ID to the pair {multiply, factor} read from UOMConversion,
            // only for conversions from this unit; when two rows share a target, the later one
            // replaces the earlier.
            HashMap<Integer, BigDecimal[]> conversions = new HashMap<Integer, BigDecimal[]>();
            ResultSet rs = getDBManager().select("SELECT toUomID, multiply, factor FROM UOMConversion WHERE fromUomID = ?",
                    Integer.valueOf(uomID));
            try {
                while (rs.next()) {
                    conversions.put(Integer.valueOf(rs.getInt(1)), new BigDecimal[] { rs.getBigDecimal(2), rs.getBigDecimal(3) });
                }
            }
            finally {
                // The finally makes sure the statement is closed before a UOM is returned or a
                // SQLException is wrapped below.
                rs.getStatement().close();
            }
            return new UOM(record.getID(), record.getName(), record.getCode(), record.isIntegral(), conversions);
        }
        catch (SQLException e) {
            throw failed("unit of measure " + uomID, e);
        }
    }

    // -------------------------------------------------------------------- picks

    /**
     * The pick with that ID, with its items.
     */
    public Pick getPick(int pickID) throws SapiException
    {
        try {
            PickRecord record = PickManager.getInstance(getDBManager()).findByID(pickID);
            if (record == null) {
                throw notFound("Pick " + pickID);
            }
            // getPick by ID and by number share buildPick, so both return the same full object.
            return buildPick(record);
        }
        catch (SQLException e) {
            throw failed("pick " + pickID, e);
        }
    }

    /**
     * The pick with that number, with its items.
     */
    public Pick getPick(String pickNum) throws SapiException
    {
        try {
            PickRecord record = PickManager.getInstance(getDBManager()).findByNum(pickNum);
            if (record == null) {
                throw notFound("Pick " + pickNum);
            }
            return buildPick(record);
        }
        catch (SQLException e) {
            throw failed("pick " + pickNum, e);
        }
    }

    /**
     * The picks holding items of an order, in the order they were made.
     */
    public ArrayList<Pick> getPicks(int orderID, int orderTypeID) throws SapiException
    {
        try {
            ArrayList<Pick> picks = new ArrayList<Pick>();
            // Picks keep the order the manager returns; an order with no picks gives an empty
            // list, not an error.
            for (PickRecord record : PickManager.getInstance(getDBManager()).findByOrderIDAndOrderTypeID(orderID, orderTypeID)) {
                picks.add(buildPick(record));
            }
            return picks;
        }
        catch (SQLException e) {
            throw failed("the picks of order " + orderTypeID + "/" + orderID, e);
        }
    }

    /**
     * Copies the pick's columns and builds every item in full, so a pick with n items reads n
     * parts with their units, tags and trackings.
     */
    private Pick buildPick(PickRecord record) throws SapiException, SQLException
    {
        Pick pick = new Pick();
        pick.setPickID(record.getID());
        pick.setPickNum(record.getNum());
        pick.setTypeID(record.getTypeID());
        pick.setStatusID(record.getStatusID());
        pick.setPriorityID(record.getPriority());
        pick.setLocationGroupID(record.getLocationGroupID());
        pick.setDateScheduled(record.getDateScheduled());
        pick.setDateStarted(record.getDateStarted());
        pick.setDateFinished(record.getDateFinished());
        pick.setDateLastModified(record.getDateLastModified());
        ArrayList<PickItem> items = new ArrayList<PickItem>();
        for (PickItemRecord itemRecord : PickItemManager.getInstance(getDBManager()).findAllByPickID(record.getID())) {
            items.add(buildPickItem(itemRecord));
        }
        pick.setItemsList(items);
        return pick;
    }

    private PickItem buildPickItem(PickItemRecord record) throws SapiException, SQLException
    {
        PickItem item = new PickItem();
        item.setPickItemID(record.getID());
        item.setOrderID(record.getOrderID());
        item.setOrderItemID(record.getOrderItemID());
        item.setOrderTypeID(record.getOrderTypeID());
        // The part must exist: a missing one throws notFound and fails the whole pick, not just
        // this item.
        Part part = getPart(record.getPartID());
        item.setPart(part);
        // An item unit ID of 0 falls back to the part's own unit, which may itself be null.
        item.setUOM(record.getUOMID() > 0 ? getUOM(record.getUOMID()) : part.getUOM());
        item.setQty(record.getQty());
        // A status ID that getConst does not know leaves the status as the new PickItem had it,
        // rather than failing.
        PickItemStatusConst status = PickItemStatusConst.getConst(record.getStatusID());
        if (status != null) {
            item.setStatus(status);
        }
        for (PickItemTypeConst type : PickItemTypeConst.values()) {
            if (type.getId() == record.getTypeID()) {
                item.setPickItemType(type);
            }
        }
        // The item's tag and destination tag are built in full (location, work order, tracking),
        // while the source tag is kept only as its ID.
        item.setTag(findTag(record.getTagID()));
        item.setSourceTagID(record.getSrcTagID());
        item.setDestinationTag(findTag(record.getDestTagID()));
        if (record.getSrcLocationID() > 0) {
            item.setSourceLocation(getLocation(record.getSrcLocationID()));
            // an item with its source location set is picked from there
            ArrayList<Integer> locations = new ArrayList<Integer>();
            locations.add(Integer.valueOf(record.getSrcLocationID()));
            // The list holds just that one location; with no source location this method leaves
            // the available locations unset.
            item.setAvailablePickLocationIDs(locations);
        }
        item.setSlotNum(record.getSlotNum());
        // The part's trackings are passed, so every tracking of the part has an item, even when
        // the pick item stored nothing for it.
        item.setTracking(buildTracking(PickItemRecord.RECORD_TYPE, record.getID(), part.getPartTrackingList(), true));
        return item;
    }

    /**
     * The tag with that ID, or null when the ID is 0 or the tag is gone.
     */
    private Tag findTag(int tagID) throws SapiException, SQLException
    {
        // An ID of 0 or below means the item has no such tag, and the database is not read.
        if (tagID <= 0) {
            return null;
        }
        TagRecord record = TagManager.getInstance(getDBManager()).findByID(tagID);
        return record == null ? null : buildTag(record, true, true);
    }

    // ------------------------------------------------------ manufacture orders

    /**
     * The manufacture order with that ID, with its items and their BOMs.
     */
    public MO getMO(int moID) throws SapiException
    {
        try {
            MORecord record = MOManager.getInstance(getDBManager()).findByID(moID);
            if (record == null) {
                throw notFound("Manufacture order " + moID);
            }
            MO mo = new MO();
            mo.setID(record.getID());
            mo.setNum(record.getNum());
            mo.setDateCreated(record.getDateCreated());
            mo.setDateScheduled(record.getDateScheduled());
            mo.setRevision(record.getRevisionNum());
            for (MOStatusConst status : MOStatusConst.values()) {
                if (status.getId() == record.getStatusID()) {
                    mo.setStatus(status);
                }
            }
            mo.setQbClassID(record.getQbClassID());
            mo.setSOID(record.getSoID());
            mo.setTypeID(record.getTypeID());
            // Only the group ID is filled; the group's name stays empty, unlike getLocation, which
            // reads the group row.
            LocationGroup group = new LocationGroup();
            group.setLocationGroupID(record.getLocationGroupID());
            mo.setLocGroup(group);
            // Every item is read with its BOM and added to the MO's own item list, in the order
            // findAllByMOID returns.
            for (MOItemRecord itemRecord : MOItemManager.getInstance(getDBManager()).findAllByMOID(moID)) {
                mo.getItems().add(getMOItem(itemRecord, true));
            }
            return mo;
        }
        catch (SQLException e) {
            throw failed("manufacture order " + moID, e);
        }
    }

    /**
     * The MO item of a record, with its part and unit, and its BOM when asked.
     */
    public MOItem getMOItem(MOItemRecord record, boolean withBOM) throws SapiException
    {
        // Takes a record already read, so unlike the other getters there is no not-found case for
        // the item itself.
        try {
            MOItem item = new MOItem();
            item.setID(record.getID());
            item.setParentItemID(record.getParentID());
            item.setMOId(record.getMoID());
            // Part and unit are read only for IDs above 0, so an item without them has neither
            // set.
            if (record.getPartID() > 0) {
                item.setPart(getPart(record.getPartID()));
            }
            if (record.getUomID() > 0) {
                item.setUOM(getUOM(record.getUomID()));
            }
            item.setQtyToFulfill(record.getQtyToFulfill());
            item.setDateScheduled(record.getDateScheduled());
            item.setPriceAdjustment(record.getPriceAdjustment());
            item.setQbClassID(record.getQbClassID());
            item.setDescription(record.getDescription());
            // Type and status stay unset when no constant matches the stored ID; with several
            // matches the last one wins.
            for (BOMItemTypeConst type : BOMItemTypeConst.values()) {
                if (type.getId() == record.getTypeID()) {
                    item.setType(type);
                }
            }
            for (MOItemStatusConst status : MOItemStatusConst.values()) {
                if (status.getID() == record.getStatusID()) {
                    item.setStatus(status);
                }
            }
            // With withBOM false the BOM is never read; with it, a BOM ID that finds no row fails
            // the item with notFound.
            if (withBOM && record.getBomID() > 0) {
                BOMRecord bomRecord = BOMManager.getInstance(getDBManager()).findByID(record.getBomID());
                if (bomRecord == null) {
                    throw notFound("BOM " + record.getBomID());
                }
                BOM bom = new BOM();
                bom.setID(bomRecord.getID());
                bom.setNum(bomRecord.getNum());
                bom.setDescription(bomRecord.getDescription());
                bom.setNote(bomRecord.getNote());
                bom.setTypeID(bomRecord.getTypeID());
                // A null auto-create type leaves the BOM's auto-create type unset instead of
                // converting it.
                if (bomRecord.getAutoCreateType() != null) {
                    bom.setAutoCreateType(BOMAutoCreateTypeConst.valueOf(bomRecord.getAutoCreateType()));
                }
                item.setBom(bom);
            }
            return item;
        }
        catch (SQLException e) {
            throw failed("MO item " + record.getID(), e);
        }
    }

    // ------------------------------------------------ custom fields, tax rates

    /**
     * The custom fields defined for the table (a RECORD_TYPE), by sort order, without values.
     */
    public ArrayList<CustomField> getCustomFields(int tableID, boolean activeOnly) throws SapiException
    {
        try {
            ArrayList<CustomField> fields = new ArrayList<CustomField>();
            // activeOnly only adds the activeFlag filter. Ordering by ID after sortOrder keeps
            // fields with equal sort order in a fixed order. The values are always null here.
            ResultSet rs = getDBManager().select("SELECT ID, name, customFieldTypeID FROM CustomField WHERE tableID = ?"
                    + (activeOnly ? " AND activeFlag = 1" : "") + " ORDER BY sortOrder, ID", Integer.valueOf(tableID));
            try {
                while (rs.next()) {
                    fields.add(new CustomField(rs.getInt(1), rs.getString(2), rs.getInt(3), null));
                }
            }
            finally {
                rs.getStatement().close();
            }
            return fields;
        }
        catch (SQLException e) {
            throw failed("the custom fields of table " + tableID, e);
        }
    }

    /**
     * The custom fields defined for the object's table, by sort order, each with the object's
     * value (a date as yyyy-MM-dd; null where it has none).
     */
    public ArrayList<CustomField> getCustomFields(CustomFields object, boolean activeOnly) throws SapiException
    {
        try {
            ArrayList<CustomField> fields = new ArrayList<CustomField>();
            // The LEFT JOIN keeps every field defined for the table even where the object has no
            // value. The record ID sits in the join condition, not in WHERE, which is what keeps
            // those fields. Parameters bind in order: the object ID first, then the table ID.
            ResultSet rs = getDBManager().select("SELECT CustomField.ID, CustomField.name, CustomField.customFieldTypeID, a.info"
                    + " FROM CustomField LEFT JOIN CustomFieldView a ON CustomField.ID = a.cfID AND a.recordID = ?"
                    + " WHERE CustomField.tableID = ?" + (activeOnly ? " AND CustomField.activeFlag = 1" : "")
                    + " ORDER BY CustomField.sortOrder, CustomField.ID",
                    Integer.valueOf(object.getID()), Integer.valueOf(object.getTableID()));
            try {
                while (rs.next()) {
                    int typeID = rs.getInt(3);
                    String info = rs.getString(4);
                    // Only date fields longer than 10 characters are cut to their first 10;
                    // shorter values and other field types pass through as stored.
                    if (info != null && typeID == CustomFieldTypeConst.CFT_DATE.getId() && info.length() > 10) {
                        // the view gives a date as "yyyy-MM-dd kk:mm:ss.SSSS"
                        info = info.substring(0, 10);
                    }
                    fields.add(new CustomField(rs.getInt(1), rs.getString(2), typeID, info));
                }
            }
            finally {
                rs.getStatement().close();
            }
            return fields;
        }
        catch (SQLException e) {
            throw failed("the custom fields of record " + object.getTableID() + "/" + object.getID(), e);
        }
    }

    /**
     * The tax rate with that ID.
     */
    public TaxRate getTaxRate(int taxRateID) throws SapiException
    {
        try {
            TaxRateRecord record = TaxRateManager.getInstance(getDBManager()).findByID(taxRateID);
            if (record == null) {
                throw notFound("Tax rate " + taxRateID);
            }
            // The whole record goes to the TaxRate constructor, which decides which columns it
            // keeps.
            return new TaxRate(record);
        }
        catch (SQLException e) {
            throw failed("tax rate " + taxRateID, e);
        }
    }

    // ---------------------------------------------------------------- vendors

    /**
     * The cost rules of the vendor, in the order they were stored; none for a null ID.
     */
    public ArrayList<VendorCostRule> getVendorCostRules(Integer vendorID) throws SapiException
    {
        ArrayList<VendorCostRule> rules = new ArrayList<VendorCostRule>();
        // A null vendor returns the empty list without touching the database.
        if (vendorID == null) {
            return rules;
        }
        try {
            for (VendorCostRuleRecord record : VendorCostRuleManager.getInstance(getDBManager()).findAllByVendorID(vendorID.intValue())) {
                rules.add(new VendorCostRule(record));
            }
            return rules;
        }
        catch (SQLException e) {
            throw failed("the cost rules of vendor " + vendorID, e);
        }
    }

    // --------------------------------------------------------------- products

    /**
     * The items of the kit product, each with its options and their products; a failed read is an
     * ExceptionMainFree that names the kit item.
     */
    public ArrayList<KitItem> getKitItemList(int productID)
    {
        // No SapiException is declared: the kit managers take a CodeObjectConst, and product reads
        // go through InventoryManager, so failures arrive as ExceptionMainFree.
        ArrayList<KitItem> items = new ArrayList<KitItem>();
        KitOptionManager optionManager = KitOptionManager.getInstance(getDBManager());
        for (KitItemRecord record : KitItemManager.getInstance(getDBManager()).findAllByKitProduct(productID,
                KitTypeConst.KIT_ITEM, CodeObjectConst.KIT_ITEM)) {
            KitItem item = new KitItem();
            item.setItem(record);
            for (KitOptionRecord optionRecord : optionManager.findAllByKitItem(record.getID(), CodeObjectConst.KIT_ITEM)) {
                KitOption option = new KitOption();
                option.setItem(optionRecord);
                // Each option's product is read with activeOnly false, so inactive products still
                // appear, and a failure names KIT_ITEM.
                option.setProduct(getProductObject(optionRecord.getProductID(), CodeObjectConst.KIT_ITEM));
                item.addKitOption(option);
            }
            items.add(item);
        }
        return items;
    }

    /**
     * The products associated with the product as its substitutes; a failed read is an
     * ExceptionMainFree that names the product.
     */
    public ArrayList<AssociatedProduct> getAssociatedProductList(int productID)
    {
        ArrayList<AssociatedProduct> products = new ArrayList<AssociatedProduct>();
        for (KitItemRecord record : KitItemManager.getInstance(getDBManager()).findAllByKitProduct(productID,
                KitTypeConst.ALT_PRODUCT, CodeObjectConst.KIT_ITEM)) {
            // The substitute's product read names PRODUCT on failure, while the kit item lookup
            // above names KIT_ITEM.
            products.add(new AssociatedProduct(record.getID(), productID,
                    getProductObject(record.getProductID(), CodeObjectConst.PRODUCT)));
        }
        return products;
    }

    /**
     * The product with its unit; a missing product or a failed read is an ExceptionMainFree that
     * names the object being read.
     */
    private Product getProductObject(int productID, CodeObjectConst object)
    {
        // Builds a new InventoryManager for every product read and never filters out inactive
        // products.
        return sapi.createInventoryManager().getProduct(productID, false, object);
    }
}
