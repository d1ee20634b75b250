/*
 * Keeps one static PurchaseObserver and forwards BillingService's answers to it; each method is
 * synchronized on the class, so register can swap the observer while answers arrive.
 */
package com.ixsatro.wordtag.google.billing;

import android.app.PendingIntent;

// Hands the Market's answers to the registered purchase observer
public class ResponseHandler {

    /**
     * Null until register is called, and answers arriving then are dropped; registering again
     * replaces the previous observer.
     */
    private static PurchaseObserver purchaseObserver;

    public static synchronized void register (PurchaseObserver observer) {
        purchaseObserver = observer;
    }

    static synchronized void buyPageIntentResponse (PendingIntent pendingIntent) {
        if (purchaseObserver != null) purchaseObserver.startBuyPageActivity(pendingIntent);
    }

    static synchronized void responseCodeReceived (BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
        if (purchaseObserver != null) purchaseObserver.onRequestPurchaseResponse(request, responseCode);
    }

    static synchronized void purchaseResponse (Consts.PurchaseState purchaseState, String productId, long purchaseTime, String developerPayload) {
        // Each order is reported with a quantity of 1.
        if (purchaseObserver != null) purchaseObserver.postPurchaseStateChange(purchaseState, productId, 1, purchaseTime, developerPayload);
    }
}
