/*
 * Checks costing for one part against two fixed cost layers in an in-memory H2 database shared by
 * the whole class. PartCost is built directly from the layers for each costing method, while
 * CostManager reads its method from the "Acct Costing Method" system property. resetMethod clears
 * that property after every test so no method carries into the next. The reconcile test creates
 * its own parts so that revaluing a receipt layer leaves the shared part's layers untouched.
 */
package com.peldatec.fb.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.peldatec.common.tables.costlayer.CostLayerManager;
import com.peldatec.common.tables.costlayer.CostLayerRecord;
import com.peldatec.common.tables.part.PartManager;
import com.peldatec.common.tables.part.PartRecord;
import com.peldatec.common.tables.partcost.PartCostManager;
import com.peldatec.common.tables.partcost.PartCostRecord;
import com.peldatec.common.tables.receiptitem.ReceiptItemRecord;
import com.peldatec.jdbm.DBManager;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.dortevia.sdk.constants.CostingMethodConst;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Costing of a part with standard cost 2.50 and two layers: 5 at 2.00 (oldest) and 10 at 3.00, so
 * 15 on hand for 40.00, an average of 2.6667.
 */
class CostingTest
{
    private static final String METHOD = "Acct Costing Method";

    private static DBManager dbm;
    private static PartRecord part;
    private static CostLayerRecord oldLayer;
    private static CostLayerRecord newLayer;
    private static PartCostRecord partCost;

    @BeforeAll
    static void open() throws SQLException
    {
        dbm = new DBManager("jdbc:h2:mem:costing;DB_CLOSE_DELAY=-1", "sa", "");
        part = newPart("P-1", "2.50");
        // The layers are created oldest first, and costOf lists them in the same order for FIFO
        // and LIFO to walk.
        oldLayer = layer(part, 5, 2.00, 0);
        newLayer = layer(part, 10, 3.00, 0);
        partCost = PartCostManager.getInstance(dbm).getNewRecord();
        partCost.setPartID(part.getID());
        partCost.setQty(new Quantity(15));
        partCost.setTotalCost(new Money(40.00));
        // The average is 40.00 / 15 = 2.6667, the unit cost that the Average method uses.
        partCost.setAvgCost(new Money(40.00 / 15));
        dbm.save(partCost);
    }

    private static PartRecord newPart(String num, String stdCost) throws SQLException
    {
        PartRecord record = PartManager.getInstance(dbm).getNewRecord();
        record.getCore().setValue("num", num);
        record.getCore().setValue("stdCost", new BigDecimal(stdCost));
        record.getCore().setValue("uomID", Integer.valueOf(1));
        dbm.save(record);
        return record;
    }

    /**
     * A receiptItemID of 0 leaves the layer unattached; a positive ID ties the layer to that
     * receipt item through tableID and recordID, as the reconcile test needs.
     */
    private static CostLayerRecord layer(PartRecord of, int qty, double unitCost, int receiptItemID) throws SQLException
    {
        CostLayerRecord layer = CostLayerManager.getInstance(dbm).getNewRecord();
        layer.getCore().setValue("partID", Integer.valueOf(of.getID()));
        layer.getCore().setValue("qty", BigDecimal.valueOf(qty));
        layer.getCore().setValue("orgQty", BigDecimal.valueOf(qty));
        layer.setUnitCost(new Money(unitCost));
        // The total cost and the original total cost both start at unit cost x quantity, for
        // example 10 x 3.00 = 30.00.
        layer.setTotalCost(new Money(unitCost * qty));
        layer.setOrgTotalCost(new Money(unitCost * qty));
        if (receiptItemID > 0) {
            layer.getCore().setValue("tableID", Integer.valueOf(ReceiptItemRecord.TABLE_ID));
            layer.getCore().setValue("recordID", Integer.valueOf(receiptItemID));
        }
        dbm.save(layer);
        return layer;
    }

    @AfterEach
    void resetMethod()
    {
        System.clearProperty(METHOD);
    }

    @AfterAll
    static void close()
    {
        dbm.close();
    }

