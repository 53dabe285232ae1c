/*
 * Converts quantities and unit costs between units of measure, and serves client requests to
 * convert, fetch and delete units and conversions. The client-called methods unwrap request fields
 * and call the static helpers. Those helpers reach the database through the module instance found
 * by getDB and synchronize on its DBManager while their result sets are open. getRatio finds the
 * direct from-to rule or inverts the reverse one. convertQty applies that ratio as it is, while
 * convertMoney asks for the ratio the other way round, since a cost per unit moves opposite to a
 * quantity. Deletes first fire a trigger, whose ID is the String hash of a fixed text, so modules
 * that use the unit or conversion can stop them.
 */
package com.peldatec.eve.modules;

import com.dortevia.fbo.FBOException;
import com.dortevia.fbo.UOM;
import com.dortevia.sdk.UOMUtil;
import com.dortevia.sdk.constants.UOMConst;
import com.dortevia.util.annotation.ClientCalled;
import com.dortevia.util.annotation.Transactional;
import com.peldatec.common.tables.uom.UOMManager;
import com.peldatec.common.tables.uom.UOMRecord;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.event.MesgConst;
import com.peldatec.jdbm.DBManager;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * Units of measure: converts quantities and unit costs between units through the UOMConversion
 * rows (a quantity in toUomID = the quantity in fromUomID * multiply / factor; a rule converts
 * the other way too, inverted), and answers the UOM rows.
 */
public class UOMModule extends EVEModule
{
    private static final Log logger = LogFactory.getLog(UOMModule.class);

    /**
     * The name requests address the module by (the client's UOMUtil sends to it).
     */
    public static final String MODULE_NAME = UOMUtil.MODULE_NAME;

    public static final String ACCESS_VIEW = MODULE_NAME + "-View";
    public static final String ACCESS_EDIT = MODULE_NAME + "-Edit";
    public static final String ACCESS_DELETE = MODULE_NAME + "-Delete";
    public static final String[] ACCESS_KEY_LIST = {ACCESS_VIEW, ACCESS_EDIT, ACCESS_DELETE};

    /**
     * Fired before a UOM is deleted, with "uomID"; a non-zero answer (the UOM is in use) stops the
     * delete.
     */
    public static final int TRIGGER_UOM_DELETE = "uomDeleteTrigger".hashCode();
    /**
     * Fired before a conversion is deleted, with "fromUOMID" and "toUOMID"; a non-zero answer (the
     * conversion is in use) stops the delete.
     */
    public static final int TRIGGER_CONVERSION_DELETE = "uomConversionDeleteTrigger".hashCode();

    public static final String KEY_QTY = UOMUtil.KEY_QTY;
    public static final String KEY_FROM_UOM_ID = UOMUtil.KEY_FROM_UOM_ID;
    public static final String KEY_TO_UOM_ID = UOMUtil.KEY_TO_UOM_ID;
    public static final String KEY_UOM_ID = UOMUtil.KEY_UOM_ID;
    public static final String KEY_UOM = UOMUtil.KEY_UOM;

    /**
     * Set in onInit, after super.onInit(); before that, getUOMName, getUOMCode and deleteUOM would
     * find it null, while the static helpers never use it.
     */
    private UOMManager uomManager = null;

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

    @Override
    public void onInit()
    {
        super.onInit();
        uomManager = UOMManager.getInstance(getDBManager());
    }

    /**
     * Converts KEY_QTY from KEY_FROM_UOM_ID into KEY_TO_UOM_ID; the answer's KEY_QTY is absent
     * (null) when no conversion joins the two units.
     */
    @ClientCalled
    public EVEvent convertQty(EVEvent event)
    {
        EVEvent response = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
        try {
            // A null quantity or equal units come back unchanged: equal units answer with the same
            // quantity, and a null quantity gives no KEY_QTY, just like a pair of units with no
            // conversion.
            Quantity converted = convertQty(event.getQuantity(KEY_QTY), event.getInt(KEY_FROM_UOM_ID),
                    event.getInt(KEY_TO_UOM_ID));
            if (converted != null) {
                response.add(KEY_QTY, converted);
            }
        }
        catch (Exception e) {
            response = EVEventUtil.exceptionEvent(event, e);
        }
        return response;
    }

