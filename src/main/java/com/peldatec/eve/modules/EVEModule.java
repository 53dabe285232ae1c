/*
 * Gives every module its shared plumbing. setupModule stores the DBManager, broadcaster and Spring
 * context, and must run before onInit, which loads the configured SysProperties rows into System
 * properties. dispatch then turns each incoming EVEvent into a reflective call of a permitted
 * public handler. The DBManager object also serves as the lock for onInit, for every dispatched
 * handler and for its commit or rollback, so the one shared connection sees one unit of work at a
 * time. Session data comes from the thread-bound EVESession, so getVariable, getUserID and
 * userHasAccess work only on a thread the server has bound to a request.
 */
package com.peldatec.eve.modules;

import com.dortevia.util.annotation.ClientCalled;
import com.dortevia.util.annotation.Transactional;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.event.InvalidTypeException;
import com.peldatec.eve.event.MesgConst;
import com.peldatec.eve.event.MessageBroadcaster;
import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.DBManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.function.Function;

/**
 * The base of every module. A module answers requests: each handler is a public method that takes
 * and returns an EVEvent, called by name through {@link #dispatch}. Modules share the server's
 * DBManager, reach each other and the logic beans through {@link #getInstance}, and react to each
 * other through the broadcaster's hooks.
 * <p>
 * The server creates the modules (as Spring beans), gives each its DBManager, broadcaster and
 * context through {@link #setupModule}, then calls {@link #onInit()}; the session of each request is
 * set on the thread that runs it ({@link EVESession#setCurrent}).
 */
public abstract class EVEModule
{
    private static final Log logger = LogFactory.getLog(EVEModule.class);

    /**
     * The SysProperties rows the modules read as System properties: SysProperties key to System
     * property name. Each module adds its own in a static block; {@link #onInit()} copies them.
     */
    protected static final HashMap<String, String> sysPropertyNames = new HashMap<String, String>();

    /** The server's Spring context, for the static {@link #getInstance}. */
    private static volatile ApplicationContext applicationContext = null;

    /** The server's Spring context. */
    protected ApplicationContext threadContext = null;

    /** The transaction manager bean of the context. */
    protected EVETransactionManager eveTransactionManager = null;

    /**
     * Set only by setupModule, and also used as the monitor in onInit and dispatch, so it must be
     * non-null before either runs.
     */
    private DBManager dbManager = null;
    private MessageBroadcaster broadcaster = null;

    /**
     * The name requests address the module by.
     */
    public abstract String getModuleName();

    /**
     * The access rights a user needs to use the module.
     */
    public abstract String[] getAccessList();

    /**
     * The handlers a client may call besides those marked {@link ClientCalled}; none unless a
     * module lists them.
     */
    protected String[] getHandlerNames()
    {
        return new String[0];
    }

    /**
     * Gives the module the server's database, broadcaster and Spring context; the server calls
     * this for each module before {@link #onInit()}.
     */
    public void setupModule(DBManager dbManager, MessageBroadcaster broadcaster, ApplicationContext context)
    {
        // The three instance fields are plain writes; they are expected to be set once, before
        // onInit and before any request is dispatched.
        this.dbManager = dbManager;
        this.broadcaster = broadcaster;
        this.threadContext = context;
        // Spring's getBean throws when the context has no EVETransactionManager bean, so a context
        // without one fails here at setup rather than at first use.
        this.eveTransactionManager = context.getBean(EVETransactionManager.class);
        // Every module's setup overwrites this static field, so getInstance always uses the
        // context passed to the most recent setupModule call.
        applicationContext = context;
    }

    /**
     * Called once the module is set up. Copies the SysProperties rows named in
     * {@link #sysPropertyNames} into System properties, where the modules read them; a module that
     * overrides this calls it first.
     */
    public void onInit()
    {
        // Holds the same lock as dispatch, so this query never interleaves with a running request
        // on the shared connection; a module not yet set up fails here with a
        // NullPointerException.
        synchronized (dbManager) {
            try {
                ResultSet rs = dbManager.select("SELECT SYSKey, SYSValue FROM SysProperties", new Object[0]);
                try {
                    while (rs.next()) {
                        // A row whose key no module registered maps to null and is skipped, as is
                        // a row with a null value, so unknown or empty settings leave System
                        // properties unchanged.
                        String name = sysPropertyNames.get(rs.getString(1));
                        String value = rs.getString(2);
                        if (name != null && value != null) {
                            System.setProperty(name, value);
                        }
                    }
                }
                finally {
                    // The ResultSet is released through its statement, and doing it in finally
                    // closes it even when reading a row throws.
                    rs.getStatement().close();
                }
            }
            catch (SQLException e) {
                // Wrapped in an unchecked exception, so a module whose settings cannot be read
                // fails its start-up instead of running without them.
                throw new IllegalStateException("Cannot read the SysProperties of module " + getModuleName(), e);
            }
        }
    }

