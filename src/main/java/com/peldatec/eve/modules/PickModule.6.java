package com.peldatec.eve.modules;

import com.peldatec.common.ErrorCodes;
import com.peldatec.common.tables.bom.BOMManager;
import com.peldatec.common.tables.moitem.MOItemManager;
import com.peldatec.common.tables.moitem.MOItemRecord;
import com.peldatec.common.tables.pick.PickManager;
import com.peldatec.common.tables.pick.PickRecord;
import com.peldatec.common.tables.pickitem.PickItemManager;
import com.peldatec.common.tables.pickitem.PickItemRecord;
import com.peldatec.common.tables.poitem.POItemManager;
import com.peldatec.common.tables.poitem.POItemRecord;
import com.peldatec.common.tables.soitem.SOItemManager;
import com.peldatec.common.tables.soitem.SOItemRecord;
import com.peldatec.common.tables.wo.WOManager;
import com.peldatec.common.tables.xoitem.XOItemManager;
import com.peldatec.common.tables.xoitem.XOItemRecord;
import com.peldatec.fb.pick.Pick;
import com.peldatec.util.FbiMsgUtil;
import com.peldatec.util.Quantity;
import com.dortevia.fbo.Tag;
import com.dortevia.fbo.UOM;
import com.dortevia.fbo.picking.PickItem;
import com.dortevia.sapi.ObjectManager;
import com.dortevia.sapi.SapiException;
import com.dortevia.sdk.constants.POItemStatusConst;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.SOItemStatusConst;
import com.dortevia.sdk.constants.pick.PickModuleConsts;
import com.dortevia.sdk.constants.to.TOItemStatusConst;
import com.dortevia.sdk.constants.wo.MOItemStatusConst;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

/**
 * Picks are grouped, voided and moved here, and the PO, SO, MO and TO item statuses they touch are
 * kept in step. Order type IDs used throughout are 10 PO, 20 SO, 30 MO and 40 TO.
 */
public class PickModule extends EVEModule implements ErrorCodes, PickModuleConsts {

    private Pick pick = null;

    private PickItemManager pickItemManager = null;
    private PickManager pickManager = null;
    private POItemManager poItemManager = null;
    private SOItemManager soItemManager = null;
    private MOItemManager moItemManager = null;
    private WOManager woManager = null;
    private XOItemManager toItemManager = null;
    private InventoryModule inventoryModule = null;
    private POModule poModule = null;
    private SOModule soModule = null;
    private TOModule toModule = null;
    private ShipModule shipModule = null;

