package com.peldatec.eve.modules;

import com.peldatec.common.data.accounting.IEntity;
import com.peldatec.common.data.accounting.IOrder;
import com.peldatec.common.data.accounting.JournalLine;
import com.peldatec.common.data.accounting.Order;
import com.peldatec.common.data.accounting.OrderItem;
import com.peldatec.common.data.accounting.Payment;
import com.peldatec.common.data.util.CachedLookup;
import com.peldatec.common.data.util.Lookup;
import com.peldatec.common.tables.asaccount.ASAccountRecord;
import com.peldatec.common.tables.customer.CustomerManager;
import com.peldatec.common.tables.customer.CustomerRecord;
import com.peldatec.common.tables.itemadjust.ItemAdjustManager;
import com.peldatec.common.tables.itemadjust.ItemAdjustRecord;
import com.peldatec.common.tables.moitem.MOItemManager;
import com.peldatec.common.tables.moitem.MOItemRecord;
import com.peldatec.common.tables.part.PartRecord;
import com.peldatec.common.tables.post.PostManager;
import com.peldatec.common.tables.post.PostRecord;
import com.peldatec.common.tables.postpo.PostPORecord;
import com.peldatec.common.tables.postpoitem.PostPOItemRecord;
import com.peldatec.common.tables.postso.PostSORecord;
import com.peldatec.common.tables.postsoitem.PostSOItemManager;
import com.peldatec.common.tables.postsoitem.PostSOItemRecord;
import com.peldatec.common.tables.postwo.PostWOManager;
import com.peldatec.common.tables.postwo.PostWORecord;
import com.peldatec.common.tables.postwoitem.PostWOItemManager;
import com.peldatec.common.tables.postwoitem.PostWOItemRecord;
import com.peldatec.common.tables.soitem.SOItemRecord;
import com.peldatec.common.tables.wo.WOManager;
import com.peldatec.common.tables.wo.WORecord;
import com.peldatec.common.tables.woitem.WOItemManager;
import com.peldatec.common.tables.woitem.WOItemRecord;
import com.peldatec.eve.event.InvalidTypeException;
import com.peldatec.eve.modules.acctdriver.IAccountingDriver;
import com.peldatec.eve.modules.acctdriver.IAccountingExportDriver;
import com.peldatec.fb.inventory.CostManager;
import com.peldatec.jdbm.BaseRecord;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.dortevia.fbdata.accounts.Address;
import com.dortevia.fblogic.accounts.LogicAddress;
import com.dortevia.fbo.FBObjectFactory;
import com.dortevia.fbo.UOM;
import com.dortevia.fbo.UOMQuantity;
import com.dortevia.repo.RepositoryAccounts;
import com.dortevia.sapi.ObjectManager;
import com.dortevia.sapi.SapiException;
import com.dortevia.sapi.SapiFactory;
import com.dortevia.sdk.constants.AccountingConst;
import com.dortevia.sdk.constants.CostingMethodConst;
import com.dortevia.sdk.constants.MerchantServicesConst;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.sdk.constants.wo.BOMItemTypeConst;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Exports posted records to the accounting software through the static drivers and counts the
 * results in the static counter tables. Those tables are shared by every instance of this module.
 */
