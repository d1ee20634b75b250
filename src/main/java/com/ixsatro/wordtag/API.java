/*
 * Sends GET requests to the game's web API and keeps track of the device's push registration id.
 * Every request goes through call, which adds a derived action key, the device uuid and the user
 * id from WordTag to the query. call reports only whether the request could be sent, not what the
 * server answered. registerDevice and unregisterDevice build the same device query with the push
 * flags on or off, and they change GCMService.REG_ID only when call succeeds.
 */
package com.ixsatro.wordtag;

import android.util.Log;

import com.ixsatro.wordtag.google.GCMService;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.security.MessageDigest;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public final class API {
	
	public static final String TAG = "WordTag::API";
	
	private final static String actionKeyString = "ACTION_KEY_PLACEHOLDER";
	
	private static boolean call(String query){
		
		// The wordtag.api system property overrides the base URL; without it, WordTag.devmode
		// picks the dev or the production host.
		String URL = System.getProperty("wordtag.api", (WordTag.devmode ? "http://dev-api-wt" : "https://api-wt") + ".host.example") + "/index.php/v1/api/";
		
		try {
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet();
			
			// The query must already hold its '?' and first parameter, because every added
			// parameter starts with '&'. The action key is the lowercase MD5 hex of user_id
			// followed by the fixed key string.
			query = URL + query + "&action_key=" + getMD5(WordTag.user_id + actionKeyString) + "&uuid=" + URLEncoder.encode(WordTag.uuid) + "&user_id=" + URLEncoder.encode(WordTag.user_id);
			
			Log.v(TAG, query);
			
			request.setURI(new URI(query));
			// The response is neither read nor checked, so any HTTP status counts as success; only
			// an exception such as a bad URI or a network failure makes call return false.
			client.execute(request);
		} catch(Exception e){
			Log.e(TAG, "API call failed: " + query);
			e.printStackTrace();
			return false;
		}
		return true;
		
	}
	
	public static void registerDevice(String id){
		Log.v(TAG, "Saving push token: " + id);
		
		if(!call("register_device_to_user?device_model=" + (WordTag.kindle ? "Kindle" : "Android") + "&device_token=" + URLEncoder.encode(id) + "&device_version=" + URLEncoder.encode(android.os.Build.VERSION.RELEASE) + "&device_hardware=" + URLEncoder.encode(android.os.Build.MODEL) + "&device_bundle=" + URLEncoder.encode(WordTag.bundle) + "&push_badge=enabled&push_alert=enabled&push_sound=enabled")) return;
		
		// The token is stored only after the request was sent; if call fails, REG_ID keeps its
		// earlier value.
		GCMService.REG_ID = id;
	}
	
	public static void unregisterDevice(){
		String id = GCMService.REG_ID;
		
		Log.v(TAG, "Forgetting push token: " + id);
		// Unregistering hits the same register endpoint with all three push flags set to disabled,
		// and REG_ID changes only if the call succeeds.
		if(!call("register_device_to_user?device_model=" + (WordTag.kindle ? "Kindle" : "Android") + "&device_token=" + URLEncoder.encode(id) + "&device_version=" + URLEncoder.encode(android.os.Build.VERSION.RELEASE) + "&device_hardware=" + URLEncoder.encode(android.os.Build.MODEL) + "&device_bundle=" + URLEncoder.encode(WordTag.bundle) + "&push_badge=disabled&push_alert=disabled&push_sound=disabled")) return;
		
		GCMService.REG_ID = "none";
	}
	
	/**
	 * Returns the 32-character lowercase hex MD5 of the UTF-8 bytes of input, or the literal
	 * "error" if encoding or digest lookup fails.
	 */
	public static String getMD5(String input)
	{
		final String error = "error";
		
		byte[] bytes = null;
		try {
			bytes = input.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return error;
		}
		
		char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
		
		try {
	        MessageDigest mds = MessageDigest.getInstance("MD5");
	        mds.update(bytes);
	        byte[] md = mds.digest();
	        int j = md.length;
	        char[] str = new char[j * 2];
	        int k = 0;
	        for (int i = 0; i < j; i++) {
	            byte b = md[i];
	            // Masking after the shift removes sign-extended bits: byte 0xf0 promotes to
	            // 0xfffffff0, shifts to 0x0fffffff and masks to 15, which writes 'f' and then '0'.
	            str[k++] = hexDigits[b >>> 4 & 0xf];
	            str[k++] = hexDigits[b & 0xf];
	        }
	        return new String(str);
	    } catch (Exception e) {
	        // falls through to the error result
	    }
	    return error;
	}

}
