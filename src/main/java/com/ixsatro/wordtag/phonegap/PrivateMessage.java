/*
 * Opens FriendPicker in "select" mode for the "show" action, with the call's arguments as a JSON
 * string, and returns the picker's selection to JavaScript. The callback is stored under its hash
 * code, which doubles as the request code, so the result handler can locate it.
 */
package com.ixsatro.wordtag.phonegap;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.ixsatro.wordtag.FriendPicker;

import org.apache.cordova.api.CallbackContext;
import org.json.JSONArray;
import org.json.JSONObject;

public class PrivateMessage extends Plugin {

    public static final String TAG = "WordTag::PhoneGap::PrivateMessage";
    @Override public String getTAG () { return TAG; }

    public PrivateMessage () {
        actions.put("show", new Action() {
            @Override
            public void execute (JSONObject args, CallbackContext callback) {
                try {
                    Intent intent = new Intent(cordova.getActivity(), FriendPicker.class);
                    intent.putExtra("mode", "select");
                    intent.putExtra("args", args.toString());
                    callbacks.put(callback.hashCode(), callback);
                    Log.v(TAG, "Starting FriendPicker");
                    cordova.startActivityForResult(PrivateMessage.this, intent, callback.hashCode());
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.error(e.getMessage());
                    callbacks.remove(callback.hashCode());
                }
            }
        });
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent intent) {
        if (resultCode == Activity.RESULT_OK) {
            // The extra is parsed as JSON array text such as ["1","2"]; anything that fails to
            // parse as an array becomes an error result.
            final String selected = intent.getStringExtra("selected");
            Log.v(TAG, "Selected: " + selected);
            try {
                callbacks.get(requestCode).success(new JSONArray(selected));
            } catch (Exception e) {
                e.printStackTrace();
                callbacks.get(requestCode).error(e.getMessage());
            }
            // Removed after either outcome, so a request code is answered at most once.
            callbacks.remove(requestCode);
        }
    }
}
