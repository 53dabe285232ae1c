package com.dortevia.sdk.constants;

/**
 * A set of fixed codes with display names.
 */
public interface ConstRef
{
    /** The display name of the code, or null when it is not one of the set. */
    String getString(int constant);
}
