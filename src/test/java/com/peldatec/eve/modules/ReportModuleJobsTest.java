/*
 * Exercises the report module's handlers through a ServerFixture shared by all tests: saving
 * reports with an uploaded JRXML file, folder trees, search, filling, duplicates, parameters, user
 * defaults, module default reports, tree copy and delete. Every call goes through call(), which
 * fails the test unless the reply type is MesgConst.MESG_RESPONSE. upload() saves a report built
 * from the JRXML constant, whose query reads SysProperties. rootFolder() makes a user group
 * containing user 1 so that a new folder has a group. The database is shared, so report and folder
 * names differ per test.
 */
package com.peldatec.eve.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortevia.fbdata.misc.Module;
import com.dortevia.fbdata.reports.Report;
import com.dortevia.fbdata.reports.ReportParameter;
import com.dortevia.fbdata.reports.ReportTree;
import com.dortevia.sdk.constants.ActiveConst;
import com.peldatec.eve.ServerFixture;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.MesgConst;
import com.peldatec.util.KeyConst;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JasperPrint;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs of the report module ("Reports") as a client runs them on the started server.
 */
class ReportModuleJobsTest
{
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

    private static ServerFixture fixture;

    @BeforeAll
    static void start() throws Exception
    {
        fixture = new ServerFixture("reportmodulejobs");
    }

    @AfterAll
    static void stop()
    {
        fixture.close();
    }

    /**
     * Wraps fixture.call and asserts the reply type, showing the reply's errorMessage on failure,
     * so each test only states what it checks.
     */
    private static EVEvent call(String handler, Object... keysAndValues)
    {
        EVEvent reply = fixture.call(ReportModule.MODULE_NAME, handler, keysAndValues);
        assertEquals(MesgConst.MESG_RESPONSE, reply.getMessageType(), reply.getString("errorMessage"));
        return reply;
    }

    /** Saves a new report named so with the JRXML file uploaded. */
    private static Report upload(String name)
    {
        Report report = new Report();
        report.setName(name);
        // The file is sent as a mutable list of byte arrays under REPORT_FILE, with its file name
        // under REPORT_NAME. The saved Report comes back under REPORT, with the parameters found
        // in the file.
        List<byte[]> file = new ArrayList<byte[]>(Collections.singletonList(JRXML.getBytes(StandardCharsets.UTF_8)));
        return (Report) call("saveReport", KeyConst.REPORT, report, KeyConst.REPORT_NAME, "tiny.jrxml",
                KeyConst.REPORT_FILE, file).getObject(KeyConst.REPORT);
    }


    /** A root folder of a new user group that the administrator is in. */
    private static ReportTree rootFolder(String name) throws Exception
    {
        fixture.dbm.execute("INSERT INTO UserGroup (name) VALUES (?)", name);
        // execute returns no key, so MAX(id) picks up the group just inserted.
        int groupID = fixture.value("SELECT MAX(id) FROM UserGroup");
        fixture.dbm.execute("INSERT INTO UserGroupRel (groupID, userID) VALUES (?, ?)", groupID, 1);
        // Committed so the server sees the group and its member before the tree is saved.
        fixture.dbm.commit();
        ReportTree tree = new ReportTree();
        tree.setName(name);
        tree.setUserGroupId(groupID);
        // The tree is only built here, not saved; callers add reports or children and save or copy
        // it themselves.
        return tree;
    }

