// Stand-in for the card (merchant) services the merchant drivers talk to: QuickBooks Merchant
// Service (QBMSDriver) and Authorize.Net (ANMSDriver). Both are billing services these machines
// have no account with, so the stand-in DECLINES every charge, capture, refund, void and
// validation (unpaid). Only a test's own call, approveForTests(true), makes it approve.
package com.peldatec.stubs.merchant;

import java.util.Map;

/**
 * A session with a card service.
 */
public final class CardService
{
    public static final String QBMS = "QuickBooks Merchant Service";
    public static final String AUTHORIZE_NET = "Authorize.Net";

    private static boolean approve = false;
    private static int lastTransaction = 0;

    private final String service;

    private CardService(String service)
    {
        this.service = service;
    }

    /**
     * Opens a session with the named service.
     */
    public static CardService connect(String service)
    {
        return new CardService(service);
    }

    /**
     * For tests only: makes the stand-in approve (true) or decline (false, the default) what it
     * is sent.
     */
    public static synchronized void approveForTests(boolean approveAll)
    {
        approve = approveAll;
    }

    public String getService()
    {
        return service;
    }

    /**
     * Sends one transaction. The request names its type ("Charge", "Capture", "Refund", "Void",
     * "Validate") and carries its fields (amount, card, transaction ID...).
     */
    public Response send(String type, Map<String, String> request)
    {
        synchronized (CardService.class) {
            if (!approve) {
                return new Response(false, null, null, "2",
                        "This transaction has been declined: no merchant account is active with " + service + ".");
            }
            String transactionID = request.get("TransID");
            if (transactionID == null || "Charge".equals(type) || "Validate".equals(type) || "Refund".equals(type)) {
                transactionID = Integer.toString(100000 + ++lastTransaction);
            }
            return new Response(true, transactionID, "A" + (1000 + lastTransaction), "1",
                    type + " approved by " + service + ".");
        }
    }

    /**
     * The service's answer.
     */
    public static final class Response
    {
        private final boolean approved;
        private final String transactionID;
        private final String authorizationCode;
        private final String responseCode;
        private final String message;

        Response(boolean approved, String transactionID, String authorizationCode, String responseCode, String message)
        {
            this.approved = approved;
            this.transactionID = transactionID;
            this.authorizationCode = authorizationCode;
            this.responseCode = responseCode;
            this.message = message;
        }

        public boolean isApproved()
        {
            return approved;
        }

        public String getTransactionID()
        {
            return transactionID;
        }

        public String getAuthorizationCode()
        {
            return authorizationCode;
        }

        /**
         * 1 approved, 2 declined.
         */
        public String getResponseCode()
        {
            return responseCode;
        }

        public String getMessage()
        {
            return message;
        }
    }
}
