package com.peldatec.eve.modules;

import com.peldatec.common.ErrorCodes;
import com.peldatec.common.tables.location.LocationManager;
import com.peldatec.common.tables.location.LocationRecord;
import com.peldatec.common.tables.part.PartManager;
import com.peldatec.common.tables.part.PartRecord;
import com.peldatec.common.tables.pick.PickManager;
import com.peldatec.common.tables.pick.PickRecord;
import com.peldatec.common.tables.pickitem.PickItemManager;
import com.peldatec.common.tables.pickitem.PickItemRecord;
import com.peldatec.common.tables.po.POManager;
import com.peldatec.common.tables.po.PORecord;
import com.peldatec.common.tables.poitem.POItemManager;
import com.peldatec.common.tables.poitem.POItemRecord;
import com.peldatec.common.tables.so.SOManager;
import com.peldatec.common.tables.so.SORecord;
import com.peldatec.common.tables.soitem.SOItemManager;
import com.peldatec.common.tables.soitem.SOItemRecord;
import com.peldatec.common.tables.wo.WOManager;
import com.peldatec.common.tables.wo.WORecord;
import com.peldatec.common.tables.xo.XOManager;
import com.peldatec.common.tables.xo.XORecord;
import com.peldatec.common.tables.xoitem.XOItemManager;
import com.peldatec.common.tables.xoitem.XOItemRecord;
import com.peldatec.util.Quantity;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.pick.PickItemStatusConst;
import com.dortevia.sdk.constants.pick.PickItemTypeConst;
import com.dortevia.sdk.constants.pick.PickModuleConsts;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

public class PickModule extends EVEModule implements ErrorCodes, PickModuleConsts {

    private LocationManager locationManager = null;
    private PickItemManager pickItemManager = null;
    private PickManager pickManager = null;
    private POManager poManager = null;
    private POItemManager poItemManager = null;
    private SOManager soManager = null;
    private SOItemManager soItemManager = null;
    private WOManager woManager = null;
    private XOManager toManager = null;
    private XOItemManager toItemManager = null;
    private PartManager partManager = null;
    private OrderHistoryModule orderHistoryModule = null;

    /**
     * getNewPickNumber saves the record, so the ID returned here is read after that save. Status
     * 10 matches what updatePickStatus assigns when no item has started or been committed.
     */
    public int createNewPick(int orderTypeID, int orderID, Date scheduled, int pickType, int locationGroupID)
            throws SQLException {
        PickRecord pickRec = pickManager.getNewRecord();
        pickRec.setDefaultValues();
        pickRec.setDateCreated(Calendar.getInstance().getTime());
        pickRec.setDateScheduled(scheduled);
        pickRec.setPriority(30);
        pickRec.setUserID(getUserID());
        pickRec.setTypeID(pickType);
        pickRec.setStatusID(10);
        pickRec.setLocationGroupID(locationGroupID);

        getNewPickNumber(pickRec, orderID, orderTypeID);

        return pickRec.getID();
    }

    public int createNewPickItem(int pickID, int orderTypeID, int orderID, int itemID, int partID, int destTagID,
            Quantity qty, int uomID, PickItemTypeConst type) throws SQLException {
        PickItemRecord pickItemRec = pickItemManager.getNewRecord();
        pickItemRec.setDefaultValues();
        pickItemRec.setDestTagID(destTagID);
        pickItemRec.setOrderID(orderID);
        pickItemRec.setOrderItemID(itemID);
        pickItemRec.setOrderTypeID(orderTypeID);
        pickItemRec.setPartID(partID);
        pickItemRec.setPickID(pickID);
        pickItemRec.setSlotNum(1); // Set slot number to 1 by default
        // BTO items start as SHORT, and all other types start as ENTERED.
        if (type == PickItemTypeConst.BTO) {
            pickItemRec.setStatusID(PickItemStatusConst.SHORT.getId());
        } else {
            pickItemRec.setStatusID(PickItemStatusConst.ENTERED.getId());
        }
        pickItemRec.setTagID(0);
        pickItemRec.setTypeID(type.getId());

        PartRecord partRecord = partManager.findByID(partID);
        // Convert the qty to the part's UOM if the part is picked in its own UOM.
        if (partRecord.isPickInUOMofPart()) {
            pickItemRec.setUOMID(partRecord.getUomID());
            // The quantity is converted from uomID to the part's UOM and stored with that UOM.
            qty = UOMModule.convertQty(qty, uomID, partRecord.getUomID());
            pickItemRec.setQty(qty);
        } else {
            pickItemRec.setUOMID(uomID);
            pickItemRec.setQty(qty);
        }
        // Only inventory and non-inventory parts keep the requested type. Any other part type is
        // overridden to NONE after the type was set above.
        if (partRecord.getTypeID() != PartTypeConst.INVENTORY.getId()
                && partRecord.getTypeID() != PartTypeConst.NON_INVENTORY.getId()) {
            pickItemRec.setTypeID(PickItemTypeConst.NONE.getId());
        }

        save(pickItemRec);

        return (pickItemRec.getID());
    }

