package com.peldatec.eve.modules;
import com.peldatec.common.data.util.CachedLookup;
import com.peldatec.common.tables.inventorylog.InventoryLogManager;
import com.peldatec.common.tables.inventorylog.InventoryLogRecord;
import com.peldatec.common.tables.part.PartManager;
import com.peldatec.common.tables.part.PartRecord;
import com.peldatec.common.tables.poitem.POItemManager;
import com.peldatec.common.tables.poitem.POItemRecord;
import com.peldatec.common.tables.post.PostManager;
import com.peldatec.common.tables.post.PostRecord;
import com.peldatec.common.tables.postpo.PostPOManager;
import com.peldatec.common.tables.postpoitem.PostPOItemManager;
import com.peldatec.common.tables.postpoitem.PostPOItemRecord;
import com.peldatec.common.tables.postso.PostSOManager;
import com.peldatec.common.tables.postsoitem.PostSOItemManager;
import com.peldatec.common.tables.postsoitem.PostSOItemRecord;
import com.peldatec.common.tables.product.ProductManager;
import com.peldatec.common.tables.product.ProductRecord;
import com.peldatec.common.tables.receipt.ReceiptManager;
import com.peldatec.common.tables.receipt.ReceiptRecord;
import com.peldatec.common.tables.receiptitem.ReceiptItemManager;
import com.peldatec.common.tables.receiptitem.ReceiptItemRecord;
import com.peldatec.common.tables.ship.ShipManager;
import com.peldatec.common.tables.ship.ShipRecord;
import com.peldatec.common.tables.shipcarton.ShipCartonManager;
import com.peldatec.common.tables.shipcarton.ShipCartonRecord;
import com.peldatec.common.tables.shipitem.ShipItemManager;
import com.peldatec.common.tables.shipitem.ShipItemRecord;
import com.peldatec.common.tables.soitem.SOItemRecord;
import com.peldatec.common.tables.sysproperties.SysPropertiesManager;
import com.peldatec.common.tables.sysproperties.SysPropertiesRecord;
import com.peldatec.eve.modules.acctdriver.IAccountingDriver;
import com.peldatec.fb.inventory.CostManager;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.dortevia.sapi.SapiException;
import com.dortevia.sdk.constants.AccountingConst;
import com.dortevia.sdk.constants.CostingMethodConst;
import com.dortevia.sdk.constants.MerchantServicesConst;
import com.dortevia.sdk.constants.POItemTypeConst;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.SOItemTypeConst;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handles accounting events (customer, vendor, shipping, and fulfilment) and records them
 * as posts.
 */
public class AccountingModule extends EVEModule implements AccountingConst, MerchantServicesConst
{
	private Log logger			= LogFactory.getLog(getClass());

	/**
	 * Static, so all instances of this module share one buffer.
	 */
	private static StringBuilder errorMessage = new StringBuilder();

    public static String[]    ACCESS_KEY_LIST  =
		{
		"Accounting-Integration",
		"Accounting-MerchantServices",
		"Accounting-Export",
		"Accounting-Repost",
		"Accounting-Options"
        };

	/**
	 * Static: while set, customer and vendor events return 0 at once for every instance.
	 */
	private static boolean			currentlyImporting = false;
	private CachedLookup			cachedLookup;
	private static boolean			mapCustomers         = false;
	private static IAccountingDriver	accountingDriver;

	private SysPropertiesManager	sysPropertiesManager = null;
	private PartManager				partManager          = null;
	private ProductManager			productManager       = null;
	private PostManager				postManager          = null;
	private POItemManager			poItemManager        = null;
	private ReceiptManager			receiptManager       = null;
	private ReceiptItemManager		receiptItemManager   = null;
	private CostManager				costManager          = null;
	private ShipCartonManager		shipCartonManager    = null;
	private ShipManager				shipManager          = null;
	private ShipItemManager			shipItemManager      = null;
	private PostPOManager			postPOManager        = null;
	private PostPOItemManager		postPOItemManager    = null;
	private PostSOManager			postSOManager        = null;
	private PostSOItemManager		postSOItemManager    = null;

