package com.peldatec.eve;

import com.dortevia.util.annotation.ClientCalled;
import com.peldatec.client.common.EVEManager;
import com.peldatec.client.common.EVEManagerUtil;
import com.peldatec.client.repository.FBDataCacheImpl;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.event.MesgConst;
import com.peldatec.eve.modules.EVEModule;
import com.peldatec.eve.security.UserCredentialsImpl;
import com.peldatec.eve.spring.ConfigEveThread;
import com.peldatec.jdbm.DBManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import java.sql.ResultSet;
import java.util.Collections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A client logs in to a server started in-process and gets the answer of a module.
 */
class EVEServerTest
{
    private static final int LIST_ID = 7;

    /** A module answering "echo" with the text and the name of the user who asked. */
    public static class EchoModule extends EVEModule
    {
        public String getModuleName()
        {
            return "Echo";
        }

        public String[] getAccessList()
        {
            return new String[0];
        }

        @ClientCalled
        public EVEvent echo(EVEvent request)
        {
            getBroadcaster().broadcastEvent(FBDataCacheImpl.recordBroadcastRefresh(
                    getBroadcaster().getServerName(), LIST_ID, Collections.singletonList(request.getString("text"))));
            EVEvent response = EVEventUtil.createResponse(request, MesgConst.MESG_RESPONSE);
            response.add("answer", request.getString("text") + " for " + getVariable("username"));
            return response;
        }
    }

    @Configuration
    static class TestConfig
    {
        @Bean
        public EchoModule getEchoModule()
        {
            return new EchoModule();
        }
    }

    private static DBManager dbm;
    private static AnnotationConfigApplicationContext context;
    private static EVEServer server;
    private static int adminID;
    private static String adminName;
    private static String adminPassword;

    @BeforeAll
    static void startServer() throws Exception
    {
        dbm = new DBManager("jdbc:h2:mem:eveservertest", "sa", "");
        ResultSet rs = dbm.select("SELECT id, userName, userPwd FROM SysUser ORDER BY id", new Object[0]);
        assertTrue(rs.next(), "The seed holds an administrator");
        adminID = rs.getInt(1);
        adminName = rs.getString(2);
        adminPassword = rs.getString(3);
        rs.getStatement().close();

        context = new AnnotationConfigApplicationContext();
        context.getBeanFactory().registerSingleton("dbManager", dbm);
        context.register(ConfigEveThread.class, TestConfig.class);
        context.refresh();
        server = new EVEServer();
        server.start(context, dbm, 0);
    }

    @AfterAll
    static void stopServer()
    {
        server.stop();
        context.close();
        dbm.close();
    }

    @Test
    void loggedInClientGetsTheAnswerAndTheBroadcast()
    {
        EVEManager manager = EVEManagerUtil.createEVEManager();
        assertTrue(manager.connect(EVEServer.SERVER_NAME, "localhost", server.getPort(),
                new UserCredentialsImpl(adminName, adminPassword)));
        try {
            assertEquals(adminID, manager.getUserCredentials().getUserID());
            EVEvent request = manager.createRequest("Echo", "echo");
            request.add("text", "hello");
            EVEvent response = manager.sendAndWait(request);
            assertEquals(MesgConst.MESG_RESPONSE, response.getMessageType());
            assertEquals("hello for " + adminName, response.getString("answer"));
            assertEquals(Collections.singletonList("hello"), manager.getLists().getFullList(LIST_ID));
        }
        finally {
            manager.disconnect();
        }
    }

    @Test
    void wrongPasswordIsRefused()
    {
        EVEManager manager = EVEManagerUtil.createEVEManager();
        assertFalse(manager.connect(EVEServer.SERVER_NAME, "localhost", server.getPort(),
                new UserCredentialsImpl(adminName, adminPassword + "x")));
    }
}
