/*
 * Defines the Consignment module, registered as "Consignment" with the access keys
 * "Consignment-View", "Consignment-Edit" and "Consignment-Delete". It keeps the LogicConsignment
 * it is given.
 */
package com.peldatec.eve.modules;

import com.peldatec.eve.modules.logic.inventory.LogicConsignment;

/**
 * The Consignment module.
 */
public class ConsignmentModule extends EVEModule
{
    public static final String MODULE_NAME = "Consignment";

    public static final String ACCESS_VIEW = MODULE_NAME + "-View";
    public static final String ACCESS_EDIT = MODULE_NAME + "-Edit";
    public static final String ACCESS_DELETE = MODULE_NAME + "-Delete";
    /**
     * The same array is returned by getAccessList.
     */
    public static final String[] ACCESS_KEY_LIST = {ACCESS_VIEW, ACCESS_EDIT, ACCESS_DELETE};

    private LogicConsignment consignmentLogic;

    public ConsignmentModule(LogicConsignment consignmentLogic)
    {
        this.consignmentLogic = consignmentLogic;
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