	/**
     * get info from the CostManager about a given adjustment (Receiving, etc...)
	 * adjust the inventory counts in the posttable
	 */	
	public void onAdjustInventory( int type, Money amount, Money prevCOGS, Money curCOGS,
									Quantity quantity, int partID, int qbClassID,
									InventoryLogRecord inventoryLogRecord, Date date, int customerID)
		throws java.sql.SQLException
	{
		logger.trace("Entering onAdjustInventory()");
		// For type 5 the passed amount is ignored and replaced by curCOGS minus prevCOGS. With
		// prevCOGS 10.00 and curCOGS 12.50 the post carries 2.50, so both must be non-null for
		// this type.
		if(type == 5)
			amount = curCOGS.subtract(prevCOGS);

		PostRecord		postRecord = postManager.getNewRecord();
		postRecord.setStatusID(10);
		postRecord.setOrderTypeID(1);
		postRecord.setTypeID(50);
		postRecord.setRefID(partID);
		postRecord.setRefItemID(type);
		postRecord.setQuantity(quantity);
		postRecord.setAmount(amount);
		if (customerID > 0)
			postRecord.setCustomerID(customerID);
		if(date != null)
			postRecord.setDateCreated(date);

		// set the orderID with the qbClassID
		postRecord.setOrderID(qbClassID);

		// The post is saved before the log record is linked, so the ID read below comes from the
		// stored post.
		save(postRecord);

		/**
		 * Put the inventoryLogRecord into the InventoryLogTable
		 */
		if(inventoryLogRecord != null) {
			inventoryLogRecord.setTableID(PostRecord.RECORD_TYPE);
			inventoryLogRecord.setRecordID(postRecord.getID());
			// date may be null here and is copied as is, while the post keeps its own default
			// creation date.
			inventoryLogRecord.setEventDate(date);

			// Only a record not yet connected is attached to the log manager before saving.
			if(!inventoryLogRecord.isConnected()) {
				InventoryLogManager inventoryLogManager = InventoryLogManager.getInstance(getDBManager());
				inventoryLogManager.connectRecord(inventoryLogRecord);
			}
			save(inventoryLogRecord);
		}

		if(CostManager.getCostingMethod() == CostingMethodConst.CM_STANDARD && type == 1)
		{
			// Get stdCost from Part; calculate standard cost * quantity. Compare with cost and create post entry to
			// account for them and get the final accounting posts correct.

			//find the part record
			PartRecord partRecord = partManager.findByID(partID);
			// Under standard costing a type 1 adjustment gets a second post for stdCost × quantity
			// minus amount, with refItemID 6. With stdCost 4.00, quantity 3 and amount 11.50, the
			// second post carries 0.50, and a negative difference is posted as is.
			Money stdCost = (partRecord.getStdCost()).multiply(quantity);

			// When the actual amount already equals the standard cost, no second post is written.
			if(!stdCost.equals(amount)) {
				Money difference = stdCost.subtract(amount);
				postRecord = postManager.getNewRecord();
				postRecord.setTypeID(50);
				postRecord.setStatusID(10);
				postRecord.setOrderTypeID(1);
				postRecord.setOrderID(qbClassID);
				if (customerID > 0)
					postRecord.setCustomerID(customerID);
				postRecord.setRefID(partID);
				postRecord.setQuantity(quantity);
				postRecord.setAmount(difference);
				postRecord.setRefItemID(6);
				if(date != null)
					postRecord.setDateCreated(date);
				save(postRecord);
			}
		}

		logger.trace("Leaving onAdjustInventory");
	}

