package com.peldatec.eve.modules;
import com.peldatec.common.data.so.SO;
import com.peldatec.common.data.soitem.SOItem;
import com.peldatec.common.tables.carrier.CarrierManager;
import com.peldatec.common.tables.company.CompanyManager;
import com.peldatec.common.tables.customer.CustomerManager;
import com.peldatec.common.tables.locationgroup.LocationGroupManager;
import com.peldatec.common.tables.moitem.MOItemManager;
import com.peldatec.common.tables.objecttoobject.ObjectToObjectManager;
import com.peldatec.common.tables.part.PartManager;
import com.peldatec.common.tables.paymentterms.PaymentTermsManager;
import com.peldatec.common.tables.pick.PickManager;
import com.peldatec.common.tables.pickitem.PickItemManager;
import com.peldatec.common.tables.po.POManager;
import com.peldatec.common.tables.poitem.POItemManager;
import com.peldatec.common.tables.postransaction.POSTransactionManager;
import com.peldatec.common.tables.postso.PostSOManager;
import com.peldatec.common.tables.postso.PostSORecord;
import com.peldatec.common.tables.postsoitem.PostSOItemManager;
import com.peldatec.common.tables.postsoitem.PostSOItemRecord;
import com.peldatec.common.tables.product.ProductManager;
import com.peldatec.common.tables.qbclass.QBClassManager;
import com.peldatec.common.tables.quicklist.QuickListManager;
import com.peldatec.common.tables.quicklistitem.QuickListItemManager;
import com.peldatec.common.tables.register.RegisterManager;
import com.peldatec.common.tables.register.RegisterRecord;
import com.peldatec.common.tables.shipcarton.ShipCartonManager;
import com.peldatec.common.tables.shipcarton.ShipCartonRecord;
import com.peldatec.common.tables.shipterms.ShipTermsManager;
import com.peldatec.common.tables.so.SOManager;
import com.peldatec.common.tables.so.SORecord;
import com.peldatec.common.tables.soitem.SOItemManager;
import com.peldatec.common.tables.soitem.SOItemRecord;
import com.peldatec.common.tables.soitemtomoitem.SOItemToMOItemManager;
import com.peldatec.common.tables.sysuser.SysUserManager;
import com.peldatec.common.tables.taxrate.TaxRateManager;
import com.peldatec.common.tables.vendor.VendorManager;
import com.peldatec.common.tables.vendorparts.VendorPartsManager;
import com.peldatec.common.tables.wo.WOManager;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.MessageBroadcaster;
import com.peldatec.fb.util.FBException;
import com.peldatec.security.Encryptor;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.dortevia.sdk.constants.SOItemStatusConst;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.sdk.constants.SOModuleConsts;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.logging.Logger;

public class SOModule extends EVEModule implements SOModuleConsts {

	private Logger logger = Logger.getLogger(getClass().getName());
	public static String[] ACCESS_KEY_LIST_POS = {"SalesPoint-Discount", "SalesPoint-Edit Unit and Total Price",
			"SalesPoint-Pricing Rules", "SalesPoint-Miscellaneous Item", "SalesPoint-Access", "SalesPoint-Options"};
	private Encryptor encryptor = null;
	private CarrierManager carrierManager = null;
	private CompanyManager companyManager = null;
	private CustomerManager customerManager = null;
	private LocationGroupManager locationGroupManager = null;
	private MOItemManager moItemManager = null;
	private ObjectToObjectManager objectToObjectManager = null;
	private PartManager partManager = null;
	private PaymentTermsManager paymentTermsManager = null;
	private PickManager pickManager = null;
	private PickItemManager pickItemManager = null;
	private ProductManager productManager = null;
	private POItemManager poItemManager = null;
	private POManager poManager = null;
	private POSTransactionManager posManager = null;
	private PostSOManager postSOManager = null;
	private PostSOItemManager postSOItemManager = null;
	private QBClassManager qbClassManager = null;
	private QuickListManager qlManager = null;
	private QuickListItemManager qlItemManager = null;
	private SOItemManager soItemManager = null;
	private SOItemToMOItemManager soItemToMOItemManager = null;
	private SOManager soManager = null;
	private ShipCartonManager shipCartonManager = null;
	private ShipTermsManager shipTermsManager = null;
	private SysUserManager sysUserManager = null;
	private TaxRateManager taxRateManager = null;
	private VendorManager vendorManager = null;
	private VendorPartsManager vendorPartsManager = null;
	private WOManager woManager = null;
	private CustomFieldModule customFieldModule;
	private CustomerModule customerModule;
	private EveMemoModule eveMemoModule;
	private InventoryModule inventoryModule;
	private PickModule pickModule;
	private POModule poModule;
	private ReceivingModule receivingModule;
	private ShipModule shipModule;
	private MOModule moModule;
	private WOModule woModule;
	private BOMModule bomModule;

