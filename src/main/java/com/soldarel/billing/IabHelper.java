package com.soldarel.billing;

import android.content.Context;
import android.os.Bundle;

import com.android.vending.billing.InAppBillingService;

/**
 * Buys a product through the app store's in-app billing and reports the store's answer.
 */
public class IabHelper
{
    /**
     * Told the outcome of a purchase.
     */
    public interface OnIabPurchaseFinishedListener
    {
        void onIabPurchaseFinished(IabResult result, String sku);
    }

    /**
     * The entry at index n starts with "n:", so an answer code indexes this table directly.
     * getResponseDesc relies on that order.
     */
    private static final String[] RESPONSE_DESCRIPTIONS = { "0:OK", "1:User Canceled", "2:Unknown",
            "3:Billing Unavailable", "4:Item unavailable", "5:Developer Error", "6:Error",
            "7:Item Already Owned", "8:Item not owned" };

    private final Context context;

    public IabHelper(Context context)
    {
        this.context = context;
    }

    public void launchPurchaseFlow(String sku, OnIabPurchaseFinishedListener listener)
    {
        Bundle answer = InAppBillingService.purchase(context.getPackageName(), sku);
        // A bundle without a code is read as 6, the "Error" entry, so the listener always gets a
        // result.
        int response = answer.getInt("RESPONSE_CODE", 6);
        // Called before launchPurchaseFlow returns, on the caller's thread.
        listener.onIabPurchaseFinished(new IabResult(response, null), sku);
    }

    /**
     * The text of a store's answer code.
     */
    public static String getResponseDesc(int code)
    {
        // Negative codes and codes past the table still give text, e.g. 12 gives "12:Unknown".
        if (code >= 0 && code < RESPONSE_DESCRIPTIONS.length)
            return RESPONSE_DESCRIPTIONS[code];
        return code + ":Unknown";
    }
}
