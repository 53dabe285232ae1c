/*
 * Holds one EVEModule and hands out managers. Each manager keeps a reference back to this object,
 * so all of them use the module's database and share its one transaction.
 */
package com.dortevia.sapi;

import com.peldatec.eve.modules.EVEModule;
import com.peldatec.jdbm.DBManager;

/**
 * The in-process API of one module: its managers load and save the business objects on the
 * module's database, inside the module's transaction.
 */
public class SapiManager
{
    private final EVEModule module;

    SapiManager(EVEModule module)
    {
        this.module = module;
    }

    public EVEModule getModule()
    {
        return module;
    }

    public DBManager getDBManager()
    {
        // Asked of the module on every call and never cached, so managers always get the module's
        // current DBManager.
        return module.getDBManager();
    }

    public ObjectManager createObjectManager()
    {
        return new ObjectManager(this);
    }

    public ContactManager createContactManager()
    {
        return new ContactManager(this);
    }

    public OrderManager createOrderManager()
    {
        return new OrderManager(this);
    }

    public InventoryManager createInventoryManager()
    {
        return new InventoryManager(this);
    }

    public DataManager createDataManager()
    {
        return new DataManager(this);
    }

    /**
     * Undoes the module's transaction.
     */
    public void rollback()
    {
        // Undoes whatever the managers saved without committing, for example after
        // saveSalesOrder(order, false).
        module.rollback();
    }
}
