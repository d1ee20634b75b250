/*
 * Hosts a Cordova web app loaded from bundled assets in a full-screen activity, and connects
 * native services to its JavaScript. onCreate stores the running activity and the app and device
 * identity in static fields, passes some of them to the page as JavaScript globals, and sets up
 * Amazon or Google billing based on the device manufacturer. requestPurchase later uses the same
 * store, so it depends on onCreate having run. The static helpers eval, alert, toast and push post
 * their work to one shared handler. eval and toast do nothing if no activity instance exists when
 * their work runs. An inner plugin builds an ad banner on first use and places it just above the
 * navigation bar.
 */
package com.ixsatro.wordtag;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.amazon.device.messaging.ADM;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.ixsatro.wordtag.amazon.PurchaseObserver;
import com.ixsatro.wordtag.google.billing.BillingService;
import com.ixsatro.wordtag.google.billing.Consts;
import com.ixsatro.wordtag.google.billing.ResponseHandler;
import com.revmob.RevMob;
import com.revmob.RevMobTestingMode;
import com.revmob.ads.banner.RevMobBanner;

import java.net.URLEncoder;

import org.apache.cordova.DroidGap;
import org.apache.cordova.api.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

public class WordTag extends DroidGap {

	// debug
	public static final String TAG = "WordTag";

	/* switches */
	public static boolean	devmode	= false;
	/**
	 * Set in onCreate from the device manufacturer. It chooses the Amazon purchase path over
	 * Google's and is given to the page as a global.
	 */
	public static boolean	kindle	= false;

	// state
	public static boolean	focused	= true;
	
	// main
	public static WordTag	instance;
	/**
	 * Holds the package versionName, or "unknown" if the lookup fails. It is passed to the page as
	 * the global build.
	 */
	public static String version;

	// back button and purchases
	private long				backButtonTime;
	/**
	 * Only one of the two observers is created, depending on kindle. The other one stays null.
	 */
	private PurchaseObserver	amazonPurchaseObserver;
	private PlayPurchaseObserver playPurchaseObserver;
	/**
	 * Created only on the non-kindle path, together with playPurchaseObserver.
	 */
	private BillingService		billingService;

	
	// main handler for posting events back to UI
	public static final Handler handler = new Handler();
	
	// preferences
	public static SharedPreferences	prefs;

	// identity
	public static ADM adm;
	/**
	 * The app name from resources, used as the title of push notifications.
	 */
	public static String name;
	public static String uuid;
	/**
	 * While this is empty, onCreateOptionsMenu shows no menu.
	 */
	public static String user_id = "";
	public static String bundle;

