/*
 * Runs the server. main loads the settings, opens the DBManager, builds the Spring context and
 * calls start, which sets up every EVEModule bean and starts a thread that accepts sockets. Each
 * socket becomes a Connection on its own thread, which reads length-prefixed frames and passes
 * each to handleEvent or handleXml according to its first byte. Both paths log in through login
 * first, then route requests through dispatch to a module by name. All threads share the DBManager
 * and lock on it for their own queries; stop and getPort need the socket that start opened.
 */
package com.peldatec.eve;

import com.peldatec.eve.spring.ConfigCore;
import com.dortevia.util.annotation.OnServerStop;
import com.peldatec.common.tables.sysuser.SysUserManager;
import com.peldatec.common.tables.sysuser.SysUserRecord;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.event.EventLocation;
import com.peldatec.eve.event.MesgConst;
import com.peldatec.eve.event.MessageBroadcaster;
import com.peldatec.eve.modules.EVEModule;
import com.peldatec.eve.modules.EVESession;
import com.peldatec.jdbm.DBManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.xml.sax.InputSource;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * The server: it sets up the modules of a Spring context and answers clients on a TCP port.
 * <p>
 * Frames: each message on a connection is a 4-byte length (big-endian) followed by that many bytes
 * of payload. A payload is an EVEvent encoded by {@link TransportUtil#getEncoder()}, or an XML
 * document (its first byte is '&lt;').
 * <p>
 * EVEvent connections: the first frame is the login, an EVEvent with "username" and "password"
 * (SysUser.userName and SysUser.userPwd as stored). The answer is a response (102) with "UserID",
 * or an error (201) with "errorMessage", after which the server closes the connection. Each later
 * frame is a request, run by the module whose name its destination names, for the logged-in user;
 * its reply goes back in a frame. Broadcasts go to every logged-in EVEvent connection.
 * <p>
 * XML connections (the XML API): the root of each document holds {@code FbiMsgsRq}. The first
 * request holds {@code LoginRq} with {@code UserName} and {@code UserPassword}; the answer names the
 * connection's ticket ({@code Ticket/Key} and {@code Ticket/UserID} under the root) and carries
 * {@code FbiMsgsRs/LoginRs} with a {@code statusCode} attribute (1000 accepted, 1100 refused, then
 * the connection closes). Each later document carries the ticket's key as {@code Ticket/Key} and
 * goes to the RequestProcessor module's doRequest, which writes its own reply.
 */
public class EVEServer
{
    private static final Log logger = LogFactory.getLog(EVEServer.class);

    /** The server's name, as clients and the broadcaster know it. */
    public static final String SERVER_NAME = "EVE Server";

    /** Where a login EVEvent is addressed. */
    public static final String LOGIN_MODULE = "Login";
    public static final String LOGIN_HANDLER = "login";

    /** The settings file on the classpath, and its keys (each overridden by a System property). */
    private static final String SETTINGS_FILE = "/eve-server.properties";
    private static final String KEY_JDBC_URL = "eve.jdbc.url";
    private static final String KEY_JDBC_USER = "eve.jdbc.user";
    private static final String KEY_JDBC_PASSWORD = "eve.jdbc.password";
    private static final String KEY_PORT = "eve.port";

    /** The module and handler of the XML API. */
    private static final String XML_MODULE = "RequestProcessor";
    private static final String XML_HANDLER = "doRequest";

    /** XML status codes: accepted, login refused or not logged in, failed. */
    private static final int STATUS_OK = 1000;
    private static final int STATUS_REFUSED = 1100;
    private static final int STATUS_FAILED = 1012;

    /**
     * Filled once in start and only read afterwards by the connection threads; when two beans
     * report the same module name, only the later one stays.
     */
    private final HashMap<String, EVEModule> modules = new HashMap<String, EVEModule>();
    /**
     * A copy-on-write list, so that stop can walk it while each closing Connection removes itself.
     */
    private final CopyOnWriteArrayList<Connection> connections = new CopyOnWriteArrayList<Connection>();
    /**
     * Set by start; the connection threads share it and lock on it around their own queries.
     */
    private DBManager dbManager = null;
    private MessageBroadcaster broadcaster = null;
    private ServerSocket serverSocket = null;

    /**
     * Reads the settings, opens the database, builds the Spring context of ConfigCore and starts
     * the server; a shutdown hook stops it.
     */
    public static void main(String[] args) throws Exception
    {
        Properties settings = readSettings();
        // A key that is missing from the settings passes null here.
        DBManager dbm = new DBManager(settings.getProperty(KEY_JDBC_URL), settings.getProperty(KEY_JDBC_USER),
                settings.getProperty(KEY_JDBC_PASSWORD));
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // Registered before refresh, so that beans defined by ConfigCore can have the DBManager
        // injected under the name "dbManager" while the context is built.
        context.getBeanFactory().registerSingleton("dbManager", dbm);
        context.register(ConfigCore.class);
        context.refresh();
        EVEServer server = new EVEServer();
        // The hook stops the server before it closes the database, so the modules' onClose calls
        // and the stop methods still find the database open.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            server.stop();
            dbm.close();
        }));
        // The port setting must be present and numeric: a missing key fails on trim with
        // NullPointerException, and other text fails with NumberFormatException. The shutdown hook
        // is already in place when start runs.
        server.start(context, dbm, Integer.parseInt(settings.getProperty(KEY_PORT).trim()));
    }

    /**
     * The settings of {@link #SETTINGS_FILE}, each overridden by the System property of the same
     * name.
     */
    private static Properties readSettings() throws IOException
    {
        Properties settings = new Properties();
        // The leading slash makes the name absolute on the classpath, not relative to this class's
        // package.
        try (InputStream in = EVEServer.class.getResourceAsStream(SETTINGS_FILE)) {
            if (in == null) {
                throw new IOException("Missing resource " + SETTINGS_FILE);
            }
            settings.load(in);
        }
        // Only keys already in the file can be overridden; a System property whose key the file
        // lacks is ignored. With eve.port=8000 in the file and -Deve.port=9000 on the command
        // line, the result is 9000.
        for (String key : settings.stringPropertyNames()) {
            settings.setProperty(key, System.getProperty(key, settings.getProperty(key)));
        }
        return settings;
    }

    /**
     * Copies the SysProperties rows into System properties, gives each module (each EVEModule bean
     * of the context) the database, broadcaster and context, calls its onInit(), then listens on
     * the port (0: any free port, see {@link #getPort()}).
     */
    public void start(ApplicationContext context, DBManager dbm, int port) throws IOException, SQLException
    {
        dbManager = dbm;
        broadcaster = new MessageBroadcaster(SERVER_NAME);
        // The broadcaster must exist before any module is set up, because setupModule receives it.
        dbm.setBroadcaster(broadcaster);
        // Runs before the modules are set up, so setupModule and onInit already see the copied
        // System properties.
        copySysProperties();
        for (EVEModule module : context.getBeansOfType(EVEModule.class).values()) {
            module.setupModule(dbm, broadcaster, context);
            modules.put(module.getModuleName(), module);
        }
        // A second loop, so that every module is set up and registered before the first onInit
        // runs.
        for (EVEModule module : modules.values()) {
            module.onInit();
        }
        serverSocket = new ServerSocket(port);
        // Started from main, the acceptor is not a daemon thread, so it keeps the JVM alive after
        // main returns until stop closes the socket.
        Thread acceptor = new Thread(this::acceptConnections, "EVEServer port " + getPort());
        acceptor.start();
        logger.info(SERVER_NAME + " listens on port " + getPort());
    }

    public int getPort()
    {
        // Valid only after start has opened the socket; with port 0 it gives the port the system
        // picked.
        return serverSocket.getLocalPort();
    }

    /**
     * Stops listening, closes the connections, then calls each module's onClose() and the static
     * methods marked {@link OnServerStop} of the modules' classes.
     */
    public void stop()
    {
        try {
            // Closing the socket first makes the blocked accept throw, which ends
            // acceptConnections before the connections are closed.
            serverSocket.close();
        }
        catch (IOException e) {
            logger.error("Closing the server socket failed", e);
        }
        // Iterates over a snapshot, so each close that removes its Connection does not disturb the
        // loop.
        for (Connection connection : connections) {
            connection.close();
        }
        // getMethods also lists inherited public methods, and a Method equals another with the
        // same declaring class and signature. A static stop method that several module classes
        // inherit therefore runs only once, and the linked set keeps the order in which the
        // methods were found.
        Set<Method> stopMethods = new LinkedHashSet<Method>();
        for (EVEModule module : modules.values()) {
            module.onClose();
            for (Method method : module.getClass().getMethods()) {
                if (method.isAnnotationPresent(OnServerStop.class) && Modifier.isStatic(method.getModifiers())) {
                    stopMethods.add(method);
                }
            }
        }
        for (Method method : stopMethods) {
            try {
                method.invoke(null);
            }
            catch (IllegalAccessException | InvocationTargetException e) {
                // A failing stop method is logged, and the remaining ones still run.
                logger.error("Server stop method " + method + " failed", e);
            }
        }
    }

    private void copySysProperties() throws SQLException
    {
        // Locks on the shared DBManager, the same lock login takes, so this query does not
        // interleave with another thread's use of it.
        synchronized (dbManager) {
            ResultSet rs = dbManager.select("SELECT SYSKey, SYSValue FROM SysProperties", new Object[0]);
            try {
                while (rs.next()) {
                    // Rows with a null value are skipped, because System.setProperty rejects a
                    // null value.
                    if (rs.getString(2) != null) {
                        System.setProperty(rs.getString(1), rs.getString(2));
                    }
                }
            }
            finally {
                // Closing the statement also closes its result set, even when reading a row fails.
                rs.getStatement().close();
            }
        }
    }

    private void acceptConnections()
    {
        // Ends once stop has closed the socket: accept then throws SocketException, which is
        // logged at debug level, and the loop test fails.
        while (!serverSocket.isClosed()) {
            try {
                Connection connection = new Connection(serverSocket.accept());
                // Added before the thread starts, so stop can close this connection even if it has
                // not read anything yet.
                connections.add(connection);
                Thread thread = new Thread(connection, "EVEServer client " + connection.socket.getRemoteSocketAddress());
                // Daemon threads, so open client connections alone do not keep the JVM running.
                thread.setDaemon(true);
                thread.start();
            }
            catch (SocketException e) {
                logger.debug("Stopped listening: " + e.getMessage());
            }
            catch (IOException e) {
                logger.error("Accepting a connection failed", e);
            }
        }
    }

    /**
     * Reads one frame: its 4-byte length, then the payload.
     *
     * @throws EOFException when the stream ends before a frame
     */
    public static byte[] readFrame(DataInputStream in) throws IOException
    {
        // readInt throws EOFException when the stream ends before the four length bytes arrive;
        // run treats that as the client closing the connection.
        int length = in.readInt();
        if (length < 0) {
            throw new IOException("Bad frame length " + length);
        }
        // Read as the bytes come, so a declared length alone does not take its memory.
        byte[] payload = in.readNBytes(length);
        // A stream that ends inside the payload gives fewer bytes than declared: a length of 10
        // followed by 6 bytes and a close ends in EOFException.
        if (payload.length < length) {
            throw new EOFException();
        }
        return payload;
    }

    /**
     * Writes one frame: the payload's length in 4 bytes, then the payload; one writer at a time.
     */
    public static void writeFrame(DataOutputStream out, byte[] payload) throws IOException
    {
        // The lock is on the stream, because a connection's replies and broadcasts from other
        // threads share it; without it, one frame's length could be followed by another frame's
        // bytes.
        synchronized (out) {
            out.writeInt(payload.length);
            out.write(payload);
            out.flush();
        }
    }

    /**
     * One client's connection: its login, then its requests, each run on this connection's thread.
     */
    private class Connection implements Runnable
    {
        private final Socket socket;
        private final DataInputStream in;
        private final DataOutputStream out;
        /**
         * Kept as one object, so that close hands removeListener the same listener that
         * handleEvent added; a new method reference would be a different object.
         */
        private final Consumer<EVEvent> broadcastListener = this::sendBroadcast;
        /**
         * Null until a login succeeds; handleEvent treats every event before that as the login.
         */
        private EVESession session = null;
        /**
         * Set only by a successful XML login; an EVEvent connection never gets one.
         */
        private String ticket = null;

        Connection(Socket socket) throws IOException
        {
            this.socket = socket;
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
        }

        public void run()
        {
            try {
                // The loop stops once close has run, whether after a refused login or from stop.
                while (!socket.isClosed()) {
                    byte[] payload = readFrame(in);
                    // An empty payload, or one that does not start with '<', is decoded as an
                    // EVEvent.
                    if (payload.length > 0 && payload[0] == '<') {
                        SAXBuilder builder = new SAXBuilder();
                        // Every external entity the document refers to is read as empty input, so
                        // parsing reads nothing beyond the frame.
                        builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
                        handleXml(builder.build(new ByteArrayInputStream(payload)));
                    }
                    else {
                        // A decoded object that is not an EVEvent throws ClassCastException, which
                        // ends the thread; the finally block still closes the connection.
                        handleEvent((EVEvent) TransportUtil.getEncoder().decodeObject(payload));
                    }
                }
            }
            catch (EOFException e) {
                logger.debug("Client " + socket.getRemoteSocketAddress() + " closed the connection");
            }
            catch (IOException | ClassNotFoundException | JDOMException | SQLException e) {
                // Reads fail once the socket has been closed on purpose, so only the failures of a
                // still-open connection are logged as errors.
                if (!socket.isClosed()) {
                    logger.error("Connection of " + socket.getRemoteSocketAddress() + " failed", e);
                }
            }
            finally {
                close();
            }
        }

        void close()
        {
            // May run twice, after a refused login and again from run's finally; the second time,
            // removing from the list and closing the socket change nothing.
            broadcaster.removeListener(broadcastListener);
            connections.remove(this);
            try {
                socket.close();
            }
            catch (IOException e) {
                logger.error("Closing the connection of " + socket.getRemoteSocketAddress() + " failed", e);
            }
        }

        private void handleEvent(EVEvent event) throws IOException, SQLException
        {
            // The first event counts as the login whatever its destination; only username and
            // password are read from it.
            if (session == null) {
                if (login(event.getString("username"), event.getString("password"))) {
                    EVEvent reply = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
                    reply.add("UserID", session.getUserID());
                    writeEvent(reply);
                    // Listening starts only after the login reply is written, so the reply is the
                    // first frame the client receives.
                    broadcaster.addListener(broadcastListener);
                }
                else {
                    EVEvent reply = EVEventUtil.createResponse(event, MesgConst.MESG_ERROR);
                    reply.add("errorMessage", "Invalid user name or password");
                    writeEvent(reply);
                    // Closing ends run's loop, which checks the socket before it reads the next
                    // frame.
                    close();
                }
                return;
            }
            EVEvent reply = dispatch(event);
            // When a module returns null, nothing is sent back.
            if (reply != null) {
                try {
                    writeEvent(reply);
                }
                catch (IOException e) {
                    if (socket.isClosed()) {
                        throw e;
                    }
                    // The reply holds a value that cannot travel: the client gets the error instead.
                    logger.error("Cannot send the reply to " + event.getDestination().getPrimaryAddress(), e);
                    writeEvent(EVEventUtil.exceptionEvent(event, e));
                }
            }
        }

        private void handleXml(Document doc) throws IOException, SQLException
        {
            Element root = doc.getRootElement();
            // A LoginRq counts only directly under FbiMsgsRq; a document without FbiMsgsRq goes on
            // to the ticket check.
            Element loginRq = root.getChild("FbiMsgsRq") == null ? null : root.getChild("FbiMsgsRq").getChild("LoginRq");
            if (loginRq != null) {
                boolean accepted = login(loginRq.getChildText("UserName"), loginRq.getChildText("UserPassword"));
                // Each successful login makes a new random ticket; a refused one clears it, so the
                // answer carries no Ticket element.
                ticket = accepted ? UUID.randomUUID().toString() : null;
                writeXmlStatus(root.getName(), "LoginRs", accepted ? STATUS_OK : STATUS_REFUSED, null);
                if (!accepted) {
                    close();
                }
                return;
            }
            // The document's Ticket/Key must equal the current ticket exactly, and a missing
            // Ticket or Key gives null, which never matches. On a mismatch the ticket is cleared,
            // so the refusal carries no Ticket, and the connection is closed.
            if (ticket == null || !ticket.equals(root.getChild("Ticket") == null ? null : root.getChild("Ticket").getChildText("Key"))) {
                ticket = null;
                writeXmlStatus(root.getName(), "FbiMsgsRs", STATUS_REFUSED, "Not logged in");
                close();
                return;
            }
            // Every XML request goes to RequestProcessor's doRequest, whatever the document names,
            // and always with message ID 0.
            EVEvent request = EVEventUtil.createEvent(null, new EventLocation(SERVER_NAME, XML_MODULE, XML_HANDLER),
                    MesgConst.MESG_REQUEST, 0);
            request.add("Ticket", ticket);
            // The session exists here, because only a successful login sets a ticket, and that
            // login also set the session.
            request.add("username", (String) session.getVariable("username"));
            request.add("UserID", session.getUserID());
            // The document and the output stream go as odd objects, which are kept out of
            // serialization, so the handler can read the request and write its own reply to this
            // connection.
            request.addOddObject("Document", doc);
            request.addOddObject("DataOutputStream", out);
            EVEvent reply = dispatch(request);
            if (reply != null) {
                // Any reply that comes back here is answered as failed with the reply's
                // errorMessage; this includes the exception event dispatch makes when no
                // RequestProcessor module is registered.
                writeXmlStatus(root.getName(), "FbiMsgsRs", STATUS_FAILED, reply.getString("errorMessage"));
            }
        }

        /**
         * Checks the user name and password against SysUser; when they match, the connection's
         * session is the user's (with the IDs of the user's location groups from UserToLG).
         */
        private boolean login(String userName, String password) throws SQLException
        {
            // Locked on the shared DBManager, so the user lookup and the UserToLG query run
            // without another thread's queries in between.
            synchronized (dbManager) {
                SysUserRecord user = userName == null ? null : SysUserManager.getInstance(dbManager).findByUsername(userName);
                // The password must equal the stored userPwd exactly, case included; an unknown
                // user, a null user name or password, or a mismatch each refuses the login.
                if (user == null || password == null || !password.equals(user.getUserPwd())) {
                    logger.info("Login refused for user " + userName);
                    return false;
                }
                // Collected as Objects because EVESession takes the group IDs as an Object array.
                ArrayList<Object> locationGroups = new ArrayList<Object>();
                ResultSet rs = dbManager.select("SELECT locationGroupID FROM UserToLG WHERE userID = ?", user.getID());
                try {
                    while (rs.next()) {
                        locationGroups.add(Integer.valueOf(rs.getInt(1)));
                    }
                }
                finally {
                    // Closing the statement closes the result set as well, even when reading
                    // fails.
                    rs.getStatement().close();
                }
                // The session holds the user's ID and name and the location group IDs; dispatch,
                // handleXml and writeXmlStatus read from it.
                session = new EVESession(user.getID(), user.getUserName(), locationGroups.toArray());
                return true;
            }
        }

        /**
         * Runs the request in the module its destination names, for the connection's user.
         */
        private EVEvent dispatch(EVEvent request)
        {
            // With no destination, the lookup uses a null name; an unknown name gets an exception
            // event instead of a module call.
            String moduleName = request.getDestination() == null ? null : request.getDestination().getModule();
            EVEModule module = modules.get(moduleName);
            if (module == null) {
                return EVEventUtil.exceptionEvent(request, new IllegalArgumentException("No module named " + moduleName));
            }
            // The current session is set only around the module's call and cleared in finally, so
            // the module sees this connection's user and nothing is left set after it returns or
            // throws.
            EVESession.setCurrent(session);
            try {
                return module.dispatch(request);
            }
            finally {
                EVESession.setCurrent(null);
            }
        }

        private void writeEvent(EVEvent event) throws IOException
        {
            writeFrame(out, TransportUtil.getEncoder().encodeObject(event, false));
        }

        /**
         * Sends a broadcast to this client; a connection that fails is closed.
         */
        private void sendBroadcast(EVEvent event)
        {
            // Called by the broadcaster for each broadcast, possibly on another thread;
            // writeFrame's lock keeps it from mixing with this connection's own replies.
            try {
                writeEvent(event);
            }
            catch (IOException e) {
                logger.error("Broadcast to " + socket.getRemoteSocketAddress() + " failed", e);
                close();
            }
        }

        /**
         * An XML answer: the ticket (when logged in) and the named element under FbiMsgsRs with
         * the status code and message as attributes.
         */
        private void writeXmlStatus(String rootName, String element, int statusCode, String message) throws IOException
        {
            // The answer's root takes the name of the request's root.
            Element root = new Element(rootName);
            if (ticket != null) {
                // The UserID comes from the session, which is always set when a ticket is.
                root.addContent(new Element("Ticket").addContent(new Element("Key").setText(ticket))
                        .addContent(new Element("UserID").setText(String.valueOf(session.getUserID()))));
            }
            Element status = new Element(element).setAttribute("statusCode", String.valueOf(statusCode));
            if (message != null) {
                status.setAttribute("statusMessage", message);
            }
            // Any status element other than FbiMsgsRs is wrapped in one: "LoginRs" gives
            // root/FbiMsgsRs/LoginRs, while "FbiMsgsRs" goes directly under the root and carries
            // the attributes itself.
            root.addContent(element.equals("FbiMsgsRs") ? status : new Element("FbiMsgsRs").addContent(status));
            // Sent as UTF-8 text in one frame, through the same locked writeFrame the events use.
            writeFrame(out, new XMLOutputter().outputString(new Document(root)).getBytes(StandardCharsets.UTF_8));
        }
    }
}
