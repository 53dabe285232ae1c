package com.peldatec.eve.modules;
import com.peldatec.common.data.so.SO;
import com.peldatec.common.tables.objecttoobject.ObjectToObjectManager;
import com.peldatec.common.tables.objecttoobject.ObjectToObjectRecord;
import com.peldatec.common.tables.pick.PickManager;
import com.peldatec.common.tables.pick.PickRecord;
import com.peldatec.common.tables.postransaction.POSTransactionRecord;
import com.peldatec.common.tables.postso.PostSOManager;
import com.peldatec.common.tables.postso.PostSORecord;
import com.peldatec.common.tables.postsoitem.PostSOItemManager;
import com.peldatec.common.tables.postsoitem.PostSOItemRecord;
import com.peldatec.common.tables.so.SOManager;
import com.peldatec.common.tables.so.SORecord;
import com.peldatec.common.tables.soitem.SOItemManager;
import com.peldatec.common.tables.soitem.SOItemRecord;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.fb.util.FBException;
import com.peldatec.jdbm.RecordCore;
import com.peldatec.security.Encryptor;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.dortevia.fbo.picking.Pick;
import com.dortevia.sdk.constants.PaymentMethodConst;
import com.dortevia.sdk.constants.SOItemStatusConst;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.sdk.constants.SOModuleConsts;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

@SuppressWarnings({"deprecation", "unchecked"})
public class SOModule extends EVEModule implements SOModuleConsts {


    private Logger logger = Logger.getLogger(this.getClass().getName());
    private Encryptor encryptor = null;
    private ObjectToObjectManager objectToObjectManager = null;
    private PickManager pickManager = null;
    private PostSOManager postSOManager = null;
    private PostSOItemManager postSOItemManager = null;
    private SOItemManager soItemManager = null;
    private SOManager soManager = null;
    private CustomFieldModule customFieldModule;
    private EveMemoModule eveMemoModule;
    private PickModule pickModule;
    private ShipModule shipModule;


    /**
     * Saves the SO and its POS transactions, finishes its picks and ships it.
     * References of payments other than cash or check are encrypted.
     *
     * @param so              SO object to be saved
     * @param posTransactions POS transactions to save for the SO, may be null
     * @param eveModule       module used to save, commit or roll back the work
     * @return SO, so object that has been saved
     * @throws FBException if there is an error saving or shipping the SO
     */

    public SO quickShip(SO so, Collection soItemPickData, ArrayList posTransactions, EVEModule eveModule)
            throws FBException {
        try {
            so = updateSO(so, false, true, false);
            if (posTransactions != null) {
                for (Object posTransaction : posTransactions) {
                    POSTransactionRecord posRec = (POSTransactionRecord) posTransaction;
                    // The SO ID is set after the SO is saved, so the transaction refers to the
                    // saved SO.
                    posRec.setSoID(so.getID());
                    // Only cash and check keep their reference unencrypted.
                    if (posRec.getPaymentMethodID() != PaymentMethodConst.CASH.getId()
                            && posRec.getPaymentMethodID() != PaymentMethodConst.CHECK.getId()) {
                        posRec.setReference(encryptor.encrypt(posRec.getReference()));
                    }
                    eveModule.save(posRec);
                }
            }
            // Every pick with order type 20 for this SO is set to status 40 before the SO ships.
            ArrayList<PickRecord> pickRecords = new ArrayList<>(pickManager.findByOrderIDAndOrderTypeID(so.getID(),
                    20));
            for (PickRecord pickRecord : pickRecords) {
                Pick pick = pickModule.getPick(pickRecord.getID());
                pick.setStatusID(40);
                pickModule.savePickv1(pick);
            }
            // The shipment is dated at the moment of the call.
            shipModule.shipShipment(so.getID(), 20, Calendar.getInstance().getTime(), true, true);
            updateStatus(so);
            // The work is committed only after the SO, transactions, picks, shipment and status
            // are all done. Any exception rolls it all back and is rethrown as FBException.
            eveModule.commit();
            return so;
        } catch (Exception e) {
            eveModule.rollback();
            e.printStackTrace();
            throw new FBException(e);
        }
    }

