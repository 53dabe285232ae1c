/*
 * A static factory for new, unconnected EVEManager instances; the private constructor keeps the
 * class itself from being instantiated.
 */
package com.peldatec.client.common;

/**
 * Makes the client's connections to a server.
 */
public class EVEManagerUtil
{
    private EVEManagerUtil()
    {
    }

    /**
     * A new EVEManager, not connected yet: see {@link EVEManager#connect}.
     */
    public static EVEManager createEVEManager()
    {
        return new EVEManager();
    }
}
