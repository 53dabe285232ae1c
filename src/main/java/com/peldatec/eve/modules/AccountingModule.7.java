package com.peldatec.eve.modules;
import com.peldatec.common.data.accounting.IEntity;
import com.peldatec.common.data.accounting.IPayment;
import com.peldatec.common.data.accounting.JournalLine;
import com.peldatec.common.data.accounting.Payment;
import com.peldatec.common.data.so.SO;
import com.peldatec.common.data.util.CachedLookup;
import com.peldatec.common.data.util.DTOProxyFactory;
import com.peldatec.common.tables.asaccount.ASAccountRecord;
import com.peldatec.common.tables.contact.ContactManager;
import com.peldatec.common.tables.contact.ContactRecord;
import com.peldatec.common.tables.customer.CustomerRecord;
import com.peldatec.common.tables.part.PartRecord;
import com.peldatec.common.tables.post.PostManager;
import com.peldatec.common.tables.post.PostRecord;
import com.peldatec.common.tables.postpo.PostPOManager;
import com.peldatec.common.tables.postpo.PostPORecord;
import com.peldatec.common.tables.postpoitem.PostPOItemManager;
import com.peldatec.common.tables.postpoitem.PostPOItemRecord;
import com.peldatec.common.tables.postransaction.POSTransactionManager;
import com.peldatec.common.tables.postransaction.POSTransactionRecord;
import com.peldatec.common.tables.postxo.PostXOManager;
import com.peldatec.common.tables.postxo.PostXORecord;
import com.peldatec.common.tables.postxoitem.PostXOItemManager;
import com.peldatec.common.tables.postxoitem.PostXOItemRecord;
import com.peldatec.common.tables.receipt.ReceiptRecord;
import com.peldatec.common.tables.receiptitem.ReceiptItemRecord;
import com.peldatec.common.tables.so.SOManager;
import com.peldatec.common.tables.so.SORecord;
import com.peldatec.common.tables.vendor.VendorManager;
import com.peldatec.common.tables.vendor.VendorRecord;
import com.peldatec.eve.event.InvalidTypeException;
import com.peldatec.eve.modules.acctdriver.IAccountingDriver;
import com.peldatec.eve.modules.acctdriver.IAccountingExportDriver;
import com.peldatec.fb.inventory.CostManager;
import com.peldatec.jdbm.BaseRecord;
import com.peldatec.util.Money;
import com.dortevia.fbdata.accounts.Address;
import com.dortevia.fblogic.accounts.LogicAddress;
import com.dortevia.repo.RepositoryAccounts;
import com.dortevia.sdk.constants.AccountingConst;
import com.dortevia.sdk.constants.CostingMethodConst;
import com.dortevia.sdk.constants.MerchantServicesConst;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.accounts.AddressInformationTypeConst;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AccountingModule extends EVEModule implements AccountingConst, MerchantServicesConst {
  private Log logger = LogFactory.getLog(getClass());

  // The error message can have multiple lines so we will use a string builder.
  private static StringBuilder errorMessage = new StringBuilder();

  //The CachedLookup instance for this module.
  private CachedLookup cachedLookup;

  /**
   * Indexed by export kind, then 0 for exported and 1 for attempted. The array is static, so the
   * counts are shared by all instances.
   */
  private static int[][] exportCounters;

  /**
   * The drivers are static and shared by every instance of this module.
   */
  private static IAccountingDriver accountingDriver;
  private static IAccountingExportDriver accountingExportDriver;
  private VendorManager vendorManager = null;
  private ContactManager contactManager = null;
  private PostManager postManager = null;
  private SOManager soManager = null;
  private POSTransactionManager posTransactionManager = null;
  private PostPOManager postPOManager = null;
  private PostPOItemManager postPOItemManager = null;
  private PostXOManager postXOManager = null;
  private PostXOItemManager postXOItemManager = null;
  public boolean DA_INVENTORY = true;

  /**
   * Returns 0 on success and -1 on any connection, driver or save failure. Error text is appended
   * to the shared error message.
   */
  private int addModifyCustomerOrVendor(boolean isCustomer, BaseRecord customerOrVendorRecord, String name, Address address, AddressTypeConst addressType) {
    logger.trace("Entering addModifyCustomerOrVendor()");
    int retValue = 0;
    IEntity entity = (IEntity) DTOProxyFactory.createValueObject(IEntity.class);
    entity.setName(name);
    // Blank and zero defaults mean a null address still gives the driver empty fields rather than
    // nulls.
    entity.setAddress(""); // in case no address gets set
    entity.setAddressType(addressType.getId());
    entity.setCity("");
    entity.setStateID(0);
    entity.setZip("");
    entity.setCountryID(0);

    if (address != null) {
      String street = address.getStreet();
      // The name is put in front of the street unless the street already contains it. Example:
      // name "North Depot" and street "5 Elm St" give "North Depot\n5 Elm St".
      if (street.indexOf(name) < 0)
        street = name + "\n" + street;
      entity.setAddress(street);
      entity.setCity(address.getCity());
      if (address.getState() != null)
        entity.setStateID(address.getState().getId());
      entity.setZip(address.getZip());
      if (address.getCountry() != null)
        entity.setCountryID(address.getCountry().getId());
    }

    // Not pretty, but the result must be returned on parameters
    StringBuilder accountingID = new StringBuilder();
    StringBuilder accountingHash = new StringBuilder();
    // If the connection fails, the method returns before anything is saved.
    if (!connect()) {
      appendErrorMessage(accountingDriver.getErrorMessage());
      logger.error(accountingDriver.getErrorMessage());
      return -1;
    }
    if (isCustomer) {
      CustomerRecord customerRecord = (CustomerRecord) customerOrVendorRecord;
      // For customers the driver builds the entity from the record and address, replacing the one
      // filled above.
      entity = accountingDriver.getEntity(customerRecord, address);
      if (!accountingExportDriver.insureCustomerExists(entity, true)) {
        retValue = -1;
      }
    }
    else {
      accountingID.append(((VendorRecord) customerOrVendorRecord).getAccountingID());
      accountingHash.append(((VendorRecord) customerOrVendorRecord).getAccountingHash());

      entity.setAccountingID(accountingID);
      entity.setAccountingNumber(accountingHash);
      if (address != null)
        getAuxInfo(entity, address.getId());
      if (!accountingExportDriver.insureVendorExists(entity)) {
        retValue = -1;
      }
    }
    // The connection is closed before the database save. The IDs are copied onto the record only
    // when the driver call reported success, but the record is saved either way.
    closeConnection();

    if (retValue == 0) {
      if (isCustomer) {
        ((CustomerRecord) customerOrVendorRecord).setAccountingID(accountingID.toString());
        ((CustomerRecord) customerOrVendorRecord).setAccountingHash(accountingHash.toString());
      }
      else {
        ((VendorRecord) customerOrVendorRecord).setAccountingID(accountingID.toString());
        ((VendorRecord) customerOrVendorRecord).setAccountingHash(accountingHash.toString());
      }
    }
    else {
      retValue = -1;
    }
    try {
      save(customerOrVendorRecord);
      commit();
    }
    catch (SQLException e) {
      rollback();
      appendErrorMessage(e.getMessage());
      retValue = -1;
    }
    catch (InvalidTypeException e) {
      rollback();
      appendErrorMessage(e.getMessage());
      retValue = -1;
    }
    logger.trace("Leaving addModifyCustomerOrVendor");
    return retValue;
  } // addModifyCustomerOrVendor


  /**
   * Fills the phone, fax, e-mail and web fields of the entity from the contacts of the given address.
   */
  public void getAuxInfo(IEntity entity, int addressID) {
    logger.trace("Entering getAuxInfo()");
    try {
      ArrayList<ContactRecord> contacts = contactManager.findAllByAddressID(addressID);
      // sort contacts so that default values are at the end of the collection
      Collections.sort(contacts, new Comparator<ContactRecord>() {
        @Override
        public int compare(ContactRecord o1, ContactRecord o2) {
          if (o1.getTypeID() == o2.getTypeID()) {
            if (o1.isDefaultFlag())
              return 1;
            else if (o2.isDefaultFlag())
              return -1;
          }
          return 0;
        }
      });
      for (Iterator<ContactRecord> iterator = contacts.iterator(); iterator.hasNext(); ) {
        ContactRecord contactRecord = iterator.next();
        AddressInformationTypeConst type = AddressInformationTypeConst.getConstant(contactRecord.getTypeID());
        String value = contactRecord.getDatus();
        switch (type) {
          case EMAIL:
            entity.setEmail(value);
            break;
          case FAX:
            entity.setFax(value);
            break;
          case HOME:
            entity.setHome(value);
            break;
          case MAIN:
            entity.setPhone(value);
            break;
          case MOBILE:
            entity.setMobile(value);
            break;
          case OTHER:
            entity.setAltPhone(value);
            break;
          case PAGER:
            entity.setPager(value);
            break;
          case WEB:
            entity.setWeb(value);
            break;
          case WORK:
            entity.setPhone(value);
            break;
        }
      }
    }
    catch (SQLException e) {
      logger.warn(e.getMessage());
    }
    logger.trace("Leaving getAuxInfo");
  }

  private boolean updateCVOnTheFly() {
    logger.trace("Entering updateCVOnTheFly()");
    boolean updateValue = false; // The default value for this property.
    String updateStr = System.getProperty("Acct Update CV on fly");
    // If the property is not defined, we default to FALSE.
    if (updateStr != null)
      updateValue = Boolean.valueOf(updateStr);
    logger.trace("Leaving updateCVOnTheFly");
    return updateValue;
  } // updateCVOnTheFly()

  private boolean updateVendor(int vendorID) {
    logger.trace("Entering updateVendor()");
    try {
      VendorRecord vendorRecord = vendorManager.findByID(vendorID);
      // A missing vendor is reported through the error message instead of an exception.
      if (vendorRecord == null) {
        appendErrorMessage("Vendor " + vendorID + " does not exist.");
        logger.trace("Leaving updateVendor");
        return false;
      }
      String name = vendorRecord.getName();
      RepositoryAccounts repo = (RepositoryAccounts) threadContext.getBean(RepositoryAccounts.class);
      // The address may be null when the account has no main office address. In that case the
      // entity keeps its blank address fields.
      Address address = LogicAddress.getDefaultAddressesByType(
            repo.getAddressesByAccountID(vendorRecord.getAccountID()), AddressTypeConst.MAIN_OFFICE, AddressTypeConst.MAIN_OFFICE);
      int retValue = addModifyCustomerOrVendor(false, vendorRecord, name, address, AddressTypeConst.MAIN_OFFICE);
      if (retValue < 0) {
        logger.trace("Leaving updateVendor");
        return false;
      }
    }
    catch (SQLException e) {
      appendErrorMessage(e.getMessage());
      logger.error(e.getMessage());
      return false;
    }
    logger.trace("Leaving updateVendor");
    return true;
  }


  public int onVoidPOReceipt(ReceiptRecord receiptRecord, ArrayList<ReceiptItemRecord> voidItemList) {
    logger.trace("Entering onVoidPOReceipt()");
    int retValue = 0;
    // Order matters here. PostPOs in statuses 40 and 20 are only re-flagged to 1030 and 1010 and
    // their rows stay. Items in the single PostPOs with status 30 and 10 are deleted. No commit is
    // issued in this method, so all of it stays in the current transaction.
    try {

      // First, flag already billed PostPOs that hold voided items
      List<PostPORecord> postPORecords = postPOManager.findAllByPOID(
            receiptRecord.getOrderID(), 40);
      for (Iterator<PostPORecord> iterator = postPORecords.iterator(); iterator.hasNext(); ) {
        PostPORecord postPORecord = iterator.next();
        List<PostPOItemRecord> postPOItemRecords = postPOItemManager.findAllByPostPOID(postPORecord.getID());
        boolean hasBilledItems = hasPostPOItems(postPOItemRecords, voidItemList);
        if (hasBilledItems) {
          postPORecord.setStatusID(1030);
          save(postPORecord);
        }
      }

      // Second, flag already received PostPOs that hold voided items
      postPORecords = postPOManager.findAllByPOID(
            receiptRecord.getOrderID(), 20);
      for (Iterator<PostPORecord> iterator = postPORecords.iterator(); iterator.hasNext(); ) {
        PostPORecord postPORecord = iterator.next();
        List<PostPOItemRecord> postPOItemRecords = postPOItemManager.findAllByPostPOID(postPORecord.getID());
        boolean hasReceivedItems = hasPostPOItems(postPOItemRecords, voidItemList);
        if (hasReceivedItems) {
          postPORecord.setStatusID(1010);
          save(postPORecord);
        }
      }

      // Third, delete PostPOItems (and then PostPORecord) for not yet billed items
      PostPORecord postPORecord = postPOManager.findByPOID(
            receiptRecord.getOrderID(), 30);
      if (postPORecord != null) {
        List<PostPOItemRecord> postPOItemRecords = postPOItemManager.findAllByPostPOID(postPORecord.getID());
        deleteMatchingPostPOItems(postPOItemRecords, voidItemList);
        // The list fetched above still holds the rows just deleted, so it is re-queried. The
        // PostPO itself is removed only once no item rows remain.
        if (postPOItemManager.findAllByPostPOID(postPORecord.getID()).isEmpty())
          delete(postPORecord);
      }

      // Fourth, delete PostPOItems (and then PostPORecord) for not yet received items
      postPORecord = postPOManager.findByPOID(
            receiptRecord.getOrderID(), 10);
      if (postPORecord != null) {
        List<PostPOItemRecord> postPOItemRecords = postPOItemManager.findAllByPostPOID(postPORecord.getID());
        deleteMatchingPostPOItems(postPOItemRecords, voidItemList);
        if (postPOItemManager.findAllByPostPOID(postPORecord.getID()).isEmpty())
          delete(postPORecord);
      }
    }
    catch (Exception e) {
      appendErrorMessage(e.getMessage());
      e.printStackTrace();
      // Any exception in any step maps to 152, and 0 means every step finished. Changes saved
      // before the failure are not rolled back here.
      retValue = 152;
    }
    logger.trace("Leaving onVoidPOReceipt");
    return retValue;
  } // onVoidPOReceipt(ReceiptRecord receiptRecord, ArrayList<ReceiptItemRecord> voidItemList)

  /**
   * A PostPO item matches when its record ID equals a receipt item ID. The first match returns
   * true, and an empty list on either side gives false.
   */
  private boolean hasPostPOItems(List<PostPOItemRecord> postPOItems, ArrayList<ReceiptItemRecord> receiptItems) {
    logger.trace("Entering hasPostPOItems()");
    for (Iterator<PostPOItemRecord> postPOItemIterator = postPOItems.iterator(); postPOItemIterator.hasNext(); ) {
      PostPOItemRecord postPOItemRecord = postPOItemIterator.next();
      for (Iterator<ReceiptItemRecord> receiptItemIterator = receiptItems.iterator(); receiptItemIterator.hasNext(); ) {
        ReceiptItemRecord receiptItemRecord = receiptItemIterator.next();
        if (postPOItemRecord.getRecordID() == receiptItemRecord.getID()) {
          logger.trace("Leaving hasPostPOItems");
          return true;
        }
      }
    }
    logger.trace("Leaving hasPostPOItems");
    return false;
  } // hasPostPOItems(List<PostPOItemRecord> postPOItems, ArrayList<ReceiptItemRecord> receiptItems)

  private boolean hasPostXOItems(List<PostXOItemRecord> postXOItems, ArrayList<ReceiptItemRecord> receiptItems) {
    logger.trace("Entering hasPostXOItems()");
    for (Iterator<PostXOItemRecord> postXOItemIterator = postXOItems.iterator(); postXOItemIterator.hasNext(); ) {
      PostXOItemRecord postXOItemRecord = postXOItemIterator.next();
      for (Iterator<ReceiptItemRecord> receiptItemIterator = receiptItems.iterator(); receiptItemIterator.hasNext(); ) {
        ReceiptItemRecord receiptItemRecord = receiptItemIterator.next();
        if (postXOItemRecord.getRecordID() == receiptItemRecord.getID()) {
          logger.trace("Leaving hasPostXOItems");
          return true;
        }
      }
    }
    logger.trace("Leaving hasPostXOItems");
    return false;
  } // hasPostXOItems(List<PostXOItemRecord> postXOItems, ArrayList<ReceiptItemRecord> receiptItems)


  private void deleteMatchingPostPOItems(List<PostPOItemRecord> postPOItems, ArrayList<ReceiptItemRecord> receiptItems) throws SQLException {
    logger.trace("Entering deleteMatchingPostPOItems()");
    for (Iterator<PostPOItemRecord> postPOItemIterator = postPOItems.iterator(); postPOItemIterator.hasNext(); ) {
      PostPOItemRecord postPOItemRecord = postPOItemIterator.next();
      for (Iterator<ReceiptItemRecord> receiptItemIterator = receiptItems.iterator(); receiptItemIterator.hasNext(); ) {
        ReceiptItemRecord receiptItemRecord = receiptItemIterator.next();
        if (postPOItemRecord.getRecordID() == receiptItemRecord.getID()) {
          delete(postPOItemRecord);
          // The break stops a PostPO item from being deleted twice when the void list holds the
          // same receipt item ID more than once.
          break;
        }
      }
    }
    logger.trace("Leaving deleteMatchingPostPOItems");
  } // deleteMatchingPostPOItems(List<PostPOItemRecord> postPOItems, ArrayList<ReceiptItemRecord> receiptItems)

  private void deleteMatchingPostXOItems(List<PostXOItemRecord> postXOItems, ArrayList<ReceiptItemRecord> receiptItems) throws SQLException {

    logger.trace("Entering deleteMatchingPostXOItems()");
    for (Iterator<PostXOItemRecord> postXOItemIterator = postXOItems.iterator(); postXOItemIterator.hasNext(); ) {
      PostXOItemRecord postXOItemRecord = postXOItemIterator.next();
      for (Iterator<ReceiptItemRecord> receiptItemIterator = receiptItems.iterator(); receiptItemIterator.hasNext(); ) {
        ReceiptItemRecord receiptItemRecord = receiptItemIterator.next();
        if (postXOItemRecord.getRecordID() == receiptItemRecord.getID()) {
          delete(postXOItemRecord);
          break;
        }
      }
    }
    logger.trace("Leaving deleteMatchingPostXOItems");
  } // deleteMatchingPostXOItems(List<PostXOItemRecord> postXOItems, ArrayList<ReceiptItemRecord> receiptItems)


  public boolean exportPostXOItems() {
    logger.trace("Entering exportPostXOItems()");
    try {
      List<PostXORecord> postXORecords = postXOManager.findAllByStatusID(70);
      ASAccountRecord asAccountRecord;

      // One journal entry is created for each PostXO that is ready to be posted.
      for (Iterator<PostXORecord> stringIterator = postXORecords.iterator(); stringIterator.hasNext(); ) {
        PostXORecord postXORecord = stringIterator.next();
        List<JournalLine> journalLines = new ArrayList<JournalLine>();
        // Index 1 counts PostXOs attempted and index 0 counts those fully exported. The difference
        // between them is the number that failed.
        exportCounters[14][1]++;
        List<PostXOItemRecord> postXOItemRecords = postXOItemManager.findAllByPostXOID(postXORecord.getID());

        // Gather the journal lines for all items of this PostXO.
        for (Iterator<PostXOItemRecord> iterator = postXOItemRecords.iterator(); iterator.hasNext(); ) {
          PostXOItemRecord postXOItemRecord = iterator.next();
          ReceiptItemRecord receiptItemRecord = cachedLookup.getReceiptItem(postXOItemRecord.getRecordID());
          PartRecord partRecord = cachedLookup.getPart(receiptItemRecord.getPartID());
          Money amount;
          // A zero posted cost marks the first posting. That posting books the landed cost. Later
          // postings reverse what was already posted.
          if (postXOItemRecord.getPostedTotalCost().isZero()) {
            // First posting.
            amount = receiptItemRecord.getLandedTotalCost();
            // Under standard costing the first posting goes to the part's variance account rather
            // than to its default inventory account.
            if (CostManager.getCostingMethod() == CostingMethodConst.CM_STANDARD)
              asAccountRecord = getAccountRecord(partRecord.getVarianceAccountID(),
                    "Acct ID Cost Variance", "PostXO");
            else
              asAccountRecord = getDefaultAccount(partRecord, DA_INVENTORY, "PostXO");

          }
          else {
            // Both billed and received.
            amount = postXOItemRecord.getPostedTotalCost();
            amount = amount.negate();
            // Shipping parts book the reversal on their adjustment account. All other parts use
            // the default inventory account.
            if (partRecord.getTypeID() == PartTypeConst.SHIPPING.getId())
              asAccountRecord = getAccountRecord(partRecord.getAdjustmentAccountID(), "Acct ID ShippingAccrual",
                    "Non-inventory Item");
            else
              asAccountRecord = getDefaultAccount(partRecord, DA_INVENTORY, "PostXO");

            // Example: a posted cost of 25.00 gives -25.00 on the account chosen above, and this
            // line adds +25.00 on the default inventory account. When landed and billed cost
            // agree, the two lines for the item net to zero.
            if (receiptItemRecord.getLandedTotalCost().equals(receiptItemRecord.getBilledTotalCost())) {
              // Add a matching line for the posted cost on the default inventory account.
              ASAccountRecord otherAccount = getDefaultAccount(partRecord, DA_INVENTORY, "PostXO");
              journalLines.add(createJournalLine(postXORecord.getPostDate(),
                    postXOItemRecord.getPostedTotalCost(), otherAccount));
            }
          }

          journalLines.add(createJournalLine(postXORecord.getPostDate(), amount,
                asAccountRecord));
        }

        // The whole PostXO goes out as one journal entry. If the driver rejects it, this method
        // returns before the status change and before the commit below.
        if (!accountingExportDriver.createJournalEntry(journalLines)) {
          appendErrorMessage(accountingDriver.getErrorMessage());
          logger.error(accountingDriver.getErrorMessage());
          return false;
        }
        // The first journal line's transaction ID, edit sequence and reference number identify the
        // whole entry, so the PostXO header takes them from that line once.
        boolean firsttime = true;
        Date date = new Date();

        // This next block of code updates all the postXOItems based on the journalLines list order matching up.
        // We only update the postXORecord the first time through this loop.
        int i = 0;
        for (Iterator<PostXOItemRecord> iterator = postXOItemRecords.iterator(); iterator.hasNext(); ) {
          PostXOItemRecord postXOItemRecord = iterator.next();
          JournalLine journalLine = journalLines.get(i++);

          if (firsttime) {
            firsttime = false;
            postXORecord.setStatusID(80);
            postXORecord.setDatePosted(date);
            postXORecord.setExtTxnID(journalLine.getTxnID());
            postXORecord.setExtTxnHash(journalLine.getEditSequence());
            postXORecord.setExtRefNumber(journalLine.getRefNumber());
            save(postXORecord);
          }
          postXOItemRecord.setExtTxnLineID(journalLine.getTxnLineID());
          save(postXOItemRecord);

        }
        exportCounters[14][0]++;
      }
      // Commit that these PostXO records were processed.
      commit();
    }
    catch (SQLException e) {
      e.printStackTrace();
      logger.error(e.getMessage());
      appendErrorMessage(e.getMessage());
      return false;
    }
    catch (InvalidTypeException e) {
      e.printStackTrace();
      logger.error(e.getMessage());
      appendErrorMessage(e.getMessage());
      return false;
    }
    logger.trace("Leaving exportPostXOItems");
    return true;
  } // exportPostXOItems()


  /**
   * Posted PostXOs (status 80) holding a voided item are re-flagged to 1070 and kept. In the
   * pending PostXO (status 70), matching item rows are deleted, and the PostXO goes too once it is
   * empty. Any exception yields 52, otherwise 0.
   */
  public int onVoidXOReceipt(ReceiptRecord receiptRecord, ArrayList<ReceiptItemRecord> voidItemList) {
    logger.trace("Entering onVoidXOReceipt()");
    int retValue = 0;
    try {
      ArrayList<PostXORecord> postXORecords;

      postXORecords = postXOManager.findAllByXOID(receiptRecord.getOrderID(),
            80);

      for (Iterator<PostXORecord> postXOIterator = postXORecords.iterator(); postXOIterator.hasNext(); ) {
        PostXORecord postedXORecord = postXOIterator.next();
        List<PostXOItemRecord> postXOItemRecords = postXOItemManager.findAllByPostXOID(postedXORecord.getID());
        boolean hasJournalEntryItems = hasPostXOItems(postXOItemRecords, voidItemList);
        if (hasJournalEntryItems) {
          postedXORecord.setStatusID(1070);
          save(postedXORecord);
        }
      }

      PostXORecord postXORecord;
      postXORecord = postXOManager.findByXOID(
            receiptRecord.getOrderID(), 70);

      if (postXORecord != null) {
        List<PostXOItemRecord> postXOItemRecords = postXOItemManager.findAllByPostXOID(postXORecord.getID());
        deleteMatchingPostXOItems(postXOItemRecords, voidItemList);
        // Re-queried because the earlier list still contains the deleted rows.
        if (postXOItemManager.findAllByPostXOID(postXORecord.getID()).isEmpty())
          delete(postXORecord);
      }
    }
    catch (Exception e) {
      appendErrorMessage(e.getMessage());
      e.printStackTrace();
      retValue = 52;
    }
    logger.trace("Leaving onVoidXOReceipt");
    return retValue;
  } // onVoidXOReceipt(ReceiptRecord receiptRecord, ArrayList<ReceiptItemRecord> voidItemList)

  public boolean exportPayments() {
    logger.trace("Entering exportPayments()");
    Collection<PostRecord> postItems = postManager.findAllForExport(
          20, 40, 10);
    // With nothing to export, no connection is opened and the call counts as success.
    if (postItems.size() == 0) {
      logger.trace("Leaving exportPayments");
      return true;
    }
    ArrayList<IPayment> payments = new ArrayList<IPayment>();
    try {
      // This loop creates the Payment objects that we want to export to the accounting system.
      for (Iterator<PostRecord> stringIterator = postItems.iterator(); stringIterator.hasNext(); ) {
        PostRecord postRecord = stringIterator.next();
        POSTransactionRecord posTransactionRecord =
              posTransactionManager.findByID(postRecord.getRefID());

        // A post record whose POS transaction no longer exists is deleted and committed at once,
        // so it is never picked up again.
        if (posTransactionRecord == null) {
          delete(postRecord);
          commit();
          continue;
        }
        SORecord soRecord = soManager.findByID(postRecord.getOrderID());
        SO so = SO.loadSO(postRecord.getOrderID(), null, getDBManager(), this);
        so.setEveModule(this);
        Money orderTotal = so.getTotalPrice();

        Payment payment = createPaymentFromPOS(posTransactionRecord, soRecord, orderTotal, postRecord);
        payments.add(payment);
      }
    }
    catch (InvalidTypeException e) {
      rollback();
      logger.fatal(e.getMessage());
      appendErrorMessage(e.getMessage());
      return false;
    }
    catch (SQLException e) {
      rollback();
      logger.fatal(e.getMessage());
      appendErrorMessage(e.getMessage());
      return false;
    }

    // This block actually exports (through the accounting driver) the payments.
    exportCounters[7][1] = payments.size();

    if (!connect()) {
      logger.trace("Leaving exportPayments");
      return false;
    }
    //Send the payments to the accounting driver.
    boolean retValue = true;
    try {
      if (!accountingExportDriver.createPayments(payments)) {
        appendErrorMessage(accountingDriver.getErrorMessage());
        retValue = false;
      }
    }
    finally {
      closeConnection();
    }

    // this block update the database to show any payments that were successfully exported.
    Date date = new Date();

    try {
      for (Iterator<IPayment> iterator = payments.iterator(); iterator.hasNext(); ) {
        Payment payment = (Payment) iterator.next();
        if (payment.isPosted()) {
          PostRecord postRecord = payment.getPostRecord();
          postRecord.setStatusID(20);
          postRecord.setDatePosted(date);
          save(postRecord);
          exportCounters[7][0]++;
        }
        // The commit runs once per payment, so updates already committed stay if a later save
        // fails and rolls back.
        commit();
      }
    }
    catch (SQLException e) {
      rollback();
      String errorMessage = "Was not able to update the status of the PostRecords.";
      logger.fatal(errorMessage);
      appendErrorMessage(errorMessage);
      return false;
    }
    catch (InvalidTypeException e) {
      rollback();
      String errorMessage = "Was not able to update the status of the PostRecords.";
      logger.fatal(errorMessage);
      appendErrorMessage(errorMessage);
      return false;
    }
    logger.trace("Leaving exportPayments");

    return retValue;
  } // exportPayments()

}
