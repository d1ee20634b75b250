package com.ixsatro.wordtag;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.DroidGap;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

// Starts WordTag as its launcher does and talks to it as its page does
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.Page.class)
public abstract class AppTest {

	// Keeps every URL and script that WordTag gives its WebView
	@Implements(WebView.class)
	public static class Page extends ShadowWebView {
		/**
		 * Static, so it collects from every WebView in the JVM. startWordTag clears it before
		 * building the activity, so entry 0 is the first URL of the current test.
		 */
		public static final List<String> loaded = new ArrayList<String>();

		@Implementation
		protected void loadUrl(String url) {
			// Recorded before being passed on, so the shadow's own handling still sees every URL.
			loaded.add(url);
			super.loadUrl(url);
		}
	}

	// What the game's API server and the picture server, here on this machine, were asked; each answers a picture
	protected static final List<String> requests = new CopyOnWriteArrayList<String>();
	/**
	 * One server serves the whole test run. The first test starts it and nothing stops it. Port 0
	 * lets the system choose a free port.
	 */
	private static HttpServer server;

	protected ActivityController<WordTag> controller;
	protected WordTag app;
	private int sent;

	@Before
	public void startWordTag() throws Exception {
		// Only the first test gets here. The system properties it sets stay in place for every
		// later test.
		if (server == null) {
			ByteArrayOutputStream picture = new ByteArrayOutputStream();
			// A 2x2 PNG. PNG is lossless and ignores the quality of 100. Every path returns these
			// same bytes, so any picture download can be decoded.
			Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, picture);
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", exchange -> {
				requests.add(exchange.getRequestURI().toString());
				exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
				// The length sent must equal the bytes written, which is picture.size().
				exchange.sendResponseHeaders(200, picture.size());
				picture.writeTo(exchange.getResponseBody());
				exchange.close();
			});
			server.start();
			// Both bases name this server, so API calls and picture fetches both end up in
			// requests.
			System.setProperty("wordtag.api", "http://127.0.0.1:" + server.getAddress().getPort());
			System.setProperty("wordtag.graph", "http://127.0.0.1:" + server.getAddress().getPort());
		}
		// Cleared for each test, so requests.get(0) is the first request of the current test.
		requests.clear();
		// These WordTag statics outlive a test, so they are reset before the activity starts.
		WordTag.user_id = "";
		WordTag.devmode = false;
		// A fixed ANDROID_ID, which PushTest expects back as uuid=0123456789abcdef.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		Page.loaded.clear();
		controller = Robolectric.buildActivity(WordTag.class).setup();
		app = controller.get();
	}

	// Calls a plugin through the bridge and gives what the page got back for that call
	protected String exec(String service, String action, String args) throws Exception {
		// Marks where this call's answers begin; answer() looks only past this point.
		sent = Page.loaded.size();
		((DroidGap) shadowOf(app.appView).getJavascriptInterface("_cordovaNative")).exec(service, action, "id", "[" + args + "]");
		// Plugin answers are posted to the main looper. Without idling it, no callback URL would
		// have been loaded yet.
		ShadowLooper.idleMainLooper();
		return answer();
	}

	// The page's last answer since the last call, without its callback id
	protected String answer() {
		// Stays null when no answer came since the last exec, as with a delayed callback.
		String answer = null;
		for (String url : Page.loaded.subList(sent, Page.loaded.size())) {
			// 43 is the length of the prefix javascript:cordova.callbackFromNative("id",. For
			// example, javascript:cordova.callbackFromNative("id",true,0,[],false); gives
			// true,0,[],false);. A later match overwrites an earlier one.
			if (url.startsWith("javascript:cordova.callbackFromNative(\"id\",")) answer = url.substring(43);
		}
		return answer;
	}

	// Runs the next service that the app started, as Android would
	protected void runStartedService(Class<? extends Service> type) {
		// This also removes the intent, so each call runs the next pending start.
		Intent intent = shadowOf(app).getNextStartedService();
		Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
		// An IntentService handles its intent on its own looper, read here from a private field.
		// That looper is idled first, then the main looper for anything the handler posted back.
		if (service instanceof IntentService) shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
		ShadowLooper.idleMainLooper();
	}
}
