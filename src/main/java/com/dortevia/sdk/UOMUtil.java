/*
 * Sends two kinds of request to the server's UOM module. Each method builds an EVEvent with
 * createRequest(MODULE_NAME, handler) and adds its keyed values. ask then sends it with
 * sendAndWait and turns a missing reply or an error reply into an IllegalStateException.
 * convertQty skips the server when both UOM ids match, and getUOMNames builds on getUOM.
 * testQuantityWithUOM makes no request: it converts through the UOMQuantity into the EACH unit.
 */
package com.dortevia.sdk;

import com.dortevia.fbo.FBObjectFactory;
import com.dortevia.fbo.UOM;
import com.dortevia.fbo.UOMQuantity;
import com.dortevia.sdk.constants.UOMConst;
import com.dortevia.util.FbiException;
import com.peldatec.client.common.EVEManager;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.MesgConst;
import com.peldatec.util.Quantity;

/**
 * Units of measure on the client side: what the server's UOM module works out from the database,
 * asked for through the connection (EVEManager). Requests go to the module MODULE_NAME; the
 * handlers and keys are the constants below.
 */
public class UOMUtil
{
    /** The module the requests go to (UOMModule.getModuleName()). */
    public static final String MODULE_NAME = "UOM";

    /** Converts KEY_QTY from KEY_FROM_UOM_ID into KEY_TO_UOM_ID; the reply's KEY_QTY is null when no rule converts them. */
    public static final String HANDLER_CONVERT_QTY = "convertQty";
    /** Answers the UOM (a UOM object) of KEY_UOM_ID under KEY_UOM. */
    public static final String HANDLER_GET_UOM = "getUOM";

    /**
     * Keys shared with the server's handlers; the request and the reply both carry the quantity
     * under KEY_QTY.
     */
    public static final String KEY_QTY = "qty";
    public static final String KEY_FROM_UOM_ID = "fromUOMID";
    public static final String KEY_TO_UOM_ID = "toUOMID";
    public static final String KEY_UOM_ID = "uomID";
    public static final String KEY_UOM = "uom";

    /**
     * The quantity converted from one UOM into the other, or the quantity itself when no rule
     * converts them.
     */
    public static Quantity convertQty(EVEManager eveManager, Quantity qty, int fromUOMID, int toUOMID)
    {
        // Keeps the quantity when no rule converts it, so a caller that passes a non-null quantity
        // always gets a non-null one back.
        return convertQty(eveManager, qty, fromUOMID, toUOMID, false);
    }

    /**
     * The quantity converted from one UOM into the other. When no rule converts them, the result is
     * null if nullIfNoConversion is set, else the quantity itself.
     *
     * @throws IllegalStateException when the server gives no answer or an error
     */
    public static Quantity convertQty(EVEManager eveManager, Quantity qty, int fromUOMID, int toUOMID,
            boolean nullIfNoConversion)
    {
        // Equal ids return the same object without a round trip, even when nullIfNoConversion is
        // set; for example, 5 to 5 never reaches the server.
        if (fromUOMID == toUOMID) {
            return qty;
        }
        EVEvent request = eveManager.createRequest(MODULE_NAME, HANDLER_CONVERT_QTY);
        request.add(KEY_QTY, qty);
        request.add(KEY_FROM_UOM_ID, Integer.valueOf(fromUOMID));
        request.add(KEY_TO_UOM_ID, Integer.valueOf(toUOMID));
        EVEvent response = ask(eveManager, request);
        Quantity converted = response.getQuantity(KEY_QTY);
        // A null reply value means no rule converts the pair: with nullIfNoConversion false, qty
        // comes back unchanged, and with true, null comes back.
        if (converted == null && !nullIfNoConversion) {
            return qty;
        }
        return converted;
    }

    /**
     * The UOM with that id, or null when there is none.
     *
     * @throws IllegalStateException when the server gives no answer or an error
     */
    public static UOM getUOM(int uomID, EVEManager eveManager)
    {
        EVEvent request = eveManager.createRequest(MODULE_NAME, HANDLER_GET_UOM);
        request.add(KEY_UOM_ID, Integer.valueOf(uomID));
        // The cast expects a UOM under KEY_UOM; when the reply holds none, getUOM returns null.
        return (UOM) ask(eveManager, request).getObject(KEY_UOM);
    }

    /**
     * The name of the UOM with that id, or "" when there is none.
     */
    public static String getUOMNames(EVEManager eveManager, int uomID)
    {
        UOM uom = getUOM(uomID, eveManager);
        return uom == null ? "" : uom.getName();
    }

    /**
     * Checks that the quantity comes to a whole number of each when its UOM converts into each
     * (e.g. 1.5 of a UOM of 12 each does, 0.05 does not). A quantity whose UOM does not convert
     * into each passes.
     *
     * @throws FbiException when the quantity in each is not a whole number
     */
    public static void testQuantityWithUOM(UOMQuantity quantity) throws FbiException
    {
        // A bare UOM holding only the EACH id serves as the unit to convert into.
        UOM each = FBObjectFactory.createUOM();
        each.setUOMID(UOMConst.EACH.getId());
        // A null result means the UOM does not convert into each, and such a quantity passes
        // without a check.
        Quantity inEach = quantity.getQuantity(each);
        if (inEach != null && !inEach.isIntegral()) {
            throw new FbiException("The quantity " + inEach + " in each is not a whole number");
        }
    }

    /**
     * Used by every request: it blocks in sendAndWait until a reply arrives and checks that reply
     * before any caller reads its values.
     */
    private static EVEvent ask(EVEManager eveManager, EVEvent request)
    {
        EVEvent response = eveManager.sendAndWait(request);
        if (response == null) {
            throw new IllegalStateException("No answer from the server to "
                    + request.getDestination().getPrimaryAddress());
        }
        // An error reply is recognised by its message type, and its errorMessage string goes into
        // the exception text; nothing in this class catches the exception.
        if (response.getMessageType() == MesgConst.MESG_ERROR) {
            throw new IllegalStateException(request.getDestination().getPrimaryAddress() + " failed: "
                    + response.getString("errorMessage"));
        }
        return response;
    }
}
