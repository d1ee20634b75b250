/*
 * Opens FriendPicker in "play" mode for the "show" action, passing the call's arguments along as a
 * JSON string. The callback is kept under its hash code, which is used as the request code, and is
 * answered with the chosen opponent's id when the picker returns RESULT_OK.
 */
package com.ixsatro.wordtag.phonegap;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.ixsatro.wordtag.FriendPicker;

import org.apache.cordova.api.CallbackContext;
import org.json.JSONObject;

public class FriendsPlaying extends Plugin {

    public static final String TAG = "WordTag::PhoneGap::FriendsPlaying";
    @Override public String getTAG () { return TAG; }

    public FriendsPlaying () {
        actions.put("show", new Action() {
            @Override
            public void execute (JSONObject args, CallbackContext callback) {
                try {
                    Intent intent = new Intent(cordova.getActivity(), FriendPicker.class);
                    intent.putExtra("mode", "play");
                    intent.putExtra("args", args.toString());
                    // Stored before launching so that the result handler can find it; removed
                    // again if launching throws.
                    callbacks.put(callback.hashCode(), callback);
                    Log.v(TAG, "Starting FriendPicker");
                    cordova.startActivityForResult(FriendsPlaying.this, intent, callback.hashCode());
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
        // Only an OK result answers and removes the callback; other result codes send nothing
        // back.
        if (resultCode == Activity.RESULT_OK) {
            final String opponentId = intent.getStringExtra("opponentId");
            Log.v(TAG, "Selected friend: " + opponentId);
            callbacks.get(requestCode).success(opponentId); callbacks.remove(requestCode);
        }
    }
}
