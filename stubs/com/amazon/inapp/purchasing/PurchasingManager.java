// Stand-in for Amazon's in-app purchasing, a billing service that can't be had here. It answers
// each purchase FAILED, unpaid, unless a test's own call to setPaid has set it to sell.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

public final class PurchasingManager {
	private static BasePurchasingObserver observer;
	private static boolean paid;
	private static int requests;

	public static void registerObserver(BasePurchasingObserver purchasingObserver) {
		observer = purchasingObserver;
	}

	public static void setPaid(boolean isPaid) {
		paid = isPaid;
	}

	public static String initiatePurchaseRequest(final String sku) {
		final String requestId = String.valueOf(++requests);
		final boolean sold = paid;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (!sold) {
					observer.onPurchaseResponse(new PurchaseResponse(PurchaseResponse.PurchaseRequestStatus.FAILED, null));
					return;
				}
				// a token of several lines, as the store's may be
				String token = Base64.encodeToString((sku + ":" + requestId + ":" + System.currentTimeMillis()).getBytes(), Base64.DEFAULT);
				observer.onPurchaseResponse(new PurchaseResponse(PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL, new Receipt(sku, token)));
			}
		});
		return requestId;
	}
}
