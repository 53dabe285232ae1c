/*
 * Holds the names in a static TreeMap filled once when the class loads; getConstant only reads it.
 */
package com.dortevia.sdk.constants.to;

import java.util.Map;
import java.util.TreeMap;

/**
 * Names of the statuses of a transfer order (XO.statusID) that end it: fulfilled (70), closed
 * short (80) and void (90).
 */
public class TOStatusConst
{
    private static Map<Integer, String> constants = new TreeMap<Integer, String>();
    static
    {
        constants.put(70, "Fulfilled");
        constants.put(80, "Closed Short");
        constants.put(90, "Void");
    }

    /**
     * The name of the status with that id, or null when it is not one of the statuses above.
     */
    public static String getConstant(int id)
    {
        // Ids other than 70, 80 and 90 give null, so a non-null answer means the id is one of
        // these three.
        return constants.get(id);
    }
}
