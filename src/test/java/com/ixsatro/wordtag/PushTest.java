/*
 * Covers push registration through Google's c2dm intents. userReady starts a REGISTER service
 * request, and push() broadcasts Google's answer and runs GCMService. GCMService reports the token
 * to the API server, here the local HttpServer, and keeps it in REG_ID only if that report
 * succeeds. The push preference unregisters or registers again, and the haptic preference updates
 * the page. GCMService's static regCallback and REG_ID persist across tests, so they are reset
 * before each one.
 */
package com.ixsatro.wordtag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.preference.CheckBoxPreference;
import android.view.KeyEvent;

import com.ixsatro.wordtag.google.GCMService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

public class PushTest extends AppTest {

	/**
	 * The start of the API report for token-1; unregistering uses the same path with disabled
	 * flags.
	 */
	private static final String REGISTERED = "/index.php/v1/api/register_device_to_user?device_model=Android&device_token=token-1";

	@Before
	public void haveGoogleServices() {
		PackageInfo gsf = new PackageInfo();
		gsf.packageName = "com.google.android.gsf";
		// The app registers only when this package is installed; the last test removes it and sees
		// no REGISTER.
		shadowOf(app.getPackageManager()).installPackage(gsf);
		ReflectionHelpers.setStaticField(GCMService.class, "regCallback", null);
		// "none" is the REG_ID these tests expect whenever no token is kept.
		GCMService.REG_ID = "none";
	}

	// Google's push service answers the app
	private void push(Intent intent) {
		app.sendBroadcast(intent.addCategory("com.ixsatro.wordtag"));
		ShadowLooper.idleMainLooper();
		runStartedService(GCMService.class);
	}

	private Intent registration(String name, String value) {
		return new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra(name, value);
	}

