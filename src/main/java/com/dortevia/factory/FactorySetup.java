/*
 * Hands out new setup objects. createPaymentTerms only calls the PaymentTerms constructor, so the
 * starting values are whatever that constructor sets.
 */
package com.dortevia.factory;

import com.dortevia.fbdata.setup.PaymentTerms;

/**
 * Creates the setup objects.
 */
public class FactorySetup
{
    /**
     * New payment terms, not stored yet: active, not the default, with zero days and discount.
     */
    public static PaymentTerms createPaymentTerms()
    {
        return new PaymentTerms();
    }
}
