/*
 * Serves the product screens: lookups of a product by ID or number, a fuller lookup by number that
 * delegates to LogicProduct, and cloning and deleting through LogicProduct. After a clone or a
 * delete it refreshes the client list of products held in a static NumberList, which all instances
 * share. onInit must run before getProductDetails, because it sets up the product and part
 * managers that method uses. Prices come from PricingModule, fetched with getInstance.
 */
package com.peldatec.eve.modules;

import com.dortevia.util.annotation.ClientCalled;
import com.dortevia.util.annotation.Transactional;
import com.jdc.components.DefaultListItem;
import com.peldatec.common.tables.part.PartManager;
import com.peldatec.common.tables.part.PartRecord;
import com.peldatec.common.tables.product.ProductManager;
import com.peldatec.common.tables.product.ProductRecord;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.event.MesgConst;
import com.peldatec.eve.modules.logic.extra.LogicImage;
import com.peldatec.eve.modules.logic.inventory.LogicProduct;
import com.peldatec.util.KeyConst;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;

/**
 * The products: their details for an order line or by number, copying and deleting them, and the
 * cached list of products the clients hold. Deleting products (LogicProduct) fires the triggers below.
 */
public class ProductModule extends EVEModule
{
    public static final String MODULE_NAME = "Product";

    public static final String ACCESS_VIEW = MODULE_NAME + "-View";
    public static final String ACCESS_EDIT = MODULE_NAME + "-Edit";
    public static final String ACCESS_DELETE = MODULE_NAME + "-Delete";
    public static final String[] ACCESS_KEY_LIST = {ACCESS_VIEW, ACCESS_EDIT, ACCESS_DELETE};

    /** Fired before a product is deleted, with "ID"; a non-zero answer stops the delete. */
    public static final int TRIGGER_DELETE_PRE = "productDeletePre".hashCode();
    /** Fired as a product is being deleted, with "ID"; a non-zero answer stops the delete. */
    public static final int TRIGGER_DELETING = "productDeleting".hashCode();
    /** Fired after a product was deleted, with "ID". */
    public static final int TRIGGER_DELETE_POST = "productDeletePost".hashCode();

    /** The ID of the client list of products (ID and number of every product). */
    public static final int LIST_PRODUCTS = "getListProducts".hashCode();

    /**
     * getProductDetails spells these keys out as literals with the same text, so changing a value
     * here leaves that method unchanged.
     */
    public static final String KEY_ID = "ID";
    public static final String KEY_PRODUCT_NUMBER = "Product Number";
    public static final String KEY_PRODUCT = "Product";
    public static final String KEY_IMAGE_DATA = "ImageData";
    public static final String KEY_CUSTOM_FIELDS = "customFields";

    /** The cached list of products. */
    private static final NumberList listProducts = new NumberList("Product", LIST_PRODUCTS);

    private LogicImage imageLogic;
    private LogicProduct productLogic;
    /**
     * Set only in onInit; getProductDetails uses them directly.
     */
    private ProductManager productManager = null;
    private PartManager partManager = null;

    public ProductModule(LogicImage imageLogic, LogicProduct productLogic)
    {
        this.imageLogic = imageLogic;
        this.productLogic = productLogic;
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
        productManager = ProductManager.getInstance(getDBManager());
        partManager = PartManager.getInstance(getDBManager());
        // The list is static and shared by every ProductModule instance, so this drops whatever an
        // earlier instance left in it.
        listProducts.clear();
    }

