/*
 * Maps one row of the UserGroupRel table onto named column values held by BaseRecord; its setters
 * store a group ID and a user ID, each boxed as Integer.
 */
package com.peldatec.common.tables.usergrouprel;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;

/**
 * A row of the UserGroupRel table.
 */
public class UserGroupRelRecord extends BaseRecord
{
    public static final int TABLE_ID = 780;

    public UserGroupRelRecord()
    {
        super("UserGroupRel", TABLE_ID);
    }

    public UserGroupRelRecord(RecordCore core)
    {
        super(core);
    }

    public void setGroupID(int v) { setValue("groupID", Integer.valueOf(v)); }

    public void setUserID(int v) { setValue("userID", Integer.valueOf(v)); }
}