    /**
     * Moves a picked inventory item's stock onto destTag and records the resulting tag on itemRec.
     * Parts that are not inventory are left untouched, and so is itemRec.
     */
    private void movePickItems(PickItem item, Quantity qty, Tag tag, Tag destTag, ObjectManager objectManager,
                               PickRecord pickRec, PickItemRecord itemRec, boolean recommitInventory) throws Exception {
        UOM uomPart = item.getPart().getUOM();
        UOM uomItem = item.getUOM();
        // The moved quantity always comes from the item, not from the qty argument. It is
        // expressed in the part's UOM when the item's UOM differs.
        qty = item.getQty();
        if (uomPart.getUOMID() != uomItem.getUOMID()) {
            // If the conversion gives 2.4 and the part's UOM is integral, the quantity becomes 3,
            // so a fraction is never left behind.
            qty = UOMModule.convertQtyTo(uomItem, qty, uomPart.getUOMID());
            // Make sure we round-up if UOM IS integral but qty is not.
            if (uomPart.isIntegral() && ! qty.isIntegral())
                qty = qty.roundUp();
        }

        int resultLocID;

        // Only inventory parts are moved
        if (item.getPart().getType() == PartTypeConst.INVENTORY) {

            // Check that the tag belongs to the part
            if ((tag != null) && (tag.getPartID() != item.getPart().getID())) {
                Object[] args = new Object[2];
                args[0] = tag.getNum();
                args[1] = item.getPart().getNum();

                throw new SapiException(5107, FbiMsgUtil.formatMessage(5107, args));
            }

            // Do the yield
            if ((itemRec.getOrderTypeID() == 40) && (item.getTag().getNum() == item.getDestinationTag().getNum())) {
                // Source and destination tag match on a TO item, so transfer the full tag.
                if (tag == null) {
                    tag = objectManager.getTag(item.getTag().getTagID(), false, true);
                }
                resultLocID = inventoryModule.transfer(tag, destTag.getLocationID(), pickRec.getUserID(), pickRec.getNum());
            } else {
                // Tag numbers of zero or less are not real tags, so the source is reloaded from
                // the item rather than taken from the tag argument.
                if (destTag.getNum() > 0) {
                    if (tag == null) {
                        tag = objectManager.getTag(item.getTag().getTagID(), false, true);
                    }
                    resultLocID = inventoryModule.yieldCommittedToNewTag(tag, destTag, qty, pickRec.getUserID(), pickRec.getNum(),
                            PickItemRecord.RECORD_TYPE, item.getPickItemID(), item.getTracking(), true, recommitInventory, false, objectManager);
                } else {
                    // If destTag is not a valid tag number, yield from the item's own tag
                    Tag srcTag = objectManager.getTag(item.getTag().getTagID(), false, true);
                    resultLocID = inventoryModule.yieldCommittedToNewTag(srcTag, destTag, qty, pickRec.getUserID(), pickRec.getNum(),
                            PickItemRecord.RECORD_TYPE, item.getPickItemID(), item.getTracking(), true, recommitInventory, false, objectManager);
                }
            }

            // Update the pick item result tag
            Tag currentTag = objectManager.getTag(resultLocID);
            if ((currentTag.getLocationID() == destTag.getLocationID()) && (item.getSourceTagID() > 0)) {
                itemRec.setTagID(resultLocID);
            }
            // The pick item always ends up pointing at the tag returned by the transfer or yield.
            itemRec.setTagID(resultLocID);
        }
    }

    /**
     * Merges the listed picks into the first one, then deletes the others. Returns the surviving
     * pick's ID, or 0 for an empty list. Every pick must share one status and one type, and none
     * may be above status 20.
     */
    public int groupPicks(ArrayList<Integer> pickIDs) throws Exception {
        PickRecord mainPick = null;
        Integer statusID = 0;
        Integer typeID = 0;
        int i = 0;
        ArrayList<String> orderList = new ArrayList<String>();

        // Iterate each pick
        for (Integer pickID : pickIDs) {
            i++;

            PickRecord pickRecord = pickManager.findByID(pickID);

            // Validate pick status
            if (pickRecord.getStatusID() > 20) {
                throw new Exception("Pick Status must NOT be Committed or Finished.");
            }

            // Verify pick information while grouping...
            if (mainPick == null) {
                mainPick = pickRecord;
                // The surviving pick is stamped as created now and takes the strongest values of
                // the group: highest priority, earliest scheduled date, earliest non-null start
                // date.
                mainPick.setDateCreated(Calendar.getInstance().getTime());
                statusID = mainPick.getStatusID();
                typeID = mainPick.getTypeID();
            } else {
                // Validate pick status is same
                if (statusID != pickRecord.getStatusID()) {
                    throw new Exception("Picks do not have the same Status.");
                }

                // Validate pick type is same
                if (typeID != pickRecord.getTypeID()) {
                    throw new Exception("Picks do not have the same Type.");
                }

                if (pickRecord.getPriority() > mainPick.getPriority()) {
                    mainPick.setPriority(pickRecord.getPriority());
                }

                if (pickRecord.getDateScheduled().before(mainPick.getDateScheduled())) {
                    mainPick.setDateScheduled(pickRecord.getDateScheduled());
                }

                if (pickRecord.getDateStarted() != null) {
                    if (mainPick.getDateStarted() == null) {
                        mainPick.setDateStarted(pickRecord.getDateStarted());
                    } else if (pickRecord.getDateStarted().before(mainPick.getDateStarted())) {
                        mainPick.setDateStarted(pickRecord.getDateStarted());
                    }
                }

                ArrayList<PickItemRecord> pickItemRecs = pickItemManager.findAllByPickID(pickRecord.getID());
                for (PickItemRecord pickItemRecord : pickItemRecs) {
                    pickItemRecord.setPickID(mainPick.getID());
                    // The slot is the 1-based position of the source pick in pickIDs, so items
                    // from the third pick get slot 3. The first pick's own items keep their slots.
                    pickItemRecord.setSlotNum(i);

                    save(pickItemRecord);

                    String orderStr = pickItemRecord.getOrderTypeID() + ":" + pickItemRecord.getOrderID();
                    if (!orderList.contains(orderStr)) {
                        orderList.add(orderStr);
                    }
                }

                // A pick is deleted only after all its items have been re-pointed, so no item is
                // left referring to a missing pick.
                delete(pickRecord);
            }
        }

        if (mainPick != null) {
            getNewPickNumber(mainPick);
            return mainPick.getID();
        }

        return 0;
    }

