package com.peldatec.eve.modules;
import com.peldatec.common.tables.carrier.CarrierManager;
import com.peldatec.common.tables.carrier.CarrierRecord;
import com.peldatec.common.tables.company.CompanyManager;
import com.peldatec.common.tables.company.CompanyRecord;
import com.peldatec.common.tables.contact.ContactRecord;
import com.peldatec.common.tables.customer.CustomerManager;
import com.peldatec.common.tables.customer.CustomerRecord;
import com.peldatec.common.tables.locationgroup.LocationGroupManager;
import com.peldatec.common.tables.locationgroup.LocationGroupRecord;
import com.peldatec.common.tables.objecttoobject.ObjectToObjectManager;
import com.peldatec.common.tables.objecttoobject.ObjectToObjectRecord;
import com.peldatec.common.tables.paymentterms.PaymentTermsManager;
import com.peldatec.common.tables.paymentterms.PaymentTermsRecord;
import com.peldatec.common.tables.qbclass.QBClassManager;
import com.peldatec.common.tables.qbclass.QBClassRecord;
import com.peldatec.common.tables.rmaitem.RMAItemRecord;
import com.peldatec.common.tables.shipterms.ShipTermsManager;
import com.peldatec.common.tables.shipterms.ShipTermsRecord;
import com.peldatec.common.tables.so.SOManager;
import com.peldatec.common.tables.so.SORecord;
import com.peldatec.common.tables.soitem.SOItemManager;
import com.peldatec.common.tables.soitem.SOItemRecord;
import com.peldatec.common.tables.sysuser.SysUserManager;
import com.peldatec.common.tables.sysuser.SysUserRecord;
import com.peldatec.common.tables.taxrate.TaxRateManager;
import com.peldatec.common.tables.taxrate.TaxRateRecord;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.fb.util.DBUtil;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Quantity;
import com.dortevia.fbdata.sales.OrdersNeededOnSearch;
import com.dortevia.fbdata.sales.OrdersNeededOnSearchImpl;
import com.dortevia.fbo.orders.SalesOrder;
import com.dortevia.fbo.rma.RMA;
import com.dortevia.fbo.rma.RMAItem;
import com.dortevia.sdk.constants.SOItemStatusConst;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.sdk.constants.SOModuleConsts;
import com.dortevia.util.annotation.ClientCalled;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Computes open sales-order quantities for a part, expressed in the part's UOM, and fills
 * sales-order details from an RMA or from the defaults.
 */
public class SOModule extends EVEModule implements SOModuleConsts {
	private CarrierManager carrierManager = null;
	private CompanyManager companyManager = null;
	private CustomerManager customerManager = null;
	private LocationGroupManager locationGroupManager = null;
	private ObjectToObjectManager objectToObjectManager = null;
	private PaymentTermsManager paymentTermsManager = null;
	private QBClassManager qbClassManager = null;
	private SOItemManager soItemManager = null;
	private SOManager soManager = null;
	private ShipTermsManager shipTermsManager = null;
	private SysUserManager sysUserManager = null;
	private TaxRateManager taxRateManager = null;
	private CustomerModule customerModule;
	
	/**
	 * byClass decides whether idList filters by QuickBooks class or by location group. The other
	 * list is passed as null, so no filter is applied for it.
	 */
	public Quantity getOrderAllocDemand(int partID, Object[] type, Object[] itemStatus, boolean byClass,
			Object[] idList, Date begDate, Date endDate) throws SQLException {
		if (byClass) {
			return(getOrderAllocDemand(partID, type, itemStatus, idList, null, begDate, endDate));
		} else {
			return(getOrderAllocDemand(partID, type, itemStatus, null, idList, begDate, endDate));		
		}
	}

