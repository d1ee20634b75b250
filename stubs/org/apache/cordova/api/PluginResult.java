// Stand-in for Cordova (PhoneGap) 2.x: a plugin's answer, its message kept as JavaScript.
package org.apache.cordova.api;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginResult {
	/**
	 * Only three statuses, so ordinals differ from Cordova's, where OK is 1 and ERROR 9.
	 */
	public enum Status { OK, INVALID_ACTION, ERROR }

	final Status status;
	final String message;

	public PluginResult(Status status) { this(status, (Object) null); }
	public PluginResult(Status status, int message) { this(status, (Object) message); }
	public PluginResult(Status status, String message) { this(status, (Object) JSONObject.quote(message)); }
	public PluginResult(Status status, JSONObject message) { this(status, (Object) message); }
	public PluginResult(Status status, JSONArray message) { this(status, (Object) message); }

	private PluginResult(Status status, Object message) {
		this.status = status;
		this.message = message == null ? "" : message.toString();
	}
}
