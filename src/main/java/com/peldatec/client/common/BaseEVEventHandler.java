package com.peldatec.client.common;

/**
 * The base of the client-side objects that do their work through requests sent with an
 * {@link EVEManager} (the new customer and new vendor managers, for example).
 */
public abstract class BaseEVEventHandler
{
}
