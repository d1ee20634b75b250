// Stand-in for Amazon Device Messaging: hands each ADM intent to the app's handler service.
package com.amazon.device.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ADMMessageReceiver extends BroadcastReceiver {
	private final Class<?> handler;

	public ADMMessageReceiver(Class<?> handler) {
		this.handler = handler;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		intent.setClass(context, handler);
		context.startService(intent);
	}
}