	/**
	 * Sums qtyToFulfill minus qtyFulfilled over the matching lines, converted into the part's UOM.
	 * For example, a line with 10 to fulfill and 4 fulfilled adds 6. A null or empty ID list
	 * applies no class or location group filter.
	 */
	public Quantity getOrderAllocDemand(int partID, Object[] type, Object[] itemStatus, Object[] qbIDList, Object[] lgIDList, 
			Date begDate, Date endDate) throws SQLException {
		SelectHelper helper = new SelectHelper(getDBManager(), "SOItem");
		helper.addSumColumn("SOItem.qtyToFulfill", "qtyToFulfill");
		helper.addSumColumn("SOItem.qtyFulfilled", "qtyFulfilled");
		// The UOM is read per row so that each row's sums can be converted with its own UOM.
		helper.addColumn("SOItem.UOMID", true);
		helper.addAlias("Part.num", "partNum", true);
		helper.dateRangeFilter("SOItem.dateScheduledFulfillment", begDate, endDate, false);
		helper.addInnerJoin("Product", "SOItem.productID");
		helper.addInnerJoin("Part", "Product.partID");
		helper.addInnerJoin("SO", "SOItem.SOID");
		Object[] openStatus = {20, 25};
		helper.orFilter("SOItem.statusID", itemStatus);
		helper.orFilter("SO.statusID", openStatus);
		helper.orFilter("SOItem.typeID", type);
		helper.andFilter("Product.partID", partID);
		if (lgIDList != null && lgIDList.length > 0) {
			helper.inClause("SO.locationGroupID", lgIDList);
		}
		if (qbIDList != null && qbIDList.length > 0) {
			helper.inClause("SOItem.qbClassID", qbIDList);
		}
		ResultSet result = helper.runSelect();
		PartModule partModule = (PartModule) getInstance(PartModule.class);
		int partUOMID = partModule.getPartUOMID(partID);
		Quantity qtyOnOrder = Quantity.quantityZero;
		while (result.next()) {
			Quantity qtyToFulfill = new Quantity(result.getDouble("qtyToFulfill"));
			Quantity qtyFulfilled = new Quantity(result.getDouble("qtyFulfilled"));
			int uomIDOrderedIn = result.getInt("UOMID");
			// Convert the quantity if not in right UOM
			if (uomIDOrderedIn != partUOMID) {
				qtyToFulfill = UOMModule.convertQty(qtyToFulfill, uomIDOrderedIn, partUOMID);
				qtyFulfilled = UOMModule.convertQty(qtyFulfilled, uomIDOrderedIn, partUOMID);
			}
			// A null can only come from a conversion, because rows already in the part's UOM are
			// never converted. The part number is read for this message only.
			if (qtyToFulfill == null || qtyFulfilled == null) {
				throw new SQLException("Unable to find UOM Conversion for part (" + result.getString("partNum")
				+ ") on open Sales Orders.");
			}
			qtyOnOrder = qtyOnOrder.add(qtyToFulfill.subtract(qtyFulfilled));
		}
		result.getStatement().close();
		return (qtyOnOrder);
	}


	@ClientCalled
	public EVEvent getOrdersNeededOn(EVEvent event) {
		EVEvent response = EVEventUtil.createResponse(event, 102);
		Integer partID = event.getInt(KeyConst.PART_ID);
		response.addList("Orders Needed On", getOrdersNeededOn(partID));
		return response;
	}

