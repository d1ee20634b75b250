/*
 * Runs WordTag as it would run on an Amazon device, where the app tells the page it is a Kindle,
 * registers with ADM and sells through the PurchasingManager stub. adm() broadcasts an intent in
 * the app's category and lets the main looper deliver it. It then runs the ADMReceiver service
 * that the broadcast started, so each ADM answer reaches the app's handler in the order Android
 * would use.
 */
package com.ixsatro.wordtag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.ixsatro.wordtag.amazon.ADMReceiver;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class KindleTest extends AppTest {

	@Override
	public void startWordTag() throws Exception {
		// Both the manufacturer and the stub's static paid flag are set before super builds and
		// sets up the activity, so the app starts already seeing an Amazon device; resetting paid
		// keeps an earlier test's setPaid(true) from carrying over.
		ShadowBuild.setManufacturer("Amazon");
		PurchasingManager.setPaid(false);
		super.startWordTag();
	}

	// Amazon's messaging service answers the app
	private void adm(Intent intent) {
		app.sendBroadcast(intent.addCategory("com.ixsatro.wordtag"));
		ShadowLooper.idleMainLooper();
		runStartedService(ADMReceiver.class);
	}

	@Test
	public void thePageIsToldItRunsOnAKindle() {
		assertTrue(Page.loaded.contains("javascript:var kindle = true;"));
	}

	@Test
	public void admRegistersAndUnregistersTheKindle() {
		adm(new Intent("com.amazon.device.messaging.intent.REGISTRATION").putExtra("registration_id", "adm-1"));
		// The first request the local server logged is the registration report, and it is passed
		// as the failure message so a mismatch shows the whole URL.
		assertTrue(requests.get(0), requests.get(0).contains("register_device_to_user?device_model=Kindle&device_token=adm-1&"));
		assertTrue(requests.get(0).contains("&push_badge=enabled"));

		adm(new Intent("com.amazon.device.messaging.intent.REGISTRATION").putExtra("unregistered", "adm-1"));
		assertTrue(requests.get(1), requests.get(1).contains("device_model=Kindle&device_token=adm-1&"));
		assertTrue(requests.get(1).contains("&push_badge=disabled"));
	}

	@Test
	public void admMessagesRunInThePageAndToast() {
		adm(new Intent("com.amazon.device.messaging.intent.RECEIVE").putExtra("payload", "FW.refresh();").putExtra("text", "Your turn"));
		assertTrue(Page.loaded.contains("javascript:FW.refresh();"));
		assertEquals("Your turn", ShadowToast.getTextOfLatestToast());

		// a message that starts the app's process without its screen
		WordTag.instance = null;
		// Nothing is asserted: this passes as long as handling a message with no WordTag instance
		// does not throw.
		adm(new Intent("com.amazon.device.messaging.intent.RECEIVE").putExtra("text", "Ann played"));
	}

	@Test
	public void amazonSellsOnlyWhenPaid() throws Exception {
		assertEquals("false,2,[\"FAILED\"],false);", exec("Store", "makePurchase", "{sku: 'coins'}"));

		PurchasingManager.setPaid(true);
		String answer = exec("Store", "makePurchase", "{sku: 'coins'}");
		// The stub's Base64.DEFAULT token ends in a line break, but this pattern allows neither
		// line breaks nor escapes in the receipt, so it passes only if the app removes them.
		assertTrue(answer, answer.matches("true,0,\\[\\{\"store\":\"amazon\",\"sku\":\"coins\",\"receipt\":\"[A-Za-z0-9+/=]+\"\\}\\],false\\);"));
	}
}