	RegisterManager registerManager = null;

	/**
	 * Any failure in a dependency check returns 1, so an error is reported the same way as one
	 * dependency found.
	 */
	public int checkCustomerDepenencies(EVEvent event) {
		int customerID = event.getInt("customer ID");
		try {
			return checkCustomerDepenencies(customerID);
		} catch (Exception e) {
			return 1;
		}
	}

	public int checkProductDepenencies(EVEvent eveEvent) {
		int productID = eveEvent.getInt("ID");
		try {
			return checkProductDepenencies(productID);
		} catch (Exception e) {
			return 1;
		}
	}

	public int checkDiscountDepenencies(EVEvent event) {
		int id = event.getInt("keyDiscountID");
		try {
			return checkDiscountDepenencies(id);
		} catch (Exception e) {
			return 1;
		}
	}

	public int productDeleting(EVEvent event) {
		int productID = event.getInt("ID");
		try {
			return productDeleting(productID);
		} catch (Exception e) {
			// Unlike the other checks, a failure here is logged before 1 is returned.
			logger.severe(e.getMessage());
			return 1;
		}
	}

	public int checkPaymentTermsDependencies(EVEvent event) {
		int paymentID = event.getInt("id");
		try {
			return checkPaymentTermsDependencies(paymentID);
		} catch (Exception e) {
			return 1;
		}
	}

	public int checkPaymentTermsDepenencies(EVEvent event) {
		int termsID = event.getInt("id");
		try {
			return checkPaymentTermsDepenencies(termsID);
		} catch (Exception e) {
			return 1;
		}
	}

	public int checkUserDependencies(EVEvent event) {
		String username = event.getString("User Name");
		try {
			return checkUserDependencies(username);
		} catch (Exception e) {
			return 1;
		}
	}

	public int checkUOMConversionDepenencies(EVEvent event) {
		int fromUOMID = event.getInt("fromUOMID");
		int toUOMID = event.getInt("toUOMID");
		try {
			return checkUOMConversionDepenencies(fromUOMID, toUOMID);
		} catch (Exception e) {
			e.printStackTrace();
			return 1;
		}
	}

	public int checkUOMDeleteDepenencies(EVEvent event) {
		int uomID = event.getInt("uomID");
		try {
			return checkUOMDeleteDepenencies(uomID);
		} catch (Exception e) {
			e.printStackTrace();
			return 1;
		}
	}

	@Override
	public String getModuleName() {
		return "Sales Order";
	}

	@Override
	public String[] getAccessList() {
		return ACCESS_KEY_LIST;
	}

	public String[] getPOSAccessList() {
		return ACCESS_KEY_LIST_POS;
	}

