/*
 * Maps the two transfer order line types to their names in a static table filled once when the
 * class loads.
 */
package com.dortevia.sdk.constants.to;

import java.util.Map;
import java.util.TreeMap;

/**
 * Types of a transfer order line (XOItem.typeID): 10 sends goods out of the order's source
 * location group, 20 receives them at its destination.
 */
public class TOItemTypeConst
{
    private static Map<Integer, String> constants = new TreeMap<Integer, String>();
    static
    {
        constants.put(10, "Send");
        constants.put(20, "Receive");
    }

    /**
     * The name of the line type with that id, or null when no type has that id.
     */
    public static String getConstant(int id)
    {
        // getConstant(10) gives "Send", getConstant(20) gives "Receive", and any other id gives
        // null.
        return constants.get(id);
    }
}
