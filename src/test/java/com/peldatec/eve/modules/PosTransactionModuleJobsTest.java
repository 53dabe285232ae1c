/*
 * Drives the Payment Viewer module end to end through a ServerFixture shared by every test. Each
 * test first records a sales order's payment by calling the Sales Order module's
 * updatePOSTransactions, as a client would, then calls a Payment Viewer handler and checks the
 * reply and the tables. The fixture, the customer and the merchant service setting are shared, so
 * each test uses its own order number (P100, P200 and so on) to keep searches from matching
 * another test's payment. CardService's approval switch is static, so every change to it is reset
 * to declining before the test or the class ends.
 */
package com.peldatec.eve.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortevia.fbdata.accounting.PaymentSearch;
import com.dortevia.sdk.constants.PaymentMethodConst;
import com.dortevia.sdk.constants.PostStatusConst;
import com.peldatec.common.data.so.SO;
import com.peldatec.common.tables.postransaction.POSTransactionRecord;
import com.peldatec.eve.ServerFixture;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.jdbm.DBManager;
import com.peldatec.jdbm.RecordCore;
import com.peldatec.stubs.merchant.CardService;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Money;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Payment Viewer's jobs as a client runs them, through the started server: a card payment of a
 * sales order is recorded by the Sales Order module (and posted by the accounting hook), then
 * searched, loaded, found by its card number and deleted (its void declined or approved by the
 * card service's stand-in).
 */
class PosTransactionModuleJobsTest
{
    private static final String MODULE = "Payment Viewer";
    private static final String DB = "posjobs";
    private static final String CARD = "4111111111111111";

    private static ServerFixture fixture;
    private static int customerID;

    @BeforeAll
    static void start() throws Exception
    {
        // The merchant service is chosen at the start (MerchantServiceType 1: QuickBooks Merchant Service).
        DBManager before = new DBManager("jdbc:h2:mem:" + DB + ";DB_CLOSE_DELAY=-1", "sa", "");
        before.execute("UPDATE SysProperties SET SYSValue = ? WHERE SYSKey = ?", "1", "MerchantServiceType");
        before.commit();
        before.close();
        fixture = new ServerFixture(DB);
        // A customer row needs an account, so the account is inserted first and its generated ID
        // is written into the customer; customerID is then reused by every order the tests create.
        int accountID = fixture.insert("INSERT INTO Account (typeID) VALUES (10)");
        customerID = fixture.insert("INSERT INTO Customer (name, accountID, activeFlag, statusID) VALUES (?, ?, 1, 10)", "Pay Co", accountID);
    }

    @AfterAll
    static void stop()
    {
        // Puts the card service back to declining before the fixture closes, whatever the last
        // test left behind.
        CardService.approveForTests(false);
        fixture.close();
    }



    /** An issued order with a card payment, recorded as the client does (Sales Order.updatePOSTransactions). */
    private static int[] orderPaidByCard(String num, String card, long amount)
    {
        try {
            // The returned pair is {order ID, payment ID}. The order number also forms the card
            // transaction ID, so "P400" gives "T-P400", which deleteTransaction must be sent
            // later.
            int soID = fixture.insert("INSERT INTO SO (num, customerID, statusID, typeID, locationGroupID, dateIssued, billToName) "
                    + "VALUES (?, ?, 20, 20, 1, ?, ?)", num, customerID, new Date(), "Pay Co");
            return new int[] {soID, pay(soID, PaymentMethodConst.VISA, card, "T-" + num, amount)};
        }
        catch (Exception e) {
            // The checked exception is wrapped unchecked so that test methods without a throws
            // clause can call this helper.
            throw new IllegalStateException(e);
        }
    }

    /** A payment of the order, recorded as the client does (Sales Order.updatePOSTransactions); gives its ID. */
    private static int pay(int soID, PaymentMethodConst method, String reference, String transactionID, long amount) throws Exception
    {
        RecordCore payment = new POSTransactionRecord().getCore();
        payment.setValue("soID", soID);
        payment.setValue("paymentMethodID", method.getId());
        payment.setValue("amount", java.math.BigDecimal.valueOf(amount));
        payment.setValue("dateTime", new Date());
        payment.setValue("reference", reference);
        payment.setValue("transactionID", transactionID);
        // List.of gives an immutable list, so it is copied into an ArrayList before being sent.
        ArrayList<RecordCore> payments = new ArrayList<RecordCore>(List.of(payment));
        EVEvent reply = fixture.call("Sales Order", "updatePOSTransactions", "postransacations", payments);
        assertEquals(102, reply.getMessageType(), reply.getString("errorMessage"));
        // The reply carries no ID, so the newest POSTransaction row is read back, on the
        // assumption that the payment just recorded has the highest id.
        return fixture.value("SELECT MAX(id) FROM POSTransaction");
    }

    @Test
    void searchFindsThePaymentWithItsPosting()
    {
        orderPaidByCard("P100", CARD, 25);
        // An exact number match on a page of up to 10 rows starting at index 0; only one result is
        // expected because no other test uses P100.
        EVEvent reply = fixture.call(MODULE, "transactionSearch", KeyConst.SO_NUM, "P100", KeyConst.SO_EXACT, true,
                KeyConst.START_INDEX, 0, KeyConst.RECORD_COUNT, 10);
        assertEquals(102, reply.getMessageType(), reply.getString("errorMessage"));
        List<PaymentSearch> found = reply.getList(KeyConst.SEARCH_RESULTS, PaymentSearch.class);
        assertEquals(1, found.size());
        assertEquals(1, reply.getInt(KeyConst.RESULT_COUNT));
        assertEquals("Pay Co", found.get(0).getCustomerName());
        // compareTo is used rather than equals, so only the amount's value is compared.
        assertEquals(0, new Money(25L).compareTo(found.get(0).getAmount()));
        assertEquals(PaymentMethodConst.VISA, found.get(0).getType());
        assertEquals(PostStatusConst.NOT_POSTED, found.get(0).getStatus());
    }

    @Test
    void loadingAPaymentGivesTheCardNumberDecrypted() throws Exception
    {
        int[] ids = orderPaidByCard("P200", CARD, 30);
        // The stored column is read directly to show the card number is not kept as entered; the
        // statement behind the ResultSet is closed by hand afterwards.
        ResultSet rs = fixture.dbm.select("SELECT reference FROM POSTransaction WHERE id = ?", ids[1]);
        rs.next();
        assertTrue(!CARD.equals(rs.getString(1)), "stored encrypted");
        rs.getStatement().close();
        // loadTransaction returns the decrypted card number, the payment's Post row (typeID 40)
        // and the session's user name, admin here.
        EVEvent reply = fixture.call(MODULE, "loadTransaction", "id key", ids[1]);
        assertEquals(102, reply.getMessageType(), reply.getString("errorMessage"));
        assertEquals(CARD, new POSTransactionRecord((RecordCore) reply.getObject("pos record")).getReference());
        assertEquals(40, ((RecordCore) reply.getObject("post record")).getValue("typeID"));
        assertEquals("admin", reply.getString("User Name"));
    }

    @Test
    void ordersAreFoundByTheEncryptedCardNumber()
    {
        orderPaidByCard("P300", "5555555555554444", 40);
        EVEvent reply = fixture.call(MODULE, "getSOList", "CC Card Number", "5555555555554444");
        assertEquals(102, reply.getMessageType(), reply.getString("errorMessage"));
        List<?> found = reply.getList(KeyConst.SEARCH_RESULTS);
        assertEquals(1, found.size(), "the one order paid with that card");
        // A card that paid no order finds nothing, so the match is on the card number itself and
        // not on any card payment.
        assertEquals(0, fixture.call(MODULE, "getSOList", "CC Card Number", "4000000000000002").getList(KeyConst.SEARCH_RESULTS).size());
    }

    @Test
    void ordersAreFoundByNumberWithACashPayment() throws Exception
    {
        // This order is saved through the client-side SO object so that it gets a generated
        // number, which getSOList then looks up under "num".
        SO so = new SO(fixture.client);
        so.setCustomerID(customerID);
        so = so.save(false, null, null, false);
        // A cash payment with an empty transaction ID is enough for the order to be found by its
        // number.
        pay(so.getID(), PaymentMethodConst.CASH, "Receipt 17", "", 12);
        EVEvent reply = fixture.call(MODULE, "getSOList", "num", so.getNum());
        assertEquals(102, reply.getMessageType(), reply.getString("errorMessage"));
        assertEquals(1, reply.getList(KeyConst.SEARCH_RESULTS).size());
    }

    @Test
    void deletingAPaymentVoidsItsCardTransactionFirst() throws Exception
    {
        int[] ids = orderPaidByCard("P400", CARD, 50);
        // While the card service declines, the void fails: the reply is type 201, its errorMessage
        // mentions the decline, and the payment row stays.
        EVEvent declined = fixture.call(MODULE, "deleteTransaction", "id key", ids[1], "CC Transaction ID", "T-P400");
        assertEquals(201, declined.getMessageType());
        assertTrue(declined.getString("errorMessage").contains("declined"), declined.getString("errorMessage"));
        assertEquals(1, fixture.value("SELECT COUNT(*) FROM POSTransaction WHERE id = ?", ids[1]));

        // Approval is switched on only around the second call and reset in finally, so a failed
        // assertion cannot leave later tests approving.
        CardService.approveForTests(true);
        try {
            EVEvent voided = fixture.call(MODULE, "deleteTransaction", "id key", ids[1], "CC Transaction ID", "T-P400");
            assertEquals(102, voided.getMessageType(), voided.getString("errorMessage"));
        }
        finally {
            CardService.approveForTests(false);
        }
        assertEquals(0, fixture.value("SELECT COUNT(*) FROM POSTransaction WHERE id = ?", ids[1]));
        // The payment's Post row (typeID 40, refID the payment ID) is removed along with the
        // payment.
        assertEquals(0, fixture.value("SELECT COUNT(*) FROM Post WHERE typeID = 40 AND refID = ?", ids[1]));
    }
}
