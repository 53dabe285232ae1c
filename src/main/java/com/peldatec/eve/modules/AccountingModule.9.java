package com.peldatec.eve.modules;
import com.peldatec.common.data.accounting.IOrder;
import com.peldatec.common.data.accounting.IOrderItem;
import com.peldatec.common.data.accounting.Order;
import com.peldatec.common.data.accounting.OrderItem;
import com.peldatec.common.data.util.CachedLookup;
import com.peldatec.common.data.util.Lookup;
import com.peldatec.common.tables.asaccount.ASAccountRecord;
import com.peldatec.common.tables.assocpricetype.AssocPriceTypeManager;
import com.peldatec.common.tables.assocpricetype.AssocPriceTypeRecord;
import com.peldatec.common.tables.itemadjust.ItemAdjustManager;
import com.peldatec.common.tables.itemadjust.ItemAdjustRecord;
import com.peldatec.common.tables.part.PartRecord;
import com.peldatec.common.tables.poitem.POItemRecord;
import com.peldatec.common.tables.postso.PostSOManager;
import com.peldatec.common.tables.postso.PostSORecord;
import com.peldatec.common.tables.postsoitem.PostSOItemManager;
import com.peldatec.common.tables.postsoitem.PostSOItemRecord;
import com.peldatec.common.tables.product.ProductRecord;
import com.peldatec.common.tables.receiptitem.ReceiptItemRecord;
import com.peldatec.common.tables.shipitem.ShipItemRecord;
import com.peldatec.common.tables.so.SORecord;
import com.peldatec.common.tables.soitem.SOItemManager;
import com.peldatec.common.tables.soitem.SOItemRecord;
import com.peldatec.common.tables.sysproperties.SysPropertiesManager;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.dortevia.fbo.tracking.PartTracking;
import com.dortevia.sapi.ObjectManager;
import com.dortevia.sapi.SapiException;
import com.dortevia.sapi.SapiFactory;
import com.dortevia.sdk.constants.AccountingConst;
import com.dortevia.sdk.constants.AcctTransConst;
import com.dortevia.sdk.constants.MerchantServicesConst;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.sdk.constants.SOTypeConst;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 Purpose: To handle data exchange between EVENT and a Accountancy package
 */
