/*
 * Holds one server's trigger hooks and its broadcast listeners. registerHook checks a module's
 * method by reflection and stores it under a trigger ID. fireTrigger takes a snapshot of that
 * trigger's hooks and calls them through callHook until one answers non-zero. Broadcasts go
 * through a separate copy-on-write listener list, which the transport fills.
 */
package com.peldatec.eve.event;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * The server's triggers and broadcasts.
 * <p>
 * A module registers a hook, a public method of its own that takes an EVEvent and returns an int,
 * on a trigger ID (a table's TABLE_ID, or a module's trigger constant). Firing the trigger calls each
 * hook in the order registered; the first non-zero answer vetoes: it is returned and the remaining
 * hooks are not called. A broadcast goes to every listener, that is to the connected clients.
 */
public class MessageBroadcaster
{
    private static final Log logger = LogFactory.getLog(MessageBroadcaster.class);

    /** A registered hook: the module and its method. */
    private static class Hook
    {
        final Object module;
        final Method method;

        Hook(Object module, Method method)
        {
            this.module = module;
            this.method = method;
        }
    }

    private final String serverName;
    /**
     * All access to hooks is synchronized on the map itself. Listeners use a copy-on-write list,
     * so a broadcast walks a snapshot and clients may connect or disconnect during it.
     */
    private final HashMap<Integer, List<Hook>> hooks = new HashMap<Integer, List<Hook>>();
    private final List<Consumer<EVEvent>> listeners = new CopyOnWriteArrayList<Consumer<EVEvent>>();
    /**
     * The field is volatile, so a switch made on one thread is seen by triggers fired on other
     * threads.
     */
    private volatile boolean triggersEnabled = true;

    public MessageBroadcaster(String serverName)
    {
        this.serverName = serverName;
    }

    public String getServerName()
    {
        return serverName;
    }

    /**
     * Registers the module's public method {@code int method(EVEvent)} on the trigger.
     *
     * @throws IllegalArgumentException when the module has no such method
     */
    public void registerHook(int trigger, Object module, String method)
    {
        Method hookMethod;
        try {
            // getMethod finds only public methods, inherited ones included, whose single parameter
            // is exactly EVEvent.
            hookMethod = module.getClass().getMethod(method, EVEvent.class);
        }
        catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(module.getClass().getName() + " has no public method "
                    + method + "(EVEvent)", e);
        }
        // The return type must be primitive int; Integer or void is rejected here. This check is
        // what lets callHook cast the reflective result to Integer.
        if (hookMethod.getReturnType() != int.class) {
            throw new IllegalArgumentException(module.getClass().getName() + "." + method
                    + "(EVEvent) does not return an int");
        }
        synchronized (hooks) {
            // Order of registration is kept. Registering the same module and method twice makes it
            // run twice per firing.
            hooks.computeIfAbsent(Integer.valueOf(trigger), k -> new ArrayList<Hook>())
                    .add(new Hook(module, hookMethod));
        }
    }

    /**
     * Removes the hooks of that module and method name from the trigger.
     */
    public void unregisterHook(int trigger, Object module, String method)
    {
        synchronized (hooks) {
            List<Hook> list = hooks.get(Integer.valueOf(trigger));
            if (list != null) {
                // The module is matched by identity and the method by name, so every matching
                // entry, duplicates included, is removed.
                list.removeIf(hook -> hook.module == module && hook.method.getName().equals(method));
            }
        }
    }

    /**
     * Turns the calling of hooks on or off; while off, every trigger answers 0.
     */
    public void setTriggersEnabled(boolean enabled)
    {
        triggersEnabled = enabled;
    }

    /**
     * Calls the trigger's hooks with the event, in the order registered.
     *
     * @return 0 when every hook answered 0 (or triggers are off), else the first non-zero answer
     */
    public int fireTrigger(int trigger, EVEvent event)
    {
        if (!triggersEnabled) {
            return 0;
        }
        List<Hook> list;
        synchronized (hooks) {
            List<Hook> registered = hooks.get(Integer.valueOf(trigger));
            if (registered == null) {
                return 0;
            }
            // The copy is taken under the lock and called outside it. Hooks can therefore register
            // or unregister during a firing without a ConcurrentModificationException, and a slow
            // hook does not hold up the map.
            list = new ArrayList<Hook>(registered);
        }
        for (Hook hook : list) {
            // For example, if hooks A, B and C answer 0, 3 and 5, the trigger returns 3 and C is
            // never called.
            int answer = callHook(hook, event);
            if (answer != 0) {
                logger.debug("Trigger " + trigger + " vetoed by " + hook.module.getClass().getName() + "."
                        + hook.method.getName() + ": " + answer);
                return answer;
            }
        }
        return 0;
    }

    private static int callHook(Hook hook, EVEvent event)
    {
        try {
            return ((Integer) hook.method.invoke(hook.module, event)).intValue();
        }
        catch (InvocationTargetException e) {
            // The hook's own exception is unwrapped, so a RuntimeException or Error thrown by the
            // hook reaches fireTrigger's caller unchanged. Checked causes are wrapped in
            // IllegalStateException.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException("Hook " + hook.method + " failed", cause);
        }
        catch (IllegalAccessException e) {
            throw new IllegalStateException("Hook " + hook.method + " cannot be called", e);
        }
    }

    /**
     * Adds a receiver of broadcasts: the transport adds one for each connected client.
     */
    public void addListener(Consumer<EVEvent> listener)
    {
        listeners.add(listener);
    }

    public void removeListener(Consumer<EVEvent> listener)
    {
        listeners.remove(listener);
    }

    /**
     * Sends the event to every listener.
     */
    public void broadcastEvent(EVEvent event)
    {
        for (Consumer<EVEvent> listener : listeners) {
            // An exception thrown by one listener leaves the loop, and the listeners after it do
            // not get the event.
            listener.accept(event);
        }
    }
}