    /**
     * Answers the UOM of KEY_UOM_ID under KEY_UOM (absent when there is no such unit).
     */
    @ClientCalled
    public EVEvent getUOM(EVEvent event)
    {
        EVEvent response = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
        try {
            // Resolves to the static getUOM(int) by its argument type, not to this handler.
            UOM uom = getUOM(event.getInt(KEY_UOM_ID));
            if (uom != null) {
                response.add(KEY_UOM, uom);
            }
        }
        catch (Exception e) {
            response = EVEventUtil.exceptionEvent(event, e);
        }
        return response;
    }

    /**
     * Deletes the UOM of KEY_UOM_ID with its conversions, unless a hook of TRIGGER_UOM_DELETE
     * reports it in use.
     */
    @ClientCalled
    @Transactional
    public EVEvent deleteUOM(EVEvent event) throws SQLException
    {
        int uomID = event.getInt(KEY_UOM_ID);
        // deleteRecord gets the unit row, the error for a missing unit, the trigger with its uomID
        // event, the in-use message and a final step; that step deletes every conversion naming
        // the unit on either side, so no rule is left pointing at a deleted unit.
        return deleteRecord(event, uomManager.findByID(uomID), new IllegalArgumentException("There is no UOM " + uomID + "."),
                TRIGGER_UOM_DELETE, triggerEvent("uomID", Integer.valueOf(uomID)),
                uom -> new IllegalStateException("The UOM " + uom.getName() + " is in use and cannot be deleted."),
                uom -> {
                    getDBManager().execute("DELETE FROM UOMConversion WHERE fromUomID = ? OR toUomID = ?",
                            Integer.valueOf(uomID), Integer.valueOf(uomID));
                    return 0;
                });
    }

    /**
     * Deletes the conversion from KEY_FROM_UOM_ID to KEY_TO_UOM_ID (both directions), unless a
     * hook of TRIGGER_CONVERSION_DELETE reports it in use.
     */
    @ClientCalled
    @Transactional
    public EVEvent deleteUOMConversion(EVEvent event) throws SQLException
    {
        // No row is loaded here, so the trigger is fired directly rather than through
        // deleteRecord.
        Integer fromUOMID = Integer.valueOf(event.getInt(KEY_FROM_UOM_ID));
        Integer toUOMID = Integer.valueOf(event.getInt(KEY_TO_UOM_ID));
        EVEvent check = triggerEvent("fromUOMID", fromUOMID);
        check.add("toUOMID", toUOMID);
        // Any non-zero answer from the hooks stops the delete before the SQL runs.
        if (getBroadcaster().fireTrigger(TRIGGER_CONVERSION_DELETE, check) != 0) {
            return EVEventUtil.exceptionEvent(event,
                    new IllegalStateException("The UOM conversion is in use and cannot be deleted."));
        }
        // Both directions go: asked for A to B, it also removes a B to A rule, since getRatio
        // would otherwise invert that one.
        getDBManager().execute("DELETE FROM UOMConversion WHERE (fromUomID = ? AND toUomID = ?) OR (fromUomID = ? AND toUomID = ?)",
                fromUOMID, toUOMID, toUOMID, fromUOMID);
        return EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
    }

    /**
     * The name of the UOM, or null when there is none.
     */
    public String getUOMName(int uomID) throws SQLException
    {
        UOMRecord uomRecord = uomManager.findByID(uomID);
        return uomRecord == null ? null : uomRecord.getName();
    }

