package com.peldatec.eve.modules;

import com.dortevia.repo.RepositorySetup;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.event.EventLocation;
import com.peldatec.eve.event.MessageBroadcaster;
import com.peldatec.eve.spring.ConfigEveThread;
import com.peldatec.jdbm.DBManager;
import com.peldatec.util.Quantity;
import com.peldatec.util.StringRowData;

import org.junit.jupiter.api.AfterAll;
import java.sql.SQLException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The PO item fulfilled trigger reaching a hook, and the payment terms CSV export and import
 * through the utility module.
 */
public class OrderModulesTest
{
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
        context.getBeanFactory().registerSingleton("dbManager", dbm);
        context.register(ConfigEveThread.class, HookModule.class, UtilModule.class);
        context.registerBean(POModule.class, () -> new POModule(null));
        context.registerBean(TermsModule.class, () -> new TermsModule(context.getBean(RepositorySetup.class)));
        context.refresh();
        MessageBroadcaster broadcaster = new MessageBroadcaster("test");
        dbm.setBroadcaster(broadcaster);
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

    private static EVEvent request(String module, String handler)
    {
        return EVEventUtil.createEvent(new EventLocation("client", "Client", "ui"),
                new EventLocation("test", module, handler), 101, 1);
    }

    @Test
    void poItemFulfilledReachesTheHookAndItsRefusalFails() throws Exception
    {
        HookModule hook = context.getBean(HookModule.class);
        POModule poModule = context.getBean(POModule.class);
        hook.getBroadcaster().registerHook(POModule.TRIGGER_POITEM_FULFILLED, hook, "onFulfilled");

        poModule.firePOItemFulfilled(5, new Quantity(3), 7);
        assertEquals(5, hook.seen.getInt("poItemID"));
        assertEquals(new Quantity(3), hook.seen.getQuantity("qty"));
        assertEquals(7, hook.seen.getInt("refItemID"));

        hook.answer = 52;
        assertThrows(Exception.class, () -> poModule.firePOItemFulfilled(5, new Quantity(3), 7));
        hook.answer = 0;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> exportTerms(UtilModule util)
    {
        EVEvent export = request(UtilModule.MODULE_NAME, "exportData");
        export.add(UtilModule.KEY_TYPE, "PaymentTerms");
        EVEvent response = util.dispatch(export);
        assertEquals(102, response.getMessageType());
        return (List<Object>) response.getObject(UtilModule.KEY_DATA);
    }

    private static void importTerms(UtilModule util, List<Object> rows)
    {
        EVEvent importRequest = request(UtilModule.MODULE_NAME, "importData");
        importRequest.add(UtilModule.KEY_TYPE, "PaymentTerms");
        importRequest.addObject(UtilModule.KEY_DATA, new ArrayList<Object>(rows));
        assertEquals(102, util.dispatch(importRequest).getMessageType());
    }

    /** The exported rows named so (the header row names the columns). */
    private static List<StringRowData> rowsNamed(List<Object> rows, String name)
    {
        List<StringRowData> found = new ArrayList<StringRowData>();
        for (Object row : rows.subList(1, rows.size())) {
            StringRowData data = (StringRowData) row;
            if (name.equals(data.get("TermsName"))) {
                found.add(data);
            }
        }
        return found;
    }

    @Test
    void paymentTermsExportThenImportUpdatesByName()
    {
        UtilModule util = context.getBean(UtilModule.class);
        List<Object> rows = new ArrayList<Object>();
        rows.add(new StringRowData(new String[] {"TermsName", "TermsType", "NetDays", "Discount", "DiscountDays",
                "DueDate", "NextMonth", "DiscountDate", "Default", "Active"}));
        rows.add(new StringRowData(new String[] {"Net 30", "Net", "30", "0.02", "10", "", "", "", "false", "true"}));
        importTerms(util, rows);

        List<Object> exported = exportTerms(util);
        List<StringRowData> net30 = rowsNamed(exported, "Net 30");
        assertEquals(1, net30.size());
        assertEquals("30", net30.get(0).get("NetDays"));
        assertEquals("10", net30.get(0).get("DiscountDays"));

        // The exported file, edited, imports back onto the same term.
        net30.get(0).set("NetDays", "45");
        importTerms(util, exported);
        net30 = rowsNamed(exportTerms(util), "Net 30");
        assertEquals(1, net30.size());
        assertEquals("45", net30.get(0).get("NetDays"));
    }
}
