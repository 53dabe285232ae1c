/*
 * Keeps the transaction manager and the memo module given at construction, in fields that nothing
 * else here reads or changes.
 */
package com.peldatec.eve.modules.logicImpl.extra;

import com.peldatec.eve.modules.EVETransactionManager;
import com.peldatec.eve.modules.EveMemoModule;
import com.peldatec.eve.modules.logic.extra.LogicCarrier;

public class LogicCarrierImpl implements LogicCarrier {

    private EVETransactionManager etm;

    private EveMemoModule eveMemoModule;

    public LogicCarrierImpl(EVETransactionManager etm, EveMemoModule eveMemoModule) {
        this.etm = etm;
        this.eveMemoModule = eveMemoModule;
    }
}
