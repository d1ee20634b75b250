/*
 * Shows a searchable, scrolling list of friends built from a JSON intent extra, in "play" or
 * "select" mode. In play mode, each friend whose opponentId is not "0" gets a Play button that
 * returns that id. In select mode, each row has a checkbox, and a header holds a bulk-select
 * button and a finish button whose label and action follow the current selection; done returns the
 * checked uids as a JSON array. Row i has view id i and matches index i of fbids and opponentIds,
 * and every listener relies on that link. Once the rows exist, a background thread fetches the
 * profile pictures and posts them to the UI thread.
 */
package com.ixsatro.wordtag;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendPicker extends Activity {
	
	public static final String TAG = "WordTag::FriendPicker";
	
	/**
	 * With any value other than "play" or "select", the screen gets the filter and plain
	 * picture-and-name rows with no header, checkboxes or buttons.
	 */
	private String mode;
	/**
	 * Filled only in play mode and indexed like the rows.
	 */
	private String opponentIds[];
	/**
	 * The label the finish button shows while at least one friend is checked.
	 */
	private String finishButtonText;
	private LinearLayout view;
	/**
	 * Friend uids in row order, used for the picture URLs and for the select result.
	 */
	private long fbids[];
	/**
	 * The number of friends; rows carry ids 0 to length-1.
	 */
	private int length;
	
	/**
	 * ARGB name colours: opaque black for playable or checked rows, light grey for unchecked rows.
	 */
	private static int nameEnabledColor = 0xff000000;
	private static int nameDisabledColor = 0xffc0c0c0;
	
	private View.OnClickListener onPlay = new View.OnClickListener(){
		public void onClick(View button){
			Intent result = new Intent();
			// The button's parent is its row, and the row id is its index, so Play on row 2
			// returns opponentIds[2].
			result.putExtra("opponentId", opponentIds[ ( (View) button.getParent() ).getId()] );
			setResult(RESULT_OK, result);
			finish();
		}
	};
	
	private View.OnClickListener onTouchNameOrPic = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A tap on the picture or the name toggles the checkbox in the same row, then
			// recolours the names and rewires the header buttons.
			CheckBox checkbox = (CheckBox) ((LinearLayout) v.getParent()).findViewWithTag("checkbox");
			checkbox.toggle();
			refreshSelectElements();
		}
	};
	private View.OnClickListener onCheck = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			refreshSelectElements();
		}
	};
	
	/**
	 * Reads the network and decodes images off the UI thread and posts only setImageBitmap back to
	 * it. It looks rows up by id, so it must start after every row has been added.
	 */
	private Thread loadPictures = new Thread(){
		private Runnable setPicture(final ImageView imageView, final Bitmap bitmap) {
			return new Runnable(){
    			@Override
    			public void run() {
    				imageView.setImageBitmap(bitmap);
    			}
    		};
		}
		public void run(){
			for(int i=0; i < length; i++){
				try {
					// Each picture is requested at 90x90 to match its ImageView, and the
					// wordtag.graph property can override the host. If one friend's picture fails,
					// the error is printed and the loop moves on, so that row keeps the default
					// icon.
					URL pictureURL = new URL(System.getProperty("wordtag.graph", "http://graph.facebook.com") + "/" + fbids[i] + "/picture?width=90&height=90");
					URLConnection uc = pictureURL.openConnection();
	        		uc.setUseCaches(true);
	        		ImageView imageView = (ImageView) view.findViewById(i).findViewWithTag("picture");
	        		imageView.post(setPicture(imageView, BitmapFactory.decodeStream((InputStream) uc.getContent())));
				} catch(Exception e){
					e.printStackTrace();
				}
			}
		}
	};
	
	private TextWatcher filterFriends = new TextWatcher() {
		public void afterTextChanged(Editable filter) {
			String filterName = filter.toString().toLowerCase();
			
			for(int i=0; i<length; i++){
				LinearLayout row = (LinearLayout) view.findViewById(i);
				
				String friendName = ( (TextView) row.findViewWithTag("name")).getText().toString().toLowerCase();
				
				// The match is a case-insensitive substring test. An empty filter matches every
				// name because indexOf("") is 0, so clearing the box shows all rows again.
				if(friendName.indexOf(filterName) > -1){
					row.setVisibility(View.VISIBLE);
				} else {
					row.setVisibility(View.GONE);
				}
			}
		}
		
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
	};
	
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        Context context = getBaseContext();
        
		Intent intent = getIntent();
		
		view = new LinearLayout(context);
		view.setOrientation(LinearLayout.VERTICAL);
		view.setBackgroundColor(Color.WHITE);
		setContentView(view);
		
		try {
			mode = intent.getStringExtra("mode");
			// A malformed args string or a missing key throws JSONException, which the catch below
			// turns into a cancel.
			JSONObject args = new JSONObject(intent.getStringExtra("args"));
			JSONArray friends = args.getJSONArray("friends");
			
			length = friends.length();
			fbids = new long[length];
			
			boolean startSelected = false;
			
			if(mode.equals("play")){
				
				opponentIds = new String[length];
				
			} else if(mode.equals("select")){
				// Only the exact string "1" starts every checkbox checked.
				startSelected = args.getString("selectAll").equals("1");
				
				LinearLayout header = new LinearLayout(context);
				header.setPadding(0,5,0,0);
				header.setBackgroundColor(getResources().getColor(R.color.com_facebook_blue));
				header.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 75));
				view.addView(header);
				
				Button bulkSelectButton = new Button(context);
				bulkSelectButton.setTextSize(10);
				bulkSelectButton.setTag("bulkSelectButton");
				bulkSelectButton.setLayoutParams(new LinearLayout.LayoutParams(150, LayoutParams.FILL_PARENT));
				
				String showSelectAllButton = args.getString("showSelectAllButton");
				
				// A value of "0" hides the bulk-select button; the title and the finish button
				// still appear.
				if(showSelectAllButton == null || showSelectAllButton.equals("0")){
					bulkSelectButton.setVisibility(View.GONE);
				}
				
				header.addView(bulkSelectButton);
				
				TextView title = new TextView(context);
				title.setPadding(5,2,5,8);
				title.setTextSize(10);
				title.setTag("title");
				title.setText(args.getString("title"));
				title.setTextColor(Color.WHITE);
				title.setGravity(Gravity.CENTER_VERTICAL);
				title.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT, 1f));
				header.addView(title);
				
				finishButtonText = args.getString("finishButton");
				
				Button finishButton = new Button(context);
				finishButton.setTag("finishButton");
				finishButton.setTextSize(10);
				finishButton.setText(finishButtonText);
				finishButton.setLayoutParams(new LinearLayout.LayoutParams(150, LayoutParams.FILL_PARENT));
				header.addView(finishButton);
			}
			
			EditText filter = new EditText(context);
			filter.setTag("filter");
			filter.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			filter.setSingleLine();
			filter.setHint("Search friends...");
			view.addView(filter);
			
			ScrollView listScroll = new ScrollView(context);
			view.addView(listScroll);
			
			LinearLayout list = new LinearLayout(context);
			list.setOrientation(LinearLayout.VERTICAL);
			listScroll.addView(list);
			
			for(int i=0; i < length; i++){
				JSONObject friend = friends.getJSONObject(i);
				long fbid = friend.getLong("uid");
				fbids[i] = fbid;
				
				LinearLayout row = new LinearLayout(context);
				// The row id equals the index into fbids and opponentIds; every findViewById(i)
				// lookup in this class depends on it.
				row.setId(i);
				row.setPadding(5, 5, 10, 0);
				row.setGravity(Gravity.CENTER_VERTICAL);
				list.addView(row);
				
				ImageView picture = new ImageView(context);
				picture.setTag("picture");
				picture.setImageResource(R.drawable.com_facebook_profile_default_icon);
				picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
				picture.setLayoutParams(new LinearLayout.LayoutParams(90, 90));
				if(mode.equals("select")){
					picture.setOnClickListener(onTouchNameOrPic);
				}
				row.addView(picture);
				
				TextView name = new TextView(context);
				name.setTag("name");
				name.setText(friend.getString("name"));
				name.setPadding(10,0,0,0);
				name.setTextSize(18);
				// In select mode names start with the default colour unless preselected, and
				// refreshSelectElements then sets each colour from its checkbox anyway.
				if(mode.equals("play") || startSelected){
					name.setTextColor(nameEnabledColor);
				}
				name.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f));
				if(mode.equals("select")){
					name.setOnClickListener(onTouchNameOrPic);
				}
				row.addView(name);
				
				if(mode.equals("select")){
					CheckBox checkbox = new CheckBox(context);
					checkbox.setTag("checkbox");
					checkbox.setChecked(startSelected);
					checkbox.setOnClickListener(onCheck);
					row.addView(checkbox);
				} else if(mode.equals("play")){
					opponentIds[i] = friend.getString("opponentId");
					// A friend whose opponentId is "0" is still listed but gets no Play button, so
					// that friend can't be returned.
					if(!opponentIds[i].equals("0")){
						Button play = new Button(context);
						play.setWidth(100);
						play.setTag("play");
						play.setText("Play");
						play.setOnClickListener(onPlay);
						row.addView(play);
					}
				}
				
			}
			
			// Starting the loader here, after the loop, ensures every row it looks up by id
			// already exists.
			loadPictures.start();
			filter.addTextChangedListener(filterFriends);
			
			if(mode.equals("select")){
				refreshSelectElements();
			}
			
			view.setFocusable(true);
			view.setFocusableInTouchMode(true);
			
		} catch(JSONException e){
			e.printStackTrace();
			cancel();
		}
	}
	/**
	 * Counts checked rows, greys unchecked names, and rewires both header buttons from that count.
	 * With none checked, finish reads "Cancel" and closes without setting a result, and bulk
	 * select checks every row. With one or more checked, finish calls done and bulk select clears
	 * every row. For example, 0 of 5 checked shows "Select All"; a click checks all five and the
	 * refresh shows "Select None". Call this only in select mode, because it needs each row's
	 * checkbox and the header buttons.
	 */
	private void refreshSelectElements(){
		Button bulkSelectButton = (Button) view.findViewWithTag("bulkSelectButton");
		Button finishButton = (Button) view.findViewWithTag("finishButton");
		int selected = 0;
		for(int i = 0; i < length; i++){
			LinearLayout row = (LinearLayout) view.findViewById(i);
			
			TextView name = (TextView) row.findViewWithTag("name");
			CheckBox checkbox = (CheckBox) row.findViewWithTag("checkbox");
			
			if(checkbox.isChecked()){
				name.setTextColor(nameEnabledColor);
				selected++;
			} else {
				name.setTextColor(nameDisabledColor);
			}
		}
		
		if(selected > 0){
			bulkSelectButton.setText("Select None");
			finishButton.setText(finishButtonText);
			finishButton.setOnClickListener(new View.OnClickListener(){
				public void onClick(View view){
					FriendPicker.this.done();
				}
			});
		} else {
			bulkSelectButton.setText("Select All");
			finishButton.setText("Cancel");
			finishButton.setOnClickListener(new View.OnClickListener(){
				public void onClick(View view){
					FriendPicker.this.finish();
				}
			});
		}
		
		// This is captured for this refresh only; the listeners are replaced on every call so they
		// match the new count.
		final boolean nextClickCheckBoxState = selected == 0;
		
		bulkSelectButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				for(int i = 0; i < length; i++){
					LinearLayout row = (LinearLayout) view.findViewById(i);
					((CheckBox) row.findViewWithTag("checkbox")).setChecked(nextClickCheckBoxState);
				}
				refreshSelectElements();
			}
		});
	}
	/**
	 * Puts the uids of checked rows, in row order and including rows hidden by the filter, into a
	 * JSON array string under "selected".
	 */
	private void done(){
		JSONArray selected = new JSONArray();
		for(int i = 0; i < length; i++){
			LinearLayout row = (LinearLayout) view.findViewById(i);
			if(((CheckBox) row.findViewWithTag("checkbox")).isChecked()){
				selected.put(fbids[i]);
			}
		}
		Intent result = new Intent();
		result.putExtra("selected", selected.toString() );
		setResult(RESULT_OK, result);
		finish();
	}
	private void cancel(){
		setResult(RESULT_CANCELED);
		finish();
	}
	/**
	 * Back always ends the picker with RESULT_CANCELED, in either mode.
	 */
	public void onBackPressed (){
		cancel();
	}
}
