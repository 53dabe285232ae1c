/*
 * Registers the module named "Schedule" with its view, edit and delete access keys and nothing
 * else.
 */
package com.peldatec.eve.modules;

/**
 * The Schedule module.
 */
public class ScheduleModule extends EVEModule
{
    public static final String MODULE_NAME = "Schedule";

    public static final String ACCESS_VIEW = MODULE_NAME + "-View";
    public static final String ACCESS_EDIT = MODULE_NAME + "-Edit";
    public static final String ACCESS_DELETE = MODULE_NAME + "-Delete";
    /**
     * Returned as is by getAccessList.
     */
    public static final String[] ACCESS_KEY_LIST = {ACCESS_VIEW, ACCESS_EDIT, ACCESS_DELETE};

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