    /**
     * Fulfills the kit header and the dependant special items of the given SO item
     * and fires the SO item fulfilled trigger.
     *
     * @param soItemID int
     * @param qty      Quantity
     * @param totalCost cost of goods sold, may be null
     * @param refID    The associated item ID.
     * @throws Exception
     */
    public void fireSOItemFulfilled(int soItemID, Quantity qty, Money totalCost, int refID) throws Exception {
        EVEvent trigger = EVEventUtil.createEvent();
        trigger.add("soItemID", soItemID);
        trigger.add("qty", qty);
        // Cost of goods sold is put on the event only when given.
        if (totalCost != null) {
            trigger.add("cogs", totalCost);
        }
        trigger.add("refItemID", refID);
        //fulfill Kit Header
        SOItemRecord soItemRecord = null;
        Collection<SOItemRecord> soItems;
        try {
            soItemRecord = soItemManager.findByID(soItemID);
            // All lines of the SO are read once here and shared by every fulfillment step below.
            soItems = soItemManager.findAllBySOID(soItemRecord.getSOID());
        } catch (SQLException e) {
            String errorMsg = "Unable to find the specified soItem: ID = " + soItemID;
            logger.severe(errorMsg);
            throw new Exception(errorMsg, e);
        }
        fulfillKitHeader(soItemRecord, qty, soItems);
        //fulfill Dependant Special Items
        SOItemRecord dependantSOItemRecord = getDependantSOItem(soItemID, soItems);
        if (dependantSOItemRecord != null) {
            fulfillSpecials(dependantSOItemRecord.getID(), soItems);
        }
        //Now fulfill Dependant Special Items at the start of the SO
        Iterator<SOItemRecord> iter = soItems.iterator();
        // Only the first line of the SO is checked, not every leading line.
        if (iter.hasNext()) {
            SOItemRecord soItemRec = iter.next();
            int type = soItemRec.getTypeID();
            // Tax counts as a special only when its adjust percentage is above zero.
            if (type == SOItemTypeConst.DISCOUNT_PERCENTAGE.getId() || type == SOItemTypeConst.SUBTOTAL.getId() ||
                    (type == SOItemTypeConst.TAX.getId() && soItemRec.getAdjustPercentage().greaterThan(0))) {
                fulfillSpecials(soItemRec.getID(), soItems);
            }
        }
        int errorCode = getBroadcaster().fireTrigger(TRIGGER_SOITEM_FULFILLED, trigger);
        // Any non-zero code raises an exception after the fulfillment records above have been
        // saved. Code 52 gets the accounting message.
        if (errorCode != 0) {
            String errorMsg;
            switch (errorCode) {
                case 52:
                    errorMsg = "Error fulfilling SO.  Accounting had errors recording this SO's transaction.";
                    break;
                default:
                    errorMsg = "Error fulfilling SO.  One of the SO Module's dependicies failed on SOItemFulfillment trigger.";
            }
            throw new Exception(errorMsg);
        }
    }

