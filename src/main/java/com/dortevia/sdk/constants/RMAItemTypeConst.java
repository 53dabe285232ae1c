package com.dortevia.sdk.constants;

/**
 * Type of an RMA item, as RMAItemRowData carries it. The code names no type of its own.
 */
public enum RMAItemTypeConst
{
}