	@Override
	public void onInit() {
		// The parent initialises first because every manager below is built from getDBManager().
		super.onInit();
		encryptor = Encryptor.getInstance(24, 11);
		carrierManager = new CarrierManager(getDBManager());
		companyManager = new CompanyManager(getDBManager());
		customerManager = new CustomerManager(getDBManager());
		locationGroupManager = new LocationGroupManager(getDBManager());
		moItemManager = MOItemManager.getInstance(getDBManager());
		objectToObjectManager = new ObjectToObjectManager(getDBManager());
		partManager = new PartManager(getDBManager());
		paymentTermsManager = PaymentTermsManager.getInstance(getDBManager());
		pickItemManager = new PickItemManager(getDBManager());
		pickManager = new PickManager(getDBManager());
		poItemManager = new POItemManager(getDBManager());
		poManager = new POManager(getDBManager());
		posManager = new POSTransactionManager(getDBManager());
		postSOManager = PostSOManager.getInstance(getDBManager());
		postSOItemManager = PostSOItemManager.getInstance(getDBManager());
		productManager = new ProductManager(getDBManager());
		qbClassManager = QBClassManager.getInstance(getDBManager());
		qlManager = new QuickListManager(getDBManager());
		qlItemManager = new QuickListItemManager(getDBManager());
		registerManager = new RegisterManager(getDBManager());
		shipCartonManager = ShipCartonManager.getInstance(getDBManager());
		shipTermsManager = ShipTermsManager.getInstance(getDBManager());
		soManager = new SOManager(getDBManager());
		soItemManager = new SOItemManager(getDBManager());
		soItemToMOItemManager = new SOItemToMOItemManager(getDBManager());
		sysUserManager = SysUserManager.getInstance(getDBManager());
		taxRateManager = TaxRateManager.getInstance(getDBManager());
		vendorManager = new VendorManager(getDBManager());
		vendorPartsManager = new VendorPartsManager(getDBManager());
		woManager = WOManager.getInstance(getDBManager());
		customFieldModule = (CustomFieldModule) getInstance(CustomFieldModule.class);
		customerModule = (CustomerModule) getInstance(CustomerModule.class);
		eveMemoModule = (EveMemoModule) getInstance(EveMemoModule.class);
		inventoryModule = (InventoryModule) getInstance(InventoryModule.class);
		pickModule = (PickModule) getInstance(PickModule.class);
		poModule = (POModule) getInstance(POModule.class);
		receivingModule = (ReceivingModule) getInstance(ReceivingModule.class);
		shipModule = (ShipModule) getInstance(ShipModule.class);
		moModule = (MOModule) getInstance(MOModule.class);
		woModule = (WOModule) getInstance(WOModule.class);
		bomModule = (BOMModule) getInstance(BOMModule.class);
		// Hooks are registered last so no trigger reaches this module before its managers and
		// modules are set.
		registerHooks(getBroadcaster());
	}

	// Hooks are looked up by method name on this module.
	public void registerHooks(MessageBroadcaster mbc) {
		mbc.registerHook(CarrierModule.TRIGGER_DELETE_PRE, this, "checkCarrierDepenencies");
		mbc.registerHook(CustomerModule.TRIGGER_DELETE_PRE, this, "checkCustomerDepenencies");
		mbc.registerHook(ProductModule.TRIGGER_DELETE_PRE, this, "checkProductDepenencies");
		mbc.registerHook(ProductModule.TRIGGER_DELETING, this, "productDeleting");
		mbc.registerHook(TermsModule.TRIGGER_DELETE_PRE, this, "checkPaymentTermsDependencies");
		mbc.registerHook(TermsModule.TRIGGER_DELETE_PRE, this, "checkPaymentTermsDepenencies");
		mbc.registerHook(UserModule.TRIGGER_DELETE_PRE, this, "checkUserDependencies");
		mbc.registerHook(UOMModule.TRIGGER_CONVERSION_DELETE, this, "checkUOMConversionDepenencies");
		mbc.registerHook(UOMModule.TRIGGER_UOM_DELETE, this, "checkUOMDeleteDepenencies");
		mbc.registerHook(DiscountModule.TRIGGER_DELETE_PRE, this, "checkDiscountDepenencies");
	}

	/**
	 * Counts sales order items that use the unit of measure; any nonzero result means it is still
	 * in use. The ID is an int, so only a number is placed in the query text.
	 */
	public int checkUOMDeleteDepenencies(int uomID) throws Exception {
		int count = 0;
		StringBuilder select;

		select = new StringBuilder();
		select.append("SELECT count(*) FROM ").append("SOItem");
		select.append(" WHERE ").append("SOItem.UOMID").append(" = ").append(uomID);

		ResultSet results = getDBManager().select(select.toString());
		if (results.next()) {
			count += results.getInt(1);
		}
		results.close();

		return count;
	}

	public void updateStatus(int soID) throws SQLException {
		SORecord soRec = soManager.findByID(soID);
		updateStatus(soRec);
	}

	/**
	 * Sums the total cost of every item except subtotal lines and stores it on the order.
	 */
	public void updateCost(SORecord soRecord) throws SQLException {
		Money totalCost = Money.moneyZero;
		for (SOItemRecord soItem : soItemManager.findAllBySOID(soRecord.getID())) {
				if (soItem.getTypeID() != SOItemTypeConst.SUBTOTAL.getId()) {
						totalCost = totalCost.add(soItem.getTotalCost());
				}
		}
		soRecord.setCost(totalCost);
		save(soRecord);
    }