    private void fulfillKitHeader(SOItemRecord soItemRecord, Quantity qtyBeingFulfilled,
                                  Collection<SOItemRecord> soItems) throws SQLException {
        int soItemID = soItemRecord.getID();
        ArrayList<ObjectToObjectRecord> kitLinks = objectToObjectManager.findByRecord1AndType(SOItemRecord.RECORD_TYPE,
                soItemID, 30);
        if (kitLinks != null && kitLinks.size() >= 1) {
            // Only the first kit link is used. Without a link the item is not in a kit and nothing
            // is done.
            ObjectToObjectRecord o2oRecord = kitLinks.get(0);
            //fulfill previous items in KIT
            //go backwards until we are gone all the way through the kit item.
            SOItemRecord currentSOItem = soItemRecord;
            SOItemRecord prevSOItem = null;
            if (currentSOItem.getSOLineItem() > 1)
                prevSOItem = soItemManager.findBySOIDandLineNum(currentSOItem.getSOID(),
                        (currentSOItem.getSOLineItem() - 1));
            Quantity curQtyFulfill = qtyBeingFulfilled;
            boolean foundDependantItem = false;
            // The walk goes backwards from the current line and stops at line 1 or when no
            // previous line is found.
            while (currentSOItem.getSOLineItem() > 1 && prevSOItem != null && prevSOItem.getID() > 0) {
                if (prevSOItem.getTypeID() == SOItemTypeConst.KIT.getId()
                        && o2oRecord.getRecordID2() != prevSOItem.getID()
                        && prevSOItem.getStatusID() < SOItemStatusConst.FULFILLED.getId()) {
                    // The share of the current line being fulfilled carries over to the previous
                    // kit line. For example, fulfilling 2 of 4 gives 0.5, and a previous kit line
                    // with 6 to fulfill then gains 3.
                    Quantity percentageFulfilled = curQtyFulfill.divide(currentSOItem.getQtyToFulfill().doubleValue());
                    Quantity qtyAdjustment = prevSOItem.getQtyToFulfill().multiply(percentageFulfilled);
                    prevSOItem.setQtyFulfilled(prevSOItem.getQtyFulfilled().add(qtyAdjustment));
                    if (prevSOItem.getQtyFulfilled().greaterThanOrEqualTo(prevSOItem.getQtyToFulfill())) {
                        prevSOItem.setStatusID(SOItemStatusConst.FULFILLED.getId());
                    } else {
                        prevSOItem.setStatusID(SOItemStatusConst.PARTIAL.getId());
                    }
                    save(prevSOItem);
                    createPostSOItem(prevSOItem, qtyAdjustment);
                    // A percentage discount or percentage tax skipped between kit lines gets its
                    // specials fulfilled after the next kit line above it is fulfilled.
                    if (foundDependantItem) {
                        foundDependantItem = false;
                        fulfillSpecials(prevSOItem.getID(), soItems);
                    }
                    if (prevSOItem.getSOLineItem() > 1) {
                        currentSOItem = prevSOItem;
                        prevSOItem = soItemManager.findBySOIDandLineNum(currentSOItem.getSOID(),
                                (currentSOItem.getSOLineItem() - 1));
                        // The adjustment becomes the new base, so the ratio carries on line by
                        // line up the kit.
                        curQtyFulfill = qtyAdjustment;
                    } else {
                        prevSOItem = null;
                    }
                } else if (prevSOItem.getTypeID() == SOItemTypeConst.DISCOUNT_PERCENTAGE.getId() ||
                        (prevSOItem.getTypeID() == SOItemTypeConst.TAX.getId()
                                && prevSOItem.getAdjustPercentage().greaterThan(0))) {
                    // Percentage discount and percentage tax lines are stepped over without
                    // changing them. The flag marks them for the next kit line fulfilled.
                    foundDependantItem = true;
                    if (prevSOItem.getSOLineItem() > 1) {
                        currentSOItem = prevSOItem;
                        prevSOItem = soItemManager.findBySOIDandLineNum(currentSOItem.getSOID(),
                                (currentSOItem.getSOLineItem() - 1));
                    } else {
                        prevSOItem = null;
                    }
                } else {
                    // Any other line type ends the backward walk.
                    break;
                }
            }
            //fulfill Items in KIT
            int parentID = o2oRecord.getRecordID2();
            SOItemRecord parentRecord = soItemManager.findByID(parentID);
            Quantity qtyToFulfill = parentRecord.getQtyToFulfill();
            Quantity qtyFulfilled = qtyToFulfill;
            for (SOItemRecord soItemRec : soItemManager.findAllByKitParent(parentID)) {
                int soItemTypeID = soItemRec.getTypeID();
                if (soItemTypeID == SOItemTypeConst.DISCOUNT_AMOUNT.getId()
                        || soItemTypeID == SOItemTypeConst.DISCOUNT_PERCENTAGE.getId()
                        || soItemTypeID == SOItemTypeConst.TAX.getId()) {
                    // Discount and tax lines inside a kit take no part in how many kits count as
                    // fulfilled.
                    continue;
                }
                // This is the component quantity per single kit. For example, 10 of a component in
                // a parent with 5 to fulfill gives 2 per kit.
                Quantity qtyAdjustedToFulfill = soItemRec.getQtyToFulfill().divide(qtyToFulfill
                        .doubleValue());
                Quantity qtyAdjustedFulfilled;
                if (soItemRec.getID() == soItemID) {
                    // The line being fulfilled counts its recorded quantity plus the quantity
                    // fulfilled now. For example, 6 plus 2 is 8, and at 2 per kit that makes 4
                    // whole kits.
                    qtyAdjustedFulfilled = soItemRec.getQtyFulfilled().add(qtyBeingFulfilled).
                            divide(qtyAdjustedToFulfill.doubleValue());
                } else {
                    qtyAdjustedFulfilled = soItemRec.getQtyFulfilled().divide(qtyAdjustedToFulfill.
                            doubleValue());
                }
                // The parent's fulfilled quantity is the smallest kit count over all components,
                // capped at the parent's quantity to fulfill.
                if (qtyAdjustedFulfilled.lessThan(qtyFulfilled)) {
                    qtyFulfilled = qtyAdjustedFulfilled;
                }
            }
            // Only the change in the parent's fulfilled quantity is posted.
            Quantity qtyDifference = qtyFulfilled.subtract(parentRecord.getQtyFulfilled());
            parentRecord.setQtyFulfilled(qtyFulfilled);
            parentRecord.setDateLastFulfillment(new Date());
            if (parentRecord.getQtyToFulfill().lessThanOrEqualTo(qtyFulfilled)) {
                parentRecord.setStatusID(SOItemStatusConst.FULFILLED.getId());
            } else {
                parentRecord.setStatusID(SOItemStatusConst.PARTIAL.getId());
            }
            save(parentRecord);
            createPostSOItem(parentRecord, qtyDifference);
            //fulfill specials
            SOItemRecord dependantSOItemRecord = getDependantSOItem(parentID, soItems);
            if (dependantSOItemRecord != null) {
                fulfillSpecials(dependantSOItemRecord.getID(), soItems);
            }
        }
    }

