/*
 * Runs Google's version 2 in-app billing against the MarketBillingService stub, which is bound in
 * place of the Play Store's service. In this flow makePurchase binds and sends REQUEST_PURCHASE,
 * and the stub broadcasts IN_APP_NOTIFY. Each broadcast makes the app start BillingService, which
 * asks for purchase information and so triggers PURCHASE_STATE_CHANGED. buy() runs every
 * BillingService start until none are queued, then reads the page's answer.
 */
package com.ixsatro.wordtag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.MarketBillingService;
import com.ixsatro.wordtag.google.billing.BillingService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

public class PurchaseTest extends AppTest {

	private static final String BIND = "com.android.vending.billing.MarketBillingService.BIND";

	private MarketBillingService market;

	@Before
	public void connectTheMarket() {
		// A new stub for each test, so orders and the paid flag never carry over between tests.
		market = new MarketBillingService(RuntimeEnvironment.getApplication());
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(BIND).setPackage("com.android.vending"), new ComponentName("com.android.vending", "MarketBillingService"), market);
	}

	// Buys through the Store plugin, running each BillingService start that the Market's answers lead to
	private String buy(String args) throws Exception {
		exec("Store", "makePurchase", args);
		while (shadowOf(app).peekNextStartedService() != null) runStartedService(BillingService.class);
		return answer();
	}

	@Test
	public void googleSellsWhenPaid() throws Exception {
		market.setPaid(true);
		String answer = buy("{sku: 'coins'}");
		assertTrue(answer, answer.matches("true,0,\\[\\{\"store\":\"google\",\"sku\":\"coins\",\"receipt\":\\d+\\}\\],false\\);"));

		// the Market tells of the same order again
		app.sendBroadcast(shadowOf(app).getBroadcastIntents().get(1));
		ShadowLooper.idleMainLooper();
		runStartedService(BillingService.class);
	}

	@Test
	public void googleSellsNothingUnpaid() throws Exception {
		// Unpaid, the stub records purchaseState 1, which the app answers as CANCELED.
		assertEquals("false,2,[\"CANCELED\"],false);", buy("{sku: 'coins'}"));
	}

	@Test
	public void anUnboundMarketIsUnavailable() throws Exception {
		// When the bind fails, makePurchase answers "unavailable" without reaching the stub.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(BIND);
		assertEquals("false,2,[\"unavailable\"],false);", buy("{sku: 'coins'}"));
	}

	@Test
	public void devmodeBuysTheTestItemAndAnswersTheAskedSku() throws Exception {
		exec("WordTag", "userReady", "{id: '42', devmode: true}");
		market.setPaid(true);
		String answer = buy("{sku: 'coins'}");
		assertTrue(answer, answer.startsWith("true,0,[{\"store\":\"google\",\"sku\":\"coins\","));
		String sold = shadowOf(app).getBroadcastIntents().get(1).getStringExtra("inapp_signed_data");
		// In devmode the Market is asked for android.test.purchased, while the page still gets the
		// sku it asked for.
		assertTrue(sold, sold.contains("\"productId\":\"android.test.purchased\""));
	}

	@Test
	public void aPurchaseWithoutSkuIsAnError() throws Exception {
		assertTrue(buy("{}").startsWith("false,2,"));
	}
}
