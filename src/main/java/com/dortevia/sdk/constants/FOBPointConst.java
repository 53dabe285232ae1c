/*
 * Pairs the two FOB points with ids 10 and 20; getConstant turns a stored id back into a constant.
 */
package com.dortevia.sdk.constants;

/**
 * FOB points of an order or shipment: the values of the FOBPointID columns. New orders take
 * ORIGIN (10).
 */
public enum FOBPointConst
{
    ORIGIN(10),
    DESTINATION(20);

    private final int id;

    private FOBPointConst(int id)
    {
        this.id = id;
    }

    /**
     * The constant whose id is the one given, or null when no constant has that id.
     */
    public static FOBPointConst getConstant(int id)
    {
        // Any id other than 10 or 20 gives null, so a row that holds 0 maps to no FOB point.
        for (FOBPointConst constant : values()) {
            if (constant.id == id) {
                return constant;
            }
        }
        return null;
    }
}
