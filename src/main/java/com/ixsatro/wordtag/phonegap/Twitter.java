/*
 * Shares content through the package com.twitter.android. tweet launches that package's post
 * activity with the given text and, when an image URL is given, a downloaded copy of that image;
 * isAvailable reports whether the package is installed. Launch callbacks are stored under their
 * hash code, which is used as the request code, and onActivityResult answers them with the
 * returned result code.
 */
package com.ixsatro.wordtag.phonegap;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.ixsatro.wordtag.WordTag;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Date;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.PluginResult;
import org.json.JSONObject;

public class Twitter extends Plugin {

    public static final String TAG = "WordTag::PhoneGap::Twitter";
    @Override public String getTAG () { return TAG; }

    public Twitter () {
        actions.put("tweet", new Action() {
            @Override
            public void execute (JSONObject args, CallbackContext callback) {
                try {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_TEXT, args.optString("text", ""));
                    intent.setType("text/plain");
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    // Targets one activity of that package explicitly, so the system offers no
                    // chooser.
                    intent.setComponent(new ComponentName("com.twitter.android", "com.twitter.android.PostActivity"));
                    if (args.has("image")) {
                        intent.setType("*/*");
                        final String url_str = args.getString("image");
                        URL url = new URL(url_str);
                        File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                        Date date = new Date();
                        // The file name adds the current time in milliseconds, so each attachment
                        // gets a new file in the public Pictures directory.
                        File image_file = new File(file, "WordTag_" + date.getTime() + ".jpg");
                        // The download runs synchronously on the thread executing this action,
                        // copying 4096 bytes at a time until read returns -1, and the intent is
                        // launched only after it completes.
                        InputStream input = url.openStream();
                        OutputStream output = new FileOutputStream(image_file);
                        byte[] data = new byte[4096];
                        int count;
                        Log.v(TAG, "Downloading image: " + url_str);
                        WordTag.toast("Attaching image...", Toast.LENGTH_SHORT);
                        while ((count = input.read(data)) != -1) {
                            output.write(data, 0, count);
                        }
                        input.close();
                        output.flush();
                        output.close();
                        String image_path = image_file.getPath();
                        Log.v(TAG, "Image downloaded to: " + image_path);
                        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + image_path));
                    }
                    // Any exception before or during launch, such as a malformed URL or a read
                    // error, reaches the catch below, which reports the message and drops the
                    // stored callback.
                    callbacks.put(callback.hashCode(), callback);
                    Log.v(TAG, "Invoking Twitter");
                    cordova.startActivityForResult(Twitter.this, intent, callback.hashCode());
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.error(e.getMessage());
                    callbacks.remove(callback.hashCode());
                }
            }
        });
        actions.put("isAvailable", new Action() {
            @Override
            public void execute (JSONObject args, CallbackContext callback) {
                try {
                    // getApplicationInfo throws when the package is not installed, and the catch
                    // turns that into "0"; both outcomes are reported as success.
                    WordTag.instance.getPackageManager().getApplicationInfo("com.twitter.android", 0);
                    Log.v(TAG, "Twitter is available");
                    callback.success("1");
                } catch (Exception e) {
                    Log.v(TAG, "Twitter is not available");
                    callback.success("0");
                }
            }
        });
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent intent) { // Tweet or cancel
        // Reports OK with the result code whether the post was sent or cancelled.
        callbacks.get(requestCode).sendPluginResult(new PluginResult(PluginResult.Status.OK, resultCode));
    }
}
