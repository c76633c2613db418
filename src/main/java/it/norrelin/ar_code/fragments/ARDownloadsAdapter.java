/*
 * Feeds a list view with one row per downloaded campaign in a JSON array. Each bound row shows the
 * campaign title, gets a background that depends on its position and has its tagged text
 * localized. Its delete button is wired to the owning fragment's deleteCampaign. Tapping a row
 * turns its minus icon a quarter turn and reveals the delete button. Tapping again turns the icon
 * back and hides the button, because two shared listeners swap places on the row when each
 * animation ends. setData swaps in a fresh array and redraws the list.
 */
package it.norrelin.ar_code.fragments;

import android.app.Application;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;

import it.norrelin.ar_code.ARCodeApplication;

import org.json.JSONArray;
import org.json.JSONObject;

public class ARDownloadsAdapter extends BaseAdapter {

	/**
	 * May be null, in which case the list is empty and getItem and getView return null.
	 */
	private JSONArray data = null;
	private ARDownloadsFragment dad = null;
	private ARCodeApplication app;
	/**
	 * Resource IDs are found by name, and a name missing from the package yields 0.
	 */
	private int R_id_element_delete_confirm;
	private int R_id_element_minus;
	private int R_layout_settings_downloads_element;
	private int R_id_element_text;
	private int R_drawable_downloaded_item_bg_first;
	private int R_drawable_downloaded_item_bg_last;
	private int R_drawable_downloaded_item_bg_alone;

	public ARDownloadsAdapter(ARCodeApplication app, JSONArray data, ARDownloadsFragment dad) {
		
		this.app = app;
		this.data = data;
		this.dad = dad;
		R_id_element_delete_confirm = this.app.getResources().getIdentifier("element_delete_confirm", "id", this.app.getPackageName());
		R_id_element_minus = this.app.getResources().getIdentifier("element_minus", "id", this.app.getPackageName());
		R_layout_settings_downloads_element = this.app.getResources().getIdentifier("settings_downloads_element", "layout", this.app.getPackageName());
		R_id_element_text = this.app.getResources().getIdentifier("element_text", "id", this.app.getPackageName());
		R_drawable_downloaded_item_bg_first = this.app.getResources().getIdentifier("downloaded_item_bg_first", "drawable", this.app.getPackageName());
		R_drawable_downloaded_item_bg_last = this.app.getResources().getIdentifier("downloaded_item_bg_last", "drawable", this.app.getPackageName());
		R_drawable_downloaded_item_bg_alone = this.app.getResources().getIdentifier("downloaded_item_bg_alone", "drawable", this.app.getPackageName());
	}

	@Override
	public int getCount() {
		return (data == null || data.length() == 0 ? 0 : data.length());
	}

	@Override
	public Object getItem(int position) {
		// Positions past the end and entries that are not objects give null.
		return (data == null || position >= data.length() ? null : data.optJSONObject(position));
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// getCampaignView assumes a valid position, so the range check is done here.
		return (data == null ||	position >= data.length() ? null : getCampaignView(position, convertView, parent));
	}
	
	public View getCampaignView(int position, View convertView, ViewGroup parent) {

		JSONObject 		campaign = data.optJSONObject(position);
		RelativeLayout	v;
		
		// Only a RelativeLayout is reused, since the row is cast to one. Anything else is inflated
		// fresh.
		if( convertView == null || !(convertView instanceof RelativeLayout)) {
			LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Application.LAYOUT_INFLATER_SERVICE);
			v = (RelativeLayout)inflater.inflate(R_layout_settings_downloads_element, parent, false);
		} else {
			v = (RelativeLayout)convertView;
		}

		AQuery aq = new AQuery(v);
		
		TextView tv = (TextView)v.findViewById(R_id_element_text);
		
		String label = campaign.optString("title");
		aq.id(tv).text(label);
		
		// Every bound row, recycled ones included, starts with the first-tap listener, the minus
		// icon unturned and the delete button hidden.
		v.findViewById(R_id_element_minus).clearAnimation();
		v.setOnClickListener(firstMinusClick);
		v.findViewById(R_id_element_delete_confirm).setVisibility(View.GONE);

		// A first row of several gets the top background, a last row of several the bottom one,
		// and a single row the standalone one. Middle rows have none.
		if( position == 0 && position < (data.length() - 1) ) {
			v.setBackgroundResource(R_drawable_downloaded_item_bg_first);
		} else if(  position != 0 && position == (data.length() - 1) ) {
			v.setBackgroundResource(R_drawable_downloaded_item_bg_last);
		} else if(  position == 0 && position == (data.length() - 1) ) {
			v.setBackgroundResource(R_drawable_downloaded_item_bg_alone);
		} else {
			v.setBackgroundResource(0);
		}
		
		// Only views tagged "text:" are rewritten, so the title keeps the campaign text unless its
		// view carries such a tag.
		app.getTextManager().localizeView(v);

		// A new listener on each bind captures this row's campaign, so a recycled row deletes the
		// campaign it now shows.
		v.findViewById(R_id_element_delete_confirm).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dad.deleteCampaign(campaign);
			}
		});
		
		return v;
	}

	/**
	 * One instance serves every row, and it acts on whichever row was tapped through its View
	 * argument.
	 */
	private final OnClickListener firstMinusClick = new OnClickListener() {
	
		@Override
		public void onClick(final View v) {
			
			// Turns 0 to 90 degrees about the icon's centre over 300 ms. fillAfter keeps the icon
			// turned once the animation stops.
			RotateAnimation ra = new RotateAnimation(0.0f, 90.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			ra.setDuration(300);
			ra.setFillAfter(true);
		    ra.setInterpolator(new AccelerateDecelerateInterpolator());
		    ra.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {}
							
				@Override
				public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// The row's listener changes only when the animation ends, so a tap during the
					// turn starts the same quarter turn again from 0.
					v.setOnClickListener(secondMinusClick);
					v.findViewById(R_id_element_delete_confirm).setVisibility(View.VISIBLE);
				}
			});
		    
			View minus = v.findViewById(R_id_element_minus);
			minus.startAnimation(ra);
		}
	};
	
	private final OnClickListener secondMinusClick = new OnClickListener() {
		
		@Override
		public void onClick(final View v) {
			
			// The reverse turn runs from 90 back to 0. Afterwards the row's listener is
			// firstMinusClick again and the delete button is gone.
			RotateAnimation ra = new RotateAnimation(90.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			ra.setDuration(300);
			ra.setFillAfter(true);
		    ra.setInterpolator(new AccelerateDecelerateInterpolator());
		    ra.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {}
							
				@Override
				public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					v.setOnClickListener(firstMinusClick);
					v.findViewById(R_id_element_delete_confirm).setVisibility(View.GONE);
				}
			});
		    
			View minus = v.findViewById(R_id_element_minus);
			minus.startAnimation(ra);
		}
	};

	public void setData(JSONArray data) {
		this.data = data;
		// Notifying makes the list call getCount and getView again with the new array.
		notifyDataSetChanged();
	}
}
