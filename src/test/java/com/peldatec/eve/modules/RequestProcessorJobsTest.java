/*
 * Exercises the XML request API over the server's socket, with a fresh connection and login for
 * every document sent. send opens a socket and logs in as admin. It takes the ticket key from the
 * login reply and sends a second document on the same socket carrying that key and the requests.
 * xml does one framed round trip with EVEServer's frame helpers and parses the reply with JDOM.
 * The fixture is started once for the class and closed after all tests, so both tests share one
 * server and database.
 */
package com.peldatec.eve.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.peldatec.eve.EVEServer;
import com.peldatec.eve.ServerFixture;
import com.peldatec.security.Password;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The XML API (RequestProcessor) over the server's socket, logged in as the administrator: the
 * next numbers of each order type, an unknown type, an OpenModuleRq and a request no handler
 * answers.
 */
class RequestProcessorJobsTest
{
    /**
     * Shared by both tests: created in start and closed in stop, so rows written by one test
     * remain for the other.
     */
    private static ServerFixture fixture;

    @BeforeAll
    static void start() throws Exception
    {
        fixture = new ServerFixture("requestprocessorjobs");
    }

    @AfterAll
    static void stop()
    {
        fixture.close();
    }

    @Test
    void eachOrderTypeHandsOutItsOwnNumberAndAnUnknownTypeIs4008() throws Exception
    {
        // Pairs each order type code with the SysProperties key holding its next number. The keys
        // are used exactly as stored, some with spaces and some without; a key that matches no row
        // leaves the setting unseeded and the number assertions fail.
        String[][] settings = {{"SO", "Auto SO Number"}, {"PO", "Auto PO Number"}, {"MO", "AutoMONumber"}, {"TO", "AutoTONumber"},
                {"RMA", "Auto RMA Number"}};
        StringBuilder requests = new StringBuilder();
        for (String[] setting : settings) {
            // Seeds each counter to "<type>-7", e.g. "SO-7". The test then expects SO-7 to be
            // handed out and "SO-8" to be stored, so only the trailing number advances.
            fixture.dbm.execute("UPDATE SysProperties SET SYSValue = ? WHERE SYSKey = ?", setting[0] + "-7", setting[1]);
            requests.append("<GetNextNumberRq><Type>").append(setting[0]).append("</Type></GetNextNumberRq>");
        }
        // Committed before the document goes out, so the seeded values are in the database when
        // the requests are answered.
        fixture.dbm.commit();
        // The unknown type is appended last, so its answer is found at index settings.length,
        // after the five valid ones.
        requests.append("<GetNextNumberRq><Type>XX</Type></GetNextNumberRq>");

        // Answers are read back in request order; getChildren returns a raw list, so each element
        // is cast below.
        List<?> answers = send(requests.toString()).getChild("FbiMsgsRs").getChildren("GetNextNumberRs");
        for (int i = 0; i < settings.length; i++) {
            Element answer = (Element) answers.get(i);
            assertEquals("1000", answer.getAttributeValue("statusCode"));
            assertEquals(settings[i][0] + "-7", answer.getChildText("Number"));
            assertEquals(settings[i][0] + "-8", fixture.value(String.class, "SELECT SYSValue FROM SysProperties WHERE SYSKey = ?", settings[i][1]));
        }
        Element unknown = (Element) answers.get(settings.length);
        assertEquals("4008", unknown.getAttributeValue("statusCode"));
        assertEquals("Invalid type: XX", unknown.getAttributeValue("statusMessage"));
    }

    @Test
    void openModuleIsAckedAndAnUnansweredRequestFailsTheDocument() throws Exception
    {
        Element reply = send("<OpenModuleRq><Module>Sales Order</Module></OpenModuleRq>");
        assertEquals("1000", reply.getChild("FbiMsgsRs").getAttributeValue("statusCode"));
        assertEquals("1000", reply.getChild("FbiMsgsRs").getChild("OpenModuleRs").getAttributeValue("statusCode"));
        // The reply's ticket carries the user of the admin login, which the test expects to be
        // user 1.
        assertEquals("1", reply.getChild("Ticket").getChildText("UserID"));

        // No handler answers this request, and the failure shows in the document-level status of
        // FbiMsgsRs rather than in a per-request answer.
        reply = send("<CustomerQueryRq><Name>Any</Name></CustomerQueryRq>");
        assertEquals("1012", reply.getChild("FbiMsgsRs").getAttributeValue("statusCode"));
    }


    /** Logs in over a new connection and sends one document holding the requests given. */
    private static Element send(String requests) throws Exception
    {
        // Every call opens its own connection, and try-with-resources closes it, so a ticket key
        // is never reused across calls.
        try (Socket socket = new Socket("localhost", fixture.server.getPort())) {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            DataInputStream in = new DataInputStream(socket.getInputStream());
            Element login = xml(out, in, "<root><FbiMsgsRq><LoginRq><UserName>admin</UserName><UserPassword>"
                    + new String(Password.encode("admin")) + "</UserPassword></LoginRq></FbiMsgsRq></root>");
            // The key from the login reply authenticates the second document on the same socket.
            String key = login.getChild("Ticket").getChildText("Key");
            return xml(out, in, "<root><Ticket><Key>" + key + "</Key></Ticket><FbiMsgsRq>" + requests
                    + "</FbiMsgsRq></root>");
        }
    }

    /**
     * Writes the whole document as one UTF-8 frame, then blocks until one reply frame arrives and
     * returns its root element; out and in must belong to the same socket.
     */
    private static Element xml(DataOutputStream out, DataInputStream in, String document) throws Exception
    {
        EVEServer.writeFrame(out, document.getBytes(StandardCharsets.UTF_8));
        return new SAXBuilder().build(new ByteArrayInputStream(EVEServer.readFrame(in))).getRootElement();
    }
}
