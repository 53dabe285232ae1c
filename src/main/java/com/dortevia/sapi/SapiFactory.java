/*
 * Static entry points of the in-process API. createSapiCreator checks that the module has a
 * database before wrapping it in a SapiManager, and createHandler refuses every request name with
 * UNKNOWN_REQUEST.
 */
package com.dortevia.sapi;

import com.dortevia.sapi.handler.Handler;
import com.peldatec.eve.modules.EVEModule;

/**
 * Creates the in-process API for a module: a SapiManager on the module's database and
 * transaction, and the handlers of the XML requests.
 */
public class SapiFactory
{
    /** The status code of a request that no handler answers. */
    public static final int UNKNOWN_REQUEST = 1012;

    /**
     * The API bound to the module's database and transaction; refused when the module has not
     * been set up with a database yet.
     */
    public static SapiManager createSapiCreator(EVEModule module) throws SapiException
    {
        // A null module and a module without a DBManager are refused in the same way, with the
        // same code as an unknown request.
        if (module == null || module.getDBManager() == null) {
            throw new SapiException(UNKNOWN_REQUEST, "The module has no database");
        }
        return new SapiManager(module);
    }

    /**
     * The handler of an XML request by its element name. The requests that the server answers
     * are answered by RequestProcessorModule itself, so every other name is refused.
     */
    public static Handler createHandler(String requestName) throws SapiException
    {
        // Always throws, so no Handler is ever returned from here; requestName is used only in the
        // message, where a null name shows as "null".
        throw new SapiException(UNKNOWN_REQUEST, "Unknown request " + requestName);
    }
}
