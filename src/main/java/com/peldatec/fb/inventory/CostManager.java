/*
 * Works out what parts cost and keeps their cost records in step with stock. Each public method
 * reads the part's PartCost row and open CostLayer rows, directly or through readPartCost, and
 * lets PartCost apply the method from getCostingMethod. getCurCostForQty prices a quantity, and
 * takeFromLayers prices it and then lowers the layers. getPartCost gives one unit's cost in any
 * UOM, addEmptyAverageCost seeds a cost for a part without stock, and reconcile revalues a receipt
 * at its landed cost and broadcasts the change. All reads and writes go to one DBManager: the one
 * given, or else the module's.
 */
package com.peldatec.fb.inventory;

import com.peldatec.common.tables.costlayer.CostLayerManager;
import com.peldatec.common.tables.costlayer.CostLayerRecord;
import com.peldatec.common.tables.part.PartManager;
import com.peldatec.common.tables.part.PartRecord;
import com.peldatec.common.tables.partcost.PartCostManager;
import com.peldatec.common.tables.partcost.PartCostRecord;
import com.peldatec.common.tables.receiptitem.ReceiptItemRecord;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.event.MessageBroadcaster;
import com.peldatec.eve.modules.EVEModule;
import com.peldatec.eve.modules.InventoryModule;
import com.peldatec.eve.modules.UOMModule;
import com.peldatec.fb.util.DBUtil;
import com.peldatec.jdbm.DBManager;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.dortevia.sdk.constants.CostingMethodConst;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Costs parts by the costing method set in the SysProperties row "Acct Costing Method" (Average,
 * FIFO, LIFO or Standard; average when unset). A part's cost is its PartCost row (quantity on
 * hand, total and average cost) and its open CostLayer rows (quantities that came in at one unit
 * cost, oldest first), read into a {@link PartCost}.
 */
public class CostManager
{
    private static final Log logger = LogFactory.getLog(CostManager.class);

    /** The SysProperties key of the costing method. */
    private static final String PROPERTY_COSTING_METHOD = "Acct Costing Method";

    private final EVEModule module;
    /**
     * Null unless it is given; getDBManager then falls back to the module's.
     */
    private final DBManager dbManager;

    public CostManager(EVEModule module)
    {
        this(module, null);
    }

    /**
     * @param dbManager the database to cost against; null means the module's
     */
    public CostManager(EVEModule module, DBManager dbManager)
    {
        this.module = module;
        this.dbManager = dbManager;
    }

    /**
     * Resolved on every call rather than kept, so the module is asked for its DBManager anew each
     * time.
     */
    private DBManager getDBManager()
    {
        return dbManager != null ? dbManager : module.getDBManager();
    }

    /**
     * The costing method set in "Acct Costing Method": "Average" (or "Avg"), "FIFO", "LIFO" or
     * "Standard" (or "Std"), in any case, or the constant's own name; average when unset.
     *
     * @throws IllegalStateException when the property names no costing method
     */
    public static CostingMethodConst getCostingMethod()
    {
        // Reads the JVM system property of that name, so the method is static and needs no
        // database. It is read again on every call, so a changed property takes effect at the next
        // costing.
        String value = System.getProperty(PROPERTY_COSTING_METHOD);
        if (value == null || value.trim().length() == 0) {
            return CostingMethodConst.CM_AVG;
        }
        // Case and surrounding blanks are ignored and a leading CM_ is dropped: " cm_fifo "
        // becomes FIFO.
        String name = value.trim().toUpperCase();
        if (name.startsWith("CM_")) {
            name = name.substring(3);
        }
        if (name.equals("AVG") || name.equals("AVERAGE")) {
            return CostingMethodConst.CM_AVG;
        }
        if (name.equals("FIFO")) {
            return CostingMethodConst.CM_FIFO;
        }
        if (name.equals("LIFO")) {
            return CostingMethodConst.CM_LIFO;
        }
        if (name.equals("STD") || name.equals("STANDARD")) {
            return CostingMethodConst.CM_STANDARD;
        }
        // Any other text, such as "Weighted", fails here rather than falling back to average, so a
        // mistyped setting stops every costing call.
        throw new IllegalStateException("Unknown costing method in " + PROPERTY_COSTING_METHOD + ": " + value);
    }

