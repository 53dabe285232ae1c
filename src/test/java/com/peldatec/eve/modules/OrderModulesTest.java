/*
 * Checks that firing the PO item fulfilled trigger reaches a registered hook with the item ID,
 * quantity and reference item ID. It also checks that a non-zero answer from the hook makes the
 * firing method throw. One in-memory database and one Spring context are built once for the class.
 * Every `EVEModule` bean in that context is then set up against the shared `DBManager` and
 * broadcaster. The hook's state and registrations therefore persist across tests.
 */
package com.peldatec.eve.modules;

import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.MessageBroadcaster;
import com.peldatec.eve.spring.ConfigEveThread;
import com.peldatec.jdbm.DBManager;
import com.peldatec.util.Quantity;

import org.junit.jupiter.api.AfterAll;
import java.sql.SQLException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The PO item fulfilled trigger reaching a hook.
 */
public class OrderModulesTest
{
    /**
     * A fixed name with `DB_CLOSE_DELAY=-1` keeps one database alive for all tests in the class.
     */
    private static final String URL = "jdbc:h2:mem:ordermodules;DB_CLOSE_DELAY=-1";

    /** A module whose hook keeps the last event it was given and answers as told. */
    public static class HookModule extends EVEModule
    {
        EVEvent seen;
        int answer;

        public String getModuleName()
        {
            return "Hook";
        }

        public String[] getAccessList()
        {
            return new String[0];
        }

        public int onFulfilled(EVEvent event)
        {
            seen = event;
            return answer;
        }
    }

    private static DBManager dbm;
    private static AnnotationConfigApplicationContext context;

    @BeforeAll
    static void setUp() throws SQLException
    {
        dbm = new DBManager(URL, "sa", "");
        context = new AnnotationConfigApplicationContext();
        // Registered under the name `dbManager` so beans from `ConfigEveThread` can be given the
        // existing manager.
        context.getBeanFactory().registerSingleton("dbManager", dbm);
        context.register(ConfigEveThread.class, HookModule.class);
        // `POModule` is built by a supplier with a null argument instead of being created by the
        // context from its constructor.
        context.registerBean(POModule.class, () -> new POModule(null));
        context.refresh();
        MessageBroadcaster broadcaster = new MessageBroadcaster("test");
        dbm.setBroadcaster(broadcaster);
        // Sets up every `EVEModule` bean, including the hook module, so each has the broadcaster
        // and `getBroadcaster` works in the test.
        for (EVEModule module : context.getBeansOfType(EVEModule.class).values()) {
            module.setupModule(dbm, broadcaster, context);
            module.onInit();
        }
    }

    @AfterAll
    static void tearDown()
    {
        context.close();
        dbm.close();
    }

    @Test
    void poItemFulfilledReachesTheHookAndItsRefusalFails() throws Exception
    {
        HookModule hook = context.getBean(HookModule.class);
        POModule poModule = context.getBean(POModule.class);
        // `onFulfilled` is registered by name on the broadcaster shared by every module; the
        // registration outlives this test.
        hook.getBroadcaster().registerHook(POModule.TRIGGER_POITEM_FULFILLED, hook, "onFulfilled");

        poModule.firePOItemFulfilled(5, new Quantity(3), 7);
        assertEquals(5, hook.seen.getInt("poItemID"));
        assertEquals(new Quantity(3), hook.seen.getQuantity("qty"));
        assertEquals(7, hook.seen.getInt("refItemID"));

        hook.answer = 52;
        // A non-zero hook answer, here 52, makes `firePOItemFulfilled` throw.
        assertThrows(Exception.class, () -> poModule.firePOItemFulfilled(5, new Quantity(3), 7));
        // Reset because the hook module is a shared singleton, and a later firing would otherwise
        // be refused.
        hook.answer = 0;
    }
}
