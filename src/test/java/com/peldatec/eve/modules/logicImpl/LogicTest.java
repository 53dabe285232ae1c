package com.peldatec.eve.modules.logicImpl;

import com.dortevia.fbdata.reports.Report;
import com.dortevia.repo.RepositoryReports;
import com.peldatec.eve.modules.EVEModule;
import com.peldatec.eve.modules.EVETransactionManager;
import com.peldatec.eve.modules.logicImpl.extra.LogicReportImpl;
import com.peldatec.eve.modules.logicImpl.setup.LogicSysPropertiesImpl;
import com.peldatec.eve.spring.ConfigEveThread;
import com.peldatec.jdbm.DBManager;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperPrint;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The numbered settings of LogicSysPropertiesImpl and the reports of LogicReportImpl.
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

    /** One rectangle per SysProperties row whose key matches the parameter KEY. */
    private static final String JRXML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<jasperReport xmlns=\"http://jasperreports.sourceforge.net/jasperreports\""
            + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
            + " xsi:schemaLocation=\"http://jasperreports.sourceforge.net/jasperreports"
            + " http://jasperreports.sourceforge.net/xsd/jasperreport.xsd\""
            + " name=\"tiny\" pageWidth=\"200\" pageHeight=\"200\" columnWidth=\"200\""
            + " leftMargin=\"0\" rightMargin=\"0\" topMargin=\"0\" bottomMargin=\"0\">"
            + "<parameter name=\"KEY\" class=\"java.lang.String\"/>"
            + "<queryString><![CDATA[SELECT SYSKey FROM SysProperties WHERE SYSKey LIKE $P{KEY}]]></queryString>"
            + "<field name=\"SYSKEY\" class=\"java.lang.String\"/>"
            + "<detail><band height=\"10\"><rectangle><reportElement x=\"0\" y=\"0\" width=\"10\" height=\"10\"/>"
            + "</rectangle></band></detail></jasperReport>";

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

    @Test
    void storedReportIsFilledOnTheDatabase() throws Exception
    {
        ByteArrayOutputStream compiled = new ByteArrayOutputStream();
        JasperCompileManager.compileReportToStream(
                new ByteArrayInputStream(JRXML.getBytes(StandardCharsets.UTF_8)), compiled);
        LogicReportImpl logic = new LogicReportImpl(context.getBean(RepositoryReports.class),
                context.getBean(EVETransactionManager.class));
        Report report = new Report();
        report.setName("Tiny");
        report = logic.saveReport(report, "tiny.jasper", Collections.singletonList(compiled.toByteArray()));
        assertEquals("KEY", report.getParameters().get(0).getName());

        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("KEY", "Auto%");
        JasperPrint print = logic.getJasperPrint(report, parameters, module);
        ResultSet rs = dbm.select("SELECT COUNT(*) FROM SysProperties WHERE SYSKey LIKE ?", "Auto%");
        rs.next();
        int rows = rs.getInt(1);
        rs.getStatement().close();
        assertEquals(1, print.getPages().size());
        assertEquals(rows, print.getPages().get(0).getElements().size());
    }
}
