package com.peldatec.eve.modules;
import com.peldatec.common.data.accounting.OneToManyWrapper;
import com.peldatec.common.tables.address.AddressManager;
import com.peldatec.common.tables.address.AddressRecord;
import com.peldatec.common.tables.contact.ContactManager;
import com.peldatec.common.tables.contact.ContactRecord;
import com.peldatec.common.tables.customer.CustomerManager;
import com.peldatec.common.tables.customer.CustomerRecord;
import com.peldatec.common.tables.memo.MemoManager;
import com.peldatec.common.tables.memo.MemoRecord;
import com.peldatec.common.tables.qbclass.QBClassManager;
import com.peldatec.common.tables.qbclass.QBClassRecord;
import com.peldatec.common.tables.sysuser.SysUserManager;
import com.peldatec.common.tables.sysuser.SysUserRecord;
import com.peldatec.common.tables.usergroup.UserGroupManager;
import com.peldatec.common.tables.usergroup.UserGroupRecord;
import com.peldatec.common.tables.usergrouprel.UserGroupRelManager;
import com.peldatec.common.tables.usergrouprel.UserGroupRelRecord;
import com.peldatec.common.tables.usertolg.UserToLGManager;
import com.peldatec.common.tables.usertolg.UserToLGRecord;
import com.peldatec.common.tables.vendor.VendorManager;
import com.peldatec.common.tables.vendor.VendorRecord;
import com.peldatec.core.common.tables.account.AccountManager;
import com.peldatec.core.common.tables.account.AccountRecord;
import com.peldatec.eve.modules.acctdriver.IAccountingDriver;
import com.peldatec.security.Password;
import com.dortevia.fbdata.accounts.Address;
import com.dortevia.fblogic.accounts.LogicAddress;
import com.dortevia.fbo.CustomField;
import com.dortevia.repo.RepositoryAccounts;
import com.dortevia.sdk.constants.AccountingConst;
import com.dortevia.sdk.constants.MerchantServicesConst;
import com.dortevia.sdk.constants.ShippingTermsConst;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AccountingModule extends EVEModule implements AccountingConst,
		MerchantServicesConst {

	private Log logger = LogFactory.getLog(getClass());

	/**
	 * Rows of importCounters: 0 users, 2 classes, 3 customers, 4 vendors.
	 */
	private final static int CUSTOMERS_INDEX = 3;
	private final static int VENDORS_INDEX = 4;
	private final static int CLASSES_INDEX = 2;
	private static int[][] importCounters;

	private static String accountingSysType;
	private static boolean useCurrentASFile;
	private static String accountingFilename;
	private static String accountingLoc;
	private static String accountingPort;

	private static IAccountingDriver accountingDriver;

	//Managers
	private VendorManager vendorManager = null;
	private CustomerManager customerManager = null;
	private AddressManager addressManager = null;
	private AccountManager accountManager = null;
	private SysUserManager sysUserManager = null;
	private UserToLGManager userToLGManager = null;
	private UserGroupManager userGroupManager = null;
	private UserGroupRelManager userGroupRelManager = null;
	private MemoManager memoManager = null;
	private ContactManager contactManager = null;
	private QBClassManager qbClassManager = null;
	private LocationGroupModule locationGroupModule = null;

	private boolean saveCustomers(ArrayList<OneToManyWrapper> customers) {
		logger.trace("Entering saveCustomers()");

		CustomerRecord customer;
		AddressRecord mainAddress = null;

		// Column 1 counts records attempted and column 0 counts records that finished without an
		// exception. For example, 5 customers with one failing adds 5 to column 1 and 4 to column
		// 0.
		importCounters[CUSTOMERS_INDEX][1] = importCounters[CUSTOMERS_INDEX][1]
				+ customers.size();

		Iterator<OneToManyWrapper> iterator = customers.iterator();
		while (iterator.hasNext()) {
			OneToManyWrapper qbCustomer = iterator.next();
			customer = (CustomerRecord) qbCustomer.getObject();
			mainAddress = null;

			// the note holds the parent accounting ID
			String parentAccountingID = customer.getNote();
			// The note carries the parent accounting ID only. It is cleared before any save so the
			// ID is not stored as the customer's note.
			customer.setNote("");

			try {
				// Customers are matched by accounting ID. A miss creates a new account of type 10,
				// and the customer is linked to it.
				CustomerRecord orgCustomer = customerManager.findByAccountingID(customer.getAccountingID());

				if (orgCustomer == null) {

					AccountRecord accountRecord = accountManager.getNewRecord();
					accountRecord.setTypeID(10);
					// The account is saved first so its ID exists for the customer's account ID
					// and number.
					save(accountRecord);

					// set default shipping terms
					customer.setDefaultShipTermsID(ShippingTermsConst.PREPAID_BILLED.getId());

					customer.setAccountID(accountRecord.getID());
					customer = (CustomerRecord) customerManager.connect(customer);
					// The customer number is the account ID as text, e.g. account 42 gives number
					// "42".
					customer.setNumber(Integer.toString(accountRecord.getID()));

				} else {
					// update customer Record fields
					orgCustomer.setName(customer.getName());

					orgCustomer.setAccountingHash(customer.getAccountingHash());
					orgCustomer.setDateCreated(customer.getDateCreated());
					orgCustomer.setDateLastModified(customer
							.getDateLastModified());
					orgCustomer.setDefaultPaymentTermsID(customer
							.getDefaultPaymentTermsID());
					orgCustomer.setTaxExempt(customer.getTaxExempt());

					// A non-exempt customer has any stored exemption number cleared.
					if (customer.getTaxExempt())
						orgCustomer.setTaxExemptNumber(customer
								.getTaxExemptNumber());
					else
						orgCustomer.setTaxExemptNumber("");

					orgCustomer.setTaxRateID(customer.getTaxRateID());

					// A null incoming credit limit keeps the stored one.
					if (customer.getCreditLimit() != null)
						orgCustomer.setCreditLimit(customer.getCreditLimit());
					// From here on, customer is the stored record, so later saves update it rather
					// than insert.
					customer = orgCustomer;
				}

				// set parent (if it exists)
				if (parentAccountingID != null && !parentAccountingID.isEmpty()) {
					CustomerRecord parentRecord = customerManager.findByAccountingID(parentAccountingID);

					// The parent must already be saved, so a job must come after its parent in the
					// list. An unmatched parent only logs a warning, leaving the parent ID and job
					// depth as they were.
					if (parentRecord != null && parentRecord.getID() > 0) {
						customer.setParentID(parentRecord.getID());

						// set the job depth
						customer.setJobDepth(parentRecord.getJobDepth() + 1);

					} else
						logger.warn("Unable to assign job to parent customer. Job Name: " + customer.getName());
				} else
					customer.setJobDepth(1);

				save(customer); // save first so the customer ID is set for the records below

				for (Object object : qbCustomer.getAssociations()) {

					if (object instanceof SysUserRecord) {

						SysUserRecord salesRepRec = (SysUserRecord) object;

						// Sales reps are matched by initials, ignoring case. With no match, the
						// default salesman is left unchanged.
						SysUserRecord userRec = (SysUserRecord) sysUserManager
								.findByStringCaseInsensitive("SysUser.initials",
										salesRepRec.getInitials());

						if (userRec != null) {

							customer.setDefaultSalesmanID(userRec.getID());
							save(customer);
						}
					} else if (object instanceof AddressRecord) {

						AddressRecord address = (AddressRecord) object;
						AddressRecord orgAddress = null;

						// if customer record exists find default address match for account ID then override
						if (orgCustomer != null) {

							// Only the street, city, state, country and zip are copied onto the
							// existing default address of the same type. Its name and default flag
							// are kept.
							orgAddress = addressManager.findDefaultByTypeAndAccountID(
												customer.getAccountID(), address.getTypeID());
							if (orgAddress != null) {


								orgAddress.setAccountID(customer.getAccountID());
								orgAddress.setAddress(address.getAddress());
								orgAddress.setCity(address.getCity());
								orgAddress.setStateID(address.getStateID());
								orgAddress.setCountryID(address.getCountryID());
								orgAddress.setZip(address.getZip());
								address = orgAddress;
							}
						}

						// This runs for a new customer or when no default of this type exists, and
						// adds the address as a new record under the customer's account.
						if (orgCustomer == null || orgAddress == null) {
										address = (AddressRecord) addressManager.connect(address);
										address.setAccountID(customer.getAccountID());
										address.setName(customer.getName());

						}

						// mainAddress is reset per customer at the top of the loop. Only contacts
						// that come after the default main-office address in the associations get
						// its address ID.
						if (address.getTypeID() == AddressTypeConst.MAIN_OFFICE.getId() && address.getDefaultFlag())
							mainAddress = address;

						save(address);

					} else if (object instanceof MemoRecord) {

						MemoRecord memoRecord = (MemoRecord) object;

						memoRecord = (MemoRecord) memoManager.connect(memoRecord);
						memoRecord.setTableID(CustomerRecord.RECORD_TYPE);
						memoRecord.setRecordID(customer.getID());
						save(memoRecord);

					} else if (object instanceof ContactRecord) {

						ContactRecord contactRecord = (ContactRecord) object;
						ContactRecord orgContactRecord = null;

						// if customer record exists find matching contact for account ID, type and name then override
						if (orgCustomer != null) {

							// A contact matches on account, type and name. Only its value is
							// overwritten.
							orgContactRecord = contactManager.findByAccountTypeName(customer.getAccountID(),
																								contactRecord.getTypeID(),
																								contactRecord.getContactName());
							if (orgContactRecord != null) {
								orgContactRecord.setDatus(contactRecord.getDatus());
								contactRecord = orgContactRecord;
							}
						}

						if (orgCustomer == null || orgContactRecord == null) {
							contactRecord = (ContactRecord) contactManager.connect(contactRecord);
							contactRecord.setAccountID(customer.getAccountID());
						}

						if (mainAddress != null)
							contactRecord.setAddressID(mainAddress.getID());

						save(contactRecord);

					} else if (object instanceof ArrayList) {

						ArrayList temp = (ArrayList) object;

						// Empty lists and lists not holding CustomField objects are ignored.
						if (temp.size() > 0
								&& temp.get(0) instanceof CustomField) {

							// Retrieve custom field
							ArrayList<CustomField> customFields = (ArrayList<CustomField>) object;

							if (customFields != null)
								importCustomFields(customFields,
										CustomerRecord.RECORD_TYPE,
										customer.getID());
						}
					}
				}

				// Counted only after the customer and all its associations saved.
				importCounters[CUSTOMERS_INDEX][0]++;
			} catch (Exception e) {
				logger.warn("Problem importing customer: " + e.getMessage());
				if (customer != null) {
					logger.warn("customer name = " + customer.getName());
				}
			}
		}
		logger.trace("Leaving saveCustomers");
		return true;
	}

	private boolean saveUsers(ArrayList<OneToManyWrapper> users) {
		logger.trace("Entering saveUsers()");
		SysUserRecord sysUserRecord = null;
		UserGroupRecord repGrp = null;
		UserGroupRelRecord repLink = null;
		MemoRecord memoRecord = null; // we'll make a memo record indicating
										// this User has been imported
										// automatically from quickbooks

		importCounters[0][1] = importCounters[0][1] + users.size();

		for (OneToManyWrapper oneToManyWrapper : users){
			sysUserRecord = (SysUserRecord) oneToManyWrapper.getObject();

			String defaultPassword = "fishbowl";
			byte[] newP = null;

			try {
				newP = Password.encode(defaultPassword);
			} catch (Exception e) {
				logger.fatal("Unable to set password:" + e.getMessage());
			}

			sysUserRecord.setUserPwd(new String(newP));

			try {
				sysUserRecord = (SysUserRecord) sysUserManager.connect(sysUserRecord);

				// Read before save, so the report tree is created only for users that had no
				// stored record.
				boolean newUser = sysUserRecord.isNew();
				save(sysUserRecord);

				if (newUser) {

					UserModule userModule = (UserModule) getInstance(UserModule.class);
					userModule.createReportTreeForUser(sysUserRecord);

				}

				// create user to location group link
				int lgID = locationGroupModule.getDefaultLGIDFromUserID(getUserID());
				UserToLGRecord userToLGRecord = userToLGManager.getNewRecord();

				userToLGRecord.setUserID(sysUserRecord.getID());
				userToLGRecord.setLocationGroupID(lgID);
				userToLGRecord.setDefaultFlag(true);

				save(userToLGRecord);

				// make User a sales rep by assigning them membership to the
				// default "Sales Rep" User Group
				repGrp = (UserGroupRecord) userGroupManager
						.findByName("Sales Rep");
				// The group is created on first need. Later users in the same run find it by name.
				if (repGrp == null) {
					repGrp = (UserGroupRecord) userGroupManager.getNewRecord();
					repGrp.setName("Sales Rep");

					save(repGrp);
				}

				repLink = (UserGroupRelRecord) userGroupRelManager.getNewRecord();
				repLink.setGroupID(repGrp.getID());
				repLink.setUserID(sysUserRecord.getID());

				save(repLink);

				// now creating a memo record
				memoRecord = (MemoRecord) memoManager.getNewRecord();

				memoRecord.setDateCreated(Calendar.getInstance().getTime());
				memoRecord.setMemo("User imported as Sales Rep from QuickBooks");
				memoRecord.setUserName("QB Import");
				memoRecord.setTableID(SysUserRecord.RECORD_TYPE);
				memoRecord.setRecordID(sysUserRecord.getID());

				save(memoRecord);

				// Counted only after the user, its links and its memo all saved.
				importCounters[0][0]++;
			} catch (Exception e) {
				logger.warn("Problem importing user:");
				if (sysUserRecord != null) {
					logger.warn("user name = " + sysUserRecord.getUserName());
				}
			}
		}
		logger.trace("Leaving saveUsers");
		return true;
	}

	private boolean saveClasses(ArrayList<OneToManyWrapper> classes) {

		logger.trace("Entering saveClasses()");
		QBClassRecord qbClassRecord = null;

		// maps the full class name to its record for parent lookups
		HashMap<String, QBClassRecord> parentLookupMap = new HashMap<String, QBClassRecord>();
		QBClassModule classModule = (QBClassModule) getInstance(QBClassModule.class);

		importCounters[CLASSES_INDEX][1] += classes.size();

		for (OneToManyWrapper oneToManyWrapper : classes) {
			qbClassRecord = (QBClassRecord) oneToManyWrapper.getObject();
			try {
				qbClassRecord = (QBClassRecord) qbClassManager.connect(qbClassRecord);
				String fullName = qbClassRecord.getName();
				// Each association is a parent name string. With several, the last one sets both
				// parentID and fullName.
				for (Object parent : oneToManyWrapper.getAssociations()) {
					String parentName = (String) parent;
					fullName = parentName + ":" + qbClassRecord.getName();
					int parentID = 0;
					// Parents saved earlier in this run come from the map. Any other parent is
					// resolved through the class module.
					if (parentLookupMap.containsKey(parentName)) {
						
						parentID = parentLookupMap.get(parentName).getID();
					} else {
						parentID = classModule.getQBClassID(parentName, false);
						
					}
					qbClassRecord.setParentID(parentID);
					
				}
				classModule.saveQBClass(qbClassRecord);
				// Stored under the full name so a later class whose parent is "A:B" finds this
				// record. For example, class B with parent A is keyed "A:B".
				parentLookupMap.put(fullName, qbClassRecord);

				importCounters[CLASSES_INDEX][0]++;
			} catch (Exception e) {
				logger.warn("Problem importing class:");
				if (qbClassRecord != null) {
					logger.warn("class name = " + qbClassRecord.getName());
				}
			}
		}

		logger.trace("Leaving saveClasses");
		return true;
	}

	private boolean saveVendors(ArrayList<OneToManyWrapper> vendors) {

		logger.trace("Entering saveVendors()");

		VendorRecord vendor;
		AddressRecord mainAddress = null;

		importCounters[VENDORS_INDEX][1] = importCounters[VENDORS_INDEX][1]
				+ vendors.size();

		Iterator<OneToManyWrapper> iterator = vendors.iterator();
		while (iterator.hasNext()) {
			OneToManyWrapper qbVendor = iterator.next();
			vendor = (VendorRecord) qbVendor.getObject();
			mainAddress = null;

			try {
				// Vendors are matched by name, not accounting ID. A matched vendor takes the
				// incoming accounting ID.
				VendorRecord orgVendor = (VendorRecord)vendorManager.findByName(vendor.getName());

				if (orgVendor == null) {

					AccountRecord accountRecord = (AccountRecord) accountManager.getNewRecord();
					accountRecord.setTypeID(10);
					save(accountRecord);

					// set the default carrier ID
					vendor.setDefaultCarrierID(1);

					// set default shipping terms
					vendor.setDefaultShipTermsID(ShippingTermsConst.PREPAID_BILLED.getId());

					vendor.setAccountID(accountRecord.getID());
					vendor = (VendorRecord) vendorManager.connect(vendor);

				} else {
					// update vendor Record fields
					orgVendor.setAccountingID(vendor.getAccountingID());
					orgVendor.setAccountingHash(vendor.getAccountingHash());
					orgVendor.setDateEntered(vendor.getDateEntered());
					orgVendor.setDateLastModified(vendor.getDateLastModified());
					orgVendor.setDefaultPaymentTermsID(vendor.getDefaultPaymentTermsID());

					vendor = orgVendor;
				}

				save(vendor);
				
				for (Object o : qbVendor.getAssociations()) {

					Object object = o;
					
					if (object instanceof AddressRecord) {

						AddressRecord address = (AddressRecord) object;
						AddressRecord orgAddress = null;

						// if vendor record exists find default address match for account ID then override
						if (orgVendor != null) {

							// The lookup always uses the main-office type, whatever the incoming
							// address type. Each incoming address overwrites that one default,
							// renamed "Main Office".
							orgAddress = addressManager.findDefaultByTypeAndAccountID(vendor.getAccountID(),
									AddressTypeConst.MAIN_OFFICE.getId());

							if (orgAddress != null) {

								orgAddress.setAccountID(vendor.getAccountID());
								orgAddress.setAddressName("Main Office");
								orgAddress.setAddress(address.getAddress());
								orgAddress.setCity(address.getCity());
								orgAddress.setStateID(address.getStateID());
								orgAddress.setCountryID(address.getCountryID());
								orgAddress.setZip(address.getZip());
								address = orgAddress;
							}
						}

						if (orgVendor == null || orgAddress == null) {
							address = (AddressRecord) addressManager
									.connect(address);
							address.setAccountID(vendor.getAccountID());
							address.setName(vendor.getName());
						}

						if (address.getTypeID() == AddressTypeConst.MAIN_OFFICE.getId() && address.getDefaultFlag())
							mainAddress = address;

						save(address);
					} else if (object instanceof MemoRecord) {

						MemoRecord memoRecord = (MemoRecord) object;

						memoRecord = (MemoRecord) memoManager.connect(memoRecord);
						memoRecord.setTableID(VendorRecord.RECORD_TYPE);
						memoRecord.setRecordID(vendor.getID());
						save(memoRecord);

					} else if (object instanceof ContactRecord) {

						ContactRecord contactRecord = (ContactRecord) object;
						ContactRecord orgContactRecord = null;

						// if vendor record exists find matching contact for account ID, type and name then override
						if (orgVendor != null) {

							orgContactRecord = contactManager.findByAccountTypeName(vendor.getAccountID(),
									contactRecord.getTypeID(), contactRecord.getContactName());

							if (orgContactRecord != null) {

								orgContactRecord.setDatus(contactRecord.getDatus());
								contactRecord = orgContactRecord;
							}
						}

						if (orgVendor == null || orgContactRecord == null) {

							contactRecord = (ContactRecord) contactManager.connect(contactRecord);
							contactRecord.setAccountID(vendor.getAccountID());
						}

						if (mainAddress != null)
							contactRecord.setAddressID(mainAddress.getID());

						save(contactRecord);

					}else if (object instanceof ArrayList) {

						ArrayList temp = (ArrayList) object;

						if (temp.size() > 0 && temp.get(0) instanceof CustomField) {

							// Retrieve custom field
							ArrayList<CustomField> customFields = (ArrayList<CustomField>) object;

							if (customFields != null)
								importCustomFields(customFields,
										VendorRecord.RECORD_TYPE,
										vendor.getID());
						}
					}
				}

				importCounters[VENDORS_INDEX][0]++;
			} catch (Exception e) {
				e.printStackTrace();
				logger.warn("Problem importing vendor:" + e.getMessage());
				if (vendor != null) {
					logger.warn("vendor name = " + vendor.getName());
				}
			}
		}
		logger.trace("Leaving saveVendors");
		return true;
	}

	private boolean isValidData() {
		logger.trace("Entering isValidData()");

		// The filename is checked only when an accounting system is set and its current file is
		// not reused. An empty filename is invalid.
		if (!accountingSysType.equals("None") && !useCurrentASFile) {
			if (accountingFilename.equals(""))
				return false;
			try {
				new File(accountingFilename);
			} catch (Exception e) {
				return false;
			}
		}

		logger.trace("Leaving isValidData");
		return true;
	}

	private boolean isAccountingHere() {

		logger.trace("In isAccountingHere()");

		// no remote location or port configured means accounting is local
		return (accountingLoc == null) || (accountingPort == null)
				|| accountingLoc.equals("") || accountingPort.equals("");

	}

	public void onClose() {

		logger.trace("Entering onClose()");
		// The driver may be absent when no accounting system was opened. It is closed before the
		// hooks are removed.
		if (accountingDriver != null) {
			accountingDriver.onClose();
		}
		unregisterHooks(getBroadcaster());
		logger.trace("Leaving onClose");
	}

	private boolean updateCustomer(int customerID) {

		logger.trace("Entering updateCustomer()");
		try {

			CustomerRecord customerRecord = (CustomerRecord) customerManager.findByID(customerID);

			String name = customerRecord.getName();

			Address address = null;

			RepositoryAccounts repo = (RepositoryAccounts) threadContext.getBean(RepositoryAccounts.class);

			// If no default address of these types exists, the update stops with a
			// missing-information error naming the customer.
			address = LogicAddress.getDefaultAddressesByType(
					repo.getAddressesByAccountID(customerRecord.getAccountID()),
					AddressTypeConst.BILLING,
					AddressTypeConst.MAIN_OFFICE);

			if (address == null)
				throw new ExceptionMainFree(CodeObjectConst.CUSTOMER, CodeErrorConst.MISSING_INFORMATION_LISTED,
						new Object[]{name, "a default Main Office Address"});

			int retValue = addModifyCustomerOrVendor(true, customerRecord, name, address, AddressTypeConst.BILLING);

			// A negative result means the driver rejected the change. The shipping address is then
			// not sent, and false is returned with no exception.
			if (retValue < 0) {
				logger.trace("Leaving updateCustomer");
				return false;
			}

			// now do shipping addresses also
			address = LogicAddress.getDefaultAddressesByType(
							repo.getAddressesByAccountID(customerRecord.getAccountID()),
									AddressTypeConst.SHIPPING, AddressTypeConst.SHIPPING);

			// The shipping address is optional. Without a default one, only the billing data is
			// sent.
			if (address != null) {

				retValue = addModifyCustomerOrVendor(true, customerRecord, name, address, AddressTypeConst.SHIPPING);

				if (retValue < 0) {
					logger.trace("Leaving updateCustomer");
					return false;
				}
			}

		} catch (SQLException e) {
			logger.error(e.getMessage());
			appendErrorMessage(e.getMessage());
			return false;
		}

		logger.trace("Leaving updateCustomer");
		return true;
	}

}
