/*
 * Holds the transaction manager given at construction and the module passed in later through
 * setModuleForSAPI; it has no other members or behaviour.
 */
package com.peldatec.eve.modules.logicImpl.accounting;

import com.peldatec.eve.modules.EVEModule;
import com.peldatec.eve.modules.EVETransactionManager;
import com.peldatec.eve.modules.logic.accounting.LogicTaxRate;

public class LogicTaxRateImpl implements LogicTaxRate {

    private EVETransactionManager etm;

    private EVEModule moduleForSAPI;

    public LogicTaxRateImpl(EVETransactionManager etm) {
        this.etm = etm;
    }

    @Override
    public void setModuleForSAPI(EVEModule module) {
        this.moduleForSAPI = module;
    }
}
