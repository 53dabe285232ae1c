package com.peldatec.eve.modules;

import com.peldatec.common.data.accounting.Order;
import com.peldatec.common.data.util.CachedLookup;
import com.peldatec.common.data.util.Lookup;
import com.peldatec.common.tables.address.AddressManager;
import com.peldatec.common.tables.address.AddressRecord;
import com.peldatec.common.tables.asaccount.ASAccountManager;
import com.peldatec.common.tables.asaccount.ASAccountRecord;
import com.peldatec.common.tables.customer.CustomerManager;
import com.peldatec.common.tables.customer.CustomerRecord;
import com.peldatec.common.tables.part.PartRecord;
import com.peldatec.common.tables.po.PORecord;
import com.peldatec.common.tables.receipt.ReceiptManager;
import com.peldatec.common.tables.receipt.ReceiptRecord;
import com.peldatec.common.tables.so.SORecord;
import com.peldatec.common.tables.sysproperties.SysPropertiesManager;
import com.peldatec.common.tables.sysproperties.SysPropertiesRecord;
import com.peldatec.common.tables.sysuser.SysUserRecord;
import com.peldatec.common.tables.taxrate.TaxRateManager;
import com.peldatec.common.tables.taxrate.TaxRateRecord;
import com.peldatec.common.tables.vendor.VendorManager;
import com.peldatec.common.tables.vendor.VendorRecord;
import com.dortevia.sdk.constants.AccountingConst;
import com.dortevia.sdk.constants.FOBPointConst;
import com.dortevia.sdk.constants.MerchantServicesConst;
import com.dortevia.sdk.constants.PartTypeConst;
import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds a static counter table shared by every instance, and converts purchase and sales orders
 * into Order objects carrying the accounts, addresses and tax codes they need.
 */
