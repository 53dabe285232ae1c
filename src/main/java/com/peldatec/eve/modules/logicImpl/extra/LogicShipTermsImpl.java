/*
 * Keeps the transaction manager it is constructed with and defines no other behaviour.
 */
package com.peldatec.eve.modules.logicImpl.extra;

import com.peldatec.eve.modules.EVETransactionManager;
import com.peldatec.eve.modules.logic.extra.LogicShipTerms;

public class LogicShipTermsImpl implements LogicShipTerms {

    private EVETransactionManager etm;

    public LogicShipTermsImpl(EVETransactionManager etm) {
        this.etm = etm;
    }
}