    /**
     * Acts only when exactly one pick exists for the order. That pick takes the bare prefixed
     * order number, dropping any "-NN" suffix, or "G" plus its ID for an unknown order type.
     */
    public void correctPickNumber(PickRecord pickRecord, int orderID, int orderTypeID) throws SQLException {
        // If there is only one pick for this order number: Rename to original order number
        Collection<PickRecord> c = pickManager.findByOrderIDAndOrderTypeID(orderID, orderTypeID);
        if (c.size() == 1) {
            switch (orderTypeID) {
                case 10:
                    PORecord poRecord = poManager.findByID(orderID);
                    pickRecord.setNum("P" + poRecord.getNum());
                    break;
                case 20:
                    SORecord soRecord = soManager.findByID(orderID);
                    pickRecord.setNum("S" + soRecord.getNum());
                    break;
                case 30:
                    WORecord woRecord = woManager.findByID(orderID);
                    pickRecord.setNum("W" + woRecord.getNum());
                    break;
                case 40:
                    XORecord toRecord = toManager.findByID(orderID);
                    pickRecord.setNum("T" + toRecord.getNum());
                    break;
                default:
                    pickRecord.setNum("G" + pickRecord.getID());
                    break;
            }
            save(pickRecord);
        }
    }

    /**
     * Examples: "S100" gives "S100-01", "S100-04" gives "S100-05", "S100-09" gives "S100-10", and
     * "S100-99" gives "S100-100". The two characters after the last dash must parse as an integer,
     * or parseInt throws NumberFormatException. An order number such as "S12-AB" is read as
     * suffixed and throws.
     */
    public String incrementPickNumber(String pickNum) {
        // Without a "-NN" suffix, append "-01".
        // If pickNum already in -01 format, increment the number:
        // P12345-04 >> P12345-05
        int lastIndex = pickNum.lastIndexOf('-');
        // Ends with "-" and 2 characters
        if (lastIndex == pickNum.length() - 3 && lastIndex != -1) {
            String endChars = pickNum.substring(lastIndex + 1);
            int endNumbers = Integer.parseInt(endChars);
            if (endNumbers < 9) {
                pickNum = pickNum.substring(0, lastIndex) + "-0" + (endNumbers + 1);
            } else {
                pickNum = pickNum.substring(0, lastIndex) + "-" + (endNumbers + 1);
            }
        } else {
            pickNum = pickNum + "-01";
        }
        return pickNum;
    }

