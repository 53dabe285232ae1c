/*
 * Looks up the IDs of the groups a user belongs to in the UserGroupRel table through the
 * transaction manager's database connection; the memo module and report repository are only stored
 * by the constructor.
 */
package com.peldatec.eve.modules.logicImpl.setup;

import com.dortevia.repo.RepositoryReports;
import com.peldatec.eve.modules.EVETransactionManager;
import com.peldatec.eve.modules.EveMemoModule;
import com.peldatec.eve.modules.logic.setup.LogicUserGroup;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class LogicUserGroupImpl implements LogicUserGroup {

    private EVETransactionManager etm;

    private EveMemoModule eveMemoModule;

    private RepositoryReports repositoryReports;

    public LogicUserGroupImpl(EVETransactionManager etm, EveMemoModule eveMemoModule,
                              RepositoryReports repositoryReports) {
        this.etm = etm;
        this.eveMemoModule = eveMemoModule;
        this.repositoryReports = repositoryReports;
    }

    @Override
    public List<Integer> getUserGroupIDs(int userID) {
        List<Integer> groupIDs = new ArrayList<Integer>();
        try {
            // DISTINCT and ORDER BY give each group once and in ascending order, with userID
            // passed along for the placeholder.
            ResultSet rs = etm.getDBManager().select(
                    "SELECT DISTINCT groupID FROM UserGroupRel WHERE userID = ? ORDER BY groupID",
                    Integer.valueOf(userID));
            try {
                while (rs.next()) {
                    groupIDs.add(Integer.valueOf(rs.getInt(1)));
                }
            } finally {
                // Closing the statement in finally releases it even if reading a row throws, and
                // under JDBC this also closes its result set.
                rs.getStatement().close();
            }
        } catch (SQLException e) {
            // A failure is rethrown unchecked, so callers never receive a partly filled list.
            throw new IllegalStateException("Cannot read the user groups of user " + userID, e);
        }
        // A user with no rows gets an empty list, never null.
        return groupIDs;
    }
}
