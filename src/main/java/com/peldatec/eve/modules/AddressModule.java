/*
 * Defines the address module, which is registered under the name "Address" with the access keys
 * "Address-View", "Address-Edit" and "Address-Delete". It keeps the LogicAddress it is given.
 */
package com.peldatec.eve.modules;

import com.peldatec.eve.modules.logic.accounts.LogicAddress;

/**
 * The address module.
 */
public class AddressModule extends EVEModule
{
    public static final String MODULE_NAME = "Address";

    public static final String ACCESS_VIEW = MODULE_NAME + "-View";
    public static final String ACCESS_EDIT = MODULE_NAME + "-Edit";
    public static final String ACCESS_DELETE = MODULE_NAME + "-Delete";
    /**
     * This is the array getAccessList hands out, in the order view, edit, delete.
     */
    public static final String[] ACCESS_KEY_LIST = {ACCESS_VIEW, ACCESS_EDIT, ACCESS_DELETE};

    private LogicAddress addressLogic;

    public AddressModule(LogicAddress addressLogic)
    {
        this.addressLogic = addressLogic;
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