    /**
     * Each order type has its own prefix: 10 is P, 20 is S, 30 is W and 40 is T, each followed by
     * that order's number. Any other type gets "G" plus the pick ID. The highest-numbered existing
     * pick of the order is then found and incremented. The record is saved only if no other pick
     * already holds the resulting number.
     */
    public void getNewPickNumber(PickRecord pickRecord, int orderID, int orderTypeID) throws SQLException {
        // Base the pick number on the order number, suffixed when other picks of the order exist
        String orderNumber = "";
        switch (orderTypeID) {
            case 10:
                PORecord poRecord = poManager.findByID(orderID);
                orderNumber = "P" + poRecord.getNum();
                break;
            case 20:
                SORecord soRecord = soManager.findByID(orderID);
                orderNumber = "S" + soRecord.getNum();
                break;
            case 30:
                WORecord woRecord = woManager.findByID(orderID);
                orderNumber = "W" + woRecord.getNum();
                break;
            case 40:
                XORecord toRecord = toManager.findByID(orderID);
                orderNumber = "T" + toRecord.getNum();
                break;
            default:
                orderNumber = "G" + pickRecord.getID();
                break;
        }

        pickRecord.setNum(orderNumber);
        Collection<PickRecord> c = pickManager.findByOrderIDAndOrderTypeID(orderID, orderTypeID);
        if (c.size() > 0) {
            String tempPickRec = "";
            String oldNumber2 = "";

            for (PickRecord element : c) {
                tempPickRec = element.getNum();
                // "G" picks and this record itself are skipped, so renumbering a pick never
                // competes with its own current number.
                if (!tempPickRec.startsWith("G") && element.getID() != pickRecord.getID()) {
                    // The first existing pick carrying the bare order number counts as "-01". A
                    // single existing "S100" therefore makes the new pick "S100-02".
                    if (oldNumber2.length() < 1 && orderNumber.equals(tempPickRec)) {
                        oldNumber2 = tempPickRec + "-01";
                    } else if (oldNumber2.length() < 1) {
                        oldNumber2 = tempPickRec;
                    } else if (tempPickRec.length() >= oldNumber2.length()) {
                        int lastIndex = tempPickRec.lastIndexOf('-');
                        if (lastIndex == tempPickRec.length() - 3) {
                            int lastIndex2 = oldNumber2.lastIndexOf('-');
                            if (oldNumber2.length() > 2 && lastIndex2 == oldNumber2.length() - 3) {
                                String endChars = tempPickRec.substring(lastIndex + 1);
                                int endNumbers = Integer.parseInt(endChars);
                                String endChars2 = oldNumber2.substring(lastIndex2 + 1);
                                int endNumbers2 = Integer.parseInt(endChars2);
                                if (endNumbers2 < endNumbers) {
                                    oldNumber2 = tempPickRec;
                                }
                            } else {
                                oldNumber2 = tempPickRec;
                            }
                        } else {
                            oldNumber2 = tempPickRec + "-01";
                        }
                    }
                }
            }
            if (oldNumber2.length() > 0) {
                pickRecord.setNum(incrementPickNumber(oldNumber2));
            }
        }
        // If any other pick already holds the number, DB_DUPLICATE is raised and nothing is saved.
        PickRecord pickRecordDupe = pickManager.findByNum(pickRecord.getNum());
        if (pickRecordDupe != null && pickRecordDupe.getID() != pickRecord.getID()) {
            throw new ExceptionMainFree(CodeObjectConst.PICK, CodeErrorConst.DB_DUPLICATE,
                    new Object[] { pickRecord.getNum() });
        } else {
            save(pickRecord);
            if (pickRecord.getID() < 1) {
                orderHistoryModule.createOrderHistory(orderTypeID, orderID, MessageFormat.format("Pick ({0}) Created",
                        new Object[] { pickRecord.getNum() }), PickRecord.RECORD_TYPE, pickRecord.getID());
            }
        }
    }