	/**
	 * @param savedInstanceState
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
    @Override
    public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		super.getWindow().requestFeature( WindowManager.LayoutParams.FLAG_FULLSCREEN );
		// setFlags replaces only the bits in the mask. So this call turns fullscreen on and clears
		// FLAG_FORCE_NOT_FULLSCREEN in one step.
		super.getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN );
		super.setIntegerProperty( "splashscreen", R.drawable.splash );
		super.setIntegerProperty( "loadUrlTimeoutValue", 60000 );
		
		name = getResources().getString( R.string.app_name );

		// The static helpers below read instance when their posted work runs. Until this
		// assignment, eval and toast drop their work.
		instance = this;
		
		// get device identity
		uuid = Settings.Secure.getString( getContentResolver(), Settings.Secure.ANDROID_ID );
		bundle = getResources().getString( R.string.bundle );
		kindle = Build.MANUFACTURER.equals( "Amazon" );

		// get package info
		try { version = getPackageManager().getPackageInfo( getPackageName(), 0 ).versionName; } catch( PackageManager.NameNotFoundException e ) { version = "unknown"; }
		
		// preferences
		prefs = getApplicationContext().getSharedPreferences( "WordTag", 0 );

		// boot up
		super.loadUrl( "file:///android_asset/www/index.html", 60000 );

		appView.getSettings().setRenderPriority( WebSettings.RenderPriority.HIGH );
		appView.getSettings().setPluginState( WebSettings.PluginState.ON_DEMAND );

		// export meta data to javascript
		super.loadUrl( "javascript:var deviceBundle = '" + bundle + "';" );
		// The release and version strings are URL-encoded so that quotes or spaces in them cannot
		// break out of the single-quoted JavaScript literal.
		super.loadUrl( "javascript:var osVersion = '" + URLEncoder.encode( Build.VERSION.RELEASE ) + "';" );
		super.loadUrl( "javascript:var build = '" + URLEncoder.encode( version ) + "';" );
		
		// The kindle global is defined only when true. Page code must test whether it exists
		// rather than compare it with false.
		if( kindle ) {
			super.loadUrl( "javascript:var kindle = true;" );
		}
		
		// handle content overflow
		appView.getSettings().setUseWideViewPort( true );
		// The wide viewport plus overview mode lets the page's own width setting scale to fit the
		// screen.
		appView.getSettings().setLoadWithOverviewMode( true );
		appView.setHorizontalScrollBarEnabled( false );
		appView.setHorizontalScrollbarOverlay( false );
		appView.setVerticalScrollBarEnabled( false );
		appView.setVerticalScrollbarOverlay( false );
		
		// purchases
		if( kindle ) {
			amazonPurchaseObserver = new PurchaseObserver( this );
			PurchasingManager.registerObserver( amazonPurchaseObserver );
		}
		else {
			playPurchaseObserver = new PlayPurchaseObserver( handler );			
			billingService = new BillingService();
			billingService.setContext( this );
			// Registers the observer with ResponseHandler so Google billing responses reach the
			// onPurchaseStateChange and onRequestPurchaseResponse overrides below.
			ResponseHandler.register( playPurchaseObserver );
		}
		
		// revmob
		revMob = new RevMobPlugin();
		
    }

    // Options menu
    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
    	// Returning false tells Android not to show the menu, so the menu stays hidden until
    	// user_id is set.
    	if( user_id == "" ) { return false; }
        getMenuInflater().inflate( R.menu.activity_main, menu );
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
    	int id = item.getItemId();
    	if( id == R.id.menu_preferences ) {
    		Intent preferences = new Intent( this.getBaseContext(), Preferences.class );
    		startActivity( preferences );
    	}
		return activityResultKeepRunning;
    }
    
    // Lifecycle hooks
    @Override
    public void onPause() { focused = false; super.onPause(); }
    
    /**
     * focused tracks foreground state: true on start and resume, false on pause, stop and destroy.
     * push reads it to choose between delivering to the page and posting a system notification.
     */
    @Override
    public void onResume() { focused = true; super.onResume(); }

    @Override
    public void onStart() { focused = true; super.onStart(); }

    @Override
    public void onStop() { focused = false; super.onStop(); }

    @Override
    public void onDestroy() { focused = false; super.onDestroy(); }

    // Back button handler: a second press within 3 seconds exits
    @Override
	public void onBackPressed() {
		final long backButtonLast = backButtonTime;
		final long backButtonNow = System.currentTimeMillis();
		// The time is stored before the check, so every press starts a new three-second window.
		backButtonTime = backButtonNow;
		// backButtonTime starts at 0, so the first press always shows the toast. Example: presses
		// at 10000 then 12500 ms give 10000 > 9500, so the activity finishes. A second press at
		// 14000 instead gives 10000 > 11000, which is false, so the toast shows again.
		if( backButtonLast > 0L && backButtonLast > backButtonNow - 3000 ) {
			finish();
		}
		else {
			CharSequence text = "Press back again to exit WordTag.";
			int duration = Toast.LENGTH_SHORT;
			Toast toast = Toast.makeText(this, text, duration);
			toast.show();
		}
	}

    // Javascript event dispatcher
    public static void eval( final String js ) {
		// Posting lets callers on any thread send script. The instance is checked when the work
		// runs, not when it is posted.
		handler.post( new Runnable() {
			@Override
			public void run() {
		        Log.v( TAG, "javascript:" + js );
				if( WordTag.instance == null ) { return; }
				WordTag.instance.sendJavascript( js );
			}
		});
    }
    
	// Native alert replacement
    public static void alert( final String message) { alert( message, null, "Hi there." ); }
	public static void alert( final String message, final String callback, final String title ) {
		// JSONObject.quote produces a quoted, escaped literal. callback is inserted as a raw
		// expression, or "null" if there is none. Example: alert("Hi") becomes
		// navigator.notification.alert("Hi",null,"Hi there.");
		String js = "navigator.notification.alert("+JSONObject.quote( message )+","+(callback == null ? "null" : callback)+","+JSONObject.quote( title )+");";
		eval( js );
	}
    
