package com.dortevia.sdk.constants;

/**
 * The active-flag choice of a search, as a request carries it (KeyConst.ACTIVE_FLAG). The code
 * names no choice of its own.
 */
public enum ActiveConst
{
}