    @Test
    void savedReportIsListedInItsTreeAndFilledOnTheDatabase() throws Exception
    {
        Report report = upload("Tiny");
        // The file's only parameter, KEY, comes back by name and marked as required.
        assertEquals("KEY", report.getParameters().get(0).getName());
        assertTrue(report.getParameters().get(0).isRequired());

        ReportTree tree = rootFolder("Tiny readers");
        tree.getReports().add(report);
        ReportTree sub = new ReportTree();
        sub.setName("Sub");
        tree.getChildren().add(sub);
        // Saving the root saves its report link and its Sub child in the same call.
        call("saveReportTree", KeyConst.REPORT_TREE, tree);

        // "tin" matches "Tiny" although the first letter's case differs. The same reply lists both
        // the matching reports and the trees.
        EVEvent list = call("getReportSearchList", KeyConst.NAME, "tin");
        assertEquals("Tiny", ((Report) list.getList(KeyConst.REPORT_LIST).get(0)).getName());
        ReportTree listed = (ReportTree) list.getList(KeyConst.REPORT_TREE_LIST).stream()
                .filter(t -> ((ReportTree) t).getName().equals("Tiny readers")).findFirst().get();
        assertEquals(report.getId(), listed.getReports().get(0).getId());
        assertEquals("Sub", listed.getChildren().get(0).getName());

        HashMap<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("KEY", "Auto%");
        // Filling runs the report's query with KEY = "Auto%". Each matching SysProperties row
        // draws one rectangle, so the first page's element count equals the count queried
        // directly; for example, three matching keys give three elements.
        JasperPrint print = (JasperPrint) call("getJasperPrint", KeyConst.REPORT, report,
                KeyConst.REPORT_PARAMETERS, parameters).getObject(KeyConst.REPORT);
        assertEquals(fixture.value("SELECT COUNT(*) FROM SysProperties WHERE SYSKey LIKE ?", "Auto%"),
                print.getPages().get(0).getElements().size());
    }

    @Test
    void duplicateIsFoundAndParametersAreSavedAndDeleted()
    {
        Report report = upload("Dup Report");
        Report other = new Report();
        other.setName("DUP report");
        // A new report whose name differs only in case is answered with the saved one as its
        // duplicate, while the saved report itself finds none.
        assertEquals(report.getId(), ((Report) call("findDuplicateReport", KeyConst.REPORT, other)
                .getObject(KeyConst.REPORT)).getId());
        assertNull(call("findDuplicateReport", KeyConst.REPORT, report).getObject(KeyConst.REPORT));

        // A report whose parameter is required is left out when asked, until it gets a default.
        assertTrue(call("getReportSearchList", KeyConst.NAME, "Dup", KeyConst.REMOVE_REQUIRED_PARAMETERS, true)
                .getList(KeyConst.REPORT_LIST).isEmpty());
        // Making the parameter optional and giving it a default lets the report appear in the
        // search that leaves out required parameters.
        ReportParameter parameter = report.getParameters().get(0);
        parameter.setRequired(false);
        parameter.setDefaultValue("Auto%");
        parameter.setDescription("Setting keys");
        report = (Report) call("saveReportParameters", KeyConst.REPORT, report).getObject(KeyConst.REPORT);
        assertEquals("Setting keys", report.getParameters().get(0).getDescription());
        // The saved default comes back as the parameter's value.
        assertEquals("Auto%", report.getParameters().get(0).getValue());
        assertEquals(1, call("getReportSearchList", KeyConst.NAME, "Dup", KeyConst.REMOVE_REQUIRED_PARAMETERS, true)
                .getList(KeyConst.REPORT_LIST).size());

        // Deleting the parameters returns the report with an empty parameter list.
        report = (Report) call("deleteReportParameters", KeyConst.REPORT, report).getObject(KeyConst.REPORT);
        assertTrue(report.getParameters().isEmpty());
    }

    @Test
    void activeFlagFindsTheActiveOrTheInactiveReport()
    {
        for (String name : new String[] {"Filter On", "Filter Off"}) {
            Report report = new Report();
            report.setName(name);
            // Only "Filter On" is saved as active; neither report has a file.
            report.setActive(name.equals("Filter On"));
            call("saveReport", KeyConst.REPORT, report);
        }
        // Each ActiveConst value must find exactly one report: ACTIVE finds "Filter On" and any
        // other value "Filter Off". Without the flag, both are found.
        for (ActiveConst active : ActiveConst.values()) {
            List<?> found = call("getReportSearchList", KeyConst.NAME, "Filter", KeyConst.ACTIVE_FLAG, active)
                    .getList(KeyConst.REPORT_LIST);
            assertEquals(1, found.size());
            assertEquals(active == ActiveConst.ACTIVE ? "Filter On" : "Filter Off", ((Report) found.get(0)).getName());
        }
        assertEquals(2, call("getReportSearchList", KeyConst.NAME, "Filter").getList(KeyConst.REPORT_LIST).size());
    }

