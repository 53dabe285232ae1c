package com.peldatec.common;

/**
 * Implemented by the modules that report numbered errors. It declares no constants: the errors
 * are raised with their codes written out, and com.peldatec.util.FbiMsgUtil keeps their texts.
 */
public interface ErrorCodes
{
}
