/*
 * Registers the monitor module under the name "Monitor", with view, edit and delete access keys
 * built from that name, and holds the LogicMonitor it is constructed with.
 */
package com.peldatec.eve.modules;

import com.peldatec.eve.modules.logic.inventory.LogicMonitor;

/**
 * The Monitor module.
 */
public class MonitorModule extends EVEModule
{
    public static final String MODULE_NAME = "Monitor";

    public static final String ACCESS_VIEW = MODULE_NAME + "-View";
    public static final String ACCESS_EDIT = MODULE_NAME + "-Edit";
    public static final String ACCESS_DELETE = MODULE_NAME + "-Delete";
    public static final String[] ACCESS_KEY_LIST = {ACCESS_VIEW, ACCESS_EDIT, ACCESS_DELETE};

    private LogicMonitor monitorLogic;

    /**
     * The LogicMonitor comes from whoever builds the module; the module never creates one itself.
     */
    public MonitorModule(LogicMonitor monitorLogic)
    {
        this.monitorLogic = monitorLogic;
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