public class AccountingModule extends EVEModule implements
        AccountingConst, MerchantServicesConst {
	
    private Log logger = LogFactory.getLog(getClass());

    private CachedLookup cachedLookup;
    private SysPropertiesManager sysPropertiesManager = null;
    private ItemAdjustManager itemAdjustManager = null;
    private SOItemManager soItemManager = null;
    private PostSOManager postSOManager = null;
    private PostSOItemManager postSOItemManager = null;
    private Lookup lookup = null;

    /**
     * These flags are passed to getDefaultAccount to choose the default account for non-inventory
     * costs. They are public and mutable, so callers can change the choice.
     */
    public boolean DA_EXPENSE = DA_INVENTORY;
    public boolean DA_COGS = false;

    // Cache of QB class ID to full QB class name
    private HashMap<Integer, String> cachedHashMapOfFullClassName = null;

	/**
	 * Get a list of invoices, sales receipts, and refunds. For Convenience sake, when asking for one, actually 
	 * get all Invoices, Sales Receipts, and Refunds.
	 * Pull posted sales orders from EVENT.
	 * 
	 * MUST pass in lists that are already created. 
	 * 
	 * @param invoices list of invoices - will be populated.
	 * @param salesReceipts list of sales receipts - will be populated
	 * @param refunds list of refunds - will be populated
	 * @return true if successfully done.
	 */
    public boolean getInvoicesSalesReceiptsOrRefunds( ArrayList<IOrder> invoices,
			ArrayList<IOrder> salesReceipts, ArrayList<IOrder> refunds ) {
    	logger.trace("Entering getInvoicesSalesReceiptsOrRefunds()");
    	boolean retValue = true;
    	
        // Export Order Items Notes?
        boolean addSONotes = false;
        // Boolean.valueOf yields false for a missing property, so notes are exported only when
        // this JVM property is "true".
        String str = System.getProperty( "Export Order Item Note" );
        addSONotes = Boolean.valueOf( str );
        // Export Tracking?
        boolean exportTrackingToQB = this.sysPropertiesManager.getBooleanSysProperty(
                "exportTracking", true );
        SOModule soModule = (SOModule)getInstance( SOModule.class );
        UOMModule uomModule = (UOMModule)getInstance( UOMModule.class );
        // Get an Object Manager
        ObjectManager objectManager;
        try {
            // If the object manager cannot be created, the method returns false before any list is
            // touched.
            objectManager = SapiFactory.createSapiCreator( this ).createObjectManager();
        } catch ( SapiException e ) {
            e.printStackTrace();
            logger.error( e.getMessage() );
            return false;
        }

        AssocPriceTypeManager assocPriceTypeManager = AssocPriceTypeManager.getInstance( this.getDBManager() );
        
        // PSO
        List<PostSORecord> postSORecords;
        try {
        	// Get all posted sales orders with status 50.
        	postSORecords = this.postSOManager.findAllByStatusID( 50 );
        	// With no posted sales orders in status 50, the method returns true and leaves the
        	// three lists untouched.
        	if (postSORecords.size() == 0) {
        		logger.trace("Leaving getInvoicesSalesReceiptsOrRefunds");
        		return true;
        	}
        	
            // For PostSO Records
            for ( PostSORecord postSORecord : postSORecords ) {
                List<PostSOItemRecord> postSOItemRecords = this.postSOItemManager.findAllByPostSOID(postSORecord.getID());
                // Create a HashMap for the soItems if need to combine
                HashMap<Integer, OrderItem> soItemIDToOrderItemMap = new HashMap<Integer, OrderItem>();
                SORecord soRecord = cachedLookup.getSO(postSORecord.getSOID());
                Order order = soToOrder(soRecord);
                order.setBaseRecord( postSORecord );

                // Set Date - get from postSO
                Date date = postSORecord.getPostDate();
                // Both dates come from the posting, not from the sales order.
                order.setDate( date);
                order.setDatePosted( date );
                // Get all SOItem Records
                ArrayList<SOItemRecord> soItems = this.soItemManager.findAllBySOID(postSORecord.getSOID());
                // If the first item is a subtotal, a percentage discount or a percentage tax,
                // add its dependant specials first
                Iterator<SOItemRecord> tempIter = soItems.iterator();
                // When the order opens with a subtotal, a percentage discount or a percentage tax,
                // its dependant specials are added before any posted item.
                if ( tempIter.hasNext() ) {
                    SOItemRecord firstSOItem = tempIter.next();
                    int firstSOItemType = firstSOItem.getTypeID();
                    if ( firstSOItemType == SOItemTypeConst.SUBTOTAL.getId() || firstSOItemType == SOItemTypeConst.DISCOUNT_PERCENTAGE.getId() ||
                            (firstSOItemType == SOItemTypeConst.TAX.getId() && firstSOItem.getAdjustPercentage().greaterThan(0)) ) {
                        // Do We add any Discount/Taxes here
                        addAnyOtherSpecials( order, firstSOItem.getSOLineItem(), soItems );
                    }
                }
                // -1 means no subtotal is pending. Otherwise this holds the SO line number of a
                // subtotal whose taxes and discounts are still owed.
                int curDependantLineItem = -1;
                for ( PostSOItemRecord postSOItemRecord : postSOItemRecords ) {
                    OrderItem orderItem = new OrderItem();
                    StringBuilder tracking = new StringBuilder();
                    orderItem.setBaseRecord( postSOItemRecord );
                    // Posted items are matched against this SO's items. A lookup miss yields null.
                    SOItemRecord soItemRecord = findSOItemByID( postSOItemRecord.getSOItemID(), soItems );
                    assert soItemRecord != null : "Trying to get a soItemRecord that is not setup properly.";
                    Quantity qty = postSOItemRecord.getQty();
                    Money totalCost = postSOItemRecord.getPostedTotalCost();

                    orderItem.setQuantity( qty );
                    // For discounts and subtotals, check if need to take care or any dependant taxes, etc.
                    if ( curDependantLineItem != -1 && curDependantLineItem < soItemRecord.getSOLineItem() ) {
                        // Change in the dependent id
                        addAnyOtherSpecials( order, curDependantLineItem, soItems );
                        curDependantLineItem = -1;
                    }
                    ASAccountRecord asAccountRecord;
					if (soItemRecord.getTypeID() == SOItemTypeConst.DISCOUNT_AMOUNT.getId()) {
                        // The order item type is set only for discounts, credits, taxes and drop
                        // ships. Other SO item types leave it as created.
                        orderItem.setOrderItemType( 2 );
                        try {
                            // Get the discount record using the product number
                            ItemAdjustRecord discount = this.itemAdjustManager
                                    .findByName(soItemRecord.getProductNum());
                            // Check for the proper row
                            if (discount == null) {
                                // This exception ends the whole export through the SapiException
                                // catch below, not just this item.
                                throw new SapiException(
                                        11,
                                        "SO #" + soRecord.getNum()
                                                + " has a discount ("
                                                + soItemRecord.getProductNum()
                                                + ") which does not exist.");
                            }
                            // Use the ASAccountRecord account IDs from 
                            // the discount
                            asAccountRecord = this.getAccountRecord(discount
                                    .getIncomeAsAccountID(),
                                    "Acct ID Discount Income", "");
                            orderItem.setIncomeASAccountRecord( asAccountRecord );
                            asAccountRecord = this.getAccountRecord(discount
                                    .getExpenseAsAccountID(),
                                    "Acct ID Discount Expense", "");
                            orderItem.setExpenseAccount( asAccountRecord );
                        } catch (SQLException e) {
                            e.printStackTrace();
                            logger.error(e.getMessage());
                        }
                    } else if ( soItemRecord.getTypeID() == SOItemTypeConst.CREDIT_RETURN.getId() || soItemRecord.getTypeID() == SOItemTypeConst.MISC_CREDIT.getId() ) {
                        // Set Order Item Type
                        orderItem.setOrderItemType( 4 );
                    } else if ( soItemRecord.getTypeID() == SOItemTypeConst.TAX.getId() ) {
                        orderItem.setOrderItemType( 5 );
                    } else if ( soItemRecord.getTypeID() == SOItemTypeConst.DROP_SHIP.getId() ) {
                        orderItem.setOrderItemType( 7 );
                    }

                    orderItem.setUOMName( uomModule.getUOMName( soItemRecord.getUOMID() ) );
                    orderItem.setUOMCode( uomModule.getUOMCode( soItemRecord.getUOMID() ) );
					// Set Part Type: Inventory, NonInventory, Miscellaneous Item (soItem with a zero cost)
                    // Product/separator/description
					StringBuilder desc;
					// A positive product ID marks a product-backed line. All other lines are
					// treated as miscellaneous items.
					if ( soItemRecord.getProductID() > 0 ) {
						ProductRecord productRecord = cachedLookup.getProduct( soItemRecord.getProductID() );
						PartRecord partRecord = cachedLookup.getPart( productRecord.getPartID() );
						// Both settings are JVM system properties that default to true. They are
						// re-read for every product line.
						boolean prefixNumber = Boolean.parseBoolean(System.getProperty("AcctPrefixDescWNumber", "true"));
						boolean appendUOM = Boolean.parseBoolean(System.getProperty("AcctAppendDescWUOM", "true"));
						desc = new StringBuilder();
						if (prefixNumber) {
							desc.append(productRecord.getNum()).append(" - ");
						}
						desc.append(soItemRecord.getDescription());
						// The UOM suffix is added only when the SO item's UOM differs from the
						// product's own UOM.
						if (appendUOM && soItemRecord.getUOMID() != productRecord.getUOMID()) {
							desc.append(" (UOM = ").append(orderItem.getUOMName()).append( ")");
						}
						if ( partRecord.getTypeID() == PartTypeConst.SHIPPING.getId() ) {
	                        asAccountRecord = this.getAccountRecord(productRecord.getIncomeAccountID(), "Acct ID ShippingIncome", "Product");
							orderItem.setIncomeASAccountRecord( asAccountRecord );
						} else {
	                        asAccountRecord = this.getAccountRecord(productRecord.getIncomeAccountID(), "Acct ID salesRetail", "Product");
							orderItem.setIncomeASAccountRecord( asAccountRecord );
						}

						orderItem.setPartType(PartTypeConst.getConstant(Integer.valueOf(partRecord.getTypeID())));
						if ( orderItem.isInventory() ) {
							orderItem.setCostOfGoodsSold( totalCost );
	                        asAccountRecord = this.getAccountRecord(partRecord.getCogsAccountID(), "Acct ID cogsAccount", "Part");
							orderItem.setCogsAccount( asAccountRecord );
	                        asAccountRecord = this.getAccountRecord(partRecord.getInventoryAccountID(), "Acct ID inventoryAsset", "Part");
							orderItem.setInventoryAssetAccount( asAccountRecord );
							// Export Tracking?
							ArrayList<PartTracking> partTrackingList = objectManager.getPartTrackingList(partRecord.getID());
							// Tracking is appended only for inventory parts that have tracking
							// defined, and only while the exportTracking system property is on.
							// That property defaults to true.
							if ( !partTrackingList.isEmpty() && exportTrackingToQB ) {
								// Sales Order can reflect the shipping and tracking in two different ways.
								// If a POS SO, then the Tracking for Shipping and the Tracking for Receiving is the same
								// as the construction of the SO.
								// If not a POS SO, then the tracking should all be external from the Shipping and/or
								// Receiving IF it is a drop-shipment or credit.
								if ( soRecord.getTypeID() == SOTypeConst.POINT_OF_SALE.getId() ) {
									// For point-of-sale orders, tracking is read from the SO item
									// itself rather than from the ship or receipt records.
									tracking.append( objectManager.getTracking(SOItemRecord.RECORD_TYPE, soItemRecord.getID()).trackingToStringWithSeparator(" ", 0x0FFF, false) );
								} else {
									// Only the first posted item for an SO item gathers tracking,
									// and it does so for every posting of that SO item. Later
									// postings are merged into that first order item, so their
									// tracking is not collected again.
									if ( !soItemIDToOrderItemMap.containsKey(soItemRecord.getID()) ) {
										// First time for this SO Item: gather the tracking of all posted items
										// for this SO Item.
										List<PostSOItemRecord> allForSOItemID = postSOItemManager.findAllByPostSOIDSOItemID(postSOItemRecord.getPostSOID(), postSOItemRecord.getSOItemID());
										// Regardless if there is one Shipping or Multiple Shippings, get all each
										// Shipping and add.
										for ( PostSOItemRecord postSOItemRec : allForSOItemID ) {
											// Credit returns and drop ships are received, so their
											// tracking comes from receipt items. Everything else
											// comes from ship items.
											if ( soItemRecord.getTypeID() == SOItemTypeConst.CREDIT_RETURN.getId() || soItemRecord.getTypeID() == SOItemTypeConst.DROP_SHIP.getId() ) {
												tracking.append( objectManager.getTracking(ReceiptItemRecord.RECORD_TYPE, postSOItemRec.getRecordID()).trackingToStringWithSeparator(" ", 0x0FFF, false) );
											} else {
												tracking.append( objectManager.getTracking(ShipItemRecord.RECORD_TYPE, postSOItemRec.getRecordID()).trackingToStringWithSeparator(" ", 0x0FFF, false) );
											}
										}
									} // else -- already been set up.
								}
								desc.append("  ").append(tracking.toString());
							}
						} else if ( !totalCost.isZero() ) {
							// Have a Non-Inventory with a cost
							orderItem.setCostOfGoodsSold( totalCost );
							// User Option with exception to Shipping, which always goes to Shipping Accrual
	                        asAccountRecord = this.getDefaultAccount(partRecord, DA_COGS, "Non-inventory Item");
							orderItem.setCogsAccount( asAccountRecord );
	                        asAccountRecord = this.getDefaultAccount(partRecord, DA_EXPENSE, "Non-inventory Item");
							orderItem.setExpenseAccount( asAccountRecord );
							// Shipping parts also record their total cost as variance against the
							// shipping accrual account.
							if (partRecord.getTypeID() == PartTypeConst.SHIPPING.getId()) {
                                asAccountRecord = this.getAccountRecord(partRecord.getAdjustmentAccountID(), "Acct ID ShippingAccrual", "Non-inventory Item");
								orderItem.setShippingAccrualAccount( asAccountRecord );
								orderItem.setTotalVariance(totalCost, asAccountRecord);
							}
						}
					} else {
						// No product: a Miscellaneous Item
						if (soItemRecord.getTypeID() == SOItemTypeConst.DISCOUNT_AMOUNT.getId()) {
							desc = new StringBuilder(soItemRecord.getProductNum());
						} else {
							// An empty product number gives a description alone, with no leading "
							// - ".
							if ( soItemRecord.getProductNum().length() > 0 ) {
								desc = new StringBuilder(soItemRecord.getProductNum());						
								desc.append( " - " ).append( soItemRecord.getDescription() );
							} else {
								desc = new StringBuilder(soItemRecord.getDescription());						
							}
							desc.append("  (UOM = ").append(
								uomModule.getUOMName(soItemRecord.getUOMID())).append(
									")");
						}
						orderItem.setPartType(PartTypeConst.MISC);
						if (soItemRecord.getTypeID() == SOItemTypeConst.ASSOC_PRICE.getId()) {
    						AssocPriceTypeRecord assocPriceTypeRecord = assocPriceTypeManager.findByName( soItemRecord.getDescription() );
    						if ( assocPriceTypeRecord == null ) {
    							// The Associated Price is looked up by the SO item description, so
    							// the two names must match exactly or the export stops here.
    							throw new SapiException(11, "Unable to find Associated Price. Please check the SO #" + soRecord.getNum()
    								+ " Item Desc '" + soItemRecord.getDescription() + "' matches an Associated Price.");
    						}
                            asAccountRecord = this.getAccountRecord(assocPriceTypeRecord.getAccountID(), "Acct ID salesRetail", "Product");
    						orderItem.setIncomeASAccountRecord(asAccountRecord);
						}
						// Miscellaneous items get COGS, expense and income accounts only when they
						// carry a cost.
						if ( !soItemRecord.getTotalCost().isZero() ) {
							// Add cost to COGS -- No Expense
							orderItem.setCostOfGoodsSold( soItemRecord.getTotalCost() );
							// logic for COGS Account
	                        asAccountRecord = this.getAccountRecord(-1, "Acct ID cogsAccount", "Miscellaneous Item");
							orderItem.setCogsAccount( asAccountRecord );
							// logic for Inventory Account - Miscellaneous Expense Account
	                        asAccountRecord = this.getAccountRecord(-1, "Acct ID Miscellaneous Expense", "Miscellaneous Item");
							orderItem.setInventoryAssetAccount( asAccountRecord );
							// logic for Income Account
	                        asAccountRecord = this.getAccountRecord(-1, "Acct ID salesRetail", "Miscellaneous Item");
							orderItem.setIncomeASAccountRecord( asAccountRecord );
						}
					}
	                // Set Name
	                orderItem.setName( soItemRecord.getProductNum() );
	                // The raw SO item description is set here so that "Other" value 2 sees it. The
	                // built description replaces it after the Other fields are read.
	                orderItem.setDescription( soItemRecord.getDescription() );
	                // Set other1 and other2
	                int other1 = Integer.parseInt(System.getProperty("AcctOther1Value", "0"));
	                int other2 = Integer.parseInt(System.getProperty("AcctOther2Value", "0"));
	                orderItem.setOther1(getOtherValue(other1, orderItem));
	                orderItem.setOther2(getOtherValue(other2, orderItem));
	                // Customer Part Number. The desc field needs to have this number, if it is different.
					if ( soItemRecord.getCustomerPartNum().length() > 0 && !soItemRecord.getCustomerPartNum().equals( soItemRecord.getProductNum() ) ) {
						desc.append( " - (Customer Part # " ).append( soItemRecord.getCustomerPartNum() ).append( ")" );
					}	                
	                // After Customer Number -- check for Note to Append
	                if (addSONotes && soItemRecord.getNote() != null && !soItemRecord.getNote().isEmpty()) {
	                	desc.append(" - Note: ").append(soItemRecord.getNote());
	                }
	                // Truncate Description
	                if (desc.length() > 0xFFF) {
	                	desc = new StringBuilder(desc.substring(0, 0xFFE));
	                }
                    orderItem.setDescription(desc.toString());

                    // Set Unit Price
                    Money unitAmount = getUnitPriceWithAdjustment(soItemRecord);
                    orderItem.setUnitAmount( unitAmount );

                    //This means that if the SO Item
                    //is listed as taxable in EVENT, it
                    //is taxable in Quickbooks.
                    if ( isAu() ) {
                        orderItem.setTaxCode(cachedLookup.getTaxRate( soItemRecord.getTaxID() ).getCode());
                    } else {
                        orderItem.setTaxable( soItemRecord.isTaxableFlag() );
                    }

                    // Ok, figure out which class to use
                    Integer key = soItemRecord.getQbClassID();
                    String accountName;
                    // The class-name cache must already exist before this method runs. Here it is
                    // only read and filled, one lookup per class ID.
                    if (cachedHashMapOfFullClassName.containsKey(key) ) {
                    	accountName = cachedHashMapOfFullClassName.get(key);
                    } else {
                    	accountName =  this.lookup.getFullQBClassName( soItemRecord.getQbClassID() );
                    	cachedHashMapOfFullClassName.put(key, accountName);
                    }
                    orderItem.setQbClass( accountName );
                    
                    // Several posted items can point at one SO item. Later ones are folded into
                    // the first order item, and only cost, quantity, total price and variance are
                    // summed. Name, description, accounts and class come from the first posting.
                    if ( soItemIDToOrderItemMap.containsKey(soItemRecord.getID()) ) {
                        // Have an existing OrderItem already exists -- combine these two orderItems
                        OrderItem orgOrderItem = soItemIDToOrderItemMap.get( soItemRecord.getID() );
                        combineOrderItems( orgOrderItem, orderItem );
                    } else {
                        // Save this orderItem for later (if needed)
                        order.add( orderItem );
                        soItemIDToOrderItemMap.put(soItemRecord.getID(), orderItem);
                        // Check for any dependant special items
                        SOItemRecord dependantSOItemRecord = soModule
                                .getDependantSOItem(soItemRecord.getID(), soItems);
    					if ( dependantSOItemRecord != null ) {
    						// Percentage discounts and percentage taxes are applied right after
    						// the item they depend on. Subtotals are deferred through
    						// curDependantLineItem instead.
    						if ( dependantSOItemRecord.getTypeID() == SOItemTypeConst.DISCOUNT_PERCENTAGE.getId() || 
    								(dependantSOItemRecord.getTypeID() == SOItemTypeConst.TAX.getId() && dependantSOItemRecord.getAdjustPercentage().greaterThan(0))) {
    							// A dependant tax might or might not effect other items, but needs to be applied immediately.
    							// A dependant discount -- definitely needs to be applied immediately.
    	                        addAnyOtherSpecials( order, dependantSOItemRecord.getSOLineItem(), soItems );
    							curDependantLineItem = -1;
    						} else if ( dependantSOItemRecord.getTypeID() == SOItemTypeConst.SUBTOTAL.getId() ) {
    							// Change curDependantLineItem
                                int newDependantLineItem = dependantSOItemRecord.getSOLineItem();
    							// A new subtotal replaces a different pending one. The older one
    							// is flushed first so its specials are not lost.
    							if ( curDependantLineItem != -1 && curDependantLineItem != newDependantLineItem ) {
    								// Make a dependant subtotal, unless a tax or discount comes before that should be included in subtotal.
    		                        addAnyOtherSpecials( order, curDependantLineItem, soItems );
    							}
    							curDependantLineItem = newDependantLineItem;
    						} else {
    							// No dependant taxes and dependant subtotals -- have a problem -- interesting
    							logger.fatal("Found a dependant SOItem that cannot be handled.");
    						}
    					} // if dependant items, added
                    } // else -- new item.
                } // for postSOItemRecords                
                // If the last item was a subtotal item, if there was any additional taxes/discounts, apply to it
                if ( curDependantLineItem != -1 ) {
                    addAnyOtherSpecials( order, curDependantLineItem, soItems );
                }
                // A zero total with credit returns, or a negative total, is a credit memo.
                boolean isForCredit = false;
                // A zero total is treated as a credit memo only when credit returns outweigh the
                // rest. A negative total is always a credit memo.
                if ( order.getTotal().isZero() ) {
                	isForCredit = this.thereAreMoreCreditReturns( order );
                }
                if ( order.getTotal().isNegative() || isForCredit ) {
                    order.setTransactionID( AcctTransConst.ACCT_TRAN_CREDIT_MEMO.getId() );
                    refunds.add( order );
                } else {
                    // Non-credit orders are split into sales receipts and invoices by
                    // isSalesReceipt.
                    if ( isSalesReceipt( order, soRecord ) ) {
                        order.setTransactionID( AcctTransConst.ACCT_TRAN_SALES_RECEIPT.getId() );
                        // Add to salesreceipts
                        salesReceipts.add( order );
                    } else {
                        order.setTransactionID( AcctTransConst.ACCT_TRAN_INVOICE.getId() );
                        invoices.add( order );
                    }
                }
                if ( date == null ) {
                	logger.fatal( "\n\n\n\n\nINVOICE...THIS SHOULD NOT HAPPEN...WHY DID IT?\n\n\n\n" );
                }        		
        	} // for postSORecords            
        } catch (SQLException e) {
        	logger.error(e.getMessage());
        	appendErrorMessage(e.getMessage());
        	return false;
        } catch ( SapiException e ) {
        	logger.error(e.getMessage());
        	appendErrorMessage(e.getMessage());
        	return false;
        }
        logger.trace("Leaving getInvoicesSalesReceiptsOrRefunds");
        return retValue;
    }
    
	/**
	 * Get the unit price as the price, including adjustment for a line item
	 * @param soItemRecord the SO item
	 * @return the unit price including the per-unit adjustment
	 */
    protected Money getUnitPriceWithAdjustment( SOItemRecord soItemRecord ) {
        Money unitAmount = soItemRecord.getUnitPrice();
        if ( !soItemRecord.getAdjustAmount().isZero() ) {
            // The line adjustment is spread evenly over the quantity to fulfill. For example, a
            // unit price of 10.00 with an adjust amount of -6.00 on 3 units gives 10.00 + (-2.00)
            // = 8.00 per unit.
            Money unitAdjust = new Money(soItemRecord.getAdjustAmount().divide(soItemRecord.getQtyToFulfill()));
            unitAmount = unitAmount.add( unitAdjust );
		}
		return unitAmount;
	}
	
	/**
	 * The Other custom field values
	 * @param otherID the other constant
	 * @return the value for the custom field
	 */
	private String getOtherValue(int otherID, IOrderItem orderItem) {
		logger.trace("Entering getOtherValue()");
		String rStr;
		// 0 leaves the custom field null, and 1 to 4 copy name, description, UOM name or UOM code.
		// Any other value is rejected.
		switch(otherID) {
			case 0:
				rStr = null;
				break;
			case 1:
				rStr = orderItem.getName();
				break;
			case 2:
				rStr = orderItem.getDescription();
				break;
			case 3:
				rStr = orderItem.getUOMName();
				break;
			case 4:
				rStr = orderItem.getUOMCode();
				break;
			default:
				throw new IllegalArgumentException("Unexpected 'Other' custom field value type.");
		}
		logger.trace("Leaving getOtherValue");
		return rStr;
	}
    
    /**
     * Combine two orderItems by adding the second into the first
     * @param orgOrderItem first and total OrderItem
     * @param orderItem the new item
     */
    private void combineOrderItems( OrderItem orgOrderItem, OrderItem orderItem ) {
    	logger.trace("Entering combineOrderItems()");
        // Costs, quantities, prices and variances are summed into the first item. The variance
        // stays on the first item's cost variance account.
        orgOrderItem.setCostOfGoodsSold( orgOrderItem.getCostOfGoodsSold().add( orderItem.getCostOfGoodsSold() ) );
        orgOrderItem.setQuantity( orgOrderItem.getQuantity().add( orderItem.getQuantity() ) );
        orgOrderItem.setTotalPrice( orgOrderItem.getTotalPrice().add(orderItem.getTotalPrice()) );
        orgOrderItem.setTotalVariance( orgOrderItem.getTotalVariance().add(orderItem.getTotalVariance()), orgOrderItem.getCostVarianceAccount() );
    	logger.trace("Leaving combineOrderItems");
    }

    /**
     * Find and return an SOItemRecord from the collection given by its ID
     *
     * @param soItemID The ID of the soItem to find
     * @param soItems  A collection of SOItemRecords from which to find it
     * @return The found item, or null if it isn't there
     */
    private SOItemRecord findSOItemByID(int soItemID, ArrayList<SOItemRecord> soItems) {
    	// This is a linear scan that returns the first match by ID, or null when none matches.
    	logger.trace("Entering findSOItemByID()");
        for (SOItemRecord soItemRecord : soItems) {
            if (soItemRecord.getID() == soItemID) {
            	logger.trace("Leaving findSOItemByID");
                return soItemRecord;
            }
        }
    	logger.trace("Leaving findSOItemByID");
        return null;
    }
    
    private POItemRecord findPOItemByID(int poItemID, Collection<POItemRecord> poItems) {
    	logger.trace("Entering findPOItemByID()");
        for ( POItemRecord poItemRecord : poItems ) {
            if (poItemRecord.getID() == poItemID) {
            	logger.trace("Leaving findPOItemByID");
                return poItemRecord;
            }
        }
    	logger.trace("Leaving findPOItemByID");
        return null;
    }
}
