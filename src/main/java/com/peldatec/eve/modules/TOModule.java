/*
 * Derives a transfer order's status from the statuses of its items. The int overload loads the XO
 * row and hands it to the record overload. That overload reads every XOItem of the order, sets one
 * flag per kind of item found, and picks the order status from those flags by a fixed priority.
 * The record is saved whether or not its status changed, but nothing is committed here; the
 * caller's transaction decides.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.tables.xo.XOManager;
import com.peldatec.common.tables.xo.XORecord;
import com.peldatec.common.tables.xoitem.XOItemManager;
import com.peldatec.common.tables.xoitem.XOItemRecord;
import com.dortevia.sdk.constants.to.TOItemStatusConst;

import java.sql.SQLException;

/**
 * The transfer order module (XO and XOItem rows). Picking and shipping call updateStatus after
 * they change the items of an order.
 */
public class TOModule extends EVEModule
{
    public static final String MODULE_NAME = "Transfer Order";

    public static final String ACCESS_VIEW = MODULE_NAME + "-View";
    public static final String ACCESS_EDIT = MODULE_NAME + "-Edit";
    public static final String ACCESS_DELETE = MODULE_NAME + "-Delete";
    public static final String[] ACCESS_KEY_LIST = {ACCESS_VIEW, ACCESS_EDIT, ACCESS_DELETE};

    /** The status of an issued order (XO.statusID), and those that end it. */
    public static final int STATUS_ISSUED = 20;
    public static final int STATUS_FULFILLED = 70;
    public static final int STATUS_CLOSED_SHORT = 80;
    public static final int STATUS_VOID = 90;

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

    /**
     * Looks the order up by ID and applies the record overload to it.
     */
    public void updateStatus(int toID) throws SQLException
    {
        updateStatus(new XOManager(getDBManager()).findByID(toID));
    }

    /**
     * Sets the order's status from its items and saves it: void when every item is void;
     * fulfilled when every other item is fulfilled; closed short when every other item is
     * fulfilled or closed short, one at least closed short. An order without items keeps its
     * status; one that ended but has an open item again goes back to issued; an open order
     * keeps its status.
     */
    public void updateStatus(XORecord toRecord) throws SQLException
    {
        // One flag per kind of item seen. Void items set only voided and are skipped for the rest,
        // so an order turns void only when every item is void; with no items, no flag is set.
        boolean open = false;
        boolean closedShort = false;
        boolean fulfilled = false;
        boolean voided = false;
        for (XOItemRecord item : new XOItemManager(getDBManager()).findAllByTOID(toRecord.getID())) {
            if (item.getStatusID() == TOItemStatusConst.VOID.getId()) {
                voided = true;
                continue;
            }
            if (item.getStatusID() == TOItemStatusConst.CLOSED_SHORT.getId()) {
                closedShort = true;
            }
            else if (item.getStatusID() == TOItemStatusConst.FULFILLED.getId()) {
                fulfilled = true;
            }
            else {
                open = true;
            }
        }
        // Checks run in priority order: any open item, then any closed-short item, then fulfilled,
        // then void. For example, items that are fulfilled, closed short and void give closedShort
        // true, so the order becomes 80, closed short.
        if (open) {
            // At or above 70 means fulfilled, closed short or void (70, 80, 90), so an ended order
            // with an open item drops back to 20; an order below 70 keeps its own status.
            if (toRecord.getStatusID() >= STATUS_FULFILLED) {
                toRecord.setStatusID(STATUS_ISSUED);
            }
        }
        else if (closedShort) {
            toRecord.setStatusID(STATUS_CLOSED_SHORT);
        }
        else if (fulfilled) {
            toRecord.setStatusID(STATUS_FULFILLED);
        }
        else if (voided) {
            toRecord.setStatusID(STATUS_VOID);
        }
        // Saved on every call, even when no branch changed the status.
        save(toRecord);
    }
}
