// Stand-in for Amazon Device Messaging: turns ADM's intents into callbacks.
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

public abstract class ADMMessageHandlerBase extends IntentService {
	protected ADMMessageHandlerBase(String name) {
		super(name);
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		if ("com.amazon.device.messaging.intent.REGISTRATION".equals(intent.getAction())) {
			String id = intent.getStringExtra("registration_id");
			String unregistered = intent.getStringExtra("unregistered");
			String error = intent.getStringExtra("error");
			if (error != null) {
				onRegistrationError(error);
			} else if (unregistered != null) {
				onUnregistered(unregistered);
			} else if (id != null) {
				onRegistered(id);
			}
		} else if ("com.amazon.device.messaging.intent.RECEIVE".equals(intent.getAction())) {
			onMessage(intent);
		}
	}

	protected abstract void onRegistered(String registrationId);
	protected abstract void onUnregistered(String registrationId);
	protected abstract void onRegistrationError(String error);
	protected abstract void onMessage(Intent intent);
}
