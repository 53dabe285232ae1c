/*
 * Closes JDBC result sets together with their statements, so a caller of DBManager.select can free
 * both in one finally block.
 */
package com.peldatec.fb.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Database helpers shared by the modules.
 */
public class DBUtil {

	private static final Log log = LogFactory.getLog(DBUtil.class);

	/**
	 * Closes the result set and the statement it came from. A null or already closed result set
	 * is left alone, so this can run in a finally block after the caller closed it itself; a
	 * failure to close is logged, not thrown.
	 */
	public static void closeResultSet(ResultSet rs) {
		if (rs == null) {
			return;
		}
		try {
			if (rs.isClosed()) {
				return;
			}
			// The statement is fetched before closing, because a closed JDBC result set throws on
			// most calls.
			Statement statement = rs.getStatement();
			rs.close();
			if (statement != null) {
				statement.close();
			}
		} catch (SQLException e) {
			log.error("Unable to close result set", e);
		}
	}
}