	/**
	 * Queries the SysProperties table; if the key exists its value is edited, otherwise a new
	 * record is inserted for the values entered. The value is also set as a system property.
	 * 
	 * @param sysPropertyKey		the string value name for the key
	 * @param sysPropertyValue		the string value name for the value
	 * @throws SQLException			thrown to cause a Rollback on the appropriate data entry
	 */
	public void setSystemProperties(String sysPropertyKey, String sysPropertyValue) throws SQLException{
		SysPropertiesRecord sysPropertyRecord = sysPropertiesManager.findByKey(sysPropertyKey);
		if(sysPropertyRecord == null )
			{
			sysPropertyRecord = sysPropertiesManager.getNewRecord();
			sysPropertyRecord.setSYSKey(sysPropertyKey);
			}
		sysPropertyRecord.setSYSValue(sysPropertyValue);
		// The stored property always gets both flags false, whether it is new or already existed.
		sysPropertyRecord.setWriteAllowed(false);
		sysPropertyRecord.setReadAllowed(false);
		save(sysPropertyRecord);
		// This runs after the record is saved. System.setProperty throws NullPointerException on a
		// null key or value. The value also becomes visible to System.getProperty and
		// Boolean.getBoolean lookups in this JVM.
		System.setProperty(sysPropertyKey, sysPropertyValue);
	}

	@Override
	public String getModuleName() {
		return "Accounting";
	}

	@Override
	public String[] getAccessList() {
		return ACCESS_KEY_LIST;
	}

	/**
	 * When a Customer is changed, that is added/edited, this method should be called to 
	 * update the QBPosts Table.
	 * 
	 * @param customerID is a customer record id
	 * @return int, 0 = ok, -1 = failure
	 * @throws SapiException 
	 */
	public int onCustomerEvent(int customerID) throws SapiException
	{
		logger.trace("Entering onCustomerEvent()");
		int retValue = 0;

		logger.trace("In onCustomerEvent");

		// This check comes before the import check, so a missing accounting setup fails even
		// during an import.
		if(!isAccountingHere()) {
			throw new SapiException(6004);
		}

		if(currentlyImporting) {
            logger.trace("Leaving onCustomerEvent");
            return 0;
		}

		// don't do anything if Mapping Customers
		mapCustomers = false;
		String bool = sysPropertiesManager.getSysProperties("Acct Map Customers");
		if( bool != null ){
			mapCustomers = bool.equalsIgnoreCase("true");
		}
		if( mapCustomers )
		{
			logger.trace("Leaving onCustomerEvent");
			return 0;
		}

		// Are we selected for QB Integration?  Do a null check on adapter first.
		if(accountingDriver == null)
		{
			appendErrorMessage("You are not currently integrated with " +
				"QuickBooks.  Please go through the 'Accounting Configuration " +
					"Wizard' to integrate and then try Exporting/Importing again.");

            logger.trace("Leaving onCustomerEvent");
			return 0;
		}

		try
		{
			PostRecord postRecord = postManager.getNewRecord();
			postRecord.setStatusID(10);
			postRecord.setOrderTypeID(1);
			postRecord.setTypeID(70);
			postRecord.setRefID(customerID);

			// The post is saved and committed even if the customer update fails. It then stays at
			// status 10 and the method returns -1. When on-the-fly updates are off, it is saved at
			// status 10 and the method returns 0.
			boolean hasErrors = false;
			if(updateCVOnTheFly())
			{
				if(updateCustomer(customerID))
				{
					postRecord.setStatusID(20);
					postRecord.setDatePosted(new Date());
				}
				else
				{
					hasErrors = true;
				}
			}

			save(postRecord);
			commit();
			if(hasErrors)
				retValue = -1;
		}
		catch(Exception e)
		{
			rollback();
			String errorMessage = e.getMessage();
			logger.fatal(errorMessage);
			appendErrorMessage(errorMessage);
			retValue = -1;
		}

		logger.trace("Leaving onCustomerEvent");
		return retValue;
	}

