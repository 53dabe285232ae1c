package com.peldatec.eve.modules.logic.inventory;

import com.peldatec.eve.modules.EVEModule;

/**
 * The monitor logic behind the monitor module.
 */
public interface LogicMonitor {

    /**
     * The module this logic hands to SapiFactory.
     */
    public void setModuleForSAPI(EVEModule module);
}
