/*
 * Sends Market in-app billing (API version 2) requests through a bound IMarketBillingService and
 * hands the answers to ResponseHandler. Each request fills a Bundle; runRequest sends it at once
 * when service is set, otherwise queues it and binds, and onServiceConnected drains the queue in
 * order. A NOTIFY broadcast forwarded by BillingReceiver triggers GET_PURCHASE_INFORMATION; the
 * PURCHASE_STATE_CHANGED answer is parsed, each order reported and its notification ids confirmed.
 */
package com.ixsatro.wordtag.google.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Sends requests to the Market's billing service (version 2) and handles its answers
public class BillingService extends Service implements ServiceConnection {

    public static final String TAG = "WordTag::BillingService";

    /**
     * Set on connection, cleared on disconnect or after a RemoteException; while it is null,
     * requests are queued and a bind starts.
     */
    private IMarketBillingService service;
    /**
     * Requests waiting for the connection, run first-in first-out by onServiceConnected; nothing
     * else removes them.
     */
    private final LinkedList<BillingRequest> pendingRequests = new LinkedList<BillingRequest>();

    // A request that waits until the Market's service is bound
    abstract class BillingRequest {
        private final String method;

        BillingRequest (String method) { this.method = method; }

        // Runs now if bound, later if binding; false where the Market can't be bound
        boolean runRequest () {
            if (service != null) {
                run();
                return true;
            }
            // Each request made while still unbound calls bindService again, so two purchases
            // before the connection give two bind calls, and both run, in order, when it connects.
            if (bindToMarketBilling()) {
                pendingRequests.add(this);
                return true;
            }
            return false;
        }

        void run () {
            try {
                // A RemoteException clears service so the next runRequest binds again; this
                // request is only logged, not requeued.
                run(makeRequestBundle());
            } catch (RemoteException e) {
                Log.e(TAG, "Billing request failed", e);
                service = null;
            }
        }

        abstract void run (Bundle request) throws RemoteException;

        private Bundle makeRequestBundle () {
            Bundle request = new Bundle();
            request.putString(Consts.BILLING_REQUEST_METHOD, method);
            request.putInt(Consts.BILLING_REQUEST_API_VERSION, 2);
            request.putString(Consts.BILLING_REQUEST_PACKAGE_NAME, getPackageName());
            return request;
        }
    }

    public class RequestPurchase extends BillingRequest {
        public final String productId;
        public final String productType;
        public final String developerPayload;

        RequestPurchase (String productId, String productType, String developerPayload) {
            super("REQUEST_PURCHASE");
            this.productId = productId;
            this.productType = productType;
            this.developerPayload = developerPayload;
        }

