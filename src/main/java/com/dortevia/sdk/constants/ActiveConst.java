/*
 * Carries no ids, so the choice is told apart only by which constant it is.
 */
package com.dortevia.sdk.constants;

/**
 * The active-flag choice of a search, as a request carries it (KeyConst.ACTIVE_FLAG): only the
 * active or only the inactive rows. A request without it searches all rows.
 */
public enum ActiveConst
{
    ACTIVE,
    INACTIVE
}