    /**
     * The code (abbreviation) of the UOM, or null when there is none.
     */
    public String getUOMCode(int uomID) throws SQLException
    {
        UOMRecord uomRecord = uomManager.findByID(uomID);
        return uomRecord == null ? null : uomRecord.getCode();
    }

    /**
     * The UOM with its conversions, or null when there is none. Each (UOMConst.EACH) counts whole
     * units only.
     */
    public static UOM getUOM(int uomID) throws SQLException
    {
        // Static, so it takes its DBManager from the registered module instance and holds that
        // manager's lock across both queries.
        DBManager dbm = getDB();
        synchronized (dbm) {
            ResultSet rs = dbm.select("SELECT name FROM UOM WHERE id = ?", Integer.valueOf(uomID));
            String name;
            try {
                if (!rs.next()) {
                    return null;
                }
                name = rs.getString(1);
            }
            finally {
                // Closing the statement also closes its result set, and the finally block does
                // this on the early null return as well.
                rs.getStatement().close();
            }
            // Keyed by target unit, holding {multiply, factor}; only rules that start at this unit
            // are loaded, so reverse rules are not inverted into this map.
            HashMap<Integer, BigDecimal[]> conversions = new HashMap<Integer, BigDecimal[]>();
            rs = dbm.select("SELECT toUomID, multiply, factor FROM UOMConversion WHERE fromUomID = ?",
                    Integer.valueOf(uomID));
            try {
                while (rs.next()) {
                    conversions.put(Integer.valueOf(rs.getInt(1)), new BigDecimal[]{rs.getBigDecimal(2), rs.getBigDecimal(3)});
                }
            }
            finally {
                rs.getStatement().close();
            }
            // The whole-units flag is true only when this ID equals UOMConst.EACH's ID.
            return new UOM(uomID, name, uomID == UOMConst.EACH.getId(), conversions);
        }
    }

    /**
     * The quantity in fromUOMID expressed in toUOMID; null when no conversion joins the units.
     */
    public static Quantity convertQty(Quantity qty, int fromUOMID, int toUOMID)
    {
        // Equal units return the same object without any database read, even when no rule exists
        // for that pair.
        if (qty == null || fromUOMID == toUOMID) {
            return qty;
        }
        BigDecimal[] ratio = getRatio(fromUOMID, toUOMID);
        if (ratio == null) {
            return null;
        }
        // DECIMAL64 rounds to 16 significant digits, so a non-terminating quotient such as 1/3
        // gives a rounded result instead of an ArithmeticException. E.g. a dozen-to-each rule with
        // multiply 12 and factor 1 turns 3 into 3*12/1 = 36.
        return new Quantity(qty.toBigDecimal().multiply(ratio[0]).divide(ratio[1], MathContext.DECIMAL64));
    }

    /**
     * Unboxes toUOMID, so it must not be null.
     */
    public static Quantity convertQty(Quantity qty, int fromUOMID, Integer toUOMID)
    {
        return convertQty(qty, fromUOMID, toUOMID.intValue());
    }

    /**
     * The quantity in fromUOMID expressed in the given UOM.
     *
     * @throws FBOException (2404) when no conversion joins them
     */
    public static Quantity convertQtyFrom(UOM uom, Quantity qty, int fromUOMID) throws FBOException
    {
        return convertOrFail(qty, fromUOMID, uom.getUOMID());
    }

    /**
     * The quantity in the given UOM expressed in toUOMID.
     *
     * @throws FBOException (2404) when no conversion joins them
     */
    public static Quantity convertQtyTo(UOM uom, Quantity qty, int toUOMID) throws FBOException
    {
        return convertOrFail(qty, uom.getUOMID(), toUOMID);
    }

