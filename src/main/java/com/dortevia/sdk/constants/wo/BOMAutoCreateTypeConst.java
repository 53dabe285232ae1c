/*
 * One constant with no id or name, told apart only by identity or name().
 */
package com.dortevia.sdk.constants.wo;

/**
 * When a bill of materials gets its manufacture order made: BUILD_TO_ORDER makes one for each
 * sales order line of its product.
 */
public enum BOMAutoCreateTypeConst
{
    BUILD_TO_ORDER
}