    /**
     * The part's cost by the costing method, limited to the quantity (the whole cost when qty is
     * null).
     */
    private PartCost readPartCost(PartRecord partRecord, Quantity qty) throws SQLException
    {
        PartCostRecord partCostRecord = PartCostManager.getInstance(getDBManager()).findByPartID(partRecord.getID());
        List<CostLayerRecord> layers = CostLayerManager.getInstance(getDBManager()).findOpenByPartID(partRecord.getID());
        // Without a PartCost row, the part's standard cost serves as the most recent average.
        Money mostRecentAvgCost = partCostRecord != null ? partCostRecord.getAvgCost() : partRecord.getStdCost();
        // A null quantity selects the constructor that costs the whole part; only getPartCost
        // passes null, and the quantity methods always pass a quantity.
        if (qty == null) {
            return new PartCost(partRecord, partCostRecord, layers, mostRecentAvgCost, getCostingMethod());
        }
        return new PartCost(qty, partRecord, partCostRecord, layers, mostRecentAvgCost, getCostingMethod());
    }

    /**
     * What the given quantity of the part (in the part's UOM) costs now: standard cost times the
     * quantity under standard costing or when the part has no cost yet, the average times the
     * quantity under average costing, and the oldest (FIFO) or newest (LIFO) layers under layer
     * costing. Example (FIFO): layers 5 at 2.00 and 10 at 3.00, qty 8 costs 10.00 + 9.00 = 19.00.
     * A quantity beyond the open layers is costed at the part's average.
     */
    public Money getCurCostForQty(PartRecord partRecord, Quantity qty) throws SQLException
    {
        PartCost partCost = readPartCost(partRecord, qty);
        CostingMethodConst costingMethod = partCost.getCostingMethod();
        Money cost = partCost.getTotalCost();

        // Only FIFO and LIFO with a PartCost row are topped up here; every other case returns
        // PartCost's total as it stands.
        if (partCost.getPartCostRecord() != null
                && (costingMethod == CostingMethodConst.CM_FIFO || costingMethod == CostingMethodConst.CM_LIFO)) {
            Quantity layered = Quantity.quantityZero;
            for (Quantity used : partCost.getUsedQuantities()) {
                layered = layered.add(used);
            }
            // Example: FIFO layers of 5 at 2.00 and 10 at 3.00 cover 15 units for 40.00. A qty of
            // 20 adds the 5 left over at an average of 2.80, that is 14.00, for 54.00 in all.
            if (qty.greaterThan(layered)) {
                cost = cost.add(partCost.getAvgCost().multiply(qty.subtract(layered)));
            }
        }
        return cost;
    }

    /**
     * Takes the quantity of the part (in the part's UOM) out of its open layers, in the order the
     * costing method uses them (newest first under LIFO, else oldest first), and gives what it cost
     * by {@link #getCurCostForQty}.
     */
    public Money takeFromLayers(PartRecord partRecord, Quantity qty) throws SQLException
    {
        // The cost is taken before any layer changes. Priced after the saves below, the same
        // quantity would be costed from layers that were already reduced.
        Money cost = getCurCostForQty(partRecord, qty);
        // Read again to get the layer records, whose used quantities line up by index with them.
        // Both reads see the layers before the saves, so this split matches the one just priced.
        PartCost partCost = readPartCost(partRecord, qty);
        for (int i = 0; i < partCost.getCostLayerRecords().size(); i++) {
            CostLayerRecord layer = partCost.getCostLayerRecords().get(i);
            // Example: a layer of 10 at 3.00 that gives 4 is saved as 6 with a total of 18.00; a
            // layer that gives nothing is saved unchanged. The PartCost row is not touched here.
            layer.setQty(layer.getQty().subtract(partCost.getUsedQuantities().get(i)));
            layer.setTotalCost(layer.getUnitCost().multiply(layer.getQty()));
            getDBManager().save(layer);
        }
        return cost;
    }

    /**
     * The part's current unit cost in the given UOM: the average, the oldest layer's (FIFO), the
     * newest layer's (LIFO) or the standard cost, by the costing method. Without open layers, the
     * FIFO and LIFO cost is the average.
     *
     * @throws IllegalArgumentException when the part or a conversion into its UOM is missing
     */
    public Money getPartCost(int partID, int uomID) throws SQLException
    {
        PartRecord partRecord = PartManager.getInstance(getDBManager()).findByID(partID);
        if (partRecord == null) {
            throw new IllegalArgumentException("No part with ID " + partID);
        }
        PartCost partCost = readPartCost(partRecord, null);
        Money unitCost;
        switch (partCost.getCostingMethod()) {
            case CM_STANDARD:
                unitCost = partCost.getStdCost();
                break;
            case CM_FIFO:
                // With no open layers there is no oldest or newest layer to price from, so the
                // average is used.
                unitCost = partCost.getCostLayerRecords().isEmpty() ? partCost.getAvgCost() : partCost.getFIFOCost();
                break;
            case CM_LIFO:
                unitCost = partCost.getCostLayerRecords().isEmpty() ? partCost.getAvgCost() : partCost.getLIFOCost();
                break;
            // CM_AVG lands here and takes the average.
            default:
                unitCost = partCost.getAvgCost();
        }

        if (uomID == partRecord.getUomID()) {
            return unitCost;
        }
        // one unit of the given UOM holds this many units of the part's UOM
        Quantity partUnits = UOMModule.convertQty(Quantity.quantityOne, uomID, partRecord.getUomID());
        if (partUnits == null) {
            throw new IllegalArgumentException("No conversion from UOM " + uomID + " to the UOM of part "
                    + partRecord.getNum());
        }
        // Example: a part kept in each at 1.50, asked per box of 12, gets 12 from convertQty, so
        // the box costs 18.00.
        return unitCost.multiply(partUnits);
    }

