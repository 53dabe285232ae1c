/*
 * Declares the shipping terms module: its name, the View, Edit and Delete access keys built from
 * that name, and the LogicShipTerms object handed to its constructor, which it keeps.
 */
package com.peldatec.eve.modules;

import com.peldatec.eve.modules.logic.extra.LogicShipTerms;

/**
 * The shipping terms module.
 */
public class ShipTermsModule extends EVEModule
{
    public static final String MODULE_NAME = "Shipping Terms";

    /**
     * Each key is the module name plus a suffix, e.g. "Shipping Terms-Edit"; getAccessList hands
     * out this same array.
     */
    public static final String ACCESS_VIEW = MODULE_NAME + "-View";
    public static final String ACCESS_EDIT = MODULE_NAME + "-Edit";
    public static final String ACCESS_DELETE = MODULE_NAME + "-Delete";
    public static final String[] ACCESS_KEY_LIST = {ACCESS_VIEW, ACCESS_EDIT, ACCESS_DELETE};

    private LogicShipTerms shipTermsLogic;

    public ShipTermsModule(LogicShipTerms shipTermsLogic)
    {
        this.shipTermsLogic = shipTermsLogic;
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