	/**
	 * Returns at most 30 open sale lines for the part, each shown in the part's own UOM and
	 * limited to the session user's location groups.
	 */
	private List<OrdersNeededOnSearch> getOrdersNeededOn(Integer partID) {
		Object[] openSOItem = {SOItemStatusConst.ENTERED.getId(), SOItemStatusConst.PICKING.getId(),
				SOItemStatusConst.PARTIAL.getId(), SOItemStatusConst.PICKED.getId() };
		Object[] soItemType = {SOItemTypeConst.SALE.getId() };
		Object[] openSO = {20, 25 };
		// Filter on the location groups of the session's user
		Object[] locGrpIDs = (Object[]) getSession().getVariable("userLocationGroups");
		SelectHelper helper = new SelectHelper(getDBManager(), "SOItem");
		helper.addInnerJoin("SO", "SOItem.SOID");
		helper.addInnerJoin("Product", "SOItem.productID");
		helper.addInnerJoin("Part", "Product.partID");
		helper.addInnerJoin("UOM", "Part.uomID");
		helper.addAlias("SO.num", "SONum", true);
		helper.addAlias("SO.ID", "SOID", true);
		helper.addAlias("SOItem.dateScheduledFulfillment", "scheduledFulfillment", true);
		helper.addSumColumn("SOItem.qtyToFulfill", "qtyToFulfill");
		helper.addSumColumn("SOItem.qtyFulfilled", "qtyFulfilled");
		helper.addAlias("SOItem.UOMID", "SOItemUOMID", true);
		helper.addAlias("Part.uomID", "PartUOMID", true);
		helper.addAlias("UOM.code", "PartUOM", true);
		
		helper.andFilter("Product.partID", partID);
		helper.orFilter("SO.statusID", openSO);
		helper.orFilter("SOItem.statusID", openSOItem);
		helper.orFilter("SOItem.typeID", soItemType);
		helper.orFilter("SO.locationGroupID", locGrpIDs);
		helper.orderBy("SOItem.dateScheduledFulfillment", false);
		List<OrdersNeededOnSearch> ordersNeededOn = new ArrayList<OrdersNeededOnSearch>();
		ResultSet result = null;
		try {
			result = helper.runSelect(0, 30);
			while (result.next()) {
				OrdersNeededOnSearch data = new OrdersNeededOnSearchImpl();
				data.setSONum(result.getString("SONum"));
				data.setId(result.getInt("SOID"));
				// The remaining quantity is converted from the line's UOM to the part's UOM, which
				// matches the UOM code set just below.
				data.setQuantity(UOMModule.convertQty(
						new Quantity(result.getDouble("qtyToFulfill")
								- result.getDouble("qtyFulfilled")), result
								.getInt("SOItemUOMID"), result.getInt("PartUOMID")));
				data.setUom(result.getString("PartUOM"));
				// This is a short date in the JVM's default locale.
				DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
				data.setScheduledDate(df.format(result.getDate("scheduledFulfillment")));
				ordersNeededOn.add(data);
			}
			result.getStatement().close();
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ExceptionMainFree(CodeObjectConst.SALES_ORDER, CodeErrorConst.DB_RETRIEVE, e);
		} finally {
			DBUtil.closeResultSet(result);
		}
		return ordersNeededOn;
	}