    /**
     * The details an order line needs of the product given by "ID" or by "Product Number":
     * "Product" and "Part" (record cores) and "pricing manager" (its prices for the customer of
     * "customer ID"). A product that is not found gives an answer without "Product".
     */
    @ClientCalled
    public EVEvent getProductDetails(EVEvent event)
    {
        EVEvent response = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
        try {
            ProductRecord productRecord;
            // When both keys are present, the number wins and "ID" is ignored.
            if (event.contains("Product Number")) {
                productRecord = productManager.findByNumber(event.getString("Product Number"));
            }
            else {
                productRecord = productManager.findByID(event.getInt("ID"));
            }
            if (productRecord == null) {
                // A missing product is not an error: the caller gets an empty normal response.
                return response;
            }
            // -1 when absent; getPricingManager then files only rules whose customer ID equals -1
            // as customer rules, while rules for every customer still apply.
            int customerID = event.contains("customer ID") ? event.getInt("customer ID") : -1;
            PartRecord partRecord = partManager.findByID(productRecord.getPartID());
            if (partRecord == null) {
                // A product without a part, or whose part is gone, gets a blank new part record,
                // so "Part" is always present in the answer.
                partRecord = partManager.getNewRecord();
            }
            response.addObject("Product", productRecord.getCore());
            response.addObject("Part", partRecord.getCore());
            // Fetches the module instance the framework registered, so pricing reads go through
            // the same database manager setup.
            PricingModule pricingModule = getInstance(PricingModule.class);
            response.addObject("pricing manager", pricingModule.getPricingManager(productRecord.getID(), customerID));
        }
        catch (Exception e) {
            response = EVEventUtil.exceptionEvent(event, e);
        }
        return response;
    }

    /**
     * The product of KEY_PRODUCT_NUMBER with what hangs on it: KEY_PRODUCT (record core),
     * KEY_IMAGE_DATA, KeyConst.MEMO_LIST and KEY_CUSTOM_FIELDS.
     */
    @ClientCalled
    public EVEvent getProductDetailsByNum(EVEvent event)
    {
        EVEvent response = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
        try {
            // LogicProduct builds the whole map; this method only copies its four entries into the
            // response, and a missing entry is passed on as null.
            Map<Object, Object> details = productLogic.getProductDetailsByNum(event.getString(KEY_PRODUCT_NUMBER));
            response.addObject(KEY_PRODUCT, details.get(KEY_PRODUCT));
            response.addObject(KEY_IMAGE_DATA, details.get(KEY_IMAGE_DATA));
            response.addObject(KeyConst.MEMO_LIST, details.get(KeyConst.MEMO_LIST));
            response.addObject(KEY_CUSTOM_FIELDS, details.get(KEY_CUSTOM_FIELDS));
        }
        catch (Exception e) {
            response = EVEventUtil.exceptionEvent(event, e);
        }
        return response;
    }

    /**
     * Saves a copy of the product of KEY_ID (with its kit items, custom fields and image) and
     * answers the copy under KEY_PRODUCT.
     */
    @ClientCalled
    @Transactional
    public EVEvent cloneProduct(EVEvent event)
    {
        EVEvent response = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
        // No try/catch here: a failure leaves the method as an exception, and the list refresh
        // below runs only after a successful clone.
        response.addObject(KEY_PRODUCT, productLogic.cloneProduct(event.getInt(KEY_ID)).getCore());
        // Refreshes because the clone adds a product the clients' cached list lacks.
        listProductsBigRefresh();
        return response;
    }

    /**
     * Deletes the product of KEY_ID and what hangs on it, unless a kit uses it, it is the default
     * shipping product, or a hook of TRIGGER_DELETE_PRE or TRIGGER_DELETING objects.
     */
    @ClientCalled
    @Transactional
    public EVEvent deleteProduct(EVEvent event)
    {
        // A blocked or failed delete throws here, so the refresh and the response below are
        // skipped.
        productLogic.deleteProduct(event.getInt(KEY_ID));
        listProductsBigRefresh();
        return EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
    }

    /**
     * The list of products (ID and number) the clients cache, built once from the database.
     */
    public ArrayList<DefaultListItem> getListProducts() throws SQLException
    {
        // Passing this lets the shared list be built through this module's database access.
        return listProducts.get(this);
    }

    /**
     * Drops the cached list of products, builds it again and sends it to the clients (after an
     * import changed many products at once).
     */
    public void listProductsBigRefresh()
    {
        listProducts.bigRefresh(this);
    }
}
