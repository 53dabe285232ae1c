package com.peldatec.eve.modules.logicImpl;

import com.peldatec.eve.modules.EVEModule;
import com.peldatec.eve.modules.logicImpl.setup.LogicSysPropertiesImpl;
import com.peldatec.eve.spring.ConfigEveThread;
import com.peldatec.jdbm.DBManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import java.sql.ResultSet;
import java.sql.SQLException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The numbered settings of LogicSysPropertiesImpl.
 */
public class LogicTest
{
    private static final String URL = "jdbc:h2:mem:logic;DB_CLOSE_DELAY=-1";

    /** A module to hand to the logic, as the server's modules are handed. */
    public static class TestModule extends EVEModule
    {
        public String getModuleName()
        {
            return "LogicTest";
        }

        public String[] getAccessList()
        {
            return new String[0];
        }
    }

    private static DBManager dbm;
    private static AnnotationConfigApplicationContext context;
    private static TestModule module;

    @BeforeAll
    static void setUp()
    {
        context = new AnnotationConfigApplicationContext();
        context.getBeanFactory().registerSingleton("dbManager", openDatabase());
        context.register(ConfigEveThread.class, TestModule.class);
        context.refresh();
        dbm = context.getBean(DBManager.class);
        module = context.getBean(TestModule.class);
        module.setupModule(dbm, null, context);
    }

    private static DBManager openDatabase()
    {
        try {
            return new DBManager(URL, "sa", "");
        }
        catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @AfterAll
    static void tearDown()
    {
        context.close();
        dbm.close();
    }

    private static String stored(String key) throws SQLException
    {
        ResultSet rs = dbm.select("SELECT SYSValue FROM SysProperties WHERE SYSKey = ?", key);
        try {
            return rs.next() ? rs.getString(1) : null;
        }
        finally {
            rs.getStatement().close();
        }
    }

    @Test
    void incPropertyHandsOutTheNumberAndSavesTheNext() throws SQLException
    {
        dbm.execute("INSERT INTO SysProperties (SYSKey, SYSValue) VALUES (?, ?)", "LogicTest Number", "SO-0099");
        assertEquals("SO-0099", LogicSysPropertiesImpl.getIncProperty(module, "LogicTest Number"));
        // Committed by the call itself: a rollback of the request keeps the next number.
        dbm.rollback();
        assertEquals("SO-0100", stored("LogicTest Number"));
        assertEquals("SO-0100", LogicSysPropertiesImpl.getIncProperty(module, "LogicTest Number"));
        // A setting that is not there means the numbering is off.
        assertNull(LogicSysPropertiesImpl.getIncProperty(module, "LogicTest Missing"));
        assertNull(stored("LogicTest Missing"));
    }
}
