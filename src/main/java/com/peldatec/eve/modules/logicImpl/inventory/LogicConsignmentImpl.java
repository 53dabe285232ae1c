/*
 * Holds the transaction manager passed to the constructor and a module supplied afterwards through
 * setModuleForSAPI; no other behaviour is defined here.
 */
package com.peldatec.eve.modules.logicImpl.inventory;

import com.peldatec.eve.modules.EVEModule;
import com.peldatec.eve.modules.EVETransactionManager;
import com.peldatec.eve.modules.logic.inventory.LogicConsignment;

public class LogicConsignmentImpl implements LogicConsignment {

    private EVETransactionManager etm;

    private EVEModule moduleForSAPI;

    public LogicConsignmentImpl(EVETransactionManager etm) {
        this.etm = etm;
    }

    @Override
    public void setModuleForSAPI(EVEModule module) {
        // Each call replaces the module set before, and null is stored as given.
        this.moduleForSAPI = module;
    }
}