        @Override
        void run (Bundle request) throws RemoteException {
            request.putString(Consts.BILLING_REQUEST_ITEM_ID, productId);
            request.putString(Consts.BILLING_REQUEST_ITEM_TYPE, productType);
            if (developerPayload != null) request.putString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD, developerPayload);
            Bundle response = service.sendBillingRequest(request);
            // Reported before the buy page is opened; a code past the enum's range arrives as
            // RESULT_ERROR.
            ResponseHandler.responseCodeReceived(this, Consts.ResponseCode.valueOf(response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE)));
            PendingIntent buyPage = response.getParcelable(Consts.BILLING_RESPONSE_PURCHASE_INTENT);
            if (buyPage != null) ResponseHandler.buyPageIntentResponse(buyPage);
        }
    }

    public class RestoreTransactions {
    }

    class GetPurchaseInformation extends BillingRequest {
        private final String[] notifyIds;

        GetPurchaseInformation (String[] notifyIds) { super("GET_PURCHASE_INFORMATION"); this.notifyIds = notifyIds; }

        @Override
        void run (Bundle request) throws RemoteException {
            // Drawn anew each time the request runs, so a queued request gets its nonce only on
            // connection.
            request.putLong(Consts.BILLING_REQUEST_NONCE, new SecureRandom().nextLong());
            request.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, notifyIds);
            // The answer bundle is not read; the purchase details come back through a
            // PURCHASE_STATE_CHANGED broadcast to onStartCommand.
            service.sendBillingRequest(request);
        }
    }

    class ConfirmNotifications extends BillingRequest {
        private final String[] notifyIds;

        ConfirmNotifications (String[] notifyIds) { super("CONFIRM_NOTIFICATIONS"); this.notifyIds = notifyIds; }

        @Override
        void run (Bundle request) throws RemoteException {
            request.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, notifyIds);
            service.sendBillingRequest(request);
        }
    }

    /**
     * Lets an instance made with new, not started by the system, call getPackageName and
     * bindService; ContextWrapper allows a base context to be set only once, so call it before the
     * first request.
     */
    public void setContext (Context context) {
        attachBaseContext(context);
    }

    /**
     * False only when the Market can't be bound; true means the request was sent or queued, not
     * that anything was bought.
     */
    public boolean requestPurchase (String productId, String productType, String developerPayload) {
        return new RequestPurchase(productId, productType, developerPayload).runRequest();
    }

    @Override
    public IBinder onBind (Intent intent) {
        return null;
    }

    // The Market's broadcasts, handed on by BillingReceiver
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // A NOTIFY broadcast carries one notification id, which becomes a purchase information
        // request; other actions and a null intent do nothing.
        if (intent != null && Consts.ACTION_NOTIFY.equals(intent.getAction())) {
            new GetPurchaseInformation(new String[] { intent.getStringExtra(Consts.NOTIFICATION_ID) }).runRequest();
        } else if (intent != null && Consts.ACTION_PURCHASE_STATE_CHANGED.equals(intent.getAction())) {
            purchaseStateChanged(intent.getStringExtra(Consts.INAPP_SIGNED_DATA));
        }
        return START_NOT_STICKY;
    }

    /**
     * For
     * {"orders":[{"notificationId":"3","productId":"gold","purchaseState":0,"purchaseTime":5}]}
     * this reports PURCHASED for gold at time 5 with a null payload, then confirms id 3.
     */
    private void purchaseStateChanged (String signedData) {
        List<String> notifyIds = new ArrayList<String>();
        try {
            JSONArray orders = new JSONObject(signedData).optJSONArray("orders");
            for (int i = 0; orders != null && i < orders.length(); i++) {
                JSONObject order = orders.getJSONObject(i);
                // An id is kept before its order is read, so if this order then fails to parse,
                // the loop stops but the ids gathered so far are still confirmed below.
                if (order.has("notificationId")) notifyIds.add(order.getString("notificationId"));
                ResponseHandler.purchaseResponse(Consts.PurchaseState.valueOf(order.getInt("purchaseState")), order.getString("productId"),
                        order.getLong("purchaseTime"), order.optString("developerPayload", null));
            }
        } catch (JSONException e) {
            Log.e(TAG, "Bad purchase data: " + signedData, e);
        }
        if (!notifyIds.isEmpty()) new ConfirmNotifications(notifyIds.toArray(new String[0])).runRequest();
    }

    /**
     * True means binding has begun, not that the service is connected; a SecurityException from
     * the bind gives false.
     */
    private boolean bindToMarketBilling () {
        try {
            Intent intent = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION);
            intent.setPackage(Consts.MARKET_PACKAGE);
            return bindService(intent, this, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            Log.e(TAG, "Can't bind to the Market's billing service", e);
            return false;
        }
    }

    @Override
    public void onServiceConnected (ComponentName name, IBinder binder) {
        Log.v(TAG, "Billing service connected");
        // The loop checks service each time because a request's RemoteException clears it, leaving
        // the rest queued until the next bind connects.
        service = IMarketBillingService.Stub.asInterface(binder);
        while (service != null && !pendingRequests.isEmpty()) pendingRequests.removeFirst().run();
    }

    @Override
    public void onServiceDisconnected (ComponentName name) {
        service = null;
    }
}
