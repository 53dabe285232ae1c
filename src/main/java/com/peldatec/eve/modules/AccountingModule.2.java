package com.peldatec.eve.modules;
import com.peldatec.common.tables.asaccount.ASAccountRecord;
import com.peldatec.common.tables.customfield.CustomFieldRecord;
import com.peldatec.common.tables.inventorylog.InventoryLogRecord;
import com.peldatec.common.tables.paymentterms.PaymentTermsRecord;
import com.peldatec.common.tables.postransaction.POSTransactionRecord;
import com.peldatec.common.tables.qbclass.QBClassRecord;
import com.peldatec.common.tables.sysuser.SysUserRecord;
import com.peldatec.common.tables.taxrate.TaxRateRecord;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.modules.acctdriver.FBAccountingException;
import com.peldatec.eve.modules.acctdriver.IAccountingDriver;
import com.peldatec.eve.modules.acctdriver.IAccountingExportDriver;
import com.peldatec.eve.modules.acctdriver.IAccountingImportDriver;
import com.peldatec.eve.modules.acctdriver.IMSDriver;
import com.peldatec.fb.inventory.CostManager;
import com.peldatec.jdbm.RecordCore;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.dortevia.fbdata.accounting.AccountFBData;
import com.dortevia.sapi.SapiException;
import com.dortevia.sdk.constants.AccountingConst;
import com.dortevia.sdk.constants.AccountingImportTypes;
import com.dortevia.sdk.constants.CostingMethodConst;
import com.dortevia.sdk.constants.MerchantServicesConst;
import com.dortevia.util.annotation.ClientCalled;
import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.TreeSet;
import java.util.concurrent.Semaphore;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/* --------------------------------------------------------------------------------------
 * Module: AccountingModule
 * Description: The main module for accounting integration.
 * --------------------------------------------------------------------------------------
 */
public class AccountingModule extends EVEModule implements AccountingConst, MerchantServicesConst
{
	private Log logger = LogFactory.getLog(this.getClass());

    private static StringBuilder errorMessage = new StringBuilder();

    public final static FBAccountingException ERR_CONNECTION_FAILED = new FBAccountingException("Connect to QuickBooks Failed.", "Unable to connect to QuickBooks.", 6003);
    public final static FBAccountingException ERR_CONNECTION_NULL_RESULT = new FBAccountingException("QuickBooks connections returned a null.", "Unable to read QuickBooks.", 6006);

    /**
     * Set true at the start of each import method and reset on every exit path, including early
     * returns and catch blocks. A path that skips the reset leaves onAdjustInventory ignoring all
     * later adjustments. importAccountingItems does not touch this flag.
     */
    private static boolean currentlyImporting = false;
    /**
     * One permit with fair ordering allows at most one holder at a time, and waiters acquire in
     * arrival order.
     */
    private static final Semaphore alreadyExporting = new Semaphore(1, true);

    private HashMap<String, CustomFieldRecord> customFieldHistory;

    private static boolean mapParts = false;
    private static boolean mapCustomers = false;

    private static String[][] importStrings = {{"Company", "Importing"},
    										   {"Accounts", "Importing"},
                                               {"Classes", "Importing"},
                                               {"Customers", "Importing"},
                                               {"Vendors", "Importing"},
                                               {"Items", "Importing"},   
                                               {"Bill of Materials", "Importing"},
    };
    /**
     * One row per label in importStrings with three counters per row, so 7 by 3 now. Adding a
     * label grows this automatically.
     */
    private static int[][] importCounters = new int[importStrings.length][3];

    private static String[][] exportStrings = {{"Customers", "Exporting"},
                                               {"Vendors", "Exporting"},
                                               {"Bills", "Exporting"},
                                               {"Vendor Credits", "Exporting"},
                                               {"Invoices", "Exporting"},
                                               {"Credit Memos", "Exporting"},
                                               {"Sales Receipts", "Exporting"},
                                               {"Payments", "Exporting"},
                                               {"Inventory Adjustments", "Exporting"},
                                               {"Manufacturing Adjustments", "Exporting"},
                                               {"Shipping", "Exporting"},
                                               {"Item Receipts", "Exporting"},
                                               {"Reconciled Item Receipts", "Exporting"},
    										   {"Reconciled Ship Items", "Exporting"},
                                               {"Misc. Items", "Exporting"},
                                               };
    /**
     * One row per label in exportStrings with three counters per row, so 15 by 3 now.
     */
    private static int[][] exportCounters = new int[exportStrings.length][3];