    /**
     * A null quantity passes through as null; only a real quantity with no joining rule raises
     * FBOException 2404, so the public wrappers never return null for a non-null quantity.
     */
    private static Quantity convertOrFail(Quantity qty, int fromUOMID, int toUOMID) throws FBOException
    {
        Quantity converted = convertQty(qty, fromUOMID, toUOMID);
        if (converted == null && qty != null) {
            throw new FBOException(2404, "No UOM conversion from UOM " + fromUOMID + " to UOM " + toUOMID + ".");
        }
        return converted;
    }

    /**
     * A cost per one fromUOMID expressed as the cost per one toUOMID (a cost of 12.00 a dozen is
     * 1.00 an each); null when no conversion joins the units.
     */
    public static Money convertMoney(Money money, int fromUOMID, int toUOMID)
    {
        if (money == null || fromUOMID == toUOMID) {
            return money;
        }
        // One toUOMID holds this many fromUOMID.
        BigDecimal[] ratio = getRatio(toUOMID, fromUOMID);
        if (ratio == null) {
            return null;
        }
        // E.g. 12.00 a dozen converted to each, with only a dozen-to-each rule of multiply 12 and
        // factor 1: getRatio(each, dozen) inverts that rule to {1, 12}, and 12.00*1/12 = 1.00.
        return new Money(money.toBigDecimal().multiply(ratio[0]).divide(ratio[1], MathContext.DECIMAL64));
    }

    /**
     * {multiply, factor} turning a quantity in fromUOMID into toUOMID: the rule from-to as it is,
     * or the rule to-from inverted; null when there is neither.
     *
     * @throws IllegalStateException when the conversions cannot be read
     */
    private static BigDecimal[] getRatio(int fromUOMID, int toUOMID)
    {
        DBManager dbm = getDB();
        // Holds the DBManager's lock while readRatio runs its query and reads the rows, as getUOM
        // does.
        synchronized (dbm) {
            try {
                return readRatio(dbm, fromUOMID, toUOMID);
            }
            catch (SQLException e) {
                // The callers convert in the middle of order and pick work that declares no
                // SQLException; the failure still stops that work.
                throw new IllegalStateException("Cannot read the UOM conversions between " + fromUOMID
                        + " and " + toUOMID, e);
            }
        }
    }

    /**
     * Runs under the lock taken by getRatio and closes its own statement.
     */
    private static BigDecimal[] readRatio(DBManager dbm, int fromUOMID, int toUOMID) throws SQLException
    {
        // Matches rules in both directions; ORDER BY ID makes the choice repeatable when several
        // rows match.
        ResultSet rs = dbm.select("SELECT fromUomID, multiply, factor FROM UOMConversion "
                + "WHERE (fromUomID = ? AND toUomID = ?) OR (fromUomID = ? AND toUomID = ?) ORDER BY ID",
                Integer.valueOf(fromUOMID), Integer.valueOf(toUOMID), Integer.valueOf(toUOMID), Integer.valueOf(fromUOMID));
        try {
            BigDecimal[] inverted = null;
            while (rs.next()) {
                BigDecimal multiply = rs.getBigDecimal(2);
                BigDecimal factor = rs.getBigDecimal(3);
                // A direct rule is returned at once, even when a reverse row with a lower ID was
                // already seen.
                if (rs.getInt(1) == fromUOMID) {
                    return new BigDecimal[]{multiply, factor};
                }
                if (inverted == null) {
                    // A to-from rule (m, f) means qty in from = qty in to * m / f, so from-to
                    // needs f / m, and swapping the pair inverts it. Only the first reverse row,
                    // the one with the lowest ID, is kept.
                    inverted = new BigDecimal[]{factor, multiply};
                }
            }
            if (inverted == null) {
                // Only logged at debug level; callers decide what a null ratio means.
                logger.debug("No UOM conversion between " + fromUOMID + " and " + toUOMID);
            }
            return inverted;
        }
        finally {
            rs.getStatement().close();
        }
    }

    private static DBManager getDB()
    {
        // The static helpers use the DB manager of the module instance registered for this class.
        return getInstance(UOMModule.class).getDBManager();
    }
}