	@Test
	public void userReadyRegistersTheDeviceWithTheApi() throws Exception {
		assertEquals("true,0,[],false);", exec("WordTag", "userReady", "{id: '42'}"));
		// Taking the REGISTER intent off the queue is needed, since push() runs the next started
		// service and must get the one its broadcast started.
		Intent register = shadowOf(app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals(GCMService.SENDER_ID, register.getStringExtra("sender"));

		push(registration("registration_id", "token-1"));
		assertEquals(1, requests.size());
		assertTrue(requests.get(0), requests.get(0).startsWith(REGISTERED));
		// action_key is the MD5 of the user id followed by a fixed suffix, and uuid is the
		// ANDROID_ID set in startWordTag.
		assertTrue(requests.get(0).contains("&device_bundle=com.ixsatro.wordtag&push_badge=enabled&push_alert=enabled&push_sound=enabled"
				+ "&action_key=" + API.getMD5("42ACTION_KEY_PLACEHOLDER") + "&uuid=0123456789abcdef&user_id=42"));
		assertEquals("token-1", GCMService.REG_ID);
	}

	@Test
	public void aTokenTheApiDidNotGetIsNotKeptAsRegistered() throws Exception {
		String api = System.getProperty("wordtag.api");
		// Nothing listens on port 1, so the report fails; the finally restores the system property
		// because later tests read it too.
		System.setProperty("wordtag.api", "http://127.0.0.1:1");
		try {
			exec("WordTag", "userReady", "{id: '42'}");
			shadowOf(app).getNextStartedService();
			push(registration("registration_id", "token-1"));
		} finally {
			System.setProperty("wordtag.api", api);
		}
		assertEquals("none", GCMService.REG_ID);
	}

	@Test
	public void preferencesSwitchPushAndHaptics() throws Exception {
		exec("WordTag", "userReady", "{id: '42'}");
		shadowOf(app).getNextStartedService();
		push(registration("registration_id", "token-1"));
		Preferences preferences = Robolectric.buildActivity(Preferences.class).setup().get();
		CheckBoxPreference push = (CheckBoxPreference) preferences.findPreference("push");

		ReflectionHelpers.callInstanceMethod(push, "onClick");
		// The preference stays disabled while the unregister request is pending.
		assertFalse(push.isEnabled());
		assertEquals("com.google.android.c2dm.intent.UNREGISTER", shadowOf(app).getNextStartedService().getAction());
		push(registration("unregistered", "token-1"));
		assertTrue(requests.get(1), requests.get(1).startsWith(REGISTERED + "&"));
		assertTrue(requests.get(1).contains("&push_badge=disabled&push_alert=disabled&push_sound=disabled"));
		assertEquals("none", GCMService.REG_ID);
		// Once the unregister report is sent, REG_ID returns to "none" and the preference is
		// enabled again.
		assertTrue(push.isEnabled());
		assertFalse(WordTag.prefs.getBoolean("push", true));

		ReflectionHelpers.callInstanceMethod(push, "onClick");
		assertEquals("com.google.android.c2dm.intent.REGISTER", shadowOf(app).getNextStartedService().getAction());

		ReflectionHelpers.callInstanceMethod(preferences.findPreference("haptic"), "onClick");
		ShadowLooper.idleMainLooper();
		// Toggling haptics sends the new value to the page as its last loaded script.
		assertEquals("javascript:FW.hapticEnabled = false;", Page.loaded.get(Page.loaded.size() - 1));
		assertFalse(WordTag.prefs.getBoolean("haptic", true));

		preferences.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(preferences.isFinishing());
	}

	@Test
	public void messagesReachThePageOrTheStatusBar() {
		push(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("payload", "FW.refresh();").putExtra("text", "Your turn"));
		assertTrue(Page.loaded.contains("javascript:FW.refresh();"));
		// With the screen showing, the payload runs in the page and the text goes to FW.eatPush
		// instead of a notification.
		assertTrue(Page.loaded.contains("javascript:FW.eatPush(\"Your turn\");"));

		// Once the activity is stopped, the text becomes notification 1, whose intent opens
		// WordTag.
		controller.pause().stop();
		push(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("text", "Ann played"));
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("WordTag", shadowOf(notifications).getNotification(1).extras.getString("android.title"));
		assertEquals("Ann played", shadowOf(notifications).getNotification(1).extras.getString("android.text"));
		Intent opens = shadowOf(shadowOf(notifications).getNotification(1).contentIntent).getSavedIntent();
		assertEquals(WordTag.class.getName(), opens.getComponent().getClassName());

		// a message that starts the app's process without its screen
		WordTag.instance = null;
		// Nothing is asserted: this passes as long as handling the message with no instance does
		// not throw.
		push(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("payload", "FW.refresh();"));
	}

	@Test
	public void anErrorEndsThePendingRequestAndOnlyOneRuns() throws Exception {
		exec("WordTag", "userReady", "{id: '42'}");
		shadowOf(app).getNextStartedService();
		push(registration("registration_id", "token-1"));
		Preferences preferences = Robolectric.buildActivity(Preferences.class).setup().get();
		ReflectionHelpers.callInstanceMethod(preferences.findPreference("push"), "onClick");
		assertEquals("com.google.android.c2dm.intent.UNREGISTER", shadowOf(app).getNextStartedService().getAction());
		exec("WordTag", "userReady", "{id: '42'}");
		// Only one request runs at a time: while the unregister is pending, this second userReady
		// starts no service.
		assertNull(shadowOf(app).peekNextStartedService());

		// the kept token is registered again, and the next request runs
		push(registration("error", "SERVICE_NOT_AVAILABLE"));
		ReflectionHelpers.callInstanceMethod(preferences.findPreference("push"), "onClick");
		ShadowLooper.idleMainLooper();
		// After the error, the next click registers the kept token-1 again, seen as the second API
		// request.
		assertTrue(requests.get(1), requests.get(1).startsWith(REGISTERED + "&"));
		assertTrue(preferences.findPreference("push").isEnabled());
		ReflectionHelpers.callInstanceMethod(preferences.findPreference("push"), "onClick");
		assertEquals("com.google.android.c2dm.intent.UNREGISTER", shadowOf(app).getNextStartedService().getAction());
	}

	@Test
	public void aDeviceWithoutGoogleServicesDoesNotRegister() throws Exception {
		shadowOf(app.getPackageManager()).removePackage("com.google.android.gsf");
		assertEquals("true,0,[],false);", exec("WordTag", "userReady", "{id: '42'}"));
		// Without Google services the userReady answer is still OK, but no REGISTER is started.
		assertNull(shadowOf(app).peekNextStartedService());
	}
}
