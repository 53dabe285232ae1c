/*
 * Reads sales orders for picking straight from the SO, SOItem and Pick tables. getSOList pages
 * through issued or in-progress orders that still have sale lines short of their quantity to
 * fulfil. getSODetails takes one order, turns each open line into a pick request and lets Picker
 * allocate the requests in the location groups. It also reports whether a pick is already under
 * way. Both methods share OPEN_LINES, so an order is listed only if getSODetails would find open
 * lines in it.
 */
package com.peldatec.fb.pick;

import com.peldatec.common.data.pick.PickRowDataOLD;
import com.peldatec.common.data.pick.Picker;
import com.peldatec.common.exceptions.pick.PickException;
import com.peldatec.common.tables.so.SOManager;
import com.peldatec.common.tables.so.SORecord;
import com.peldatec.eve.modules.EVEModule;
import com.peldatec.fb.util.DBUtil;
import com.peldatec.fb.util.FBException;
import com.peldatec.jdbm.DBManager;
import com.peldatec.util.Quantity;
import com.dortevia.sdk.constants.SOItemStatusConst;
import com.dortevia.sdk.constants.SOItemTypeConst;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Legacy picking by sales order: the issued orders that still have lines to pick, and for one
 * order the lines allocated to tags (see {@link Picker}).
 */
public class Pick
{
    private static final Log log = LogFactory.getLog(Pick.class);

    /** Issued and in progress (SO.statusID). */
    private static final int SO_ISSUED = 20;
    private static final int SO_IN_PROGRESS = 25;
    /** The order type of sales orders (PickItem.orderTypeID). */
    private static final int ORDER_TYPE_SO = 20;
    /** Pick statuses from started on, before finished. */
    private static final int PICK_STARTED = 20;
    private static final int PICK_FINISHED = 40;

    /** The part of the SQL choosing the sale lines of an order still to pick. */
    private static final String OPEN_LINES = "SOItem.typeID = ? AND SOItem.statusID < ? "
            + "AND SOItem.qtyToFulfill > SOItem.qtyFulfilled + SOItem.qtyPicked";

    private final EVEModule module;

    public Pick(EVEModule module)
    {
        this.module = module;
    }

    private DBManager getDBManager()
    {
        return module.getDBManager();
    }

    /**
     * The issued or in-progress sales orders whose number starts with soNum (all when it is empty)
     * that have sale lines still to pick, in the location groups (all when none are given), by
     * number, from row start (0-based), at most count rows. Each row is {number, customer name,
     * first ship date, SO ID (Integer)}.
     */
    public ArrayList getSOList(String soNum, Object[] locGrpIDs, int start, int count) throws SQLException
    {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT SO.num, Customer.name, SO.dateFirstShip, SO.id FROM SO ");
        sql.append("LEFT JOIN Customer ON Customer.id = SO.customerID ");
        sql.append("WHERE SO.statusID IN (?, ?) AND SO.num LIKE ? ");
        // The EXISTS keeps out orders with nothing left to pick, so a page counts only pickable
        // orders.
        sql.append("AND EXISTS (SELECT 1 FROM SOItem WHERE SOItem.SOID = SO.id AND ").append(OPEN_LINES).append(")");
        ArrayList<Object> params = new ArrayList<Object>();
        params.add(Integer.valueOf(SO_ISSUED));
        params.add(Integer.valueOf(SO_IN_PROGRESS));
        // A prefix match: "10" finds 10, 100 and 1050, and a null or empty soNum finds every
        // number.
        params.add((soNum == null ? "" : soNum) + "%");
        params.add(Integer.valueOf(SOItemTypeConst.SALE.getId()));
        params.add(Integer.valueOf(SOItemStatusConst.FULFILLED.getId()));
        if (locGrpIDs != null && locGrpIDs.length > 0) {
            sql.append(" AND SO.locationGroupID IN (");
            for (int i = 0; i < locGrpIDs.length; i++) {
                sql.append(i == 0 ? "?" : ", ?");
                // IDs arrive as any objects and go through their text, so Integer 3 and "3" both
                // work; text that is not an integer throws NumberFormatException.
                params.add(Integer.valueOf(String.valueOf(locGrpIDs[i])));
            }
            sql.append(")");
        }
        // Ordering by number keeps paging stable. Start 50 with count 25 gives rows 50 to 74 of
        // the ordered result.
        sql.append(" ORDER BY SO.num LIMIT ? OFFSET ?");
        params.add(Integer.valueOf(count));
        params.add(Integer.valueOf(start));

        ArrayList<Object[]> list = new ArrayList<Object[]>();
        ResultSet rs = getDBManager().select(sql.toString(), params.toArray());
        try {
            while (rs.next()) {
                list.add(new Object[] {rs.getString(1), rs.getString(2), rs.getTimestamp(3), Integer.valueOf(rs.getInt(4))});
            }
        }
        finally {
            DBUtil.closeResultSet(rs);
        }
        return list;
    }

