/*
 * Bridges product and kit objects to their table records. getProduct reads a product row and wraps
 * it with its unit of measure, fetched through a new ObjectManager from the shared SapiManager.
 * saveKitItem copies a KitItem and each of its KitOptions onto new or existing rows and saves them
 * through the module. Saving writes the row IDs back onto the passed objects, so saving the same
 * objects again updates those rows instead of adding new ones.
 */
package com.dortevia.sapi;

import com.dortevia.fbo.product.KitItem;
import com.dortevia.fbo.product.KitOption;
import com.dortevia.fbo.product.Product;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.peldatec.common.tables.kititem.KitItemManager;
import com.peldatec.common.tables.kititem.KitItemRecord;
import com.peldatec.common.tables.kitoption.KitOptionManager;
import com.peldatec.common.tables.kitoption.KitOptionRecord;
import com.peldatec.common.tables.product.ProductManager;
import com.peldatec.common.tables.product.ProductRecord;

import java.sql.SQLException;

/**
 * Reads and writes the inventory objects of the module's database (products and their kit
 * items), inside the module's transaction.
 */
public class InventoryManager
{
    /**
     * Source of both the DBManager used for reads and the module that saves; set once in the
     * constructor.
     */
    private final SapiManager sapi;

    /**
     * Package-private, so only code in this package builds one, as ObjectManager.getProductObject
     * does through sapi.createInventoryManager.
     */
    InventoryManager(SapiManager sapi)
    {
        this.sapi = sapi;
    }

    /**
     * The product with its unit of measure; when activeOnly is set an inactive product counts as
     * missing. A missing product or a failed read is an ExceptionMainFree naming the object.
     */
    public Product getProduct(int productID, boolean activeOnly, CodeObjectConst object)
    {
        // The error object is handed to findByID, so a missing row is reported under the caller's
        // object rather than a fixed one.
        ProductRecord record = ProductManager.getInstance(sapi.getDBManager()).findByID(productID, object);
        // With activeOnly an inactive product gets the same DB_UNABLE_TO_FIND error as a missing
        // one, with detail "ID 42" for product 42, so callers cannot tell the two apart.
        if (activeOnly && !record.isActiveFlag()) {
            throw new ExceptionMainFree(object, CodeErrorConst.DB_UNABLE_TO_FIND, "ID " + productID);
        }
        try {
            // A unit ID of 0 or less gives a Product with a null unit. Otherwise a fresh
            // ObjectManager reads the unit and its conversions, and its SapiException (not found
            // or SQL failure) is rewrapped below as DB_RETRIEVE, so this method throws only
            // unchecked errors.
            return new Product(record, record.getUOMID() > 0 ? sapi.createObjectManager().getUOM(record.getUOMID()) : null);
        }
        catch (SapiException e) {
            throw new ExceptionMainFree(object, CodeErrorConst.DB_RETRIEVE, e);
        }
    }

    /**
     * Saves a kit item and its options in the module's transaction; an item or option with ID 0
     * is stored as a new row.
     */
    public void saveKitItem(KitItem kitItem) throws SapiException
    {
        try {
            KitItemManager itemManager = KitItemManager.getInstance(sapi.getDBManager());
            // An ID above 0 loads the existing row to update it; 0 or below starts a new record,
            // whose ID is known only after the save.
            KitItemRecord record = kitItem.getID() > 0 ? itemManager.findByID(kitItem.getID()) : itemManager.getNewRecord();
            record.setKitProductID(kitItem.getParentProductID());
            record.setProductID(kitItem.getProductID());
            record.setKitTypeID(kitItem.getKitTypeID());
            record.setKitItemTypeID(kitItem.getKitItemTypeID());
            record.setDescription(kitItem.getDescription());
            record.setDiscountID(kitItem.getDiscountID());
            record.setTaxRateID(kitItem.getTaxRateID());
            record.setSoItemTypeID(kitItem.getSoItemTypeID());
            // The item must be saved before its options, because for a new item record.getID() is
            // assigned only by this save, and every option row points to it.
            sapi.getModule().save(record);
            kitItem.setID(record.getID());

            KitOptionManager optionManager = KitOptionManager.getInstance(sapi.getDBManager());
            for (KitOption option : kitItem.getKitOptions()) {
                KitOptionRecord optionRecord = option.getID() > 0 ? optionManager.findByID(option.getID()) : optionManager.getNewRecord();
                // Every option is pointed at this item's row, even an existing option loaded by
                // its own ID.
                optionRecord.setKitItemID(record.getID());
                optionRecord.setProductID(option.getProductID());
                optionRecord.setDefaultFlag(option.isDefault());
                optionRecord.setPriceAdjustment(option.getPriceAdjustment());
                sapi.getModule().save(optionRecord);
                // The option gets its row ID back, as the item did above, so a later save updates
                // rather than inserts.
                option.setID(optionRecord.getID());
            }
        }
        catch (SQLException e) {
            // A failure part way through leaves the IDs already written onto the item and earlier
            // options in place; the error uses 1014, the code ObjectManager names DATABASE_ERROR,
            // with the driver's message.
            throw new SapiException(1014, "Cannot save the kit item: " + e.getMessage(), e);
        }
    }
}
