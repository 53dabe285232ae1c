/*
 * Exercises SelectHelper against an in-memory H2 database that is rebuilt for every test: open
 * creates and fills a customer table and an order table, and close drops both and closes the
 * DBManager. search builds one joined, aliased, filtered and ordered query, which the first test
 * reads one page of and then counts. The second test builds a sub-select only to render its SQL
 * text, then embeds that text in the IN clause of a query that is actually run.
 */
package com.peldatec.eve.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldatec.jdbm.DBManager;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class SelectHelperTest {

	private DBManager dbm;

	@BeforeEach
	public void open() throws SQLException {
		// DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after connections close, so
		// close must drop both tables or the next test's CREATE TABLE would fail.
		dbm = new DBManager("jdbc:h2:mem:selecthelper;DB_CLOSE_DELAY=-1", "sa", "");
		dbm.execute("CREATE TABLE SHCustomer (ID INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(40))");
		dbm.execute("CREATE TABLE SHOrder (ID INT AUTO_INCREMENT PRIMARY KEY, num VARCHAR(10), customerID INT, amount DECIMAL(10,2))");
		dbm.execute("INSERT INTO SHCustomer (ID, name) VALUES (1, 'Acme'), (2, 'O''Brien'), (3, 'acorn')");
		dbm.execute("INSERT INTO SHOrder (num, customerID, amount) VALUES "
				+ "('S1', 1, 5), ('S2', 1, 20), ('S3', 2, 30), ('S4', 3, 40), ('S5', 3, 50), ('S6', 1, 60)");
	}

	@AfterEach
	public void close() throws SQLException {
		dbm.execute("DROP TABLE SHOrder");
		dbm.execute("DROP TABLE SHCustomer");
		dbm.close();
	}

	private SelectHelper search() {
		SelectHelper helper = new SelectHelper(dbm, "SHOrder");
		// The join pairs each order with its customer through SHOrder.customerID, and the aliases
		// are the column labels the paging test reads back.
		helper.addInnerJoin("SHCustomer", "SHOrder.customerID");
		helper.addAlias("SHOrder.num", "orderNum");
		helper.addAlias("SHCustomer.name", "customerName");
		helper.likeClause("SHCustomer.name", "ac"); // Acme and acorn, case-insensitive
		// The amount filter drops S1 (amount 5), and the like clause drops S3, which belongs to
		// O'Brien, leaving S2, S4, S5 and S6.
		helper.andFilter("SHOrder.amount", 10, " > ");
		helper.orderBy("SHOrder.num", true);
		return helper;
	}

	@Test
	public void pagesAJoinedFilteredOrderedSearchAndCountsItUnpaged() throws SQLException {
		SelectHelper helper = search();

		ResultSet rs = helper.runSelect(1, 2);
		List<String> nums = new ArrayList<String>();
		while (rs.next()) {
			nums.add(rs.getString("orderNum") + "/" + rs.getString("customerName"));
		}
		// The cursor from runSelect is left open, and closing its statement through the result set
		// releases it.
		rs.getStatement().close();

		// matching rows by num DESC: S6, S5, S4, S2; the page skips one and takes two
		assertEquals(List.of("S5/acorn", "S4/acorn"), nums);
		// The count runs the same joined and filtered query without the page window, so it reports
		// all four matches rather than the two returned.
		assertEquals(4, helper.getSelectCount());
	}

	@Test
	public void quotesValuesAndEmbedsSubQueries() throws SQLException {
		// A null DBManager is enough because sub is only turned into SQL text and is never run.
		SelectHelper sub = new SelectHelper(null, "SHCustomer");
		sub.addColumn("SHCustomer.ID");
		sub.andFilter("SHCustomer.name", "O'Brien");
		assertTrue(sub.toString().contains("'O''Brien'"), sub.toString());

		SelectHelper helper = new SelectHelper(dbm, "SHOrder", true);
		helper.addColumn("SHOrder.customerID");
		// Only order S3 belongs to customer 2, so the single row returned shows that the
		// sub-select was run as a query and not compared as a quoted string.
		helper.inClause("SHOrder.customerID", new String[]{sub.toString()}, false);
		ResultSet rs = helper.runSelect();
		assertTrue(rs.next());
		assertEquals(2, rs.getInt(1));
		assertFalse(rs.next());
		rs.getStatement().close();
	}
}