    @Test
    void userDefaultsAreKeptAndStartTheReportsParameters()
    {
        Report report = upload("Defaults");
        HashMap<String, String> defaults = new HashMap<String, String>();
        defaults.put("KEY", "Sys%");
        // Defaults are stored for the user and read back unchanged; getReport then gives "Sys%" as
        // the KEY parameter's value.
        call("setUserDefaultParameters", KeyConst.REPORT_USER_DEFAULT_PARAMS, defaults);
        assertEquals(defaults, call("getUserDefaultParameters").getMap(KeyConst.REPORT_USER_DEFAULT_PARAMS,
                String.class, String.class));
        report = (Report) call("getReport", KeyConst.RecordID, report.getId()).getObject(KeyConst.REPORT);
        assertEquals("Sys%", report.getParameters().get(0).getValue());
    }

    @Test
    void moduleGetsItsReportsAndDefault()
    {
        Report report = upload("SO List");
        Module module = new Module();
        module.setName("Sales Order");
        module.getReports().add(report);
        module.setDefaultReportId(report.getId());
        // The module list is sent as a mutable ArrayList; the module's reports and its default
        // report ID are saved together.
        call("saveModuleDefaultReports", KeyConst.MODULE_LIST, new ArrayList<Module>(List.of(module)));

        assertEquals(report.getId(), ((Report) call("getModuleReports", KeyConst.NAME, "Sales Order")
                .getList(KeyConst.REPORT_LIST).get(0)).getId());
        assertEquals(report.getId(), ((Report) call("getReportByModule", KeyConst.MODULE_NAME, "Sales Order")
                .getObject(KeyConst.REPORT)).getId());
        Map<String, Module> modules = new HashMap<String, Module>();
        // Listed modules are keyed by name to find Sales Order's default report; the report module
        // itself must be among them.
        for (Object listed : call("getModuleList", KeyConst.MODULE_ONLY, false).getList(KeyConst.MODULE_LIST)) {
            modules.put(((Module) listed).getName(), (Module) listed);
        }
        assertEquals(report.getId(), modules.get("Sales Order").getDefaultReportId());
        assertTrue(modules.containsKey(ReportModule.MODULE_NAME));
    }

    @Test
    void treeIsCopiedThenTreeAndReportAreDeleted() throws Exception
    {
        Report report = upload("Copied");
        ReportTree tree = rootFolder("Originals");
        tree.getReports().add(report);
        tree = (ReportTree) call("saveReportTree", KeyConst.REPORT_TREE, tree).getObject(KeyConst.REPORT_TREE);

        ReportTree copy = rootFolder("Copies");
        // The copy target is a new root folder. copyReportTree fills it from the tree whose ID is
        // sent under RecordID, so the report ends up linked to the copy too.
        copy = (ReportTree) call("copyReportTree", KeyConst.REPORT_TREE, copy, KeyConst.RecordID, tree.getId())
                .getObject(KeyConst.REPORT_TREE);
        assertEquals(1, fixture.value("SELECT COUNT(*) FROM ReportToTree WHERE reportTreeID = ? AND reportID = ?",
                copy.getId(), report.getId()));

        call("deleteReportObject", KeyConst.REPORT_TREE, copy);
        assertEquals(0, fixture.value("SELECT COUNT(*) FROM ReportTree WHERE id = ?", copy.getId()));
        // Deleting the report also removes its ReportToTree links, including the one in Originals.
        call("deleteReportObject", KeyConst.REPORT, report);
        assertEquals(0, fixture.value("SELECT COUNT(*) FROM Report WHERE id = ?", report.getId()));
        assertEquals(0, fixture.value("SELECT COUNT(*) FROM ReportToTree WHERE reportID = ?", report.getId()));
    }
}
