/*
 * Holds the transaction manager that report reads and saves are meant to go through.
 */
package com.dortevia.repo;

import com.peldatec.eve.modules.EVETransactionManager;

/**
 * The store of the reports that the report and user-group logic read and save, in the server's
 * transaction.
 */
public class RepositoryReports
{
    private final EVETransactionManager transactionManager;

    public RepositoryReports(EVETransactionManager transactionManager)
    {
        this.transactionManager = transactionManager;
    }
}
