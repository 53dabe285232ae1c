/*
 * Declares the operations of a card-processing driver. In the driver shown, every call needs
 * init() first and sends exactly one request. The swiped and keyed variants of each operation
 * differ only in how the card is identified.
 */
package com.peldatec.eve.modules.acctdriver;

import com.peldatec.util.Money;

import java.util.HashMap;

/**
 * A card (merchant) service. Each call sends one transaction and answers the service's result
 * for an approved one ("CC Status", "CC Transaction ID", "CC Authorization Code", "CC Amount",
 * "CC Message"); a declined or failed one throws an FBAccountingException carrying the service's
 * reason.
 */
public interface IMSDriver
{
    /**
     * Opens the session with the service.
     */
    void init();

    /**
     * Cancels a transaction that was already sent, named by the ID the service gave it. No amount
     * is involved.
     */
    HashMap<String, String> creditCardVoid(String transID);

    /**
     * Collects an earlier transaction, named by its ID, for the given amount.
     */
    HashMap<String, String> creditCardCapture(String transID, Money amount);

    /**
     * Charges a swiped card: the swipe data takes the place of the number and expiry of the keyed
     * form.
     */
    HashMap<String, String> creditCardCharge(String swipeData, Money amount, String securityCode, String nameOnCard,
            String address, String postalCode, String countryCode, String commercialCardCode, Money salesTaxAmount);

    /**
     * Charges a card entered by hand. The three flags tell the service how the sale was made.
     */
    HashMap<String, String> creditCardCharge(String cardNumber, int expMonth, int expYear, Money amount,
            String securityCode, String nameOnCard, String address, String postalCode, String countryCode,
            String commercialCardCode, Money salesTaxAmount, boolean isECommerce, boolean isRecurring,
            boolean isCardPresent);

    /**
     * Refunds against an earlier transaction ID. Neither refund form takes a security code or a
     * holder address.
     */
    HashMap<String, String> creditCardRefund(String transID, String swipeData, Money amount, String nameOnCard,
            String commercialCardCode, Money salesTaxAmount);

    HashMap<String, String> creditCardRefund(String transID, String cardNumber, int expMonth, int expYear,
            Money amount, String nameOnCard, String commercialCardCode, Money salesTaxAmount, boolean isECommerce,
            boolean isRecurring);

    /**
     * Asks the service to validate the card. It takes the same fields as the matching charge and
     * gives the same kind of result map.
     */
    HashMap<String, String> isValidCreditCard(String swipeData, Money amount, String securityCode,
            String nameOnCard, String address, String postalCode, String countryCode, String commercialCardCode,
            Money salesTaxAmount);

    HashMap<String, String> isValidCreditCard(String cardNumber, int expMonth, int expYear, Money amount,
            String securityCode, String nameOnCard, String address, String postalCode, String countryCode,
            String commercialCardCode, Money salesTaxAmount, boolean isECommerce, boolean isRecurring,
            boolean isCardPresent);
}
