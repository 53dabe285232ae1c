package com.peldatec.eve;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.MesgConst;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The server started as its start joins it: a client logs in and is answered by a module, and a
 * wrong password is refused (RequestProcessorJobsTest covers the XML API over the same socket).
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
}
