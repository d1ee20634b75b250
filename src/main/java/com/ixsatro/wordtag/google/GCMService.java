/*
 * Manages push registration and incoming push messages. register and unregister start a request
 * and park a callback in the shared static regCallback, and onRegistered, onUnregistered or
 * onError later finish it. New tokens are reported through API.registerDevice and removals through
 * API.unregisterDevice. Each received message passes its payload to WordTag.eval and its text to
 * WordTag.push. Both static methods use WordTag.instance as their context, so it must be set
 * before they are called.
 */
package com.ixsatro.wordtag.google;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.ixsatro.wordtag.API;
import com.ixsatro.wordtag.WordTag;

public class GCMService extends GCMBaseIntentService {

    public static final String TAG = "WordTag::GCMService";
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    public static String REG_ID = "none";

    // Only one registration request is allowed at a time
    private static Runnable regCallback = null;

    public GCMService () { super(SENDER_ID); }

    @Override
    protected void onError (Context context, String error) {
        Log.e(TAG, error);
        regCallback = null; // In case the callback will be invoked no longer
    }

    @Override
    protected void onMessage (Context context, Intent intent) {

        final String payload = intent.getStringExtra("payload");
        if (payload != null) {
            Log.v(TAG, "Received payload" + payload);
            WordTag.eval(payload);
        }

        final String text = intent.getStringExtra("text");
        if (text != null) {
            Log.v(TAG, "Received text: " + text);
            WordTag.push(text);
        }
    }

    @Override
    protected void onRegistered (Context context, String tk) {
        Log.v(TAG, "Received push token: " + tk);
        API.registerDevice(tk);
        // Runs the pending callback once and clears it, so a later register or unregister may
        // proceed.
        if (regCallback != null) {
            Log.v(TAG, "Executing callback");
            regCallback.run();
            regCallback = null;
        }
    }

    @Override
    protected void onUnregistered (Context context, String registration_id) {
        Log.v(TAG, "Unregistered: " + registration_id);
        API.unregisterDevice();
        if (regCallback != null) {
            Log.v(TAG, "Executing callback");
            regCallback.run();
            regCallback = null;
        }
    }

    public static void register (Runnable callback) {
        Log.v(TAG, "Registering");
        // A second call while a request is outstanding is only logged, and its callback is never
        // run.
        if (regCallback != null) {
            Log.e(TAG, "Callback is already set. Is something is already in progress? Aborting.");
        } else {
            try {
                regCallback = callback;
                GCMRegistrar.checkDevice(WordTag.instance);
                GCMRegistrar.checkManifest(WordTag.instance);
                String reg_id = GCMRegistrar.getRegistrationId(WordTag.instance);
                // An empty id means no token is stored, so a new one is requested and the callback
                // waits for onRegistered; otherwise the stored id is reported at once.
                if (reg_id.equals("")) {
                    Log.v(TAG, "Requesting new GCM token");
                    Intent regIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
                    regIntent.setPackage("com.google.android.gsf");
                    regIntent.putExtra("app", PendingIntent.getBroadcast(WordTag.instance, 0, new Intent(), 0));
                    regIntent.putExtra("sender", SENDER_ID);
                    WordTag.instance.startService(regIntent);
                } else {
                    Log.v(TAG, "Using existing GCM token");
                    API.registerDevice(reg_id);
                    // Cleared before the callback runs, so the callback itself may start another
                    // request.
                    regCallback = null;
                    if (callback != null) callback.run();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void unregister (Runnable callback) {
        if (regCallback != null) {
            Log.e(TAG, "unregister(): Something is already in progress. Aborting.");
        } else {
            Log.i(TAG, "unregister()");
            // onUnregistered runs this callback once the removal completes, while onError drops it
            // without running it.
            regCallback = callback;
            Intent unregIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
            unregIntent.setPackage("com.google.android.gsf");
            unregIntent.putExtra("app", PendingIntent.getBroadcast(WordTag.instance, 0, new Intent(), 0));
            WordTag.instance.startService(unregIntent);
        }
    }
}
