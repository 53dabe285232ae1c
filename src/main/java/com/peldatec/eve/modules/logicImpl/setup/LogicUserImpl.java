/*
 * Keeps the transaction manager and report logic given to its constructor; no behaviour beyond
 * storing them is defined here.
 */
package com.peldatec.eve.modules.logicImpl.setup;

import com.peldatec.eve.modules.EVETransactionManager;
import com.peldatec.eve.modules.logic.extra.LogicReport;
import com.peldatec.eve.modules.logic.setup.LogicUser;

public class LogicUserImpl implements LogicUser {

    private EVETransactionManager etm;

    private LogicReport reportLogic;

    public LogicUserImpl(EVETransactionManager etm, LogicReport reportLogic) {
        this.etm = etm;
        this.reportLogic = reportLogic;
    }
}
