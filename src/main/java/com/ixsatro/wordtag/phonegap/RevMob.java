/*
 * Exposes ads from WordTag.revMob to Cordova. init, showBanner and hideBanner are posted to
 * WordTag.handler and run there, while showInterstitial creates and shows a fullscreen ad on the
 * calling thread. The banner actions report success right after their call returns, and init
 * leaves answering the callback to WordTag.revMob.init.
 */
package com.ixsatro.wordtag.phonegap;

import com.ixsatro.wordtag.WordTag;
import com.revmob.RevMobAdsListener;
import com.revmob.ads.fullscreen.RevMobFullscreen;

import org.apache.cordova.api.CallbackContext;
import org.json.JSONObject;

public class RevMob extends Plugin {

    public static final String TAG = "WordTag::PhoneGap::RevMob";
    @Override public String getTAG () { return TAG; }

    public RevMob () {
        actions.put("init", new Action() {
            @Override
            public void execute (final JSONObject args, final CallbackContext callback) {
                // Posting defers the work to the handler's thread, so execute returns before
                // initialisation runs.
                WordTag.handler.post(new Runnable() {
                    public void run () {
                        WordTag.revMob.init(args, callback);
                    }
                });
            }
        });
        actions.put("showBanner", new Action() {
            @Override
            public void execute (final JSONObject args, final CallbackContext callback) {
                WordTag.handler.post(new Runnable() {
                    public void run () {
                        WordTag.revMob.showBanner();
                        callback.success();
                    }
                });
            }
        });
        actions.put("hideBanner", new Action() {
            @Override
            public void execute (final JSONObject args, final CallbackContext callback) {
                WordTag.handler.post(new Runnable() {
                    public void run () {
                        WordTag.revMob.hideBanner();
                        callback.success();
                    }
                });
            }
        });
        actions.put("showInterstitial", new Action() {
            @Override
            public void execute (JSONObject args, final CallbackContext callback) {
                // Defaults to 2000 ms when the argument is absent.
                final int callbackDelay = args.optInt("callbackDelay", 2000);
                // Delays up to 9000ms report success on a timer, longer ones once the ad is displayed
                if (callbackDelay <= 9000) {
                    // For example, 2000 reports success two seconds after the call whatever
                    // happens to the ad, while 10000 schedules no timer and waits for
                    // onRevMobAdDisplayed.
                    WordTag.handler.postDelayed(new Runnable() {
                        @Override
                        public void run () {
                            callback.success();
                        }
                    }, callbackDelay);
                }
                RevMobFullscreen inter = WordTag.revMob.revMob.createFullscreen(WordTag.instance, new RevMobAdsListener() {
                    @Override public void onRevMobAdReceived ()                { }
                    // A failed ad load reports its error text to the callback.
                    @Override public void onRevMobAdNotReceived (String error) { callback.error(error); }
                    // Uses the same 9000 threshold as the timer above, so success comes from
                    // exactly one of the two paths.
                    @Override public void onRevMobAdDisplayed ()               { if (callbackDelay > 9000) callback.success(); }
                    @Override public void onRevMobAdDismiss ()                 { }
                    @Override public void onRevMobAdClicked ()                 { }
                });
                // Shown right after it is created; the listener methods above deliver the outcome.
                inter.show();
            }
        });
    }
}
