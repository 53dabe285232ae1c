/*
 * Maps one row of the SysUser table onto named column values held by BaseRecord, with getters and
 * setters for the user name, userPwd and initials.
 */
package com.peldatec.common.tables.sysuser;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;

/**
 * A row of the SysUser table.
 */
public class SysUserRecord extends BaseRecord
{
    public static final int TABLE_ID = 730;
    /**
     * Same value as TABLE_ID; it is the recordType that TrackingInfoManager.findAllByRecord takes
     * for a SysUser row.
     */
    public static final int RECORD_TYPE = TABLE_ID;

    public SysUserRecord()
    {
        super("SysUser", TABLE_ID);
    }

    public SysUserRecord(RecordCore core)
    {
        super(core);
    }

    public String getUserName() { return getString("userName"); }

    public void setUserName(String v) { setValue("userName", v); }

    public String getUserPwd() { return getString("userPwd"); }

    public void setUserPwd(String v) { setValue("userPwd", v); }

    public String getInitials() { return getString("initials"); }

    public void setInitials(String v) { setValue("initials", v); }
}
