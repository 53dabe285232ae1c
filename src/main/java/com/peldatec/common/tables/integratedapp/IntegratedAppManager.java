/*
 * Ties the IntegratedApp table to a manager with BaseManager's general access and nothing added;
 * getInstance builds a new manager on each call.
 */
package com.peldatec.common.tables.integratedapp;

import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

/**
 * Reads and writes the rows of the IntegratedApp table.
 */
public class IntegratedAppManager extends BaseManager<IntegratedAppRecord>
{
    public IntegratedAppManager(DBManager dbm)
    {
        super(dbm, IntegratedAppRecord.class);
    }

    public static IntegratedAppManager getInstance(DBManager dbm)
    {
        return new IntegratedAppManager(dbm);
    }
}
