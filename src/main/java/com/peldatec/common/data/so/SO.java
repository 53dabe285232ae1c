/*
 * Holds a sales order header and its ordered line items. It works in one of two modes: with an
 * EVEManager it sends EVEvent requests and waits for the replies, and without one it uses a
 * DBManager and EVEModule directly. The constructor picks the mode, and init fills in defaults,
 * the next order number, the carrier and payment terms through that mode. Each line's number is
 * its 1-based position in soItems. Adding or moving lines calls recalculate, which prices
 * subtotal, discount, tax and associated-price lines from the lines above them; calcTotalTax then
 * sets the header tax, and item price changes return through propertyChange, which repeats both
 * steps.
 */
package com.peldatec.common.data.so;

import com.peldatec.client.common.EVEManager;
import com.peldatec.common.ErrorHandler;
import com.peldatec.common.data.MemoBase;
import com.peldatec.common.data.ql.QLInsertItemsRow;
import com.peldatec.common.data.soitem.SOItem;
import com.peldatec.common.data.taxrate.TaxRateListItem;
import com.peldatec.common.data.util.CustomFieldDTO;
import com.peldatec.common.exceptions.so.SOItemException;
import com.peldatec.common.tables.company.CompanyManager;
import com.peldatec.common.tables.company.CompanyRecord;
import com.peldatec.common.tables.customer.CustomerManager;
import com.peldatec.common.tables.customer.CustomerRecord;
import com.peldatec.common.tables.moitem.MOItemManager;
import com.peldatec.common.tables.moitem.MOItemRecord;
import com.peldatec.common.tables.objecttoobject.ObjectToObjectManager;
import com.peldatec.common.tables.objecttoobject.ObjectToObjectRecord;
import com.peldatec.common.tables.part.PartManager;
import com.peldatec.common.tables.part.PartRecord;
import com.peldatec.common.tables.product.ProductManager;
import com.peldatec.common.tables.product.ProductRecord;
import com.peldatec.common.tables.quicklistitem.QuickListItemRecord;
import com.peldatec.common.tables.so.SOManager;
import com.peldatec.common.tables.so.SORecord;
import com.peldatec.common.tables.soitem.SOItemManager;
import com.peldatec.common.tables.soitem.SOItemRecord;
import com.peldatec.common.tables.sysproperties.SysPropertiesManager;
import com.peldatec.common.tables.sysproperties.SysPropertiesRecord;
import com.peldatec.common.tables.sysuser.SysUserRecord;
import com.peldatec.common.tables.taxrate.TaxRateManager;
import com.peldatec.common.tables.taxrate.TaxRateRecord;
import com.peldatec.common.tables.uom.UOMManager;
import com.peldatec.common.tables.uom.UOMRecord;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.MesgConst;
import com.peldatec.eve.modules.AccountingModule;
import com.peldatec.eve.modules.CustomFieldModule;
import com.peldatec.eve.modules.EVEModule;
import com.peldatec.eve.modules.EveMemoModule;
import com.peldatec.eve.modules.PricingModule;
import com.peldatec.eve.modules.SOModule;
import com.peldatec.eve.modules.TermsModule;
import com.peldatec.eve.modules.UOMModule;
import com.peldatec.eve.modules.logic.accounting.LogicTaxRate;
import com.peldatec.fb.util.FBException;
import com.peldatec.fb.util.Util;
import com.peldatec.jdbm.DBManager;
import com.peldatec.jdbm.RecordCore;
import com.peldatec.ui.OptionMessage;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.dortevia.brains.sales.PricingManager;
import com.dortevia.factory.FactoryAccounts;
import com.dortevia.fbdata.accounting.PaymentSearch;
import com.dortevia.fbdata.accounts.Address;
import com.dortevia.fblogic.accounts.LogicAddress;
import com.dortevia.fbo.FBObjectFactory;
import com.dortevia.fbo.TaxRate;
import com.dortevia.fbo.UOMQuantity;
import com.dortevia.fbo.wo.MOItem;
import com.dortevia.gui.util.UtilGui;
import com.dortevia.qb.QBType;
import com.dortevia.repo.RepositoryAccounts;
import com.dortevia.sapi.ObjectManager;
import com.dortevia.sapi.SapiException;
import com.dortevia.sapi.SapiFactory;
import com.dortevia.sdk.UOMUtil;
import com.dortevia.sdk.constants.KitDisplayTypeConst;
import com.dortevia.sdk.constants.SOItemStatusConst;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.sdk.constants.SOStatusConst;
import com.dortevia.sdk.constants.SOTypeConst;
import com.dortevia.sdk.constants.ShippingTermsConst;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;
import com.dortevia.sdk.constants.wo.BOMAutoCreateTypeConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.exception.ExceptionMainFree;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

/**
 * Extends the stored SORecord with in-memory line items and lookup caches. It registers itself as
 * a PropertyChangeListener on each item it adds, so price edits on a line update the order's
 * totals.
 */
public class SO extends SORecord implements PropertyChangeListener
{
    /**
     * Transient, so it is null after Java deserialization; recalculate recreates it before logging
     * for that reason.
     */
    private transient Logger logger = Logger.getLogger(getClass().getName());

    public static final String HANDLER_EDIT = "Edit";
    public static final String HANDLER_DELETE = "Delete";
    public static final String HANDLER_LIST = "List";
    public static final String HANDLER_ADDSOITEM = "AddSOItem";
    public static final String HANDLER_SOITEM_DETAILS = "SOItemDetails";

    /**
     * Result codes of deleteSO and voidSO. ERROR_SO_INPROGRESS also covers a failed server request
     * and an order that cannot be closed short.
     */
    public static final int ERROR_NONE = 0;
    public static final int ERROR_SO_ENTERED = 5;
    public static final int ERROR_SO_INPROGRESS = 10;
    public static final int ERROR_SO_FULFILLED = 20;

    /**
     * Line items in display order. Position i holds line number i + 1; addItem appends and sets
     * the number, and refreshLineItems rewrites every number after moves and removals.
     */
    private List<SOItem> soItems;
	/**
	 * Removed lines that had a stored ID above 0, collected by removeItems and exposed by
	 * getDeletedSOItems; lines never stored are simply dropped. loadSO empties it after loading.
	 */
	private List<SOItem> deletedSOItems;
    /**
     * Product records keyed by product ID, filled only by the addItem overloads and read by
     * getProduct.
     */
    private Map<Integer, ProductRecord> soProducts;
    /**
     * Maps part ID to part type ID; getItemPartType reads it after productToPartHash has turned a
     * product ID into a part ID.
     */
    private Map<Integer, Integer> partTypes;               // For performance. Don't want to read records over and over.
    /**
     * Maps product ID to part ID. Like partTypes and soProducts, it is filled only when a line
     * with a product is added through addItem, and it is reset by clearData.
     */
    private Map<Integer, Integer> productToPartHash;       // For performance. Don't want to read records over and over.

    /**
     * Customer of the order, set by the setCustomerID overloads or fetched once by
     * getCustomerRecord. getDefaultShipTermsID and getDefaultPaymentTermsID prefer its defaults
     * when it is present.
     */
    private CustomerRecord customerRecord = null;
    /**
     * When true, updateItems clears the taxable flag on every line and createSOItem starts new
     * lines as non-taxable. Setting it does not touch lines already present.
     */
    private boolean taxExempt = false;
    private Address addressBillTo;
    private Address addressShipTo;
    private String customerName;

    /**
     * Client-mode channel. Most methods test this first: when it is non-null, work goes through
     * EVEvent requests; otherwise dbManager and eveModule are used. It is transient, and SO
     * objects taken from replies get it through setEveManager.
     */
    private transient EVEManager eveManager;
    /**
     * Direct-mode database access. getItem also pushes it into each item, and createSOItem and
     * convertRecordsToSoItems need it.
     */
    private transient DBManager dbManager;
    /**
     * Direct-mode source of SOModule, pricing, terms, memos and the RepositoryAccounts bean used
     * to rebuild addresses.
     */
    private transient EVEModule eveModule;

    /**
     * The number init drew for a new order, or null when none was drawn. save compares it with the
     * current number, and only when they differ does it move the Auto SO Number property past the
     * number actually used.
     */
    private String orgSONumber = null;
    /**
     * Whether init draws a fresh order number; pass false when the order will be filled from
     * stored data.
     */
    private boolean getNewSoNumber = true;
	/**
	 * Next temporary ID for addItem(SOItem), which assigns -1, -2, -3 and so on, so unsaved lines
	 * can be found with getItemByTempID. clearData does not reset it, so temp IDs stay unique
	 * across clears.
	 */
	private int newItemsAdded = 1;

    /**
     * Constant matching the type ID, kept in step by the setTypeID override.
     */
    private SOTypeConst type;

	/**
	 * With no manager, init sets only the header defaults: no number is drawn and no salesman,
	 * carrier or payment terms are looked up.
	 */
	public SO()
    {
        super();
        init();
	}

	/**
	 * Client mode: init fetches the salesman, draws the next order number and requests the default
	 * carrier, each as a blocking request.
	 */
	public SO(EVEManager eveManager)
    {
        super();
        this.eveManager = eveManager;
        init();
	}

	/**
	 * Client mode with control over number drawing. Java inserts the implicit super() call here,
	 * so construction matches the other constructors.
	 */
	public SO(EVEManager eveManager, boolean getNewSoNumber)
    {
        this.eveManager = eveManager;
        this.getNewSoNumber = getNewSoNumber;
        init();
    }

	/**
	 * Direct mode without a module: eveModule is null, so init skips drawing a number and skips
	 * the company lookup. loadSO uses this constructor and then calls setEveModule.
	 */
	public SO(DBManager dbManager)
    {
        super();
        this.dbManager = dbManager;
        init();
	}

    /**
     * Full direct mode: init draws the number from the database and reads the default company's
     * carrier.
     */
    public SO(DBManager dbManager, EVEModule eveModule, boolean getNewSoNumber)
    {
        super();
        this.dbManager = dbManager;
        this.eveModule = eveModule;
        this.getNewSoNumber = getNewSoNumber;
        init();
    }

    /**
     * Must be set before loadBillToAddress, loadShipToAddress, calcAssocPriceTotal or a
     * direct-mode save runs, since they all read from the module.
     */
    public void setEveModule(EVEModule eveModule) {
        this.eveModule = eveModule;
    }

