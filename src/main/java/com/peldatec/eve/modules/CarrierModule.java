/*
 * Defines the carrier module, registered as "Carrier" with view, edit and delete access keys. Its
 * one request, deleteCarrier, looks up the carrier named by "ID" and passes it to deleteRecord. It
 * also passes the "no carrier" error, the TRIGGER_DELETE_PRE trigger with an event holding the ID,
 * and the "in use" error given when a hook refuses.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.tables.carrier.CarrierManager;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.modules.logic.extra.LogicCarrier;
import com.dortevia.util.annotation.ClientCalled;
import com.dortevia.util.annotation.Transactional;

import java.sql.SQLException;

/**
 * The carrier module. Deleting a carrier first asks the modules that use carriers (their
 * TRIGGER_DELETE_PRE hooks read the carrier's "ID"); any of them can refuse.
 */
public class CarrierModule extends EVEModule
{
    public static final String MODULE_NAME = "Carrier";

    public static final String ACCESS_VIEW = MODULE_NAME + "-View";
    public static final String ACCESS_EDIT = MODULE_NAME + "-Edit";
    public static final String ACCESS_DELETE = MODULE_NAME + "-Delete";
    /**
     * The same list is returned by getAccessList.
     */
    public static final String[] ACCESS_KEY_LIST = {ACCESS_VIEW, ACCESS_EDIT, ACCESS_DELETE};

    /**
     * Fired before a carrier is deleted, with the carrier's "ID"; a non-zero answer stops the delete.
     */
    public static final int TRIGGER_DELETE_PRE = "carrier Delete Pre".hashCode();

    /**
     * The ID of the carrier a request names.
     */
    public static final String KEY_ID = "ID";

    private LogicCarrier carrierLogic;

    public CarrierModule(LogicCarrier carrierLogic)
    {
        this.carrierLogic = carrierLogic;
    }

    @Override
    public String getModuleName()
    {
        return MODULE_NAME;
    }

    @Override
    public String[] getAccessList()
    {
        return ACCESS_KEY_LIST;
    }

    /**
     * Deletes the carrier KEY_ID unless a hook of TRIGGER_DELETE_PRE refuses, and commits.
     */
    @ClientCalled
    @Transactional
    public EVEvent deleteCarrier(EVEvent request) throws SQLException
    {
        // A request without a valid "ID" fails here, before any lookup or trigger.
        int carrierID = request.getInt(KEY_ID);
        // The carrier is looked up first, so a missing one reaches deleteRecord as null together
        // with the "There is no carrier N." exception. The hooks receive a new event holding only
        // the ID, not the client's request.
        return deleteRecord(request, new CarrierManager(getDBManager()).findByID(carrierID),
                new Exception("There is no carrier " + carrierID + "."), TRIGGER_DELETE_PRE, triggerEvent(KEY_ID, carrierID),
                carrier -> new Exception("The carrier is in use and cannot be deleted."), null);
    }
}