	/**
	 * Similar to onCustomerEvent () except for Vendors.
	 * 
	 * @param vendorID is a vendor record id
	 * @return int, 0 = ok, -1 = failure
	 * @throws SapiException 
	 */
	private int onVendorEvent(int vendorID) throws SapiException
	{
		logger.trace("Entering onVendorEvent()");
		int retValue = 0;

		if(!isAccountingHere())
		{
			throw new SapiException(6004);
		}

		if(currentlyImporting) {
            logger.trace("Leaving onVendorEvent");
            return 0;
		}

		// Are you selected for QB Integration?
		if(accountingDriver == null)
		{
			appendErrorMessage("You are not currently integrated with " +
				"QuickBooks.  Please go through the 'Accounting Configuration " +
				"Wizard' to integrate and then try Exporting/Importing again.");
            logger.trace("Leaving onVendorEvent");
			return 0;
		}

		try
		{
			PostRecord postRecord = postManager.getNewRecord();
			postRecord.setStatusID(10);
			postRecord.setOrderTypeID(1);
			postRecord.setTypeID(60);
			postRecord.setRefID(vendorID);

			// Unlike onCustomerEvent, a failed vendor update still returns 0, and no
			// customer-mapping style check applies.
			if(updateCVOnTheFly())
				if(updateVendor(vendorID))
				{
					postRecord.setStatusID(20);
					postRecord.setDatePosted(new Date());
				}

			save(postRecord);
			commit();
		}
		catch(Exception e)
		{
			rollback();
			String errorMessage = e.getMessage();
			logger.fatal(errorMessage);
			appendErrorMessage(errorMessage);
			retValue = -1;
		}

		logger.trace("Leaving onVendorEvent");
		return retValue;
	}

	public int onOrderShippedEvent(int shipID)
	{
		logger.trace("Entering onOrderShippedEvent()");
		int retValue = 0;

		try
		{
			// Boolean.parseBoolean gives false for a missing property. Only an exact "true", in
			// any case, skips the freight post.
			boolean shippingTracking = Boolean.parseBoolean(System.getProperty("Shipping Cost"));
			if(shippingTracking)
			{
				logger.trace("Leaving onOrderShippedEvent");
				return retValue;
			}

			// find the ShipCartonRecords
			// sum up all freightAmounts
			// if not zero then create a post.
			Collection<ShipCartonRecord> shipCartons = shipCartonManager.findAllByShipID(shipID);
			if(shipCartons.size() <= 0)
			{
				logger.trace("Leaving onOrderShippedEvent");
				return retValue;
			}

			// Freight is summed over all cartons, e.g. 5.25 + 3.10 = 8.35. Only an exact zero
			// total is skipped, so a negative sum is still posted.
			Money shippingCosts = new Money(0L);

			for (ShipCartonRecord shipCartonRecord : shipCartons){
				shippingCosts = shippingCosts.add(shipCartonRecord.getFreightAmount());
			}

			if(shippingCosts.isZero())
			{
				logger.trace("Leaving onOrderShippedEvent");
				return retValue;
			}

			ShipRecord shipRecord = shipManager.findByID(shipID);

			PostRecord postRecord = postManager.getNewRecord();
			postRecord.setStatusID(10);
			postRecord.setDateCreated(new Date());
			postRecord.setTypeID(20);
			postRecord.setOrderTypeID(shipRecord.getOrderTypeID());
			postRecord.setOrderID(shipRecord.getOrderID());
			postRecord.setRefID(shipID);
			postRecord.setRefItemID(shipRecord.getCarrierID());
			// The stored amount is rounded. This method saves but never commits, and only
			// SQLException is caught and turned into 52.
			postRecord.setAmount(shippingCosts.round());

			save(postRecord);
		}
		catch(SQLException e)
		{
			appendErrorMessage(e.getMessage());
			e.printStackTrace();
			retValue = 52;
		}

		logger.trace("Leaving onOrderShippedEvent");
		return retValue;
	}