    /**
     * The pick of a sales order: its sale lines still to pick (ordered less fulfilled and picked)
     * allocated to tags in the location groups, the part no tag covers as short lines, and the
     * pick already started for the order, if any.
     *
     * @throws FBException when there is no such order or it cannot be read or allocated
     */
    public PickInfo getSODetails(int soID, Object[] locGrpIDs) throws FBException
    {
        try {
            SORecord soRecord = SOManager.getInstance(getDBManager()).findByID(soID);
            if (soRecord == null) {
                // Thrown inside the try but not caught by it, since the catches take only
                // SQLException and PickException, so it reaches the caller with its own message.
                throw new FBException("Sales order " + soID + " does not exist.");
            }
            PickInfo pickInfo = new PickInfo();
            pickInfo.setSORecord(soRecord);

            ArrayList<PickRowDataOLD> requests = new ArrayList<PickRowDataOLD>();
            // qtyLeft is what the line still needs; lines are read in SO line order.
            ResultSet rs = getDBManager().select("SELECT SOItem.id, Product.partID, SOItem.UOMID, "
                    + "SOItem.qtyToFulfill - SOItem.qtyFulfilled - SOItem.qtyPicked AS qtyLeft "
                    + "FROM SOItem JOIN Product ON Product.id = SOItem.productID "
                    + "WHERE SOItem.SOID = ? AND " + OPEN_LINES + " ORDER BY SOItem.SOLineItem",
                    Integer.valueOf(soID), Integer.valueOf(SOItemTypeConst.SALE.getId()),
                    Integer.valueOf(SOItemStatusConst.FULFILLED.getId()));
            try {
                while (rs.next()) {
                    requests.add(new PickRowDataOLD(soID, rs.getInt(1), rs.getInt(2), null, null, 0, "", 0,
                            new Quantity(rs.getBigDecimal(4)), rs.getInt(3), false));
                }
            }
            finally {
                DBUtil.closeResultSet(rs);
            }

            // A PickException from allocation is wrapped and logged by the catch below.
            Picker picker = new Picker(module, true);
            picker.allocate(requests, 0, locGrpIDs);
            pickInfo.addAll(picker.getPickTableData());
            pickInfo.addAllShort(picker.getShortTableData());

            // Only picks from started up to, but not including, finished count; when several
            // match, the lowest ID is taken.
            rs = getDBManager().select("SELECT Pick.id FROM Pick WHERE Pick.statusID >= ? AND Pick.statusID < ? "
                    + "AND EXISTS (SELECT 1 FROM PickItem WHERE PickItem.pickID = Pick.id AND PickItem.orderTypeID = ? "
                    + "AND PickItem.orderID = ?) ORDER BY Pick.id", Integer.valueOf(PICK_STARTED),
                    Integer.valueOf(PICK_FINISHED), Integer.valueOf(ORDER_TYPE_SO), Integer.valueOf(soID));
            try {
                if (rs.next()) {
                    pickInfo.setPickStarted(true);
                    pickInfo.setPickID(rs.getInt(1));
                }
            }
            finally {
                DBUtil.closeResultSet(rs);
            }
            return pickInfo;
        }
        catch (SQLException e) {
            // Both kinds of failure are logged once, through the FBException constructor, and go
            // on as wrapped exceptions that carry their class name.
            throw new FBException(e, log);
        }
        catch (PickException e) {
            throw new FBException(e, log);
        }
    }
}
