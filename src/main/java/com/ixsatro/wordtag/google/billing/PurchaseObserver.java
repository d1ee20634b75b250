/*
 * Base class for the app's billing listener: ResponseHandler calls its package-private methods,
 * which either open the Market's buy page from the given activity or pass a purchase state change
 * on to the abstract callbacks. Purchase state changes are posted to the handler, so they run on
 * its thread; onRequestPurchaseResponse is called directly on the thread that sent the request.
 */
package com.ixsatro.wordtag.google.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.util.Log;

// Observer of Market billing answers, called back on its own handler
public abstract class PurchaseObserver {

    public static final String TAG = "WordTag::PurchaseObserver";

    private final Activity activity;
    private final Handler handler;

    public PurchaseObserver (Activity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    public abstract void onBillingSupported (boolean supported, String type);
    public abstract void onPurchaseStateChange (Consts.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload);
    public abstract void onRequestPurchaseResponse (BillingService.RequestPurchase request, Consts.ResponseCode responseCode);
    public abstract void onRestoreTransactionsResponse (BillingService.RestoreTransactions request, Consts.ResponseCode responseCode);

    // Shows the Market's buy page
    void startBuyPageActivity (PendingIntent pendingIntent) {
        try {
            // The empty Intent adds nothing to the sender and the zeros leave its flags unchanged;
            // a failure is logged, not rethrown.
            activity.startIntentSender(pendingIntent.getIntentSender(), new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            Log.e(TAG, "Error starting the buy page", e);
        }
    }

    void postPurchaseStateChange (final Consts.PurchaseState purchaseState, final String itemId, final int quantity, final long purchaseTime, final String developerPayload) {
        handler.post(new Runnable() {
            public void run () {
                onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload);
            }
        });
    }
}