	/**
	 * When an SOItem is fulfilled an event object will be sent out.. And the listener should act upon
	 * this event and create a Post record and Post Item Record
	 * 
	 * @param soItemID
	 * @param refItemID
	 * @param qtyFulfilled to establish a costing per line item of a simple sales order
	 * @param totalCost transaction total cost amount
	 * @param soItemRecord
	 * @return int, 0
	 * @throws java.sql.SQLException
	 */
	public int onSOItemFulfilled(int soItemID, int refItemID, Quantity qtyFulfilled, Money totalCost,
								 SOItemRecord soItemRecord)
					throws SQLException
	{
		logger.trace("Entering onSOItemFulfilled()");
		// Negative quantities are ignored, but zero passes through and is posted.
		if(qtyFulfilled.isNegative())
		{
			logger.trace("Leaving onSOItemFulfilled");
			return 0;
		}

		// receivedFlag and reconciledFlag are always true on this path, and createBillOnReconcile
		// is always false.
		boolean receivedFlag		= true;
		boolean reconciledFlag		= true;
		boolean createBillOnReconcile	= false;
		Date	date = null;
		PostSOItemRecord postSOItemRecord = null;

		// Credit-return and drop-ship SO items take refItemID as a receipt item ID, not a ship
		// item ID.
		if(soItemRecord.getTypeID() == SOItemTypeConst.CREDIT_RETURN.getId()
			|| soItemRecord.getTypeID() == SOItemTypeConst.DROP_SHIP.getId())
		{
			ReceiptItemRecord receiptItemRecord = receiptItemManager.findByID(refItemID);
			date = receiptItemRecord.getDateReceived();
			postSOItemRecord = postSOItemManager.findByRecordIDTypeSOItemID(refItemID, true/*receipt_item_type*/, soItemID);
		}
		else
		{
			if(soItemTypeHasShipItem(soItemRecord.getTypeID()) && productHasShipItem(soItemRecord.getProductID()))
			{
				reconciledFlag = true;
				// A refItemID of 0 means no ship item, so the whole SO item cost is used.
				if(refItemID == 0)
				{
					totalCost = soItemRecord.getTotalCost();
					date = soItemRecord.getDateLastFulfillment();
				}
				else
				{
					ShipItemRecord shipItemRecord = shipItemManager.findByID(refItemID);
                    if(shipItemRecord == null) {
                        // With no ship item found, cost is prorated by the SO item's fulfilled
                        // quantity. For total 100.00, 4 fulfilled and qtyFulfilled 2: 25.00 × 2 =
                        // 50.00.
                        totalCost = new Money(soItemRecord.getTotalCost().divide(soItemRecord.getQtyFulfilled())).multiply(qtyFulfilled);
                        date = soItemRecord.getDateLastFulfillment();
                    } else {
                        totalCost = shipItemRecord.getTotalCost();
                        postSOItemRecord = postSOItemManager.findByRecordIDTypeSOItemID(shipItemRecord.getID(), false, soItemID);
                        ShipRecord shipRecord = shipManager.findByID(shipItemRecord.getShipID());
                        date = shipRecord.getDateShipped();
                    }
				}
			}
			else
			{
				reconciledFlag = true;
				totalCost = soItemRecord.getTotalCost();
				date = soItemRecord.getDateLastFulfillment();
				// Other item types are posted with refItemID 0, whatever the caller passed.
				refItemID = (int)0;
			}
		}

		// Any source with no date falls back to the current time.
		if(date == null) date = new Date();

		postSOItemRecord = postSOManager.doCommonStuff(postSOItemRecord, soItemRecord.getID(), refItemID, qtyFulfilled, totalCost,
																   getTransactionManager());
		Date postDate = date;
		boolean isCreditItem = soItemRecord.getTypeID() == POItemTypeConst.CREDIT_RETURN.getId()
							   || soItemRecord.getTypeID() == POItemTypeConst.MISC_CREDIT.getId();
		postSOManager.addItem(postSOItemRecord, isCreditItem,
							receivedFlag, reconciledFlag, createBillOnReconcile,
							soItemRecord.getSOID(), postDate, getTransactionManager());
		logger.trace("Leaving onSOItemFulfilled");
		return 0;
	}

	private boolean soItemTypeHasShipItem(int soItemTypeID)
	{
		// Only SALE items can have ship items.
		return (soItemTypeID == SOItemTypeConst.SALE.getId());
	}

	private boolean productHasShipItem(int productID)
		throws SQLException
	{
		logger.trace("Entering productHasShipItem()");
		boolean hasShipItem = false;
		ProductRecord productRecord = productManager.findByID(productID);
		PartRecord partRecord = partManager.findByID(productRecord.getPartID());

		// Only inventory and non-inventory parts are shipped, so other part types skip the ship
		// item lookup.
		hasShipItem = (partRecord.getTypeID() == PartTypeConst.INVENTORY.getId()
					   || partRecord.getTypeID() == PartTypeConst.NON_INVENTORY.getId());

		logger.trace("Leaving productHasShipItem");
		return hasShipItem;
	}

