// Stand-in for Cordova (PhoneGap) 2.x: sends a plugin's answer back to the page.
package org.apache.cordova.api;

import org.apache.cordova.DroidGap;
import org.json.JSONArray;
import org.json.JSONObject;

public class CallbackContext {
	private final String callbackId;
	private final DroidGap host;

	public CallbackContext(String callbackId, DroidGap host) {
		this.callbackId = callbackId;
		this.host = host;
	}

	/**
	 * Every call reaches the page here; Cordova drops a second result for a callback not kept
	 * open.
	 */
	public void sendPluginResult(PluginResult result) {
		host.sendJavascript("cordova.callbackFromNative(" + JSONObject.quote(callbackId) + "," + (result.status == PluginResult.Status.OK)
				+ "," + result.status.ordinal() + ",[" + result.message + "],false);");
	}

	public void success() { sendPluginResult(new PluginResult(PluginResult.Status.OK)); }
	public void success(String message) { sendPluginResult(new PluginResult(PluginResult.Status.OK, message)); }
	public void success(JSONObject message) { sendPluginResult(new PluginResult(PluginResult.Status.OK, message)); }
	public void success(JSONArray message) { sendPluginResult(new PluginResult(PluginResult.Status.OK, message)); }
	public void error(String message) { sendPluginResult(new PluginResult(PluginResult.Status.ERROR, message)); }
}
