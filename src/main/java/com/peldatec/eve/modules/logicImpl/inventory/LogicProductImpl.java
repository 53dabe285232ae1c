/*
 * Holds product business logic: cloning a product together with its number, kit items, custom
 * fields and image; deleting a product after dependency checks and cascading removal of its links;
 * bulk-deleting the products of a part under trigger control; detecting kit loops; and listing the
 * kits that use a product. The product, kit item and kit option managers are built once in the
 * constructor from the transaction manager's DB manager, and every save and delete goes through
 * that same transaction manager. Cloning saves the new record first because the kit items, custom
 * fields and image are then attached to the new record's ID. SAPI-backed reads create a fresh
 * manager on each call.
 */
package com.peldatec.eve.modules.logicImpl.inventory;

import com.peldatec.common.tables.assocprice.AssocPriceManager;
import com.peldatec.common.tables.assocprice.AssocPriceRecord;
import com.peldatec.common.tables.kititem.KitItemManager;
import com.peldatec.common.tables.kititem.KitItemRecord;
import com.peldatec.common.tables.kitoption.KitOptionManager;
import com.peldatec.common.tables.kitoption.KitOptionRecord;
import com.peldatec.common.tables.part.PartManager;
import com.peldatec.common.tables.part.PartRecord;
import com.peldatec.common.tables.product.ProductManager;
import com.peldatec.common.tables.product.ProductRecord;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.modules.CustomFieldModule;
import com.peldatec.eve.modules.EVETransactionManager;
import com.peldatec.eve.modules.EveMemoModule;
import com.peldatec.eve.modules.ImageModule;
import com.peldatec.eve.modules.ProductModule;
import com.peldatec.eve.modules.SOModule;
import com.peldatec.eve.modules.SelectHelper;
import com.peldatec.eve.modules.logic.extra.LogicImage;
import com.peldatec.eve.modules.logic.inventory.LogicProduct;
import com.peldatec.fb.util.DBUtil;
import com.peldatec.util.KeyConst;
import com.dortevia.fbo.FBObjectFactory;
import com.dortevia.fbo.product.AssociatedProduct;
import com.dortevia.fbo.product.KitItem;
import com.dortevia.fbo.product.KitOption;
import com.dortevia.fbo.product.Product;
import com.dortevia.sapi.InventoryManager;
import com.dortevia.sapi.ObjectManager;
import com.dortevia.sapi.SapiException;
import com.dortevia.sapi.SapiFactory;
import com.dortevia.sdk.constants.KitItemTypeConst;
import com.dortevia.sdk.constants.KitTypeConst;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class LogicProductImpl implements LogicProduct {

	private EVETransactionManager etm;
	
	private CustomFieldModule customFieldModule;
	
	private ImageModule imageModule;
	
	private LogicImage imageLogic;
	
	private EveMemoModule eveMemoModule;
	
	private ProductManager productManager;
	
	private KitItemManager kitItemManager;
	
	private KitOptionManager kitOptionManager;

	/**
	 * Binds all three table managers to the DB manager that etm itself uses, so lookups and writes
	 * share one connection source.
	 */
	public LogicProductImpl(EVETransactionManager etm, CustomFieldModule customFieldModule, ImageModule imageModule,
	                        LogicImage imageLogic, EveMemoModule eveMemoModule) {
		this.etm = etm;
		this.customFieldModule = customFieldModule;
		this.imageModule = imageModule;
		this.imageLogic = imageLogic;
		this.eveMemoModule = eveMemoModule;
		
		productManager = ProductManager.getInstance(etm.getDBManager());
		kitItemManager = KitItemManager.getInstance(etm.getDBManager());
		kitOptionManager = KitOptionManager.getInstance(etm.getDBManager());
	}

	public ProductRecord cloneProduct(int id) {

		// The source record is looked up here and cloned in memory; the copy only becomes a new
		// row when etm.save runs below.
		ProductRecord oldRecord = productManager.findByID(id, CodeObjectConst.PRODUCT);
		
		ProductRecord newRecord = (ProductRecord)oldRecord.clone();
		productManager.connectRecord(newRecord);
		String productNum; 
		try {
		    // Picks a number no other product has yet, so the copy does not collide with its
		    // source.
		    productNum = createNewNum(newRecord);
		}catch (SQLException e) {
            e.printStackTrace();
            throw new ExceptionMainFree(CodeObjectConst.PRODUCT, CodeErrorConst.DB_RETRIEVE, e);
		}
		newRecord.setNum(productNum);
		newRecord.setDateCreated(new Date());
		// Accounting link fields are reset so the copy is not tied to the source's accounting
		// entry.
		newRecord.setAccountingHash("");
		newRecord.setAccountingID("");
		newRecord.setDateLastModified(new Date());
		
		try {
			// Must run before cloneKitItems and cloneCustomFields, since both use
			// newRecord.getID(), which the save assigns.
			etm.save(newRecord);
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ExceptionMainFree(CodeObjectConst.PRODUCT, CodeErrorConst.DB_SAVE, e);
		}
		if (oldRecord.isKitFlag()){ //if the record was a kit, we should also save kit Items and their options for this product
			cloneKitItems(oldRecord, newRecord);
		}
		customFieldModule.cloneCustomFields(ProductRecord.RECORD_TYPE, id, newRecord.getID());
		EVEvent cloneEvent = EVEventUtil.createEvent();
		// Loads the source product's image into the event, then update stores it under the new ID;
		// the two flags ask the image module to save it.
		imageModule.putImage(cloneEvent, imageLogic.putImage("Product", id));
		cloneEvent.add("imageFlag", true);
		cloneEvent.add("saveImage", true);
		imageModule.update(cloneEvent, "Product", newRecord.getID());
		return newRecord;
	}

    @Override
    public Map<Object, Object> getProductDetailsByNum(String num) {

		// Gathers image data, core fields, memos and custom fields for one product into a map
		// keyed by name.
		ProductRecord productRec = productManager.findByNumber(num, CodeObjectConst.PRODUCT);
		int id = productRec.getID();
		
		Map<Object, Object> retValues = new HashMap<Object, Object>();
		retValues.put("ImageData", imageLogic.putImage("Product", id));
		retValues.put("Product", productRec.getCore());
		retValues.put(KeyConst.MEMO_LIST, eveMemoModule.putMemos(ProductRecord.RECORD_TYPE, id));
		retValues.put("customFields", customFieldModule.getCustomFields(ProductRecord.RECORD_TYPE, id, true));

		return retValues;
    }
    
    @Override
    public void deleteProduct(int id) {

		// 1. check whether exists
		ProductRecord productRec = productManager.findByID(id, CodeObjectConst.PRODUCT);
		// Either a missing record or an ID below 1 is reported as not found.
		if( productRec == null || id < 1 ) {
			throw new ExceptionMainFree(CodeObjectConst.PRODUCT, CodeErrorConst.DB_UNABLE_TO_FIND);
		}

		//check if this Product is defined as the default ShippingProduct ID
		if (id == Integer.parseInt(System.getProperty(SOModule.PROPERTY_DEFAULT_SHIPPING, "0"))){
			throw new ExceptionMainFree(CodeObjectConst.PRODUCT, CodeErrorConst.DB_DEPENDENCIES);
		}
		//3. check dependencies and return to customer if any
		List<KitItemRecord> kitItemList = kitItemManager.findAllByProductID(productRec.getID(), KitTypeConst.KIT_ITEM, CodeObjectConst.KIT_ITEM);
		if( kitItemList.size() > 0 ) {
			throw new ExceptionMainFree(CodeObjectConst.PRODUCT, CodeErrorConst.DB_DEPENDENCIES);
		}
		// True means a pre-delete or deleting listener objected.
		boolean preDeleteRet = this.triggerPreDeleteProduct(id);
		if(preDeleteRet){
			   throw new ExceptionMainFree(CodeObjectConst.PRODUCT, CodeErrorConst.DB_DEPENDENCIES);       
		}
	
		// Links are removed before the product row, so rows that reference it are gone by the time
		// it is deleted.
		this.deleteAssociations(id, productRec);		
		
		try {
			etm.delete(productRec);		
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ExceptionMainFree(CodeObjectConst.PRODUCT, CodeErrorConst.DB_DELETE, e);
		}
    }    
        
    /** 
     * Fires the deleting trigger for every product of the given part and deletes
     * each product no listener objects to, then fires the post-delete trigger.
     * Returns 0 on success and 1 as soon as a lookup, a trigger or a delete fails.
     */
    @Override
    public int partDeleting(int partID) {
    	
    	List<ProductRecord> productList = null;

       	try {
       		productList = productManager.findAllByPartID(partID);			
		} catch (SQLException e) {
			e.printStackTrace();
			return 1; //failed
		}
		
    	// Stops at the first failure, so products handled earlier in the list stay deleted.
    	for (ProductRecord productRecord : productList) {

    		EVEvent deleteEvent = EVEventUtil.createEvent(null, null, 0, 0);
    		deleteEvent.add("ID", productRecord.getID());
    		int deletingFired = eveMemoModule.getBroadcaster().fireTrigger(ProductModule.TRIGGER_DELETING, deleteEvent);
    		// A nonzero result means some listener objects; that product is kept and the method
    		// returns 1.
    		if( deletingFired == 0 ) {
    			try {
    				etm.delete(productRecord);			
    			} catch (SQLException e) {
    				e.printStackTrace();
    				return 1; //failed
    			}
    			// Fires only after the delete succeeds, reusing the same event with the product
    			// ID.
    			eveMemoModule.getBroadcaster().fireTrigger(ProductModule.TRIGGER_DELETE_POST, deleteEvent);
    		} else {
    			return 1;
    		}
		}
    	
    	return 0;
    }
    
	/**
	 * Removes memos, part defaults, the product's own kit structure, substitute links in both
	 * directions and associated prices; any failed save or delete throws at once.
	 */
	private void deleteAssociations(int id, ProductRecord productRec) {
	
		eveMemoModule.deleteMemos(ProductRecord.RECORD_TYPE, id);
		
		// 1. remove from parts (!)
		PartManager partManager = PartManager.getInstance(etm.getDBManager());
		Collection<PartRecord> parts = partManager.getAllByDefaultProduct(id, CodeObjectConst.PRODUCT);
		for (PartRecord partRecord : parts) {
			// Parts keep existing; their default product reference is reset to 0.
			partRecord.setDefaultProductID(0);
			try {
				etm.save(partRecord);			
			} catch (SQLException e) {
				e.printStackTrace();
				throw new ExceptionMainFree(CodeObjectConst.PART, CodeErrorConst.DB_SAVE, e);
			}
		}
		
		// 3. remove all KitItems and KitOptions
		List<KitItemRecord> kitItemList = kitItemManager.findAllByKitProduct(productRec.getID(), KitTypeConst.KIT_ITEM, CodeObjectConst.KIT_ITEM);
		for (KitItemRecord kitItemRecord : kitItemList) {
			// A kit item's options are deleted before the kit item itself.
			List<KitOptionRecord> kitOptionRecords = kitOptionManager.findAllByKitItem(kitItemRecord.getID(), CodeObjectConst.KIT_ITEM);
			for (KitOptionRecord kitOptionRecord : kitOptionRecords) {
				try {
					etm.delete(kitOptionRecord);
				} catch (SQLException e) {
					e.printStackTrace();
					throw new ExceptionMainFree(CodeObjectConst.KIT_ITEM, CodeErrorConst.DB_DELETE, e);
				}			
			}
			try {
				etm.delete(kitItemRecord);
			} catch (SQLException e) {
				e.printStackTrace();
				throw new ExceptionMainFree(CodeObjectConst.KIT_ITEM, CodeErrorConst.DB_DELETE, e);
			}			
		}
		
		//delete KitItem that have this product as a substitute product
		List<KitItemRecord> substituteItemList = kitItemManager.findAllByKitProduct(productRec.getID(), KitTypeConst.ALT_PRODUCT, CodeObjectConst.KIT_ITEM);
		for (KitItemRecord kitItemRecord : substituteItemList) {
			try {
				etm.delete(kitItemRecord);
			} catch (SQLException e) {
				e.printStackTrace();
				throw new ExceptionMainFree(CodeObjectConst.PRODUCT, CodeErrorConst.DB_DELETE, e);
			}						
		}

		//remove all KitItems that this is substituted by them
		List<KitItemRecord> substitutedList = kitItemManager.findAllByProductID(productRec.getID(), KitTypeConst.ALT_PRODUCT, CodeObjectConst.KIT_ITEM);
		for (KitItemRecord kitItemRecord : substitutedList) {
			try {
				etm.delete(kitItemRecord);
			} catch (SQLException e) {
				e.printStackTrace();
				throw new ExceptionMainFree(CodeObjectConst.PRODUCT, CodeErrorConst.DB_DELETE, e);
			}						
		}
		// and the associated prices
		AssocPriceManager assocPriceManager = AssocPriceManager.getInstance(etm.getDBManager());
		List<AssocPriceRecord> assocPriceList = assocPriceManager.findAllByProductID(productRec.getID());
		for (AssocPriceRecord assocPriceRecord : assocPriceList) {
			try {
				etm.delete(assocPriceRecord);
			} catch (SQLException e) {
				e.printStackTrace();
				throw new ExceptionMainFree(CodeObjectConst.PRODUCT, CodeErrorConst.DB_DELETE, e);
			}						
		}
	}
	
	/**
	 * Depth-first walk over sub-kits, where kitStack holds the current path. Example: A contains B
	 * and B contains A; with stack [A], B is pushed, giving [A, B], and B's sub-kit A is already
	 * on the stack, so LOOP is thrown.
	 */
	public void checkKitLoop(int kitProductID, Stack<Integer> kitStack) {
		List<Integer> subKitProductIDList = productManager.findSubKitProductID(kitProductID);
		for (Integer subKitID : subKitProductIDList) {
			if (kitStack.contains(subKitID)) {
				throw new ExceptionMainFree(CodeObjectConst.KIT_ITEM, CodeErrorConst.LOOP);
			}
			kitStack.push(subKitID);
			checkKitLoop(subKitID, kitStack);
			// Popping after each branch lets two siblings share one sub-kit without being reported
			// as a loop.
			kitStack.pop();
		}
	}
	
	/**
	 * Returns distinct kits (number, description, ID), ordered by number, where the product is a
	 * KIT_ITEM component or one of its options.
	 */
	public List<Object[]> usedOnKit(int productID) {
		List<Object[]> usedOnKitList = new ArrayList<Object[]>();
		SelectHelper helper = new SelectHelper(etm.getDBManager(), "Product");
		helper.addInnerJoin("KitItem", "kitProductID", "Product.ID");
		// Left join, so kit items without options can still match on KitItem.productID.
		helper.addLeftJoin("KitOption", "kitItemID", "KitItem.ID");
		helper.setDistinct(true);
		helper.addColumn("Product.num");
		helper.addColumn("Product.description");
		helper.addColumn("Product.ID");
		helper.andFilter("KitItem.kitTypeID", KitTypeConst.KIT_ITEM.getId());
		// Either column equal to productID matches, which covers both direct components and
		// options.
		helper.orFilter(new String[]{"KitItem.productID", "KitOption.productID"}, new String[]{"=", "="}, new String[]{Integer.toString(productID), Integer.toString(productID)});
		helper.orderBy("Product.num");
		ResultSet results = null;
		try {
			results = helper.runSelect();
			while (results.next()) {
				Object[] row = new Object[]{ results.getString(1), results.getString(2), results.getInt(3) };
				usedOnKitList.add(row);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ExceptionMainFree(CodeObjectConst.PRODUCT, CodeErrorConst.DB_RETRIEVE, e);
		} finally {
			// Runs on both the success and error paths, so the result set is always released.
			DBUtil.closeResultSet(results);
		}
		return usedOnKitList;
	}
	
	public Product getProduct(int productID) {
		InventoryManager invManager = getSapiInvManager();
		return invManager.getProduct(productID, false, CodeObjectConst.PRODUCT);				
	}

	public List<ProductRecord> getCoreProducts(String productNumber) {
		return productManager.findAllCoreProducts(productNumber);
	}	
	
	public List<KitItem> getKitItems(int productID) {
		ObjectManager objectManager = getSapiObjectManager();
		return objectManager.getKitItemList(productID);		
	}	
	
	public List<AssociatedProduct> getAssociatedProducts(int productID) {
		ObjectManager objectManager = getSapiObjectManager();
		return objectManager.getAssociatedProductList(productID);		
	}	
	
	private String createNewNum(ProductRecord newRecord) throws SQLException {

		// Example for num P100: "Copy of P100"; if taken, "Copy (2) of P100", then "Copy (3) of
		// P100", until a free one is found.
		String productNum = "Copy of " + newRecord.getNum();
		if(productManager.findByNumber(productNum) != null ){
		    int count = 2;
		    do{
		        // The post-increment uses the current count and then raises it, so the first retry
		        // is 2.
		        productNum = "Copy (" + count++ + ") of " + newRecord.getNum();   
		    } while(productManager.findByNumber(productNum) != null );
		}
		return productNum;
	}
	
	private void cloneKitItems(ProductRecord oldRecord, ProductRecord newRecord) {
		InventoryManager invManager = getSapiInvManager();
		
		List<KitItemRecord> kitItemRecords = kitItemManager.findAllByKitProduct(oldRecord.getID(), KitTypeConst.KIT_ITEM, CodeObjectConst.KIT_ITEM);
		for (KitItemRecord kitItemRecord : kitItemRecords) {
			KitItem kitItem = FBObjectFactory.createKitItem();
			kitItem.setItem(kitItemRecord);
			// ID 0 makes saveKitItem store the item as a new row under the new parent product
			// instead of overwriting the source item.
			kitItem.setID(0);
			kitItem.setParentProductID(newRecord.getID());
			// Options are copied only for OPTIONAL and VARIABLE_OPTIONAL kit items; other types
			// are saved without options.
			if (kitItem.getKitItemType() == KitItemTypeConst.OPTIONAL || kitItem.getKitItemType() == KitItemTypeConst.VARIABLE_OPTIONAL) {
				List<KitOptionRecord> kitOptionRecords = kitOptionManager.findAllByKitItem(kitItemRecord.getID(), CodeObjectConst.KIT_ITEM);
				for (KitOptionRecord kitOptionRecord : kitOptionRecords) {
					KitOption kitOption = FBObjectFactory.createKitOption();
					kitOption.setItem(kitOptionRecord);
					// Reset like the kit item, so the options are inserted as new rows.
					kitOption.setID(0);
					kitItem.addKitOption(kitOption);				
				}
			}
			try {
				invManager.saveKitItem(kitItem);
			} catch (SapiException e) {
				e.printStackTrace();
				throw new ExceptionMainFree(CodeObjectConst.KIT_ITEM, CodeErrorConst.DB_SAVE, e);
			}
		}
	}
	
	private ObjectManager getSapiObjectManager() {
		try {
			// A new SAPI creator is built on each call; a SapiException becomes ExceptionMainFree
			// with UNKNOWN codes.
			return SapiFactory.createSapiCreator(imageModule).createObjectManager();
		} catch (SapiException e) {
			e.printStackTrace();
			throw new ExceptionMainFree(CodeObjectConst.UNKNOWN, CodeErrorConst.UNKNOWN, e);				
		}	
	}
	
	private InventoryManager getSapiInvManager() {
		try {
			return SapiFactory.createSapiCreator(imageModule).createInventoryManager();
		} catch (SapiException e) {
			e.printStackTrace();
			throw new ExceptionMainFree(CodeObjectConst.UNKNOWN, CodeErrorConst.UNKNOWN, e);				
		}	
	}

	private Boolean triggerPreDeleteProduct(int id) {
		
		EVEvent deleteEvent = EVEventUtil.createEvent(null, null, 0, 0);
		deleteEvent.add("ID", id);
		// Short-circuit: the DELETING trigger fires only if every pre-delete listener returned 0.
		if( imageModule.getBroadcaster().fireTrigger(ProductModule.TRIGGER_DELETE_PRE, deleteEvent) != 0 
				|| imageModule.getBroadcaster().fireTrigger(ProductModule.TRIGGER_DELETING, deleteEvent) != 0 ) {
			return true;
		}
		return false;
	}
}
