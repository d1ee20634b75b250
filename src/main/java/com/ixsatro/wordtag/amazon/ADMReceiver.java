/*
 * Handles Amazon Device Messaging events. Registration results are forwarded to API, and each
 * incoming message has its payload passed to WordTag.eval and its text shown as a toast, but only
 * while WordTag.focused is set. The nested Receiver is the broadcast entry point that hands
 * messages to this handler class.
 */
package com.ixsatro.wordtag.amazon;

import android.content.Intent;
import android.os.Bundle;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;
import com.ixsatro.wordtag.API;
import com.ixsatro.wordtag.WordTag;

public class ADMReceiver extends ADMMessageHandlerBase {

    public static final String TAG = "WordTag::ADMReceiver";

    /**
     * Passing ADMReceiver.class tells the library which handler class receives the delivered
     * messages.
     */
    public static class Receiver extends ADMMessageReceiver {
        public Receiver () {
            super(ADMReceiver.class);
        }
    }

    public ADMReceiver () {
        this(ADMReceiver.class.getName());
    }

    public ADMReceiver (String className) {
        super(className);
    }

    @Override protected void onRegistered (String registrationId) { API.registerDevice(registrationId); }
    @Override protected void onUnregistered (String registrationId) { API.unregisterDevice(); }
    @Override protected void onRegistrationError (String error) {}

    @Override protected void onMessage (Intent intent) {
        final Bundle extras = intent.getExtras();
        final String text = extras.getString("text");
        final String payload = extras.getString("payload");
        if (payload != null) WordTag.eval(payload);
        if (text != null && WordTag.focused) WordTag.toast(text);
    }
}
