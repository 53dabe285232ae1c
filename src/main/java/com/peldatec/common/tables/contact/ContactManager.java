/*
 * Queries Contact rows by address, account, type, name and default flag. Each lookup returns
 * either the first match by ID or an ordered list. findMainByAccountID narrows findDefaultByType
 * to the MAIN type. findRecordsByValue builds its WHERE clause from column names that it first
 * checks against the Contact schema.
 */
package com.peldatec.common.tables.contact;

import com.dortevia.sdk.constants.accounts.AddressInformationTypeConst;
import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;
import com.peldatec.jdbm.Schema;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Reads and writes the rows of the Contact table.
 */
public class ContactManager extends BaseManager<ContactRecord>
{
    public ContactManager(DBManager dbm)
    {
        super(dbm, ContactRecord.class);
    }

    public static ContactManager getInstance(DBManager dbm)
    {
        return new ContactManager(dbm);
    }

    public ArrayList<ContactRecord> findAllByAddressID(int addressID) throws SQLException
    {
        // Ordering by typeID and then ID keeps the contacts of one type together, in a fixed
        // order.
        return findList("addressID = ? ORDER BY typeID, ID", Integer.valueOf(addressID));
    }

    /**
     * The contact of the account with that type and name, or null.
     */
    public ContactRecord findByAccountTypeName(int accountID, int typeID, String contactName) throws SQLException
    {
        return findFirst("accountID = ? AND typeID = ? AND contactName = ? ORDER BY ID",
                Integer.valueOf(accountID), Integer.valueOf(typeID), contactName);
    }

    /**
     * The default contact of that type of the account, or null.
     */
    public ContactRecord findDefaultByType(int accountID, AddressInformationTypeConst type) throws SQLException
    {
        // type.getId() turns the constant into the number stored in the typeID column.
        return findFirst("accountID = ? AND typeID = ? AND defaultFlag = 1 ORDER BY ID",
                Integer.valueOf(accountID), Integer.valueOf(type.getId()));
    }

    /**
     * The main contact of the account: its default contact of type Main, or null.
     */
    public ContactRecord findMainByAccountID(int accountID) throws SQLException
    {
        return findDefaultByType(accountID, AddressInformationTypeConst.MAIN);
    }

    /**
     * The contacts whose columns equal the values, by position.
     */
    public ArrayList<ContactRecord> findRecordsByValue(String[] columns, Object[] values) throws SQLException
    {
        StringBuilder where = new StringBuilder();
        Schema table = Schema.getTable("Contact");
        for (int i = 0; i < columns.length; i++) {
            // Names are checked before they are pasted into the SQL text, since only values travel
            // as ? parameters. An unknown name stops the call before any query runs.
            if (table.indexOf(columns[i]) < 0) {
                throw new IllegalArgumentException("Contact has no column " + columns[i]);
            }
            where.append(i == 0 ? "" : " AND ").append(columns[i]).append(" = ?");
        }
        // For columns {"accountID", "typeID"} the clause becomes "accountID = ? AND typeID = ?
        // ORDER BY ID". values must hold one entry per column, in the same order.
        return findList(where.append(" ORDER BY ID").toString(), values);
    }
}
