/*
 * Collects the data for a new customer and saves it by sending request events to the Customer
 * module through the EVEManager. That data is the record, a default address, account groups and
 * custom fields. The constructor seeds an empty record and group list, and callers fill them
 * through the setters. Callers may also call checkNameUnique and addParentGroups, then call one of
 * the onFinish methods, which save the customer and store the returned ID for getID.
 * onFinishInCustomer then also asks the Customer module's Edit handler for the saved customer's
 * details.
 */
package com.peldatec.common.data.customer;

import com.peldatec.client.common.BaseEVEventHandler;
import com.peldatec.client.common.EVEManager;
import com.peldatec.common.tables.customer.CustomerRecord;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.MesgConst;
import com.peldatec.jdbm.RecordCore;
import com.peldatec.util.KeyConst;
import com.dortevia.factory.FactoryAccounts;
import com.dortevia.fbdata.accounts.Address;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;
import com.jdc.components.DefaultListItem;
import com.jdc.components.ListItem;

import java.util.ArrayList;
import java.util.Date;

import javax.swing.JOptionPane;

public class NewCustomerManager extends BaseEVEventHandler implements MesgConst {
  private EVEManager           eveManager;

  private CustomerRecord       customerRecord = null;
  private ArrayList<ListItem>  groups         = null;
  private Address              defaultAddress = null;
  private ArrayList            customFields   = null;

  public NewCustomerManager(EVEManager eveManager) {
    this.eveManager = eveManager;
    resetData();
  }

  /**
   * @return the eveManager
   */
  public EVEManager getEveManager() {
    return this.eveManager;
  }

  public void onFinishInCustomer() {
    id = saveCustomer();

    // send edit control request.
    try {
      EVEvent event = eveManager.createRequest("Customer", "getCustomerDetails");
      event.getSource().setModule("Customer");
      event.getSource().setHandler("Edit");
      event.add("customer ID", this.id);
      eveManager.sendAndWait(event);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void onFinishInSO() {
    this.id = saveCustomer();
  }

  /**
   * Holds the saved customer's ID. It stays 0 until a save succeeds, and a later failed save sets
   * it back to 0, because saveCustomer returns 0 on failure.
   */
  private int id = 0;

  public void onFinish() {
    this.id = saveCustomer();
  }

  public int getID() {
    return this.id;
  }

  /**
   * Sends one updateCustomer request holding the record core and a one-element address list.
   * Custom fields and groups are added only when non-empty. On success it replaces customerRecord
   * with the record the server returned and returns that record's ID. On an error reply or any
   * exception it returns 0.
   */
  private int saveCustomer() {

    EVEvent temp, event = eveManager.createRequest("Customer", "updateCustomer");
    try {

      // Update new Customer information.
      this.customerRecord.setDateCreated(new Date());
      // The creation time and the current user's name are set on the record before its core is
      // added to the request.
      this.customerRecord.setLastChangedUser(eveManager.getUserCredentials().getUsername());
      event.addObject("customer", this.customerRecord.getCore());
      ArrayList<Address> ar = new ArrayList<Address>();
      // getDefaultAddress builds a main-office address if none was set, so this list always has
      // exactly one entry.
      ar.add(getDefaultAddress());
      event.addObject(KeyConst.ADDRESS, ar);

      if (this.customFields != null && this.customFields.size() > 0) {
        event.addObject("customFields", this.customFields);
      }

      // If there are groups, send them along.
      if (groups.size() != 0) {
        event.addObject("account groups", groups);
      }

      temp = eveManager.sendAndWait(event);
      // An error reply shows a dialog and leaves customerRecord as it was.
      if (temp.getMessageType() == MESG_ERROR) {
        JOptionPane.showMessageDialog(null, "Error in Save", "Error saving this Customer.", JOptionPane.ERROR_MESSAGE);
        return 0;
      } else
        this.customerRecord = new CustomerRecord((RecordCore) temp.getObject("customer"));

      return this.customerRecord.getID();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return 0;

  }

  /**
   * Check if the customer or vendor name or customer number is unique.
   * @param customerName
   * @param customerNumber
   * @param parentID
   * @throws Exception if the name or number is not unique, or the job depth limit is exceeded
   */
  public void checkNameUnique(String customerName, String customerNumber, int parentID) throws Exception {
    EVEvent event = eveManager.createRequest("Customer", "customerExists");
    event.add("name", customerName);
    event.add("customerNumber", customerNumber);
    event.add("customerParent", parentID);
    EVEvent temp = eveManager.sendAndWait(event);
    // The name is checked before the number, so when both clash only the name message is thrown.
    // If either flag is missing from the reply, a communication dialog is shown instead and no
    // uniqueness exception is raised.
    if (temp.contains("nameIsUnique") && temp.contains("numberIsUnique")) {
      if (!temp.getBoolean("nameIsUnique"))
        throw new Exception("Customer names must be unique and not match any Vendor names.");
      else if (!temp.getBoolean("numberIsUnique"))
        throw new Exception("Customer number is not unique.");
    } else {
      JOptionPane.showMessageDialog(null, "Communication Error", "Error checking customer name.", JOptionPane.ERROR_MESSAGE);
    }
    // The job-depth flag is checked separately, and a reply without it passes.
    if (temp.contains("jobDepthUnderLimit") && !temp.getBoolean("jobDepthUnderLimit"))
      throw new Exception("Customer Job cannot have more than 4 parent Customers.");
  }

  public CustomerRecord getCustomer() {
    return this.customerRecord;
  }

  public Address getDefaultAddress() {
    // Builds the address lazily, as a main-office address with its default flag set. resetData
    // nulls it, so the next call builds a fresh one.
    if (this.defaultAddress == null) {
      this.defaultAddress = FactoryAccounts.createAddress();
      this.defaultAddress.setType(AddressTypeConst.MAIN_OFFICE);
      this.defaultAddress.setDefaultFlag(true);
    }
    return this.defaultAddress;
  }

  public void setDefaultAddress(Address newDefault) {
    this.defaultAddress = newDefault;
  }

  public void setCustomFields(ArrayList customFields) {
    this.customFields = customFields;
  }

  public ArrayList getGroups() {
    return groups;
  }

  public void addParentGroups() throws Exception {
    // Runs only when the parent ID is above 0. It adds each of the parent's account groups that
    // groups does not already contain, so calling it again adds no duplicates.
    if (customerRecord.getParentID() > 0) {
      EVEvent event = eveManager.createRequest("Customer", "getCustomerDetails");
      event.add("customer ID", customerRecord.getParentID());
      EVEvent response = eveManager.sendAndWait(event);

      if (response.isMessageException()) {
        throw new Exception("Could not retrieve the Parent Customers groups.");
      } else {
        ArrayList<DefaultListItem> parentGroups = (ArrayList<DefaultListItem>) response.getObject("account groups");
        for (DefaultListItem group : parentGroups) {
          if (!groups.contains(group))
            groups.add(group);
        }
      }
    }
  }

  /**
   * Clear the information list of the default address.
   */
  public void clearNumbers() {
    // Clear existing Address information
    getDefaultAddress().setAddressInformationList(new ArrayList<>());
  }

  private void resetData() {
    this.customerRecord = new CustomerRecord();
    this.groups = new ArrayList<ListItem>();
    this.defaultAddress = null;
  }

  public void setGroups(ArrayList<ListItem> memberItems) {
    groups = memberItems;
  }

}
