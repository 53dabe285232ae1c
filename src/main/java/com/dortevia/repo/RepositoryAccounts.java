/*
 * Maps accounts, their addresses and each address's contact rows between the server's table
 * records and Address and AddressInformation objects. Reads go through the table managers on the
 * transaction's DBManager, and every save or delete goes through the transaction manager, so
 * nothing here commits. Saving works top down: the address record is saved first so it has an ID,
 * then its contact rows are matched by ID and updated, added or deleted. Deleting works bottom up.
 * States and countries are read with direct SQL, and ID 0 maps to null.
 */
package com.dortevia.repo;

import com.dortevia.factory.FactoryAccounts;
import com.dortevia.fbdata.accounts.Address;
import com.dortevia.fbdata.accounts.AddressInformation;
import com.dortevia.fbdata.accounts.Country;
import com.dortevia.fbdata.accounts.State;
import com.dortevia.sdk.constants.accounts.AddressInformationTypeConst;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.peldatec.common.tables.address.AddressManager;
import com.peldatec.common.tables.address.AddressRecord;
import com.peldatec.common.tables.contact.ContactManager;
import com.peldatec.common.tables.contact.ContactRecord;
import com.peldatec.core.common.tables.account.AccountManager;
import com.peldatec.core.common.tables.account.AccountRecord;
import com.peldatec.eve.modules.EVETransactionManager;
import com.peldatec.jdbm.DBManager;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Reads and saves the accounts and their addresses (Address rows, each with its contact
 * information in Contact rows), and reads the states and countries of the addresses. Writes go
 * through the server's transaction; the caller commits.
 */
public class RepositoryAccounts
{
    /**
     * The only route to the database: each table manager is looked up from its DBManager on every
     * call, and every save or delete goes through it.
     */
    private final EVETransactionManager transactionManager;

    public RepositoryAccounts(EVETransactionManager transactionManager)
    {
        this.transactionManager = transactionManager;
    }

    private DBManager getDBManager()
    {
        return transactionManager.getDBManager();
    }

    /**
     * The account of that ID, or null.
     */
    public AccountRecord getAccount(int accountID) throws SQLException
    {
        return AccountManager.getInstance(getDBManager()).findByID(accountID);
    }

    /**
     * Deletes the account with its addresses and their contact information. A null account (one
     * that was not found) deletes nothing.
     */
    public void deleteAccount(AccountRecord account) throws SQLException
    {
        if (account == null) {
            return;
        }
        // Each address is removed together with its contact rows before the account row, so the
        // account's addresses and their contacts are gone before the account itself.
        for (AddressRecord addressRecord : findAddressRecords(account.getID())) {
            deleteAddress(addressRecord);
        }
        transactionManager.delete(account);
    }

    /**
     * The address of that ID with its contact information, or null.
     *
     * @throws ExceptionMainFree when the database cannot be read
     */
    public Address getAddress(int addressID)
    {
        try {
            AddressRecord record = AddressManager.getInstance(getDBManager()).findByID(addressID);
            // A missing row gives null without further reads; a found row costs extra queries for
            // its state, country and contact rows.
            return record == null ? null : toAddress(record);
        }
        catch (SQLException e) {
            // Unlike getAddressesByAccountID, which passes SQLException on, this wraps it in the
            // unchecked ExceptionMainFree with UNKNOWN as the object code.
            throw new ExceptionMainFree(CodeObjectConst.UNKNOWN, CodeErrorConst.DB_RETRIEVE, e);
        }
    }

    /**
     * The addresses of the account, in the order they were stored.
     */
    public ArrayList<Address> getAddressesByAccountID(int accountID) throws SQLException
    {
        ArrayList<Address> addresses = new ArrayList<Address>();
        for (AddressRecord record : findAddressRecords(accountID)) {
            addresses.add(toAddress(record));
        }
        return addresses;
    }

