/*
 * Shows one pager page per campaign object in a JSON array, with a title, an author, a marker
 * image and one action button. The constructor resolves the layout and view IDs by name once.
 * Whichever page the pager marks as primary becomes currentCampaign. The button handlers act on
 * that campaign, not on the page they were bound on. Update goes through a dialog that leads to
 * either download or launch.
 */
package it.norrelin.ar_code.fragments;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;

import it.norrelin.ar_code.ARCodeApplication;
import it.norrelin.ar_code.arplugin.TextManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class ARDisambiguationAdapter extends PagerAdapter {

	JSONArray		campaigns = null;
	JSONObject		currentCampaign = null;
	ARCodeApplication	app;
	/**
	 * Resource IDs are found by name through getIdentifier, and a name missing from the package
	 * yields 0.
	 */
	private int _R_layout_overlay_subview_disambiguation_page;
	private int _R_id_amb_camp_title;
	private int _R_id_amb_camp_author;
	private int _R_id_amb_camp_marker;
	private int _R_id_amb_camp_button;

	private AlertDialog		myAlertDialog;

	public ARDisambiguationAdapter(JSONArray campaigns, ARCodeApplication app) {

		this.app = app;
		this.campaigns = campaigns;
		_R_layout_overlay_subview_disambiguation_page = this.app.getResources().getIdentifier("overlay_subview_disambiguation_page", "layout", 
				this.app.getPackageName());
		_R_id_amb_camp_title = this.app.getResources().getIdentifier("amb_camp_title", "id", this.app.getPackageName());
		_R_id_amb_camp_author = this.app.getResources().getIdentifier("amb_camp_author", "id", this.app.getPackageName());
		_R_id_amb_camp_marker = this.app.getResources().getIdentifier("amb_camp_marker", "id", this.app.getPackageName());
		_R_id_amb_camp_button = this.app.getResources().getIdentifier("amb_camp_button", "id", this.app.getPackageName());
		System.out.println("DADA " + campaigns);
	}

	@Override
	public int getCount() {
		return (campaigns == null ? 0 : campaigns.length());
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page View itself as the key object, so identity is the whole
		// test.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {

		// An entry that is not a JSON object produces no page and a null key.
		JSONObject campaign = campaigns.optJSONObject(position);
		View v = null;
		
		if (campaign != null) {
			LayoutInflater inflater = (LayoutInflater) container.getContext().getSystemService(Application.LAYOUT_INFLATER_SERVICE);

			v = inflater.inflate(_R_layout_overlay_subview_disambiguation_page, container, false);

			String			title;
			String			author;
			String			marker;
			boolean			downloaded;
			boolean			toUpdate;
			TextManager		tm = app.getTextManager();	

			// optString returns an empty string rather than null for a missing field, so the null
			// checks below pass for missing fields too.
			title = campaign.optString("title");
			author = campaign.optString("author");
			marker = campaign.optString("marker");

			downloaded = campaign.optBoolean("downloaded");
			toUpdate = campaign.optBoolean("toUpdate");

			TextView titleTv = (TextView)v.findViewById(_R_id_amb_camp_title);
			TextView authorTv = (TextView)v.findViewById(_R_id_amb_camp_author);
			ImageView markerIv = (ImageView)v.findViewById(_R_id_amb_camp_marker);
			View button = v.findViewById(_R_id_amb_camp_button);

			AQuery aq = new AQuery(v);
			
			if (marker != null) {
				// The marker URL is loaded asynchronously, with file and memory caching and a
				// fade-in.
				ImageOptions opts = new ImageOptions();
				opts.fileCache = true;
				opts.memCache = true;
				opts.animation = AQuery.FADE_IN;
				aq.id(markerIv).image(marker, opts);
			}

			if (title != null) {
				aq.id(titleTv).text(title);
			}

			if (author != null) {
				aq.id(authorTv).text(author);
			}

			// downloaded plus toUpdate gives the update button, downloaded alone gives launch, and
			// anything else gives download. A missing flag counts as false.
			if (downloaded) {
				if (toUpdate) {
					aq.id(button).text(tm.localizedMessage("button.update"));

					// AQuery invokes the handler method by name, so these strings must match the
					// public methods below, including their View parameter.
					aq.id(button).clicked(this, "clickedUpdate");
				}
				else {
					aq.id(button).text(tm.localizedMessage("button.launch"));

					aq.id(button).clicked(this, "clickedLaunch");
				}
			}
			else {
				aq.id(button).text(tm.localizedMessage("button.download"));

				aq.id(button).clicked(this, "clickedDownload");
			}

			container.addView(v);
		}

		return v;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		// The pager calls this as the visible page changes. The click handlers read this field,
		// not the page they were bound on.
		currentCampaign = campaigns.optJSONObject(position);
	}


	public void clickedUpdate(View v) {
		// A dialog already on screen blocks a second one. A dialog closed by cancelling is no
		// longer showing, so the next tap builds a fresh one.
		if (myAlertDialog == null || myAlertDialog.isShowing() == false) {
			TextManager		tm = app.getTextManager();	
			AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
			
			builder.setTitle(tm.localizedMessage("form.generic.error.title"));
			// A campaign titled Tour yields the quoted title "Tour", a space, then the localized
			// warning text.
			builder.setMessage(String.format("\"%s\" %s", currentCampaign.optString("title"), tm.localizedMessage("warning.new_version.text")));
			
			builder.setPositiveButton(tm.localizedMessage("button.update"), new DialogInterface.OnClickListener() {
			       @Override
			       public void onClick(DialogInterface dialog, int which) {
			    	   clickedDownload(null);
			           dialog.dismiss();
			           myAlertDialog = null;
			       }
			});
			
			builder.setNegativeButton(tm.localizedMessage("cancel.button"), new DialogInterface.OnClickListener() {
			       @Override
			       public void onClick(DialogInterface dialog, int which) {
					   // Declining the update still launches the campaign, through the same path
					   // as the launch button.
					   clickedLaunch(null);
			           dialog.dismiss();
			           myAlertDialog = null;
			       }
			});
			
			builder.setCancelable(true);
			myAlertDialog = builder.create();
			myAlertDialog.show();
		}
	}
	
	public void clickedLaunch(View v) {
		// The actions and the "catchoom" results are pushed before launchCampaign is called with
		// the campaign id.
		app.getARI().setActionsFromCampaign(currentCampaign);
		app.getAR().actualizeResults(currentCampaign.optJSONArray("catchoom"));
		app.getARI().launchCampaign(currentCampaign.optString("campaignId"));
	}

	public void clickedDownload(View v) {
		// Passes the id, the "campaign" field and the whole object, then refreshes results from
		// the same "catchoom" array that clickedLaunch uses.
		app.getARI().downloadCampaign(currentCampaign.optString("campaignId"), 	currentCampaign.optString("campaign"), currentCampaign);
		app.getAR().actualizeResults(currentCampaign.optJSONArray("catchoom"));
	}
	
	
}