	// Use the RMA to obtain some Sales Order Details from an appropriate sales order
	// then fill in from system defaults if we can't find a suitable SO
	public SalesOrder setSODetails(SalesOrder salesOrder, String locGroupName, boolean useRMASettings, RMA rma) 
		throws SQLException {
		ContactRecord contactRecord = customerModule.getMainContact(salesOrder
				.getCustomerID());
		// A missing or empty contact name leaves the order's contact unchanged.
		if (contactRecord != null && contactRecord.getContactName().length() > 0) {
			salesOrder.setCustomerContact(contactRecord.getContactName());					
		}
		boolean detailsFromDefault = true;
		boolean lgFromOrder = false;
		if (useRMASettings) {
			// Read from the system properties whether details come from the defaults
			// and whether the location group comes from the linked order
			detailsFromDefault = Boolean.getBoolean("SO Details From Default");
			String lgFromOrderValue = Integer.toString(10);
			// lgFromOrder is true when "SO LG From" is absent or equals "10"; a value such as "20"
			// makes it false.
			lgFromOrder = System.getProperty("SO LG From", lgFromOrderValue).equals(lgFromOrderValue);
		}
		// Stays 0 unless a linked sales order supplies it.
		int locGroupID = 0;
		boolean linkFound = false;
		// The RMA is only read on this path, so rma may be null only when useRMASettings is false.
		if (!detailsFromDefault) {
			// Try to set from linked SO
			for(RMAItem rmaItem : rma.getRMAItemList()) {
				ArrayList<ObjectToObjectRecord> linkList = objectToObjectManager
				.findByRecord1Table2AndType(RMAItemRecord.RECORD_TYPE, rmaItem.getRMAItemID(),
						SOItemRecord.RECORD_TYPE, 20);
				if (!linkList.isEmpty()) {
					SOItemRecord soItemRec = soItemManager
					.findByID(linkList.get(0).getRecordID2());
					SORecord soRec = soManager.findByID(soItemRec.getSOID());
					// A sales order with an ID of 0 or less counts as not found, and the loop
					// moves on to the next RMA item.
					if (soRec.getID() > 0) {
						salesOrder.setTaxRateName(soRec.getTaxRateName());
						salesOrder.setSalesman(soRec.getSalesman());
						PaymentTermsRecord paymentTermsRec = paymentTermsManager
						.findByID(soRec.getPaymentTermsID());
						salesOrder.setPaymentTerms(paymentTermsRec.getName());
						ShipTermsRecord shipTermsRec = shipTermsManager.findByID(soRec.getShipTermsID());
						salesOrder.setShippingTerms(shipTermsRec.getName());
						CarrierRecord carrierRecord = carrierManager.findByID(soRec.getCarrierID());
						salesOrder.setCarrier(carrierRecord.getName());
						locGroupID = soRec.getLocationGroupID();
						linkFound = true;
						// Only the first RMA item linked to a found sales order is used.
						break;
					}
				}
			}
		}
		if (!linkFound) {
			// no sales order so do defaults for the customer
			int salesManID;
			CustomerRecord customerRec = customerManager.findByID(salesOrder.getCustomerID());
			// The customer's default salesman is used when set, otherwise the session user.
			if (customerRec.getDefaultSalesmanID() > 0) {
				salesManID = customerRec.getDefaultSalesmanID();
			} else {
				salesManID = getSession().getUserID();
			}
			SysUserRecord userRec = sysUserManager.findByID(salesManID);
			salesOrder.setSalesman(userRec.getUserName());
			// This is also a JVM system property, so it is false when unset and tax falls back to
			// "None".
			boolean trackingSalesTax = Boolean.getBoolean("Acct TrackingSalesTax");
			if (!customerRec.isTaxExempt() && trackingSalesTax) {
				// Tax rate from the customer record, else the first default tax rate
				if (customerRec.getTaxRateID() == 0) {
					ArrayList<TaxRateRecord> defaultRates = new ArrayList<TaxRateRecord>(taxRateManager
							.findDefaultTaxRates());
					if (defaultRates.isEmpty()) {
						salesOrder.setTaxRateName("None");
					} else {
						TaxRateRecord taxRateRec = defaultRates.get(0);
						salesOrder.setTaxRateName(taxRateRec.getName());
					}
				} else {
					TaxRateRecord taxRateRec = taxRateManager.findByID(customerRec.getTaxRateID());
					salesOrder.setTaxRateName(taxRateRec.getName());
				}
			} else {
				salesOrder.setTaxRateName("None");
			}
			PaymentTermsRecord paymentTermsRec = paymentTermsManager.findByID(customerRec
					.getDefaultPaymentTermsID());
			salesOrder.setPaymentTerms(paymentTermsRec.getName());
			ShipTermsRecord shipTermsRec = shipTermsManager.findByID(customerRec
					.getDefaultShipTermsID());
			salesOrder.setShippingTerms(shipTermsRec.getName());
			int carrierID;
			// Without a customer default carrier, the carrier falls back to the default carrier of
			// company record 1.
			if (customerRec.getDefaultCarrierID() > 0) {
				carrierID = customerRec.getDefaultCarrierID();
			} else {
				CompanyRecord companyRec = companyManager.findByID(1);
				carrierID = companyRec.getDefaultCarrierID();
			}
			CarrierRecord carrierRecord = carrierManager.findByID(carrierID);
			salesOrder.setCarrier(carrierRecord.getName());
		}
		LocationGroupModule locGroupModule = (LocationGroupModule)getInstance(LocationGroupModule.class);
		LocationGroupRecord locGroupRec;
		// lgFromOrder takes precedence over an explicit locGroupName. If no linked order was
		// found, locGroupID is still 0 when it is looked up.
		if (locGroupName != null && !lgFromOrder) {
			locGroupRec = locationGroupManager.findByNameInsensitive(locGroupName);
		} else if(lgFromOrder) {
			// Use the Location Group from the linked order
			locGroupRec = locationGroupManager.findByID(locGroupID);
		} else {
			int userID = getSession().getUserID();
			int locationGroupID = locGroupModule.getDefaultLGIDFromUserID(userID);
			locGroupRec = locationGroupManager.findByID(locationGroupID);
		}
		salesOrder.setLocationGroup(locGroupRec.getName());
		QBClassRecord qbClassRec = qbClassManager.findByID(locGroupRec
				.getQbClassID());
		salesOrder.setQBClass(qbClassRec.getName());
		return salesOrder;		
	}
	