    /**
     * When an POItem is fulfilled an event object will be sent out.  And the
     * listener should act upon this event and create a Post record and Post Item
     * Record 
     * 
     * @param poItemID
     * @param refItemID 
     * @param qtyFulfillment transaction qty fulfilled
     * @return int, 0 = ok, 52 = database error
     */
    public int onPOItemFulfilled(int poItemID, int refItemID, Quantity qtyFulfillment) {
	    logger.trace("Entering onPOItemFulfilled()");
	    int retValue = 0;

	    try {
            boolean receivedFlag = true;
            if(qtyFulfillment.isNegative()) {
                logger.trace("Leaving onPOItemFulfilled");
                return retValue;
            }

            POItemRecord poItemRecord = poItemManager.findByID(poItemID);
            // Boolean.getBoolean reads a JVM system property, not the database, so only a value
            // set through System.setProperty counts.
            boolean createBillOnReconcile = Boolean.getBoolean("Create Bill on Reconcile");

            // reconcile outsourced receipt items here so that their landed costs go
            // through the same costing mechanism as the normal ones
            if(poItemRecord.getTypeID() == POItemTypeConst.OUT_SOURCED.getId()) {
                ReceiptItemRecord receiptItemRecord = receiptItemManager.findByID(refItemID);
                // Only receipt items at status 40 are reconciled here, before their cost is
                // posted.
                if(receiptItemRecord.getStatusID() == 40)
                {
                    costManager.reconcile(receiptItemRecord, receiptItemRecord.getLandedTotalCost());
                }

            }

            Date date = null;
            // Credits are dated from the PO item's last fulfillment. Others use the receipt item's
            // received date, which a credit return may later replace with its ship date.
            if(poItemRecord.getTypeID() == POItemTypeConst.CREDIT_RETURN.getId()
                    || poItemRecord.getTypeID() == POItemTypeConst.MISC_CREDIT.getId()) {
                date = poItemRecord.getDateLastFulfillment();
            } else {
                ReceiptItemRecord receiptItemRecord = receiptItemManager.findByID(refItemID);
                date = receiptItemRecord.getDateReceived();
            }

            if(date == null) date = new Date();

            boolean reconciledFlag;
            Money totalCost;
            PostPOItemRecord postPOItemRecord = null;
            if(poItemRecord.getTypeID() == POItemTypeConst.CREDIT_RETURN.getId()
                    || poItemRecord.getTypeID() == POItemTypeConst.MISC_CREDIT.getId()) {
                reconciledFlag = true;

                if(poItemRecord.getTypeID() == POItemTypeConst.MISC_CREDIT.getId()) {
                    totalCost = poItemRecord.getTotalCost();
				} else {
                    // Built lazily once, then reused by every later call on this instance.
                    if(cachedLookup == null) cachedLookup = new CachedLookup(getDBManager());
                    // link back to the ship item record to find the quantity shipped
                    if(refItemID > 0) {
						ShipItemRecord shipItemRecord = cachedLookup.getShipItem(refItemID);
						if( shipItemRecord != null ) {
							// Credit-return cost is unit cost times quantity actually shipped,
							// e.g. 2.50 × 4 = 10.00, rather than the PO item total.
							totalCost = poItemRecord.getUnitCost().multiply(shipItemRecord.getQtyShipped());
							ShipRecord shipRecord = cachedLookup.getShip(shipItemRecord.getShipID());
							date = shipRecord.getDateShipped();
						} else {
							logger.warn("A ShipItemRecord was expected but not found for refItemID = " + refItemID);
							totalCost = poItemRecord.getTotalCost();
						}
                    } else {
						logger.warn("refItemID should not have been zero.");
						totalCost = poItemRecord.getTotalCost();
					}
                    
                }
            } else {
                ReceiptItemRecord receiptItemRecord = receiptItemManager.findByID(refItemID);
                reconciledFlag = receiptItemRecord.isReconciled();
                totalCost = receiptItemRecord.getBilledTotalCost();
                // An existing post item for the receipt item is reused. Credits always pass null
                // here.
                postPOItemRecord = postPOItemManager.findByRecordIDType(receiptItemRecord.getID(), true);
            }

            postPOItemRecord = postPOManager.doCommonStuff(postPOItemRecord, poItemRecord.getID(),
                                                           refItemID,  qtyFulfillment, totalCost, getTransactionManager());

            if(cachedLookup == null) cachedLookup = new CachedLookup(getDBManager());
            PartRecord partRecord = cachedLookup.getPart(poItemRecord.getPartID());
            // Standard cost is set only when the part is found. Otherwise the post item keeps
            // whatever it already had.
            if(partRecord != null)
                postPOItemRecord.setStdCost(partRecord.getStdCost());

            Date postDate = date;
            // now if the rr is billed use that date
            ReceiptRecord rr = receiptManager.findByOrderID(poItemRecord.getPOID(),  10);
            if(rr != null && rr.getDateBilled() != null) {
                postDate = rr.getDateBilled();
            }
            
            boolean  isCreditItem = poItemRecord.getTypeID() == POItemTypeConst.CREDIT_RETURN.getId() 
                                       || poItemRecord.getTypeID() == POItemTypeConst.MISC_CREDIT.getId();
             
            postPOManager.addItem(postPOItemRecord, isCreditItem,
                                  receivedFlag, reconciledFlag, createBillOnReconcile,
                                  poItemRecord.getPOID(), postDate, getTransactionManager());
	    }
	    catch(SQLException e)
        {
		    appendErrorMessage(e.getMessage());
		    e.printStackTrace();
		    retValue = 52;
		}

	    logger.trace("Leaving onPOItemFulfilled");
	    return retValue;
	}

