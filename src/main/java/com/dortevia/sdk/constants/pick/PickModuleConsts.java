package com.dortevia.sdk.constants.pick;

/**
 * Implemented by PickModule for the constants of picking. The module uses none of its own.
 */
public interface PickModuleConsts
{
}
