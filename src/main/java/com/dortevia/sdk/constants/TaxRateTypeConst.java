/*
 * Has one constant and no fields, so it is told apart only by identity or name().
 */
package com.dortevia.sdk.constants;

/**
 * Kinds of tax rate the code tells apart: a percentage rate is applied as a percentage of the
 * taxed lines; any other rate is a fixed amount.
 */
public enum TaxRateTypeConst
{
    PERCENTAGE
}
