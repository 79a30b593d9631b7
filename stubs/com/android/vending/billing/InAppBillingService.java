package com.android.vending.billing;

import android.os.Bundle;

/**
 * Stand-in for the app store's in-app billing service, which cannot be had here. It answers a
 * purchase request as the store would for a device without the store: "billing unavailable", so
 * nothing is paid. Only a test may make it answer that the purchase was paid.
 */
public final class InAppBillingService
{
    /** the store's answer codes used here */
    public static final int RESULT_OK = 0;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;

    private static boolean paid = false;

    private InAppBillingService()
    {
    }

    /**
     * For tests only: the next purchases are answered as paid.
     */
    public static void answerPaidForTests(boolean answerPaid)
    {
        paid = answerPaid;
    }

    /**
     * Asks the store to buy a product for the package; the bundle's "RESPONSE_CODE" is the
     * answer, with the product and package in "INAPP_PURCHASE_DATA" once paid.
     */
    public static Bundle purchase(String packageName, String sku)
    {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", paid ? RESULT_OK : RESULT_BILLING_UNAVAILABLE);
        if (paid)
            answer.putString("INAPP_PURCHASE_DATA", "{\"packageName\":\"" + packageName + "\",\"productId\":\"" + sku + "\"}");
        return answer;
    }
}
