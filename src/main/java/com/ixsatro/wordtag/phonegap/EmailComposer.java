/*
 * Opens a system chooser with a send-email intent built from the "show" action's arguments. The
 * Cordova callback is stored under its hash code, which also serves as the activity request code,
 * so onActivityResult can find it, answer it with the chooser's result code and drop it.
 */
package com.ixsatro.wordtag.phonegap;

import android.content.Intent;
import android.text.Html;
import android.util.Log;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.PluginResult;
import org.json.JSONObject;

public class EmailComposer extends Plugin {

    public static final String TAG = "WordTag::PhoneGap::EmailComposer";
    @Override public String getTAG () { return TAG; }

    // Send an email using the activity chooser
    public EmailComposer () {
        actions.put("show", new Action() {
            @Override
            public void execute (JSONObject args, CallbackContext callback) {
                try {
                    Intent email = new Intent(Intent.ACTION_SEND);
                    email.setType("message/rfc822");
                    // Recipient fields are split on commas without trimming: "a,b" gives two
                    // entries, and a missing field gives one empty string.
                    email.putExtra(Intent.EXTRA_EMAIL,   args.optString("to", "").split(","));
                    email.putExtra(Intent.EXTRA_CC,      args.optString("cc", "").split(","));
                    email.putExtra(Intent.EXTRA_BCC,     args.optString("bcc", "").split(","));
                    email.putExtra(Intent.EXTRA_SUBJECT, args.optString("subject", ""));
                    final String text = args.optString("body", "");
                    // With html set to true the body is converted to styled text; otherwise it is
                    // sent exactly as written.
                    if (args.optBoolean("html", false)) email.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(text));
                    else email.putExtra(Intent.EXTRA_TEXT, text);
                    Intent chooser = Intent.createChooser(email, "Send Email");
                    callbacks.put(callback.hashCode(), callback);
                    Log.v(TAG, "Starting email chooser");
                    cordova.startActivityForResult(EmailComposer.this, chooser, callback.hashCode());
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
        // Reports OK with the raw result code whether or not a message was sent, then removes the
        // entry.
        callbacks.get(requestCode).sendPluginResult(new PluginResult(PluginResult.Status.OK, resultCode)); callbacks.remove(requestCode);
        Log.v(TAG, "Email chooser / client exited");
    }
}
