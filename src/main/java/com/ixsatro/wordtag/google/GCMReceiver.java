/*
 * Routes push intents to the service class named here by its fully qualified string.
 */
package com.ixsatro.wordtag.google;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class GCMReceiver extends GCMBroadcastReceiver { @Override protected final String getGCMIntentServiceClassName (Context context) { return "com.ixsatro.wordtag.google.GCMService"; } }
