/*
 * Registers two JavaScript-callable actions in the plugin's action map at construction.
 * "userReady" stores the user id and optional dev mode in static fields of the app's main WordTag
 * class, then, off Kindle, registers or unregisters push messaging and sends the haptic setting to
 * the page. "toast" shows text as a long toast. Each action reports success or the exception
 * message to its callback.
 */
package com.ixsatro.wordtag.phonegap;

import android.util.Log;
import android.widget.Toast;

import com.ixsatro.wordtag.google.GCMService;

import org.apache.cordova.api.CallbackContext;
import org.json.JSONObject;

/**
 * Plugin exposing user setup and toast messages to JavaScript.
 */
public class WordTag extends Plugin {
    public static final String TAG = "WordTag::PhoneGap::WordTag";

    @Override
    public String getTAG() {
        return TAG;
    }

    public WordTag() {
        actions.put("userReady", new Action() {
                @Override
                public void execute(JSONObject params, CallbackContext callback) {
                    try {
                        // A missing "devmode" key counts as false, and this only ever switches dev
                        // mode on, never off.
                        if (params.optBoolean("devmode", false)) {
                            Log.v(TAG, "DEVMODE ENABLED");
                            com.ixsatro.wordtag.WordTag.devmode = true;
                        }
                        
                        // Throws if "id" is missing, skipping the push and haptic steps and
                        // reporting the error, though dev mode may already be set.
                        com.ixsatro.wordtag.WordTag.user_id = params.getString("id");
                        
                        if (!com.ixsatro.wordtag.WordTag.kindle) {
                            // Both the "push" and "haptic" preferences count as enabled when
                            // unset.
                            if (com.ixsatro.wordtag.WordTag.prefs.getBoolean("push", true)) {
                                GCMService.register(null);
                            } else {
                                GCMService.unregister(null);
                            }
                            
                            // With haptic off this evaluates "FW.hapticEnabled = false;" in the
                            // page.
                            com.ixsatro.wordtag.WordTag.eval("FW.hapticEnabled = " + (com.ixsatro.wordtag.WordTag.prefs.getBoolean("haptic", true) ? "true" : "false") + ";");
                        }
                        
                        callback.success();
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.error(e.getMessage());
                    }
                }
            });
        
        actions.put("toast", new Action() {
                @Override
                public void execute(JSONObject params, CallbackContext callback) {
                    try {
                        com.ixsatro.wordtag.WordTag.toast(params.getString("text"), Toast.LENGTH_LONG);
                        callback.success();
                    } catch (Exception e) {
                        callback.error(e.getMessage());
                    }
                }
            });
    }
}
