/*
 * Builds each card transaction as an ordered field map and hands it to a CardService session. The
 * public methods differ only in which builder fills the map (swiped or keyed) and which
 * transaction type they name. send() then turns the service's response into the result map or an
 * exception. The session is opened by init() and kept in the service field, so any transaction
 * sent before init() fails in send(). put() drops null values, which is why refunds that pass null
 * holder details send fewer fields.
 */
package com.peldatec.eve.modules.acctdriver.quickbooks;

import com.peldatec.eve.modules.acctdriver.FBAccountingException;
import com.peldatec.eve.modules.acctdriver.IMSDriver;
import com.peldatec.stubs.merchant.CardService;
import com.peldatec.util.Money;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * The card service of the accounting package (QuickBooks Merchant Service), chosen by MerchantServiceType 1. It talks to the stand-in in stubs/, which declines unless a test approves.
 */
public class QBMSDriver implements IMSDriver
{
    private static final Log logger = LogFactory.getLog(QBMSDriver.class);

    /** The card service the driver's transactions go to. */
    private final String serviceName;
    /**
     * Null until init() connects. send() checks it on every call.
     */
    private CardService service = null;

    /**
     * The no-argument form targets the default service name that CardService defines.
     */
    public QBMSDriver()
    {
        this(CardService.QBMS);
    }

    /**
     * A driver whose transactions go to the named card service.
     */
    protected QBMSDriver(String serviceName)
    {
        this.serviceName = serviceName;
    }

    public void init()
    {
        // Connects by name. Calling init() again replaces the session held here.
        service = CardService.connect(serviceName);
    }

    public HashMap<String, String> creditCardVoid(String transID)
    {
        // A void sends only the transaction ID and passes no amount to send(), so its result has
        // no CC Amount entry.
        LinkedHashMap<String, String> request = new LinkedHashMap<String, String>();
        put(request, "TransID", transID);
        return send("Void", request, null);
    }

    public HashMap<String, String> creditCardCapture(String transID, Money amount)
    {
        LinkedHashMap<String, String> request = new LinkedHashMap<String, String>();
        put(request, "TransID", transID);
        // put() formats Money values through toStringNoSymbolNoGrouping rather than toString.
        put(request, "Amount", amount);
        return send("Capture", request, amount);
    }

    public HashMap<String, String> creditCardCharge(String swipeData, Money amount, String securityCode,
            String nameOnCard, String address, String postalCode, String countryCode, String commercialCardCode,
            Money salesTaxAmount)
    {
        return send("Charge", swiped(swipeData, amount, securityCode, nameOnCard, address, postalCode, countryCode,
                commercialCardCode, salesTaxAmount), amount);
    }

    public HashMap<String, String> creditCardCharge(String cardNumber, int expMonth, int expYear, Money amount,
            String securityCode, String nameOnCard, String address, String postalCode, String countryCode,
            String commercialCardCode, Money salesTaxAmount, boolean isECommerce, boolean isRecurring,
            boolean isCardPresent)
    {
        return send("Charge", keyed(cardNumber, expMonth, expYear, amount, securityCode, nameOnCard, address, postalCode,
                countryCode, commercialCardCode, salesTaxAmount, isECommerce, isRecurring, isCardPresent), amount);
    }

    public HashMap<String, String> creditCardRefund(String transID, String swipeData, Money amount,
            String nameOnCard, String commercialCardCode, Money salesTaxAmount)
    {
        // Passing null for the security code and the address fields makes holder() leave them out.
        // A swiped refund therefore sends track data, amount, name, commercial code, sales tax and
        // the card-present flag, plus TransID.
        LinkedHashMap<String, String> request = swiped(swipeData, amount, null, nameOnCard, null, null, null,
                commercialCardCode, salesTaxAmount);
        // The LinkedHashMap keeps TransID after the card fields, in insertion order.
        put(request, "TransID", transID);
        return send("Refund", request, amount);
    }

    public HashMap<String, String> creditCardRefund(String transID, String cardNumber, int expMonth, int expYear,
            Money amount, String nameOnCard, String commercialCardCode, Money salesTaxAmount, boolean isECommerce,
            boolean isRecurring)
    {
        // The null cardPresent makes put() drop the CardPresent field from keyed refunds, while
        // the e-commerce and recurring flags are still sent.
        LinkedHashMap<String, String> request = keyed(cardNumber, expMonth, expYear, amount, null, nameOnCard, null,
                null, null, commercialCardCode, salesTaxAmount, isECommerce, isRecurring, null);
        put(request, "TransID", transID);
        return send("Refund", request, amount);
    }

    public HashMap<String, String> isValidCreditCard(String swipeData, Money amount, String securityCode,
            String nameOnCard, String address, String postalCode, String countryCode, String commercialCardCode,
            Money salesTaxAmount)
    {
        return send("Validate", swiped(swipeData, amount, securityCode, nameOnCard, address, postalCode, countryCode,
                commercialCardCode, salesTaxAmount), amount);
    }

