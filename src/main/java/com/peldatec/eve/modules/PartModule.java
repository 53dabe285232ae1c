/*
 * Gives the clients the part list and a part's unit, and deletes parts. The list lives in a
 * NumberList that onInit empties, so the first getListParts afterwards reads the Part table again,
 * and a successful delete rebuilds and broadcasts it. A delete first checks for stock in Tag rows,
 * then passes through the pre-delete trigger and a product check before it removes tags, costs and
 * the image.
 */
package com.peldatec.eve.modules;

import com.dortevia.util.annotation.ClientCalled;
import com.dortevia.util.annotation.Transactional;
import com.jdc.components.DefaultListItem;
import com.peldatec.common.tables.part.PartManager;
import com.peldatec.common.tables.part.PartRecord;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.event.MesgConst;
import com.peldatec.eve.modules.logic.extra.LogicImage;
import com.peldatec.eve.modules.logic.inventory.LogicProduct;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * The parts: their lookups, the cached list of parts the clients hold, and deleting a part.
 */
public class PartModule extends EVEModule
{
    public static final String MODULE_NAME = "Part";

    public static final String ACCESS_VIEW = MODULE_NAME + "-View";
    public static final String ACCESS_EDIT = MODULE_NAME + "-Edit";
    public static final String ACCESS_DELETE = MODULE_NAME + "-Delete";
    public static final String[] ACCESS_KEY_LIST = {ACCESS_VIEW, ACCESS_EDIT, ACCESS_DELETE};

    /**
     * Fired before a part is deleted, with "part ID"; a non-zero answer (e.g. unposted postings)
     * stops the delete.
     */
    public static final int TRIGGER_DELETE_PRE = "partDeletePre".hashCode();

    /** The ID of the client list of parts (ID and number of every part). */
    public static final int LIST_PARTS = "getListParts".hashCode();

    public static final String KEY_PART_ID = "part ID";

    /** The cached list of parts. */
    private static final NumberList listParts = new NumberList("Part", LIST_PARTS);

    private LogicImage imageLogic;
    private PartManager partManager = null;

    public PartModule(LogicImage imageLogic)
    {
        this.imageLogic = imageLogic;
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

    @Override
    public void onInit()
    {
        super.onInit();
        partManager = PartManager.getInstance(getDBManager());
        // Drops any list left from an earlier init, so the list is rebuilt from the current
        // database.
        listParts.clear();
    }

    /**
     * The UOM of the part.
     *
     * @throws SQLException when there is no such part
     */
    public int getPartUOMID(int partID) throws SQLException
    {
        // Answered by InventoryModule; this module keeps no unit lookup of its own.
        return getInstance(InventoryModule.class).getPartUOMID(partID);
    }

    /**
     * The list of parts (ID and number) the clients cache, built once from the database.
     */
    public ArrayList<DefaultListItem> getListParts() throws SQLException
    {
        // listParts is static, so every PartModule instance reads and clears one shared cache
        // under one lock.
        return listParts.get(this);
    }

    /**
     * Drops the cached list of parts, builds it again and sends it to the clients (after an
     * import changed many parts at once).
     */
    public void listPartsBigRefresh()
    {
        listParts.bigRefresh(this);
    }

    /**
     * Deletes the part of KEY_PART_ID with its products and image, unless it still has stock, a
     * hook of TRIGGER_DELETE_PRE objects, or a product of it cannot be deleted.
     */
    @ClientCalled
    @Transactional
    public EVEvent deletePart(EVEvent event) throws SQLException
    {
        int partID = event.getInt(KEY_PART_ID);
        PartRecord partRecord = partManager.findByID(partID);
        // When no part has the ID, the stock check is skipped and deleteRecord receives the null
        // record with its "no part" exception.
        if (partRecord != null) {
            // Counts the part's tags holding a non-zero quantity. A single one is enough to
            // refuse, while a part whose tags all hold 0 may still be deleted.
            ResultSet rs = getDBManager().select("SELECT COUNT(*) FROM Tag WHERE partID = ? AND qty <> 0",
                    Integer.valueOf(partID));
            int tagsWithStock;
            try {
                // COUNT(*) always yields exactly one row, so next() is called without testing its
                // result.
                rs.next();
                tagsWithStock = rs.getInt(1);
            }
            finally {
                rs.getStatement().close();
            }
            if (tagsWithStock > 0) {
                return EVEventUtil.exceptionEvent(event,
                        new IllegalStateException("Part " + partRecord.getNum() + " still has inventory and cannot be deleted."));
            }
        }
        // The trigger ID is a String hashCode, which Java defines exactly, so it is the same in
        // every JVM that registers or fires it.
        EVEvent response = deleteRecord(event, partRecord, new IllegalArgumentException("There is no part " + partID + "."),
                TRIGGER_DELETE_PRE, triggerEvent(KEY_PART_ID, Integer.valueOf(partID)),
                part -> new IllegalStateException("Part " + part.getNum() + " is in use and cannot be deleted."),
                part -> {
                    // The part's products are handled first. A non-zero answer from partDeleting
                    // returns 1 before any Tag or PartCost row or the image is removed.
                    if (getInstance(LogicProduct.class).partDeleting(partID) != 0) {
                        return 1;
                    }
                    // Every tag left at this point holds 0, since a part with stock returned
                    // earlier.
                    getDBManager().execute("DELETE FROM Tag WHERE partID = ?", Integer.valueOf(partID));
                    getDBManager().execute("DELETE FROM PartCost WHERE partID = ?", Integer.valueOf(partID));
                    imageLogic.deleteImage("Part", partID);
                    return 0;
                });
        // The client list is rebuilt and broadcast only after a successful delete, so the clients
        // stop offering the part.
        if (response.getMessageType() == MesgConst.MESG_RESPONSE) {
            listPartsBigRefresh();
        }
        return response;
    }
}
