/*
 * Holds the transaction manager from the constructor and a module set afterwards through
 * setModuleForSAPI; no other behaviour appears in this class.
 */
package com.peldatec.eve.modules.logicImpl.sales;

import com.peldatec.eve.modules.EVEModule;
import com.peldatec.eve.modules.EVETransactionManager;
import com.peldatec.eve.modules.logic.sales.LogicDiscount;

public class LogicDiscountImpl implements LogicDiscount {

    private EVETransactionManager etm;

    private EVEModule moduleForSAPI;

    public LogicDiscountImpl(EVETransactionManager etm) {
        this.etm = etm;
    }

    @Override
    public void setModuleForSAPI(EVEModule module) {
        // Replaces whatever module was set before, storing null as given.
        this.moduleForSAPI = module;
    }
}
