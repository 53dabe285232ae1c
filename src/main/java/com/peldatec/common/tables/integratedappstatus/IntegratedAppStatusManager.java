/*
 * Ties the IntegratedAppStatus table to a manager with BaseManager's general access and nothing
 * added; getInstance builds a new manager on each call.
 */
package com.peldatec.common.tables.integratedappstatus;

import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

/**
 * Reads and writes the rows of the IntegratedAppStatus table.
 */
public class IntegratedAppStatusManager extends BaseManager<IntegratedAppStatusRecord>
{
    public IntegratedAppStatusManager(DBManager dbm)
    {
        super(dbm, IntegratedAppStatusRecord.class);
    }

    public static IntegratedAppStatusManager getInstance(DBManager dbm)
    {
        return new IntegratedAppStatusManager(dbm);
    }
}
