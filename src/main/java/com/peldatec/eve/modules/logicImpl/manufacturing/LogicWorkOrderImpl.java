/*
 * Keeps the transaction manager and utility module handed to its constructor; both are fixed at
 * construction and no methods act on them here.
 */
package com.peldatec.eve.modules.logicImpl.manufacturing;

import com.peldatec.eve.modules.EVETransactionManager;
import com.peldatec.eve.modules.UtilModule;
import com.peldatec.eve.modules.logic.manufacturing.LogicWorkOrder;

public class LogicWorkOrderImpl implements LogicWorkOrder {

    private EVETransactionManager etm;

    private UtilModule utilModule;

    public LogicWorkOrderImpl(EVETransactionManager etm, UtilModule utilModule) {
        this.etm = etm;
        this.utilModule = utilModule;
    }
}
