/*
 * Stores the transaction manager given at construction and a module set later through
 * setModuleForSAPI, with no further logic here.
 */
package com.peldatec.eve.modules.logicImpl.inventory;

import com.peldatec.eve.modules.EVEModule;
import com.peldatec.eve.modules.EVETransactionManager;
import com.peldatec.eve.modules.logic.inventory.LogicMonitor;

public class LogicMonitorImpl implements LogicMonitor {

    private EVETransactionManager etm;

    private EVEModule moduleForSAPI;

    public LogicMonitorImpl(EVETransactionManager etm) {
        this.etm = etm;
    }

    @Override
    public void setModuleForSAPI(EVEModule module) {
        // A later call overwrites the earlier module, and null is kept as passed.
        this.moduleForSAPI = module;
    }
}