    // In-App Purchases bridge
    public void requestPurchase( JSONObject options, CallbackContext callbackContext ) {
    	
    	// retrieve parameters client passed through
    	String sku = null;
    	// If the sku is missing, the error goes to the page and no purchase is started.
    	try { sku = options.getString( "sku" ); }
    	catch( JSONException e ) {
    		e.printStackTrace();
    		callbackContext.error( e.getMessage() );
    		return;
    	}
    	
    	// send to either Amazon or Google purchase observer
    	if( kindle ) {
    		// Stores the callback so the observer can answer later. A new request replaces any
    		// earlier callback.
    		amazonPurchaseObserver.callback = callbackContext;
        	PurchasingManager.initiatePurchaseRequest( sku );
    	}
    	else {
    		// In devmode the real SKU is kept and the fixed test SKU is sent instead.
    		// onPurchaseStateChange swaps the real SKU back in, so the page never sees the test
    		// SKU.
    		if( devmode ) {
    			playPurchaseObserver.realSku = sku;
    			sku = playPurchaseObserver.fakeSku;
    		}
    		playPurchaseObserver.callback = callbackContext;
    		boolean supported = billingService.requestPurchase( sku, "inapp", null );
    		// When billing rejects the request at once, the page gets "unavailable" immediately.
    		if( !supported ) {
    			callbackContext.error( "unavailable" );
    		}
    	}

    }
    
    /* notifications */
    public static void toast( final String content ) {
    	toast( content, Toast.LENGTH_LONG );
    }
    
    public static void toast( final String content, final int duration ) {
    	handler.post( new Runnable() {
    		@Override
            public void run() {
    			// The instance is read when the work runs, so a toast posted after the activity is
    			// cleared is dropped.
    			Context context = WordTag.instance; 
    			if( context == null ) { return; }
    			Toast toast = Toast.makeText( context, content, duration );
    			toast.show();
            }
    	});
    }
    
    public static void push( final String message ) {

    	// While focused, the message goes to the page's FW.eatPush as a quoted string literal.
    	// Otherwise a system notification is posted.
    	if( focused ) {
    		String js = "FW.eatPush("+JSONObject.quote( message )+");";
    		eval( js );
    	}
    	else {
        	handler.post( new Runnable() {
        		@Override
                public void run() {
        			try {
            			Context context = WordTag.instance;
            			String title = WordTag.name;
            			Intent i = new Intent( WordTag.instance, WordTag.class );
            			i.setAction( Intent.ACTION_MAIN );
            			i.addCategory( Intent.CATEGORY_LAUNCHER );
            			// The MAIN/LAUNCHER intent reopens this activity. FLAG_UPDATE_CURRENT with
            			// request code 0 reuses a single pending intent for every push.
            			PendingIntent intent = PendingIntent.getActivity( context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT );
            			NotificationCompat.Builder builder = new NotificationCompat.Builder( context );
            			builder.setContentIntent( intent );
            			builder.setSmallIcon( R.drawable.ic_notif );
            			// Auto-cancel removes the notification once the user taps it.
            			builder.setAutoCancel( true );
            			builder.setDefaults( Notification.DEFAULT_ALL );
            			builder.setContentTitle( title );
            			builder.setTicker( message );
            			builder.setContentText( message );
            			Notification note = builder.build();
            			NotificationManager man = (NotificationManager)WordTag.instance.getSystemService( Context.NOTIFICATION_SERVICE );
            			// The fixed id 1 makes each new push replace the previous notification
            			// instead of adding another one.
            			man.notify( 1, note );
        			}
        			catch( Exception e ) {
        				// Any failure while building the notification, such as a null instance, is
        				// only logged.
        				e.printStackTrace();
        			}
                }
        	});
    	}
    	
    }

    // RevMob plugin
    public static RevMobPlugin revMob;
    
	/**
	 * An inner class tied to the WordTag instance. init must succeed before showBanner, which
	 * otherwise returns without doing anything.
	 */
	public class RevMobPlugin {
		
		public static final String TAG = "WordTag::RevMob";
		
