/*
 * Carries OrderHistory rows to and from the database using only BaseManager's generic methods; it
 * has no getInstance and is built through its constructor.
 */
package com.peldatec.common.tables.orderhistory;

import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

/**
 * Reads and writes the rows of the OrderHistory table.
 */
public class OrderHistoryManager extends BaseManager<OrderHistoryRecord>
{
    public OrderHistoryManager(DBManager dbm)
    {
        super(dbm, OrderHistoryRecord.class);
    }

}