    /**
     * Stores the address (new when its ID is 0) under the account, with its contact information:
     * entries no longer in its list are deleted. The address and its entries get their IDs.
     */
    public void saveAddress(Address address, int accountID) throws SQLException
    {
        AddressManager addressManager = AddressManager.getInstance(getDBManager());
        AddressRecord record = null;
        // An ID of 0 or below skips the lookup. An ID whose row no longer exists also gets a new
        // record, so that address is stored anew and its ID replaced.
        if (address.getId() > 0) {
            record = addressManager.findByID(address.getId());
        }
        if (record == null) {
            record = addressManager.getNewRecord();
        }
        record.setAccountID(accountID);
        record.setName(address.getAttn());
        // A null or empty name leaves the record's address name as it was, so a save cannot blank
        // an existing one.
        if (address.getName() != null && address.getName().length() > 0) {
            record.setAddressName(address.getName());
        }
        record.setAddress(address.getStreet());
        record.setCity(address.getCity());
        // A missing state, country or type is stored as ID 0, which getState and getCountry read
        // back as null.
        record.setStateID(address.getState() == null ? 0 : address.getState().getId());
        record.setCountryID(address.getCountry() == null ? 0 : address.getCountry().getId());
        record.setZip(address.getZip());
        record.setTypeID(address.getType() == null ? 0 : address.getType().getId());
        record.setDefaultFlag(address.isDefaultFlag());
        record.setResidentialFlag(address.isResidential());
        record.setLocationGroupID(address.getLocationGroupID());
        // The record is saved before its ID is read, so a new address gets its assigned ID.
        // saveAddressInformation uses that ID to tie the contact rows to this address, so this
        // order must stay.
        transactionManager.save(record);
        address.setId(record.getID());
        saveAddressInformation(address, accountID);
    }

    /**
     * Makes the account's addresses those of the list: each is saved, and stored addresses that
     * are not in the list are deleted with their contact information. A null list changes
     * nothing.
     */
    public void saveAddressList(ArrayList<Address> addresses, int accountID) throws SQLException
    {
        if (addresses == null) {
            return;
        }
        // A snapshot taken before any save: whatever is still in it after the loop is absent from
        // the list and gets deleted.
        ArrayList<AddressRecord> stored = findAddressRecords(accountID);
        for (Address address : addresses) {
            saveAddress(address, accountID);
            // Runs after saveAddress so the address already has its final ID, and walks backwards
            // so that removing an entry does not skip the next one. Example: stored IDs are 5, 7
            // and 9, and the list holds address 7 plus a new one saved as 12. Then 7 leaves the
            // snapshot, 12 matches nothing, and 5 and 9 are deleted.
            for (int i = stored.size() - 1; i >= 0; i--) {
                if (stored.get(i).getID() == address.getId()) {
                    stored.remove(i);
                }
            }
        }
        for (AddressRecord record : stored) {
            deleteAddress(record);
        }
    }

    /**
     * The state of that ID, or null for 0 or an unknown ID.
     *
     * @throws ExceptionMainFree when the database cannot be read
     */
    public State getState(int stateID)
    {
        // IDs of 0 or below return null without a query, matching the 0 that saveAddress stores
        // for a missing state.
        if (stateID <= 0) {
            return null;
        }
        try {
            ResultSet rs = getDBManager().select("SELECT id, code, name, countryID FROM State WHERE id = ?",
                    Integer.valueOf(stateID));
            try {
                // Only the first row is read, and no row gives null.
                return rs.next() ? new State(rs.getInt("id"), rs.getString("code"), rs.getString("name"),
                        rs.getInt("countryID")) : null;
            }
            finally {
                // Closing the statement in finally also closes its result set, both normally and
                // when reading a column throws.
                rs.getStatement().close();
            }
        }
        catch (SQLException e) {
            throw new ExceptionMainFree(CodeObjectConst.UNKNOWN, CodeErrorConst.DB_RETRIEVE, e);
        }
    }

