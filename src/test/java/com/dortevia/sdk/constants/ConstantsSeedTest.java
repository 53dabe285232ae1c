/*
 * Opens a named in-memory database and reads the id and name of each lookup table through the rows
 * helper. It checks that the matching constant classes give the same ids and names. Nothing is
 * inserted, so the seed rows must already be there when the database opens. The finally block
 * closes the database even when an assertion fails.
 */
package com.dortevia.sdk.constants;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortevia.sdk.constants.pick.PickStatusConst;
import com.dortevia.sdk.constants.pick.PickTypeConst;
import com.peldatec.jdbm.DBManager;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

/**
 * The constants the given SQL relies on agree with the seed rows of their lookup tables.
 */
public class ConstantsSeedTest {

	/**
	 * Returns each row as id to name in a TreeMap, so keySet() runs in ascending id order. The
	 * getAll comparisons below therefore need the constants to list the same ids in that same
	 * order.
	 */
	private static Map<Integer, String> rows(DBManager dbm, String table) throws SQLException {
		Map<Integer, String> rows = new TreeMap<Integer, String>();
		ResultSet rs = dbm.select("SELECT id, name FROM " + table);
		while (rs.next()) {
			rows.put(rs.getInt(1), rs.getString(2));
		}
		rs.close();
		return rows;
	}

	@Test
	public void constantsMatchSeedRows() throws SQLException {
		DBManager dbm = new DBManager("jdbc:h2:mem:consts;DB_CLOSE_DELAY=-1", "sa", "");
		try {
			Map<Integer, String> soStatus = rows(dbm, "SOStatus");
			for (int id : soStatus.keySet()) {
				assertEquals(soStatus.get(id), SOStatusConst.getConstant(id));
			}

			Map<Integer, String> orderTypes = rows(dbm, "OrderType");
			// Order types are checked both ways: first the ids in order, then name to id and id to
			// name for each row.
			assertArrayEquals(orderTypes.keySet().toArray(), OrderTypeConst.getAll());
			for (int id : orderTypes.keySet()) {
				assertEquals(id, OrderTypeConst.getID(orderTypes.get(id)));
				assertEquals(orderTypes.get(id), OrderTypeConst.getConstant(id));
			}
			assertEquals("PO", orderTypes.get(10));
			assertEquals("SO", orderTypes.get(20));
			assertEquals("TO", orderTypes.get(40));

			assertArrayEquals(rows(dbm, "PickStatus").keySet().toArray(), PickStatusConst.getAll());
			assertEquals("Finished", rows(dbm, "PickStatus").get(40));
			assertArrayEquals(rows(dbm, "PickType").keySet().toArray(), PickTypeConst.getAll());
			assertArrayEquals(rows(dbm, "Priority").keySet().toArray(), PriorityConst.getAll());

			Map<Integer, String> shipStatus = rows(dbm, "ShipStatus");
			assertArrayEquals(shipStatus.keySet().toArray(), ShipStatusConst.getAllIDs());
			for (int id : shipStatus.keySet()) {
				assertEquals(shipStatus.get(id), ShipStatusConst.getConstant(id).toString());
			}

			Map<Integer, String> soTypes = rows(dbm, "SOType");
			assertEquals(soTypes.get(SOTypeConst.STANDARD.getId()), SOTypeConst.STANDARD.getName());
			assertEquals(soTypes.get(SOTypeConst.POINT_OF_SALE.getId()), SOTypeConst.POINT_OF_SALE.getName());

			Map<Integer, String> methods = rows(dbm, "PaymentMethod");
			// Equal counts, together with each row's name mapping back to that row's id, tie every
			// seeded payment method to its own constant.
			assertEquals(methods.size(), PaymentMethodConst.values().length);
			for (int id : methods.keySet()) {
				assertEquals(id, PaymentMethodConst.getConstant(methods.get(id)).getId());
			}

			Map<Integer, String> postStatus = rows(dbm, "PostStatus");
			assertEquals(postStatus.size(), PostStatusConst.values().length);
			for (String name : postStatus.values()) {
				assertEquals(name, PostStatusConst.getConstant(name).toString());
			}

			assertEquals("Each", rows(dbm, "UOM").get(UOMConst.EACH.getId()));
			assertEquals("Prepaid & Billed", rows(dbm, "ShipTerms").get(ShippingTermsConst.PREPAID_BILLED.getId()));
			// Counts locations with no Tag of the location tag type pointing at them. The id of
			// TagTypeConst.LOCATION is put into the SQL, so it must match the seeded tag type for
			// the count to be 0.
			ResultSet rs = dbm.select("SELECT COUNT(*) FROM Location WHERE id NOT IN (SELECT locationID FROM Tag WHERE typeID = "
					+ TagTypeConst.LOCATION.getId() + ")");
			rs.next();
			assertEquals(0, rs.getInt(1), "every location has its location tag");
			rs.close();
		} finally {
			dbm.close();
		}
	}
}