public class AccountingModule extends EVEModule implements AccountingConst,
                                                           MerchantServicesConst
{
    private Log logger = LogFactory.getLog(getClass());

    private    static StringBuilder       errorMessage = new StringBuilder();

    private    CachedLookup               cachedLookup;

    /**
     * Rows are record kinds. Column 0 counts successes and column 1 counts attempts or totals. Row
     * 1 of importCounters counts active accounts saved while importing.
     */
    private    static int importCounters[][];
    /**
     * Row 0 is customers, row 1 is vendors and row 9 is manufacturing adjustments. Column 1 is set
     * or incremented before the work and column 0 only after a record is saved.
     */
    private    static int exportCounters[][];

    private    static IAccountingDriver accountingDriver;
    private    static IAccountingExportDriver accountingExportDriver;


    private CustomerManager customerManager = null;
    private ItemAdjustManager itemAdjustManager = null;
    private PostManager postManager = null;
    private PostSOItemManager postSOItemManager = null;
    private PostWOManager postWOManager = null;
    private PostWOItemManager postWOItemManager = null;
    private WOItemManager woItemManager = null;
    private WOManager woManager = null;
    private MOItemManager moItemManager = null;
    private Lookup lookup = null;


    public boolean DA_INVENTORY = true;
    private boolean importAccounts = false;



    /**
     * export items with status manufacturing adjustment in postwo
     * @return false if an error occurred
     */
    public boolean exportManufacturingAdjustments () {
        logger.trace("In AccountingModule:exportManufacturingAdjustments()");

        RepositoryAccounts repo = (RepositoryAccounts)threadContext.getBean(RepositoryAccounts.class);

        StringBuilder errMsg = new StringBuilder();

        // 70 = manufacturing adjustment
        ArrayList<PostWORecord> postWORecords = postWOManager.findAllByStatusID(70);

        // No post records means nothing to export, which counts as success.
        if (postWORecords.size() == 0) {
            return true;
        }

        //loop create je
        for (PostWORecord postWORecord : postWORecords) {

            /* key is ASAccountRecord, value is the transaction amount */
            HashMap <ASAccountRecord, Money> transactions = new HashMap<ASAccountRecord, Money>();
            // Holds the running total already booked to one account, so that several WO items
            // hitting the same account end up as a single journal line.
            Money accounttotal2; 

            //Set the required fields.
            Date postedDate = Calendar.getInstance().getTime();

            ArrayList<JournalLine> journalLines = new ArrayList<JournalLine>();

            // Counts the attempt before the try, so records that fail still show in the total
            // while only saved ones reach column 0.
            exportCounters[9][1]++;
            try {
                WORecord woRecord = woManager.findByID(postWORecord.getWOID());

                String qbClassName = lookup.getFullQBClassName( woRecord.getQbClassID());

                ArrayList<PostWOItemRecord> postWOItemRecords = postWOItemManager.findAllByPostWOID(postWORecord.getID());

                for (PostWOItemRecord postWOItemRecord : postWOItemRecords) {
                    WOItemRecord woItemRecord = woItemManager.findByID(postWOItemRecord.getWOItemID());

                    // An item that already carries an external transaction gets its existing entry
                    // edited with the current cost. It then adds nothing to the totals below. If
                    // every item takes this branch, no new journal entry is created, but the
                    // record still moves to status 80.
                    if (postWOItemRecord.getExtTxnID() != null && !postWOItemRecord.getExtTxnID().isEmpty() ) {
                        accountingExportDriver.editJournalEntry(postWOItemRecord.getExtTxnID(), postWOItemRecord.getExtTxnHash(), postWOItemRecord.getExtTxnLineID(), woItemRecord.getCost(), false);
                        continue;
                    }

                    PartRecord partRecord = cachedLookup.getPart(woItemRecord.getPartID());

                    Money amount = woItemRecord.getCost();
                    ASAccountRecord asAccountRecord = getDefaultAccount(partRecord, DA_INVENTORY, "PostWO");
                    // Under standard costing the inventory account is booked at standard cost and
                    // the gap to actual cost goes to the variance account. With a standard cost of
                    // 2.00, 5 units and an actual cost of 12.00, inventory gets 10.00 and variance
                    // gets +2.00.
                    if (CostManager.getCostingMethod() == CostingMethodConst.CM_STANDARD){
                        
                        //variance account
                        UOM woItemUOM = null;
                        UOM partUOM = null;

                        try {
                            //create FBO
                            ObjectManager objectManager = SapiFactory.createSapiCreator(this).createObjectManager();
                            woItemUOM = objectManager.getUOM(woItemRecord.getUomID());
                            partUOM = objectManager.getUOM(partRecord.getUomID());
                        } catch (SapiException e) {
                            e.printStackTrace();
                        }

                        Quantity woItemQuantity = woItemRecord.getQtyUsed();
                        UOMQuantity woItemQuan = FBObjectFactory.createUOMQuantity(woItemQuantity, woItemUOM);

                        //variance = amount(based on actual cost) - itemTotalStdCost (based on std cost)
                        
                        /* calculate std cost based on qty from woItemRecord */
                        Money itemTotalStdCost = partRecord.getStdCost().multiply(woItemQuan.getQuantity(partUOM));

                        if (amount.compareTo(itemTotalStdCost) != 0) {
                            //book the variance on the part's variance account
                            ASAccountRecord varianceAccount = getAccountRecord(partRecord.getVarianceAccountID(), "Acct ID Cost Variance", "PostWO");
                            // Variance is actual minus standard, and it is not negated for raw
                            // goods or repair items. Only the inventory amount below takes that
                            // sign.
                            Money difference = amount.subtract(itemTotalStdCost);

                            accounttotal2 = transactions.get(varianceAccount);
                            if (accounttotal2 == null) accounttotal2 = Money.moneyZero;

                            transactions.put(varianceAccount, accounttotal2.add(difference));
                        }

                        // Raw goods and repair items are consumed, so they are booked negative.
                        // Finished items stay positive, and both can net out on a shared inventory
                        // account.
                        if (woItemRecord.getTypeID() == BOMItemTypeConst.RAW_GOOD.getId() || woItemRecord.getTypeID() == BOMItemTypeConst.REPAIR.getId()) {
                            itemTotalStdCost = itemTotalStdCost.negate();
                        }

                        accounttotal2 = transactions.get(asAccountRecord);
                        if (accounttotal2 == null) accounttotal2 = Money.moneyZero;

                        transactions.put(asAccountRecord, accounttotal2.add(itemTotalStdCost));
                    } else {
                        if (woItemRecord.getTypeID() == BOMItemTypeConst.RAW_GOOD.getId() || woItemRecord.getTypeID() == BOMItemTypeConst.REPAIR.getId()) {
                            amount = amount.negate();
                        }

                        accounttotal2 = transactions.get(asAccountRecord);
                        if (accounttotal2 == null) accounttotal2 = Money.moneyZero;

                        transactions.put(asAccountRecord, accounttotal2.add(amount));
                    }

                }


                // A journal entry is built only when two or more accounts are involved. If
                // everything lands on one account, nothing is exported, but the record is still
                // marked 80 below.
                if (transactions.size() > 1) {
                    MOItemRecord moItemRecord = moItemManager.findByID(woRecord.getMoItemID());

                    Money amountCredit = Money.moneyZero;
                    Money amountDebit = Money.moneyZero;
                    // The first positive line absorbs any imbalance, so the entry sums to zero.
                    JournalLine firstFGAccount = null;

                    for (Map.Entry<ASAccountRecord, Money> entry : transactions.entrySet()) {
                        JournalLine jlAmount = createJournalLine(postWORecord.getPostDate(), entry.getValue(), entry.getKey());
                        jlAmount.setMemo("FB: WO#"+woRecord.getNum() + " - " + moItemRecord.getDescription());
                        jlAmount.setQbClass(qbClassName);
                        // Every line gets the work order's customer when one is set.
                        if (woRecord.getCustomerID() > 0) {
                            CustomerRecord customer = customerManager.findByID(woRecord.getCustomerID());
                            Address address = LogicAddress.getDefault(repo.getAddressesByAccountID(customer.getAccountID()));
                            IEntity cust = accountingDriver.getEntity(customer, address);
                            jlAmount.setCustomer(cust);
                        }

                        // Lines are split by sign into amountCredit and amountDebit. The sum of
                        // both is the imbalance.
                        if (jlAmount.getAmount().isPositive()) {
                            amountCredit = amountCredit.add(jlAmount.getAmount());
                            if (firstFGAccount == null) {
                                firstFGAccount = jlAmount;
                            }
                        } else {
                            amountDebit = amountDebit.add(jlAmount.getAmount());
                        }

                        journalLines.add(jlAmount);
                    }

                    // With lines +10.01 and -10.00, diff is 0.01 and the first positive line
                    // becomes 10.00. Which positive line that is depends on HashMap iteration
                    // order, not on item order.
                    Money diff = amountCredit.add(amountDebit);
                    if (!diff.isZero() && firstFGAccount != null) {
                        firstFGAccount.setAmount(firstFGAccount.getAmount().add(diff.negate()));
                    }

                    //export to accounting software ( create journal entry )
                    if ( !accountingExportDriver.createJournalEntry( journalLines ) )
                    {
                        // Returns at once. The remaining post records are not processed in this
                        // call, and this one is not saved, so it still has status 70.
                        appendErrorMessage(accountingDriver.getErrorMessage());
                        return false;
                    }

                }

                // Moves the record out of status 70 so findAllByStatusID(70) does not pick it up
                // again.
                postWORecord.setStatusID( 80 );
                postWORecord.setDatePosted( postedDate );

                // Totals are per account, so no item maps to a single line. Every item therefore
                // gets the first line's IDs, overwriting those of items that were only edited.
                if (journalLines.size() > 0) {
                    JournalLine journalLine = journalLines.get(0);
                    postWORecord.setExtTxnID(journalLine.getTxnID());
                    postWORecord.setExtTxnHash(journalLine.getEditSequence());
                    postWORecord.setExtRefNumber(journalLine.getRefNumber());

                    for (PostWOItemRecord postWOItemRecord : postWOItemRecords) {
                        postWOItemRecord.setExtTxnLineID(journalLine.getTxnLineID());
                        postWOItemRecord.setExtRefNumber(journalLine.getRefNumber());
                        postWOItemRecord.setExtTxnHash(journalLine.getEditSequence());
                        postWOItemRecord.setExtTxnID(journalLine.getTxnID());
                        save(postWOItemRecord);
                    }
                }
                save( postWORecord );

                exportCounters[9][0]++;
                commit();
            } catch (SQLException e) {
                rollback();
                logger.error(e.getMessage());
                errMsg.append(e.getMessage());
            } catch (InvalidTypeException e) {
                rollback();
                logger.error(e.getMessage());
                errMsg.append(e.getMessage());
            }
        }

        if (errMsg.length() > 0) {
            logger.error(errMsg.toString());
            appendErrorMessage(errMsg.toString());
            return false;
        }

        return true;
    }


    private JournalLine createJournalLine(Date postedDate, Money amount, ASAccountRecord asAccountRecord) {

        JournalLine journalLine = new JournalLine();
        journalLine.setAccount( asAccountRecord );
        journalLine.setAmount(amount);
        //date
        journalLine.setDate(postedDate);

        return journalLine;
    }

    /**
     * Only active accounts count toward the import total, and only while importAccounts is set.
     * The accounts are refreshed after every save.
     */
    public void saveASAccountRecord(ASAccountRecord asAccountRecord) throws SQLException {

        save(asAccountRecord);
        if (asAccountRecord.isActiveFlag() && importAccounts) {
            importCounters[1][0]++;

        }
        updateAccounts();
    }

    /**
     * Adds the line dependantSOLineItem and then each following discount, subtotal or
     * positive-percentage tax line to the order. Processing stops at the first line that is none
     * of these.
     */
    private void addAnyOtherSpecials(Order order, int dependantSOLineItem, ArrayList<SOItemRecord> soItems){


        logger.trace("Entering addAnyOtherSpecials()");

        SOItemRecord soItemRecord = null;

        // Loop through all the items to verify that they are in order
        // by line number because this must be the case if this order is put
        // in the qb txn.
        //
        int curLineNum = -1;

        for (SOItemRecord soItem : soItems ){

            soItemRecord =  soItem;
            // Out-of-order lines are only logged. The list is neither sorted nor rejected.
            if (soItemRecord.getSOLineItem() < curLineNum ){
                logger.fatal("\n\nAssumptions are wrong!!! Line items are not in order by line number.\n\n");
            }
            curLineNum = soItemRecord.getSOLineItem();

        }

        // Loop through all the items looking for
        // dependantSOLineItem.
        //
        Iterator<SOItemRecord> iter = soItems.iterator();
        // The iterator is reused by the loop below, so the chain continues right after the matched
        // line.
        while ( iter.hasNext() )    {

            soItemRecord =  iter.next();
            if (soItemRecord.getSOLineItem() == dependantSOLineItem ){
                break;
            }
        }


        // soItemRecord is null here only when soItems is empty. When no line matches, it holds the
        // last item and processing starts from that one.
        if (soItemRecord == null  ){
            logger.fatal("Was not able to find dependantSOLineItem in the list of soItems.");
            return;
        }

        int type = soItemRecord.getTypeID();

        boolean special;

        // Now loop through the remaining records
        // looking for more lines items that need
        // to be added as dependant line items.
        //
        do {
            OrderItem orderItem = new OrderItem();
            // The first record is added whatever its type. A type other than these three adds an
            // OrderItem with none of the fields below set.
            if (type == SOItemTypeConst.DISCOUNT_PERCENTAGE.getId() ){
                // 3 = discount line
                orderItem.setOrderItemType(3);
                orderItem.setQuantity(soItemRecord.getAdjustPercentage());
                orderItem.setDescription(soItemRecord.getProductNum() );           // ItemInvRet/Desc
                orderItem.setTaxable(soItemRecord.isTaxableFlag());

                try
                {

                    ItemAdjustRecord discount = itemAdjustManager.findByID(soItemRecord.getItemAdjustID());
                    if (discount != null) {
                        ASAccountRecord accIncome = getAccountRecord(
                                discount.getIncomeAsAccountID(), "Acct ID Discount Income", "");
                        orderItem.setIncomeASAccountRecord( accIncome );
                        ASAccountRecord accExpense = getAccountRecord(
                                discount.getExpenseAsAccountID(), "Acct ID Discount Expense", "");
                        orderItem.setExpenseAccount( accExpense );
                    }
                    else {
                        logger.warn("Unable to find Discount record (ItemAdjust): "+soItemRecord.getItemAdjustID());
                    }
                }
                catch (SQLException e)
                {
                    e.printStackTrace();
                }
            }
            else if (type == SOItemTypeConst.SUBTOTAL.getId() ){
                // 1 = subtotal line
                orderItem.setOrderItemType(1);
                orderItem.setDescription(soItemRecord.getDescription());           // ItemInvRet/Desc

            }
            else if (type ==  SOItemTypeConst.TAX.getId() ){
                // If there is a tax item with percentage = 0 then
                // there is no tax code on this order. There should
                // not be a line item in QB. Bailout now.
                //
                if (soItemRecord.getAdjustPercentage().equals(0)){
                    break;
                }

                // 5 = other tax line
                orderItem.setOrderItemType(5);
                orderItem.setQuantity(new Quantity(soItemRecord.getAdjustPercentage().toString()));
                orderItem.setName(soItemRecord.getProductNum());
                orderItem.setDescription(soItemRecord.getProductNum()+ " - " +soItemRecord.getDescription());           // ItemInvRet/Desc
                orderItem.setTaxable(false);

            }

            // Subtotal lines carry no class.
            if ( orderItem.getOrderItemType() != 1){
                orderItem.setQbClass(lookup.getFullQBClassName(soItemRecord.getQbClassID()));
            }
            order.add(orderItem);


            // Check to see if there are anymore dependent
            // items.
            //
            special = false;

            // The line that ends the chain is taken from the iterator but not added.
            if ( iter.hasNext() ){
                soItemRecord = iter.next();
                type = soItemRecord.getTypeID();

                if (    type == SOItemTypeConst.DISCOUNT_PERCENTAGE.getId() ||
                        type == SOItemTypeConst.SUBTOTAL.getId() ||
                        (type == SOItemTypeConst.TAX.getId() &&
                                soItemRecord.getAdjustPercentage().greaterThan(0) )){

                    special = true;
                }
            }

        }    while (special);

        logger.trace("Leaving addAnyOtherSpecials");
    }


    /**
     * exportAll customers and vendors that were recently created or modified
     *
     * @return true if all records were exported
     */
    private boolean exportCustomerOrVendors(int postType)
    {
        logger.trace("Entering exportCustomerOrVendors()");

        boolean hadErrors = false;
        // Get PostRecord objects from data store
        //
        Collection<PostRecord> items = postManager.findAllForExport(1, postType, 10);

        // If there are no records, simply return true, nothing to do
        //
        if (items.size()==0 ){
            logger.trace("Leaving exportCustomerOrVendors");
            return true;
        }
        // Sets the attempt total with = rather than adding to it, so each call replaces the
        // previous count for that row.
        if (postType==60)
            exportCounters[1][1] = items.size();
        else
        if (postType==70)
            exportCounters[0][1] = items.size();

        // Connects only when there is work. From here on, the finally block closes the connection
        // on every path.
        if ( !connect() )
        {
            logger.trace("Leaving exportCustomerOrVendors");
            return false;
        }
        try
        {
            Date date = new Date();

            for (PostRecord postRecord : items)
            {
                // Vendor
                //
                if (postType==60)
                {
                    if (updateVendor(postRecord.getRefID()))
                    {
                        postRecord.setStatusID(20);
                        postRecord.setDatePosted(date);
                        save(postRecord);
                        exportCounters[1][0]++;
                    }
                    else
                    {
                        hadErrors = true;
                    }
                }
                // Customer
                //
                else if (postType==70)
                {
                    if (updateCustomer(postRecord.getRefID()))
                    {
                        postRecord.setStatusID(20);
                        postRecord.setDatePosted(date);
                        save(postRecord);
                        exportCounters[0][0]++;
                    }
                    else
                    {
                        hadErrors = true;
                    }
                }
            }

            // Commits even when some records failed, so the successful ones are kept. The call
            // still returns false.
            commit();

            if (hadErrors)
            {
                appendErrorMessage(accountingDriver.getErrorMessage());
                return false;
            }

        } catch (SQLException e) {
            rollback();
            String errorMessage = "Was not able to save and commit the PostRecords.";
            logger.fatal( errorMessage );
            appendErrorMessage(errorMessage);

            return false;
        } catch (InvalidTypeException e) {
            rollback();
            String errorMessage = "Was not able to save and commit the PostRecords.";
            logger.fatal( errorMessage );
            appendErrorMessage(errorMessage);

            return false;
        }
        finally
        {
            closeConnection();
        }

        logger.trace("Leaving exportCustomerOrVendors");

        return true;
    }



    /**
     * Updates the post records of each order with the status and external ids.
     * @param orders
     * @return number of orders that were posted
     */
    private int updateOrderRecords(ArrayList<IOrder> orders) {

        logger.trace("Entering updateOrderRecords()");

        int numPosted = 0;

        // The cast requires every element to be an Order. Each order is committed separately, so
        // one failure does not stop the rest.
        for (IOrder order1 : orders) {

            Order order = (Order) order1;

            if (updateOrderRecord(order)) {
                numPosted++;
            }
        }

        logger.trace("Leaving updateOrderRecords");

        return numPosted;
    }

    /**
     * Updates the post records of the order with the status and external ids.
     * @param order
     * @return true if the order was posted and its records were saved
     */
    private boolean updateOrderRecord(Order order) {

        logger.trace("Entering updateOrderRecord()");

        BaseRecord baseRecord = null;

        try
        {
            Date date = new Date();

            // An unposted order saves nothing, still commits, and returns false.
            if (order.isPosted() == true){

                baseRecord = order.getBaseRecord();

                // SO
                //
                if (baseRecord instanceof PostSORecord){
                    PostSORecord postSORecord = (PostSORecord) baseRecord;
                    postSORecord.setDatePosted(date);
                    postSORecord.setExtRefNumber(order.getRefNumber());
                    postSORecord.setExtTxnHash(order.getEditSequence());
                    postSORecord.setExtTxnID(order.getTxnID());
                    postSORecord.setExtTxnNumber(order.getTxnNumber());
                    // SO records go to status 60 and PO records to 40 in the branch below.
                    postSORecord.setStatusID(60);

                    save(postSORecord);
                }
                // PO
                //
                else if (baseRecord instanceof PostPORecord) {
                    PostPORecord postPORecord = (PostPORecord) baseRecord;

                    postPORecord.setDatePosted(date);
                    postPORecord.setExtRefNumber(order.getRefNumber());
                    postPORecord.setExtTxnHash(order.getEditSequence());
                    postPORecord.setExtTxnID(order.getTxnID());
                    postPORecord.setExtTxnNumber(order.getTxnNumber());
                    postPORecord.setStatusID(40);

                    save(postPORecord);

                }

                // Update line items.
                //
                Iterator itemIter = order.getItemIterator();

                while( itemIter.hasNext() ) {

                    OrderItem orderItem = (OrderItem)itemIter.next();

                    baseRecord = orderItem.getBaseRecord();

                    if (baseRecord != null){
                        // PostSOItem Object
                        //
                        if (baseRecord instanceof PostSOItemRecord) {
                            PostSOItemRecord orgPostSOItemRecord = (PostSOItemRecord) baseRecord;

                            // One SO item may have several post rows, and all of them get this
                            // order line's external IDs.
                            List<PostSOItemRecord> allPostSOItemRecords = postSOItemManager.findAllByPostSOIDSOItemID(orgPostSOItemRecord.getPostSOID(), orgPostSOItemRecord.getSOItemID());

                            for ( PostSOItemRecord postSOItemRecord : allPostSOItemRecords) {
                                postSOItemRecord.setExtTxnLineID(orderItem.getTxnLineID());
                                postSOItemRecord.setExtTxnID(orderItem.getTxnID());
                                postSOItemRecord.setExtTxnHash(orderItem.getEditSequence());
                                postSOItemRecord.setExtRefNumber(orderItem.getRefNumber());

                                save(postSOItemRecord);
                            }

                        }
                        // POItem object
                        //
                        else if (baseRecord instanceof PostPOItemRecord) {
                            PostPOItemRecord postPOItemRecord = (PostPOItemRecord) baseRecord;
                            postPOItemRecord.setExtTxnLineID(orderItem.getTxnLineID());
                            postPOItemRecord.setExtRefNumber(orderItem.getRefNumber());
                            postPOItemRecord.setExtTxnID(orderItem.getTxnID());
                            postPOItemRecord.setExtTxnHash(orderItem.getEditSequence());

                            save(postPOItemRecord);

                        }
                        else {
                            logger.fatal("Encountered an unexpected record type.");
                        }
                    }

                }  // while (itemIter.hasNext())

                // The payment's post record is marked 20 and given the order's external
                // transaction values.
                if (order.getPayment() != null){
                    PostRecord postRecord = ((Payment) order.getPayment()).getPostRecord();
                    if (postRecord == null){
                        logger.fatal("Should have been a postrecord associate with this payment.");
                    }

                    postRecord.setStatusID(20);
                    postRecord.setDatePosted(date);
                    postRecord.setRefNumber(order.getRefNumber());
                    postRecord.setTxnID(order.getTxnID());
                    postRecord.setEditSequence(order.getEditSequence());
                    save(postRecord);

                }

            }  // if (order.isPosted() == true)

            commit();

        }
        catch (Exception e)
        {
            // baseRecord holds the last record touched, so its ID points at the record being
            // handled when the exception was thrown. The rollback undoes all saves for this order.
            e.printStackTrace();

            StringBuilder errorMessage = new StringBuilder("updatePostRecords:  ");
            errorMessage.append(e.getMessage());
            if (baseRecord != null) {
                errorMessage.append("  BaseRecord.ID = ").append(baseRecord.getID());
            }
            rollback();
            logger.fatal(errorMessage);
            appendErrorMessage(errorMessage.toString());
            return false;
        }

        logger.trace("Leaving updateOrderRecord");
        return order.isPosted();


    }




}