    public HashMap<String, String> isValidCreditCard(String cardNumber, int expMonth, int expYear, Money amount,
            String securityCode, String nameOnCard, String address, String postalCode, String countryCode,
            String commercialCardCode, Money salesTaxAmount, boolean isECommerce, boolean isRecurring,
            boolean isCardPresent)
    {
        return send("Validate", keyed(cardNumber, expMonth, expYear, amount, securityCode, nameOnCard, address, postalCode,
                countryCode, commercialCardCode, salesTaxAmount, isECommerce, isRecurring, isCardPresent), amount);
    }

    /**
     * The fields of a swiped card; the holder's details that are null (as for a refund) are left out.
     */
    private LinkedHashMap<String, String> swiped(String swipeData, Money amount, String securityCode,
            String nameOnCard, String address, String postalCode, String countryCode, String commercialCardCode,
            Money salesTaxAmount)
    {
        LinkedHashMap<String, String> request = new LinkedHashMap<String, String>();
        put(request, "Track2Data", swipeData);
        put(request, "Amount", amount);
        put(request, "NameOnCard", nameOnCard);
        put(request, "CommercialCardCode", commercialCardCode);
        put(request, "SalesTaxAmount", salesTaxAmount);
        // A swiped card is always reported as present, as the text true.
        put(request, "CardPresent", Boolean.toString(true));
        holder(request, securityCode, address, postalCode, countryCode);
        return request;
    }

    /**
     * The fields of a keyed card; the holder's details and cardPresent that are null (as for a
     * refund) are left out.
     */
    private LinkedHashMap<String, String> keyed(String cardNumber, int expMonth, int expYear, Money amount,
            String securityCode, String nameOnCard, String address, String postalCode, String countryCode,
            String commercialCardCode, Money salesTaxAmount, boolean isECommerce, boolean isRecurring,
            Boolean cardPresent)
    {
        LinkedHashMap<String, String> request = new LinkedHashMap<String, String>();
        put(request, "CardNumber", cardNumber);
        // Month and year go as plain decimal text with no zero padding; for example, month 3 is
        // sent as "3".
        put(request, "ExpirationMonth", Integer.toString(expMonth));
        put(request, "ExpirationYear", Integer.toString(expYear));
        put(request, "Amount", amount);
        put(request, "NameOnCard", nameOnCard);
        put(request, "CommercialCardCode", commercialCardCode);
        put(request, "SalesTaxAmount", salesTaxAmount);
        put(request, "IsECommerce", Boolean.toString(isECommerce));
        put(request, "IsRecurring", Boolean.toString(isRecurring));
        holder(request, securityCode, address, postalCode, countryCode);
        // CardPresent is added after the holder fields, so keyed requests order their fields
        // differently from swiped ones.
        put(request, "CardPresent", cardPresent);
        return request;
    }

    private void holder(LinkedHashMap<String, String> request, String securityCode, String address,
            String postalCode, String countryCode)
    {
        put(request, "CardSecurityCode", securityCode);
        put(request, "CreditCardAddress", address);
        put(request, "CreditCardPostalCode", postalCode);
        put(request, "CountryCode", countryCode);
    }

    private static void put(LinkedHashMap<String, String> request, String field, Object value)
    {
        // Money values use the format without symbol or grouping, and any other non-null value
        // uses toString(). A null adds nothing, which is how optional fields are left out.
        if (value instanceof Money) {
            request.put(field, ((Money) value).toStringNoSymbolNoGrouping());
        }
        else if (value != null) {
            request.put(field, value.toString());
        }
    }

    /**
     * Sends the transaction; an approved one gives its result, a declined one throws with the
     * service's reason.
     */
    private HashMap<String, String> send(String type, LinkedHashMap<String, String> request, Money amount)
    {
        // With no session, every transaction fails here with code 6005.
        if (service == null) {
            throw new FBAccountingException("The session with " + serviceName + " is not open.",
                    "A Merchant Service is not yet Setup.", 6005);
        }
        // The request map is sent as built, under the transaction type named by the caller.
        CardService.Response response = service.send(type, request);
        if (!response.isApproved()) {
            logger.info(type + " declined by " + service.getService() + ": " + response.getMessage());
            // The response code text becomes the exception's numeric code. A code that is not a
            // number would make parseInt throw NumberFormatException in place of this exception.
            throw new FBAccountingException("The credit card transaction was declined: " + response.getMessage(),
                    response.getMessage(), Integer.parseInt(response.getResponseCode()));
        }
        // The result is a fresh map with fixed keys. CC Status is always Approved because declines
        // never get this far.
        HashMap<String, String> result = new HashMap<String, String>();
        result.put("CC Status", "Approved");
        result.put("CC Transaction ID", response.getTransactionID());
        result.put("CC Authorization Code", response.getAuthorizationCode());
        // CC Amount echoes the amount that was requested, not a figure from the service. It is
        // absent for voids.
        if (amount != null) {
            result.put("CC Amount", amount.toStringNoSymbolNoGrouping());
        }
        result.put("CC Message", response.getMessage());
        return result;
    }
}
