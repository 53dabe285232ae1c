/*
 * Holds the address of one end of an event: server, module name and handler. It is Serializable so
 * it can travel inside an event. Module and handler can be changed, but the server is fixed once
 * constructed; onServer is the way to get a copy on another server.
 */
package com.peldatec.eve.event;

import java.io.Serializable;

/**
 * Where an event comes from or goes to: a server, a module on it (by its module name) and a
 * handler of that module.
 */
public class EventLocation implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String server;
    private String module;
    private String handler;

    public EventLocation(String server, String module, String handler)
    {
        this.server = server;
        this.module = module;
        this.handler = handler;
    }

    public String getModule()
    {
        return module;
    }

    public void setModule(String module)
    {
        this.module = module;
    }

    public String getHandler()
    {
        return handler;
    }

    public void setHandler(String handler)
    {
        this.handler = handler;
    }

    /**
     * The whole address, as {@code server::module::handler}.
     */
    public String getPrimaryAddress()
    {
        // Plain concatenation. Server "s1", module "BOM" and handler "save" give "s1::BOM::save",
        // and a null field shows up as "null".
        return server + "::" + module + "::" + handler;
    }

    /**
     * The same module and handler on another server.
     */
    EventLocation onServer(String otherServer)
    {
        // Returns a new object and leaves this one unchanged; it is only visible inside this
        // package.
        return new EventLocation(otherServer, module, handler);
    }
}
