/*
 * Saves BOMs with their item rows and caches two lists: every BOM (ID and type) and the BOM types
 * read from the custom list "BOM Type". The caches are static, so every instance shares them, and
 * null means rebuild on next use. saveBOM clears the BOM list, listBOMTypesUpdate clears the type
 * list and broadcasts the new one, and onInit clears both. onInit must run before saveBOM, because
 * it is where bomManager is set.
 */
package com.peldatec.eve.modules;

import com.dortevia.fbdata.manufacture.BOMCache;
import com.dortevia.fbdata.manufactures.BOMType;
import com.dortevia.fbdata.manufactures.BOMTypeImpl;
import com.dortevia.fbo.wo.BOM;
import com.dortevia.fbo.wo.BOMItem;
import com.dortevia.sdk.constants.wo.BOMItemTypeConst;
import com.peldatec.client.repository.FBDataCacheImpl;
import com.peldatec.common.tables.bom.BOMManager;
import com.peldatec.common.tables.bom.BOMRecord;
import com.peldatec.common.tables.customlist.CustomListManager;
import com.peldatec.common.tables.customlist.CustomListRecord;
import com.peldatec.common.tables.customlistitem.CustomListItemManager;
import com.peldatec.common.tables.customlistitem.CustomListItemRecord;
import com.peldatec.eve.modules.logic.extra.LogicImage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Bills of materials: saving a BOM with its items (the BOMItem rows), the cached list of BOMs and
 * the BOM types (the items of the custom list "BOM Type").
 */
public class BOMModule extends EVEModule
{
    private static final Log logger = LogFactory.getLog(BOMModule.class);

    public static final String MODULE_NAME = "BOM";

    public static final String ACCESS_VIEW = MODULE_NAME + "-View";
    public static final String ACCESS_EDIT = MODULE_NAME + "-Edit";
    public static final String ACCESS_DELETE = MODULE_NAME + "-Delete";
    public static final String[] ACCESS_KEY_LIST = {ACCESS_VIEW, ACCESS_EDIT, ACCESS_DELETE};

    /** The custom list whose items are the BOM types. */
    public static final String BOM_TYPE_LIST = "BOM Type";

    /** The ID of the client list of BOM types. */
    public static final int LIST_BOM_TYPES = "getListBOMTypes".hashCode();

    /** The cached BOMs and BOM types; null until built. */
    private static ArrayList<BOMCache> listBOMData = null;
    /**
     * Being static, these caches are shared by all instances. Each getter fills its cache lazily
     * and returns a copy of it.
     */
    private static ArrayList<BOMType> listBOMTypesData = null;

    private LogicImage imageLogic;
    private BOMManager bomManager = null;

