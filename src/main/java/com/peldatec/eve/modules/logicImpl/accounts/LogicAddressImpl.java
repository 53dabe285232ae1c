/*
 * Keeps the accounts repository and the transaction manager given at construction, in fields that
 * nothing else here reads or changes.
 */
package com.peldatec.eve.modules.logicImpl.accounts;

import com.dortevia.repo.RepositoryAccounts;
import com.peldatec.eve.modules.EVETransactionManager;
import com.peldatec.eve.modules.logic.accounts.LogicAddress;

public class LogicAddressImpl implements LogicAddress {

    private RepositoryAccounts repositoryAccounts;

    private EVETransactionManager etm;

    public LogicAddressImpl(RepositoryAccounts repositoryAccounts, EVETransactionManager etm) {
        this.repositoryAccounts = repositoryAccounts;
        this.etm = etm;
    }
}