    /**
     * Packs picks into groups of at most maxOrders distinct orders, then merges each group. Only
     * picks with the same type and status share a group. Returns the ID from the last merge, and
     * which group that is follows HashMap order.
     */
    public int groupPicks(ArrayList<Integer> pickIDs, Integer maxOrders) throws Exception {
        StringBuilder idList = new StringBuilder();

        for (Integer pickID : pickIDs) {
            idList.append(pickID).append(",");
        }
        // The trailing 0 keeps the IN list valid for an empty list and absorbs the last comma: [5,
        // 9] becomes "5,9,0".
        idList.append("0");

        // Rows come back by scheduled date, then priority, which sets the order picks are packed
        // in.
        String sql = "SELECT {1} AS pickID, {6} AS typeID, {7} AS statusID, (SELECT COUNT(DISTINCT {3}) FROM {2} WHERE ({4} = {1})) AS orderNum FROM {0} "
                + "WHERE ({1} IN ({5})) ORDER BY {8}, {9}";
        Object[] sts = {"Pick", "Pick.ID", "PickItem", "PickItem.orderID", "PickItem.pickID", idList.toString(), "Pick.typeID", "Pick.statusID",
                "Pick.dateScheduled", "Pick.priority"};

        ResultSet rs = getDBManager().select(MessageFormat.format(sql, sts));

        HashMap<String, ArrayList<Object[]>> groups = new HashMap<String, ArrayList<Object[]>>();

        while (rs.next()) {
            int pickID = rs.getInt("pickID");
            int orderCount = rs.getInt("orderNum");
            int typeID = rs.getInt("typeID");
            int statusID = rs.getInt("statusID");

            if (groups.containsKey(typeID + ":" + statusID)) {
                ArrayList<Object[]> picks = groups.get(typeID + ":" + statusID);

                boolean foundFit = false;
                for (Object[] o : picks) {
                    int totalCount = (Integer) o[1];

                    // First fit. With maxOrders 5 and order counts 3, 2, 4, the groups are [3+2]
                    // and [4]. A pick whose own count is over maxOrders still gets a group of its
                    // own.
                    if ((totalCount + orderCount) <= maxOrders) {
                        foundFit = true;
                        ArrayList<Integer> tempIDs = (ArrayList<Integer>) o[0];
                        tempIDs.add(pickID);
                        totalCount += orderCount;
                        // Removing from the list being looped over is only allowed because the
                        // loop breaks right after. The updated group moves to the end of the list.
                        picks.remove(o);
                        picks.add(new Object[]{tempIDs, totalCount});

                        break;
                    }
                }

                if (!foundFit) {
                    ArrayList<Integer> tempIDs = new ArrayList<Integer>();
                    tempIDs.add(pickID);
                    picks.add(new Object[]{tempIDs, orderCount});
                }

                groups.put(typeID + ":" + statusID, picks);
            } else {
                ArrayList<Object[]> picks = new ArrayList<Object[]>();
                ArrayList<Integer> tempIDs = new ArrayList<Integer>();

                tempIDs.add(pickID);
                picks.add(new Object[]{tempIDs, orderCount});
                groups.put(typeID + ":" + statusID, picks);
            }
        }

        rs.close();

        int rtnInt = 0;

        // Iterate each group
        for (ArrayList<Object[]> firstList : groups.values()) {
            // Iterate each pick
            for (Object[] o : firstList) {
                ArrayList<Integer> tempIDs = (ArrayList<Integer>) o[0];
                // A single-pick group is still merged, so it also gets a new pick number.
                rtnInt = groupPicks(tempIDs);
            }
        }

        return rtnInt;
    }

