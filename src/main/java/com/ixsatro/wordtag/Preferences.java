/*
 * Shows the settings screen, stored under the "WordTag" shared preferences name, and reacts to two
 * checkboxes. Toggling haptics runs a script through WordTag.eval that sets FW.hapticEnabled.
 * Toggling push disables that checkbox and calls GCMService.register or unregister. The checkbox
 * is enabled again when the service runs the callback, which posts back through the shared
 * handler.
 */
package com.ixsatro.wordtag;

import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;

import com.ixsatro.wordtag.google.GCMService;

public class Preferences extends PreferenceActivity {
	
	public static final String TAG = "WordTag::Preferences";
	
	/**
	 * Created when the class loads, so it is bound to the looper of the thread that first loads
	 * this class.
	 */
	public static final Handler handler = new Handler();
	
	Preference.OnPreferenceChangeListener onHapticChange = new Preference.OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference pref, Object value) {
			if((Boolean)value){
				WordTag.eval("FW.hapticEnabled = true;");
			}else{
				WordTag.eval("FW.hapticEnabled = false;");
			}
			return true;
		}
	};

	Preference.OnPreferenceChangeListener onPushChange = new Preference.OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference pref, Object value) {
			// Disabling the checkbox blocks further toggles until the callback enables it again.
			// Returning true saves the new value at once, before registration finishes.
			pref.setEnabled(false);
			Runnable callback = new Runnable(){
				@Override
				public void run() {
					handler.post(new Runnable(){
						@Override
						public void run() {
							Preferences.this.findPreference("push").setEnabled(true);
						}
					});
				}
			};
			if((Boolean)value){
				GCMService.register(callback);
			}else{
				GCMService.unregister(callback);
			}
			return true;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getPreferenceManager().setSharedPreferencesName("WordTag");
		addPreferencesFromResource(R.layout.preferences);

		CheckBoxPreference push = (CheckBoxPreference) findPreference("push");
		push.setOnPreferenceChangeListener(onPushChange);

		CheckBoxPreference haptic = (CheckBoxPreference) findPreference("haptic");
		haptic.setOnPreferenceChangeListener(onHapticChange);
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity. Returning false for every key, back included, leaves them to
		// default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			finish();
		}
		return false;
	}
}