    private void createPostSOItem(final SOItemRecord parentRecord, Quantity qtyDifference) throws SQLException {
        // Postings reuse the SO's unposted post record. A new one with status 50 is made only when
        // none exists.
        PostSORecord postSORecord = postSOManager.findUnPostedBySOID(parentRecord.getSOID());
        if (postSORecord == null) {
            postSORecord = postSOManager.getNewRecord();
            postSORecord.setSOID(parentRecord.getSOID());
            postSORecord.setPostDate(new Date());
            postSORecord.setStatusID(50);
            save(postSORecord);
        }
        PostSOItemRecord postSOItemRecord = postSOItemManager.findByPostSOAndSOItem(postSORecord.getID(),
                parentRecord.getID());
        if (postSOItemRecord == null || postSOItemRecord.getID() < 1) {
            postSOItemRecord = postSOItemManager.getNewRecord();
        }
        postSOItemRecord.setPostSOID(postSORecord.getID());
        postSOItemRecord.setSOItemID(parentRecord.getID());
        Quantity postSOItemQty = postSOItemRecord.getQty();
        // An existing post line for this item adds to its quantity. The total cost is then
        // recomputed from the unit cost times the summed quantity.
        postSOItemRecord.setQty(postSOItemQty.add(qtyDifference));
        postSOItemRecord.setPostedTotalCost(parentRecord.getUnitCost().multiply(postSOItemRecord.getQty()));
        save(postSOItemRecord);
    }

    private void fulfillSpecials(int soItemID, Collection<SOItemRecord> soItems) {
        SOItemRecord soItemRecord = null;
        // The SO's lines are loaded only when the caller passes none.
        if (soItems == null) {
            try {
                soItemRecord = soItemManager.findByID(soItemID);
                soItems = soItemManager.findAllBySOID(soItemRecord.getSOID());
            } catch (SQLException e) {
                logger.severe("Unable to find the specified soItem: ID = " + soItemID);
                return;
            }
        }
        Iterator<SOItemRecord> iter = soItems.iterator();
        while (iter.hasNext()) {
            soItemRecord = iter.next();
            if (soItemRecord.getID() == soItemID)
                break;
        }
        if (soItemRecord == null) {
            logger.severe("Was not able to find specified soItemID in the list of soItems.");
            return;
        }
        int type = soItemRecord.getTypeID();
        Date today = new Date();
        try {
            // This fulfills the given line and every following line of the same special kinds. It
            // stops at the first other type or at the end of the list.
            do {
                if (soItemRecord.getStatusID() != SOItemStatusConst.FULFILLED.getId()) {
                    if (type == SOItemTypeConst.DISCOUNT_AMOUNT.getId()
                            || type == SOItemTypeConst.DISCOUNT_PERCENTAGE.getId()
                            || type == SOItemTypeConst.SUBTOTAL.getId() || type == SOItemTypeConst.TAX.getId()) {
                        soItemRecord.setStatusID(SOItemStatusConst.FULFILLED.getId());
                        soItemRecord.setQtyFulfilled(soItemRecord.getQtyToFulfill());
                        soItemRecord.setDateLastFulfillment(today);
                        // Only amount discounts and zero-percentage tax get their own post line.
                        // Percentage discounts, percentage tax and subtotals are only marked
                        // fulfilled.
                        if (type == SOItemTypeConst.DISCOUNT_AMOUNT.getId()
                                || (type == SOItemTypeConst.TAX.getId() && soItemRecord
                                .getAdjustPercentage().isZero())) {
                            PostSORecord postSORecord = postSOManager.findUnPostedBySOID(soItemRecord.getSOID());
                            if (postSORecord == null) {
                                postSORecord = postSOManager.getNewRecord();
                                postSORecord.setSOID(soItemRecord.getSOID());
                                postSORecord.setPostDate(today);
                                postSORecord.setStatusID(50);
                                save(postSORecord);
                            }
                            PostSOItemRecord postSOItemRecord = postSOItemManager.getNewRecord();
                            postSOItemRecord.setPostSOID(postSORecord.getID());
                            postSOItemRecord.setSOItemID(soItemRecord.getID());
                            postSOItemRecord.setQty(soItemRecord.getQtyToFulfill());
                            if (type == SOItemTypeConst.DISCOUNT_AMOUNT.getId()) {
                                // Amount discounts post their total price, and tax posts its total
                                // cost.
                                postSOItemRecord.setPostedTotalCost(soItemRecord.getTotalPrice());
                            } else {
                                postSOItemRecord.setPostedTotalCost(soItemRecord.getTotalCost());
                            }
                            save(postSOItemRecord);
                        }
                    }
                }
                // The line is saved even when it was already fulfilled.
                save(soItemRecord);
                boolean special = false;
                if (iter.hasNext()) {
                    soItemRecord = iter.next();
                    type = soItemRecord.getTypeID();
                    if (type == SOItemTypeConst.DISCOUNT_AMOUNT.getId()
                            || type == SOItemTypeConst.DISCOUNT_PERCENTAGE.getId()
                            || type == SOItemTypeConst.TAX.getId() || type == SOItemTypeConst.SUBTOTAL.getId()) {
                        special = true;
                    }
                }
                if (!special)
                    break;
                else
                    continue;
            } while (true);
        } catch (SQLException e) {
            logger.severe("Could not fulfill dependant SO Items.");
        }
    }

