/*
 * Defines the customer status codes and their display labels, held in a static map built once when
 * the class loads. getConstant and the instance getString look up a label by its code, and getList
 * turns the whole map into code/label pairs for list controls.
 */
package com.peldatec.common.data.customer;

import com.dortevia.sdk.constants.ConstRef;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class CustomerStatus implements ConstRef {

	public final static int ENTERED = 10;
	public final static int PREFERRED = 20;
	public final static int SALES_HOLD = 30;
	public final static int SHIPMENT_HOLD = 40;
	public final static int ALL_HOLD = 50;

	/**
	 * This is a TreeMap, so getList returns entries in ascending code order: 10, 20, 30, 40, 50.
	 */
	private static Map<Integer, String> constants;

	static {
		constants = new TreeMap<Integer, String>();
		constants.put(CustomerStatus.ENTERED, "Normal");
		constants.put(CustomerStatus.PREFERRED, "Preferred");
		constants.put(CustomerStatus.SALES_HOLD, "Hold Sales");
		constants.put(CustomerStatus.SHIPMENT_HOLD, "Hold Shipment");
		constants.put(CustomerStatus.ALL_HOLD, "Hold All");
	}

	/**
	 * Returns null for a code with no entry, such as 15.
	 */
	public static String getConstant(int id) {
		return constants.get(id);
	}

	public String getString(int i) {
		return CustomerStatus.getConstant(i);
	}

	public static ArrayList<Object[]> getList() {
		ArrayList<Object[]> list = new ArrayList<Object[]>();
		Iterator<Map.Entry<Integer, String>> i = constants.entrySet().iterator();
		Map.Entry<Integer, String> e;
		while (i.hasNext()) {
			e = i.next();
			list.add(new Object[] { e.getKey(), e.getValue() });
		}
		return list;
	}
}
