package com.peldatec.eve.modules.acctdriver;

import com.dortevia.sdk.constants.AccountingImportTypes;
import com.peldatec.common.tables.asaccount.ASAccountManager;
import com.peldatec.common.tables.customer.CustomerManager;
import com.peldatec.common.tables.customer.CustomerRecord;
import com.peldatec.common.tables.part.PartManager;
import com.peldatec.common.tables.part.PartRecord;
import com.peldatec.common.tables.postso.PostSOManager;
import com.peldatec.common.tables.postso.PostSORecord;
import com.peldatec.common.tables.postsoitem.PostSOItemManager;
import com.peldatec.common.tables.postsoitem.PostSOItemRecord;
import com.peldatec.common.tables.product.ProductManager;
import com.peldatec.common.tables.product.ProductRecord;
import com.peldatec.eve.EVEServer;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.event.EventLocation;
import com.peldatec.eve.modules.AccountingModule;
import com.peldatec.eve.modules.SOModule;
import com.peldatec.eve.spring.ConfigCore;
import com.peldatec.jdbm.DBManager;
import com.peldatec.stubs.accounting.CompanyFile;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The accounting integration against the stand-in company file (Acct Type = QuickBooks): an
 * import of customers and items, the export of a fulfilled sales order as an invoice, and a card
 * charge the stand-in card service declines.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AccountingTest
{
    @TempDir
    static Path dir;

    private static String companyFilename;
    private static DBManager dbm;
    private static AnnotationConfigApplicationContext context;
    private static EVEServer server;
    private static AccountingModule accounting;

    @BeforeAll
    static void start() throws Exception
    {
        Path companyFile = dir.resolve("company.qbf");
        Files.write(companyFile, Arrays.asList(
                "# A small company file",
                "Company|Name=Acme Supply|Address=12 Main St|City=Salt Lake City|State=UT|Zip=84101|Country=US",
                "Account|Name=Accounts Receivable|Type=AccountsReceivable|Number=1100",
                "Account|Name=Accounts Payable|Type=AccountsPayable|Number=2000",
                "Account|Name=Inventory Asset|Type=OtherCurrentAsset|Number=1200",
                "Account|Name=Sales|Type=Income|Number=4000",
                "Account|Name=Cost of Goods Sold|Type=CostOfGoodsSold|Number=5000",
                "Customer|Name=Joe's Garage|BillAddress=5 Elm St|BillCity=Provo|BillState=UT|BillZip=84601|Phone=801-555-0111",
                "Item|Type=Inventory|Name=WIDGET|Desc=Blue widget|Price=10.00|Cost=4.00|IncomeAccount=Sales"
                        + "|CogsAccount=Cost of Goods Sold|AssetAccount=Inventory Asset"),
                StandardCharsets.UTF_8);
        companyFilename = companyFile.toString();

        dbm = new DBManager("jdbc:h2:mem:accountingtest;DB_CLOSE_DELAY=-1", "sa", "");
        setProperty("Acct Type", "QuickBooks");
        setProperty("Acct Filename", companyFilename);
        setProperty("MerchantServiceType", "1");
        dbm.commit();
        context = new AnnotationConfigApplicationContext();
        context.getBeanFactory().registerSingleton("dbManager", dbm);
        context.register(ConfigCore.class);
        context.refresh();
        server = new EVEServer();
        server.start(context, dbm, 0);
        accounting = context.getBean(AccountingModule.class);
    }

    @AfterAll
    static void stop()
    {
        server.stop();
        context.close();
        dbm.close();
    }

    private static void setProperty(String key, String value) throws Exception
    {
        dbm.execute("UPDATE SysProperties SET SYSValue = ? WHERE SYSKey = ?", value, key);
    }

    private static EVEvent request(String handler)
    {
        return EVEventUtil.createEvent(new EventLocation("client", "Client", "ui"),
                new EventLocation(EVEServer.SERVER_NAME, AccountingModule.MODULE_NAME, handler), 101, 1);
    }

    private static int insert(String sql, Object... params) throws Exception
    {
        dbm.execute(sql, params);
        ResultSet rs = dbm.select("SELECT MAX(id) FROM " + sql.split(" ")[2]);
        rs.next();
        int id = rs.getInt(1);
        rs.getStatement().close();
        return id;
    }

    @Test
    @Order(1)
    void importsCustomersAndItemsFromTheCompanyFile() throws Exception
    {
        EVEvent request = request("importAccountingItems");
        request.addObject("ImportSet", new TreeSet<AccountingImportTypes>(
                Arrays.asList(AccountingImportTypes.Customers, AccountingImportTypes.Items)));
        request.add("Acct InventoryLocationID", 1);
        EVEvent response = accounting.dispatch(request);
        assertEquals(102, response.getMessageType(), response.getString("errorMessage"));

        CustomerRecord customer = CustomerManager.getInstance(dbm).findByName("Joe's Garage");
        assertNotNull(customer);
        assertFalse(customer.getAccountingID().isEmpty());
        PartRecord part = PartManager.getInstance(dbm).findByNum("WIDGET");
        assertEquals("Blue widget", part.getDescription());
        assertEquals(new Money(4L), part.getStdCost());
        ProductRecord product = ProductManager.getInstance(dbm).findByNumber("WIDGET");
        assertEquals(part.getID(), product.getPartID());
        assertEquals(new Money(10L), product.getPrice());
    }

    @Test
    @Order(2)
    void fulfilledSalesOrderIsExportedAsAnInvoice() throws Exception
    {
        ASAccountManager accounts = ASAccountManager.getInstance(dbm);
        accounting.setSystemProperties("Acct ID accountsReceivable", Integer.toString(accounts.findByName("Accounts Receivable").getID()));
        accounting.setSystemProperties("Acct ID accountsPayable", Integer.toString(accounts.findByName("Accounts Payable").getID()));
        accounting.setSystemProperties("Acct ID salesRetail", Integer.toString(accounts.findByName("Sales").getID()));
        accounting.setSystemProperties("Acct ID cogsAccount", Integer.toString(accounts.findByName("Cost of Goods Sold").getID()));
        accounting.setSystemProperties("Acct ID inventoryAsset", Integer.toString(accounts.findByName("Inventory Asset").getID()));
        accounting.commit();
        CustomerRecord customer = CustomerManager.getInstance(dbm).findByName("Joe's Garage");
        ProductRecord product = ProductManager.getInstance(dbm).findByNumber("WIDGET");
        int agencyID = insert("INSERT INTO Vendor (name) VALUES (?)", "Utah Tax Commission");
        int taxRateID = insert("INSERT INTO TaxRate (name, code, vendorID) VALUES (?, ?, ?)", "Utah", "UT", agencyID);
        int soID = insert("INSERT INTO SO (num, customerID, statusID, typeID, taxRateID, taxRate, locationGroupID, "
                + "qbClassID, carrierID, paymentTermsID, FOBPointID, note, billToName, billToAddress, billToCity) "
                + "VALUES (?, ?, 20, 20, ?, 0, 1, 1, 1, 1, 0, '', ?, ?, ?)",
                "S1001", customer.getID(), taxRateID, "Joe's Garage", "5 Elm St", "Provo");
        int soItemID = insert("INSERT INTO SOItem (SOID, SOLineItem, typeID, productID, productNum, description, "
                + "customerPartNum, note, UOMID, qtyToFulfill, qtyFulfilled, unitPrice, totalPrice, totalCost, qbClassID, "
                + "taxID, statusID) VALUES (?, 1, 10, ?, 'WIDGET', 'Blue widget', '', '', 1, 2, 2, 10, 20, 8, 1, ?, 50)",
                soID, product.getID(), taxRateID);
        dbm.commit();

        EVEvent fulfilled = request("onSOItemFulfilled");
        fulfilled.add("soItemID", soItemID);
        fulfilled.add("refItemID", 0);
        fulfilled.add("qty", new Quantity(2L));
        assertEquals(0, accounting.getBroadcaster().fireTrigger(SOModule.TRIGGER_SOITEM_FULFILLED, fulfilled));
        accounting.commit();

        EVEvent response = accounting.dispatch(request("exportAll"));
        assertEquals(102, response.getMessageType(), response.getString("errorMessage"));

        List<PostSORecord> posted = PostSOManager.getInstance(dbm).findAllByStatusID(60);
        assertEquals(1, posted.size());
        PostSORecord postSO = posted.get(0);
        assertEquals(soID, postSO.getSOID());
        assertFalse(postSO.getExtTxnID().isEmpty());
        for (PostSOItemRecord postSOItem : PostSOItemManager.getInstance(dbm).findAllByPostSOID(postSO.getID())) {
            assertEquals(postSO.getExtTxnID(), postSOItem.getExtTxnID());
            assertFalse(postSOItem.getExtTxnLineID().isEmpty());
        }

        CompanyFile.Record invoice = CompanyFile.open(companyFilename).get(postSO.getExtTxnID());
        assertEquals("Invoice", invoice.getKind());
        assertEquals("Joe's Garage", invoice.get("Customer"));
        assertEquals("20.00", invoice.get("Total"));
        assertTrue(Files.readAllLines(Path.of(companyFilename)).stream().anyMatch(
                line -> line.startsWith("Line|") && line.contains("TxnID=" + invoice.getID()) && line.contains("Item=WIDGET")));
    }

    @Test
    @Order(3)
    void cardChargeIsDeclined()
    {
        EVEvent charge = request(AccountingModule.METHOD_CHARGE_CREDIT_CARD);
        charge.add("Transaction Type", 2);
        charge.add("CC Amount", new Money(25L));
        charge.add("CC Card Number", "4111111111111111");
        charge.add("CC Exp Month", 12);
        charge.add("CC Exp Year", 2030);
        charge.add("CC Security Code", "123");
        charge.add("CC Name On Card", "Joe Smith");
        charge.add("CC Address", "5 Elm St");
        charge.add("CC Postal Code", "84601");
        charge.add("CC Country Code", "US");
        charge.add("CC Commercial Code", "");
        charge.add("CC Sales Tax Amount", new Money(0L));
        EVEvent response = accounting.dispatch(charge);
        assertEquals(201, response.getMessageType());
        assertTrue(response.getString("errorMessage").contains("declined"), response.getString("errorMessage"));
    }
}
