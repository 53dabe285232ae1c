/*
 * Binds BaseManager to XORecord so that the inherited reads and writes give XO rows; getInstance
 * builds a new manager on every call.
 */
package com.peldatec.common.tables.xo;

import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

/**
 * Reads and writes the rows of the XO table.
 */
public class XOManager extends BaseManager<XORecord>
{
    public XOManager(DBManager dbm)
    {
        super(dbm, XORecord.class);
    }

    public static XOManager getInstance(DBManager dbm)
    {
        return new XOManager(dbm);
    }
}
