/*
 * Dispatches Cordova calls to named actions that each subclass registers in its constructor.
 * execute looks up the name and runs the action with the first element of the argument array as a
 * JSON object. Callbacks that wait for activity results are kept in callbacks, keyed by the
 * request code each subclass passes to startActivityForResult.
 */
package com.ixsatro.wordtag.phonegap;

import android.util.Log;
import android.util.SparseArray;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class Plugin extends CordovaPlugin {

    // Get a TAG associated with a Plugin
    public abstract String getTAG ();

    // Action interface
    interface Action { void execute (JSONObject args, CallbackContext callback); }
    protected final Map<String, Action> actions = new HashMap<String, Action>();
    protected final SparseArray<CallbackContext> callbacks = new SparseArray<CallbackContext>();

    @Override
    public boolean execute (String name, JSONArray args, CallbackContext callback) {
        boolean handled = true;
        Log.v(getTAG(), name + ": " + args.toString());
        if (!actions.containsKey(name)) {
            Log.v(getTAG(), "Action not found: " + name);
            handled = false;
        } else try {
            JSONObject args_ = args.getJSONObject(0);
            actions.get(name).execute(args_, callback);
        } catch (Exception e) {
            e.printStackTrace(); callback.error(e.getMessage());
        }
        // False only for an unknown action name; a failing action still returns true after
        // reporting its error to the callback.
        return handled;
    }
}
