/*
 * Turns in-app purchase responses into Cordova callback results. A successful purchase becomes a
 * JSON object with store, sku and receipt token; any other status becomes an error carrying that
 * status's toString text. The callback field must be assigned before a response arrives, because
 * both branches dereference it.
 */
package com.ixsatro.wordtag.amazon;

import android.content.Context;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.Receipt;

import org.apache.cordova.api.CallbackContext;
import org.json.JSONObject;

public class PurchaseObserver extends BasePurchasingObserver {

    public static final String TAG = "WordTag::PurchaseObserver";

    // Callback of our caller (usually Cordova)
    public CallbackContext callback;

    public PurchaseObserver (Context context) { super(context); }

    @Override
    public void onPurchaseResponse (PurchaseResponse response) {

        PurchaseResponse.PurchaseRequestStatus status = response.getPurchaseRequestStatus();

        // Report successful purchases back to the caller
        if (status == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL) {
            Receipt receipt = response.getReceipt();
            String sku = receipt.getSku();
            // Strips every whitespace character from the token, so "ab c\n" is sent back as "abc".
            String token = receipt.getPurchaseToken().replaceAll("\\s", "");
            JSONObject response_ = new JSONObject();
            try {
                response_.put("store", "amazon");
                response_.put("sku", sku);
                response_.put("receipt", token);
            } catch (Exception e) {}
            callback.success(response_);
        } else {
            callback.error(status.toString());
        }
    }
}
