/*
 * Keeps the four order types in one static map from id to short name, filled once by the static
 * block. Every method reads that map: getID searches its values, and the others look up its keys.
 */
package com.dortevia.sdk.constants;

import java.util.Map;
import java.util.TreeMap;

/**
 * Types of order: the values of the orderTypeID columns and the rows of the OrderType table: 10
 * purchase order, 20 sales order, 30 work order, 40 transfer order. A type's name is its short
 * form, the prefix of its order numbers.
 */
public class OrderTypeConst
{
    /**
     * A TreeMap keeps the ids sorted, so getAll lists them as 10, 20, 30, 40.
     */
    private static Map<Integer, String> constants = new TreeMap<Integer, String>();
    static
    {
        constants.put(10, "PO");
        constants.put(20, "SO");
        constants.put(30, "WO");
        constants.put(40, "TO");
    }

    /**
     * The ids of every order type, for an IN clause.
     */
    public static Object[] getAll()
    {
        // toArray builds a new array on each call, so changing the array does not change the map.
        return constants.keySet().toArray(new Integer[0]);
    }

    /**
     * The id of the order type with that name (OrderType.name), or 0 when no type has that name.
     */
    public static int getID(String name)
    {
        // A case-sensitive search by value: "SO" gives 20, while "so" or null gives 0.
        for (Map.Entry<Integer, String> entry : constants.entrySet()) {
            if (entry.getValue().equals(name)) {
                return entry.getKey();
            }
        }
        return 0;
    }

    /**
     * The name of the order type with that id, or null when no type has that id.
     */
    public static String getConstant(int id)
    {
        // An id with no entry, such as 50, gives null.
        return constants.get(id);
    }

    /**
     * The short form of the order type with that id, which prefixes its order numbers ("SO" for
     * sales orders), or null when no type has that id.
     */
    public static String getConstShort(int id)
    {
        // Reads the same map as getConstant, so both return the same short name for a given id.
        return constants.get(id);
    }
}
