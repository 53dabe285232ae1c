/*
 * Exercises the module dispatcher against an in-memory H2 database. setUp builds a Spring context
 * once, takes the TestModule bean from it, wires that bean to the shared DBManager and a
 * MessageBroadcaster, and initialises it before any test runs. Each test builds a request naming
 * one handler and checks the message type that dispatch returns. The insert tests then count rows
 * through a second connection, so only committed rows are seen. All tests share the static dbm,
 * broadcaster and module, so uncommitted work or a hook left registered by one test carries into
 * the others.
 */
package com.peldatec.eve.modules;

import com.dortevia.util.annotation.ClientCalled;
import com.dortevia.util.annotation.Transactional;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.event.EventLocation;
import com.peldatec.eve.event.MesgConst;
import com.peldatec.eve.event.MessageBroadcaster;
import com.peldatec.eve.spring.ConfigEveThread;
import com.peldatec.jdbm.DBManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import java.sql.ResultSet;
import java.sql.SQLException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

/**
 * The dispatcher: which handlers a client reaches, the transaction of a @Transactional handler,
 * and the veto of a hook.
 */
public class DispatchTest
{
    /**
     * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after a connection closes, so the
     * short-lived connections that rows opens see the same data as dbm.
     */
    private static final String URL = "jdbc:h2:mem:dispatch;DB_CLOSE_DELAY=-1";

    /** A module with a listed handler, a @ClientCalled one, an unlisted plain one and a hook. */
    public static class TestModule extends EVEModule
    {
        static {
            // Runs when the class is initialised, which happens no later than registration in
            // setUp, so the key is listed before onInit; initCopiesRegisteredSysProperties expects
            // its stored value "on" as a system property.
            sysPropertyNames.put("DispatchTest property", "DispatchTest property");
        }

        public String getModuleName()
        {
            return "Test";
        }

        public String[] getAccessList()
        {
            return new String[0];
        }

        protected String[] getHandlerNames()
        {
            // Only "listed" is named here: annotated reaches clients through @ClientCalled alone,
            // and plain is in neither place and must be refused.
            return new String[] {"listed"};
        }

        public EVEvent listed(EVEvent request)
        {
            return EVEventUtil.createResponse(request, MesgConst.MESG_RESPONSE);
        }

        @ClientCalled
        public EVEvent annotated(EVEvent request)
        {
            return EVEventUtil.createResponse(request, MesgConst.MESG_RESPONSE);
        }

        public EVEvent plain(EVEvent request)
        {
            return EVEventUtil.createResponse(request, MesgConst.MESG_RESPONSE);
        }

        @ClientCalled
        @Transactional
        public EVEvent insert(EVEvent request) throws SQLException
        {
            // The row is written before the fail check, so on a failing request it exists
            // uncommitted and only the rollback of the @Transactional handler removes it.
            getDBManager().execute("INSERT INTO SysProperties (SYSKey, SYSValue) VALUES (?, ?)",
                    request.getString("key"), "x");
            if (request.getBoolean("fail")) {
                throw new IllegalStateException("failed after the insert");
            }
            return EVEventUtil.createResponse(request, MesgConst.MESG_RESPONSE);
        }

        public int answer(EVEvent event)
        {
            // Hook target: fireTrigger passes back whatever this returns, so the event's answer
            // value decides the veto.
            return event.getInt("answer");
        }
    }

    private static DBManager dbm;
    private static AnnotationConfigApplicationContext context;
    private static MessageBroadcaster broadcaster;
    private static TestModule module;

