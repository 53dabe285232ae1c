/*
 * Maintains the work orders that hang off a manufacture order's build lines. onInit fetches the
 * work order and item managers that every other method uses, so none of them may run before it.
 * deleteWO removes a work order's items before the order itself, and canVoid checks that a work
 * order exists and is unfinished. updateWO carries an edited MO's dates, class and quantities onto
 * those of its work orders that are still Entered.
 */
package com.peldatec.eve.modules;

import com.dortevia.fbo.wo.MO;
import com.dortevia.fbo.wo.MOItem;
import com.dortevia.sdk.constants.wo.BOMItemTypeConst;
import com.dortevia.sdk.constants.wo.WOStatusConst;
import com.peldatec.common.tables.wo.WOManager;
import com.peldatec.common.tables.wo.WORecord;
import com.peldatec.common.tables.woitem.WOItemManager;
import com.peldatec.common.tables.woitem.WOItemRecord;
import com.peldatec.eve.modules.logic.manufacturing.LogicWorkOrder;

import java.sql.SQLException;

/**
 * Work orders: one for each build line (a BOM-type item) of a manufacture order, with the parts it
 * uses and makes (WOItem).
 */
public class WOModule extends EVEModule
{
    public static final String MODULE_NAME = "Work Order";

    public static final String ACCESS_VIEW = MODULE_NAME + "-View";
    public static final String ACCESS_EDIT = MODULE_NAME + "-Edit";
    public static final String ACCESS_DELETE = MODULE_NAME + "-Delete";
    public static final String[] ACCESS_KEY_LIST = {ACCESS_VIEW, ACCESS_EDIT, ACCESS_DELETE};

    private LogicWorkOrder workOrderLogic;
    /**
     * Both managers stay null until onInit sets them.
     */
    private WOManager woManager = null;
    private WOItemManager woItemManager = null;

    public WOModule(LogicWorkOrder workOrderLogic)
    {
        this.workOrderLogic = workOrderLogic;
    }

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
        woManager = WOManager.getInstance(getDBManager());
        woItemManager = WOItemManager.getInstance(getDBManager());
    }

    /**
     * Whether a pick for the work order may be voided: the work order exists and is not finished.
     */
    public boolean canVoid(int woID) throws SQLException
    {
        WORecord woRecord = woManager.findByID(woID);
        // An unknown ID gives false, and so does a work order that has a finish date.
        return woRecord != null && woRecord.getDateFinished() == null;
    }

    /**
     * Deletes the work order with its items.
     */
    public void deleteWO(WORecord woRecord) throws SQLException
    {
        // Items are deleted first, so no item row is left pointing at a work order that is gone.
        for (WOItemRecord item : woItemManager.findAllByWOID(woRecord.getID())) {
            delete(item);
        }
        delete(woRecord);
    }

    /**
     * Brings the Entered work orders of the MO's build lines in line with the MO: their scheduled
     * date and class, and the quantity of each of their parts as the line's items now give it.
     */
    public void updateWO(MO mo) throws SQLException
    {
        for (MOItem buildLine : mo.getItems()) {
            // Only BOM-type lines have work orders; lines of other types and lines whose ID is
            // below 1 (such as 0 or -1) are skipped.
            if (buildLine.getType() != BOMItemTypeConst.BOM || buildLine.getID() < 1) {
                continue;
            }
            for (WORecord woRecord : woManager.findAllByMOItemID(buildLine.getID())) {
                // Work orders that have moved past the Entered status keep their values; only
                // Entered ones are changed.
                if (woRecord.getStatusID() != WOStatusConst.ENTERED.getId()) {
                    continue;
                }
                // A line with no scheduled date leaves the work order's date as it was, while the
                // class is always copied over.
                if (buildLine.getDateScheduled() != null) {
                    woRecord.setDateScheduled(buildLine.getDateScheduled());
                }
                woRecord.setQbClassID(buildLine.getQbClassID());
                save(woRecord);
                for (WOItemRecord woItem : woItemManager.findAllByWOID(woRecord.getID())) {
                    // A work order item matches an MO item that is a child of this build line and
                    // has the same part ID and item type; for example, a child of part 12 with 5
                    // to fulfil sets the matching part 12 item's used quantity to 5.
                    for (MOItem item : mo.getItems()) {
                        if (item.getParentItemID() == buildLine.getID() && item.getPart() != null
                                && item.getPart().getID() == woItem.getPartID()
                                && item.getType().getId() == woItem.getTypeID()) {
                            woItem.setQtyUsed(item.getQtyToFulfill());
                            save(woItem);
                            // Stopping at the first match means a later MO item with the same part
                            // and type cannot overwrite it; a work order item with no match keeps
                            // its quantity.
                            break;
                        }
                    }
                }
            }
        }
    }
}
