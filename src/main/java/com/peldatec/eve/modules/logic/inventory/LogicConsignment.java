package com.peldatec.eve.modules.logic.inventory;

import com.peldatec.eve.modules.EVEModule;

/**
 * The consignment logic behind the consignment module.
 */
public interface LogicConsignment {

    /**
     * The module this logic hands to SapiFactory.
     */
    public void setModuleForSAPI(EVEModule module);
}
