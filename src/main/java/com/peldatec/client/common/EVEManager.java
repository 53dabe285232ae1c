/*
 * Keeps one socket connection to a server. connect logs in synchronously on the calling thread and
 * only then starts a reader thread. From then on, sendAndWait registers a future under the
 * request's message ID before writing, and the reader thread completes it when the reply with that
 * ID arrives, after handing the reply to the lists. The waiting map is shared between callers and
 * the reader, and disconnect completes every pending future with null. Call setSourceName before
 * connect, since every request, the login included, takes its source from it.
 */
package com.peldatec.client.common;

import com.peldatec.client.repository.FBDataCacheImpl;
import com.peldatec.eve.EVEServer;
import com.peldatec.eve.TransportUtil;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EventLocation;
import com.peldatec.eve.event.MesgConst;
import com.peldatec.eve.security.UserCredentials;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A client's connection to a server: it logs in, sends requests (EVEvents) and gives each the reply
 * the server sends back, matched by message ID. Events come and go in the frames of
 * {@link EVEServer}; the list data the server sends is kept in {@link #getLists()}.
 */
public class EVEManager
{
    private static final Log logger = LogFactory.getLog(EVEManager.class);

    /** How long {@link #sendAndWait} waits for a reply, in milliseconds. */
    private static final long REPLY_TIMEOUT = 5 * 60 * 1000L;

    /**
     * Starts at 1. getAndIncrement is atomic, so requests built on different threads never share
     * an ID within this manager.
     */
    private final AtomicInteger nextMessageID = new AtomicInteger(1);
    /**
     * Written by the threads in sendAndWait and read by the reader thread, hence a concurrent map;
     * an entry lives only while its request waits.
     */
    private final Map<Integer, CompletableFuture<EVEvent>> waiting =
            new ConcurrentHashMap<Integer, CompletableFuture<EVEvent>>();
    /**
     * Filled by the reader thread as list data and replies arrive.
     */
    private final FBDataCacheImpl lists = new FBDataCacheImpl();

    private String sourceName = null;
    private String serverName = null;
    private UserCredentials userCredentials = null;
    private Socket socket = null;
    private DataInputStream in = null;
    private DataOutputStream out = null;

    /**
     * Sets the server name this client gives as the source of its requests.
     */
    public void setSourceName(String sourceName)
    {
        this.sourceName = sourceName;
    }

    /**
     * Opens a connection to the server and logs in: the server checks the user name and password
     * against SysUser. On success the credentials get the user's ID.
     *
     * @return whether the connection is open and the login accepted; the cause of a failure is
     *         logged
     */
    public boolean connect(String serverName, String host, int port, UserCredentials userCredentials)
    {
        this.serverName = serverName;
        this.userCredentials = userCredentials;
        try {
            socket = new Socket(host, port);
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
            // The login is made with createRequest, so it takes the next message ID and the source
            // name like any request.
            EVEvent login = createRequest(EVEServer.LOGIN_MODULE, EVEServer.LOGIN_HANDLER);
            login.add("username", userCredentials.getUsername());
            login.add("password", userCredentials.getPassword());
            write(login);
            // Read on this thread because the reader thread does not run yet; had it started
            // earlier, it would take the login reply first.
            EVEvent reply = read();
            // Any type but a response counts as refused, and the refusal's text is read from its
            // errorMessage field.
            if (reply.getMessageType() != MesgConst.MESG_RESPONSE) {
                logger.error("Login to " + serverName + " at " + host + ":" + port + " refused: "
                        + reply.getString("errorMessage"));
                socket.close();
                return false;
            }
            // The user ID is set only after a response, so on a refused login the credentials keep
            // whatever ID they had.
            userCredentials.setUserID(reply.getInt("UserID"));
        }
        catch (IOException | ClassNotFoundException e) {
            logger.error("Unable to connect to " + serverName + " at " + host + ":" + port, e);
            // Closes the socket if it was opened, and completes any waiting future with null.
            disconnect();
            return false;
        }
        Thread reader = new Thread(this::readReplies, "EVEManager " + host + ":" + port);
        // A daemon thread, so an open connection does not keep the JVM running.
        reader.setDaemon(true);
        reader.start();
        return true;
    }

    /**
     * Closes the connection; requests still waiting get no reply (null).
     */
    public void disconnect()
    {
        try {
            if (socket != null) {
                socket.close();
            }
        }
        catch (IOException e) {
            logger.error("Closing the connection to " + serverName + " failed", e);
        }
        for (CompletableFuture<EVEvent> reply : waiting.values()) {
            // Wakes each caller blocked in sendAndWait, which then returns null. A future already
            // completed keeps its value, since complete then does nothing.
            reply.complete(null);
        }
    }

    /**
     * The credentials this manager logged in with.
     */
    public UserCredentials getUserCredentials()
    {
        return userCredentials;
    }

    /**
     * The lists the server sent.
     */
    public FBDataCacheImpl getLists()
    {
        return lists;
    }

    /**
     * A new request, with its own message ID, to the handler of the module on the connected
     * server; it comes from the module and handler of the same names on this client.
     */
    public EVEvent createRequest(String module, String handler)
    {
        // serverName is null until connect, so a request made before it has no server in its
        // destination.
        return new EVEvent(new EventLocation(sourceName, module, handler),
                new EventLocation(serverName, module, handler), MesgConst.MESG_REQUEST,
                nextMessageID.getAndIncrement());
    }

    /**
     * Sends the event without waiting for a reply.
     *
     * @throws UncheckedIOException when the event cannot be sent
     */
    public void send(EVEvent event)
    {
        try {
            write(event);
        }
        catch (IOException e) {
            // Wrapped unchecked so callers need not declare IOException; the cause keeps the
            // failure.
            throw new UncheckedIOException("Unable to send " + address(event) + " to " + serverName, e);
        }
    }

    /**
     * Sends the request and waits for its reply (the event with its message ID), at most
     * {@link #REPLY_TIMEOUT}.
     *
     * @return the reply, or null when none came: the request could not be sent, the connection
     *         closed or the time ran out (each logged)
     */
    public EVEvent sendAndWait(EVEvent request)
    {
        // A request made elsewhere (a trigger's event a module forwards) comes from this client,
        // so that its reply has a destination.
        if (request.getSource() == null && request.getDestination() != null) {
            request.setSource(new EventLocation(sourceName, request.getDestination().getModule(),
                    request.getDestination().getHandler()));
        }
        Integer messageID = Integer.valueOf(request.getMessageID());
        CompletableFuture<EVEvent> reply = new CompletableFuture<EVEvent>();
        // Registered before the write, so a reply the reader thread gets at once still finds its
        // future instead of going only to the lists.
        waiting.put(messageID, reply);
        try {
            write(request);
            // May return null before the timeout when disconnect completed the future; the timeout
            // of 300000 ms is five minutes.
            return reply.get(REPLY_TIMEOUT, TimeUnit.MILLISECONDS);
        }
        catch (IOException | ExecutionException e) {
            logger.error("Unable to send " + address(request) + " to " + serverName, e);
            return null;
        }
        catch (TimeoutException e) {
            logger.error("No reply from " + serverName + " to " + address(request) + " within "
                    + REPLY_TIMEOUT + " ms");
            return null;
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            logger.error("Interrupted while waiting for " + address(request), e);
            return null;
        }
        finally {
            // Removed in every case, so the map does not grow; a reply that comes after the
            // timeout finds no entry and goes only to the lists.
            waiting.remove(messageID);
        }
    }

    private static String address(EVEvent event)
    {
        return event.getDestination() == null ? "an event" : event.getDestination().getPrimaryAddress();
    }

    private void write(EVEvent event) throws IOException
    {
        // The event is encoded, then written as one frame, the unit that read takes apart.
        EVEServer.writeFrame(out, TransportUtil.getEncoder().encodeObject(event, false));
    }

    private EVEvent read() throws IOException, ClassNotFoundException
    {
        return (EVEvent) TransportUtil.getEncoder().decodeObject(EVEServer.readFrame(in));
    }

    /**
     * Reads the server's events until the connection closes: a reply goes to the request waiting
     * for it, and list data (broadcast, or the reply to a list request) goes to the lists.
     */
    private void readReplies()
    {
        try {
            while (true) {
                EVEvent event = read();
                // Record-changed events never look up a request, so a broadcast whose ID happens
                // to match a waiting request's cannot answer it.
                CompletableFuture<EVEvent> reply = event.getMessageType() == MesgConst.MESG_RECORD_CHANGED
                        ? null : waiting.get(Integer.valueOf(event.getMessageID()));
                if (reply != null) {
                    // The lists see the reply before the waiter wakes, so whatever they take from
                    // it is in place when sendAndWait returns.
                    lists.receive(event);
                    reply.complete(event);
                }
                else if (!lists.receive(event)) {
                    logger.debug("No request waits for the event from "
                            + (event.getSource() == null ? "?" : event.getSource().getPrimaryAddress()));
                }
            }
        }
        catch (EOFException e) {
            logger.debug("The server " + serverName + " closed the connection");
        }
        catch (IOException | ClassNotFoundException e) {
            // After disconnect has closed the socket, the read fails as expected, so only a
            // failure on an open socket is logged as an error.
            if (!socket.isClosed()) {
                logger.error("Lost the connection to " + serverName, e);
            }
        }
        finally {
            // Releases every waiting request, however the loop ended.
            disconnect();
        }
    }
}
