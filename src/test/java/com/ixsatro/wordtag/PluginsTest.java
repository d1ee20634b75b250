/*
 * Drives each Cordova plugin through exec and checks two things: the answer the page gets and the
 * Android side effect, such as a toast, a menu, a banner's layout or a started screen. Screens
 * that a plugin starts are built from the started Intent and driven by clicking views found by
 * tag. Their result is then fed back with receiveResult, so the plugin's reply can be read with
 * answer(). Answers read as a success flag, a status number, a result array and a closing flag; an
 * unknown action gives false,1 and one that fails gives false,2.
 */
package com.ixsatro.wordtag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.text.Spanned;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class PluginsTest extends AppTest {

	/**
	 * Bob's opponentId of '0' is the case the FriendsPlaying picker shows with no play button,
	 * while Ann's '7' is what her play button returns.
	 */
	private static final String FRIENDS = "friends: [{uid: 1, name: 'Ann', opponentId: '7'}, {uid: 2, name: 'Bob', opponentId: '0'}]";

	// Opens the FriendPicker that a plugin started
	private FriendPicker picker(Intent started) {
		// Checking the class first makes a plugin that started the wrong screen fail here instead
		// of deep inside the activity setup.
		assertEquals(FriendPicker.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(FriendPicker.class, started).setup().get();
	}

	// Hands a screen's result back to WordTag, as Android does
	private String result(Intent started, int resultCode, Intent data) {
		// receiveResult delivers onActivityResult to WordTag, and idling runs whatever it posts;
		// answer() reads only from the mark the last exec set, so this must follow the exec that
		// started the screen with no exec in between.
		shadowOf(app).receiveResult(started, resultCode, data);
		ShadowLooper.idleMainLooper();
		return answer();
	}

	private String result(Intent started, Activity finished) {
		// The picker must have finished already, or its result code and Intent would not yet be
		// the ones it returns.
		assertTrue(finished.isFinishing());
		return result(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	private View row(Activity picker, int index) {
		// Each picker row is looked up by a view id equal to its index, so row 0 is Ann and row 1
		// is Bob in FRIENDS order.
		return picker.findViewById(index);
	}

	@Test
	public void userReadySetsTheUserAndToastShows() throws Exception {
		assertEquals("true,0,[],false);", exec("WordTag", "userReady", "{id: '42'}"));
		assertEquals("42", WordTag.user_id);
		assertTrue(Page.loaded.contains("javascript:FW.hapticEnabled = true;"));
		// Without an id, userReady fails with status 2 instead of answering OK.
		assertTrue(exec("WordTag", "userReady", "{}").startsWith("false,2,"));

		assertEquals("true,0,[],false);", exec("WordTag", "toast", "{text: 'Hello'}"));
		assertEquals("Hello", ShadowToast.getTextOfLatestToast());
		assertTrue(exec("WordTag", "toast", "{}").startsWith("false,2,"));
	}

	@Test
	public void theMenuOpensPreferencesAfterUserReady() throws Exception {
		// Before userReady the options menu is refused, so Preferences can only be reached once a
		// user is known.
		assertFalse(app.onCreateOptionsMenu(new RoboMenu(app)));
		exec("WordTag", "userReady", "{id: '42'}");
		RoboMenu menu = new RoboMenu(app);
		assertTrue(app.onCreateOptionsMenu(menu));
		app.onOptionsItemSelected(menu.findItem(R.id.menu_preferences));
		assertEquals(Preferences.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backTwiceWithinThreeSecondsExits() {
		// The first back press only toasts; the second comes at once, well inside the window, and
		// finishes the activity.
		app.onBackPressed();
		assertEquals("Press back again to exit WordTag.", ShadowToast.getTextOfLatestToast());
		assertFalse(app.isFinishing());
		app.onBackPressed();
		assertTrue(app.isFinishing());
	}

	@Test
	public void revMobShowsBannersAndInterstitials() throws Exception {
		assertTrue(exec("RevMob", "init", "{navHeight: 50}").startsWith("false,2,"));
		assertEquals("true,0,[],false);", exec("RevMob", "init", "{id: 'ads', navHeight: 50, bannerHeight: 40}"));

		assertEquals("true,0,[],false);", exec("RevMob", "showBanner", "{}"));
		LinearLayout banner = WordTag.revMob.banner;
		assertEquals(app.appView, banner.getParent());
		assertEquals(View.VISIBLE, banner.getVisibility());
		float density = app.getResources().getDisplayMetrics().scaledDensity;
		int height = app.getResources().getDisplayMetrics().heightPixels;
		// Each product is truncated on its own before subtracting, so with a density of 1.5 and a
		// height of 800 the expected y is 800 − 75 − 60 = 665.
		assertEquals(height - (int) (50 * density) - (int) (40 * density), ((AbsoluteLayout.LayoutParams) banner.getLayoutParams()).y);
		exec("RevMob", "hideBanner", "{}");
		assertEquals(View.GONE, banner.getVisibility());

		// With a 500 ms delay there is no answer straight after exec; it appears only once the
		// main looper's clock moves on by 500 ms.
		assertNull(exec("RevMob", "showInterstitial", "{callbackDelay: 500}"));
		ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals("true,0,[],false);", answer());
		// With a 10000 ms delay the answer is already there when exec returns.
		assertEquals("true,0,[],false);", exec("RevMob", "showInterstitial", "{callbackDelay: 10000}"));
	}

	@Test
	public void friendsPlayingPicksAnOpponent() throws Exception {
		exec("FriendsPlaying", "show", "{" + FRIENDS + "}");
		Intent started = shadowOf(app).getNextStartedActivity();
		FriendPicker picker = picker(started);
		assertEquals("Ann", ((TextView) row(picker, 0).findViewWithTag("name")).getText().toString());
		assertNull(row(picker, 1).findViewWithTag("play"));
		ImageView picture = (ImageView) row(picker, 0).findViewWithTag("picture");
		// The picture is fetched from the local server off the main thread; this polls up to 100
		// times, 50 ms apart (about 5 seconds), idling the main looper so the decoded bitmap can
		// be set on the view.
		for (int i = 0; i < 100 && !(picture.getDrawable() instanceof BitmapDrawable); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(picture.getDrawable() instanceof BitmapDrawable);
		// The picture request uses Ann's uid 1 and asks for 90×90.
		assertTrue(requests.contains("/1/picture?width=90&height=90"));

		row(picker, 0).findViewWithTag("play").performClick();
		// Tapping play finishes the picker with Ann's opponentId, returned as the string "7".
		assertEquals("true,0,[\"7\"],false);", result(started, picker));
	}

	@Test
	public void privateMessagePicksFriends() throws Exception {
		// With selectAll '0' nothing starts selected, so the finish button reads Cancel until a
		// friend is picked.
		exec("PrivateMessage", "show", "{" + FRIENDS + ", title: 'Invite', finishButton: 'Send', selectAll: '0', showSelectAllButton: '1'}");
		Intent started = shadowOf(app).getNextStartedActivity();
		FriendPicker picker = picker(started);
		TextView finish = (TextView) picker.getWindow().getDecorView().findViewWithTag("finishButton");
		assertEquals("Cancel", finish.getText().toString());

		row(picker, 0).findViewWithTag("name").performClick();
		assertEquals("Send", finish.getText().toString());
		((TextView) picker.getWindow().getDecorView().findViewWithTag("filter")).setText("bo");
		assertEquals(View.GONE, row(picker, 0).getVisibility());
		assertEquals(View.VISIBLE, row(picker, 1).getVisibility());
		picker.getWindow().getDecorView().findViewWithTag("bulkSelectButton").performClick();
		assertEquals("Select All", ((TextView) picker.getWindow().getDecorView().findViewWithTag("bulkSelectButton")).getText().toString());
		// After the first click the button offers Select All again, and the second click leaves
		// both friends chosen, Ann included even though the filter hides her row.
		picker.getWindow().getDecorView().findViewWithTag("bulkSelectButton").performClick();

		finish.performClick();
		// The chosen uids come back as numbers, in one array inside the result array.
		assertEquals("true,0,[[1,2]],false);", result(started, picker));
	}

	@Test
	public void aPickerWithoutItsFieldsOrLeftByBackCancels() throws Exception {
		exec("PrivateMessage", "show", "{" + FRIENDS + "}");
		FriendPicker picker = picker(shadowOf(app).getNextStartedActivity());
		// Without title, finishButton and the select-all fields, the picker finishes at once with
		// RESULT_CANCELED.
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());

		exec("PrivateMessage", "show", "{" + FRIENDS + ", title: 'Invite', finishButton: 'Send', selectAll: '1', showSelectAllButton: '0'}");
		picker = picker(shadowOf(app).getNextStartedActivity());
		// Leaving by back also cancels instead of returning the current selection.
		picker.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
	}

	@Test
	public void emailComposerOffersAChooser() throws Exception {
		exec("EmailComposer", "show", "{to: 'ann@host.example', cc: '', bcc: '', subject: 'Hi', body: '<b>Play</b>', html: true}");
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, started.getAction());
		Intent email = started.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", email.getType());
		assertEquals("ann@host.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Hi", email.getStringExtra(Intent.EXTRA_SUBJECT));
		// With html true, the body reaches the email as styled Spanned text rather than the raw
		// tags.
		assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT) instanceof Spanned);

		// The plugin passes the chooser's result code back unchanged; RESULT_OK is −1.
		assertEquals("true,0,[-1],false);", result(started, Activity.RESULT_OK, null));
	}

	@Test
	public void twitterTweetsWithAnImage() throws Exception {
		// isAvailable answers "0" or "1" as strings, depending only on whether the
		// com.twitter.android package is installed.
		assertEquals("true,0,[\"0\"],false);", exec("Twitter", "isAvailable", "{}"));
		PackageInfo twitter = new PackageInfo();
		twitter.packageName = "com.twitter.android";
		shadowOf(app.getPackageManager()).installPackage(twitter);
		assertEquals("true,0,[\"1\"],false);", exec("Twitter", "isAvailable", "{}"));

		// The downloaded image is saved under the public Pictures folder, which must exist first;
		// the stream Uri below points into it.
		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
		// The image URL is on the local server, so the download shows up in requests.
		exec("Twitter", "tweet", "{text: 'I won', image: '" + System.getProperty("wordtag.api") + "/board.jpg'}");
		assertTrue(requests.contains("/board.jpg"));
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals("com.twitter.android.PostActivity", started.getComponent().getClassName());
		assertEquals("I won", started.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(started.getParcelableExtra(Intent.EXTRA_STREAM).toString().contains("/Pictures/WordTag_"));

		// The plugin returns the screen's result code; RESULT_CANCELED is 0.
		assertEquals("true,0,[0],false);", result(started, Activity.RESULT_CANCELED, null));
	}

	@Test
	public void unknownActionsAndFailingActionsAnswerErrors() throws Exception {
		assertEquals("false,1,[],false);", exec("WordTag", "dance", "{}"));
		// Empty args send "[]", so reading the first argument fails and the action answers status
		// 2.
		assertTrue(exec("Twitter", "tweet", "").startsWith("false,2,"));
	}
}