    public void init()
    {
        // Order matters: clearData runs first and blanks the number, so the later steps can set a
        // fresh one. The header then gets fixed type, FOB point, status and location group values,
        // and both dates are set to now. On a constructor call customerRecord is still null, so
        // getDefaultPaymentTermsID falls back to the session or module default.
        super.init();
        clearData();
        setTypeID(SOTypeConst.STANDARD.getId());
        setFOBPointID(10);
        setDateCreated(new Date());
        setDateFirstShip(new Date());
        setStatus(10);
        setLocationGroupID(1);
        setTaxRateID(0);

        if (eveManager != null) {
            // setSalesmanID is overridden below and stores the user's name and initials, not the
            // ID.
            setSalesmanID(eveManager.getUserCredentials().getUserID());
            if (getNewSoNumber) {
                // When the number generator returns null, the number stays blank and orgSONumber
                // becomes null, which later makes save skip the Auto SO Number update.
                String soNumber = Util.getNextOrderNumber(eveManager, "Auto SO Number");
                if (soNumber != null)
                    setNum(soNumber);
                orgSONumber = soNumber;
            }
            initCarrier();
            setPaymentTermsID(getDefaultPaymentTermsID());
        } else if (dbManager != null && eveModule != null) {
            if (getNewSoNumber) {
                String soNumber = Util.getNextOrderNumber(dbManager, eveModule, "Auto SO Number", false);
                if (soNumber != null)
                    setNum(soNumber);
                orgSONumber = soNumber;
            }
            try {
                // Exceptions here are only printed. A failure before setPaymentTermsID leaves both
                // the carrier and the payment terms at their earlier values.
                CompanyRecord company = CompanyManager.getInstance(dbManager).getDefaultCompany();
                int carrierID = company.getDefaultCarrierID();
                setCarrierID(carrierID);

                // DefaultPaymentTermsID
                setPaymentTermsID(getDefaultPaymentTermsID());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds the bill-to Address from the flat bill-to columns after a direct-mode load. State
     * and country IDs are resolved through the RepositoryAccounts bean, so eveModule must be set.
     * Unlike clearData, it does not set the address type.
     */
    private void loadBillToAddress() {
        addressBillTo = FactoryAccounts.createAddress();
        addressBillTo.setAttn(getBillToName());
        addressBillTo.setStreet(getBillToAddress());
        addressBillTo.setCity(getBillToCity());
        addressBillTo.setZip(getBillToZip());
        RepositoryAccounts repo =  eveModule.getApplicationContext().getBean(RepositoryAccounts.class);
        addressBillTo.setState(repo.getState(getBillToStateID()));
        addressBillTo.setCountry(repo.getCountry(getBillToCountryID()));
    }
    /**
     * Same rebuild for the ship-to columns, which also restores the residential flag.
     */
    private void loadShipToAddress() {
        addressShipTo = FactoryAccounts.createAddress();
        addressShipTo.setAttn(getShipToName());
        addressShipTo.setStreet(getShipToAddress());
        addressShipTo.setCity(getShipToCity());
        addressShipTo.setZip(getShipToZip());
        RepositoryAccounts repo = eveModule.getApplicationContext().getBean(RepositoryAccounts.class);
        addressShipTo.setState(repo.getState(getShipToStateID()));
        addressShipTo.setCountry(repo.getCountry(getShipToCountryID()));
        addressShipTo.setResidential(getResidentialFlag());
    }


	private void initCarrier()
    {
		// Client-mode only: sends a blocking getInitData request and takes the default carrier
		// from the returned company record. Any failure, including a missing or wrongly typed
		// company object, is printed and leaves the carrier unchanged.
		EVEvent event = eveManager.createRequest("Sales Order", "getInitData" );
		event = eveManager.sendAndWait(event);
        try {
            CompanyRecord company = new CompanyRecord((RecordCore)event.getObject(KeyConst.COMPANY));
            int carrierID = company.getDefaultCarrierID();
            setCarrierID(carrierID);
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	public void clearData()
    {
        // Resets the line list, the deleted list and all three caches, and blanks the addresses,
        // customer name and number. setCustomerID(-1) goes through the override: in client mode it
        // ends in setCustomerID(-1, true), which stores 0, while in direct mode -1 is stored as it
        // is. customerRecord and newItemsAdded keep their values.
        soItems = new ArrayList<>();
		deletedSOItems = new ArrayList<>();
        soProducts = new HashMap<>();
        partTypes = new HashMap<>();
        productToPartHash = new HashMap<>();
        setCustomerID(-1);
        customerName = null;
        addressBillTo = FactoryAccounts.createAddress();
        addressBillTo.setType(AddressTypeConst.BILLING);
        // setBillTo and setShipTo copy the blank addresses into the flat columns, storing state
        // and country IDs as 0.
        setBillTo(addressBillTo);
        addressShipTo = FactoryAccounts.createAddress();
        addressShipTo.setType(AddressTypeConst.SHIPPING);
        setShipTo(addressShipTo);
    	setNum("");
	}

	public int getStatus()
    {
        return getStatusID();
    }

    public String getStatusString()
    {
        return SOStatusConst.getConstant(getStatusID());
    }

    public void setStatus(int status)
    {
        setStatusID(status);
    }

    public SOTypeConst getType()
    {
        return type;
    }

    public void setType(SOTypeConst type) {
        // setTypeID already derives the type from the ID; the passed constant is then stored
        // directly.
        setTypeID(type.getId());
        this.type = type;
    }

    public void setTypeID(int id)
    {
        // Override, so the cached type follows every type ID change, including the one init makes.
        super.setTypeID(id);
        type = SOTypeConst.getConstant(id);
    }

	public int addItem(int productID, Quantity qty)
    {
        // Adds a sale line by product ID. Client mode goes to the server overload. Direct mode
        // reads the product and its part; if the product lookup throws, product is left null and a
        // line with no product data is still added. Returns 0 when neither manager is set.
        if(eveManager != null)
            return addItem(eveManager, productID, qty);

		if(dbManager != null)
        {
            ProductRecord product = null;
            PartRecord part = null;

            try
            {
                ProductManager productManager = ProductManager.getInstance(dbManager);
                product = productManager.findByID(productID);

                PartManager partManager = PartManager.getInstance(dbManager);
                part = partManager.findByID(product.getPartID());
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

			return addItem(product, part, qty);
		}
		return 0;
	}

	public int addItem(EVEManager eveManager, int productID, Quantity qty)
    {
        EVEvent request = eveManager.createRequest("Product", "getProductDetails" );
		// The request carries the customer ID along with the product ID; the reply supplies the
		// product, the part and a pricing manager.
		request.add("customer ID", getCustomerID());
        request.add("ID", Integer.valueOf(productID));
        EVEvent response = eveManager.sendAndWait(request);

        // A null reply adds nothing and returns -1.
        if(response == null)
			return -1;
			
        ProductRecord product = new ProductRecord((RecordCore)response.getObject("Product"));
        PartRecord part = new PartRecord((RecordCore)response.getObject("Part"));
        PricingManager pricingManager = (PricingManager)response.getObject("pricing manager");
        int lineItem = addItem(product, part, pricingManager, SOItemTypeConst.SALE.getId(), qty);
        // The 5-argument overload already picks a best price. The price is then set again from the
        // pricing manager at the quantity and creation date, and the totals are recomputed for it.
        setItemPrice(lineItem, pricingManager.getPrice(qty, getDateCreated()));
        recalculate();
        super.setTotalTax(calcTotalTax());
		SOItemRecord soItem = getItem(lineItem);
        soItem.addPropertyChangeListener(this);
		return lineItem;
	}

    public int addItem() {
        // Adds a blank misc-sale line of quantity 1 with no product or pricing.
        return addItem(null, null, null, SOItemTypeConst.MISC_SALE.getId(), new Quantity(1));
    }

    public int addItem(ProductRecord product,
                       PartRecord part,
                       Quantity qty) {
        return addItem(product, part, null, SOItemTypeConst.SALE.getId(), qty);
    }

    public int addItem(ProductRecord product, PartRecord part) {
        return addItem(product, part, null, SOItemTypeConst.SALE.getId(), new Quantity(1));
    }

    // NOTE: part can be null when type == MISC_SALE or SUBTOTAL
    public int addItem(ProductRecord product,
                       PartRecord part,
                       PricingManager pricingManager,
                       int type,
                       Quantity qty)
    {
        // Central add path. The item comes from createSOItem, which sets its taxable flag, ship
        // date and class from the header; it is null when neither manager is set. When a pricing
        // manager is given, it is attached and the best price is chosen at the order's creation
        // date.
        SOItem soItem = createSOItem();
        soItem.setTypeID(type);
        if (pricingManager != null) {
            soItem.setPricingManager(pricingManager);
            soItem.updateToBestPrice(getDateCreated());
        }
        soItem.setStatus(SOItemStatusConst.ENTERED);

        soItem.setQtyToFulfill(qty);
        // When a product is given, part must be non-null, because its ID and type are cached here;
        // the NOTE above allows a null part only for lines without a product.
        if (product != null) {
            soItem.setData(product, part);
            partTypes.put(part.getID(), part.getTypeID());
            productToPartHash.put(product.getID(), part.getID());
            soProducts.put(product.getID(), product);
        }
        soItems.add(soItem);

        int lineNumber = soItems.size();
        soItem.setSOLineItem(lineNumber);
		recalculate();
        super.setTotalTax(calcTotalTax());

        // The listener is attached only after recalculate, so price writes made during this first
        // recalculation do not call back into propertyChange for this item.
        soItem.addPropertyChangeListener(this);
        
        return lineNumber;
    }
	
	
	public void addItem(SOItem soItem)
    {
		// prevent wrong quantity and UOM entry
		try {
			// The quantity must convert exactly into the each unit. On failure a modal error
			// dialog is shown and the method returns without adding, so callers can only notice
			// through getNumItems.
			UOMQuantity proposedQuantity = FBObjectFactory.createUOMQuantity(soItem.getQuantity(),soItem.getUOM());
	        UOMUtil.testQuantityWithUOM(proposedQuantity);
		} catch (FbiException e1) {
			JOptionPane.showMessageDialog(null, "Value must be able to convert correctly to each", "Invalid Quantity", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		// The item's own adjustments are refreshed before it joins the list and the order is
		// recalculated.
		soItem.updateAdjustments();

		soItem.setStatus(SOItemStatusConst.ENTERED);

		ProductRecord productRecord = soItem.getProductRecord();
		if (productRecord != null)
		{    
			// As in the 5-argument overload, a product record implies a part record here.
			PartRecord partRecord = soItem.getPartRecord();
			partTypes.put(partRecord.getID(), partRecord.getTypeID());
			productToPartHash.put(productRecord.getID(),partRecord.getID());
			soProducts.put(productRecord.getID(), productRecord);
		}
		soItems.add(soItem);   
		int lineNumber = soItems.size();
		soItem.setSOLineItem(lineNumber);
		// Negative temp IDs mark unsaved lines: the first gets -1, the next -2, and so on.
		soItem.setTempID(newItemsAdded * -1 );
		newItemsAdded++;

		recalculate();
		super.setTotalTax(calcTotalTax());
		
		soItem.addPropertyChangeListener(this);
	}
	
	/**
	 * moveLineItem - returns the new row number to be refreshed
	 *
	 * @param prevLineItemNum
	 * @param newLineItemNum
	 * @return int - new row number
	 */
	
	public int moveLineItem(int prevLineItemNum, int newLineItemNum)
	{
		// Both arguments are 1-based line numbers between 1 and the line count. A kit header moves
		// together with the contiguous child lines after it that link to its ID. A kit child on
		// its own is not moved: lineNumList stays empty, the remove and insert loops do nothing,
		// and only renumbering and recalculation run. For plain lines, moving 1 to 3 in A, B, C
		// gives B, C, A.
		if (prevLineItemNum <= 0 || prevLineItemNum > soItems.size())
			throw new IllegalArgumentException("prevLineItemNum is an invalid line number");
		if (newLineItemNum <= 0 || newLineItemNum > soItems.size())
			throw new IllegalArgumentException("newLineItemNum is an invalid line number");

        SOItem targetSOItem;
        ArrayList<SOItem> soItemList = new ArrayList<>();
        ArrayList<Integer> lineNumList = new ArrayList<>();
        boolean changedTarget = false;
        // The direction decides which way the target is pushed off a kit and how the insertion
        // point is corrected later.
        boolean moveDown = (newLineItemNum - prevLineItemNum) > 0;
        
		SOItem removeItem = soItems.get(prevLineItemNum -1);
		boolean isKit = false;
		if(removeItem.getTypeID() == SOItemTypeConst.KIT.getId())
		{
			// Children after the header are gathered while they link to the kit's best ID; i ends
			// on the first line that is not a child, or one past the end.
			int kitID = removeItem.getBestID();

			lineNumList.add(prevLineItemNum);
			int i;
			for (i = prevLineItemNum+1; i < soItems.size()+1; i++)
			{
				removeItem = soItems.get(i-1);
				if (removeItem.getKitParentLink() != kitID) break;              
				lineNumList.add(i);
			}
			if (moveDown && i > newLineItemNum && i <= soItems.size())
				newLineItemNum = i;
			isKit = true;
		}
		else if (removeItem.hasKitParentLink())
		{                   
			isKit = true;
		}
		else
		{
			lineNumList.add(prevLineItemNum);           
		}

		targetSOItem = soItems.get(newLineItemNum -1);
		int targetKitID;
		// Target kit ID: the target's own best ID for a kit header, its parent link otherwise.
		if (targetSOItem.getTypeID() == SOItemTypeConst.KIT.getId()) 
			targetKitID = targetSOItem.getBestID();
		else 
			targetKitID = targetSOItem.getKitParentLink();

		//Move line item to the best nearest location w/lineItem
		while (true) 
		{
			// Steps the target in the move direction while it still belongs to the target's kit,
			// so a line is not dropped into the middle of another kit. The walk stops at the first
			// or last line, or when the kit ID is 0.
			if (targetSOItem.getKitParentLink() != targetKitID && targetSOItem.getBestID() !=targetKitID) break;
			if (targetKitID == 0) break;
			if (newLineItemNum <= 1) break;
			if (newLineItemNum >= soItems.size()) break;
			if (moveDown)
			{
				newLineItemNum++;                   
				targetSOItem = soItems.get(newLineItemNum -1);
			}
			else
			{
				newLineItemNum--;                                   
				targetSOItem = soItems.get(newLineItemNum -1);
			}
			changedTarget = true;
		}

		if (changedTarget)
		{
			if (newLineItemNum < soItems.size() && moveDown && targetSOItem.getTypeID() == SOItemTypeConst.KIT.getId()) 
				newLineItemNum--;
			else if (!isKit && newLineItemNum < soItems.size() && moveDown) 
				newLineItemNum--;
			else if (newLineItemNum >= 1 && !moveDown)
			{
				if (newLineItemNum == 1)
				{
					SOItem firstSOItem = soItems.get(0);
					if (!firstSOItem.hasKitParentLink() && firstSOItem.getTypeID() != SOItemTypeConst.KIT.getId()) 
						newLineItemNum++;
				}
				else
					newLineItemNum++;
			}
		}

		// diff is the number of lines after the insertion point, adjusted by one or set to -1 in
		// these cases. The kit branches below use it to place a moved block counted back from the
		// end of the shortened list.
		int diff = soItems.size() - newLineItemNum;
		if  (!changedTarget && !targetSOItem.hasKitParentLink()) 
			diff--;
		else if (changedTarget && soItems.size() == newLineItemNum && targetSOItem.hasKitParentLink()) 
			diff = -1;
		else if (changedTarget && (targetSOItem.hasKitParentLink() || targetSOItem.getTypeID() == SOItemTypeConst.KIT.getId())) 
			diff--;
		Integer lineNum;
		SOItem soItem;

		// remove all line items to be moved
		for (int i=lineNumList.size()-1;i>=0;i--)
		{
			// Lines are removed from the highest number down so earlier indexes stay valid;
			// soItemList therefore holds the block in reverse, last child first.
			lineNum = lineNumList.get(i);
			soItem = soItems.remove(lineNum -1);
			soItemList.add(soItem);
		}
		// For a kit moving down, the insertion point is recomputed against the list that no longer
		// holds the block, using either diff or the block size.
		if (moveDown && isKit && newLineItemNum > soItems.size())             //Kit is at the End
		{
			newLineItemNum = soItems.size() - diff;
		}
		else if (moveDown && isKit && (newLineItemNum >= soItems.size() && newLineItemNum < soItems.size() + soItemList.size()) )             //Kit is at the Middle and next to each other
		{
			newLineItemNum = soItems.size() - diff;              
		}
		else if (moveDown && isKit && newLineItemNum == soItems.size() && newLineItemNum == soItems.size() + soItemList.size())             //Kit is at the End
		{
			newLineItemNum = (newLineItemNum - soItemList.size()) + 1;              
		}
		else if (moveDown && isKit)
		{
			newLineItemNum = (newLineItemNum - soItemList.size()) + 1;  
		}

		// add all line items to the new location
		for (SOItem removedItem : soItemList)
		{
			// Each reversed line is inserted at the same index, which restores the original order:
			// lines removed as k2, k1, K and inserted at one index read K, k1, k2.
			soItems.add(newLineItemNum -1, removedItem);
		} 
		// Renumbering first lets recalculate and the tax pass see the new order.
		refreshLineItems();
		recalculate();
		super.setTotalTax(calcTotalTax());
		int row =0;
		// The returned row counts only shown lines up to the new position, because hidden kit
		// children take line numbers but not rows. With every line shown, it equals the new line
		// number.
		for (int i=0; i<newLineItemNum; i++)
		{
			soItem = soItems.get(i);
			if (soItem.isShowItemFlag()) row++;
		}

		return row;
	}

	public int getNumItems()
    {
        // Counts every line, hidden kit children included; same as getSoItemCount.
        return soItems.size();
    }
	
	public void updateItems()
    {
        // Client-mode only: refreshes each line's taxable flag and then its price, with one
        // blocking pricing request per line. A tax-exempt order clears every flag. Otherwise lines
        // with a product take the product's flag, while tax lines and lines without a product keep
        // theirs.
        for(SOItem soItem : soItems)
        {
            if(taxExempt)
				soItem.setTaxableFlag(false);
			else if (soItem.getType() != (SOItemTypeConst.TAX))
			{
				if(soItem.getProductRecord() != null)
					soItem.setTaxableFlag(soItem.getProductRecord().isTaxableFlag());
			}

			// kit children whose parent product uses its own price are left unchanged
			if(soItem.hasKitParentLink())
			{
				// The continue skips only the pricing below, since the taxable flag was already
				// updated. getItemByID matches the parent on its best ID.
				SOItem parentItem = getItemByID(soItem.getKitParentLink());
				if(parentItem.getProductRecord() != null && parentItem.getProductRecord().isUsePriceFlag()) continue;
			}

			//level price
            EVEvent event = eveManager.createRequest("Pricing Rule", "getPricingList");
			event.add("product", soItem.getProductID());
			event.add("customer data", getCustomerID());
			event = eveManager.sendAndWait(event);

            PricingManager pricingManager = null;
			// An error or missing reply leaves the line's pricing manager and price as they were.
			if(event != null && event.getMessageType() != MesgConst.MESG_ERROR)
			{
                pricingManager = (PricingManager)event.getObject("pricing manager");
				soItem.setPricingManager(pricingManager);
			}

            if (pricingManager != null)
            {
                Money newItemPrice = pricingManager.getPrice(soItem.getQtyToFulfill(), getDateCreated());
                // Credit returns are kept negative: a looked-up price of 12.50 becomes -12.50.
                if (soItem.getTypeID() == SOItemTypeConst.CREDIT_RETURN.getId() && newItemPrice.isPositive())
                    newItemPrice = newItemPrice.negate();
                soItem.setUnitPrice(newItemPrice);
            }
		}
	}

    public boolean removeItem(int lineItem) throws SOItemException
    {
        // Wraps a single 1-based line number for removeItems.
        ArrayList<Integer> list = new ArrayList<>();
        list.add(lineItem);

        return removeItems(list);
    }


    // removes all items from an sales order.
    public boolean removeAllItems() throws SOItemException
    {
        // Passes every current line number, so a single line in a status removeItems rejects makes
        // the whole call throw.
        ArrayList<Integer> list = new ArrayList<>();
        for(SOItem soItem : soItems)
            list.add(soItem.getSOLineItem());

        return removeItems(list);
    }


	public boolean removeItems(List<Integer> lineItems) throws SOItemException
    {
        boolean success = false;

        // Sorts the caller's list in place, then removes from the highest line so lower line
        // numbers still point at the right items.
        Collections.sort(lineItems);

        // Remove from bottom up.

        for(int i = lineItems.size()-1; i >= 0; i--)
        {
            int lineItem = lineItems.get(i);
            SOItem soItem = soItems.get(lineItem - 1);
            // A line may be paired with an exchange line, given by its line number; the two are
            // removed together.
            int excLineItem = soItem.getExchangeSOLineItem();
            SOItem excSOItem = null;
			if(excLineItem > 0)
			{
                excSOItem = soItems.get(excLineItem -1);
			}
			
            // Status IDs are compared numerically, so any status whose ID is at most BUILT's
            // counts as removable; the exchange partner must be exactly ENTERED.
            if (soItem.getStatusID() <= SOItemStatusConst.BUILT.getId())
            {
                if (excSOItem != null)
                {
                    if(excSOItem.getStatus()!= SOItemStatusConst.ENTERED)
                        throw(new SOItemException("Cannot remove item ["+excSOItem.getSOLineItem()+"] because it is " + excSOItem.getStatus()));
        		}

				// Only lines already stored, with an ID above 0, are kept for deletion; new lines
				// are dropped.
				if(soItem.getID() > 0)
					deletedSOItems.add(soItem);
					
                if(excSOItem != null && excSOItem.getID() > 0)
					deletedSOItems.add(excSOItem);
						
				soItems.remove(lineItem -1);
				
                if(excSOItem != null)
                {
                    if(excLineItem > lineItem)
                        excLineItem--;

					soItems.remove(excLineItem -1);
				}
            } else
                throw(new SOItemException("Cannot remove item [" + soItem.getSOLineItem() + "] because it is " + soItem.getStatus()));
        }

		// Renumbers the remaining lines and shifts their exchange links; no recalculation happens
		// here.
		refreshLineItems();
        return(success);
    }

	public int getDisplayTypeID(int lineNum)
	{
        // Chooses how a line is shown in kit terms. Non-kit lines show fully. A kit header whose
        // first child is hidden, or a hidden child whose parent is shown, gives SHOW_HEADER; every
        // other case gives SHOW_ALL.
        SOItem soItem = soItems.get(lineNum -1);
		if(!soItem.hasKitParentLink() && (soItem.getTypeID() != SOItemTypeConst.KIT.getId()))
			return KitDisplayTypeConst.SHOW_ALL.getId();
		
        SOItem childSOItem = getFirstLinkedSOItem(soItem.getBestID());
        if((soItem.getTypeID() == SOItemTypeConst.KIT.getId()) &&
				childSOItem != null &&
				!childSOItem.isShowItemFlag())
		{
			return KitDisplayTypeConst.SHOW_HEADER.getId();
		}
		
        SOItem parentSOItem = getItemByID(soItem.getKitParentLink());
        if(soItem.getTypeID() != SOItemTypeConst.KIT.getId() &&
				!soItem.isShowItemFlag() &&
				parentSOItem != null &&
				parentSOItem.isShowItemFlag())
		{
			return KitDisplayTypeConst.SHOW_HEADER.getId();
		}
		
		return KitDisplayTypeConst.SHOW_ALL.getId();
	}

    private SOItem getFirstLinkedSOItem(int parentID)
    {
        // Scans in line order for the first line whose kit parent link equals parentID. The scan
        // stops early at any element that is not an SOItem, a null included, and then returns
        // null.
        SOItem soItem;
        for(Iterator iterator = soItems.iterator(); iterator.hasNext();)
        {
            soItem = null;
            Object element = iterator.next();
            if(element instanceof SOItem)
            {
                soItem = (SOItem)element;
                if(soItem.getKitParentLink() == parentID)
					return soItem;
            }
            else
            {
				break;
			}
        }
        return(null);
    }

    public ArrayList<SOItem> getLinkedSOItems(int parentID)
    {
        // Collects every line linked to parentID in line order, with the same early stop as
        // getFirstLinkedSOItem.
        ArrayList<SOItem> linkedSOItems = new ArrayList<>();

        SOItem soItem;
        for(Iterator iterator = soItems.iterator(); iterator.hasNext();)
        {
            soItem = null;
            Object element = iterator.next();
            if(element instanceof SOItem)
            {
                soItem = (SOItem)element;
                if(soItem.getKitParentLink() == parentID)
					linkedSOItems.add(soItem);
            }
            else
            {
				break;
			}
        }
        return(linkedSOItems);
    }

	public ProductRecord getProduct(int lineItem)
    {
        // Only the addItem overloads fill soProducts, so lines built by convertRecordsToSoItems
        // give null here.
        SOItem mySOItem = soItems.get(lineItem - 1);
        return(getProduct(mySOItem));
    }

    public int getItemPartType(int lineNum) {
        // Turns the product ID into a part ID and then into a part type. An unknown product gives
        // a null key, HashMap returns null for it, and the result is 0.
        Integer i = partTypes.get(productToPartHash.get(getItem(lineNum).getProductID()));
        if(i != null)
            return i;
        return 0;
    }

	public ProductRecord getProduct(SOItem soItem)
    {
        return soProducts.get(soItem.getProductID());
    }

	private void refreshLineItems()
    {
		// Makes each line number match its position again. Each exchange link moves by the same
		// amount as its own line: a line moved from 5 to 3 has its partner link changed from 7 to
		// 5. Links of 0 or less are left alone.
		for(int i = 0; i < soItems.size(); i++)
        {
            SOItem soItem = soItems.get(i);
            if(soItem != null)
            {
                int delta = i + 1 - soItem.getSOLineItem();
                soItem.setSOLineItem(i + 1);
                if(soItem.getExchangeSOLineItem() > 0)
                    soItem.setExchangeSOLineItem(soItem.getExchangeSOLineItem() + delta);
            }
        }
    }

	public SOItem getItem(int lineItem)
    {
        // Each access pushes this order's dbManager, which is null in client mode, into the item.
        // Line numbers outside 1 to the count throw IndexOutOfBoundsException.
        SOItem soItem = soItems.get(lineItem - 1);
        soItem.setDbManager(dbManager);
        return(soItem);
    }

    public SOItem getItemByID(int soItemID)
    {
        // Linear search on best ID, the same ID that kit parent links use; null when nothing
        // matches.
        SOItem soItem = null;
        for(SOItem currentSOItem : soItems)
        {
            if(currentSOItem.getBestID() == soItemID)
            {
                soItem = currentSOItem;
                break;
            }
        }
        return soItem;
    }

    public SOItem getItemByTempID(int tempID)
    {
        // Finds an unsaved line by the negative temp ID given by addItem(SOItem); null when
        // nothing matches.
        SOItem soItem = null;
        for(SOItem currentSOItem : soItems)
        {
            if(currentSOItem.getTempID() == tempID)
            {
                soItem = currentSOItem;
                break;
            }
        }
        return soItem;
    }

	public void setItemPrice(int lineItem, Money unitPrice)
    {
        // Goes through getItem, so the item also receives dbManager.
        getItem(lineItem).setUnitPrice(unitPrice);
    }

	public Quantity getItemQty(int lineItem)
    {
        return getItem(lineItem).getQtyToFulfill();
    }

	public Money getSubTotal()
    {
        // Recalculates the lines and rewrites the header tax as a side effect, then sums every
        // non-subtotal line, discount and tax lines included, and rounds once at the end. For
        // example, lines of 100.00, -10.00 and 7.20 give 97.20. Null entries are skipped.
        Money total = new Money(0);
        ArrayList<Money> moneyList = new ArrayList<>();
        recalculate();
        super.setTotalTax(calcTotalTax());

        for(SOItem item : soItems)
        {
            if (item != null && item.getType() != SOItemTypeConst.SUBTOTAL)
            {
                moneyList.add(item.getTotalPrice());
            }
        }

        return total.add(moneyList).round();
    }

    public Money calcTotalTax()
    {
        // Applies the header tax rate to every line through calcTax.
        return calcTax(soItems, new Quantity(getTaxRate()));
    }

    public Money calcTax(List soItemList, Quantity taxRate) {
        // Returns the taxable base of the given lines times taxRate, rounded once; only
        // allTaxableItemAmountsList feeds the result. Subtotal lines add nothing to it and reset
        // allTaxAndDiscounts. Taxable lines other than negative discounts count in full, tax lines
        // flagged taxable included, while non-taxable lines and unflagged tax lines count nothing.
        // With taxable 100.00, non-taxable 50.00 and a rate of 0.08, the result is 8.00.
        Money total = new Money(0);
        Money nonTaxableTotal = new Money(0);   // for subtotal
        ArrayList<Money> allTaxableItemAmountsList = new ArrayList<>();
        Money currentTaxes = Money.moneyZero;
        Money previousTaxes = Money.moneyZero;
        boolean allTaxAndDiscounts = true; // The first item to set this to false should do the "if" statement setting it.
        SOItem prevSOItem = null;

        for(int i=0; i<soItemList.size(); i++) {
            SOItem soItem = (SOItem)soItemList.get(i);
            if (soItem.getType() == SOItemTypeConst.SUBTOTAL) {
                int j=i+1;
                SOItem nextItem = null;
                if (j < soItemList.size()) {
                    nextItem = (SOItem)soItemList.get(j);
                }
                if (nextItem != null &&
                        nextItem.isTaxableFlag() &&
                        isDiscount(nextItem) &&
                        nextItem.getTotalPrice().lessThan(0)) {
                    if (allTaxAndDiscounts) {
                        nonTaxableTotal = nonTaxableTotal.add(previousTaxes);
                        previousTaxes = Money.moneyZero;
                    }
                    nonTaxableTotal = nonTaxableTotal.add(currentTaxes);
                } else {
                    previousTaxes = previousTaxes.add(currentTaxes);
                }
                currentTaxes = Money.moneyZero;
                allTaxAndDiscounts = true;
            } else if (soItem.isTaxableFlag()) {
                // A negative taxable discount reduces the base. Once the block has had a non-tax
                // line, a percentage discount after a taxable line or a tax line counts in full,
                // and one after a non-taxable line counts nothing. Any other discount is scaled by
                // the taxable share of the block above.
                if ((soItem.getType() == SOItemTypeConst.DISCOUNT_AMOUNT ||
                     soItem.getType() == SOItemTypeConst.DISCOUNT_PERCENTAGE) &&
                    soItem.getTotalPrice().lessThan(0)) {
                    // %Discount adjusts based on taxable items
                    // as if the tax chain had not started yet.
                    if (soItem.getType() == SOItemTypeConst.DISCOUNT_PERCENTAGE &&
                        !allTaxAndDiscounts &&
                        (prevSOItem.getTaxableFlag() ||
                         prevSOItem.getType() == SOItemTypeConst.TAX)) {
                        // allTaxAndDiscounts is tested before prevSOItem is read. It only turns
                        // false after a line has been processed, so prevSOItem is non-null by
                        // then.
                        allTaxableItemAmountsList.add(soItem.getTotalPrice());
                    } else if (soItem.getType() == SOItemTypeConst.DISCOUNT_PERCENTAGE &&
                            !allTaxAndDiscounts &&
                            !prevSOItem.getTaxableFlag() &&
                            prevSOItem.getType() != SOItemTypeConst.TAX) {
                        nonTaxableTotal = nonTaxableTotal.add(soItem.getTotalPrice());
                    } else {
                        // Proration example: taxable 80.00 and non-taxable 20.00 above give a
                        // ratio of 0.8, so a -10.00 discount adds -8.00 to the base. A block total
                        // of 0 keeps the ratio at 0, and the discount adds nothing.
                        Money taxableTotal = getTotalOfTaxableItemsInPrevBlock(soItemList, i, true);
                        Money nonTaxableBlockTotal =  getTotalOfTaxableItemsInPrevBlock(soItemList, i, false);
                        Money blockTotal = taxableTotal.add(nonTaxableBlockTotal);
                        double ratio = 0;
                        if (blockTotal.doubleValue() != 0) {
                            ratio = taxableTotal.divide(blockTotal);
                        }
                        Money taxableDiscount = soItem.getTotalPrice().multiply(ratio);
                        allTaxableItemAmountsList.add(taxableDiscount);
                    }
                } else {
                    // Positive taxable discounts also land here and count in full.
                    allTaxableItemAmountsList.add(soItem.getTotalPrice());
                    allTaxAndDiscounts = false;
                }
            } else if (soItem.getType() != SOItemTypeConst.TAX) {
                nonTaxableTotal = nonTaxableTotal.add(soItem.getTotalPrice());
                allTaxAndDiscounts = false;
            } else {
                currentTaxes = currentTaxes.add(soItem.getTotalPrice());
            }
            // prevSOItem skips subtotal lines, so the discount tests above look at the last line
            // that is not a subtotal.
            if (soItem.getType() != SOItemTypeConst.SUBTOTAL) {
                prevSOItem = soItem;
            }
        }

        total = total.add(allTaxableItemAmountsList).
                multiply(taxRate);

        return total.round();
    }

    private Money getTotalOfTaxableItemsInPrevBlock(List soItemList,
                                                    int i,
                                                    boolean taxableFlag) {
        // Sums the lines of the block above index i whose taxable flag equals taxableFlag. The
        // first loop steps up over subtotal lines directly above i; the second starts at the first
        // line that is not a subtotal and adds lines upward until the next subtotal. For taxable
        // 80, non-taxable 20, SUBTOTAL, then a discount at i = 3, it sums 80 for true and 20 for
        // false. If only subtotals lie above, it returns zero.
        Money total = Money.moneyZero;
        while(--i >= 0) {
            SOItem soItem = (SOItem)soItemList.get(i);
            if (soItem.getType() != SOItemTypeConst.SUBTOTAL) {
                break;
            }
        }
        for(i++;--i>=0;) {
            SOItem soItem = (SOItem)soItemList.get(i);
            if (soItem.getType() == SOItemTypeConst.SUBTOTAL) {
                break;
            }
            if (soItem.isTaxableFlag() == taxableFlag) {
                total = total.add(soItem.getTotalPrice());
            }
        }
        return total;
    }

	public Money getTotalPrice()
    {
        // getSubTotal runs first because it refreshes the header tax, so getTotalTax below reads
        // the current value.
        Money total = getSubTotal();
        total = total.add(getTotalTax());
        return total;
    }

    public List<SOItem> getSoItems(boolean getAllItems)
    {
        // true returns the live list; false returns a new list of shown lines only, leaving hidden
        // kit children out.
        if(getAllItems)
            return getSoItems();
        else
        {
            List<SOItem> itemList = new ArrayList<>();
            for(SOItem soItem : getSoItems())
            {
                if(soItem.isShowItemFlag())
                    itemList.add(soItem);
            }
            return itemList;
        }
    }

    public SO save(boolean issue, MemoBase memoPanel, ArrayList<CustomFieldDTO> customFields, boolean pickByOrderOnly) throws Exception {
        // Stores the order and returns the SO to use from then on, which may be a different
        // object. Client mode sends the whole order to updateIssueSO or updateSO with memos,
        // custom fields and the pick flag. Direct mode calls SOModule.updateSO and saves memos and
        // custom fields against the returned order's ID. Both then move the Auto SO Number
        // property on when the number was changed from the one init drew.
        SO so = this;
        if(eveManager != null)  {
            String destination;
            if (issue)
                destination = "updateIssueSO";
            else
                destination = "updateSO";
            EVEvent event = eveManager.createRequest("Sales Order", destination);
            save(event);

            try {
                setUsername(eveManager.getUserCredentials().getUsername());
                if(memoPanel != null) {
                    memoPanel.store(event);
                }
                if (customFields != null) {
                    event.addObject("customFields", customFields);
                }
                // The pick flag is sent only when it is true.
                if(pickByOrderOnly)
                   event.add("pickByOrderOnly", pickByOrderOnly);

                EVEvent response = eveManager.sendAndWait(event);
                // A null reply keeps this object as the result. A reply that is not MESG_RESPONSE
                // throws with the message from getErrorMessage; otherwise the returned SO, given
                // this channel, becomes the result.
                if(response != null) {
                    if (response.getMessageType() != MesgConst.MESG_RESPONSE) {
                        String message = getErrorMessage(response);
                        throw new Exception(message);
                    } else {
                        so = (SO)response.getObject("new so");
                        so.setEveManager(eveManager);
                    }
                }
                // Only numbers that contain a digit group move the property, which is set to
                // incrementStr of the number used, so the next drawn number follows it.
                if (getOrgSONumber()!=null && !getNum().equals(getOrgSONumber())) {
                    if (com.peldatec.util.Util.hasDigitGroup(getNum())) {
                        event = eveManager.createRequest("Property", "setProperty");
                        event.add("key", "Auto SO Number");
                        String soNumber = com.peldatec.util.Util.incrementStr(getNum());
                        event.add("value", soNumber);
                        response = eveManager.sendAndWait(event);
                        if(response.getMessageType() != MesgConst.MESG_RESPONSE) {
                            String message = getErrorMessage(response);
                            throw new Exception(message);
                        }
                    }
                }
            }
            catch(Exception e) {
                // Every failure in this block, including the ones thrown above, is rethrown as a
                // plain Exception with the same message and the original exception as cause.
                throw new Exception(e.getMessage(), e);
            }
        } else {
            SOModule soModule = eveModule.getInstance(SOModule.class);
            if (!super.isConnected())
                super.connect(eveModule.getDBManager());
            // Both calls pass true as the third argument; only the issue flag differs.
            if (issue)
                so = soModule.updateSO(so, true, true, pickByOrderOnly);
            else
                so = soModule.updateSO(so, false, true, pickByOrderOnly);
            // Memos and custom fields use the ID of the order returned by updateSO rather than
            // this object's ID.
            if (memoPanel != null) {
                EveMemoModule eveMemoModule = eveModule.getInstance(EveMemoModule.class);
                eveMemoModule.updateMemos(memoPanel.getMemos(), memoPanel.getDeleteMemos(),
                                 SORecord.RECORD_TYPE, so.getID());
            }

            if (customFields != null) {
                CustomFieldModule customFieldModule = eveModule.
                        getInstance(CustomFieldModule.class);
                customFieldModule.saveCustomFields(customFields, so.getID());
            }

            commit();
            // Unlike the client branch, this makes no digit-group check, and an empty or null
            // increment deletes the property instead of saving it.
            if (getOrgSONumber()!=null && !getNum().equals(getOrgSONumber())) {
                SysPropertiesManager syspropertiesManager = SysPropertiesManager.getInstance(eveModule.getDBManager());
                SysPropertiesRecord property = syspropertiesManager.findByKey(
                        "Auto SO Number");
                if (property == null) {
                    property = syspropertiesManager.getNewRecord();
                    property.setSYSKey("Auto SO Number");
                }
                String soNumber = com.peldatec.util.Util.incrementStr(getNum());
                if (soNumber == null || soNumber.length() == 0)
                    eveModule.delete(property);
                else {
                    property.setSYSValue(soNumber);
                    eveModule.save(property);
                }
                eveModule.commit();
                // The new value is also published as a JVM system property under the same key.
                System.setProperty("Auto SO Number", soNumber);
            }
        }
        return(so);
    }

    public SO unissue() throws Exception {
        // Client mode returns the SO sent back by the server, with this channel attached, or this
        // object when the reply is null. Direct mode asks SOModule to unissue by ID and returns
        // this object as it was, without reloading it.
        SO so = this;
        if(eveManager != null)  {
            EVEvent event = eveManager.createRequest("Sales Order", "unissueSO");
            event.add("soID", getID());

            try {
                EVEvent response = eveManager.sendAndWait(event);
                if(response != null) {
                    if (response.getMessageType() != MesgConst.MESG_RESPONSE) {
                        String message = getErrorMessage(response);
                        throw new Exception(message);
                    } else {
                        so = (SO)response.getObject("new so");
                        so.setEveManager(eveManager);
                    }
                }
            }
            catch(Exception e) {
                throw new Exception(e.getMessage(), e);
            }
        } else {
            SOModule soModule = eveModule.getInstance(SOModule.class);
            soModule.unissueSO(getID());
        }
        return(so);
    }

    private static String getErrorMessage(EVEvent event) {
        // Error code 11 gets a fixed duplicate-number message; every other code is worded by
        // ErrorHandler.
        String message;
        switch (event.getInt("errorCode")) {
        case 11:
            message = "The specified order number already exists.";
            break;
        default:
            message = ErrorHandler.getErrorMessage(event);
        }
        return message;
    }

    public void save(EVEvent event)
    {
		// Attaches this order under the new so key, the same key the server replies use. A null
		// event is ignored, and a failure is only printed.
		if(event == null)
			return;
        try
        {
            event.addObject("new so", this);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

	public static SO loadSO(int soID, String soNumber, Object manager, EVEModule eveModule)
    {
        // Loads an order by number when soNumber is non-null, otherwise by ID. An EVEManager asks
        // the server for getSODetails; a DBManager builds a new SO from records, and eveModule is
        // then needed for the items and addresses. Any exception is only printed, and so is
        // returned as it stands: null if no SO was created yet, possibly partly loaded otherwise.
        // A manager of any other type gives null.
        SO so = null;
        try
        {
			if(manager != null)
            {
                if(manager instanceof EVEManager) {

                    EVEManager eveManager = (EVEManager)manager;
                    EVEvent event = eveManager.createRequest("Sales Order", "getSODetails");
                    if(soNumber != null)
                        event.add("num", soNumber);
                    else
                        event.add("soID", soID);
                    
                    EVEvent response = eveManager.sendAndWait(event);
                    so = (SO)response.getObject("new so");
                    so.setEveManager(eveManager);
                }

                else if(manager instanceof DBManager) {

                    DBManager dbManager = (DBManager)manager;
                    // This constructor leaves eveModule null, so init draws no number and reads no
                    // company; the module is set right after.
                    so = new SO(dbManager);
                    so.setEveModule(eveModule);

                    SOManager soManager = SOManager.getInstance(dbManager);
                    SOItemManager soItemManager = SOItemManager.getInstance(dbManager);
                    CustomerManager customerManager = CustomerManager.getInstance(dbManager);

                    SORecord soRecord;
                    if(soNumber != null)
                        soRecord = soManager.findByNum(soNumber);
                    else
                        soRecord = soManager.findByID(soID);

                    ArrayList<SOItemRecord> soItems = soItemManager.
						findAllBySOID(soRecord.getID());

                    so.load(soRecord.getCore(), null);
                    so.convertRecordsToSoItems(soItems);

                    // The customer supplies the name and the tax-exempt flag. The deleted list is
                    // then emptied, and both addresses are rebuilt from the loaded columns.
                    CustomerRecord customerRecord = customerManager.findByID(so.getCustomerID());
                    so.setCustomerName(customerRecord.getName());
                    so.setTaxExempt(customerRecord.isTaxExempt());
					so.clearDeletedItems();
                    so.loadBillToAddress();
                    so.loadShipToAddress();
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return(so);
    }

	public void clearDeletedItems()
    {
		deletedSOItems.clear();
	}

	/**
	 * Client mode only. Statuses 20 and 25 are passed to voidSO, and 60 and 70 return
	 * ERROR_SO_FULFILLED. Any other status asks the server to delete the order.
	 * ERROR_SO_INPROGRESS also shows an error dialog, using the server's message when there is
	 * one.
	 */
	public int deleteSO()
    {
        int errorCode = ERROR_NONE;
        String msg = "";
		switch (getStatus())
        {
            case 20:
            case 25:
                errorCode = voidSO();
                break;

            case 60:
            case 70:
                errorCode = ERROR_SO_FULFILLED;
                break;

            default:
                // Only the status is copied back from the SO the server returns. If the order
                // cannot be attached to the request, ERROR_SO_INPROGRESS is returned at once, with
                // no dialog.
                EVEvent event = eveManager.createRequest("Sales Order", "deleteSO");
                try {
                    event.addObject("new so", this);
                }
                catch(Exception e) {
                    return ERROR_SO_INPROGRESS;
                }
                event = eveManager.sendAndWait(event);
				if (event.getMessageType() == MesgConst.MESG_ERROR)
                {
                    errorCode = ERROR_SO_INPROGRESS;
                    msg = event.getString("errorMessage");
                }
                else {
                    SO so = (SO)event.getObject("new so");
                    setStatusID(so.getStatusID());
                }
                break;
        }
        // When voidSO returned ERROR_SO_INPROGRESS, msg is still empty, so the generic dialog
        // naming the current status is shown.
        if (errorCode == ERROR_SO_INPROGRESS)
        {
            if (msg != null && !msg.isEmpty()) {
                JOptionPane.showMessageDialog(UtilGui.getParentFrame(),
                        msg,
                        "Delete SO",
                        JOptionPane.ERROR_MESSAGE);
            } else {
                JOptionPane.showMessageDialog(UtilGui.getParentFrame(),
                        "SO [" + getNum() + "] can not be Deleted because the SO is " + SOStatusConst.getConstant(getStatus()) +
                                ".  \nThe associated shipments, pick tickets, work orders and/or any other tasks related to this SO must be voided first.",
                        "Delete SO",
                        JOptionPane.ERROR_MESSAGE);
            }
        }
        return errorCode;
	}

	public boolean canCloseShortSO()
    {
		// True only for order status 25 when every line is in one of the listed statuses; a
		// picking line also needs MO items. An order with no lines passes.
		if (getStatus() != 25)
            return false;

        for (SOItem soItem : soItems)
        {
            switch(soItem.getStatus())
            {
                case ENTERED:
                case FULFILLED:
                case PARTIAL:
                case AWAITING_BUILD:
                case BUILT:
                    break;
                case PICKING:
                    if(soItem.getMoItems() == null || soItem.getMoItems().isEmpty() )
                        return false;
                    break;
				default:
					return false;
			}
        }
		return true;
	}

	/**
	 * Client mode only. Status 10 gives ERROR_SO_ENTERED, and 60, 70 and 80 give
	 * ERROR_SO_FULFILLED, without any request. Status 20 voids, and 25 closes short when
	 * canCloseShortSO allows it. Any other status returns ERROR_NONE without contacting the
	 * server.
	 */
	public int voidSO()
    {
        int errorCode = ERROR_NONE;

        switch (getStatus())
        {
            case 10:
                errorCode = ERROR_SO_ENTERED;
                break;

            case 20:
            {
                EVEvent event = eveManager.createRequest("Sales Order", "voidSO");
                try {
                    event.addObject("new so", this);
                }
                catch(Exception e) {
                    return ERROR_SO_INPROGRESS;
                }
                // On success only the status is copied back from the returned SO.
                event = eveManager.sendAndWait(event);
				if (event.getMessageType() == MesgConst.MESG_ERROR)
                {
                    errorCode = ERROR_SO_INPROGRESS;
                }
                else
                {
                    SO so = (SO)event.getObject("new so");
                    setStatusID(so.getStatusID());
                }
                break;
            }

            case 60:
            case 70:
            case 80:
                errorCode = ERROR_SO_FULFILLED;
                break;

            case 25:
				// Without canCloseShortSO, status 25 returns ERROR_SO_INPROGRESS and no request is
				// sent.
				if(canCloseShortSO())
				{
                    EVEvent event = eveManager.createRequest("Sales Order", "closeShort");
                    try {
                        event.addObject("new so", this);
                    }
                    catch(Exception e) {
                        return ERROR_SO_INPROGRESS;
                    }
					event = eveManager.sendAndWait(event);
					if (event.getMessageType() == MesgConst.MESG_ERROR)
						errorCode = ERROR_SO_INPROGRESS;
					else
					{
						SO so = (SO)event.getObject("new so");
						setStatusID(so.getStatusID());
					}
				}
				else
					errorCode = ERROR_SO_INPROGRESS;
                break;
        }
        return(errorCode);
    }

	public int getSoItemCount()
    {
        // Same count as getNumItems.
        return soItems.size();
    }

    public Address getBillTo()
    {
        return(addressBillTo);
    }

    public void setBillTo(Address addressBillTo)
    {
        // Keeps the Address object and the flat bill-to columns in step; a missing state or
        // country is stored as ID 0. The address itself must not be null.
        this.addressBillTo = addressBillTo;
        setBillToName(addressBillTo.getAttn());
        setBillToAddress(addressBillTo.getStreet());
        setBillToCity(addressBillTo.getCity());
        if (addressBillTo.getState()!=null)
            setBillToStateID(addressBillTo.getState().getId());
        else
            setBillToStateID(0);
        setBillToZip(addressBillTo.getZip());
        if (addressBillTo.getCountry()!=null)
            setBillToCountryID(addressBillTo.getCountry().getId());
        else
            setBillToCountryID(0);
    }

    public Address getShipTo()
    {
        return(addressShipTo);
    }

    public void setShipTo(Address addressShipTo)
    {
        // Same for ship-to, including the residential flag.
        this.addressShipTo = addressShipTo;
        setShipToName(addressShipTo.getAttn());
        setShipToAddress(addressShipTo.getStreet());
        setShipToCity(addressShipTo.getCity());
        if (addressShipTo.getState() != null)
            setShipToStateID(addressShipTo.getState().getId());
        else
            setShipToStateID(0);
        setShipToZip(addressShipTo.getZip());
        if (addressShipTo.getCountry() != null)
            setShipToCountryID(addressShipTo.getCountry().getId());
	else
	    setShipToCountryID(0);
        setResidentialFlag(addressShipTo.isResidential());
    }


    public String getRevisionString()
    {
        // Gives the last-modified date followed by Rev: and the revision number.
        return com.peldatec.util.Util.format(getDateLastModified()) + " Rev: " + getRevisionNum();
    }

	public List<SOItem> getDeletedSOItems()
    {
        // Returns the live list, not a copy.
        return deletedSOItems;
    }

	public List<QuickListItemRecord> getQuickListItem(int index)
    {
        // index is a 1-based line number. Only a SALE line produces a record, carrying its
        // quantity, product and customer part number; other lines give an empty list.
        List<QuickListItemRecord> rv = new ArrayList<>();

		SOItem soitem = getItem(index);

		if (SOItemTypeConst.SALE == soitem.getType())
		{
			QuickListItemRecord qli = new QuickListItemRecord();
			qli.setQuantity(getItemQty(index));
			qli.setProductID(soitem.getProductID());
			qli.setCustomerPartNum(soitem.getCustomerPartNum());
			rv.add(qli);
		}
		return rv;

	}

	public List<QLInsertItemsRow> possibleQuickListItems(int selectedLineItem)
    {
        Boolean bFalse = Boolean.FALSE;
        Boolean bTrue = Boolean.TRUE;
        // One row per SALE line, keyed by line number. Only the selected line is pre-checked, so a
        // selectedLineItem that matches no sale line checks none.
        List<QLInsertItemsRow> rv = new ArrayList<>();
        int lineNum;
        for (SOItem soItem : soItems)
        {
            if (SOItemTypeConst.SALE != soItem.getType())
                continue;
            lineNum = soItem.getSOLineItem();
            QLInsertItemsRow row = new QLInsertItemsRow();
            row.setItemQuantity(soItem.getQtyToFulfill());
            row.setProductID(soItem.getProductID());
            row.setCustPartNumber(soItem.getCustomerPartNum());
            row.setItemDescription(soItem.getDescription());
            if (selectedLineItem == lineNum)
                row.setIncludeItem(bTrue);
            else
                row.setIncludeItem(bFalse);
            row.setPartNumber(soItem.getProductNum());
            row.setRowID(lineNum);
            rv.add(row);
        }
        return rv;
    }

	public void recalculate()
    {
		// Recomputes, top to bottom, the lines whose prices derive from others. subtotal is the
		// running sum of the current block and subtotals is a stack of block totals not yet used
		// up. The flags record whether the block so far holds only discounts, only applied taxes,
		// or only those two. A subtotal line closes a block and resets this state, and other lines
		// add their total to the block. Plain lines and tax lines with a zero percentage keep
		// their prices, and each derived line reads only lines above it, which this forward pass
		// has already settled.
		Money subtotal = Money.moneyZero;
		boolean allDiscounts = true; // The first item to set this to false should do the "if" statement setting it.
        boolean allTaxRates = true;
        boolean allTaxAndDiscounts = true;
        boolean hasBeenASubtotalBefore = false;
        SOItem soItem = null;
        ArrayList<Money> subtotals = new ArrayList<>();
        Money continuousDiscountAmount = Money.moneyZero;
		for(int i=0; i<soItems.size(); i++) {
            SOItem prevSOItem = soItem;
			soItem = soItems.get(i);
            {
                if (soItem == null) {
                    // logger is transient, so it can be null after deserialization.
                    if (logger == null)
                        logger = Logger.getLogger(getClass().getName());
                    logger.severe("soItem was NULL.  We never expected this.  Fix it.");
                }
            }

            if(soItem.getTypeID() == SOItemTypeConst.SUBTOTAL.getId()) {
                // Two subtotals in a row make a grand total. The running subtotal is still 0 right
                // after a subtotal, so the second one gets the sum of every pending block total,
                // and the stack is emptied.
                if (isSubtotal(prevSOItem)) {
                    for (Money pending : subtotals) {
                        subtotal = subtotal.add(pending);
                    }
                    soItem.setTotalPrice(subtotal);
                    subtotals = new ArrayList<>();
                } else if ((allDiscounts || allTaxRates || allTaxAndDiscounts) && subtotals.size() > 0) {
                    Money prevSubtotalAmount = subtotals.remove(subtotals.size()-1);
                    subtotal = subtotal.add(prevSubtotalAmount);
                    soItem.setTotalPrice(subtotal);
                } else {
                    // After an earlier subtotal, discounts that opened this block are taken back
                    // out and left pending. For example, SUBTOTAL, a -10.00 amount discount, a
                    // 50.00 sale, SUBTOTAL shows 50.00 and pushes -10.00 onto the stack.
                    if (hasBeenASubtotalBefore)
                    {
                        subtotal = subtotal.subtract(continuousDiscountAmount);
                        subtotals.add(continuousDiscountAmount);
                    }
                    soItem.setTotalPrice(subtotal);
                }
                // Each subtotal's own value is pushed for later subtotals, discounts and taxes to
                // use, and the block state is reset.
                subtotals.add(soItem.getTotalPrice());
                subtotal = new Money(0);
                allDiscounts = true;
                allTaxRates = true;
                allTaxAndDiscounts = true;
                continuousDiscountAmount = Money.moneyZero;
                hasBeenASubtotalBefore = true;
            }
            else
            {
                // Percentage discount: with no line above, it is 0. In a block of only discounts
                // after a subtotal, it uses the newest pending block total; otherwise it uses the
                // nearest line above that is not a percentage discount or an applied tax. The
                // amount is negated and rounded, so a base of 250.00 with 0.10 gives -25.00.
                if (soItem.getTypeID() == SOItemTypeConst.DISCOUNT_PERCENTAGE.getId()){
                    // Need to have the previous item by the time the discount
                    // is applied.
                    if(prevSOItem != null)
                    {
                        Money discount;
                        if (allDiscounts && subtotals.size() > 0) {
                            Money prevSubtotalAmount = subtotals.get(subtotals.size() - 1);
                            discount = prevSubtotalAmount.multiply(soItem.getAdjustPercentage());
                        }
                        else
                        {
                            SOItem currentSOItem = null;
                            for (int j = i - 1; j >= 0; j--) {
                                currentSOItem = soItems.get(j);
                                int currentSOItemType = currentSOItem.getTypeID();
                                if (currentSOItemType == SOItemTypeConst.DISCOUNT_PERCENTAGE.getId() ||
                                        (currentSOItemType == SOItemTypeConst.TAX.getId() &&
                                         !currentSOItem.getAdjustPercentage().isZero()))
                                    currentSOItem = null;
                                else
                                    break;
                            }
                            if (currentSOItem != null)
                                discount = currentSOItem.getTotalPrice().multiply(soItem.getAdjustPercentage());
                            else
                                discount = Money.moneyZero;
                        }
                        discount = discount.negate();
                        discount = discount.round();
                        soItem.setUnitPrice(discount);
                        soItem.setTotalPrice(discount);
                    } else {
                        soItem.setUnitPrice(Money.moneyZero);
                        soItem.setTotalPrice(Money.moneyZero);
                    }
                } else if (soItem.getTypeID() == SOItemTypeConst.ASSOC_PRICE.getId()) {
                    // Associated-price lines are priced by calcAssocPriceTotal from the product
                    // lines above them.
                    Money assocPrice = calcAssocPriceTotal(i);
                    soItem.setUnitPrice(assocPrice);
                    soItem.setTotalPrice(assocPrice);
                } else if (soItem.getTypeID() == SOItemTypeConst.
                        TAX.getId() &&
                        !soItem.getAdjustPercentage().isZero()) {
                    // Need to have the previous item by the time the tax
                    // is applied.
                    // If %discount uses the total taxes as its base
                    // then don't allow tax unless the previous item is either
                    // taxable or tax.
                    if (prevSOItem != null &&
                        (prevSOItem.isTaxableFlag() ||
                         prevSOItem.getTypeID() == SOItemTypeConst.TAX.getId() ||
                         isSubtotal(prevSOItem)) &&
                        (!(prevSOItem.getTypeID() == SOItemTypeConst.
                        DISCOUNT_AMOUNT.getId() ||
                        prevSOItem.getTypeID() == SOItemTypeConst.
                        DISCOUNT_PERCENTAGE.getId()) ||
                        allDiscounts)) {
                        // Inside this branch the line above exists and is taxable, a tax or a
                        // subtotal, and it is a discount only when the block so far holds only
                        // discounts; otherwise the tax is 0. Directly below a subtotal, the amount
                        // comes from calcTax.
                        if (isSubtotal(prevSOItem)) {
                            SOItem prevPrevSOItem = null;
                            if (i > 1) {
                                prevPrevSOItem = soItems.get(i - 2);
                            }
                            // allTaxAndDiscounts was just reset by the subtotal above, so this
                            // test reduces to the line two up being a subtotal, tax or discount;
                            // then the base is every line above. Otherwise the base is the block
                            // above the subtotal. When the subtotal is the first line, neither
                            // branch runs and this line keeps its earlier price.
                            if (i > 1 && (isSubtotal(prevPrevSOItem) ||
                                          (allTaxAndDiscounts &&
                                           (prevPrevSOItem.getTypeID() == SOItemTypeConst.TAX.getId() || isDiscount(prevPrevSOItem))))) {
                                List<SOItem> soItemList = new ArrayList<>();
                                for (int k = 0; k < i; k++) {
                                    SOItem targetItem = soItems.get(k);
                                    soItemList.add(targetItem);
                                }
                                Money taxLineAmount = calcTax(soItemList, soItem.getAdjustPercentage());
                                soItem.setUnitPrice(taxLineAmount);
                                soItem.setTotalPrice(taxLineAmount);
                            } else if (i > 1) {
                                List<SOItem> soItemList = new ArrayList<>();
                                for (int j = i - 2; j >= 0; j--) {
                                    SOItem targetItem = soItems.get(j);
                                    if (isSubtotal(targetItem))
                                        break;
                                    // Inserting at 0 builds the list front to back, so calcTax
                                    // sees the lines in order.
                                    soItemList.add(0, targetItem);
                                }
                                Money taxLineAmount = calcTax(soItemList, soItem.getAdjustPercentage());
                                soItem.setUnitPrice(taxLineAmount);
                                soItem.setTotalPrice(taxLineAmount);
                            }
                        } else if (allDiscounts) {
										/* This is a section to allow multiple discounts to apply tax correctly.  We need to check discounts, and tax within subtotals
										* The conditional statements are listed in order of what item we're looking backwards for if there is a subtotal directly above the current line item,
										* or current line item is a discount
														*/
                            boolean foundFirstSubtotal = false;
                            // Here the line above is a taxable discount and the block holds only
                            // discounts. The base runs up through the first subtotal above and
                            // stops at the next one; if that subtotal sits directly below another
                            // subtotal, every line in the order is used instead.
                            List<SOItem> soItemList = new ArrayList<>();
                            for (int j = i - 1; j >= 0; j--) {
                                SOItem targetItem = soItems.get(j);
                                if (isSubtotal(targetItem) && !foundFirstSubtotal) {
                                    if (j > 0 && isSubtotal(soItems.get(j - 1))) {
                                        soItemList = soItems;
                                        break;
                                    } else {
                                        soItemList.add(0, targetItem);
                                        foundFirstSubtotal = true;
                                    }
                                } else if (isSubtotal(targetItem)) {
                                    break;
                                } else {
                                    soItemList.add(0, targetItem);
                                }
                            }

                            Money taxLineAmount = calcTax(soItemList, soItem.getAdjustPercentage());
                            soItem.setUnitPrice(taxLineAmount);
                            soItem.setTotalPrice(taxLineAmount);
                        } else
                            if (prevSOItem.getTypeID() == SOItemTypeConst.TAX.getId() ||
                                    prevSOItem.getTypeID() == SOItemTypeConst.SUBTOTAL.getId()) {
                            // Below a fixed-amount tax (zero percentage), this line taxes that
                            // amount only when the first line above it, skipping taxes and
                            // discounts, is taxable. Otherwise, or when there is no such line, it
                            // is 0.
                            if (prevSOItem.getAdjustPercentage().isZero()) {
                                soItem.setUnitPrice(Money.moneyZero);
                                soItem.setTotalPrice(Money.moneyZero);

                                boolean resetPrice = true;
                                boolean foundItem = false;
                                for (int j = i - 2; j >= 0; j--) {
                                    SOItem targetItem = soItems.get(j);
                                    if (targetItem.getTypeID() == SOItemTypeConst.TAX.getId() ||
                                            targetItem.getTypeID() == SOItemTypeConst.DISCOUNT_AMOUNT.getId() ||
                                            targetItem.getTypeID() == SOItemTypeConst.DISCOUNT_PERCENTAGE.getId()) {
                                        continue;
                                    } else if (targetItem.isTaxableFlag() && !foundItem) {
                                        Money taxAmount = prevSOItem.getTotalPrice().multiply(soItem.getAdjustPercentage());
                                        soItem.setUnitPrice(taxAmount);
                                        soItem.setTotalPrice(taxAmount);
                                        foundItem = true;
                                        resetPrice = false;
                                        break;
                                    } else if ((targetItem.isTaxableFlag() ||
                                                foundItem) &&
                                               !isSubtotal(targetItem)) {
                                        resetPrice = false;
                                        break;
                                    } else {
                                        resetPrice = true;
                                        break;
                                    }
                                }
                                if (resetPrice) {
                                    soItem.setUnitPrice(Money.moneyZero);
                                    soItem.setTotalPrice(Money.moneyZero);
                                }
                            } else {
                                // Taxes always apply to the total taxable amounts in their block unless followed by another tax.
                                SOItem targetItem = null;
                                // Below an applied tax, stacked taxes share one base: the scan
                                // skips the applied taxes above and uses the first other line,
                                // which must be taxable or a fixed-amount tax and not a subtotal
                                // or discount. With a taxable 100.00, a 0.05 tax gives 5.00 and a
                                // 0.02 tax after it gives 2.00, not 2.10.
                                for (int j = i - 2; j >= 0; j--) {
                                    targetItem = soItems.get(j);
                                    if (targetItem.getTypeID() != SOItemTypeConst.TAX.getId() ||
                                            targetItem.getAdjustPercentage().isZero()) {
                                        break;
                                    }
                                }
                                if (targetItem != null &&
                                        (targetItem.isTaxableFlag() ||
                                                targetItem.getTypeID() == SOItemTypeConst.TAX.getId()) &&
                                        targetItem.getTypeID() != SOItemTypeConst.SUBTOTAL.getId() &&
                                        targetItem.getTypeID() != SOItemTypeConst.DISCOUNT_AMOUNT.getId() &&
                                        targetItem.getTypeID() != SOItemTypeConst.DISCOUNT_PERCENTAGE.getId()) {
                                    Money taxAmount = targetItem.getTotalPrice().multiply(soItem.getAdjustPercentage());
                                    soItem.setUnitPrice(taxAmount);
                                    soItem.setTotalPrice(taxAmount);
                                } else {
                                    soItem.setUnitPrice(Money.moneyZero);
                                    soItem.setTotalPrice(Money.moneyZero);
                                }
                            }
                        } else {
                            // Below a plain taxable line, the tax is that single line's total
                            // times the rate: 100.00 at 0.05 gives 5.00.
                            Money taxAmount = prevSOItem.getTotalPrice().multiply(soItem.getAdjustPercentage());
                            soItem.setUnitPrice(taxAmount);
                            soItem.setTotalPrice(taxAmount);
                        }
                    } else {
                        soItem.setUnitPrice(Money.moneyZero);
                        soItem.setTotalPrice(Money.moneyZero);
                    }
                }
                // Every line that is not a subtotal adds to the block total, and then the flags
                // are narrowed.
                subtotal = subtotal.add(soItem.getTotalPrice());

                // Discounts at the start of a block build up in continuousDiscountAmount until the
                // first line that is not a discount.
                if (!isDiscount(soItem)) {
                    allDiscounts = false;
                } else if (allDiscounts) {
                    continuousDiscountAmount = continuousDiscountAmount.add(soItem.getTotalPrice());
                }
                // allTaxRates stays true only through applied tax lines.
                if (soItem == null || soItem.getTypeID() !=
						  (SOItemTypeConst.TAX.getId()) ||
                    soItem.getAdjustPercentage().isZero()) {
                    allTaxRates = false;
                }
                if (soItem == null ||
						  !((soItem.getTypeID() ==
							 (SOItemTypeConst.TAX.getId()) ||
							isDiscount(soItem))) ||
                    (soItem.getTypeID() ==
                     (SOItemTypeConst.TAX.getId()) &&
                     soItem.getAdjustPercentage().isZero())
						  ) { // <-- because a tax that isn't actually applied sets it to 0
                    allTaxAndDiscounts = false;
                }
            }
		}
    }

    private Money calcAssocPriceTotal(int soItemIndex) {
        // Prices the associated-price line at list index soItemIndex from the product lines above
        // it, back to the previous associated-price line with the same description; such lines
        // with another description are passed over. Each product line contributes its product ID,
        // this line's description, the product UOM, the line UOM and the quantity. Index 0 has
        // nothing above it and gives zero.
        Money subtotal = new Money(0);
        if (soItemIndex <= 0)
            return subtotal;

        SOItem soItemAssocPrice = soItems.get(soItemIndex);
        String assocPriceTypeName = soItemAssocPrice.getDescription();
        ArrayList<Object[]> soItemsWithAssocPrice = new ArrayList<>();

        for (int i = soItemIndex - 1; i >= 0; i--) {
            SOItem soItem = soItems.get(i);
            if (soItem.getTypeID() == SOItemTypeConst.ASSOC_PRICE.getId()) {
                if (soItem.getDescription().equals(assocPriceTypeName))
                    break;
            } else {
                ProductRecord productRecord = soItem.getProductRecord();
                if (productRecord != null) {
                    Object[] productInfo = new Object[5];
                    productInfo[0] = productRecord.getID();
                    productInfo[1] = soItemAssocPrice.getDescription();
                    productInfo[2] = productRecord.getUOMID();
                    productInfo[3] = soItem.getUOMID();
                    productInfo[4] = soItem.getQtyToFulfill();
                    soItemsWithAssocPrice.add(productInfo);
                }
            }
        }

        // Client mode asks the server. A missing reply, an error reply or ExceptionMainFree gives
        // zero, and so does a reply without assocPrice.
        if (eveManager != null) {
            try {
                EVEvent request = eveManager.createRequest("Pricing Rule", "getAssocPriceByList");
                request.addObject("assocPriceList", soItemsWithAssocPrice);
                EVEvent response = eveManager.sendAndWait(request);
                if (response != null && response.getMessageType() == MesgConst.MESG_RESPONSE) {
                    if (response.contains("assocPrice"))
                        subtotal = response.getMoney("assocPrice");
                    return subtotal;
                } else
                    return Money.moneyZero;
            }
            catch(ExceptionMainFree e) {
                return Money.moneyZero;
            }
        } else if (dbManager != null && eveModule != null) {
            // Direct mode asks PricingModule, and any exception gives zero. With neither manager
            // set, the result is zero.
            PricingModule priceModule = eveModule.getInstance(PricingModule.class);
            try {
                subtotal = priceModule.getAssocPriceByList(soItemsWithAssocPrice);
                return subtotal;
            } catch (Exception e) {
                return Money.moneyZero;
            }
        }

        return Money.moneyZero;
    }

    private boolean isDiscount(SOItem soItem) {
        // Null-safe; counts both amount and percentage discounts, whatever their sign.
        return (soItem != null &&
                (soItem.getTypeID() ==
				 SOItemTypeConst.DISCOUNT_PERCENTAGE.getId() ||
                soItem.getTypeID() ==
                SOItemTypeConst.DISCOUNT_AMOUNT.getId()));
    }

    private boolean isSubtotal(SOItem soItem) {
        // Null-safe, so the missing prevSOItem on the first line simply counts as not a subtotal.
        return (soItem != null &&
                soItem.getTypeID() == SOItemTypeConst.SUBTOTAL.getId());
    }

    /**
     * Re-entry guard for propertyChange: recalculate writes unit prices, which can come back as
     * unitPrice events. Because it is static, it is shared by every SO in the JVM, so while one
     * order recalculates, unitPrice events for all other orders are ignored.
     */
    public static boolean handlingUnitPricePropertyChange = false;

	public void propertyChange(PropertyChangeEvent evt) {
		// Only unitPrice changes trigger the recalculation and header tax update; other properties
		// are ignored.
		if (evt.getPropertyName().equals("unitPrice")) {
            if (handlingUnitPricePropertyChange) {
                return;
            }
            handlingUnitPricePropertyChange = true;
            recalculate();
            super.setTotalTax(calcTotalTax());
            handlingUnitPricePropertyChange = false;
        }
    }

    public void setCustomerID(int customerID) {
        // Client mode does the full customer lookup and also reprices the lines. Direct mode
        // stores the ID only, so clearData's -1 stays -1 there.
        if(eveManager != null)
        {
            setCustomerID(customerID, true );
        }
        else
            super.setCustomerID(customerID);
    }

    /**
     * Get the customer record.
     */
    public CustomerRecord getCustomerRecord()
    {
        // Client mode fetches the record once and caches it, even for an ID of 0 or less; an
        // exception reply leaves it null, so a later call tries again. Direct mode returns only
        // what a setCustomerID overload set, so it is null after loadSO.
        if(customerRecord == null &&
           eveManager != null)
        {
            EVEvent event = eveManager.createRequest("Customer", "getCustomerDetails");
            event.add("customer ID", getCustomerID());
            EVEvent response = eveManager.sendAndWait(event);
            if (!response.isMessageException())
                customerRecord = new CustomerRecord((RecordCore)response.getObject("customer") );
        }
        return customerRecord;
    }

    public void setCustomerName(String customerName)
    {
        this.customerName = customerName;
    }

    public String getCustomerName()
    {
        return customerName;
    }

	public void setCustomerID(int customerID, boolean updateLineItems )
    {
        // An ID of 0 or less is stored as 0 and nothing else changes: the cached record, the
        // addresses and the tax rate keep their values.
        if( customerID <= 0 )
        {
            super.setCustomerID(0);
            return;
        }

        EVEvent event = eveManager.createRequest("Customer", "getCustomerDetails");
        event.add("customer ID", customerID);
        EVEvent response = eveManager.sendAndWait(event);
        customerRecord = new CustomerRecord((RecordCore)response.getObject("customer") );
        // Addresses come back encoded; when the entry is absent, the empty list given as default
        // is used.
        ArrayList<Address> customerAddressList = (ArrayList<Address>) response.getDecodedInfo(KeyConst.ADDRESS, new ArrayList<Address>());
        setCustomerID(customerRecord, updateLineItems, customerAddressList);
    }
    
    public void setCustomerID(CustomerRecord customerRecord, boolean updateLineItems, ArrayList<Address> customerAddressList )
    {
        try
		{
			// The steps run in order and any exception is only printed, so a failure part way
			// keeps the ID and whatever was set before it.
			super.setCustomerID(customerRecord.getID());
			this.customerRecord = customerRecord;
	        // The customer's carrier wins when it is positive; otherwise initCarrier, which uses
	        // eveManager, asks for the company default.
	        if(customerRecord.getDefaultCarrierID() > 0)
	        	setCarrierID(customerRecord.getDefaultCarrierID());
	        else
	        	initCarrier();

            Address defaultBillAddress = LogicAddress.getDefaultAddressesByType(customerAddressList, AddressTypeConst.BILLING, AddressTypeConst.MAIN_OFFICE);
            Address defaultShipAddress = LogicAddress.getDefaultAddressesByType(customerAddressList, AddressTypeConst.SHIPPING, AddressTypeConst.MAIN_OFFICE);

            // Round-tripping through XML gives the order its own Address objects, separate from
            // the customer's list entries. They are assigned to the fields directly, not through
            // setBillTo and setShipTo, so the flat bill-to and ship-to columns are not rewritten
            // here.
            Address billAddress = FactoryAccounts.createAddress(defaultBillAddress.toXML());
            Address shipAddress = FactoryAccounts.createAddress(defaultShipAddress.toXML());

            customerName = customerRecord.getName();
            addressBillTo = billAddress;
            addressShipTo = shipAddress;

			setTaxExempt(customerRecord.isTaxExempt());
			// Boolean.getBoolean reads a JVM system property. A rate is applied when the customer
			// is not exempt and that property is true, or whenever the
			// PROPERTY_CHANGE_TAX_EXEMPT_TAX property is true. A customer rate of 0 falls back to
			// getDefaultTaxRateID.
			boolean trackingSalesTax = Boolean.getBoolean("Acct TrackingSalesTax");
			if ((!isTaxExempt() && trackingSalesTax) || Boolean.valueOf(System.getProperty(SOModule.PROPERTY_CHANGE_TAX_EXEMPT_TAX, "false")))
			{
                if (customerRecord.getTaxRateID()==0)
                    setTaxRateID(getDefaultTaxRateID());
                else
				    setTaxRateID(customerRecord.getTaxRateID());
            }
            else
                setTaxRateID(0);

            if(updateLineItems)
            {
                // updateItems sends one pricing request per line.
                updateItems();
            }
		} catch (Exception e)
		{
			e.printStackTrace();
		}
        
	}

    /**
     * Gets the default sales tax ID.
     */
    public int getDefaultTaxRateID()
    {
        // Looks only at the first entry of the client's tax rate list: returns its ID when it is
        // flagged as default, else 0.
        TaxRateListItem taxRateListItem = (TaxRateListItem)eveManager.getLists().getFullList(LogicTaxRate.SOURCE_ITEM_LIST).get(0);
        int defaultTaxRate;
        if (taxRateListItem.isDefaultTaxRate())
        	defaultTaxRate = taxRateListItem.getID();
        else
            defaultTaxRate = 0;
        return defaultTaxRate;
    }
    
    public void setTaxExempt(boolean taxExempt)
    {
        // Only the flag changes; existing lines keep their taxable flags until updateItems runs.
        this.taxExempt = taxExempt;
    }

    public boolean isTaxExempt()
    {
        return taxExempt;
    }

    public SOItem createSOItem()
    {
        // Builds a line bound to this order in the current mode, taking its taxable flag,
        // scheduled date and class from the header. Direct-mode lines also get this order's ID.
        // Returns null when neither manager is set.
        SOItem soItem;
        if(eveManager != null)
            soItem = new SOItem(eveManager, this);
        else if(dbManager != null)
        {
            soItem = new SOItem(dbManager, eveModule, this);
            soItem.setSOID(getID());
        }
        else
            return null;

        soItem.setTaxableFlag(!taxExempt);
        soItem.setDateScheduledFulfillment(getDateFirstShip());
        soItem.setQbClassID(getQbClassID());
        return soItem;
    }

    public int getDefaultShipTermsID()
    {
        // Prepaid-billed unless the customer has a positive default.
        int retval = ShippingTermsConst.PREPAID_BILLED.getId();
        if (customerRecord != null && customerRecord.getDefaultShipTermsID() > 0)
            retval = customerRecord.getDefaultShipTermsID();
        return retval;
    }

    public int getDefaultPaymentTermsID()
    {
        // Falls back from the customer's positive default to the session default, then to
        // TermsModule, which needs eveModule. A SQLException there is printed, and 1 is kept.
        int retval = 1;
        if (customerRecord != null && customerRecord.getDefaultPaymentTermsID() > 0)
            retval = customerRecord.getDefaultPaymentTermsID();
        else if (eveManager != null)
        {
           retval = com.peldatec.fb.util.Util.getDefaultPaymentTermsID(eveManager);
        }
        else
        {
            TermsModule termsModule = eveModule.getInstance(TermsModule.class);
            try {
                retval = TermsModule.getDefaultPaymentTermsID(termsModule.getTermsItemList());
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return retval;
    }

    // Converts the "toXML" SOItemRecord->SOItem conversion ArrayList into the
    // object list.
    
    private void convertRecordsToSoItems(List<SOItemRecord> items)
    {
    	// Direct mode only. At the end it replaces soItems in one step with lines built from the
    	// records, in their given order; listeners and the product caches are not set here. If the
    	// object manager cannot be created, soItems is left as it was. An exception for one line
    	// is printed, and that line is kept as filled so far.
    	if (dbManager == null)
    		return;

    	ObjectManager om;
		try {
			om = SapiFactory.createSapiCreator(eveModule).createObjectManager();
		} catch (SapiException e) {
			e.printStackTrace();
			return;
		}
		
        SOItem soItem;
    	PartManager partManager = PartManager.getInstance(dbManager);
    	ProductManager productManager = ProductManager.getInstance(dbManager);
        ObjectToObjectManager objectToObjectManager = ObjectToObjectManager.getInstance(dbManager);
		MOItemManager moItemManager = MOItemManager.getInstance(dbManager);
		TaxRateManager taxRateManager = TaxRateManager.getInstance(dbManager);
        // Tax codes are read only when the PROPERTY_QB_VERSION system property names QBType.AU;
        // the default is QBType.US.
        boolean isAu = QBType.getConstant(System.getProperty(AccountingModule.PROPERTY_QB_VERSION, QBType.US.getName())) == QBType.AU;
        
        List<SOItem> newList = new ArrayList<>();
        for(SOItemRecord item: items) {
            // eveManager is null in this mode, so the lines start without a client channel.
            soItem = new SOItem(eveManager, item.getCore());
            soItem.setSO(this);
            newList.add(soItem);

            try {
                if (isAu)
                {
                    TaxRateRecord taxRateRecord = taxRateManager.findByID(soItem.getTaxID());
                    soItem.setTaxCode(taxRateRecord.getCode());
                }
                // Get the relevant MO item records.
                ArrayList<MOItemRecord> moItemRecords = moItemManager.findAllBySOItemID(item.getID());
                ArrayList<MOItem> moItems = new ArrayList<>();
                for (MOItemRecord moItemRecord : moItemRecords) {
                    MOItem moItem = om.getMOItem(moItemRecord, true);
                    moItems.add(moItem);
                }
                soItem.setMoItems(moItems);
                // Set BTO flag
                if (!moItems.isEmpty() && moItems.get(0).getBom() != null) {
                    soItem.setBTO(moItems.get(0).getBom().getAutoCreateType() == BOMAutoCreateTypeConst.BUILD_TO_ORDER);
                }

                ProductRecord productRecord = productManager.findByID(soItem.getProductID());
                soItem.setProductRecord(productRecord);

                // A product with no part (part ID 0 or less) leaves the part record null.
                if(productRecord.getPartID() > 0)
                    soItem.setPartRecord(partManager.findByID(productRecord.getPartID()));
                else
                    soItem.setPartRecord(null);

                // Need to set this so the getKitParentLink() and object
                // to object link are added to the soItem parameter.
                ArrayList<ObjectToObjectRecord> kitLinks =
                        objectToObjectManager.findByRecord1AndType(
                                SOItemRecord.RECORD_TYPE,
                                soItem.getID(),
                                30);
                // Only the first kit link record of that type is used as the parent link.
                if(kitLinks.size() > 0)
                    soItem.setKitParentLinkRecord(kitLinks.get(0));

                boolean showDiffInListPrice = Boolean.getBoolean(SOModule.PROPERTY_SHOW_DIFF_PRICE_AFTER_SAVE);
                // A pricing manager is loaded only when this system property is true, at one
                // lookup per line.
                if(showDiffInListPrice)
                {
                    PricingModule pricingModule = eveModule.getInstance(PricingModule.class);
                    PricingManager pm = pricingModule.getPricingManager(soItem.getProductID(), getCustomerID());
                    soItem.setPricingManager(pm);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        soItems = newList;
    }

    public List<SOItem> getSoItems()
    {
        // Creates the list lazily and returns the live list, so changes made through it skip
        // renumbering and recalculation.
        if(soItems == null)
            soItems = new ArrayList<>();
        return soItems;
    }

    public void setSoItems(ArrayList<SOItem> soItems)
    {
        // Replaces the list as given; line numbers, listeners and caches are left to the caller.
        this.soItems = soItems;
    }

    public EVEManager getEveManager()
    {
        return eveManager;
    }

    public void setEveManager(EVEManager eveManager)
    {
        // Also passes the manager to every current line; save, unissue and loadSO use it on SOs
        // taken from server replies.
        this.eveManager = eveManager;

        for(SOItem soItem: soItems)
            soItem.setEveManager(eveManager);
    }

    public String getOrgSONumber()
    {
        // Null when init drew no number.
        return orgSONumber;
    }

    public void setSalesman( SysUserRecord sysUserRecord )
    {
        // Copies the user's name and initials; the user ID is not stored here.
        super.setSalesman(sysUserRecord.getUserName());
        super.setSalesmanInitials(sysUserRecord.getInitials());
    }
    
    public void setSalesmanID( int userID )
    {

        // Client-mode only. Like setSalesman, it stores the user's name and initials, not the ID;
        // an error reply prints its message and leaves both unchanged.
        EVEvent event = eveManager.createRequest("User", "getUserDetails");
        event.add("User ID", userID);
        EVEvent response = eveManager.sendAndWait(event);

        if (response.getMessageType()==MesgConst.MESG_RESPONSE) {
            SysUserRecord sysUserRecord = new SysUserRecord((RecordCore)response.getObject("User"));
            super.setSalesman(sysUserRecord.getUserName());
            super.setSalesmanInitials(sysUserRecord.getInitials());
        } else {
            String msg = ErrorHandler.getErrorMessage(response);
            System.out.println("ERROR: " + msg);
        }
    }
    
    public void setQbClassID(int id)
    {
    	// IDs of 0 or less become 1: both 0 and -5 are stored as 1.
    	if (id<=0) id = 1;
    	super.setQbClassID(id);
    }

    public void setTaxRate(float taxRate) {
        super.setTaxRate(taxRate);
        // Recomputes the header tax at the new rate: a rate of 0.08 over a taxable base of 100.00
        // stores 8.00.
        super.setTotalTax(calcTotalTax());
    }

    public void setTaxRateID(int taxRateID) {
        // An unchanged ID returns early, so the rate is not refreshed. Direct mode stores the ID
        // alone and leaves the name and rate as they are. Client mode fetches the tax rate: a
        // reply that is not MESG_RESPONSE leaves everything unchanged, and otherwise the ID, name
        // and rate are set and setTaxRate recomputes the header tax.
        if (taxRateID == super.getTaxRateID()) {
            return;
        }
        if (eveManager == null) {
            super.setTaxRateID(taxRateID);
            return;
        }
        EVEvent event = eveManager.createRequest("Tax Rate", "getTaxRateDetails");
        event.add(KeyConst.RecordID, taxRateID);
        event = eveManager.sendAndWait(event);
        if (event.getMessageType() != MesgConst.MESG_RESPONSE)
            return;
        super.setTaxRateID(taxRateID);
        TaxRate taxRate = (TaxRate)event.getObject("taxRate");
        setTaxRateName(taxRate.getName());
        setTaxRate(taxRate.getRate());
    }


    public List getSharedPaymentInfo() {
        // Client-mode only. Searches payments by exact order number with the record count set to
        // Integer.MAX_VALUE; an error reply gives an empty list.
        EVEvent event = eveManager.createRequest("Payment Viewer", "transactionSearch");
        event.add(KeyConst.SO_NUM, getNum());
        event.add(KeyConst.SO_EXACT, true);
        // set the count high to make sure all results are shown.
        event.add(KeyConst.RECORD_COUNT, Integer.valueOf(Integer.MAX_VALUE));
        EVEvent response = eveManager.sendAndWait(event);
        if (response.getMessageType() != MesgConst.MESG_RESPONSE)
            return(new ArrayList());
        return (ArrayList<PaymentSearch>)response.getList(KeyConst.SEARCH_RESULTS, PaymentSearch.class);
    }


    public OptionMessage getPaymentInfo(String prefixString, String postfixString) {
        // Builds tab-separated text that lists each payment, then the payment total, order total
        // and balance. For example, an order total of 500.00 with payments of 200.00 and 100.00
        // shows a balance of 200.00. getTotalPrice recalculates the order each of the two times it
        // is called, and the second size argument grows by one per payment.
        List list = getSharedPaymentInfo();
        Money total = new Money(0);
        StringBuilder msg = new StringBuilder();
        msg.append(prefixString).append("\n\n");
        msg.append("Payment information for Sales Order #: ").append(getNum());
        msg.append("\n\nDate\tType\t\tAmount\n");

        for (Object payment : list) {
            PaymentSearch row = (PaymentSearch) payment;
            Money amount = row.getAmount();
            total = total.add(amount);
            msg.append(com.peldatec.util.Util.format(row.getDate())).append("\t");
            msg.append(row.getType().getName()).append("\t\t");
            msg.append(amount.toString()).append("\n");
        }
        msg.append("\tPayment Total:\t\t").append(total.toString());
        msg.append("\n\tSales Order Total:\t").append(getTotalPrice().toString());
        Money balance = getTotalPrice().subtract(total);
        msg.append("\n\tBalance:\t\t").append(balance.toString()).append("\n\n");
        msg.append(postfixString);
        return new OptionMessage(msg.toString(), 35, list.size() + 12);
    }

    public Money getPaymentTotal() {
        // Sums the amounts from the same payment search.
        List list = getSharedPaymentInfo();
        Money total = new Money(0);

        for (Object payment : list) {
            PaymentSearch row = (PaymentSearch) payment;
            total = total.add(row.getAmount());
        }
        return total;
    }

    public Quantity getTotalWeight() throws FBException {
        // Sums weight times quantity over lines that have a product, skipping credit returns. The
        // first such line's weight UOM becomes the result's UOM, and every other product weight is
        // converted into it; a weight that cannot be converted throws FBException naming both
        // units. With no such lines, the total is zero in UOM 1.
        Quantity total = Quantity.quantityZero;
        int firstUOMID = -1;

        for(SOItem soItem: soItems){

            if (soItem.getTypeID() == SOItemTypeConst.CREDIT_RETURN.getId())
                continue;
            else if (soItem.getProductRecord() == null)
                continue;

            if (firstUOMID == -1)
                firstUOMID = soItem.getProductRecord().getWeightUOMID();
            Quantity weight = soItem.getProductRecord().getWeight();
            Quantity wtQty = soItem.getQtyToFulfill();
            if (soItem.getProductRecord().getWeightUOMID() != firstUOMID) {
                if (eveManager != null)
                    weight = UOMUtil.convertQty(eveManager, weight, soItem.getProductRecord().getWeightUOMID(), firstUOMID, true);
                else
                    weight = UOMModule.convertQty(weight, soItem.getProductRecord().getWeightUOMID(), firstUOMID);
                // Throw an exception on no conversion.
                if (weight == null) {
                    String fromUOMName = "";
                    String toUOMName = "";
                    if (eveManager != null) {
                        fromUOMName = UOMUtil.getUOMNames(eveManager, soItem.getProductRecord().getWeightUOMID());
                        toUOMName = UOMUtil.getUOMNames(eveManager, firstUOMID);
                    } else {
                        UOMManager uomManager = UOMManager.getInstance(dbManager);
                        try {
                            UOMRecord uomRecord = uomManager.findByID(soItem.getProductRecord().getWeightUOMID());
                            fromUOMName = uomRecord.getName();
                            uomRecord = uomManager.findByID(firstUOMID);
                            toUOMName = uomRecord.getName();
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                    throw new FBException("No conversion rule from '" + fromUOMName + "' into '" + toUOMName + "'");
                }
            }
            // Qty UOM must be the product UOM.
            if (soItem.getUOMID() != soItem.getProductRecord().getUOMID()) {
                // The line quantity is converted into the product's UOM so it matches the product
                // weight. If that conversion fails, the unconverted quantity is used instead of
                // throwing.
                if (eveManager != null)
                    wtQty = UOMUtil.convertQty(eveManager, wtQty, soItem.getUOMID(), soItem.getProductRecord().getUOMID());
                else
                    wtQty = UOMModule.convertQty(wtQty, soItem.getUOMID(), soItem.getProductRecord().getUOMID());
                // Don't throw an exception on no qty conversion.
                if (wtQty == null)
                    wtQty = soItem.getQtyToFulfill();
            }
            // For example, a weight of 2 in the first unit with a quantity of 3 adds 6.
            weight = weight.multiply(wtQty);
            total = total.add(weight);
        }

        if (firstUOMID == -1)
            firstUOMID = 1;
        total.setUOMID(firstUOMID);
        return total;
    }

    public boolean isItemsIssueable() {
        // True as soon as one line is something other than a subtotal, discount or tax; an order
        // with no lines, or with only such lines, gives false.
        for (Iterator iter = soItems.iterator(); iter.hasNext();) {
            SOItem soItem = (SOItem) iter.next();
            switch (soItem.getType()) {
                case SUBTOTAL:
                case DISCOUNT_AMOUNT:
                case DISCOUNT_PERCENTAGE:
                case TAX:
                        break;
                default:
                    return true;
            }
        }
        return false;
    }
}
