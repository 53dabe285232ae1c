/*
 * Registers the user group module with the module framework under its name and the three access
 * keys (view, edit and delete) that permissions are checked against. The report and user group
 * logic it receives are stored in fields.
 */
package com.peldatec.eve.modules;

import com.peldatec.eve.modules.logic.setup.LogicUserGroup;
import com.peldatec.eve.modules.logic.extra.LogicReport;

/**
 * The user group module.
 */
public class UserGroupModule extends EVEModule
{
    public static final String MODULE_NAME = "User Group";

    public static final String ACCESS_VIEW = MODULE_NAME + "-View";
    public static final String ACCESS_EDIT = MODULE_NAME + "-Edit";
    public static final String ACCESS_DELETE = MODULE_NAME + "-Delete";
    /**
     * getAccessList returns this same array to every caller, not a copy.
     */
    public static final String[] ACCESS_KEY_LIST = {ACCESS_VIEW, ACCESS_EDIT, ACCESS_DELETE};

    private LogicUserGroup userGroupLogic;

    private LogicReport reportLogic;

    public UserGroupModule(LogicUserGroup userGroupLogic, LogicReport reportLogic)
    {
        this.userGroupLogic = userGroupLogic;
        this.reportLogic = reportLogic;
    }

    @Override
    public String getModuleName()
    {
        return MODULE_NAME;
    }

    @Override
    public String[] getAccessList()
    {
        return ACCESS_KEY_LIST;
    }
}