public class AccountingModule extends EVEModule implements AccountingConst,
		MerchantServicesConst {
	private Log logger = LogFactory.getLog(this.getClass());

	private CachedLookup cachedLookup;
	/**
	 * Static, so every instance reads and writes the same table.
	 */
	private static int[][] importCounters;

	/**
	 * Used as the customer sales-tax references set on sales orders in soToOrder.
	 */
	private String taxableSalesTaxCodeRef = "Tax";
	private String nonTaxableSalesTaxCodeRef = "Non";

	private boolean trackingSalesTax = false;

	private SysPropertiesManager sysPropertiesManager = null;
	private VendorManager vendorManager = null;
	private CustomerManager customerManager = null;
	private AddressManager addressManager = null;
	private TaxRateManager taxRateManager = null;
	private ReceiptManager receiptManager = null;
	private ASAccountManager asAccountManager = null;
	private Lookup lookup = null;

	/**
	 * These flags are public and not final. The accountType argument of getDefaultAccount is
	 * compared against their current values, so true selects the inventory side and false the COGS
	 * side only while they keep their initial values.
	 */
	public boolean DA_INVENTORY = true;
	public boolean DA_COGS = false;

	/**
	 * Returns null when the part type has no mapping or the lookup throws SQLException, so callers
	 * must handle a null account.
	 */
	public ASAccountRecord getDefaultAccount(PartRecord partRecord,
			boolean accountType, String referencingObject) {
		logger.trace("Entering getDefaultAccount()");
		ASAccountRecord asAccountRecord = null;

		try {
			// With no part there is no part account ID, so -1 is passed together with a fixed
			// property key: Miscellaneous Expense on the inventory side, retail sales otherwise.
			if (partRecord == null) {
				if (accountType == DA_INVENTORY) {
					asAccountRecord = getAccountRecord(-1,
							"Acct ID Miscellaneous Expense", referencingObject);
				} else {
					asAccountRecord = getAccountRecord(-1, "Acct ID salesRetail", referencingObject);
				}
				logger.trace("Leaving getDefaultAccount");
				return asAccountRecord;
			}

			int partDefAccountID;
			String defaultAccountID;
			if (accountType == DA_COGS) {
				partDefAccountID = partRecord.getCogsAccountID();
				defaultAccountID = "Acct ID cogsAccount";
			} else {
				partDefAccountID = partRecord.getInventoryAccountID();
				// The property key depends on the part type. A new part type must get a case here,
				// or it falls to the default branch and the method returns null.
				switch (PartTypeConst.getConstant(Integer.valueOf(partRecord
						.getTypeID()))) {
				case CAPITAL:
					defaultAccountID = "Acct ID Capital Equipment";
					break;
				case INTERNAL_USE:
					defaultAccountID = "Acct ID Internal Use";
					break;
				case INVENTORY:
					defaultAccountID = "Acct ID inventoryAsset";
					break;
				case LABOR:
					defaultAccountID = "Acct ID Labor";
					break;
				case NON_INVENTORY:
					defaultAccountID = "Acct ID Non-Inventory";
					break;
				case OVERHEAD:
					defaultAccountID = "Acct ID Overhead";
					break;
				case SERVICE:
					defaultAccountID = "Acct ID Service";
					break;
				case MISC:
				    defaultAccountID = "Acct ID Miscellaneous Expense";
				    break;
				case SHIPPING:
					defaultAccountID = "Acct ID ShippingExpense";
					break;
				default:
					logger.fatal("Asking for a partType which is not handled: "
							+ partRecord.getTypeID());
					return null;
				}
			}

			asAccountRecord = getAccountRecord(partDefAccountID,
					defaultAccountID, referencingObject);
		} catch (SQLException e) {
			logger.trace("Leaving getDefaultAccount");
			return null;
		}
		logger.trace("Leaving getDefaultAccount");
		return asAccountRecord;
	}

	private Order poToOrder(PORecord poRecord) throws SQLException {
		logger.trace("Entering poToOrder()");
		Order order = new Order();
		AddressRecord addressRecord;
		// The value 10 must match the one passed to findByOrderIDLocGroup below, or the receipt
		// for this order is not found. soToOrder uses 20 in both places.
		order.setId(poRecord.getID(), 10);

		ReceiptRecord receiptRecord = receiptManager.findByOrderIDLocGroup(
				poRecord.getID(), 10,
				poRecord.getLocationGroupID());
		// The receipt's reference number is used only when a receipt exists and its reference is
		// non-blank after trimming. Unlike soToOrder, a PO without one keeps no reference number.
		if (receiptRecord != null && receiptRecord.getID() > 0
				&& receiptRecord.getRefNo() != null
				&& receiptRecord.getRefNo().trim().length() > 0)
			order.setRefNumber(receiptRecord.getRefNo());
		String desc = "FB: PO# - " + poRecord.getNum() + ".  "
				+ poRecord.getNote();
		order.setMemo(desc);

		// The order's bill-to address is built from the PO's remit-to fields.
		addressRecord = new AddressRecord();
		addressRecord.setName(poRecord.getRemitToName());
		addressRecord.setAddress(poRecord.getRemitAddress());
		addressRecord.setCity(poRecord.getRemitCity());
		addressRecord.setStateID(poRecord.getRemitStateID());
		addressRecord.setZip(poRecord.getRemitZip());
		addressRecord.setCountryID(poRecord.getRemitCountryID());
		order.setBillToAddressRecord(addressRecord);

		addressRecord = new AddressRecord();
		addressRecord.setName(poRecord.getShipToName());
		addressRecord.setAddress(poRecord.getShipToAddress());
		addressRecord.setCity(poRecord.getShipToCity());
		addressRecord.setStateID(poRecord.getShipToStateID());
		addressRecord.setZip(poRecord.getShipToZip());
		addressRecord.setCountryID(poRecord.getShipToCountryID());
		order.setShipToAddressRecord(addressRecord);

		VendorRecord vendorRecord = cachedLookup.getVendor(poRecord
				.getVendorID());
		order.setVendorAddressRecord(addressManager.getDefaultForAccountID(vendorRecord.getAccountID()));
		order.setVendorRecord(vendorRecord);

		int paymentTermsID = poRecord.getPaymentTermsID();
		String paymentTermsStr = lookup.getPaymentTerms(paymentTermsID);
		order.setPaymentTerms(paymentTermsStr,
				lookup.getPaymentTermsRecord(paymentTermsID));

		int arID = cachedLookup.getIntSysProperties("Acct ID accountsReceivable");
		order.setAccountsReceivable(asAccountManager.findByID(arID));

		int apID = cachedLookup.getIntSysProperties("Acct ID accountsPayable");
		order.setAccountsPayable(asAccountManager.findByID(apID));

		// Copies the module-wide setting onto each order as it is built.
		order.setTrackingSalesTax(trackingSalesTax);
		order.setQbClass(lookup.getFullQBClassName(poRecord.getQbClassID()));

		logger.trace("Leaving poToOrder");
		return order;
	}

	private Order soToOrder(SORecord soRecord) throws SQLException {
		logger.trace("Entering soToOrder()");
		Order order = new Order();
		order.setId(soRecord.getID(), 20);

		ReceiptRecord receiptRecord = receiptManager.findByOrderIDLocGroup(
				soRecord.getID(), 20,
				soRecord.getLocationGroupID());
		// Falls back to the SO number when there is no receipt or its reference is blank.
		if (receiptRecord != null && receiptRecord.getID() > 0
				&& receiptRecord.getRefNo() != null
				&& receiptRecord.getRefNo().trim().length() > 0)
			order.setRefNumber(receiptRecord.getRefNo());
		else
			order.setRefNumber(soRecord.getNum());
		String desc = "FB: SO# - " + soRecord.getNum() + ".  "
				+ soRecord.getNote();
		order.setMemo(desc);

		AddressRecord addressRecord;
		addressRecord = new AddressRecord();
		addressRecord.setName(soRecord.getBillToName());
		addressRecord.setAddress(soRecord.getBillToAddress());
		addressRecord.setCity(soRecord.getBillToCity());
		addressRecord.setStateID(soRecord.getBillToStateID());
		addressRecord.setZip(soRecord.getBillToZip());
		addressRecord.setCountryID(soRecord.getBillToCountryID());
		order.setBillToAddressRecord(addressRecord);

		addressRecord = new AddressRecord();
		addressRecord.setName(soRecord.getShipToName());
		addressRecord.setAddress(soRecord.getShipToAddress());
		addressRecord.setCity(soRecord.getShipToCity());
		addressRecord.setStateID(soRecord.getShipToStateID());
		addressRecord.setZip(soRecord.getShipToZip());
		addressRecord.setCountryID(soRecord.getShipToCountryID());
		order.setShipToAddressRecord(addressRecord);

		order.setCarrier(lookup.getCarrier(soRecord.getCarrierID()));
		order.setFOBPoint(FOBPointConst.getConstant(soRecord.getFOBPointID()));

		int paymentTermsID = soRecord.getPaymentTermsID();
		String paymentTermsStr = lookup.getPaymentTerms(paymentTermsID);
		order.setPaymentTerms(paymentTermsStr,
				lookup.getPaymentTermsRecord(paymentTermsID));

		order.setCustomerPONumber(soRecord.getCustomerPO());

		ASAccountRecord asAccountRecord = cachedLookup.getASAccount(cachedLookup
				.getIntSysProperties("Acct ID accountsReceivable"));
		order.setAccountsReceivable(asAccountRecord);

		int apID = cachedLookup.getIntSysProperties("Acct ID accountsPayable");
		order.setAccountsPayable(asAccountManager.findByID(apID));

		order.setTrackingSalesTax(trackingSalesTax);
		order.setSalesTaxRate(soRecord.getTaxRate());
		// Set sales tax data codes.
		TaxRateRecord taxRateRecord = taxRateManager.findByID(soRecord
				.getTaxRateID());
		order.setSalesTaxRef(taxRateRecord.getName());
		int vendorID = taxRateRecord.getVendorID();
		VendorRecord vendorRecord = vendorManager.findByID(vendorID);
		order.setSalesTaxAgency(vendorRecord.getName());

		order.setQbClass(lookup.getFullQBClassName(soRecord.getQbClassID()));

		CustomerRecord customerRecord = customerManager.findByID(soRecord
				.getCustomerID());
		// Tax-exempt customers get the non-taxable code. All others get the taxable code.
		if (customerRecord.isTaxExempt())
			order.setCustomerSalesTaxRef(nonTaxableSalesTaxCodeRef);
		else
			order.setCustomerSalesTaxRef(taxableSalesTaxCodeRef);
		order.setCustomerAddressRecord(addressManager
				.getDefaultForAccountID(customerRecord.getAccountID()));
		order.setCustomerRecord(customerRecord);

		// Handle salesman. Set the Salesman and initials of sales rep if
		// present.
		if (soRecord.getSalesman() != null && !soRecord.getSalesman().equals("")) {
			order.setSalesRep(soRecord.getSalesman());
			SysUserRecord sysUserRecord = cachedLookup.getSysUser(soRecord
					.getSalesman());
			if (sysUserRecord != null) {
				order.setSalesRepSysUser(sysUserRecord);
			}
		}
		if (soRecord.getSalesmanInitials() != null
				&& !soRecord.getSalesmanInitials().equals("")) {
			order.setSalesRepInitials(soRecord.getSalesmanInitials());
		}

		logger.trace("Leaving soToOrder");
		return order;
	}

	public void setImportableAccounts(int num) {
		// Writes the shared static table. It must already be allocated with at least two rows, and
		// row 1 must have at least two entries. Otherwise this throws.
		importCounters[1][1] = num;
	}

	/**
	 * Finds the first SysPropertiesRecord with a SYSValue that is equivalent to
	 * {@code id}.
	 * <p>
	 * Because there can be multiple records in which the SYSValue is the same,
	 * the possible SYSKey names are tried in the order given by
	 * {@link #getAccountPropertyKeys()}.
	 *
	 * @param id
	 *            The String value you want to establish a match on
	 * @return The first matching SysPropertiesRecord where the SYSValue =
	 *         {@code id}, or null if none matches
	 * @throws SQLException
	 */
	public SysPropertiesRecord findDefaultAccountSettingWithID(String id)
			throws SQLException {
		SysPropertiesRecord record = null;
		String[] columns = { "SYSKey", "SYSValue" };
		String[] values = { "", id };
		/**
		 * Determine which of the default accounts returned the result.
		 */
		ArrayList<String> accountPropertyKeys = getAccountPropertyKeys();
		// The first key in list order that has a record with this value wins. This matters when
		// several default-account properties point at the same account ID.
		for (String keyName : accountPropertyKeys) {
			// The same values array is reused, so only the key changes between lookups.
			values[0] = keyName;
			record = (SysPropertiesRecord) sysPropertiesManager.findRecord(
					columns, values);
			if (record != null) {
				return record;
			}
		}
		return record;
	}

	/**
	 * The order of this list sets the lookup priority in findDefaultAccountSettingWithID. A new
	 * list is built on every call, so callers may change it freely.
	 */
	public ArrayList<String> getAccountPropertyKeys() {
		ArrayList<String> list = new ArrayList<>();
		list.add("Acct ID Capital Equipment");
		list.add("Acct ID cogsAccount");
		list.add("Acct ID Cost Variance");
		list.add("Acct ID Discount Expense");
		list.add("Acct ID Discount Income");
		list.add("Acct ID Internal Use");
		list.add("Acct ID Inventory Adjustment");
		list.add("Acct ID inventoryAsset");
		list.add("Acct ID Labor");
		list.add("Acct ID Miscellaneous Expense");
		list.add("Acct ID Non-Inventory");
		list.add("Acct ID Overhead");
		list.add("Acct ID accountsPayable");
		list.add("Acct ID accountsReceivable");
		list.add("Acct ID salesRetail");
		list.add("Acct ID Scrapped Inventory");
		list.add("Acct ID Undeposited Funds");
		list.add("Acct ID ShippingIncome");
		list.add("Acct ID ShippingExpense");
		list.add("Acct ID ShippingAccrual");
		list.add("Acct ID Service");
		return list;
	}
}
