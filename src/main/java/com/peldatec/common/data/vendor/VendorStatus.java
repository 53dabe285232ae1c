/*
 * Maps each vendor status code to a display label through one shared static table, filled once at
 * class load and read by the lookup and list methods.
 */
package com.peldatec.common.data.vendor;

import com.dortevia.sdk.constants.ConstRef;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class VendorStatus implements ConstRef
{
    public static final int ENTERED = 10;
    public static final int PREFERRED = 20;
    public static final int PO_HOLD = 30;
    public static final int SHIPMENT_HOLD = 40;
    public static final int ALL_HOLD = 50;


    /**
     * The TreeMap keeps its keys sorted, so the pairs come out in code order, from 10 "Normal" to
     * 50 "Hold All".
     */
    private static Map<Integer, String> constants = new TreeMap<Integer, String>();
    static
    {   constants.put(ENTERED, "Normal");
        constants.put(PREFERRED, "Preferred");
        constants.put(PO_HOLD, "Hold PO");
        constants.put(SHIPMENT_HOLD, "Hold Receipt");
        constants.put(ALL_HOLD, "Hold All");
    }

    
    public static String getConstant(int constant)
    {
        // An unregistered code, such as 15, gets null back rather than a label.
        return constants.get(constant);
    }//getConstant()


    @Override
    public String getString(int constant)
    {   return getConstant(constant);
    }//getString()


    /**
     * Each entry becomes a two-cell array of code then label, in a new list built on every call.
     */
    public static ArrayList<Object[]> getList()
    {   ArrayList<Object[]> list = new ArrayList<Object[]>();
        for(Map.Entry<Integer, String> integerStringEntry : constants.entrySet())
        {   list.add(new Object[]{integerStringEntry.getKey(), integerStringEntry.getValue()});
        }
        return list;
    }//getList()

    
}//class VendorStatus
