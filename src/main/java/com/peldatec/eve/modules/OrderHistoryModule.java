/*
 * Writes one OrderHistoryRecord per call through the module's save, filled from the caller's order
 * type, order ID and comment, plus an optional table ID and record ID. The three-argument form
 * passes 0 for both of those IDs. The user comes from the module's session when there is one.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.tables.orderhistory.OrderHistoryManager;
import com.peldatec.common.tables.orderhistory.OrderHistoryRecord;

import java.sql.SQLException;
import java.util.Date;

/**
 * The history of the orders (purchase, sales and transfer orders): one OrderHistory row for each
 * event the other modules note, such as a pick or a shipment created, shipped or deleted. Nothing
 * is committed here; the calling module commits with its own work.
 */
public class OrderHistoryModule extends EVEModule
{
    public static final String MODULE_NAME = "Order History";

    public static final String ACCESS_VIEW = MODULE_NAME + "-View";
    public static final String[] ACCESS_KEY_LIST = {ACCESS_VIEW};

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
     * Notes an event of the order that concerns no record of its own.
     */
    public void createOrderHistory(int orderTypeID, int orderID, String comment) throws SQLException
    {
        createOrderHistory(orderTypeID, orderID, comment, 0, 0);
    }

    /**
     * Notes an event of the order, with the record it concerns (its table ID and ID), dated now
     * and signed by the request's user (0 when no user's request runs).
     */
    public void createOrderHistory(int orderTypeID, int orderID, String comment, int tableID, int recordID)
            throws SQLException
    {
        // A manager is made on every call, because this module builds none in onInit.
        OrderHistoryRecord history = new OrderHistoryManager(getDBManager()).getNewRecord();
        history.setOrderTypeID(orderTypeID);
        history.setOrderID(orderID);
        history.setComment(comment);
        history.setTableID(tableID);
        history.setRecordID(recordID);
        // getUserID is called only when a session exists, so a call made outside any client
        // request records user 0.
        history.setUserID(getSession() == null ? 0 : getUserID());
        // The record is dated by the server clock at the moment of the call.
        history.setDateCreated(new Date());
        save(history);
    }
}
