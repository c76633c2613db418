/*
 * Screen that lists downloaded campaigns fetched through app.getARI(). The list is requested in
 * onCreate and placed into an ARDownloadsAdapter once both the data and the ListView exist. Bar
 * heights must arrive through setBarSizes before the view is built. A row's delete button calls
 * deleteCampaign, which removes the campaign or group and then refetches the list into the
 * existing adapter. Sharing is switched off.
 */
package it.norrelin.ar_code.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import it.norrelin.ar_code.ARCodeApplication;
import it.norrelin.ar_code.ARSharingSubject;
import it.norrelin.ar_code.arplugin.DialogueRunnable;
import it.norrelin.ar_code.arplugin.TextProcessor;

import org.json.JSONArray;
import org.json.JSONObject;

public class ARDownloadsFragment extends Fragment implements AdapterView.OnItemClickListener, ARSharingSubject {

	private ARCodeApplication app;
	private static final int DELETE_CAMPAIGN = 0;

	private ListView _list = null;

	private JSONArray _data = null;
	private ARDownloadsAdapter _adapter = null;

	/**
	 * These stay 0 until setBarSizes runs. handleBarSizes applies them to the three fake bar
	 * views.
	 */
	private int			_toolbarHeight;
	private int			_tabbarHeight;
	private int			_brandLogoHeight;

	private int _R_layout_settings_downloads_layout;
	private int _R_id_downloads_listview;
	private int _R_id_fake_toolbar;
	private int _R_id_fake_tabbar;
	private int _R_id_fake_brandlogo;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (ARCodeApplication)getActivity().getApplication();
		_R_layout_settings_downloads_layout = app.getResources().getIdentifier("settings_downloads_layout", "layout", app.getPackageName());
		_R_id_downloads_listview = this.app.getResources().getIdentifier("downloads_listview", "id", app.getPackageName());
		_R_id_fake_toolbar = this.getResources().getIdentifier("fake_toolbar", "id", this.getActivity().getApplication().getPackageName());
		_R_id_fake_tabbar = this.getResources().getIdentifier("fake_tabbar", "id", this.getActivity().getApplication().getPackageName());
		_R_id_fake_brandlogo = this.getResources().getIdentifier("fake_brandlogo", "id", this.getActivity().getApplication().getPackageName());
		// Fetches the list asynchronously. If the callback arrives before onCreateView,
		// populateAdapter does nothing and onCreateView fills the list from _data instead. If it
		// arrives after the screen has closed, only _data is kept.
		if( _data == null ) {
			app.getARI().getDownloadedCampaigns(new DialogueRunnable() {

				@Override
				public void run() {
					_data = _arrayData;
					if( getActivity() == null )
						return;
					getActivity().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							populateAdapter();
						}
					});
				}
			});
		}
	}

	/**
	 * Expects _adapter to exist, since the callback hands the new array to it. The array is stored
	 * even when the fragment no longer has an activity.
	 */
	public void reloadData() {
		app.getARI().getDownloadedCampaigns(new DialogueRunnable() {

			@Override
			public void run() {
				_data = _arrayData;
				if( getActivity() == null )
					return;
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						_adapter.setData(_data);
					}
				});
			}
		});
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View v = inflater.inflate(_R_layout_settings_downloads_layout, null);
		_list = (ListView)v.findViewById(_R_id_downloads_listview);
		_list.setOnItemClickListener(this);		
		
        handleBarSizes(v);
        
        if( app.getTextManager() != null ) {
			// Only the toolbar subtree is localized here, and its text is uppercased, so
			// "Downloads" becomes "DOWNLOADS". Keys pass through unchanged.
			app.getTextManager().localizeView(v.findViewById(_R_id_fake_toolbar), new TextProcessor() {
				
				@Override
				public String processText(String input) {
					System.out.println("AZZ processing " + input);
					return input.toUpperCase();
				}
				
				@Override
				public String processKey(String input) {
					return input;
				}
			});
		}
	    registerForContextMenu(_list);
		
		// Covers data that arrived before the view existed. Data that arrives later goes through
		// the onCreate callback.
		if( _data != null ) {
			populateAdapter();
		}
		
		return v;
	}
	
	private void handleBarSizes(View v) {
		
		// Each of the three views must be a ViewGroup in the layout, or the cast fails.
		ViewGroup toolbar = (ViewGroup)v.findViewById(_R_id_fake_toolbar);
		ViewGroup tabbar = (ViewGroup)v.findViewById(_R_id_fake_tabbar);
        ViewGroup brandLogo = (ViewGroup)v.findViewById(_R_id_fake_brandlogo);
        
        toolbar.getLayoutParams().height = _toolbarHeight;
        tabbar.getLayoutParams().height = _tabbarHeight;
        brandLogo.getLayoutParams().height = _brandLogoHeight;
	}
	
	private void populateAdapter() {
		if( _list != null ) {
			// A new adapter is built each time and bound to this fragment, so its delete buttons
			// reach deleteCampaign.
			_adapter = new ARDownloadsAdapter(app, _data, this);
			_list.setAdapter(_adapter);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		JSONObject campaign = (JSONObject)_adapter.getItem(position);
	}

	public void deleteCampaign(JSONObject campaign) {
		// An entry carrying a "campaigns" array stands for a group that is removed in one call.
		// Otherwise its "campaignId" is removed. Either way, the list is refetched when the
		// removal reports back.
		if( campaign.has("campaigns")) {
			app.getARI().removeMultipleCampaigns(campaign.optJSONArray("campaigns"), new DialogueRunnable() {
				
				@Override
				public void run() {
					reloadData();
				}
			});
		} else {
			app.getARI().removeSingleCampaign(campaign.optString("campaignId"), new DialogueRunnable() {
				
				@Override
				public void run() {		
					reloadData();
				}
			});
		}
	}

	@Override
	public void shareNow(Intent intent, String activityType) {
		// Nope
	}

	@Override
	public void shareNow(String msg) {
		// Nope
	}
	
	/**
	 * Reports that this screen has nothing to share, and both shareNow methods ignore their input.
	 */
	@Override
	public boolean shouldShare() {
		return false;
	}

	/**
	 * Must be called before onCreateView, because the values are only read there. Later calls do
	 * not resize a view that is already built.
	 */
	public void setBarSizes(int toolbarHeight, int tabbarHeight, int brandLogoHeight) {
		_toolbarHeight = toolbarHeight;
		_tabbarHeight = tabbarHeight;
		_brandLogoHeight = brandLogoHeight;
	}

	

}