    /**
     * Picks scheduled within the given dates are collected and grouped. Style 0 takes only picks
     * holding one order item whose order has no other pick. Style 1 takes every pick in range. Any
     * other style returns 0 without grouping.
     */
    public int groupPicks(Date fromDate, Date toDate, int groupStyle, int maxOrders) throws Exception {
        SelectHelper sql = new SelectHelper(getDBManager(), "Pick");
        ArrayList<Integer> pickIDs = new ArrayList<Integer>();

        switch (groupStyle) {
            case 0:
                // Do lookup
                sql.addInnerJoin("PickItem", "pickID", "Pick.ID");
                sql.addAlias("Pick.ID", "pickID");
                // The order item is keyed together with its order type because item IDs from
                // different order tables can be equal.
                sql.addAlias("COUNT(DISTINCT PickItem.orderItemID || ':' || PickItem.orderTypeID)", "orderItemCount");
                // MAX only satisfies GROUP BY here. The value is used only when the pick holds a
                // single order item, so it is that item's order.
                sql.addAlias("MAX(PickItem.orderID)", "orderID");
                sql.addAlias("MAX(PickItem.orderTypeID)", "orderTypeID");
                sql.andFilter("Pick.dateScheduled", fromDate, " >= ");
                sql.andFilter("Pick.dateScheduled", toDate, " <= ");
                sql.inClause("Pick.statusID", new Object[]{10, 30});
                sql.addGroupBy("Pick.ID");

                ResultSet rs2 = sql.runSelect();
                while (rs2.next()) {
                    int pickID = rs2.getInt("pickID");
                    int orderItemCount = rs2.getInt("orderItemCount");
                    int orderID = rs2.getInt("orderID");
                    int orderTypeID = rs2.getInt("orderTypeID");

                    if (orderItemCount == 1) { // Pick has only one order item!
                        Collection<PickRecord> c = pickManager.findByOrderIDAndOrderTypeID(orderID, orderTypeID);
                        if (c.size() == 1) {
                            pickIDs.add(pickID);
                        }
                    }
                }

                rs2.close();
                break;
            case 1:
                // Do lookup
                sql.addAlias("Pick.ID", "pickID");
                sql.andFilter("Pick.dateScheduled", fromDate, " >= ");
                sql.andFilter("Pick.dateScheduled", toDate, " <= ");
                sql.inClause("Pick.statusID", new Object[]{10, 30});

                ResultSet rs1 = sql.runSelect();
                while (rs1.next()) {
                    int pickID = rs1.getInt("pickID");

                    pickIDs.add(pickID);
                }

                rs1.close();
                break;
            default:
                return 0;
        }

        return groupPicks(pickIDs, maxOrders);
    }