	/**
	 * Counts only drop-ship lines and, unlike the demand query, also includes BUILT lines.
	 */
	public Quantity getOrderExtraAvailable(int partID, boolean byClass, Object[] idList, Date begDate, Date endDate) throws SQLException {
		SelectHelper helper = new SelectHelper(getDBManager(), "SOItem");
		helper.addSumColumn("SOItem.qtyToFulfill", "qtyToFulfill");
		helper.addSumColumn("SOItem.qtyFulfilled", "qtyFulfilled");
		helper.addColumn("SOItem.UOMID", true);
		helper.dateRangeFilter("SOItem.dateScheduledFulfillment", begDate, endDate, false);
		helper.addInnerJoin("Product", "SOItem.productID");
		helper.addInnerJoin("Part", "Product.partID");
		helper.addInnerJoin("SO", "SOItem.SOID");
		Object[] openStatus = {20, 25};
		helper.orFilter("SO.statusID", openStatus);
		Object[] itemStatus = {SOItemStatusConst.ENTERED.getId(), SOItemStatusConst.BUILT.getId(),
				SOItemStatusConst.PICKING.getId(), SOItemStatusConst.PARTIAL.getId(),
				SOItemStatusConst.PICKED.getId() };
		helper.orFilter("SOItem.statusID", itemStatus);
		helper.orFilter("SOItem.typeID", new Object[] {SOItemTypeConst.DROP_SHIP.getId()});
		helper.andFilter("Product.partID", partID);
		if (idList != null && idList.length > 0) {
			// The same idList filters by class or by location group, depending on byClass.
			String field = byClass ? "SOItem.qbClassID" : "SO.locationGroupID";
			helper.inClause(field, idList);
		}
		ResultSet result = helper.runSelect();
		PartModule partModule = (PartModule)getInstance(PartModule.class);
		int partUOMID = partModule.getPartUOMID(partID);
		Quantity qtyOnOrder = Quantity.quantityZero;
		while (result.next()) {
			Quantity qtyToFulfill = new Quantity(result.getDouble("qtyToFulfill"));
			Quantity qtyFulfilled = new Quantity(result.getDouble("qtyFulfilled"));
			int uomIDOrderedIn = result.getInt("UOMID");
			// Convert the quantity if not in right UOM
			if (uomIDOrderedIn != partUOMID) {
				qtyToFulfill = UOMModule.convertQty(qtyToFulfill, uomIDOrderedIn, partUOMID);
				qtyFulfilled = UOMModule.convertQty(qtyFulfilled, uomIDOrderedIn, partUOMID);
			}
			qtyOnOrder = qtyOnOrder.add(qtyToFulfill.subtract(qtyFulfilled));
		}
		result.getStatement().close();
		return(qtyOnOrder);
	}
	
	/**
	 * Filters by location group only, with no date limits.
	 */
	public Quantity getQtyOnOrder(int partID, Object[] locGrpIDs) throws SQLException {
		return (getQtyOnOrder(partID, false, locGrpIDs, null, null));
	}

	public Quantity getQtyOnOrder(int partID, boolean byClass, Object[] idList, Date begDate, Date endDate) throws SQLException {
		if (byClass) {
			return (getQtyOnOrder(partID, idList, null, begDate, endDate));
		} else {
			return (getQtyOnOrder(partID, null, idList, begDate, endDate));
		}
	}
	
	/**
	 * On-order quantity is the remaining quantity on credit-return lines that are entered, built
	 * or partial, using the same summing and UOM conversion as getOrderAllocDemand.
	 */
	public Quantity getQtyOnOrder(int partID, Object[] qbIDList, Object[] lgIDList, 
			Date begDate, Date endDate) throws SQLException {
		Object[] itemStatus = {SOItemStatusConst.ENTERED.getId(), SOItemStatusConst.BUILT.getId(),
				SOItemStatusConst.PARTIAL.getId() };
		return(getOrderAllocDemand(partID, new Object[]{SOItemTypeConst.CREDIT_RETURN.getId()}, itemStatus, qbIDList, lgIDList,
				begDate, endDate));
	}
	
	/**
	 * Filters by location group only, with no date limits.
	 */
	public Quantity getQtyAllocated(int partID, Object[] locGrpIDs) throws SQLException {
		return (getQtyAllocated(partID,false, locGrpIDs, null, null));
	}
	
	public Quantity getQtyAllocated(int partID, boolean byClass, Object[] idList, Date begDate, Date endDate) throws SQLException {
		if (byClass) {
			return (getQtyAllocated(partID, idList, null, begDate, endDate));
		} else {
			return (getQtyAllocated(partID, null, idList, begDate, endDate));
		}
	}

}