    /**
     * Matched by position with hookMethods: entry i here goes with method name i there, so
     * POSTransactionRecord.TABLE_ID at index 9 pairs with onPaymentEvent. Both arrays hold 16
     * entries, so add, remove or reorder entries in both together.
     */
    protected final static int[] tableTriggerIDs = {CustomerModule.TRIGGER_CUSTOMER_CHANGE,
                                                    VendorModule.TRIGGER_VENDOR_CHANGE,
                                                    InventoryModule.TRIGGER_ADD_INITIAL,
                                                    InventoryModule.TRIGGER_SCRAP,
                                                    InventoryModule.TRIGGER_CYCLE_COUNT_ADJ,
                                                    InventoryModule.TRIGGER_PART_COGS_CHANGES,
                                                    SOModule.TRIGGER_SOITEM_FULFILLED,
                                                    POModule.TRIGGER_POITEM_FULFILLED,
                                                    ShipModule.TRIGGER_ORDER_SHIPPED,
                                                    POSTransactionRecord.TABLE_ID,
                                                    PartModule.TRIGGER_DELETE_PRE,
                                                    InventoryModule.TRIGGER_PART_MANUFACTURED,
                                                    CustomerModule.TRIGGER_DELETE_PRE,
                                                    VendorModule.TRIGGER_DELETE_PRE,
                                                    ReceivingModule.TRIGGER_RECONCILED_ITEMS,
                                                    POModule.TRIGGER_DELETE_ITEM_PRE};

    /**
     * Keep the same order and length as tableTriggerIDs. The names defined in this class, such as
     * onAddInventory, take a single EVEvent and return an int.
     */
    protected final static String[] hookMethods = {"onCustomerEvent",
                                                   "onVendorEvent",
                                                   "onAddInventory",
                                                   "onScrapInventory",
                                                   "onCycleCountAdj",
                                                   "onPartCogsChange",
                                                   "onSOItemFulfilled",
                                                   "onPOItemFulfilled",
                                                   "onOrderShipped",
                                                   "onPaymentEvent",
                                                   "onPrePartDelete",
                                                   "onManufactureEvent",
                                                   "onCustomerDelete",
                                                   "onVendorDelete",
                                                   "onReconciledItems",
                                                   "onDeletePOItem"};

	private static String accountingSysType = "None";
    private static int merchantServicesType = 0;
    private static boolean useCurrentASFile = true;
    private static String accountingFilename = "";
    private static String accountingLoc = "";
    private static String accountingPort = "";
    private static String orgAccountingSysType = "";
    private static String orgAccountingFilename = "";
    private static String orgAccountingLoc = "";
    private static String orgAccountingPort = "";

    private static IAccountingDriver accountingDriver = null;
    private static IAccountingImportDriver accountingImportDriver = null;
    private static IAccountingExportDriver accountingExportDriver = null;
    private static IMSDriver merchantSerivesDriver = null;

    private static int numCurrentlyConnected = 0;
    private static HashMap<Integer, AccountFBData> listAccountData = null;

    static {
        // Each property name maps to itself.
        sysPropertyNames.put("Create Bill on Reconcile", "Create Bill on Reconcile");
        sysPropertyNames.put("Acct Update CV on fly", "Acct Update CV on fly");
        sysPropertyNames.put("AlwaysExportManufSummary", "AlwaysExportManufSummary");
        sysPropertyNames.put("AlwaysExportOrderSummary", "AlwaysExportOrderSummary");
        sysPropertyNames.put("addCustomerRefToInventoryJE", "addCustomerRefToInventoryJE");
        sysPropertyNames.put("ExportSONumToOther", "ExportSONumToOther");
        sysPropertyNames.put("ExportFBOrderNumToAcctOrderNum", "ExportFBOrderNumToAcctOrderNum");
        sysPropertyNames.put("distributeRule", "distributeRule");
        sysPropertyNames.put("AllowCostingMethodToBeChanged", "AllowCostingMethodToBeChanged");
        sysPropertyNames.put("Export Order Item Note", "Export Order Item Note");
        sysPropertyNames.put("QBVersion", "QBVersion");
        sysPropertyNames.put("Acct Costing Method", "Acct Costing Method");
    }

