/*
 * Static helpers that either call a module directly on the server or, on a client, send one
 * request through EVEManager and block until it answers. The client methods build a request naming
 * a module and a handler and wait in sendAndWait. They treat a missing answer and any message type
 * other than MESG_RESPONSE alike, throwing IllegalStateException, and only then read the answer's
 * value. The server methods pass straight through to UOMModule, SelectHelper and
 * LogicSysPropertiesImpl.
 */
package com.peldatec.fb.util;

import com.peldatec.client.common.EVEManager;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.MesgConst;
import com.peldatec.eve.modules.EVEModule;
import com.peldatec.eve.modules.SelectHelper;
import com.peldatec.eve.modules.SysPropertiesModule;
import com.peldatec.eve.modules.TermsModule;
import com.peldatec.eve.modules.UOMModule;
import com.peldatec.eve.modules.logicImpl.setup.LogicSysPropertiesImpl;
import com.peldatec.jdbm.DBManager;
import com.peldatec.util.Quantity;

import java.sql.SQLException;

/**
 * Helpers of the server and its client: quantities between units, search counts, order numbers and
 * default payment terms.
 */
public class Util
{
    /** The handler of SysPropertiesModule a client asks for the next number of a numbered setting. */
    private static final String HANDLER_INC_PROPERTY = "getIncProperty";
    /** The handler of TermsModule a client asks for the default payment terms. */
    private static final String HANDLER_DEFAULT_TERMS = "getDefaultPaymentTermsID";

    /**
     * The quantity converted from one UOM into another (null when no conversion joins them).
     */
    public static Quantity convertQty4UOM(Quantity qty, int fromUOMID, int toUOMID)
    {
        return UOMModule.convertQty(qty, fromUOMID, toUOMID);
    }

    /**
     * The number of rows the helper's whole search finds.
     */
    public static int getResultCount(DBManager dbManager, SelectHelper helper) throws SQLException
    {
        return helper.getSelectCount();
    }

    /**
     * On the server: the next number of a numbered setting (such as "Auto SO Number"), which is
     * advanced. With commit set the advance is committed at once and a setting without a value
     * gives null (numbering off); without commit it is saved in the module's transaction and a
     * setting without a value starts at "1". The DBManager is the module's.
     */
    public static String getNextOrderNumber(DBManager dbManager, EVEModule eveModule, String key, boolean commit)
    {
        // The commit flag alone picks which LogicSysPropertiesImpl call makes the number.
        if (commit) {
            return LogicSysPropertiesImpl.getIncProperty(eveModule, key);
        }
        return LogicSysPropertiesImpl.getIncPropertyNotNull(eveModule, key, false);
    }

    /**
     * On a client: the next number of a numbered setting, which the server advances; null when the
     * numbering is off.
     *
     * @throws IllegalStateException when the server answers with an error
     */
    public static String getNextOrderNumber(EVEManager eveManager, String key)
    {
        EVEvent request = eveManager.createRequest(SysPropertiesModule.MODULE_NAME, HANDLER_INC_PROPERTY);
        // The setting's key is the request's only value, under KEY_KEY.
        request.add(SysPropertiesModule.KEY_KEY, key);
        EVEvent response = eveManager.sendAndWait(request);
        // No reply and an error reply raise the same exception, so a caller cannot tell them apart
        // by its type.
        if (response == null || response.getMessageType() != MesgConst.MESG_RESPONSE) {
            throw new IllegalStateException("The server gave no next number for " + key);
        }
        // A null under KEY_VALUE is passed through unchanged, which is how the caller sees that
        // numbering is off.
        return response.getString(SysPropertiesModule.KEY_VALUE);
    }

    /**
     * On a client: the server's default payment terms (TermsModule handler
     * "getDefaultPaymentTermsID", which answers the ID under TermsModule.KEY_ID).
     *
     * @throws IllegalStateException when the server answers with an error
     */
    public static int getDefaultPaymentTermsID(EVEManager eveManager)
    {
        EVEvent request = eveManager.createRequest(TermsModule.MODULE_NAME, HANDLER_DEFAULT_TERMS);
        // The request carries no values; the handler name alone selects the answer.
        EVEvent response = eveManager.sendAndWait(request);
        if (response == null || response.getMessageType() != MesgConst.MESG_RESPONSE) {
            throw new IllegalStateException("The server gave no default payment terms");
        }
        // The ID is read only after the type check, so an error reply never yields an ID.
        return response.getInt(TermsModule.KEY_ID);
    }
}