    /**
     * Renumbers a pick from the orders its items belong to. A pick with no items is deleted. Items
     * from one order hand off to correctPickNumber, and items from several orders give "G" plus
     * the pick ID. orderCount counts distinct orderID values only, and the MAX'd orderID and
     * orderTypeID identify the order only when that count is 1.
     */
    public void getNewPickNumber(PickRecord pickRecord) throws SQLException {
        // Renumber the pick by how many orders its items belong to; delete it if it has none
        String sql = "SELECT {2} AS pickID, COUNT(DISTINCT {4}) " + "AS orderCount, MAX({4}) AS orderID, "
                + "MAX({5}) AS orderTypeID " + "FROM {0} " + "INNER JOIN {1} ON ({2} = {3}) " + "WHERE ({2} = {6}) "
                + "GROUP BY {2}";
        // Integer.toString keeps the pick ID free of the grouping separators MessageFormat puts
        // into numbers. For example, 1234 would be formatted as "1,234" and break the WHERE
        // clause.
        Object[] sts = new Object[] { "Pick", "PickItem", "Pick.ID", "PickItem.pickID", "PickItem.orderID",
                "PickItem.orderTypeID", Integer.toString(pickRecord.getID()) };
        ResultSet rs = getDBManager().select(MessageFormat.format(sql, sts));
        if (rs.next()) {
            int pickID = rs.getInt("pickID");
            int orderCount = rs.getInt("orderCount");
            int orderID = rs.getInt("orderID");
            int orderTypeID = rs.getInt("orderTypeID");
            if (orderCount == 0) {
                delete(pickRecord);
            } else {
                if (orderCount == 1) {
                    correctPickNumber(pickRecord, orderID, orderTypeID);
                } else {
                    pickRecord.setNum("G" + pickID);
                    save(pickRecord);
                }
            }
        } else {
            // The inner join returns no row when the pick has no items, so an empty pick is
            // deleted here rather than through orderCount == 0.
            delete(pickRecord);
        }
        rs.close();
    }

    public void cleanUpPicks() throws SQLException {
        // Unless pick history is kept, delete the pick items of fulfilled orders.
        if (!Boolean.parseBoolean(System.getProperty("KeepPickHistory", "true"))) {
            ArrayList<PickItemRecord> pickItemRecords = pickItemManager.findAllByOrderFulfilled();
            for (PickItemRecord pickItemRecord : pickItemRecords) {
                delete(pickItemRecord);
            }
        }
        // Delete all the picks with 0 pick items
        Collection<PickRecord> picks = pickManager.findEmptyPicks();
        for (PickRecord pickRecord : picks) {
            delete(pickRecord);
        }
    }