		public RevMob revMob;
		public int navHeight;
		public int bannerHeight;
		public LinearLayout banner;
		public String id;
		
		public void init( JSONObject args, CallbackContext callbackContext ) {
			try {
				id = args.getString( "id" );
				navHeight = args.getInt( "navHeight" );
				// bannerHeight falls back to navHeight when the caller omits it.
				bannerHeight = args.optInt( "bannerHeight", navHeight);
				revMob = RevMob.start( WordTag.instance, id );
				if( devmode ) {
					revMob.setTestingMode( RevMobTestingMode.WITH_ADS );
				}
				callbackContext.success();
			} catch (Exception e) {
				e.printStackTrace();
				Log.v( TAG, e.getMessage() );
				callbackContext.error( e.getMessage() );
			}
		}

		public void showBanner() {
			// The banner is built once. Later calls only change its visibility.
			if( banner == null ) {
				if( revMob == null ) { return; }
				banner = new LinearLayout( instance.getContext() );
				// The banner is created hidden and becomes visible at the end of this method.
				banner.setVisibility( LinearLayout.GONE );
				RevMobBanner revMobBanner = revMob.createBanner(instance);
				banner.addView(revMobBanner);
				DisplayMetrics metrics = WordTag.this.getResources().getDisplayMetrics();
				// Heights arrive in density-independent units and are scaled to pixels. Example:
				// with scaledDensity 2, heights 50 and 50, and heightPixels 1280, n=100, b=100 and
				// yOffset=1080.
				int n = (int) (navHeight * metrics.scaledDensity);
				int b = (int) (bannerHeight * metrics.scaledDensity);
				// place the banner directly above the navigation bar
				int yOffset = metrics.heightPixels - n - b;
				// Full width, b pixels tall, at x 0 and y yOffset, added directly to the web view.
				AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams( AbsoluteLayout.LayoutParams.FILL_PARENT, b, 0, yOffset );
				Log.v( TAG, "banner created at yOffset "+yOffset );
				instance.appView.addView( banner, params );
			}
			banner.setVisibility( LinearLayout.VISIBLE );
		}
		
		public void hideBanner() {
			// Calling this before any banner exists does nothing.
			if( banner != null ) {
				banner.setVisibility( LinearLayout.GONE );
			}
		}
		
	}
	
	// Android purchase observer
    private class PlayPurchaseObserver extends com.ixsatro.wordtag.google.billing.PurchaseObserver {
    	public String		realSku	= "";
    	/**
    	 * The SKU sent to Google billing in devmode in place of realSku.
    	 */
    	public String		fakeSku	= "android.test.purchased";
    	public CallbackContext	callback;
    	public PlayPurchaseObserver( Handler handler ) { super( WordTag.this, handler ); }
		@Override public void onBillingSupported( boolean supported, String type ) {}
		@Override public void onPurchaseStateChange( Consts.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload ) {
			// Without a pending request there is no one to answer, so the state change is ignored.
			if( callback == null ) { return; }
			if( purchaseState == Consts.PurchaseState.PURCHASED ) {
				if( devmode ) { itemId = realSku; }
				JSONObject response = new JSONObject();
				try {
					response.put( "store", "google" );
					response.put( "sku", itemId );
					// The purchase time is sent as the receipt. If building the JSON fails, a
					// partial response is still sent.
					response.put( "receipt", purchaseTime );
				} catch( Exception e ) {}
				callback.success( response );
				// Clearing the callback means each request is answered once. Later changes are
				// ignored until requestPurchase stores a new callback.
				callback = null;
			}
			else {
				// Any state other than PURCHASED is reported to the page as an error carrying the
				// state's name.
				callback.error( purchaseState.toString() );
				callback = null;
			}
		}
		@Override public void onRequestPurchaseResponse( BillingService.RequestPurchase request, Consts.ResponseCode responseCode ) {
			// A RESULT_OK response is ignored here, because the result arrives later through
			// onPurchaseStateChange. Any other code ends the request with an error.
			if( responseCode != Consts.ResponseCode.RESULT_OK && callback != null ) {
				callback.error( responseCode.toString() );
				callback = null;
			}
		}
		@Override public void onRestoreTransactionsResponse( BillingService.RestoreTransactions request, Consts.ResponseCode responseCode ) {}
    }
 
}
