/*
 * Gives BaseManager's ShipTerms row access for one DBManager, with getInstance building a new
 * manager on every call.
 */
package com.peldatec.common.tables.shipterms;

import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

/**
 * Reads and writes the rows of the ShipTerms table.
 */
public class ShipTermsManager extends BaseManager<ShipTermsRecord>
{
    public ShipTermsManager(DBManager dbm)
    {
        super(dbm, ShipTermsRecord.class);
    }

    public static ShipTermsManager getInstance(DBManager dbm)
    {
        return new ShipTermsManager(dbm);
    }
}
