/*
 * Represents one sales order line item on top of its stored record, and keeps product, price, tax,
 * discount and manufacturing-order data consistent as the line is edited. Lookups go through one
 * of two channels: request/response events on an EVEManager, or direct table and module access
 * through a DBManager paired with an EVEModule. Every lookup method tries the EVEManager first,
 * then the DBManager/EVEModule pair. Changing the product or quantity reprices the line through
 * its PricingManager. Quantity changes also rescale the attached MO items. Taxable-flag changes on
 * a kit cascade to its linked items through the owning SO.
 */
package com.peldatec.common.data.soitem;

import com.peldatec.client.common.EVEManager;
import com.peldatec.common.data.so.SO;
import com.peldatec.common.tables.assocpricetype.AssocPriceTypeManager;
import com.peldatec.common.tables.assocpricetype.AssocPriceTypeRecord;
import com.peldatec.common.tables.itemadjust.ItemAdjustManager;
import com.peldatec.common.tables.itemadjust.ItemAdjustRecord;
import com.peldatec.common.tables.objecttoobject.ObjectToObjectRecord;
import com.peldatec.common.tables.part.PartManager;
import com.peldatec.common.tables.part.PartRecord;
import com.peldatec.common.tables.product.ProductManager;
import com.peldatec.common.tables.product.ProductRecord;
import com.peldatec.common.tables.soitem.SOItemRecord;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.event.MesgConst;
import com.peldatec.eve.modules.EVEModule;
import com.peldatec.eve.modules.MOModule;
import com.peldatec.eve.modules.ProductModule;
import com.peldatec.eve.modules.UOMModule;
import com.peldatec.jdbm.DBManager;
import com.peldatec.jdbm.RecordCore;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Money;
import com.peldatec.util.Percent;
import com.peldatec.util.Quantity;
import com.dortevia.brains.sales.PricingManager;
import com.dortevia.fbo.PricingRule;
import com.dortevia.fbo.TaxRate;
import com.dortevia.fbo.UOM;
import com.dortevia.fbo.wo.MOItem;
import com.dortevia.sapi.ObjectManager;
import com.dortevia.sapi.SapiFactory;
import com.dortevia.sdk.UOMUtil;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.SOItemStatusConst;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.sdk.constants.TaxRateTypeConst;
import com.dortevia.sdk.constants.UOMConst;
import com.dortevia.sdk.constants.wo.BOMItemTypeConst;
import com.dortevia.sdk.constants.wo.MOItemStatusConst;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SOItem
    extends SOItemRecord
{
	/**
	 * Which of these is set decides the lookup path: the EVEManager constructors set eveManager,
	 * and the DBManager constructor sets dbManager and eveModule. The record-only constructor sets
	 * neither, so its lookups return early or do nothing until a setter supplies one.
	 */
	private transient EVEManager eveManager;
	private transient DBManager dbManager;
	private transient EVEModule eveModule;
	
	/**
	 * Cache for the UOM matching the record's UOMID; setUOMID clears it so the next getUOM()
	 * resolves the new ID.
	 */
	private transient UOM uom;

	/**
	 * Default description for subtotal lines when no usable name is given.
	 */
	public static final String SUBTOTAL_STR = "Subtotal";
	
	/**
	 * Created lazily by getMoItems(), so callers of that getter receive an empty list rather than
	 * null.
	 */
	private ArrayList<MOItem>moItems;

	private boolean isBTO = false;
  
  private SO so = null;
  
  private ObjectToObjectRecord kitParentLink;
 
  private int tempID = 0; // used as a temporary id when sales order item is created but has not received its id.
  
  private ArrayList<String[]>trackNumbers = null;
  
	/**
	 * Both account IDs are filled only by setDiscount, from the discount record; they stay 0
	 * otherwise.
	 */
	private int expenseAccountID;
	private int incomeAccountID;
	
	/**
	 * Supplied by product lookups; while null, updateToBestPrice prices the line at zero.
	 */
	private PricingManager pricingManager = null;
	
	private Quantity qtyAvailable;
	
	/**
	 * Holds the per-unit kit adjustment already multiplied by the quantity at the time it was set,
	 * and is added to the MO adjustments in updateAdjustments.
	 */
	private Money kitAdjustAmount = Money.moneyZero;
	
	private boolean showChildren = false;
	
	private String taxCode;
	
	public SOItem()
	{
		
	}
  
  public SOItem( EVEManager eveMgr )
  {
  	this( eveMgr, (SO) null );
  }
  
  public SOItem( EVEManager eveMgr, SO s )
  {
    // New lines start as ENTERED and measured in EACH; the record-loading constructors take these
    // values from the record instead.
    this.setStatus(SOItemStatusConst.ENTERED);
		this.setUOMID( UOMConst.EACH.getId() );
    this.eveManager = eveMgr;
    this.so = s;
    this.trackNumbers =  null;
  }
  		
  public SOItem(DBManager dbMgr,EVEModule evemodule, SO s )
  {
    this.setStatus(SOItemStatusConst.ENTERED);
		this.setUOMID( UOMConst.EACH.getId() );
    this.dbManager = dbMgr;
    
    // Connects the underlying record to the given DBManager unless it is already connected.
    if( !super.isConnected() )
    	super.connect( dbManager );
    
    this.eveModule = evemodule;
    this.so = s;
    this.trackNumbers =  null;
  }
  
  public SOItem( EVEManager eveMgr, RecordCore recordCore )
  {
    this.eveManager = eveMgr;
    loadValues( recordCore );
    this.trackNumbers =  null;
  }
  
  public SOItem( RecordCore recordCore )
  {
    loadValues( recordCore );
    this.trackNumbers =  null;
  }
  
  public PricingManager getPricingManager()
  {
  	return pricingManager;
  }

	public void setPricingManager(PricingManager pricingManager) {
		this.pricingManager = pricingManager;
	}

	/**
	 * Returns the stored ID once the record has one (greater than 0), otherwise the temporary ID.
	 * The SO uses it as the key when finding items linked to this one, e.g. kit children.
	 */
	public int getBestID()
  {
  	if( this.getID() > 0 )
  		return this.getID();
  	else
  		return tempID;
  }
  
	public int getTempID()
	{
		return tempID;
	}

	public void setTempID(int tempID)
	{
		this.tempID = tempID;
	}

	public void setProductID(int productID)
	{
		this.setProductID(productID, -1);
	}
	
	public ArrayList<MOItem> getMoItems()
	{
		if(moItems == null)
			moItems = new ArrayList<MOItem>();
		return moItems;
	}

	public void setMoItems(ArrayList<MOItem> moItems)
	{
		this.moItems = moItems;
	}

	public void setBTO(boolean isBTO)
	{
		this.isBTO = isBTO;
	}

	public boolean isBTO()
	{
		return isBTO;
	}

	/**
	 * Stores the product ID, then fetches product details through whichever channel is set; a
	 * customerID of -1 sends no customer. With no channel, or a null response, only the ID
	 * changes. The type is set from the product's default before repricing, so credit types come
	 * out negative in updateToBestPrice. The effective price date is the SO's creation date, or
	 * now when there is no SO.
	 */
	public void setProductID(int productID, int customerID)
	{
		super.setProductID(productID);

		EVEvent event_response = null;

		if (eveManager != null)
		{
	
			EVEvent event_request = eveManager.createRequest("Product", "getProductDetails");
			if(customerID != -1)
				event_request.add("customer ID", Integer.valueOf(customerID));
			event_request.add("ID", Integer.valueOf(productID));
	
			event_response = eveManager.sendAndWait(event_request);
		} else if (eveModule!=null){
			ProductModule pmodule = eveModule.getInstance(ProductModule.class);
			EVEvent event_request = EVEventUtil.createEvent();
			if(customerID != -1)
				event_request.add("customer ID", Integer.valueOf(customerID));
			event_request.add("ID", Integer.valueOf(productID));
			
			event_response = pmodule.getProductDetails(event_request);
		}else{
			return;
		}
		
		if (event_response == null)
			return;

		ProductRecord productRecord = new ProductRecord((RecordCore) event_response.getObject("Product"));
		PartRecord partRecord = new PartRecord((RecordCore) event_response.getObject("Part"));
		PricingManager pm = (PricingManager)event_response.getObject("pricing manager");

		// A product ID of 0 or less in the response means no product was found, so the line's data
		// and type are kept.
		if (productRecord.getID() > 0)
		{
			this.setData(productRecord, partRecord);
			this.setTypeID( productRecord.getDefaultSOItemType() );
		}
		if(event_response.contains("taxRate"))
		{
			this.setItemTaxRate((TaxRate)event_response.getObject("taxRate"));
		}
		if( pm != null )
		{
			setPricingManager(pm);
			Date effectiveDate = (so == null ? new Date() : so.getDateCreated() );
			updateToBestPrice( effectiveDate );
		}
	}

	/**
	 * Copies the rate's ID, code and rate value onto the line; the caller must pass a non-null
	 * rate.
	 */
	protected void setItemTaxRate(TaxRate rate)
	{
		this.setTaxID( rate.getID() );
		this.setTaxCode( rate.getTaxCode() );
		this.setTaxRate( rate.getRate() );
	}


	public ArrayList<String[]> getTrackNumbers()
	{
		return trackNumbers;
	}


	public void setTrackNumbers(ArrayList<String[]> trackNumbers)
	{
		this.trackNumbers = trackNumbers;
	}

	public void setProductNumNoLookup(String productNum)
	{
		super.setProductNum(productNum);
	}
	
	/**
	 * Does nothing when the number is unchanged; productNum must not be null. On the event path,
	 * the product number is stored and the price refreshed before the integral-quantity check. So
	 * when that check throws, those changes remain and only setData is skipped. With neither
	 * channel set, only the number is stored.
	 */
	public void setProductNum( String productNum )
	{
		if( productNum.equals( super.getProductNum() ) )
			return;
		
		super.setProductNum(productNum);
		
		if(eveManager != null)
		{
			EVEvent event_request = eveManager.createRequest("Product", "getProductDetails");
			if(so != null && so.getCustomerID() != -1)
				event_request.add("customer ID", Integer.valueOf(so.getCustomerID()));
			event_request.add("Product Number", productNum );
	
			EVEvent event_response = eveManager.sendAndWait(event_request);
			if( event_response == null)
			{
				return ;
			}

			if(event_response.contains("Product") == false)
				return;
			
			ProductRecord productRecord = new ProductRecord((RecordCore) event_response.getObject("Product"));
			PartRecord partRecord = new PartRecord((RecordCore) event_response.getObject("Part"));
			PricingManager pm = (PricingManager)event_response.getObject("pricing manager");

			if( pm != null )
			{
				setPricingManager(pm);
				Date effectiveDate = (so == null ? new Date() : so.getDateCreated() );
				updateToBestPrice( effectiveDate );
			}
			
			com.peldatec.util.Quantity quan = getQuantity();
			UOM uom_temp = getUOM(partRecord.getUomID());
			// Rejects a fractional quantity for a product whose part UOM counts whole units, e.g.
			// 2.5 of an each-type part.
			if(uom_temp.isIntegral() && quan.isIntegral() == false)
				throw new IllegalArgumentException("Quantity value must be integral when the selected product has a unit of measure of type 'Each'.");
			
			this.setData(productRecord, partRecord);
		}else if(dbManager != null && eveModule != null)
		{
			try
			{
				// findByNumber and findByID results are used without null checks; any resulting
				// exception is wrapped by the catch below.
				ProductManager pm = ProductManager.getInstance( dbManager );
				ProductRecord productRecord = pm.findByNumber( productNum );
				
				PartManager partmgr=PartManager.getInstance( dbManager );
				PartRecord partRecord = partmgr.findByID(productRecord.getPartID());
				
				Money lastAvgCost = Money.moneyZero;
				Money lastPurchaseCost = Money.moneyZero;
				Money sellPrice = Money.moneyZero;
				Money stdCost = Money.moneyZero;
				Money avgLeadCost = Money.moneyZero;
				List<PricingRule> tier2PricingRules = new ArrayList<PricingRule>();
				List<PricingRule> tier3PricingRules = new ArrayList<PricingRule>();
				
				// This path needs so to be set. The pricing manager is built with zero costs and
				// no tier rules. Any failure here, including the integral-quantity check, is thrown
				// to the caller as an IllegalArgumentException.
				PricingManager pmgr = new PricingManager( 1, so.getCustomerID(), lastAvgCost, lastPurchaseCost, sellPrice, stdCost, avgLeadCost, tier2PricingRules, tier3PricingRules );
				setPricingManager(pmgr);
				
				Date effectiveDate = (so == null ? new Date() : so.getDateCreated() );
				updateToBestPrice( effectiveDate );
				
				com.peldatec.util.Quantity quan = getQuantity();
				UOM uom_temp = getUOM(partRecord.getUomID());
				if(uom_temp.isIntegral() && quan.isIntegral() == false)
					throw new IllegalArgumentException("Quantity value must be integral when the selected product has a unit of measure of type 'Each'.");
				
				this.setData(productRecord, partRecord);
				
			}catch(Exception e)
			{
				// Passes an IllegalArgumentException through unchanged and wraps any other failure
				// in one that names the product number.
				throw e instanceof IllegalArgumentException ? (IllegalArgumentException) e
						: new IllegalArgumentException("Unable to set product " + productNum, e);
			}
		}
	}
	
	/**
	 * For a kit on an SO, the flag is copied to every linked item that is not a TAX line,
	 * recursing into linked kits. If any linked item is already partly or fully fulfilled, closed
	 * short or void, the method returns without changing even the kit's own flag.
	 */
	public void setTaxableFlag(boolean taxableFlag)
	{
		if (getTypeID() == SOItemTypeConst.KIT.getId() && so != null)
		{
			boolean changeAllowed = canChangeTaxable();
			if(!changeAllowed)
				return;
			
			
			List<SOItem> linkedItems = so.getLinkedSOItems(this.getBestID());
			for (SOItem item : linkedItems)
			{
				if (item.getTypeID() != SOItemTypeConst.TAX.getId())
				{
					item.setTaxableFlag(taxableFlag);
				}
			}
		} 
		super.setTaxableFlag(taxableFlag);
	}
	
  /**
   * True when every item linked to this one has nothing fulfilled and is not FULFILLED,
   * CLOSED_SHORT or VOID. An empty link list yields true.
   */
  private boolean canChangeTaxable()
  {

    List<SOItem> linkedItems = so.getLinkedSOItems(this.getBestID());
    for(SOItem item : linkedItems)
    {
      boolean change = (item.getQtyFulfilled().isZero() && 
                        item.getStatus() != SOItemStatusConst.FULFILLED &&
                        item.getStatus() != SOItemStatusConst.CLOSED_SHORT && 
                        item.getStatus() != SOItemStatusConst.VOID );
      if( !change )
        return false;
    }
    return true;
  }

  /**
   * Creates the link record on first use, with both tables set to SO items and the type fixed at
   * 30. Later calls only replace the parent ID.
   */
  public void setKitParentLink(int iParentSOItemID)
  {
    if (kitParentLink == null)
    {
      kitParentLink = new ObjectToObjectRecord();
      kitParentLink.setTableID1(SOItemRecord.RECORD_TYPE);
      kitParentLink.setTableID2(SOItemRecord.RECORD_TYPE);
      kitParentLink.setTypeID(30);
      
    }
    kitParentLink.setRecordID2(iParentSOItemID);
  }
  
  /**
   * Returns 0 when no parent link exists, otherwise the parent SO item ID held as record ID 2.
   */
  public int getKitParentLink()
  {
    if (kitParentLink == null)
    {
      return 0;
    }
    return kitParentLink.getRecordID2();
  }
  
  public boolean hasKitParentLink()
  {
    if (kitParentLink == null) return false;
    else return true;
  }
  
  public ObjectToObjectRecord getKitParentLinkRecord()
  {
		return kitParentLink;
	}


	public void setKitParentLinkRecord(ObjectToObjectRecord kitParentLink) {
		this.kitParentLink = kitParentLink;
	}

	/**
	 * Sets the quantity, which also rescales MO items, then reprices. For non-inventory, shipping
	 * and service parts, total cost becomes the standard cost times the quantity, e.g. 2.50 × 4 =
	 * 10.00.
	 */
	public void setQuantity(Quantity qty)
	{
		setQtyToFulfill(qty);
		updateToBestPrice( (so == null ? new Date() : so.getDateCreated() ));
		
		// non-inventory, shipping and service parts take their standard cost times the quantity as total cost
    if (getPartRecord() != null && 
    ((getPartRecord().getTypeID() == PartTypeConst.NON_INVENTORY.getId()) ||  
    (getPartRecord().getTypeID() == PartTypeConst.SHIPPING.getId()) ||  
    (getPartRecord().getTypeID() == PartTypeConst.SERVICE.getId())))
    {
      Money costSOItem = getPartRecord().getStdCost();
      Money totalCost = costSOItem.multiply(qty);
      setTotalCost(totalCost);
    }
	}
	  
  /**
   * Every quantity change rescales the MO items. This includes the fixed quantity of 1 set by the
   * subtotal, tax, discount and associated-price setters.
   */
  public void setQtyToFulfill(Quantity newQtyOrdered)
  {
    super.setQtyToFulfill(newQtyOrdered);
    updateMOItems();
  }

  /**
   * Rescales MO items to the number of builds this line needs. Nothing happens without MO items,
   * without a UOM ID of 1 or more, without a top-level MO item, or without a positive per-build
   * quantity. The per-build yield comes from the finished-good child of the top-level item with
   * this line's part. It equals that child's quantity in EACH divided by the top-level quantity,
   * e.g. 10 / 5 = 2.
   */
  public void updateMOItems()
  {
  	if(getMoItems() == null || getMoItems().isEmpty() || getUOMID() < 1)
  		return;
  	else
  	{
  		Quantity qtyBOMBuilds =  Quantity.quantityZero;//get this first, need to multiply by Qty Order to set MOItem QtyOrdered
  		MOItem parentMOItem =  null;
  		// find the top-level (parent) MOItem
  		for(MOItem moItem : getMoItems())
  		{
  			// The loop does not stop at the first match, so the last MO item with parent ID 0 is
  			// used as the top-level item.
  			if(moItem.getParentItemID() == 0)
  			{
  				parentMOItem = moItem;
  			}
  		}
  		if(parentMOItem == null)
  			return;
  		
  		for(MOItem moItemTemp : getMoItems())
  		{
  			if(	moItemTemp.getType() == BOMItemTypeConst.FINISHED_GOOD || moItemTemp.getType() == BOMItemTypeConst.REPAIR_FG) // finished good line
  			{
  				if(moItemTemp.getParentItemID() == parentMOItem.getID() && moItemTemp.getPart().getID() == getPartID())
  				{
  					com.peldatec.util.Quantity finishedGoodQtyInEach;
  					if(eveManager != null)
  						finishedGoodQtyInEach = UOMUtil.convertQty( eveManager, moItemTemp.getQtyToFulfill(), moItemTemp.getUOM().getUOMID(),  UOMConst.EACH.getId() );
  					else
  					{
  						// When UOMModule cannot convert, the quantity is used in its own unit.
  						finishedGoodQtyInEach = UOMModule.convertQty( moItemTemp.getQtyToFulfill(), moItemTemp.getUOM().getUOMID(),  UOMConst.EACH.getId() );
  						if(finishedGoodQtyInEach == null)
  	  						finishedGoodQtyInEach = moItemTemp.getQtyToFulfill();
  					}
  					qtyBOMBuilds = finishedGoodQtyInEach.divide( parentMOItem.getQtyToFulfill().doubleValue() );	
  					break;
  				}
  			}
  		}
  		if(qtyBOMBuilds.lessThanOrEqualTo(0))
  			return;
  		
  		com.peldatec.util.Quantity qtyToFulfillInEach;
  		if(eveManager != null)
  			qtyToFulfillInEach = UOMUtil.convertQty( eveManager, getQtyToFulfill(), getUOMID(), UOMConst.EACH.getId() );
			else
			{
				qtyToFulfillInEach = UOMModule.convertQty( getQtyToFulfill(), getUOMID(),  UOMConst.EACH.getId() );
				if(qtyToFulfillInEach == null)
					qtyToFulfillInEach = getQtyToFulfill();
  		}
  		// Builds needed = line quantity in EACH / per-build yield, e.g. 7 / 2 = 3.5. The loop adds
  		// whole builds while yield × builds falls short of the quantity. roundUp then gives 4
  		// builds for the MO update.
  		Double qtyForStage = qtyToFulfillInEach.divide( qtyBOMBuilds.doubleValue() ).doubleValue();
  		
  		while(qtyToFulfillInEach.greaterThan(qtyBOMBuilds.multiply(qtyForStage)))
  		{
  			qtyForStage += 1;
  		}
  		MOModule.updateMOItemQtys( getMoItems(), new com.peldatec.util.Quantity(qtyForStage).roundUp() );
  		
  	}
  }
  
  public com.peldatec.util.Quantity getQuantity() {
  	return getQtyToFulfill();
  }
  
  public SOItemTypeConst getType() {
  	return SOItemTypeConst.getConstant(getTypeID());
  }
  
  public void setType(SOItemTypeConst type) {
  	setTypeID(type.getId());
  }
  
  /**
   * Setting SUBTOTAL also resets the line to the default subtotal name, quantity 1 and untaxable.
   */
  public void setTypeID(int typeID){
  	super.setTypeID(typeID);
  	if(typeID == SOItemTypeConst.SUBTOTAL.getId()){
      setSubtotalName(null);
    }
  }
  
  /**
   * A null or blank name becomes SUBTOTAL_STR. The type is set through super.setTypeID so this
   * method is not re-entered through the override that calls it.
   */
  public void setSubtotalName(String name){

    if(name == null || name.trim().equals(""))
			name = SUBTOTAL_STR;
  
    super.setTypeID(SOItemTypeConst.SUBTOTAL.getId());
    setDescription(name);
    setQtyToFulfill(new com.peldatec.util.Quantity(1.0));
    this.setTaxableFlag(false);
  }

  /**
   * Looks up the rate through the active channel; a null response, a lookup failure or no channel
   * returns null and leaves the line unchanged. A found rate turns the line into an untaxable TAX
   * line with quantity 1. Percentage rates set the adjust percentage and other rates set the unit
   * price from the rate's unit cost. The product number and description are taken from the rate.
   */
  public TaxRate setTaxRate(int taxRateID)
  {
  	TaxRate taxRate = null;
  	if(eveManager != null)
  	{
	  	// get defaults from the Tax Rate
	  	EVEvent event_request = eveManager.createRequest("Tax Rate", "getTaxRateDetails");
	  	event_request.add(KeyConst.RecordID, taxRateID);
	  	EVEvent event_response = eveManager.sendAndWait(event_request);
	  	if(event_response == null)
	  		return null;
	  	taxRate = (TaxRate) event_response.getObject("taxRate");
  	}
  	else if (dbManager != null && eveModule != null)
  	{
  		try
  		{
				ObjectManager objectmgr = SapiFactory.createSapiCreator(eveModule).createObjectManager();

				taxRate = objectmgr.getTaxRate(taxRateID);
			}catch(Exception e)
			{
				e.printStackTrace();
			}
			
  	}
  	else
  	{
  		System.out.println("SHOULD NEVER BE HERE!!!!!!!!!!!!!!! IN SOItem");
  		return null;
  	}

  	if (taxRate != null)
  	{
  	  setQtyToFulfill( new com.peldatec.util.Quantity( 1.0 ) );
  	  setTaxableFlag(false);
  	  setType(SOItemTypeConst.TAX);
  	
  	  if (taxRate.getType() == TaxRateTypeConst.PERCENTAGE)
  	    setAdjustPercentage(new Percent(taxRate.getRate()));
  	  else
  	    setUnitPrice(taxRate.getUnitCost());
  	  
  	  super.setProductNum(taxRate.getName());
  	  super.setDescription(taxRate.getDescription());
  	}
    
  	return taxRate;
  }
  
  /**
   * Applies the rate, then overrides the unit price with amt, but only when the rate was found.
   */
  public void setTaxRate(int taxRateID, Money amt )
  {
  	TaxRate tr = setTaxRate(taxRateID);
  	if( tr != null )
  		setUnitPrice( amt );
  }
  

  /**
   * Looks up the discount through the active channel; failures leave the line unchanged. A found
   * discount makes a quantity-1 line taking the discount's taxable flag and accounts. Type 10
   * (amount) stores the negated amount as both unit and total price, e.g. 5.00 becomes -5.00.
   * Every other type becomes a percentage discount.
   */
  public void setDiscount(int keyDiscountID)
  {
  	ItemAdjustRecord keyDiscountRecord = null;
  	
 		if(eveManager != null)
  	{
	  	// get defaults from the Discount
	  	EVEvent event_request = eveManager.createRequest("Discount", "getDiscount");
	  	event_request.add("keyDiscountID", Integer.valueOf(keyDiscountID));
	  	EVEvent event_response = eveManager.sendAndWait(event_request);
	  	if(event_response == null)
	  		return;
	  	keyDiscountRecord = (ItemAdjustRecord) event_response.getObject("keyDiscountRecord");
  	}
  	else if (dbManager != null && eveModule != null)
  	{
  		try
  		{
  			ItemAdjustManager iamgr = ItemAdjustManager.getInstance( dbManager ); 
  			keyDiscountRecord = iamgr.findByID( keyDiscountID );
			}catch(Exception e)
			{
				e.printStackTrace();
			}
  	}
  	else
  	{
  		System.out.println("SHOULD NEVER BE HERE!!!!!!!!!!!!!!! IN SOItem");
  		return;
  	}
  	
  	if (keyDiscountRecord != null)
  	{
  	  setQtyToFulfill(new com.peldatec.util.Quantity( 1.0 ) );
  	  setTaxableFlag(keyDiscountRecord.isTaxableFlag());
  	  expenseAccountID = keyDiscountRecord.getExpenseAsAccountID();
  	  incomeAccountID = keyDiscountRecord.getIncomeAsAccountID();
  	  
  	    if (keyDiscountRecord.getTypeID() == 10)//$AMOUNT
  	   {
  	    	this.setType(SOItemTypeConst.DISCOUNT_AMOUNT);
  		 	Money amount = keyDiscountRecord.getAmount().negate();
  			setUnitPrice(amount);
  			setTotalPrice(amount);
  	   }
  	    else // %
  	   {
  	        	
  		 	this.setType(SOItemTypeConst.DISCOUNT_PERCENTAGE);
  		 	setAdjustPercentage(keyDiscountRecord.getPercentage());
  	   }
	  super.setProductNum(keyDiscountRecord.getName());
	  super.setItemAdjustID(keyDiscountRecord.getID());
	  super.setDescription(keyDiscountRecord.getDescription());

  	}
   }
  
  /**
   * On the event path, a missing or non-response reply throws IllegalArgumentException. On the
   * database path, a lookup failure only prints the stack trace and leaves the line unchanged. A
   * found record makes a quantity-1 ASSOC_PRICE line named after it.
   */
  public void setAssocPriceType(int assocPriceTypeID)
  {
    AssocPriceTypeRecord assocPriceTypeRecord;
    if(eveManager != null)
    {
	    EVEvent request = eveManager.createRequest("Pricing Rule", "getAssocPriceTypeDetails");
	    request.add("ID", assocPriceTypeID);
	
	    EVEvent response = eveManager.sendAndWait(request);
	    if (response == null || response.getMessageType() != MesgConst.MESG_RESPONSE)
	      throw new IllegalArgumentException("Unable to find the specified Associated Price Type using ID = " + assocPriceTypeID);
	
	    assocPriceTypeRecord = new AssocPriceTypeRecord((RecordCore)response.getObject("assocPriceType"));
    }
   else if (dbManager != null && eveModule != null)
   {
		try
		{
			com.peldatec.common.tables.assocpricetype.AssocPriceTypeManager apmgr = AssocPriceTypeManager.getInstance( dbManager );
			assocPriceTypeRecord =  apmgr.findByID( assocPriceTypeID );
			}catch(Exception e)
			{
				assocPriceTypeRecord = null;
				e.printStackTrace();
			}
		
   }
   else
   {
   	System.out.println("SHOULD NEVER BE HERE!!!!!!!!!!!!!!! IN SOItem");
   	return ;
   }
    if(assocPriceTypeRecord == null)
    	return;
    setDescription(assocPriceTypeRecord.getName());
    setQtyToFulfill(com.peldatec.util.Quantity.quantityOne);
    setTaxableFlag(assocPriceTypeRecord.isTaxableFlag());
    setTypeID(SOItemTypeConst.ASSOC_PRICE.getId());
  }
  
  /**
   * Returns 0 when the line has no part record.
   */
  public int getPartID()
  {
    if (getPartRecord() == null)
      return 0;
    return getPartRecord().getID();
  }
  
  /**
   * False without MO items. Otherwise true when the stored adjust amount differs from the sum of
   * MO price adjustments, which includes the case where a kit adjustment has been added.
   */
  public boolean needPriceAdjustment()
  {  
		Money moAdjust;
		
		if (getMoItems() == null || getMoItems().isEmpty()) 
			return false;
		
		moAdjust = getMOPriceAdjustment();
		
  	return !(getAdjustAmount().equals(moAdjust)); 		
  }
  
  /**
   * Sums the MO price adjustments, skipping null ones; an empty list sums to zero.
   */
  private Money getMOPriceAdjustment()
  {
		Money totalAdjust = Money.moneyZero;
  	for(MOItem moItem : getMoItems())
  	{
  		if(moItem.getPriceAdjustment() != null)
  			totalAdjust = totalAdjust.add(moItem.getPriceAdjustment());
  	}
  	return totalAdjust;
  }
  
  
  /**
   * Sets the adjust amount to MO adjustments plus the kit adjustment. Without MO items the current
   * amount is kept.
   */
  public void updateAdjustments()
  {
		if(getMoItems() == null || getMoItems().isEmpty())
			return;
		Money moAdjust = getMOPriceAdjustment();
		Money kitAdjust = getKitAdjustAmount();
		Money totalAdjust = moAdjust.add(kitAdjust);
		this.setAdjustAmount(totalAdjust);
  }
  
  /**
   * Divides the Adjust Amount by the order quantity of the item
   * @return  The unit adjust amount (price)
   */
  public Money getUnitAdjustAmount()
  {
    // A zero quantity returns zero instead of dividing, e.g. an adjustment of 12.00 over quantity
    // 4 gives 3.00.
    if (getQtyToFulfill().isZero())
      return Money.moneyZero;
    return new Money(getAdjustAmount().divide(getQtyToFulfill()));
  }
  
  /**
   * Divides the amount of an MO Adjustment by the order quantity of the item
   * @return  The unit adjust amount (price)
   */
  public Money getMOUnitAdjustAmount()
  {
    if (getQtyToFulfill().isZero())
      return Money.moneyZero;
    return new Money( getMOPriceAdjustment().divide(getQtyToFulfill() ));
  }
  
  public String getTypeString ()
  {
    return  SOItemTypeConst.getName(this.getTypeID());
  }
  
  /**
   * Retrieves the Unit of Measure record that is associated with this line item
   * 
   * @return the associated UOM record. Will be null if there isn't a record associated with
   *          the UOMID
   * @see com.peldatec.eve.modules.UOMModule#getUOM
   */
  public UOM getUOM()
  {
  	// A null lookup result is not cached, so later calls retry the lookup.
  	if(uom == null)
  		uom = getUOM(getUOMID());
  	return uom;
  }
  
  public void setUOMID(int uomID)
  {
  	uom  = null;
  	super.setUOMID(uomID);
  }
  
  /**
   * A null UOM keeps the stored UOMID and clears the cache, so getUOM() resolves that ID again.
   */
  public void setUOM(UOM uom)
  {
  	this.uom = uom;
  	if (uom != null)
  		super.setUOMID( uom.getUOMID() );
  }
  
  /**
   * Resolves through UOMUtil on the event path, or through UOMModule when a module is set. A
   * module failure prints the stack trace and yields null; with neither set, the result is null.
   */
  private UOM getUOM(int uomID)
  {
  	UOM uom = null;
  	//ToDo: may be a good idea to cache the qtyRatio's as they get used by MO
		if(eveManager != null)
    	uom = UOMUtil.getUOM(uomID,eveManager);
		else if (eveModule != null)
		{
			try
			{
				uom = UOMModule.getUOM(uomID);
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}else
			return uom;
    return uom;
  }
  
	/**
	 * The first matching branch decides. FULFILLED lines, percentage discounts, subtotals and
	 * percentage taxes are never fulfillable. Amount discounts, flat taxes, misc sales and
	 * credits, and associated prices are. Service-part and shipping lines with a part record are
	 * fulfillable unless built to order. A built-to-order line needs a FULFILLED BOM MO item.
	 * Every other line, such as an inventory part sale, returns false.
	 */
	public boolean isFulfillableFromSO()
	{
	  boolean retValue = false;
	  if (this.getStatus() == SOItemStatusConst.FULFILLED) return retValue;
	  
	  int lineItemType = this.getTypeID();
	  if (((lineItemType == SOItemTypeConst.DISCOUNT_PERCENTAGE.getId()) ||  
	       (lineItemType == SOItemTypeConst.SUBTOTAL.getId()) ||
	       (lineItemType == SOItemTypeConst.TAX.getId() && this.getAdjustPercentage().greaterThan(0))))
	  {
	    retValue = false;
	  }
	  else if ((lineItemType == SOItemTypeConst.DISCOUNT_AMOUNT.getId()) ||  
	       (lineItemType == SOItemTypeConst.TAX.getId()) ||       
	       (lineItemType == SOItemTypeConst.MISC_SALE.getId()) || // fulfillable
	       (lineItemType == SOItemTypeConst.MISC_CREDIT.getId()) || 
	       (lineItemType == SOItemTypeConst.ASSOC_PRICE.getId()))
	  {
	    retValue = true;
	  }
	  else if (getPartRecord() != null && (getPartRecord().getTypeID() == PartTypeConst.SERVICE.getId() ||  
	      lineItemType == SOItemTypeConst.SHIPPING.getId()))
	    
	  {
	    if(this.isBTO() == false)
		    retValue = true;
	    else
	    {
				for(MOItem moItem : getMoItems())
				{
					if ( moItem.getType() == BOMItemTypeConst.BOM )
					{
						if(moItem.getStatus() == MOItemStatusConst.FULFILLED)
				    	return true;
					}
				}
	    }
	  }
	  
	  return retValue;
	}

	public EVEManager getEveManager()
	{
		return eveManager;
	}


	public void setEveManager(EVEManager eveManager)
	{
		this.eveManager = eveManager;
	}
	
	public void setDbManager( DBManager dbMan )
	{
		dbManager = dbMan;
	}
	/**
	 * Only a changed date is stored, and it is copied to the first BOM MO item. The current
	 * scheduled date must not be null because equals is called on it.
	 */
	public void setDateScheduledFulfillment(Date dateScheduledFulfillment)
	{
		// when the schedule date on the SO item changes, the manufacturing order's BOM item changes too
		if(!(getDateScheduledFulfillment().equals(dateScheduledFulfillment)))
		{
			super.setDateScheduledFulfillment(dateScheduledFulfillment);
			for(MOItem moItem : getMoItems())
			{
				if(moItem.getType() == BOMItemTypeConst.BOM)
				{
					moItem.setDateScheduled(dateScheduledFulfillment);
					break;
				}
			}
		}
	}
	
  /**
   * Adds the per-unit adjustment when one exists, e.g. unit price 10.00 with adjustment 6.00 over
   * quantity 3 gives 12.00.
   */
  public Money getTotalUnitPrice()
  {
    Money unitPriceWithAdj = this.getUnitPrice();
    if( getAdjustAmount() != null && !getAdjustAmount().isZero() )
      unitPriceWithAdj = unitPriceWithAdj.add(this.getUnitAdjustAmount());
    return unitPriceWithAdj;
  }

public SO getSO() {
	return so;
}

public void setSO(SO so) {
	this.so = so;
}
/**
 * Always overwrites the unit price, so any manually set price is replaced on each quantity or
 * product change. MISC_CREDIT and CREDIT_RETURN lines receive the price negated when positive.
 */
public void updateToBestPrice( Date effectiveDate )
{
	Money bestPrice = Money.moneyZero;
	
	// if we have the item's pricing manager, get its price for the date
	if(pricingManager != null)
	{
		bestPrice = pricingManager.getPrice(getQtyToFulfill(), effectiveDate);
	}
	
	// once we have the best price from the part/product, check to see if this is a credit or credit return.  If so, then make negative.
	switch( getType() )
	{
		case MISC_CREDIT:
		case CREDIT_RETURN:
			if( bestPrice.isPositive() )
				bestPrice = bestPrice.negate();
		break;
	}
	
	setUnitPrice(bestPrice);
}

public int getExpenseAccountID() {
	return expenseAccountID;
}

public int getIncomeAccountID() {
	return incomeAccountID;
}

public Quantity getQtyAvailable()
{
	return qtyAvailable;
}

public void setQtyAvailable(Quantity qtyAvailable)
{
	this.qtyAvailable = qtyAvailable;
}

public Money getKitAdjustAmount()
{
	return kitAdjustAmount;
}

/**
 * The argument is a per-unit amount, multiplied by the current quantity, e.g. 1.50 × 4 = 6.00. It
 * replaces the whole adjust amount, including any MO adjustments, until updateAdjustments runs.
 * Later quantity changes do not rescale it.
 */
public void setKitAdjustAmount(Money kitAdjustAmount)
{
	kitAdjustAmount = kitAdjustAmount.multiply(getQtyToFulfill());
	this.setAdjustAmount(kitAdjustAmount);
	this.kitAdjustAmount = kitAdjustAmount; 
}

public void setShowChildren(boolean showChildren)
{
	this.showChildren = showChildren;
}

public boolean showChildren()
{
	return showChildren;
}

/**
 * Maps the stored status ID to and from its status constant.
 */
public SOItemStatusConst getStatus()
{
	return SOItemStatusConst.getConstant( getStatusID() );
}

public void setStatus(SOItemStatusConst status)
{
	setStatusID( status.getId() );
}


/**
 * Filled from the tax rate by setItemTaxRate during product lookups; it is kept only on this
 * object, not in the record fields set here.
 */
public void setTaxCode( String taxCode )
{
	this.taxCode = taxCode;
}

public String getTaxCode()
{
	return taxCode;
}
  
}
