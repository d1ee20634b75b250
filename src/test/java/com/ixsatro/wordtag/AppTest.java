package com.ixsatro.wordtag;

import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.DroidGap;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

// Starts WordTag as its launcher does and talks to it as its page does
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.Page.class)
public abstract class AppTest {

	// Keeps every URL and script that WordTag gives its WebView
	@Implements(WebView.class)
	public static class Page extends ShadowWebView {
		public static final List<String> loaded = new ArrayList<String>();

		@Implementation
		protected void loadUrl(String url) {
			loaded.add(url);
			super.loadUrl(url);
		}
	}

	protected WordTag app;

	@Before
	public void startWordTag() {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		Page.loaded.clear();
		app = Robolectric.buildActivity(WordTag.class).setup().get();
	}

	// Calls a plugin through the bridge and gives what the page got back for that call
	protected String exec(String service, String action, String args) throws Exception {
		String callbackId = service + Page.loaded.size();
		((DroidGap) shadowOf(app.appView).getJavascriptInterface("_cordovaNative")).exec(service, action, callbackId, "[" + args + "]");
		ShadowLooper.idleMainLooper();
		return answer(callbackId);
	}

	protected static String answer(String callbackId) {
		for (String url : Page.loaded) {
			if (url.startsWith("javascript:cordova.callbackFromNative(\"" + callbackId + "\",")) return url.substring(url.indexOf(',') + 1);
		}
		return null;
	}
}