    public BOMModule(LogicImage imageLogic)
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
        // Resetting both caches here means a re-initialised module always reads fresh data.
        bomManager = BOMManager.getInstance(getDBManager());
        listBOMData = null;
        listBOMTypesData = null;
    }

    /**
     * A new, empty BOM (no ID, no items, type 0).
     */
    public static BOM createNewBOM()
    {
        BOM bom = new BOM();
        bom.setItems(new ArrayList<BOMItem>());
        return bom;
    }

    /**
     * The description a BOM line gets by default: the part's number and description ("num -
     * description", the number alone without a description). A BOM-type line names the BOM by its
     * description alone when it has one.
     */
    public static String getBOMItemDefaultDescription(String num, String description, BOMItemTypeConst type)
    {
        // A description that is only whitespace counts as none. With num "P100", description
        // "Bolt" gives "P100 - Bolt" on a part line but "Bolt" on a BOM line, and "  " gives
        // "P100" either way.
        boolean hasDescription = description != null && description.trim().length() > 0;
        if (type == BOMItemTypeConst.BOM && hasDescription) {
            return description;
        }
        return hasDescription ? num + " - " + description : num;
    }

    /**
     * Saves the BOM and replaces its stored items with the BOM's items; the BOM receives its ID.
     * The list of BOMs is rebuilt on its next use.
     */
    public void saveBOM(BOM bom) throws SQLException
    {
        // An ID of 0 or less, or an ID with no stored row, leads to a new record, so the BOM is
        // inserted rather than updated.
        BOMRecord bomRecord = bom.getID() > 0 ? bomManager.findByID(bom.getID()) : null;
        if (bomRecord == null) {
            bomRecord = bomManager.getNewRecord();
        }
        bomRecord.setNum(bom.getNum());
        bomRecord.setDescription(bom.getDescription());
        bomRecord.setNote(bom.getNote());
        bomRecord.setTypeID(bom.getTypeID());
        // The enum is stored by its name, and null stays null.
        bomRecord.setAutoCreateType(bom.getAutoCreateType() == null ? null : bom.getAutoCreateType().name());
        save(bomRecord);
        // The ID is copied back after save, so a new BOM learns the ID its record now has.
        bom.setID(bomRecord.getID());

        Integer bomID = Integer.valueOf(bomRecord.getID());
        // All old items are deleted before the current ones are inserted, so the stored rows
        // always match bom.getItems(). An empty item list leaves the BOM with no rows.
        getDBManager().execute("DELETE FROM BOMItem WHERE bomID = ?", bomID);
        for (BOMItem item : bom.getItems()) {
            // A missing part or UOM is written as ID 0. Quantity, type and both sort IDs are taken
            // from every item, so none of them may be null.
            getDBManager().execute("INSERT INTO BOMItem (bomID, partID, uomID, qty, typeID, description, sortIDConfig, "
                    + "sortIDInstruct) VALUES (?, ?, ?, ?, ?, ?, ?, ?)", bomID,
                    Integer.valueOf(item.getPart() == null ? 0 : item.getPart().getID()),
                    Integer.valueOf(item.getUOM() == null ? 0 : item.getUOM().getUOMID()), item.getQty().toBigDecimal(),
                    Integer.valueOf(item.getType().getId()), item.getDescription(),
                    Integer.valueOf(item.getSortIDConfig()), Integer.valueOf(item.getSortIDInstruct()));
        }
        // Only the BOM list is cleared here; the types do not depend on BOMs.
        listBOMData = null;
    }

    /**
     * Every BOM (ID and type), built once from the database.
     */
    public synchronized ArrayList<BOMCache> getListBOM() throws SQLException
    {
        if (listBOMData == null) {
            ArrayList<BOMCache> list = new ArrayList<BOMCache>();
            // Results are ordered by num, so the cached list follows BOM number, not ID.
            ResultSet rs = getDBManager().select("SELECT ID, typeID FROM BOM ORDER BY num", new Object[0]);
            try {
                while (rs.next()) {
                    list.add(new BOMCache(rs.getInt(1), rs.getInt(2)));
                }
            }
            finally {
                // Under JDBC, closing the statement also closes its result set. Doing it in
                // finally releases both even when reading a row fails.
                rs.getStatement().close();
            }
            listBOMData = list;
        }
        // A copy is returned, so changes made by a caller never reach the cache.
        return new ArrayList<BOMCache>(listBOMData);
    }

    /**
     * The BOM types: the items of the custom list "BOM Type", built once from the database (empty
     * when there is no such list).
     */
    public synchronized ArrayList<BOMType> getListBOMTypes() throws SQLException
    {
        if (listBOMTypesData == null) {
            ArrayList<BOMType> list = new ArrayList<BOMType>();
            CustomListRecord customList = CustomListManager.getInstance(getDBManager()).findByName(BOM_TYPE_LIST);
            // Without the custom list the empty result is still cached, so the lookup is not
            // repeated until the cache is cleared.
            if (customList != null) {
                for (CustomListItemRecord item : CustomListItemManager.getInstance(getDBManager())
                        .findAllByListID(customList.getID())) {
                    BOMType type = new BOMTypeImpl();
                    type.setId(item.getID());
                    type.setName(item.getName());
                    list.add(type);
                }
            }
            listBOMTypesData = list;
        }
        return new ArrayList<BOMType>(listBOMTypesData);
    }

    /**
     * Reads the BOM types again (their custom list changed) and sends them to the clients.
     */
    public void listBOMTypesUpdate()
    {
        // The cache is cleared first so that getListBOMTypes rereads it for the broadcast. If that
        // read fails, the error is logged, nothing is sent, and the cache stays null, so the next
        // call tries again.
        listBOMTypesData = null;
        try {
            getBroadcaster().broadcastEvent(FBDataCacheImpl.recordBroadcastUpdate(getBroadcaster().getServerName(),
                    LIST_BOM_TYPES, getListBOMTypes()));
        }
        catch (SQLException e) {
            logger.error("Cannot rebuild the list of BOM types", e);
        }
    }
}
