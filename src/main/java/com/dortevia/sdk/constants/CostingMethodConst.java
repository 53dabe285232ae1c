/*
 * Plain constants with no ids, told apart only by name and order.
 */
package com.dortevia.sdk.constants;

/**
 * Costing methods of the inventory: average, FIFO, LIFO and standard cost.
 */
public enum CostingMethodConst
{
    CM_AVG,
    CM_FIFO,
    CM_LIFO,
    CM_STANDARD
}
