package com.peldatec.eve;

import com.peldatec.client.common.EVEManager;
import com.peldatec.client.common.EVEManagerUtil;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.security.UserCredentialsImpl;
import com.peldatec.eve.spring.ConfigCore;
import com.peldatec.jdbm.DBManager;
import com.peldatec.security.Password;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The server as its start joins it (the ConfigCore context, every module), in-process on a free
 * port with an in-memory database, and a client logged in as the seeded administrator.
 */
public final class ServerFixture implements AutoCloseable
{
    public final DBManager dbm;
    public final AnnotationConfigApplicationContext context;
    public final EVEServer server;
    public final EVEManager client;

    public ServerFixture(String databaseName) throws Exception
    {
        dbm = new DBManager("jdbc:h2:mem:" + databaseName + ";DB_CLOSE_DELAY=-1", "sa", "");
        context = new AnnotationConfigApplicationContext();
        context.getBeanFactory().registerSingleton("dbManager", dbm);
        context.register(ConfigCore.class);
        context.refresh();
        server = new EVEServer();
        server.start(context, dbm, 0);
        client = connect("admin", "admin");
        if (client == null) {
            throw new IllegalStateException("The administrator cannot log in");
        }
    }

    /**
     * A client logged in with the user's password, or null when the server refuses it.
     */
    public EVEManager connect(String userName, String password) throws Exception
    {
        EVEManager manager = EVEManagerUtil.createEVEManager();
        boolean connected = manager.connect(EVEServer.SERVER_NAME, "localhost", server.getPort(),
                new UserCredentialsImpl(userName, new String(Password.encode(password))));
        return connected ? manager : null;
    }

    /**
     * Sends a request to a module's handler with the given keys and values (key, value, key,
     * value ...) and gives the reply.
     */
    public EVEvent call(String module, String handler, Object... keysAndValues)
    {
        EVEvent request = client.createRequest(module, handler);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            request.addObject((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return client.sendAndWait(request);
    }

    /**
     * Runs an insert (values as parameters), commits it, and gives the table's newest ID.
     */
    public int insert(String sql, Object... params) throws SQLException
    {
        dbm.execute(sql, params);
        dbm.commit();
        return value("SELECT MAX(id) FROM " + sql.split(" ")[2]);
    }

    /**
     * The first column of the query's first row, as an int (0 when there is no row or it is null).
     */
    public int value(String sql, Object... params) throws SQLException
    {
        Integer value = value(Integer.class, sql, params);
        return value == null ? 0 : value.intValue();
    }

    /**
     * The first column of the query's first row, as the type given (null when there is no row).
     */
    public <T> T value(Class<T> type, String sql, Object... params) throws SQLException
    {
        return value(dbm, type, sql, params);
    }

    /**
     * The same, in another database.
     */
    public static <T> T value(DBManager dbm, Class<T> type, String sql, Object... params) throws SQLException
    {
        ResultSet rs = dbm.select(sql, params);
        try {
            return rs.next() ? rs.getObject(1, type) : null;
        }
        finally {
            rs.getStatement().close();
        }
    }

    @Override
    public void close()
    {
        client.disconnect();
        server.stop();
        context.close();
        dbm.close();
    }
}
