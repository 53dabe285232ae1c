/*
 * Builds one EVETransactionManager on the DBManager found in the context and gives that same
 * instance to the accounts, reports and setup repositories, so all three share it. Spring fills
 * each method's parameter from the other beans. The DBManager must therefore be in the context
 * before refresh, or the context fails to start.
 */
package com.peldatec.eve.spring;

import com.dortevia.repo.RepositoryAccounts;
import com.dortevia.repo.RepositoryReports;
import com.dortevia.repo.RepositorySetup;
import com.peldatec.eve.modules.EVETransactionManager;
import com.peldatec.jdbm.DBManager;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The beans of the server's runtime that ConfigCore's beans are built with. The server registers
 * its DBManager in the context (as a singleton) before the context is refreshed. The repositories,
 * which ConfigCore and the modules autowire or look up, work in the transaction of the
 * EVETransactionManager.
 */
@Configuration
public class ConfigEveThread
{
    @Bean
    public EVETransactionManager getEVETransactionManager(DBManager dbManager)
    {
        return new EVETransactionManager(dbManager);
    }

    @Bean
    public RepositoryAccounts getRepositoryAccounts(EVETransactionManager eveTransactionManager)
    {
        return new RepositoryAccounts(eveTransactionManager);
    }

    @Bean
    public RepositoryReports getRepositoryReports(EVETransactionManager eveTransactionManager)
    {
        return new RepositoryReports(eveTransactionManager);
    }

    @Bean
    public RepositorySetup getRepositorySetup(EVETransactionManager eveTransactionManager)
    {
        return new RepositorySetup(eveTransactionManager);
    }
}
