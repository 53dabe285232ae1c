package com.peldatec.eve.modules.logic.accounting;

import com.peldatec.eve.modules.EVEModule;

/**
 * The tax rate logic behind the tax rate module.
 */
public interface LogicTaxRate {

    /** The ID of the tax rate list that clients keep (FBDataCacheImpl.getFullList). */
    public static final int SOURCE_ITEM_LIST = "taxRateList".hashCode();

    /**
     * The module this logic hands to SapiFactory.
     */
    public void setModuleForSAPI(EVEModule module);
}