    /**
     * Called when the server stops; a module that holds outside resources closes them here.
     */
    public void onClose()
    {
        logger.debug("Closing module " + getModuleName());
    }

    public DBManager getDBManager()
    {
        return dbManager;
    }

    public MessageBroadcaster getBroadcaster()
    {
        return broadcaster;
    }

    public ApplicationContext getApplicationContext()
    {
        return threadContext;
    }

    public EVETransactionManager getTransactionManager()
    {
        return eveTransactionManager;
    }

    /**
     * The bean of that class in the server's Spring context: a module or a logic bean.
     */
    public static <T> T getInstance(Class<T> type)
    {
        // The volatile field is read once into a local, so the null check and the lookup see the
        // same context.
        ApplicationContext context = applicationContext;
        if (context == null) {
            throw new IllegalStateException("The modules are not set up: no Spring context");
        }
        return context.getBean(type);
    }

    /**
     * The session of the current request, or null when the thread runs none.
     */
    public EVESession getSession()
    {
        return EVESession.getCurrent();
    }

    /**
     * A variable of the current request's session.
     *
     * @throws IllegalStateException when the thread runs no user's request
     */
    public Object getVariable(String name)
    {
        return requireSession().getVariable(name);
    }

    /**
     * The ID of the user of the current request.
     *
     * @throws IllegalStateException when the thread runs no user's request
     */
    public int getUserID()
    {
        return requireSession().getUserID();
    }