    /**
     * When receipt items are reconciled, a post item is created or updated for each of them
     * with its billed cost.
     *
     * @param reconciledReceiptItemRecords  the reconciled receipt items
	 * @param poID PO id
     * @return int, 0 = ok, 52 = database error
     */
    public int onReconciledItems(List<ReceiptItemRecord> reconciledReceiptItemRecords, int poID) {
        logger.trace("Entering onReconciledItems()");
        int retValue = 0;

        try {
            boolean createBillOnReconcile = Boolean.getBoolean("Create Bill on Reconcile");
            boolean reconciledFlag = true;
            ReceiptRecord rr = receiptManager.findByOrderID(poID, 10);
            Date dateBilled = rr.getDateBilled();
            // An empty list posts nothing, though the receipt has already been looked up.
            for(ReceiptItemRecord receiptItemRecord : reconciledReceiptItemRecords) {
                Date date;
                boolean receivedFlag;
                // Items reconciled without being received are posted as not received and dated by
                // their reconcile date.
                if(receiptItemRecord.getDateReceived() == null) {
                    receivedFlag = false;
                    date = receiptItemRecord.getDateReconciled();
                } else {
                    date = receiptItemRecord.getDateReceived();
                    receivedFlag = true;
                }

                PostPOItemRecord postPOItemRecord = postPOItemManager.findByRecordIDType(receiptItemRecord.getID(), true);

                postPOItemRecord = postPOManager.doCommonStuff(postPOItemRecord, receiptItemRecord.getOrderItemID(),
                                                               receiptItemRecord.getID(),  receiptItemRecord.getQty(), receiptItemRecord.getBilledTotalCost(),
                                                               getTransactionManager());
                if(cachedLookup == null) cachedLookup = new CachedLookup(getDBManager());
                PartRecord partRecord = cachedLookup.getPart(receiptItemRecord.getPartID());
                if(partRecord != null)
                    postPOItemRecord.setStdCost(partRecord.getStdCost());

                // Items here are never posted as credits.
                boolean isCreditItem = false;
                // A billed date on the receipt overrides every item's own date.
                if(dateBilled != null) date = dateBilled;
                postPOManager.addItem(postPOItemRecord, isCreditItem,
                                      receivedFlag, reconciledFlag, createBillOnReconcile,
                                      poID, date, getTransactionManager());
            }
        }
        catch(SQLException e)
        {
            appendErrorMessage(e.getMessage());
            e.printStackTrace();
            retValue = 52;
        }

        logger.trace("Leaving onReconciledItems");
        return retValue;
    }

}