    public void updatePicks(ArrayList<Integer> picksEdited) {
        for (Integer pickID : picksEdited) {
            try {
                PickRecord pickRecord = pickManager.findByID(pickID);
                if (pickRecord != null && pickRecord.getID() > 0) {
                    pickRecord.setDateLastModified(Calendar.getInstance().getTime());
                    updatePickStatus(pickRecord);
                    save(pickRecord);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    public void updatePicksStatus(ArrayList<Integer> picksEdited) {
        for (Integer pickID : picksEdited) {
            updatePickStatus(pickID.intValue());
        }
    }

    public void updatePickStatus(int pickID) {
        try {
            PickRecord pickRecord = pickManager.findByID(pickID);
            updatePickStatus(pickRecord);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rolls item statuses up into the pick status and saves the pick. Null records and IDs below 1
     * are ignored.
     */
    public void updatePickStatus(PickRecord pickRecord) throws SQLException {
        if (pickRecord != null && pickRecord.getID() > 0) {
            pickRecord.setDateLastModified(Calendar.getInstance().getTime());

            boolean notFinished = false;
            int greatestStatus = 10;
            ArrayList<PickItemRecord> pickItemRecords = pickItemManager.findAllByPickID(pickRecord.getID());
            for (PickItemRecord pickItemRec : pickItemRecords) {
                PartRecord partRecord = partManager.findByID(pickItemRec.getPartID());
                // A non-inventory part keeps a pick already at 20 from dropping below 20. This is
                // checked for finished items as well.
                if (partRecord != null && partRecord.getTypeID() == PartTypeConst.NON_INVENTORY.getId()
                        && greatestStatus < 20 && pickRecord.getStatusID() == 20) {
                    greatestStatus = 20;
                }
                if (pickItemRec.getStatusID() != PickItemStatusConst.FINISHED.getId()) {
                    notFinished = true;
                    if (greatestStatus < pickItemRec.getStatusID()) {
                        greatestStatus = pickItemRec.getStatusID();
                    }
                }
            }
            // If no item is unfinished, the pick becomes 40. This includes a pick with no items at
            // all.
            if (!notFinished) {
                pickRecord.setStatusID(40);
            } else {
                // Only the highest status among unfinished items counts. COMMITTED maps to 30,
                // STARTED maps to 20, and anything else maps to 10.
                switch (PickItemStatusConst.getConst(greatestStatus)) {
                    case COMMITTED:
                        pickRecord.setStatusID(30);
                        break;
                    case STARTED:
                        pickRecord.setStatusID(20);
                        break;
                    default:
                        pickRecord.setStatusID(10);
                        break;
                }
            }
            // Start and finish dates are set once and are not cleared when the status later drops.
            if (pickRecord.getStatusID() >= 20 && pickRecord.getDateStarted() == null) {
                pickRecord.setDateStarted(Calendar.getInstance().getTime());
            }
            if (pickRecord.getStatusID() >= 40 && pickRecord.getDateFinished() == null) {
                pickRecord.setDateFinished(Calendar.getInstance().getTime());
            }
            save(pickRecord);
        }
    }

    /**
     * Splits one pick into new picks, grouping its items by the selected attributes. The old pick
     * is deleted, and the new picks take its status and are renumbered.
     */
    public void ungroupPick(int oldPickID, boolean newOrder, boolean newDate, boolean newLocationGroup,
            boolean newLocationType, boolean newOrderItem, boolean newItemStatus) throws Exception {
        HashMap<String, Integer> pickHash = new HashMap<>();
        ArrayList<Integer> pickIDs = new ArrayList<>();
        ArrayList<Integer> finishablePickIDs = new ArrayList<>();
        SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy");
        PickRecord mainPick = pickManager.findByID(oldPickID);
        ArrayList<PickItemRecord> pickItems = pickItemManager.findAllByPickID(oldPickID);
        // With no items, the old pick is deleted if it exists and no pick is created.
        if (pickItems.isEmpty()) {
            if (mainPick != null) {
                delete(mainPick);
            }
            return;
        }
        for (PickItemRecord pickItemRecord : pickItems) {
            int pickID;
            // newOrderItem overrides the other flags, so every pick item gets a new pick of its
            // own.
            if (newOrderItem) {
                // One new pick per order item
                switch (pickItemRecord.getOrderTypeID()) {
                    case 10: {
                        POItemRecord poItemRecord = poItemManager.findByID(pickItemRecord.getOrderItemID());
                        pickID = createNewPick(pickItemRecord.getOrderTypeID(), pickItemRecord.getOrderID(),
                                poItemRecord.getDateScheduledFulfillment(), mainPick.getTypeID(),
                                mainPick.getLocationGroupID());
                        break;
                    }
                    case 20: {
                        SOItemRecord soItemRecord = soItemManager.findByID(pickItemRecord.getOrderItemID());
                        pickID = createNewPick(pickItemRecord.getOrderTypeID(), pickItemRecord.getOrderID(),
                                soItemRecord.getDateScheduledFulfillment(), mainPick.getTypeID(),
                                mainPick.getLocationGroupID());
                        break;
                    }
                    case 30:
                        pickID = createNewPick(pickItemRecord.getOrderTypeID(), pickItemRecord.getOrderID(),
                                mainPick.getTypeID());
                        break;
                    case 40: {
                        XOItemRecord toItemRecord = toItemManager.findByID(pickItemRecord.getOrderItemID());
                        pickID = createNewPick(pickItemRecord.getOrderTypeID(), pickItemRecord.getOrderID(),
                                toItemRecord.getDateScheduledFulfillment(), mainPick.getTypeID(),
                                mainPick.getLocationGroupID());
                        break;
                    }
                    default:
                        pickID = createNewPick(pickItemRecord.getOrderTypeID(), pickItemRecord.getOrderID(),
                                mainPick.getTypeID());
                        break;
                }
            } else {
                // Items with the same key of the selected attributes share one new pick
                Date dateScheduled = null;
                // The key joins the selected attributes with ":". With no flags set the key is
                // empty, so all items move into one new pick.
                StringBuilder record = new StringBuilder();
                if (newOrder) {
                    record.append(pickItemRecord.getOrderID()).append(":");
                }
                if (newDate) {
                    switch (pickItemRecord.getOrderTypeID()) {
                        case 10: {
                            POItemRecord poItemRecord = poItemManager.findByID(pickItemRecord.getOrderItemID());
                            dateScheduled = poItemRecord.getDateScheduledFulfillment();
                            break;
                        }
                        case 20: {
                            SOItemRecord soItemRecord = soItemManager.findByID(pickItemRecord.getOrderItemID());
                            dateScheduled = soItemRecord.getDateScheduledFulfillment();
                            break;
                        }
                        case 30:
                            dateScheduled = null;
                            break;
                        case 40: {
                            XOItemRecord toItemRecord = toItemManager.findByID(pickItemRecord.getOrderItemID());
                            dateScheduled = toItemRecord.getDateScheduledFulfillment();
                            break;
                        }
                        default:
                            dateScheduled = null;
                            break;
                    }
                    if (dateScheduled != null) {
                        record.append(df.format(dateScheduled)).append(":");
                    } else {
                        // "ds1" stands in for a missing date, so undated items share a key.
                        record.append("ds1").append(":");
                    }
                }
                // Items without a tag add no location segments, so they can share a key with one
                // another.
                if ((newLocationGroup || newLocationType) && pickItemRecord.getTagID() > 0) {
                    LocationRecord locRec = locationManager.findByTagID(pickItemRecord.getTagID());
                    if (newLocationGroup) {
                        record.append(locRec.getLocationGroupID()).append(":");
                    }
                    if (newLocationType) {
                        record.append(locRec.getTypeID()).append(":");
                    }
                }
                if (newItemStatus) {
                    record.append(pickItemRecord.getStatusID()).append(":");
                }
                if (pickHash.containsKey(record.toString())) {
                    pickID = pickHash.get(record.toString()).intValue();
                } else {
                    // A new pick takes the order and date of the first item with this key. A pick
                    // that ends up holding several orders is renamed to "G" by getNewPickNumber
                    // below.
                    if (dateScheduled == null) {
                        pickID = createNewPick(pickItemRecord.getOrderTypeID(), pickItemRecord.getOrderID(),
                                mainPick.getTypeID());
                    } else {
                        pickID = createNewPick(pickItemRecord.getOrderTypeID(), pickItemRecord.getOrderID(),
                                dateScheduled, mainPick.getTypeID(), mainPick.getLocationGroupID());
                    }
                    pickHash.put(record.toString(), pickID);
                }
            }
            if (pickItemRecord.getStatusID() == PickItemStatusConst.FINISHED.getId()
                    && !finishablePickIDs.contains(pickID)) {
                finishablePickIDs.add(Integer.valueOf(pickID));
            }
            pickItemRecord.setPickID(pickID);
            save(pickItemRecord);
            if (!pickIDs.contains(pickID)) {
                pickIDs.add(Integer.valueOf(pickID));
            }
        }
        // The status is read before the delete so the new picks can inherit it.
        int mainStatus = mainPick.getStatusID();
        // The main pick is deleted before renumbering so it no longer counts among the order's
        // picks. correctPickNumber renames a pick only when it is the order's single pick.
        delete(mainPick);
        for (Integer i : pickIDs) {
            PickRecord pickRec = pickManager.findByID(i);
            getNewPickNumber(pickRec);
            // Every new pick inherits the old status, which is replaced only by 40 below.
            pickRec.setStatusID(mainStatus);
            // Picks that received a finished item become 40 once none of their items remain
            // unfulfilled.
            if (finishablePickIDs.contains(pickRec.getID())) {
                Collection<PickItemRecord> openPicks = pickItemManager.findAllNoneFulfilledByPickID(pickRec.getID());
                if (openPicks.size() == 0) {
                    pickRec.setStatusID(40);
                    pickRec.setDateFinished(Calendar.getInstance().getTime());
                    pickRec.setUserID(getUserID());
                }
            }
            save(pickRec);
        }
    }

}
