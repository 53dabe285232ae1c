/*
 * Saves one address with a phone entry for a new account through RepositoryAccounts. It reads the
 * address back by account and by ID, then saves an empty list to delete it. The repository and the
 * test share one DBManager on a named in-memory H2 database, which DB_CLOSE_DELAY=-1 keeps open
 * for the whole run.
 */
package com.dortevia.repo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortevia.factory.FactoryAccounts;
import com.dortevia.fbdata.accounts.Address;
import com.dortevia.fbdata.accounts.AddressInformation;
import com.dortevia.sdk.constants.accounts.AddressInformationTypeConst;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;
import com.peldatec.core.common.tables.account.AccountManager;
import com.peldatec.core.common.tables.account.AccountRecord;
import com.peldatec.eve.modules.EVETransactionManager;
import com.peldatec.jdbm.DBManager;

import java.sql.SQLException;
import java.util.ArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * An account's address saved and read back through the repository, with its state, country and
 * contact information.
 */
class RepositoryAccountsTest
{
    private static DBManager dbm;
    private static RepositoryAccounts repository;

    @BeforeAll
    static void open() throws SQLException
    {
        dbm = new DBManager("jdbc:h2:mem:repositoryAccounts;DB_CLOSE_DELAY=-1", "sa", "");
        repository = new RepositoryAccounts(new EVETransactionManager(dbm));
    }

    @AfterAll
    static void close()
    {
        // Rolling back before closing drops what the test wrote, since the shown code saves
        // through dbm and never commits.
        dbm.rollback();
        dbm.close();
    }

    @Test
    void addressIsSavedAndReadBackWithItsAccount() throws SQLException
    {
        // The account is saved first so that account.getID() has a value that can own the address
        // list.
        AccountRecord account = AccountManager.getInstance(dbm).getNewRecord();
        dbm.save(account);

        Address address = FactoryAccounts.createAddress();
        address.setAttn("North Depot");
        address.setStreet("5 Elm St");
        address.setCity("Orem");
        // State and country are looked up by ID through the repository, so the full address text
        // asserted below depends on the names in those seed rows.
        address.setState(repository.getState(45));
        address.setCountry(repository.getCountry(1));
        address.setZip("84057");
        address.setType(AddressTypeConst.MAIN_OFFICE);
        address.setDefaultFlag(true);
        AddressInformation phone = new AddressInformation();
        phone.setType(AddressInformationTypeConst.MAIN);
        phone.setData("555-0100");
        phone.setDefaultFlag(true);
        ArrayList<AddressInformation> infoList = new ArrayList<AddressInformation>();
        infoList.add(phone);
        address.setAddressInformationList(infoList);
        ArrayList<Address> addresses = new ArrayList<Address>();
        addresses.add(address);
        repository.saveAddressList(addresses, account.getID());

        ArrayList<Address> read = repository.getAddressesByAccountID(account.getID());
        assertEquals(1, read.size());
        Address stored = read.get(0);
        // The address built above never sets an ID, so a positive one shows that the save assigned
        // it.
        assertTrue(stored.getId() > 0);
        // The full form puts the attention line, the street, "city, state  zip" with two spaces
        // before the zip, and the country on separate lines.
        assertEquals("North Depot\n5 Elm St\nOrem, UT  84057\nUNITED STATES", stored.toStringAddressFull());
        assertEquals(AddressTypeConst.MAIN_OFFICE, stored.getType());
        assertEquals("555-0100", stored.getAddressInformationList().get(0).getData());
        // Reading by ID must give the same XML as reading by account, so both paths load the same
        // fields, including the phone entry.
        assertEquals(stored.toXML(), repository.getAddress(stored.getId()).toXML());

        // the list is what the account keeps: an empty one removes the address
        repository.saveAddressList(new ArrayList<Address>(), account.getID());
        assertNull(repository.getAddress(stored.getId()));
    }
}
