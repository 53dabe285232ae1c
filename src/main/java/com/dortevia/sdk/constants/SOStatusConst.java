/*
 * Maps each sales order status id to its name in a static table filled once when the class loads;
 * getConstant only looks ids up.
 */
package com.dortevia.sdk.constants;

import java.util.Map;
import java.util.TreeMap;

/**
 * Statuses of a sales order: the values of SO.statusID and the rows of the SOStatus table. Every
 * status below 60 is open; 25 is an issued order whose work has begun.
 */
public class SOStatusConst
{
    /**
     * A TreeMap keeps the ids sorted; ids between the entries, such as 30 to 50, have no name.
     */
    private static Map<Integer, String> constants = new TreeMap<Integer, String>();
    static
    {
        constants.put(10, "Estimate");
        constants.put(20, "Issued");
        constants.put(25, "In Progress");
        constants.put(60, "Fulfilled");
        constants.put(70, "Closed Short");
        constants.put(80, "Void");
    }

    /**
     * The name of the status with that id, or null when no status has that id.
     */
    public static String getConstant(int id)
    {
        // The int is boxed for the lookup: getConstant(25) gives "In Progress", getConstant(30)
        // gives null.
        return constants.get(id);
    }
}
