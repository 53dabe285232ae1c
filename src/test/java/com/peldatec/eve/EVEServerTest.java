package com.peldatec.eve;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.MesgConst;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The server started as its start joins it: a client logs in and is answered by a module, a wrong
 * password is refused, and the XML API hands out the next order numbers.
 */
class EVEServerTest
{
    private static ServerFixture fixture;

    @BeforeAll
    static void start() throws Exception
    {
        fixture = new ServerFixture("eveservertest");
    }

    @AfterAll
    static void stop()
    {
        fixture.close();
    }

    @Test
    void loggedInClientIsAnsweredByTheSalesOrderModule()
    {
        assertEquals(1, fixture.client.getUserCredentials().getUserID());
        EVEvent reply = fixture.call("Sales Order", "getSOList");
        assertEquals(MesgConst.MESG_RESPONSE, reply.getMessageType(), reply.getString("errorMessage"));
    }

    @Test
    void wrongPasswordIsRefused() throws Exception
    {
        assertNull(fixture.connect("admin", "wrong"));
    }

    @Test
    void xmlGetNextNumberCountsUp() throws Exception
    {
        try (Socket socket = new Socket("localhost", fixture.server.getPort())) {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            DataInputStream in = new DataInputStream(socket.getInputStream());
            String password = new String(com.peldatec.security.Password.encode("admin"));
            Element login = xml(out, in, "<root><FbiMsgsRq><LoginRq><UserName>admin</UserName><UserPassword>"
                    + password + "</UserPassword></LoginRq></FbiMsgsRq></root>");
            String key = login.getChild("Ticket").getChildText("Key");
            String request = "<root><Ticket><Key>" + key + "</Key></Ticket><FbiMsgsRq>"
                    + "<GetNextNumberRq><Type>SO</Type></GetNextNumberRq></FbiMsgsRq></root>";
            assertEquals("10001", number(xml(out, in, request)));
            assertEquals("10002", number(xml(out, in, request)));
        }
    }

    private static String number(Element reply)
    {
        return reply.getChild("FbiMsgsRs").getChild("GetNextNumberRs").getChildText("Number");
    }

    private static Element xml(DataOutputStream out, DataInputStream in, String document) throws Exception
    {
        EVEServer.writeFrame(out, document.getBytes(StandardCharsets.UTF_8));
        return new SAXBuilder().build(new ByteArrayInputStream(EVEServer.readFrame(in))).getRootElement();
    }
}