    /**
     * Gives a part with no quantity on hand an average cost (e.g. the standard cost of an imported
     * part), so that it has a cost before any stock arrives. A part that holds stock keeps its
     * average.
     */
    public void addEmptyAverageCost(int partID, Money avgCost) throws SQLException
    {
        PartCostManager partCostManager = PartCostManager.getInstance(getDBManager());
        PartCostRecord partCostRecord = partCostManager.findByPartID(partID);
        // A part never costed gets a new row with nothing on hand and no total, so the average set
        // below is its only cost.
        if (partCostRecord == null) {
            partCostRecord = partCostManager.getNewRecord();
            partCostRecord.setPartID(partID);
            partCostRecord.setQty(Quantity.quantityZero);
            partCostRecord.setTotalCost(Money.moneyZero);
        } else if (!partCostRecord.getQty().isZero()) {
            logger.debug("Part " + partID + " holds stock; its average cost stays");
            return;
        }
        partCostRecord.setAvgCost(avgCost);
        getDBManager().save(partCostRecord);
    }

    /**
     * Revalues what a receipt item brought in at its landed total cost, and fires
     * InventoryModule.TRIGGER_PART_COGS_CHANGES with the part's value on hand before and after
     * (the keys AccountingModule.onPartCogsChange reads) when it changed.
     * <ul>
     * <li>When the receipt item made cost layers, each gets the unit cost landed total / received
     * quantity; the part's total cost changes by the difference on the quantity of those layers
     * still on hand (what was already used keeps its cost). Example: 10 received at 2.00, 4 used,
     * landed total 25.00: the layer becomes 6 at 2.50 and the part's total falls by 3.00.</li>
     * <li>Otherwise the receipt's cost is what its additions to inventory logged (InventoryLog rows
     * of the receipt item); the part's total changes by landed total less that cost, in the share
     * of the received quantity the part still holds. Example: 10 received for 20.00, 8 on hand,
     * landed total 25.00: the total rises by 5.00 * 8 / 10 = 4.00.</li>
     * </ul>
     * The average follows the total.
     */
    public void reconcile(ReceiptItemRecord receiptItem, Money landedTotalCost) throws SQLException
    {
        DBManager dbm = getDBManager();
        PartCostRecord partCostRecord = PartCostManager.getInstance(dbm).findByPartID(receiptItem.getPartID());
        // These are the layers this receipt item created, found by its table and ID; any of them
        // may already be partly used.
        ArrayList<CostLayerRecord> layers = CostLayerManager.getInstance(dbm).findBySource(ReceiptItemRecord.TABLE_ID,
                receiptItem.getID());

        Money change;
        // Layers decide the route even when the PartCost row is missing. In that case the layers
        // are revalued and saved, but no part total changes and no event fires.
        if (!layers.isEmpty()) {
            change = revalueLayers(dbm, layers, landedTotalCost);
        }
        else {
            if (partCostRecord == null) {
                logger.debug("Part " + receiptItem.getPartID() + " has no cost to reconcile");
                return;
            }
            // The part's quantity on hand caps the share of the receipt that is revalued.
            change = getLoggedCostChange(dbm, receiptItem, landedTotalCost, partCostRecord.getQty());
        }
        // A zero change leaves the PartCost row unsaved and fires no event.
        if (partCostRecord == null || change.isZero()) {
            return;
        }

        Money previousValue = partCostRecord.getTotalCost();
        Money currentValue = previousValue.add(change);
        partCostRecord.setTotalCost(currentValue);
        // With nothing on hand the average would divide by zero, so only the total moves and the
        // old average stays. Example: a total of 40.00 plus 4.00 over 8 on hand gives an average
        // of 5.50.
        if (!partCostRecord.getQty().isZero()) {
            partCostRecord.setAvgCost(currentValue.divide(partCostRecord.getQty().doubleValue()));
        }
        dbm.save(partCostRecord);

        // Without a broadcaster nobody is told, but the saved cost stands either way.
        MessageBroadcaster broadcaster = dbm.getBroadcaster();
        if (broadcaster != null) {
            EVEvent event = EVEventUtil.createEvent();
            event.add("Part ID", Integer.valueOf(receiptItem.getPartID()));
            event.add("QuantityOnHand", partCostRecord.getQty());
            event.add("previousCogsValue", previousValue);
            event.add("currentCogsValue", currentValue);
            event.add("qbClassID", Integer.valueOf(0));
            event.add("CustomerID", Integer.valueOf(receiptItem.getCustomerID()));
            // The accounting hook answers -2 when it skips a change on purpose (standard
            // costing) and keeps its own errors, so an answer is reported here, not thrown.
            int answer = broadcaster.fireTrigger(InventoryModule.TRIGGER_PART_COGS_CHANGES, event);
            if (answer != 0) {
                logger.warn("Cost change of part " + receiptItem.getPartID() + " answered " + answer);
            }
        }
    }