    public AccountingModule()
    {
        try
        {
            // Each construction registers another hook. At JVM exit each hook closes the shared
            // static driver connection if one exists. Failures are printed or ignored and never
            // rethrown, so shutdown continues.
            Runtime.getRuntime().addShutdownHook(new Thread("AccountingShutdownHook") {
                @Override
                public void run()
                {
                    try
                    {
                        if (accountingDriver != null)
                            accountingDriver.closeConnection();
                    } catch (NullPointerException e)
                    {

                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }
        catch (Exception be)
        {
        }
    }
    
	public boolean configuredBefore()
	{
		// Returns false only when the response carries a FAIL entry. Any other response counts as
		// configured.
		EVEvent response = configuredBefore(null);
		if (response.get("FAIL") != null)
			return false;
		else
			return true;
	}

	/**
	 * On false, the not-integrated message is written into response so callers can return it as
	 * is.
	 */
	private boolean isAccountingSystemDefined(EVEvent response)
	{
		if (isAccountingSystemDefined())
		{
			return true;
		}
		else
		{
			setError(response, "You are not currently integrated with QuickBooks.  Please go through the 'Accounting Configuration Wizard' to integrate and then try Exporting/Importing again.");
		}

		return false;
	}

    @ClientCalled
	public EVEvent getASAccount(EVEvent event)
	{
		EVEvent response = EVEventUtil.createResponse(event, 105);

		try
		{
			String asAccountName = null;
			Integer asAccountID = null;
			if (event.contains("asAccountName"))
			{
				asAccountName = event.getString("asAccountName");
			}

			if (event.contains("asAccountID"))
			{
				asAccountID = event.getInt("asAccountID");
			}

			ASAccountRecord asAccountRecord = getASAccount(asAccountName, asAccountID);

			// A missing record replaces the whole response with an exception event. Both lookup
			// keys are optional and may be null.
			if (asAccountRecord == null)
				response = EVEventUtil.exceptionEvent(event, new Exception("ASAccount reference was not provided."));

			if (asAccountRecord != null)
			{
				response.addObject("asAccountRecord", asAccountRecord.getCore());
			}
		}
		catch (Exception e)
		{
			response = EVEventUtil.exceptionEvent(event, e);
		}

		return response;
	}

    @ClientCalled
	public EVEvent getASAccountList(EVEvent event)
	{
		EVEvent response = EVEventUtil.createResponse(event, 105);

		try
		{
			ArrayList<AccountFBData> ret = getASAccountList();
            // Sent as a fresh ArrayList copy, cast to Serializable for addZip.
            response.addZip("FBD_WholeList", (Serializable) new ArrayList(ret));
		}
		catch (Exception e)
		{
			response = EVEventUtil.exceptionEvent(event, e);
		}

		return response;
	}

	public EVEvent importSalesTaxRates(EVEvent event)
	{
		// Set before the availability checks, so each return below must reset it.
		currentlyImporting = true;
	    boolean connectFlag = false;

        logger.trace("In AccountingModule:importSalesTaxRates()");
        EVEvent response = EVEventUtil.createResponse(event, 102);
        customFieldHistory = new HashMap<String, CustomFieldRecord>();
	    if (isAccountingHere() == false)
	    {
		    response = rethrowEvent(event);
		    currentlyImporting = false;
		    return response;
	    }

		if (isAccountingSystemDefined(response) == false)
		{
			currentlyImporting = false;
			return response;
        }

	    try
	    {
		    if (!connect())
		    {
				currentlyImporting = false;
			    setError(response);
			    return response;
		    }
		    connectFlag = true;

		    // A null result means the driver failed, and its message is returned. An empty
		    // collection is a normal finish with no error set.
		    Collection items = importSalesTaxRate();

		    if (items == null)
		    {
			    setError(response, accountingDriver.getErrorMessage());
				currentlyImporting = false;
			    return response;
		    }
		    else if (items.size() == 0)
		    {
				currentlyImporting = false;
			    return response;
		    }
	    } catch (Exception e)
	    {
			e.printStackTrace();
		    // The connection is closed only if connect() succeeded, while rollback runs either
		    // way.
		    if (connectFlag)
		    {
			    closeConnection();
		    }
		    rollback();
		    response = EVEventUtil.exceptionEvent(event, e);
		}

		currentlyImporting = false;
		return response;
	}

    @ClientCalled
    public EVEvent importPaymentTerms(EVEvent event)
	{
	    boolean connectFlag = false;

        currentlyImporting = true;
        logger.trace("In AccountingModule:importPaymentTerms()");
        EVEvent response = EVEventUtil.createResponse(event, 102);

        if (isAccountingHere() == false)
	    {
		    response = rethrowEvent(event);
		    currentlyImporting = false;
		    return response;
	    }

		if (isAccountingSystemDefined(response) == false)
		{
			currentlyImporting = false;
			return response;
		}
        try
        {
            if (!connect())
            {
		        currentlyImporting = false;
                setError(response);
                return response;
            }
            connectFlag = true;
            ArrayList<PaymentTermsRecord> items = importPaymentTerms();
            if (items.size() == 0 ) {
                currentlyImporting = false;
                return response;
            }
        } catch (SapiException se)
        {
            // 6003 and 6006 are the codes of ERR_CONNECTION_FAILED and ERR_CONNECTION_NULL_RESULT.
            // These cases only set an error and leave the connection and pending changes as they
            // are. Any other code prints the trace, closes the connection, rolls back and returns
            // an exception event.
            switch (se.getStatusCode())
            {
                case 6003:
                {
                    setError(response);
                    break;
                }
                case 6006:
                {
                    setError(response, accountingDriver.getErrorMessage());
                    break;
                }
                default:
                {
                	se.printStackTrace();
                	closeConnection();
                	rollback();
                    response = EVEventUtil.exceptionEvent(event, se);
                    break;
                }
            }
	        currentlyImporting = false;
            return response;
        } catch (Exception e)
        {
            e.printStackTrace();
            if (connectFlag)
            {
                closeConnection();
            }
            rollback();
            response = EVEventUtil.exceptionEvent(event, e);
        }
	    currentlyImporting = false;
        return response;
    }

    @ClientCalled
    public EVEvent importCompany(EVEvent event) {
	    boolean connectFlag = false;

        currentlyImporting = true;
        logger.trace("In AccountingModule:importCompany()");
        EVEvent response = EVEventUtil.createResponse(event, 102);

        try
        {
	        if (isAccountingHere() == false)
	        {
		        response = rethrowEvent(event);
		        currentlyImporting = false;
		        return response;
	        }

			if (isAccountingSystemDefined(response) == false)
			{
				currentlyImporting = false;
				return response;
			}

            // connectFlag is passed by value, so it stays false here whatever the callee does with
            // its copy.
            importCompany(connectFlag);
        } catch (SapiException se)
        {
            switch (se.getStatusCode())
            {
                case 6003:
                {
                    setError(response);
                    break;
                }
                case 6006:
                {
                    setError(response, accountingDriver.getErrorMessage());
                    break;
                }
                default:
                {
                	se.printStackTrace();
                	closeConnection();
                	rollback();
                    response = EVEventUtil.exceptionEvent(event, se);
                    break;
                }
            }
	        currentlyImporting = false;
            return response;
        } catch (SQLException sqle) {
	        String errorMessage = "Couldn't find the companyRecord.";
	        logger.fatal(errorMessage);
            setError(response);
	        currentlyImporting = false;
	        return response;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Unlike importSalesTaxRates, no connect flag is checked before closing.
            closeConnection();
            rollback();
            response = EVEventUtil.exceptionEvent(event, e);
        }
	    currentlyImporting = false;
        return response;
    }

    @ClientCalled
    public EVEvent importUsers(EVEvent event) {

        currentlyImporting = true;
        logger.trace("In AccountingModule:importUsers()");
        EVEvent response = EVEventUtil.createResponse(event, 102);
        customFieldHistory = new HashMap<String, CustomFieldRecord>();
        try
        {
	        if (isAccountingHere() == false)
	        {
		        response = rethrowEvent(event);
		        currentlyImporting = false;
		        return response;
	        }

			if (isAccountingSystemDefined(response) == false)
			{
				currentlyImporting = false;
				return response;
			}

	        if (!connect())
	        {
		        setError(response);
		        currentlyImporting = false;
		        return response;
	        }
	        importUsers();
        } catch (SapiException se)
        {
            switch (se.getStatusCode())
            {
                case 6003:
                {
                    setError(response);
                    break;
                }
                case 6006:
                {
                    setError(response, accountingDriver.getErrorMessage());
                    break;
                }
                default:
                {
                	se.printStackTrace();
                	closeConnection();
                	rollback();
                    response = EVEventUtil.exceptionEvent(event, se);
                    break;
                }
            }
	        currentlyImporting = false;
            return response;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            closeConnection();
	        rollback();
            response = EVEventUtil.exceptionEvent(event, e);
        }
	    currentlyImporting = false;
        return response;
    }

	public int onAddInventory(EVEvent event)
	{
		return onAdjustInventory(event, 1);
	}

	public int onScrapInventory(EVEvent event)
	{
		return onAdjustInventory(event, 2);
	}

	public int onCycleCountAdj(EVEvent event)
	{
		return onAdjustInventory(event, 3);
	}

	public int onPartCogsChange(EVEvent event)
	{
		return onAdjustInventory(event, 5);
	}

	/**
	 * The type comes from the hook wrappers above: 1 is add, 2 scrap, 3 cycle count and 5 cost
	 * change. Returns 0 when posted or skipped during an import, -1 after an SQLException, and -2
	 * when a standard-costing cost change is skipped. Other exceptions propagate to the caller.
	 */
	public int onAdjustInventory(EVEvent event, int type)
	{
		logger.trace("In onAdjustInventory");
        int retValue = 0;

        // While an import has set currentlyImporting, adjustments are dropped and 0 is returned,
        // so changes made by the import itself are not posted back. The flag is a plain static
        // boolean shared by all instances and threads.
        if (currentlyImporting)
            return 0;

		int partID = event.getInt("Part ID");
		Money amount = Money.moneyZero;
		Money prevCOGS = null;
		Money curCOGS = null;
		Quantity quantity = (Quantity) event.get("Quantity");
        int customerID = event.getInt("CustomerID");
		// Type 5 is a cost of goods change.
		if (5 == type)
		{
			// For a cost change the quantity is the on-hand quantity, not the event's Quantity.
			// The amount stays Money.moneyZero, and the old and new COGS carry the value instead.
			quantity = (Quantity) event.get("QuantityOnHand");
			prevCOGS = event.getMoney("previousCogsValue");
			curCOGS = event.getMoney("currentCogsValue");
			if (CostingMethodConst.CM_STANDARD == CostManager.getCostingMethod()
					&& isOnlyReconciledReceiptsForPart(partID))
			{
				// In standard costing, ignore reconciled receipt items if that's currently the only cost source for this part.
				return -2;
			}
		}
		else 
		{
			// Types other than 5 leave prevCOGS and curCOGS null.
			amount = event.getMoney("totalCost");
		}

		int qbClassID = event.getInt("qbClassID");

		InventoryLogRecord inventoryLogRecord = null;
		// The inventoryLog and Cycle Date entries are optional, and an absent entry passes null.
		if (event.contains("inventoryLog"))
			inventoryLogRecord = new InventoryLogRecord((RecordCore)event.getObject("inventoryLog"));

		Date date = null;
		if (event.contains("Cycle Date"))
			date = event.getDate("Cycle Date");

        try
        {
			onAdjustInventory(type, amount, prevCOGS, curCOGS, quantity, partID, qbClassID, inventoryLogRecord, date, customerID);
        } catch (SQLException e)
        {
            // The message is logged and kept through appendErrorMessage, and the caller sees -1.
            String errorMessage = e.getMessage();
            logger.fatal(errorMessage);
            appendErrorMessage(errorMessage);
            retValue = -1;
        }

		return retValue;
	}

	/**
	 * Returns true as soon as one ReceiptItem for the part belongs to a Receipt with statusID 20.
	 * It does not look at other statuses or other cost sources. An SQLException is logged and
	 * yields false, so the cost change then goes ahead. partID is an int, so the concatenated SQL
	 * holds only digits there.
	 */
	private boolean isOnlyReconciledReceiptsForPart(int partID)
	{
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT * \n");
		sql.append("FROM ReceiptItem\n");
		sql.append("INNER JOIN Receipt on (Receipt.statusID = 20 AND ReceiptItem.receiptID = Receipt.ID)\n");
		sql.append("WHERE ReceiptItem.partid = ").append(partID);

		boolean retvalue = false;
		ResultSet rs;
		try
		{
			rs = getDBManager().select(sql.toString());
			if (rs != null)
			{
				if (rs.next())
				{
					// Found at least one for the given part.
					retvalue = true;
				}
				rs.close();
			}
		}
		catch (SQLException e)
		{
			logger.fatal("Invalid SQL query: " + sql.toString());
		}

		return retvalue;
	}

	@ClientCalled
    public EVEvent importClasses(EVEvent event) {

        currentlyImporting = true;
	    logger.trace("In AccountingModule:importClasses()");
        EVEvent response = EVEventUtil.createResponse(event, 102);
        try
        {
	        if (isAccountingHere() == false)
	        {
		        response = rethrowEvent(event);
		        currentlyImporting = false;
		        return response;
	        }

			if (isAccountingSystemDefined(response) == false)
			{
				currentlyImporting = false;
				return response;
			}

            importClasses();
        } catch (SapiException se)
        {
            switch (se.getStatusCode())
            {
                case 6003:
                {
                    setError(response);
                    break;
                }
                case 6006:
                {
                    setError(response, accountingDriver.getErrorMessage());
                    break;
                }
                default:
                {
                	se.printStackTrace();
                	closeConnection();
                	rollback();
                    response = EVEventUtil.exceptionEvent(event, se);
                    break;
                }
            }
	        currentlyImporting = false;
            return response;
        } catch (Exception e)
        {
            e.printStackTrace();
	        closeConnection();
	        rollback();
            response = EVEventUtil.exceptionEvent(event, e);
        }
	    currentlyImporting = false;
        return response;
    }
    
	@ClientCalled
	public EVEvent importAccountingItems(EVEvent event)
	{
		TreeSet<AccountingImportTypes> importTypes = (TreeSet<AccountingImportTypes>) event.getObject("ImportSet");
		EVEvent response = EVEventUtil.createResponse(event, 102);
		boolean connectFlag = false;

		int locationID = event.getInt("Acct InventoryLocationID");
		// A location is required only when inventory quantities are requested. A zero or negative
		// ID fails here before any connection is made.
		if (importTypes.contains(AccountingImportTypes.InventoryQuantities) && locationID <= 0)
		{
			String message = "The location has not been set.";
			logger.fatal(message);
			response = EVEventUtil.exceptionEvent(event, new IllegalArgumentException("No location ID was provided for the importing of parts."));
			return response;
		}

		InventoryModule inventoryModule = (InventoryModule) getInstance(InventoryModule.class);

		try
		{
			// connectFlag is passed by value and stays false here, whatever the callee does with
			// its copy.
			importAccountingItems(importTypes, response, locationID, inventoryModule, connectFlag);
		}
		catch (SapiException se)
		{
			// Unlike the single-type imports, these cases return at once and neither close the
			// connection nor roll back. 6004 rethrows the event, 6005 reports that no accounting
			// system is integrated, and 6007 passes the exception text to the client. The default
			// case falls through to the finally block and the final return.
			switch (se.getStatusCode())
			{
				case 6003:
				{
                    setError(response);
                    return response;
                }
                case 6006:
				{
					setError(response);
					return response;
				}
				case 6004:
				{
					response = rethrowEvent(event);
					return response;
				}
				case 6005:
				{
					setError(response, "You are not currently integrated with QuickBooks.  Please go through the 'Accounting Configuration Wizard' to integrate and then try Exporting/Importing again.");
					return response;
				}
				case 6007:
				{
					setError(response, se.getMessage());
					return response;
				}
				default:
				{
					se.printStackTrace();
					closeConnection();
					rollback();
					response = EVEventUtil.exceptionEvent(event, se);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			closeConnection();
			rollback();
			response = EVEventUtil.exceptionEvent(event, e);
		}
		finally
		{

			// Runs on every exit, including the early returns above and failed imports. Clients
			// are told to reload accounts, tax rates, terms, classes, users and addresses, and the
			// part, product, customer and vendor lists are rebuilt even when nothing was imported.
			getBroadcaster().broadcastEvent(RepositoryUtil.changedRecordBroadcast(event.getDestination(), ASAccountRecord.TABLE_ID, null));
            getBroadcaster().broadcastEvent(RepositoryUtil.changedRecordBroadcast(event.getDestination(), TaxRateRecord.TABLE_ID, null));
			getBroadcaster().broadcastEvent(RepositoryUtil.changedRecordBroadcast(event.getDestination(), PaymentTermsRecord.TABLE_ID, null));
			getBroadcaster().broadcastEvent(RepositoryUtil.changedRecordBroadcast(event.getDestination(), QBClassRecord.TABLE_ID, null));
			getBroadcaster().broadcastEvent(RepositoryUtil.changedRecordBroadcast(event.getDestination(), SysUserRecord.TABLE_ID, null));
			getBroadcaster().broadcastEvent(RepositoryUtil.changedRecordBroadcast(event.getDestination(), CompanyModule.TRIGGER_UPDATE_ADDRESSES, null));
			((PartModule)getInstance(PartModule.class)).listPartsBigRefresh();
			((ProductModule)getInstance(ProductModule.class)).listProductsBigRefresh();
			((CustomerModule)getInstance(CustomerModule.class)).listCustomersBigRefresh();
            ((VendorModule)getInstance(VendorModule.class)).listVendorsBigRefresh();
		}

		return response;
	}

}
