/*
 * Queries the join table that links accounts to account groups. It returns either relation rows,
 * by account, by group or by both, or the group records themselves through a join.
 */
package com.peldatec.common.tables.accountgrouprelation;

import com.peldatec.common.tables.accountgroup.AccountGroupRecord;
import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Reads and writes the rows of the AccountGroupRelation table.
 */
public class AccountGroupRelationManager extends BaseManager<AccountGroupRelationRecord>
{
    public AccountGroupRelationManager(DBManager dbm)
    {
        super(dbm, AccountGroupRelationRecord.class);
    }

    public AccountGroupRelationRecord findByAccountAndGroupID(int accountID, int groupID) throws SQLException
    {
        // If an account is linked to the same group more than once, the lowest-ID relation is
        // returned.
        return findFirst("accountID = ? AND groupID = ? ORDER BY ID", Integer.valueOf(accountID), Integer.valueOf(groupID));
    }

    public ArrayList<AccountGroupRelationRecord> findByAccountID(int accountID) throws SQLException
    {
        return findList("accountID = ? ORDER BY ID", Integer.valueOf(accountID));
    }

    public ArrayList<AccountGroupRelationRecord> getByGroupID(int groupID) throws SQLException
    {
        return findList("groupID = ? ORDER BY ID", Integer.valueOf(groupID));
    }

    /**
     * The groups the account belongs to, by name.
     */
    public ArrayList<AccountGroupRecord> getAccountGroupsByAccountID(int accountID) throws SQLException
    {
        // Selects only AccountGroup columns, so the results are full group records. An account
        // linked twice to one group yields that group twice, and groups with equal names are
        // ordered by ID.
        return getDBManager().readRecords(AccountGroupRecord.class,
                "SELECT AccountGroup.* FROM AccountGroup"
                + " INNER JOIN AccountGroupRelation ON AccountGroupRelation.groupID = AccountGroup.ID"
                + " WHERE AccountGroupRelation.accountID = ? ORDER BY AccountGroup.name, AccountGroup.ID",
                Integer.valueOf(accountID));
    }
}
