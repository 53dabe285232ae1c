package com.dortevia.sdk.constants;

/**
 * Implemented by AccountingModule for the merchant-services (card) constants. The code uses none
 * of its own: the service type is read as a number (0 none, 1 QBMS, 2 Authorize.Net).
 */
public interface MerchantServicesConst
{
}
