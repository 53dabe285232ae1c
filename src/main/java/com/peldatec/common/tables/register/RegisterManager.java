/*
 * Gives Register rows only the lookups and writes inherited from BaseManager, tied to
 * RegisterRecord through the class passed to super.
 */
package com.peldatec.common.tables.register;

import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

/**
 * Reads and writes the rows of the Register table.
 */
public class RegisterManager extends BaseManager<RegisterRecord>
{
    public RegisterManager(DBManager dbm)
    {
        super(dbm, RegisterRecord.class);
    }
}