    /**
     * Gives the layers the unit cost landed total / their received quantity.
     *
     * @return the change of the value of their quantity on hand
     */
    private Money revalueLayers(DBManager dbm, ArrayList<CostLayerRecord> layers, Money landedTotalCost)
            throws SQLException
    {
        // The new unit cost spreads the landed total over the layers' original quantities,
        // counting used and unused units alike.
        Quantity receivedQty = Quantity.quantityZero;
        for (CostLayerRecord layer : layers) {
            receivedQty = receivedQty.add(layer.getOrgQty());
        }
        // Layers with no original quantity cannot take a unit cost, so nothing is changed or
        // saved.
        if (receivedQty.isZero()) {
            return Money.moneyZero;
        }
        Money newUnitCost = landedTotalCost.divide(receivedQty.doubleValue());
        Money change = Money.moneyZero;
        for (CostLayerRecord layer : layers) {
            // Only the quantity still in the layer counts toward the change, while the original
            // total is restated in full. Example: 5 received, 2 left at a total of 8.00, landed
            // total 15.00: the unit cost is 3.00, the new total 6.00, the change −2.00 and the
            // original total 15.00.
            Money newTotal = newUnitCost.multiply(layer.getQty());
            change = change.add(newTotal.subtract(layer.getTotalCost()));
            layer.setUnitCost(newUnitCost);
            layer.setTotalCost(newTotal);
            layer.setOrgTotalCost(newUnitCost.multiply(layer.getOrgQty()));
            dbm.save(layer);
        }
        return change;
    }

    /**
     * The change of the part's value when the receipt item's logged cost becomes the landed total,
     * in the share of the received quantity still on hand.
     */
    private Money getLoggedCostChange(DBManager dbm, ReceiptItemRecord receiptItem, Money landedTotalCost,
                                      Quantity onHand) throws SQLException
    {
        Quantity receivedQty = Quantity.quantityZero;
        Money receivedCost = Money.moneyZero;
        // Only additions logged against this receipt item count. SUM over no rows gives NULL,
        // which the null check below catches, so both values stay zero.
        ResultSet rs = dbm.select("SELECT SUM(changeQty), SUM(cost) FROM InventoryLog "
                + "WHERE tableID = ? AND recordID = ? AND typeID = ?", Integer.valueOf(ReceiptItemRecord.TABLE_ID),
                Integer.valueOf(receiptItem.getID()), Integer.valueOf(InventoryModule.LOG_TYPE_ADD));
        try {
            if (rs.next() && rs.getBigDecimal(1) != null) {
                receivedQty = new Quantity(rs.getBigDecimal(1));
                receivedCost = new Money(rs.getBigDecimal(2));
            }
        }
        finally {
            DBUtil.closeResultSet(rs);
        }
        // A receipt that logged nothing, or that nets to zero or less, gives no change; this also
        // keeps the division below away from zero.
        if (!receivedQty.greaterThan(0)) {
            return Money.moneyZero;
        }
        // Stock on hand may hold units from other receipts, so at most the received quantity is
        // revalued. Example: 10 received for 20.00, 15 on hand, landed total 25.00: the share is
        // 10 and the change is the full 5.00.
        Quantity share = onHand.lessThan(receivedQty) ? onHand : receivedQty;
        // A part with nothing, or less than nothing, on hand gets no change.
        if (!share.greaterThan(0)) {
            return Money.moneyZero;
        }
        return landedTotalCost.subtract(receivedCost).multiply(share.doubleValue() / receivedQty.doubleValue());
    }
}
