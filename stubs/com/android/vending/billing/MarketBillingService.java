// Stand-in for Google Play's Market billing service (in-app billing version 2), a billing service
// that can't be had here. It answers through its binder and the Market's broadcasts, and every order
// it takes is CANCELED, unpaid, unless a test's own call to setPaid has set it to sell.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketBillingService extends IMarketBillingService.Stub {
	private final Context context;
	private final Map<String, JSONObject> orders = new HashMap<String, JSONObject>();
	private boolean paid;
	private int notifications;

	public MarketBillingService(Context context) {
		this.context = context;
	}

	public void setPaid(boolean isPaid) {
		paid = isPaid;
	}

	public Bundle sendBillingRequest(Bundle request) {
		Bundle response = new Bundle();
		response.putInt("RESPONSE_CODE", 0);
		try {
			String method = request.getString("BILLING_REQUEST");
			if ("REQUEST_PURCHASE".equals(method)) {
				String id = String.valueOf(++notifications);
				orders.put(id, new JSONObject().put("notificationId", id).put("productId", request.getString("ITEM_ID"))
						.put("purchaseState", paid ? 0 : 1).put("purchaseTime", System.currentTimeMillis())
						.put("developerPayload", request.getString("DEVELOPER_PAYLOAD")));
				response.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(context, 0, new Intent("com.android.vending.billing.BUY"), 0));
				broadcast("com.android.vending.billing.IN_APP_NOTIFY", "notification_id", id);
			} else if ("GET_PURCHASE_INFORMATION".equals(method)) {
				JSONArray list = new JSONArray();
				for (String id : request.getStringArray("NOTIFY_IDS")) {
					list.put(orders.get(id));
				}
				broadcast("com.android.vending.billing.PURCHASE_STATE_CHANGED", "inapp_signed_data",
						new JSONObject().put("nonce", request.getLong("NONCE")).put("orders", list).toString());
			} else if ("CONFIRM_NOTIFICATIONS".equals(method)) {
				for (String id : request.getStringArray("NOTIFY_IDS")) {
					orders.remove(id);
				}
			}
		} catch (JSONException e) {
			response.putInt("RESPONSE_CODE", 6);
		}
		return response;
	}

	private void broadcast(String action, String name, String value) {
		context.sendBroadcast(new Intent(action).setPackage(context.getPackageName()).putExtra(name, value));
	}
}