    /**
     * The country of that ID, or null for 0 or an unknown ID.
     *
     * @throws ExceptionMainFree when the database cannot be read
     */
    public Country getCountry(int countryID)
    {
        // Same rule as getState: IDs of 0 or below return null without a query.
        if (countryID <= 0) {
            return null;
        }
        try {
            ResultSet rs = getDBManager().select("SELECT id, name, abbreviation FROM Country WHERE id = ?",
                    Integer.valueOf(countryID));
            try {
                return rs.next() ? new Country(rs.getInt("id"), rs.getString("name"), rs.getString("abbreviation"))
                        : null;
            }
            finally {
                rs.getStatement().close();
            }
        }
        catch (SQLException e) {
            throw new ExceptionMainFree(CodeObjectConst.UNKNOWN, CodeErrorConst.DB_RETRIEVE, e);
        }
    }

    private ArrayList<AddressRecord> findAddressRecords(int accountID) throws SQLException
    {
        return AddressManager.getInstance(getDBManager()).findAllByAccountID(accountID);
    }

    private Address toAddress(AddressRecord record) throws SQLException
    {
        Address address = FactoryAccounts.createAddress();
        address.setId(record.getID());
        address.setName(record.getAddressName());
        // The names cross over: the object's name is the record's address name and its attn is the
        // record's Name, the same pairing saveAddress writes.
        address.setAttn(record.getName());
        address.setStreet(record.getAddress());
        address.setCity(record.getCity());
        address.setState(getState(record.getStateID()));
        address.setCountry(getCountry(record.getCountryID()));
        address.setZip(record.getZip());
        address.setType(FactoryAccounts.toAddressType(record.getTypeID()));
        address.setDefaultFlag(record.getDefaultFlag());
        address.setResidential(record.isResidentialFlag());
        address.setLocationGroupID(record.getLocationGroupID());
        ArrayList<AddressInformation> infoList = new ArrayList<AddressInformation>();
        for (ContactRecord contact : ContactManager.getInstance(getDBManager()).findAllByAddressID(record.getID())) {
            AddressInformation info = new AddressInformation();
            info.setId(contact.getID());
            info.setName(contact.getContactName());
            info.setData(contact.getDatus());
            info.setType(AddressInformationTypeConst.getConstant(contact.getTypeID()));
            info.setDefaultFlag(contact.isDefaultFlag());
            infoList.add(info);
        }
        address.setAddressInformationList(infoList);
        return address;
    }

    private void saveAddressInformation(Address address, int accountID) throws SQLException
    {
        ContactManager contactManager = ContactManager.getInstance(getDBManager());
        // A snapshot of the address's stored contact rows: a row still in it after the loop has no
        // entry in the list and is deleted.
        ArrayList<ContactRecord> stored = contactManager.findAllByAddressID(address.getId());
        // A null list skips the loop, so every stored contact row of the address is then deleted.
        if (address.getAddressInformationList() != null) {
            for (AddressInformation info : address.getAddressInformationList()) {
                ContactRecord contact = null;
                for (int i = stored.size() - 1; i >= 0; i--) {
                    // An entry with ID 0 never matches and becomes a new row; a matched row leaves
                    // the snapshot, so it is updated instead of deleted.
                    if (info.getId() > 0 && stored.get(i).getID() == info.getId()) {
                        contact = stored.remove(i);
                    }
                }
                if (contact == null) {
                    contact = contactManager.getNewRecord();
                }
                contact.setAccountID(accountID);
                contact.setAddressID(address.getId());
                contact.setContactName(info.getName() == null ? "" : info.getName());
                contact.setDatus(info.getData());
                contact.setTypeID(info.getType() == null ? 0 : info.getType().getId());
                contact.setDefaultFlag(info.isDefaultFlag());
                transactionManager.save(contact);
                // The ID is written back so the caller's entry points at its stored row and a
                // later save updates that row.
                info.setId(contact.getID());
            }
        }
        for (ContactRecord contact : stored) {
            transactionManager.delete(contact);
        }
    }

    private void deleteAddress(AddressRecord record) throws SQLException
    {
        // Contact rows are deleted before the address row they belong to.
        for (ContactRecord contact : ContactManager.getInstance(getDBManager()).findAllByAddressID(record.getID())) {
            transactionManager.delete(contact);
        }
        transactionManager.delete(record);
    }
}