    @BeforeAll
    static void setUp() throws SQLException
    {
        dbm = new DBManager(URL, "sa", "");
        // Committed so that the property row is visible to other connections, not only to dbm.
        dbm.execute("INSERT INTO SysProperties (SYSKey, SYSValue) VALUES (?, ?)", "DispatchTest property", "on");
        dbm.commit();
        context = new AnnotationConfigApplicationContext();
        // Registered as an existing singleton before refresh, so the context holds this same
        // DBManager under the name dbManager.
        context.getBeanFactory().registerSingleton("dbManager", dbm);
        context.register(ConfigEveThread.class, TestModule.class);
        context.refresh();
        broadcaster = new MessageBroadcaster("test");
        dbm.setBroadcaster(broadcaster);
        module = context.getBean(TestModule.class);
        // setupModule gives the module its DBManager, broadcaster and context, and must come
        // before onInit.
        module.setupModule(dbm, broadcaster, context);
        module.onInit();
    }

    @AfterAll
    static void tearDown()
    {
        context.close();
        dbm.close();
    }

    private static EVEvent request(String handler)
    {
        // The handler name travels as the third part of the destination location; the message
        // number is 1.
        return EVEventUtil.createEvent(new EventLocation("client", "Client", "ui"),
                new EventLocation("test", "Test", handler), MesgConst.MESG_REQUEST, 1);
    }

    private static int rows(String key) throws SQLException
    {
        // A second connection sees only what was committed.
        DBManager other = new DBManager(URL, "sa", "");
        // COUNT(*) always yields one row, so a single next() is enough. The finally block closes
        // the second connection even if the select fails.
        try (ResultSet rs = other.select("SELECT COUNT(*) FROM SysProperties WHERE SYSKey = ?", key)) {
            rs.next();
            return rs.getInt(1);
        }
        finally {
            other.close();
        }
    }

    @Test
    void listedHandlerAnswers()
    {
        assertEquals(102, module.dispatch(request("listed")).getMessageType());
    }

    @Test
    void clientCalledHandlerAnswersUnlisted()
    {
        assertEquals(102, module.dispatch(request("annotated")).getMessageType());
    }

    @Test
    void plainUnlistedMethodIsRefused()
    {
        assertEquals(201, module.dispatch(request("plain")).getMessageType());
        // A method that does not exist gets the same refusal as an existing but unlisted one.
        assertEquals(201, module.dispatch(request("nonexistent")).getMessageType());
    }

    @Test
    void transactionalHandlerIsCommitted() throws SQLException
    {
        EVEvent request = request("insert");
        request.add("key", "committed");
        assertEquals(102, module.dispatch(request).getMessageType());
        assertEquals(1, rows("committed"));
    }

    @Test
    void failingTransactionalHandlerIsRolledBack() throws SQLException
    {
        EVEvent request = request("insert");
        request.add("key", "rolled back");
        request.add("fail", true);
        EVEvent response = module.dispatch(request);
        assertEquals(201, response.getMessageType());
        assertEquals("failed after the insert", response.getString("errorMessage"));
        // Committing dbm here would make the row visible to rows if it had survived, so a count of
        // 0 shows that the dispatcher rolled it back.
        dbm.commit();
        assertEquals(0, rows("rolled back"));
    }

    @Test
    void nonZeroHookAnswerVetoes()
    {
        broadcaster.registerHook(4711, module, "answer");
        EVEvent event = EVEventUtil.createEvent();
        event.add("answer", 52);
        // The hook returns 52, and fireTrigger passes that nonzero value on as the veto.
        assertEquals(52, broadcaster.fireTrigger(4711, event));
        broadcaster.setTriggersEnabled(false);
        // With triggers disabled, the hook is not consulted and the result is 0.
        assertEquals(0, broadcaster.fireTrigger(4711, event));
        broadcaster.setTriggersEnabled(true);
        broadcaster.unregisterHook(4711, module, "answer");
        // After unregistering, no hook answers and the result is 0 again; this also leaves the
        // broadcaster clean for other tests.
        assertEquals(0, broadcaster.fireTrigger(4711, event));
    }

    @Test
    void initCopiesRegisteredSysProperties()
    {
        assertEquals("on", System.getProperty("DispatchTest property"));
        // getInstance must give back the very Spring bean that setUp initialised.
        assertSame(module, EVEModule.getInstance(TestModule.class));
    }
}