    /**
     * Maps pick item ID to whether to prefer its location. MO items get the opposite of their
     * BOM's pick-from-location flag, and all other items map to null. A null pick gives an empty
     * map.
     */
    public HashMap<Integer, Boolean> getPickItemPreference(com.dortevia.fbo.picking.Pick pick) throws SQLException {
        HashMap<Integer, Boolean> preferenceMap = new HashMap<Integer, Boolean>();

        if (pick == null) {
            return preferenceMap;
        }

        for (PickItem item : pick.getItemsList()) {
            // For MO pick items the preference is the inverse of the BOM's pick-from-location setting
            if (item.getOrderTypeID() == 30) {
                BOMManager bomManager = BOMManager.getInstance(getDBManager());
                MOItemManager moItemManager = MOItemManager.getInstance(getDBManager());
                preferenceMap
                        .put(item.getPickItemID(),
                                !bomManager.findByID(moItemManager.findByID(woManager.findByID(item.getOrderID()).getMoItemID()).getBomID()).getPickFromLocation());
            } else {
                preferenceMap.put(item.getPickItemID(), null);
            }
        }

        return preferenceMap;
    }

    public void voidPick(PickRecord pick) throws SQLException, SapiException {
        ArrayList<PickItemRecord> pickItems = pickItemManager.findAllByPickID(pick.getID());

        voidPickItems(pickItems, pick);
    }

    /**
     * Voids the given items, then fixes order items, shipments, order statuses and each affected
     * pick. parentPick, if given, seeds the cache so it is not fetched again. Only items that
     * voidPickItem reports as voided cause any cleanup.
     */
    public void voidPickItems(ArrayList<PickItemRecord> pickItems, PickRecord parentPick) throws SQLException, SapiException {
        ArrayList<Integer> picksToClean = new ArrayList<Integer>();
        HashMap<Integer, ArrayList<Integer>> ordersToCleanByType = new HashMap<Integer, ArrayList<Integer>>();
        HashMap<Integer, PickRecord> picks = new HashMap<Integer, PickRecord>();

        if (parentPick != null) {
            picks.put(parentPick.getID(), parentPick);
        }

        for (PickItemRecord pickItem : pickItems) {
            PickRecord pick = picks.get(pickItem.getPickID());

            if (pick == null) {
                pick = pickManager.findByID(pickItem.getPickID());
                picks.put(pick.getID(), pick);
            }

            if (voidPickItem(pickItem, pick)) {
                if (!picksToClean.contains(pickItem.getPickID())) {
                    picksToClean.add(pickItem.getPickID());
                }
                voidPickCleanUpOrderItem(pickItem);

                getOrderListMap(ordersToCleanByType, pickItem.getOrderTypeID(), pickItem.getOrderID());
            }
        }

        // Shipment cleanup receives every given item, voided or not.
        shipModule.cleanUpShipment(pickItems);

        // Cleanup Statuses of All Orders
        voidPickOrderCleanup(ordersToCleanByType);

        // Each pick is re-read so the reset starts from what is stored. Dates are cleared and
        // saved before the status is set back to 10 through updatePickStatus.
        for (Integer i : picksToClean) {
            PickRecord pickRecord = pickManager.findByID(i);

            pickRecord.setDateFinished(null);
            pickRecord.setDateStarted(null);
            pickRecord.setUserID(getUserID());
            save(pickRecord);

            pickRecord.setStatusID(10);
            updatePickStatus(pickRecord);

            voidPickItemRegroup(i);
        }
    }

