package com.peldatec.eve.modules.logic.sales;

import com.peldatec.eve.modules.EVEModule;

/**
 * The discount logic behind the discount module.
 */
public interface LogicDiscount {

    /**
     * The module this logic hands to SapiFactory.
     */
    public void setModuleForSAPI(EVEModule module);
}
