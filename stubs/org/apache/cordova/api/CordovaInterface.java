// Stand-in for Cordova (PhoneGap) 2.x: what a plugin's `cordova` field gives it.
package org.apache.cordova.api;

import android.app.Activity;
import android.content.Intent;

public interface CordovaInterface {
	Activity getActivity();
	void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode);
}
