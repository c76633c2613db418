/*
 * Declares the callbacks an implementer receives for plugin events and UI requests, each with the
 * originating SeacARPlugin as its first argument. The methods from arPluginInited to
 * arPluginNotifyGPSAuthError report state changes and errors. The methods from
 * arPluginShowInputBox on ask the implementer to show or change UI, such as galleries, web
 * content, video and sharing. The gallery and video methods take the same kind of data that
 * VerticalGalleryActivity and VideoPlayerActivity read.
 */
package it.norrelin.ar_code.arplugin;

import org.json.JSONArray;
import org.json.JSONObject;

public interface SeacARPluginDelegate {

	public void arPluginInited(final SeacARPlugin plugin);
	public void arPluginNetworkError(final SeacARPlugin plugin, final boolean showMessage);
	public void arPluginHasNewAvailableCampaigns(final SeacARPlugin plugin, final JSONArray campaigns);
	public void arPluginHasNewAvailableCountries(final SeacARPlugin plugin, final JSONArray availCountries);
	public void arPluginRegisteredUserCategories(final SeacARPlugin plugin);
	public void arPluginHasUpdatedCategories(final SeacARPlugin plugin, final JSONArray categories);
	public void arPluginHasAccountInformation(final SeacARPlugin plugin, final JSONObject accountInfo);
	public void arPluginHasNewFeaturedCampaign(final SeacARPlugin plugin, final JSONObject campaignObject);
	public void arPluginNotifyDownloadStop(final SeacARPlugin plugin, final String campaignId);
	public void arPluginNotifyGPSAuthError(final SeacARPlugin plugin);

	public void arPluginShowInputBox(final SeacARPlugin plugin, final String message);
	/**
	 * One call with a boolean both shows and hides the loading indicator. Progress, by contrast,
	 * has a separate hide method.
	 */
	public void arPluginShowLoading(final SeacARPlugin plugin, final boolean isLoading);
	public void arPluginShowProgress(final SeacARPlugin plugin, final double progress);
	public void arPluginHideProgress(final SeacARPlugin plugin);
	/**
	 * Of the parameters after url, only fullscreen matches arPluginShowHTML's order. Implementers
	 * have to follow each signature's order exactly, because the booleans cannot be told apart by
	 * type.
	 */
	public void arPluginShowURL(final SeacARPlugin plugin, final String url, final boolean fullscreen, final boolean transparent, final boolean allowLandscape, final boolean forceLandscape);
	/**
	 * Here fullscreen comes before htmlString, and baseUrl is the first string.
	 */
	public void arPluginShowHTML(final SeacARPlugin plugin, final String baseUrl, final boolean fullscreen, final String htmlString, final boolean transparent, final boolean noBounce, final boolean isYoutube, final boolean allowLandscape, final boolean forceLandscape);
	/**
	 * queryString sits between fullscreen and transparent, unlike in arPluginShowURL.
	 */
	public void arPluginShowBundleURL(final SeacARPlugin plugin, final String url, final boolean fullscreen, final String queryString, final boolean transparent,  final boolean allowLandscape, final boolean forceLandscape);
	public void arPluginSendEventToOverlay(final SeacARPlugin plugin, final String eventType, final JSONObject event);
	public void arPluginShowHorizontalGallery(final SeacARPlugin plugin, final JSONObject data);
	public void arPluginShowVerticalGallery(final SeacARPlugin plugin, final JSONObject data);
	public void arPluginShowContinuousHorizontalGallery(final SeacARPlugin plugin, final JSONObject data);
	public void arPluginShowContinuousVerticalGallery(final SeacARPlugin plugin, final JSONObject data);
	public void arPluginShowVideoPlayerPath(final SeacARPlugin plugin, final String vpath);
	/**
	 * This takes the same single String as arPluginShowVideoPlayerPath. Only the method name
	 * separates a local path from a URL.
	 */
	public void arPluginShowVideoPlayerURL(final SeacARPlugin plugin, final String vpath);
	public void arPluginWantsToShare(final SeacARPlugin plugin, final JSONObject options);
	public void arPluginSaveImageToLibrary(final SeacARPlugin plugin, final String filepath);
	/**
	 * The count comes before the section name. This is the reverse of
	 * handleNotificationsForSection, which takes only the section id.
	 */
	public void arPluginSetBadgeForSection(final SeacARPlugin plugin, final int badgeNumber, final String sectionName);
	public void arPluginSetOptions(final SeacARPlugin plugin, final JSONObject options);

}