    /**
     * Returns an empty string if the lookup throws SQLException.
     */
    protected String getRegisterName(int registerID){
        try {
            RegisterRecord register = registerManager.findByID(registerID);
            return register.getName();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return "";
    }

	/**
	 * Adds one fulfilled shipping line priced at the summed freight of all cartons of the shipment
	 * and returns the order's total tax.
	 */
	public Money addShippingCost(int shipID, int soID) throws Exception {
		Money shippingCost = Money.moneyZero;
		// "Tracking:" is 9 characters long, so the check below only passes once at least one
		// carton tracking number has been added.
		StringBuilder tracking = new StringBuilder("Tracking:");
		for (ShipCartonRecord shipCartonRecord : shipCartonManager.findAllByShipID(shipID)) {
			shippingCost = shippingCost.add(shipCartonRecord.getFreightAmount());
			final String cartonTracking = shipCartonRecord.getTrackingNum();
			// Blank or whitespace-only tracking numbers are left out.
			if (cartonTracking != null && cartonTracking.trim().length() > 0) {
				tracking.append(" " + shipCartonRecord.getTrackingNum());
			}
		}

		SO so = SO.loadSO(soID, null, getDBManager(), this);
		so.setEveModule(this);
		if (shippingCost.equals(0)) {
			return so.getTotalTax();
		}
		SOItem soItem = so.createSOItem();
		so.addItem(soItem);

		// The shipping product comes from the DefaultShipping system property. Unset means "0",
		// which ends in the FBException below; a non-numeric value throws NumberFormatException.
		int shippingProductID = Integer.parseInt(System.getProperty("DefaultShipping", "0"));
		if (shippingProductID > 0) {
			soItem.setProductID(shippingProductID, so.getCustomerID());
			soItem.setQuantity(Quantity.quantityOne);
			soItem.setUnitPrice(shippingCost);
			soItem.setTotalCost(shippingCost);
			if (tracking.length() > 9) {
				soItem.setDescription(soItem.getDescription() + " " + tracking.toString());
			}
			soItem.setQtyFulfilled(Quantity.quantityOne);
			soItem.setStatus(SOItemStatusConst.FULFILLED);
			soItem.setDateLastFulfillment(new Date());
			soItem.setDateScheduledFulfillment(new Date());
			save(soItem);
			// The item's own ID is passed twice to the fulfilled event, with quantity one and the
			// freight total as cost.
			fireSOItemFulfilled(soItem.getID(), Quantity.quantityOne, soItem.getTotalCost(), soItem.getID());
		} else {
			throw new FBException("Default shipping item is not defined!");
		}
		return so.getTotalTax();
	}

    /**
     * Maps the folded item status onto the order status ID. With no status, IDs 10 and anything of
     * 60 or more are kept and all others become 20. Entered or awaiting build only moves an order
     * whose ID is above 10.
     */
    public void updateStatus(SORecord soRec) throws SQLException {
    	SOItemStatusConst status = checkStatus(soRec.getID());
    	if (status == null) {
            if (soRec.getStatusID() != 10 && soRec.getStatusID() < 60) {
                soRec.setStatusID(20);
            }
    	} else {
			switch (status) {
			case ENTERED:
			case AWAITING_BUILD:
				if (soRec.getStatusID() > 10) {
					soRec.setStatusID(20);
				}
				break;
			case BUILDING:
			case BUILT:
			case PICKING:
			case PICKED:
			case PARTIAL:
				soRec.setStatusID(25);
				break;
			case FULFILLED:
				// Starts at the epoch, so if no item has a last fulfillment date the completed
				// date is the epoch. Otherwise it is the latest item date.
				Date date = new Date(0);
				for (SOItemRecord soItem : soItemManager.findAllBySOID(soRec.getID())) {
				  if ((soItem.getDateLastFulfillment() != null) && (soItem.getDateLastFulfillment().after(date))) {
					  date = soItem.getDateLastFulfillment();
				  }
				}
				soRec.setDateCompleted(date);
				soRec.setStatusID(60);
				// Discount amount lines are not counted by checkStatus, so they are marked
				// fulfilled here once the rest of the order is.
				fulfillDiscountAmounts(soRec);
				break;
			case CLOSED_SHORT:
				soRec.setStatusID(70);
				soRec.setDateCompleted(new Date());
				break;
			case VOID:
				soRec.setStatusID(80);
				break;
			default:
				break;
			}
    	}
    	// updateCost saves the record too, so the order is saved twice on this path.
    	updateCost(soRec);
    	save(soRec);
    }

	/**
	 * Folds the item statuses of an order into one status for updateStatus. Discount amount lines
	 * are skipped. Building, built, picking, picked, partial, closed short or void on any item is
	 * returned at once, so the first such item decides. A mix of fulfilled and entered or awaiting
	 * build lines gives PARTIAL. Returns null when the order has no items or only discount amount
	 * lines.
	 */
	private SOItemStatusConst checkStatus(int soID) throws SQLException {
		Collection<SOItemRecord> soItems = soItemManager.findAllBySOID(soID);
		SOItemStatusConst status = null;
		for (SOItemRecord soItemRecord : soItems) {
			if(soItemRecord.getTypeID() == SOItemTypeConst.DISCOUNT_AMOUNT.getId()) {
				continue;
			}
			SOItemStatusConst curStatus = SOItemStatusConst.getConstant(soItemRecord.getStatusID());
			switch (curStatus) {
			case ENTERED:
			case AWAITING_BUILD:
				// Awaiting build is folded into ENTERED here, so only ENTERED or FULFILLED can be
				// held in status.
				if (status != null  &&  status.getId() > SOItemStatusConst.ENTERED.getId()) {
					return SOItemStatusConst.PARTIAL;
				}
				status = SOItemStatusConst.ENTERED;
				break;
			case BUILDING:
			case BUILT:
			case PICKING:
			case PICKED:
			case PARTIAL:
			case CLOSED_SHORT:
			case VOID:
				return curStatus;
			case FULFILLED:
				if (status == SOItemStatusConst.FULFILLED) {
					break;
				} else if (status == null) {
					status = SOItemStatusConst.FULFILLED;
					break;
				}
				return SOItemStatusConst.PARTIAL;
			default:
				break;
			}
		}

		return status;
	}

	public void fulfillDiscountAmounts(SORecord soRec) throws SQLException {
		Collection<SOItemRecord> soItems = soItemManager.findAllBySOID(soRec.getID());
		PostSOManager postSOManager = PostSOManager.getInstance(getDBManager());
		PostSOItemManager postSOItemManager = PostSOItemManager.getInstance(getDBManager());
		for (SOItemRecord soItem : soItems) {
			SOItemRecord soItemRecord = soItem;
			// Only discount amount lines not yet fulfilled are touched, so running this again adds
			// no new post items.
			if (soItemRecord.getTypeID() == SOItemTypeConst.DISCOUNT_AMOUNT.getId() && soItemRecord.getStatusID() != SOItemStatusConst.FULFILLED.getId()) {
				soItemRecord.setStatusID(SOItemStatusConst.FULFILLED.getId());
				soItemRecord.setDateLastFulfillment(new Date());
				soItemRecord.setQtyFulfilled(soItemRecord.getQtyToFulfill());
				save(soItemRecord);

				// Record the fulfilled quantity on an unposted post record, creating one if needed
				PostSORecord postSORecord = postSOManager.findUnPostedBySOID(soItemRecord.getSOID());
				if (postSORecord == null) {
					postSORecord = postSOManager.getNewRecord();
					postSORecord.setSOID(soItemRecord.getSOID());
					// A new post record is created with status ID 50; later discount lines in this
					// loop can find it by the same lookup and reuse it.
					postSORecord.setStatusID(50);
					postSORecord.setPostDate(new Date());
					save(postSORecord);
				}
				// Each discount line gets its own post item carrying its full quantity to fulfill.
				PostSOItemRecord postSOItemRecord = postSOItemManager.getNewRecord();
				postSOItemRecord.setPostSOID(postSORecord.getID());
				postSOItemRecord.setSOItemID(soItemRecord.getID());
				postSOItemRecord.setQty(soItemRecord.getQtyToFulfill());
				save(postSOItemRecord);
			}
		}
	}

    public Quantity getOrderAllocDemand(int partID, Object[] type, Object[] itemStatus, Object[] locGrpIDs) throws SQLException {
        return getOrderAllocDemand(partID, type, itemStatus, false, locGrpIDs, null, null);
    }

}
