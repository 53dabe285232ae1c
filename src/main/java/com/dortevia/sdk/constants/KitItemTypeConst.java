/*
 * Two constants with no ids, told apart only by which constant they are.
 */
package com.dortevia.sdk.constants;

/**
 * Kinds of kit item the code tells apart: the optional items, whose options are copied with them.
 */
public enum KitItemTypeConst
{
    OPTIONAL,
    VARIABLE_OPTIONAL
}
