/*
 * Posts each makePurchase call to WordTag.handler, where WordTag.instance.requestPurchase receives
 * the arguments and the Cordova callback and takes over answering it.
 */
package com.ixsatro.wordtag.phonegap;

import com.ixsatro.wordtag.WordTag;

import org.apache.cordova.api.CallbackContext;
import org.json.JSONObject;

public class Store extends Plugin {

    public static final String TAG = "WordTag::PhoneGap::Store";
    @Override public String getTAG () { return TAG; }

    public Store () {
        actions.put("makePurchase", new Action() {
            @Override
            public void execute (final JSONObject args, final CallbackContext callback) {
                WordTag.handler.post(new Runnable() {
                    public void run () {
                        WordTag.instance.requestPurchase(args, callback);
                    }
                });
            }
        });
    }
}