    /**
     * Whether the user of the current request may work in the location group: it is one of the
     * groups the user is linked to.
     */
    protected boolean userHasAccess(int locationGroupID)
    {
        // IDs are compared by their string forms, so an Integer 5, a Long 5 or the String "5" in
        // the array all match 5; a session without groups yields false.
        Object[] groups = (Object[]) getVariable("userLocationGroups");
        for (int i = 0; groups != null && i < groups.length; i++) {
            if (String.valueOf(locationGroupID).equals(String.valueOf(groups[i]))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shared by getVariable and getUserID so both fail the same way off a request thread, instead
     * of with a NullPointerException.
     */
    private EVESession requireSession()
    {
        EVESession session = getSession();
        if (session == null) {
            throw new IllegalStateException("No session: the thread runs no user's request");
        }
        return session;
    }

    /**
     * Inserts or updates the record; its table's hooks run.
     */
    public void save(BaseRecord record) throws SQLException
    {
        dbManager.save(record);
    }

    /**
     * Deletes the record; its table's hooks run. A record that is not there (null) is nothing to
     * delete.
     */
    public void delete(BaseRecord record) throws SQLException
    {
        if (record != null) {
            dbManager.delete(record);
        }
    }

    /**
     * Work a delete does before its record goes; a non-zero answer refuses the delete.
     */
    protected interface DeleteWork<R>
    {
        int run(R record) throws SQLException;
    }

    /**
     * An event that holds key = value, for the hooks of a trigger.
     */
    protected static EVEvent triggerEvent(String key, Serializable value)
    {
        EVEvent event = EVEventUtil.createEvent();
        event.add(key, value);
        return event;
    }

    /**
     * The reply to a request that deletes a record: the error notFound when the record is null;
     * the error inUse makes for the record, all rolled back, when a hook of the trigger refuses (a
     * non-zero answer to check) or work does (may be null; runs when the hooks agree); else the
     * record is deleted and the reply is of type 102. Nothing is committed here.
     */
    protected <R extends BaseRecord> EVEvent deleteRecord(EVEvent request, R record, Exception notFound, int trigger,
            EVEvent check, Function<R, Exception> inUse, DeleteWork<R> work) throws SQLException
    {
        // A missing record is answered before any trigger fires, so hooks never see a delete of
        // nothing.
        if (record == null) {
            return EVEventUtil.exceptionEvent(request, notFound);
        }
        // Short-circuit: work runs only when fireTrigger answered 0, and its own answer is then
        // checked the same way, so either one can refuse.
        if (getBroadcaster().fireTrigger(trigger, check) != 0 || (work != null && work.run(record) != 0)) {
            // Undoes whatever the hooks or work already wrote; on the shared connection this drops
            // every other uncommitted write of the request as well.
            rollback();
            return EVEventUtil.exceptionEvent(request, inUse.apply(record));
        }
        // Reached only when hooks and work both agreed; the delete stays uncommitted until the
        // caller or a Transactional dispatch commits it.
        delete(record);
        return EVEventUtil.createResponse(request, MesgConst.MESG_RESPONSE);
    }

    /**
     * Commits the work of the current request. InvalidTypeException is declared because the
     * callers handle it with the work before the commit.
     */
    public void commit() throws SQLException, InvalidTypeException
    {
        dbManager.commit();
    }

    public void rollback()
    {
        dbManager.rollback();
    }

    /**
     * Runs the handler the request's destination names, and gives its answer (null when the
     * handler writes its own reply). The handler must be a public method taking and returning an
     * EVEvent, and either be listed by {@link #getHandlerNames()} or be marked {@link ClientCalled}.
     * A handler marked {@link Transactional} is committed after it returns and rolled back when it
     * fails. A refused handler, or one that fails, gives an error event (type 201). The call holds
     * the DBManager, so requests run one at a time on the shared connection.
     */
    public EVEvent dispatch(EVEvent request)
    {
        // A request without a destination yields a null handler name, which findHandler rejects,
        // so it ends in the error event below.
        String handler = request.getDestination() == null ? null : request.getDestination().getHandler();
        // The lookup runs outside the lock; only the invocation and its commit hold the DBManager.
        Method method = findHandler(handler);
        if (method == null) {
            return EVEventUtil.exceptionEvent(request, new NoSuchMethodException("Module " + getModuleName()
                    + " has no handler " + handler + " that a client may call"));
        }
        boolean transactional = method.isAnnotationPresent(Transactional.class);
        synchronized (dbManager) {
            try {
                // The cast holds because findHandler accepted only methods returning EVEvent; a
                // handler may still return null, which is passed on as is.
                EVEvent response = (EVEvent) method.invoke(this, request);
                if (transactional) {
                    // The commit is inside the try, so a failing commit is caught below, rolled
                    // back and answered like a failing handler.
                    commit();
                }
                return response;
            }
            catch (InvocationTargetException e) {
                // invoke wraps whatever the handler threw; unwrapping gives the log and the client
                // the handler's own exception rather than the reflection wrapper.
                return failed(request, handler, transactional, e.getCause());
            }
            catch (IllegalAccessException | SQLException | InvalidTypeException e) {
                return failed(request, handler, transactional, e);
            }
        }
    }

    /**
     * Rolls back only for Transactional handlers. It logs as module and handler, for example
     * "Image.getImage failed", and then answers the request with the cause as an error event.
     */
    private EVEvent failed(EVEvent request, String handler, boolean transactional, Throwable cause)
    {
        if (transactional) {
            rollback();
        }
        logger.error(getModuleName() + "." + handler + " failed", cause);
        return EVEventUtil.exceptionEvent(request, cause);
    }

    /**
     * The public method {@code EVEvent name(EVEvent)} a client may call, or null.
     */
    private Method findHandler(String name)
    {
        if (name == null) {
            return null;
        }
        Method method;
        try {
            // getMethod sees only public methods, inherited ones included, whose sole parameter is
            // EVEvent; overloads with other parameters never match.
            method = getClass().getMethod(name, EVEvent.class);
        }
        catch (NoSuchMethodException e) {
            return null;
        }
        // The declared return type must be exactly EVEvent; a void method or one declared to
        // return a subclass is refused.
        if (method.getReturnType() != EVEvent.class) {
            return null;
        }
        String[] listed = getHandlerNames();
        // Either the annotation or a listing is enough; with the empty default of getHandlerNames,
        // the annotation is the only way in.
        if (method.isAnnotationPresent(ClientCalled.class)
                || (listed != null && Arrays.asList(listed).contains(name))) {
            return method;
        }
        return null;
    }
}
