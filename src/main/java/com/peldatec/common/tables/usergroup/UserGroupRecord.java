/*
 * Maps one row of the UserGroup table onto named column values held by BaseRecord; only the name
 * can be set through it.
 */
package com.peldatec.common.tables.usergroup;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;

/**
 * A row of the UserGroup table.
 */
public class UserGroupRecord extends BaseRecord
{
    public static final int TABLE_ID = 770;

    public UserGroupRecord()
    {
        super("UserGroup", TABLE_ID);
    }

    public UserGroupRecord(RecordCore core)
    {
        super(core);
    }

    public void setName(String v) { setValue("name", v); }
}
