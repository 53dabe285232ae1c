/*
 * Reuses every card transaction of the parent driver unchanged; only the service name passed to
 * the parent constructor differs, so init() connects to a different service.
 */
package com.peldatec.eve.modules.acctdriver.authorizenet;

import com.peldatec.eve.modules.acctdriver.quickbooks.QBMSDriver;
import com.peldatec.stubs.merchant.CardService;

/**
 * The Authorize.Net card service, chosen by MerchantServiceType 2: the same transactions as the
 * accounting package's card service, sent to its own service (the stand-in in stubs/, which
 * declines unless a test approves).
 */
public class ANMSDriver extends QBMSDriver
{
    public ANMSDriver()
    {
        super(CardService.AUTHORIZE_NET);
    }
}
