/*
 * Works out which location group a user should start in. It reads the user's UserToLG links first
 * and falls back to the active LocationGroup rows, both through the inherited database manager,
 * and closes each statement before moving on.
 */
package com.peldatec.eve.modules;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The location groups, and the groups each user works in (UserToLG).
 */
public class LocationGroupModule extends EVEModule
{
    public static final String MODULE_NAME = "Location Group";

    /**
     * Each key is the module name plus a suffix, e.g. "Location Group-View", and getAccessList
     * returns this same shared array.
     */
    public static final String ACCESS_VIEW = MODULE_NAME + "-View";
    public static final String ACCESS_EDIT = MODULE_NAME + "-Edit";
    public static final String ACCESS_DELETE = MODULE_NAME + "-Delete";
    public static final String[] ACCESS_KEY_LIST = {ACCESS_VIEW, ACCESS_EDIT, ACCESS_DELETE};

    @Override
    public String getModuleName()
    {
        return MODULE_NAME;
    }

    @Override
    public String[] getAccessList()
    {
        return ACCESS_KEY_LIST;
    }

    /**
     * The user's default location group: the group marked default among the user's groups, else
     * the first of them, else the first active location group; 0 when there is no group at all.
     */
    public int getDefaultLGIDFromUserID(int userID) throws SQLException
    {
        // defaultFlag DESC puts a default link first and ID breaks ties, so with several defaults
        // or none the lowest link ID wins.
        ResultSet rs = getDBManager().select("SELECT locationGroupID FROM UserToLG WHERE userID = ? "
                + "ORDER BY defaultFlag DESC, ID", Integer.valueOf(userID));
        try {
            if (rs.next()) {
                return rs.getInt(1);
            }
        }
        finally {
            // Runs in finally, so the statement is closed even on the early return above.
            rs.getStatement().close();
        }
        // Reached only when the user has no UserToLG rows; the lowest active group ID is taken.
        rs = getDBManager().select("SELECT ID FROM LocationGroup WHERE activeFlag = 1 ORDER BY ID", new Object[0]);
        try {
            return rs.next() ? rs.getInt(1) : 0;
        }
        finally {
            rs.getStatement().close();
        }
    }
}
