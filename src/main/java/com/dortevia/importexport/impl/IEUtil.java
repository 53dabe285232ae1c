/*
 * Keeps one static DBManager and PickManager shared by all importers and exporters, which init
 * switches to the calling module's database.
 */
package com.dortevia.importexport.impl;

import com.peldatec.common.tables.pick.PickManager;
import com.peldatec.eve.modules.EVEModule;
import com.peldatec.jdbm.DBManager;

/**
 * What the import and export classes share: the database of the module they run in, and the
 * text of values in the CSV files.
 */
public class IEUtil
{
    public static DBManager dbManager = null;
    public static PickManager pickManager = null;

    /**
     * Points the shared managers at the module's database; call before using them.
     */
    public static synchronized void init(EVEModule eveModule)
    {
        // A reference comparison: passing the same DBManager again keeps the existing PickManager,
        // and a different one replaces both fields together under the class lock.
        if (dbManager != eveModule.getDBManager()) {
            dbManager = eveModule.getDBManager();
            pickManager = PickManager.getInstance(dbManager);
        }
    }

    /**
     * A flag as a CSV cell: "Y" or "N".
     */
    public static String getBooleanShortStr(boolean value)
    {
        return value ? "Y" : "N";
    }
}
