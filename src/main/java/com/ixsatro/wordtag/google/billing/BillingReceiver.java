/*
 * Forwards each billing broadcast to BillingService by starting it with an intent of the same
 * action and extras, so the work runs in onStartCommand and not in the receiver.
 */
package com.ixsatro.wordtag.google.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

// Receives the Market's broadcasts and hands each to BillingService
public class BillingReceiver extends BroadcastReceiver {

    public static final String TAG = "WordTag::BillingReceiver";

    @Override
    public void onReceive (Context context, Intent intent) {
        Log.v(TAG, "Received " + intent.getAction());
        Intent command = new Intent(intent.getAction());
        command.setClass(context, BillingService.class);
        command.putExtras(intent);
        context.startService(command);
    }
}
