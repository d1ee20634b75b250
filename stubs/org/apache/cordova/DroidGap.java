// Stand-in for Cordova (PhoneGap) 2.x's DroidGap: an activity that shows the page in a WebView
// and lets it call the plugins of res/xml/config.xml through the `_cordovaNative` bridge.
package org.apache.cordova;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.xmlpull.v1.XmlPullParser;

public class DroidGap extends Activity implements CordovaInterface {
	public WebView appView;
	protected boolean activityResultKeepRunning;
	private CordovaPlugin activityResultCallback;
	private final Map<String, CordovaPlugin> plugins = new HashMap<String, CordovaPlugin>();

	public void setIntegerProperty(String name, int value) {
		getIntent().putExtra(name, value);
	}

	public void loadUrl(String url) {
		if (appView == null) {
			appView = new WebView(this);
			appView.getSettings().setJavaScriptEnabled(true);
			appView.addJavascriptInterface(this, "_cordovaNative");
			setContentView(appView);
		}
		appView.loadUrl(url);
	}

	/**
	 * The delay is ignored here; Cordova's DroidGap shows its splash screen for that many
	 * milliseconds first.
	 */
	public void loadUrl(String url, int time) {
		loadUrl(url);
	}

	public void sendJavascript(final String js) {
		runOnUiThread(new Runnable() {
			public void run() {
				appView.loadUrl("javascript:" + js);
			}
		});
	}

	@JavascriptInterface
	public void exec(String service, String action, String callbackId, String arguments) throws Exception {
		CallbackContext callbackContext = new CallbackContext(callbackId, this);
		// A service that config.xml lacks makes plugin() return null and this throws, where
		// Cordova answers the page with CLASS_NOT_FOUND_EXCEPTION.
		if (!plugin(service).execute(action, new JSONArray(arguments), callbackContext)) {
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
		}
	}

	// Makes the plugin that config.xml names for a service on its first use
	private CordovaPlugin plugin(String service) throws Exception {
		if (!plugins.containsKey(service)) {
			XmlResourceParser xml = getResources().getXml(getResources().getIdentifier("config", "xml", getPackageName()));
			while (xml.next() != XmlPullParser.END_DOCUMENT) {
				if ("plugin".equals(xml.getName()) && service.equals(xml.getAttributeValue(null, "name"))) {
					CordovaPlugin plugin = (CordovaPlugin) Class.forName(xml.getAttributeValue(null, "value")).newInstance();
					plugin.cordova = this;
					plugins.put(service, plugin);
				}
			}
		}
		return plugins.get(service);
	}

	public Context getContext() {
		return this;
	}

	public Activity getActivity() {
		return this;
	}

	public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
		activityResultCallback = command;
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (activityResultCallback != null) {
			activityResultCallback.onActivityResult(requestCode, resultCode, intent);
		}
	}
}
