package com.peldatec.eve.spring;

import com.peldatec.eve.modules.EVETransactionManager;
import com.peldatec.jdbm.DBManager;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The beans of the server's runtime that ConfigCore's beans are built with. The server registers
 * its DBManager in the context (as a singleton) before the context is refreshed.
 * <p>
 * TODO (business-objects issue): the beans com.dortevia.repo.RepositoryAccounts,
 * RepositoryReports and RepositorySetup, which ConfigCore and the modules autowire or look up, go
 * here once those classes exist.
 */
@Configuration
public class ConfigEveThread
{
    @Bean
    public EVETransactionManager getEVETransactionManager(DBManager dbManager)
    {
        return new EVETransactionManager(dbManager);
    }
}