    /**
     * Only PO, SO and TO statuses are recalculated. MO orders are skipped.
     */
    private void voidPickOrderCleanup(HashMap<Integer, ArrayList<Integer>> orderMap) throws SQLException {
        for (Integer typeID : orderMap.keySet()) {
            ArrayList<Integer> orderIDList = orderMap.get(typeID);

            switch (typeID) {
                case 10:
                    for (Integer orderID : orderIDList) {
                        poModule.updateStatus(orderID);
                    }
                    break;
                case 20:
                    for (Integer orderID : orderIDList) {
                        soModule.updateStatus(orderID);
                    }
                    break;
                case 40:
                    for (Integer orderID : orderIDList) {
                        toModule.updateStatus(orderID);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Adds orderID under its order type at most once, so each order is recalculated only once.
     */
    private void getOrderListMap(HashMap<Integer, ArrayList<Integer>> orderMap, int orderType, int orderID) {
        ArrayList<Integer> typeList = orderMap.get(orderType);

        if (typeList == null) {
            typeList = new ArrayList<Integer>();
        }
        if (!typeList.contains(orderID)) {
            typeList.add(orderID);
        }
        orderMap.put(orderType, typeList);
    }

    /**
     * Takes the voided quantity off the order item's picked quantity, after converting it to that
     * item's UOM. The result is clamped at zero, so picked 3 minus voided 5 gives 0. The status
     * goes back to Entered when nothing is fulfilled or picked, and to Partial otherwise.
     */
    private void voidPickCleanUpOrderItem(PickItemRecord pickItem) throws SQLException {
        switch (pickItem.getOrderTypeID()) {
            case 10: {
                POItemRecord rec = poItemManager.findByID(pickItem.getOrderItemID());
                Quantity qtyPick = UOMModule.convertQty(pickItem.getQty(), pickItem.getUOMID(), rec.getUOMID());
                rec.setQtyPicked(rec.getQtyPicked().subtract(qtyPick));
                if (rec.getQtyPicked().lessThan(Quantity.quantityZero)) {
                    rec.setQtyPicked(Quantity.quantityZero);
                }
                if (!rec.getQtyFulfilled().greaterThan(0) && !rec.getQtyPicked().greaterThan(0))
                    rec.setStatusID(POItemStatusConst.ENTERED.getId());
                else
                    rec.setStatusID(POItemStatusConst.PARTIAL.getId());
                save(rec);
            }
            break;
            case 20: {
                SOItemRecord rec = soItemManager.findByID(pickItem.getOrderItemID());
                Quantity qtyPick = UOMModule.convertQty(pickItem.getQty(), pickItem.getUOMID(), rec.getUOMID());
                rec.setQtyPicked(rec.getQtyPicked().subtract(qtyPick));
                if (rec.getQtyPicked().lessThan(Quantity.quantityZero)) {
                    rec.setQtyPicked(Quantity.quantityZero);
                }
                if (!rec.getQtyFulfilled().greaterThan(0) && !rec.getQtyPicked().greaterThan(0))
                    rec.setStatusID(SOItemStatusConst.ENTERED.getId());
                else
                    rec.setStatusID(SOItemStatusConst.PARTIAL.getId());
                save(rec);
            }
            break;
            // MO items keep no picked quantity, so only their status changes, based on the
            // quantity fulfilled.
            case 30: {
                MOItemRecord rec = moItemManager.findByID(pickItem.getOrderItemID());
                if (rec != null) { // MO item may no longer exist
                    if ((rec.getQtyFulfilled() != null) && (rec.getQtyFulfilled().greaterThan(0))) {
                        rec.setStatusID(MOItemStatusConst.PARTIAL.getID());
                    } else {
                        rec.setStatusID(MOItemStatusConst.ENTERED.getID());
                    }
                    save(rec);
                }
            }
            break;
            case 40: {
                XOItemRecord rec = toItemManager.findByID(pickItem.getOrderItemID());
                Quantity qtyPick = UOMModule.convertQty(pickItem.getQty(), pickItem.getUOMID(), rec.getUOMID());
                rec.setQtyPicked(rec.getQtyPicked().subtract(qtyPick));
                if (rec.getQtyPicked().lessThan(Quantity.quantityZero)) {
                    rec.setQtyPicked(Quantity.quantityZero);
                }
                if (!rec.getQtyFulfilled().greaterThan(0) && !rec.getQtyPicked().greaterThan(0))
                    rec.setStatusID(TOItemStatusConst.ENTERED.getId());
                else
                    rec.setStatusID(TOItemStatusConst.PARTIAL.getId());
                save(rec);
            }
            break;
            default:
                // Throwing here stops voidPickItems partway through, leaving earlier items already
                // cleaned up.
                throw new SQLException("Unknown Order Type");
        }
    }
}