    private static double costOf(CostingMethodConst method, int qty)
    {
        // A fresh list is built on every call, with the oldest layer first.
        List<CostLayerRecord> layers = new ArrayList<CostLayerRecord>(Arrays.asList(oldLayer, newLayer));
        return new PartCost(new Quantity(qty), part, partCost, layers, partCost.getAvgCost(), method)
                .getTotalCost().doubleValue();
    }

    @Test
    void partCostTakesLayersByTheCostingMethod()
    {
        // Average: 8 x 2.6667 = 21.33. Standard: 8 x 2.50 = 20.00.
        assertEquals(21.33, costOf(CostingMethodConst.CM_AVG, 8), 0.01);
        assertEquals(19.00, costOf(CostingMethodConst.CM_FIFO, 8), 0.001);   // 5 x 2.00 + 3 x 3.00
        assertEquals(24.00, costOf(CostingMethodConst.CM_LIFO, 8), 0.001);   // 8 x 3.00
        assertEquals(20.00, costOf(CostingMethodConst.CM_STANDARD, 8), 0.001);
    }

    @Test
    void costManagerCostsByTheMethodSet() throws SQLException
    {
        CostManager costManager = new CostManager(null, dbm);
        String[] methods = {"Average", "FIFO", "LIFO", "Standard"};
        double[] forEight = {21.33, 19.00, 24.00, 20.00};
        double[] unitCost = {2.6667, 2.00, 3.00, 2.50};
        for (int i = 0; i < methods.length; i++) {
            // The property is changed inside the loop, so each pass checks the cost of 8 and the
            // unit cost that CostManager derives under one method.
            System.setProperty(METHOD, methods[i]);
            assertEquals(forEight[i], costManager.getCurCostForQty(part, new Quantity(8)).doubleValue(), 0.01, methods[i]);
            assertEquals(unitCost[i], costManager.getPartCost(part.getID(), 1).doubleValue(), 0.001, methods[i]);
        }
        // FIFO beyond the 15 in layers: 40.00 + 5 x 2.6667
        System.setProperty(METHOD, "FIFO");
        assertEquals(53.33, costManager.getCurCostForQty(part, new Quantity(20)).doubleValue(), 0.01);
    }

    @Test
    void reconcileRevaluesTheReceiptLayerAndAPartWithoutStockTakesAnAverage() throws SQLException
    {
        // its own part: 10 received at 3.00 by receipt item 77, 4 of them used since
        PartRecord received = newPart("P-3", "3.00");
        // Creating the layer at 10 and then cutting it to 6 left at 18.00 leaves its original
        // quantity at 10, which reconcile spreads the landed total over.
        CostLayerRecord layer = layer(received, 10, 3.00, 77);
        layer.getCore().setValue("qty", BigDecimal.valueOf(6));
        layer.setTotalCost(new Money(18.00));
        dbm.save(layer);
        PartCostRecord cost = PartCostManager.getInstance(dbm).getNewRecord();
        cost.setPartID(received.getID());
        cost.setQty(new Quantity(6));
        cost.setTotalCost(new Money(18.00));
        cost.setAvgCost(new Money(3.00));
        dbm.save(cost);

        ReceiptItemRecord receiptItem = new ReceiptItemRecord();
        receiptItem.setID(77);
        receiptItem.setPartID(received.getID());
        CostManager costManager = new CostManager(null, dbm);
        // landed at 25.00 in all: 2.50 a unit, so the 6 left fall from 18.00 to 15.00
        costManager.reconcile(receiptItem, new Money(25.00));

        // Both the layer's unit cost and the part's average end at 2.50.
        assertEquals(2.50, CostLayerManager.getInstance(dbm).findByID(layer.getID()).getUnitCost().doubleValue(), 0.001);
        cost = PartCostManager.getInstance(dbm).findByPartID(received.getID());
        assertEquals(15.00, cost.getTotalCost().doubleValue(), 0.001);
        assertEquals(2.50, cost.getAvgCost().doubleValue(), 0.001);

        PartRecord other = newPart("P-2", "0");
        // With no stock and no layers, addEmptyAverageCost records 4.00 as the part's average, and
        // getPartCost then returns that value.
        costManager.addEmptyAverageCost(other.getID(), new Money(4.00));
        assertEquals(4.00, costManager.getPartCost(other.getID(), 1).doubleValue(), 0.001);
    }
}
