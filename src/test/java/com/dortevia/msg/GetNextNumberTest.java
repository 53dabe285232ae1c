package com.dortevia.msg;

import com.dortevia.msg.request.GetNextNumberRequest;
import com.dortevia.msg.response.GetNextNumberResponse;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.Test;

import java.io.StringReader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * A GetNextNumberRq read from its XML, and the reply that carries the number.
 */
public class GetNextNumberTest
{
    @Test
    void requestGivesItsTypeAndAnEmptyTypeIsRefused() throws Exception
    {
        GetNextNumberRequest request = MessageFactory.createGetNextNumberRequest(
                "<GetNextNumberRq><Type> SO </Type></GetNextNumberRq>");
        assertEquals("SO", request.getType());

        MessageException e = assertThrows(MessageException.class,
                () -> MessageFactory.createGetNextNumberRequest("<GetNextNumberRq/>"));
        assertEquals(4008, e.getStatusCode());
    }

    @Test
    void responseHoldsTicketStatusAndNumber() throws Exception
    {
        Response response = MessageFactory.createResponse();
        response.setStatusCode(1000);
        GetNextNumberResponse number = response.appendGetNextNumberResponse();
        number.setNumber("10001");
        Ticket ticket = MessageFactory.createTicket();
        ticket.setKey("k1");
        ticket.setUserID(7);
        response.setConnectionTicket(ticket);

        Element root = new SAXBuilder().build(new StringReader(response.getXml())).getRootElement();
        assertEquals("k1", root.getChild("Ticket").getChildText("Key"));
        assertEquals("7", root.getChild("Ticket").getChildText("UserID"));
        Element msgsRs = root.getChild("FbiMsgsRs");
        assertEquals("1000", msgsRs.getAttributeValue("statusCode"));
        Element rs = msgsRs.getChild("GetNextNumberRs");
        assertEquals("1000", rs.getAttributeValue("statusCode"));
        assertEquals("10001", rs.getChildText("Number"));
    }
}
