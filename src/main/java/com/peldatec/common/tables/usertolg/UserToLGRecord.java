/*
 * Maps one row of the UserToLG table onto named column values held by BaseRecord; its setters
 * store a user ID, a location group ID and a default flag.
 */
package com.peldatec.common.tables.usertolg;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;

/**
 * A row of the UserToLG table.
 */
public class UserToLGRecord extends BaseRecord
{
    public static final int TABLE_ID = 790;

    public UserToLGRecord()
    {
        super("UserToLG", TABLE_ID);
    }

    public UserToLGRecord(RecordCore core)
    {
        super(core);
    }

    public void setUserID(int v) { setValue("userID", Integer.valueOf(v)); }

    public void setLocationGroupID(int v) { setValue("locationGroupID", Integer.valueOf(v)); }

    /**
     * The flag is stored boxed as Boolean, and the IDs above as Integer.
     */
    public void setDefaultFlag(boolean v) { setValue("defaultFlag", Boolean.valueOf(v)); }
}
