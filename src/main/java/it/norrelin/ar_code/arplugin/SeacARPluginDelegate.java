package it.norrelin.ar_code.arplugin;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Events and UI requests from SeacARPlugin to its host. Every method receives the calling plugin
 * as its first argument.
 */
public interface SeacARPluginDelegate {

	public void arPluginInited(final SeacARPlugin athis);
	public void arPluginNetworkError(final SeacARPlugin athis, final boolean fail);
	public void arPluginHasNewAvailableCampaigns(final SeacARPlugin athis, final JSONArray updatedA);
	public void arPluginHasNewAvailableCountries(final SeacARPlugin athis, final JSONArray availCountries);
	public void arPluginRegisteredUserCategories(final SeacARPlugin athis);
	public void arPluginHasUpdatedCategories(final SeacARPlugin athis, final JSONArray updatedC);
	public void arPluginHasAccountInformation(final SeacARPlugin athis, final JSONObject updatedObj);
	public void arPluginHasNewFeaturedCampaign(final SeacARPlugin athis, final JSONObject campaignObject);
	public void arPluginNotifyDownloadStop(final SeacARPlugin athis, final String advId);
	public void arPluginNotifyGPSAuthError(final SeacARPlugin athis);

	/**
	 * From here on the plugin asks the host to show something: input, loading state, progress, web
	 * content, galleries, video, sharing or badges.
	 */
	public void arPluginShowInputBox(final SeacARPlugin athis, final String message);
	public void arPluginShowLoading(final SeacARPlugin athis, final boolean isLoading);
	public void arPluginShowProgress(final SeacARPlugin athis, final double progress);
	public void arPluginHideProgress(final SeacARPlugin athis);
	public void arPluginShowURL(final SeacARPlugin athis, final String url, final boolean isOnline, final boolean playVideo, final boolean isAR, final boolean dissolve);
	public void arPluginShowHTML(final SeacARPlugin athis, final String html, final boolean isOnline, final String style, final boolean playVideo, final boolean isAR, final boolean dissolve, final boolean playSounds, final boolean showToolbar);
	public void arPluginShowBundleURL(final SeacARPlugin athis, final String source, final boolean closeIfBnd, final String style, final boolean playVideo,  final boolean isAR, final boolean dissolve);
	public void arPluginSendEventToOverlay(final SeacARPlugin athis, final String eventType, final JSONObject event);
	public void arPluginShowHorizontalGallery(final SeacARPlugin athis, final JSONObject data);
	public void arPluginShowVerticalGallery(final SeacARPlugin athis, final JSONObject data);
	public void arPluginShowContinuousHorizontalGallery(final SeacARPlugin athis, final JSONObject data);
	public void arPluginShowContinuousVerticalGallery(final SeacARPlugin athis, final JSONObject data);
	/**
	 * The Path and URL variants both take a string, and the method chosen tells the host which
	 * kind vpath is.
	 */
	public void arPluginShowVideoPlayerPath(final SeacARPlugin athis, final String vpath);
	public void arPluginShowVideoPlayerURL(final SeacARPlugin athis, final String vpath);
	public void arPluginWantsToShare(final SeacARPlugin athis, final JSONObject msg);
	public void arPluginSaveImageToLibrary(final SeacARPlugin athis, final String url);
	public void arPluginSetBadgeForSection(final SeacARPlugin athis, final int count, final String section);
	public void arPluginSetOptions(final SeacARPlugin athis, final JSONObject options);

}