    public SOItemRecord getDependantSOItem(int soItemID, Collection<SOItemRecord> soItems) {
        SOItemRecord dependantSOItem = null;
        // A non-positive ID always gives null. An ID not in the list also gives null, because the
        // iterator is then used up.
        if (soItemID <= 0)
            return dependantSOItem;
        Iterator<SOItemRecord> it = soItems.iterator();
        SOItemRecord soItemRecord = null;
        while (it.hasNext()) {
            soItemRecord = it.next();
            if (soItemRecord.getID() == soItemID)
                break;
        }
        // The line right after the item counts if it is a percentage discount, a subtotal or a tax
        // with a positive percentage. Otherwise the first later subtotal counts, if there is one.
        if (it.hasNext()) {
            soItemRecord = it.next();
            int typeID = soItemRecord.getTypeID();
            if (typeID == SOItemTypeConst.DISCOUNT_PERCENTAGE.getId() || typeID == SOItemTypeConst.SUBTOTAL.getId() ||
                    (typeID == SOItemTypeConst.TAX.getId() && soItemRecord.getAdjustPercentage()
                            .greaterThan(0))) {
                dependantSOItem = soItemRecord;
            } else {
                do {
                    if (!it.hasNext())
                        break;
                    soItemRecord = it.next();
                    typeID = soItemRecord.getTypeID();
                    if (typeID == SOItemTypeConst.SUBTOTAL.getId()) {
                        dependantSOItem = soItemRecord;
                        break;
                    }
                } while (true);
            }
        }
        return dependantSOItem;
    }

    /**
     * updates the given SO object together with its memos and custom fields.
     *
     * @param issue     true to issue the SO
     * @param quickShip true to quick ship, the work is then not committed here
     */
    public HashMap updateSO(SO so, boolean issue, boolean quickShip, boolean pickByOrderOnly, RecordCore[] memos,
                            RecordCore[] deletes, ArrayList customFields) throws Exception {
        HashMap<Object, Object> data = new HashMap<>();
        soManager.connectRecord(so);
        // The inner update always gets true as its third argument, whatever quickShip holds.
        so = updateSO(so, issue, true, pickByOrderOnly);
        eveMemoModule.update(memos, deletes, SORecord.RECORD_TYPE, so.getID());
        customFieldModule.saveCustomFields(customFields, so.getID());
        // When quick shipping, the caller commits, as quickShip does after shipping.
        if (!quickShip)
            commit();
        // The SO is loaded again after saving, so the returned map holds its stored state under
        // "new so", the memo list key and "customFields".
        so = SO.loadSO(so.getID(), null, getDBManager(), this);
        data.put("new so", so);
        ArrayList newMemos = eveMemoModule.putMemos(SORecord.RECORD_TYPE, so.getID());
        data.put(KeyConst.MEMO_LIST, newMemos);
        ArrayList newCustomFields = customFieldModule.getCustomFields(SORecord.RECORD_TYPE, so.getID(), true);
        data.put("customFields", newCustomFields);
        return data;
    }
}
