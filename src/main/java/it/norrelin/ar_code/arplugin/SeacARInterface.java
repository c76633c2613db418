/*
 * Lets native code call a JavaScript module by building each call as a JavaScript expression
 * string and handing it to DialoguePlugin's requestObject, requestArray or requestArrayAsync.
 * Calls made only for their effect pass a null callback, and putCallback then registers nothing
 * and sends id 0. Calls that need a reply pass a DialogueRunnable, which receives the result as a
 * JSONObject or JSONArray on the UI thread. String arguments go through JSONObject.quote, and JSON
 * arguments through toString(), so both land in the script as literals.
 */
package it.norrelin.ar_code.arplugin;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

//Interface to make easy JS module calling

public class SeacARInterface {
	/**
	 * Every method dereferences this plugin, so it must be set before any call.
	 */
	DialoguePlugin dialogue;
	public SeacARInterface(DialoguePlugin diaplugin) {
		dialogue = diaplugin;
	}
	
	public void updateAvailableCampaignList() {
		// A null callback sends id 0, which execute finds no entry for, so the reply is not
		// delivered to native code.
		dialogue.requestObject("SCore.app.modules.ARModule.instance.updateAvailableCampaignList()",
				null);
	}
	
	public void setUserCategories(JSONArray codes) {
		// toString() writes the array as a JavaScript array literal straight into the call, for
		// example ["a","b"].
		dialogue.requestObject(String.format("SCore.app.modules.ARModule.instance.setUserCategories(%s)", codes.toString()), null);
	}
	
	public void removeSingleCampaign(String campaignId) {
		removeSingleCampaign(campaignId, null);
	}
	
	public void removeSingleCampaign(String campaignId, DialogueRunnable cb) {
		// quote wraps the id in double quotes and escapes characters inside it, so ab"c becomes
		// "ab\"c" and cannot end the string early.
		dialogue.requestObject(String.format("SCore.app.modules.ARModule.instance.removeSingleCampaign(%s)", JSONObject.quote(campaignId)), cb);
	}

	public void registerNewUser(JSONObject data) {
		dialogue.requestObject(String.format("SCore.app.modules.ARModule.instance.registerNewUser(%s)", data.toString()), null);
	}
	
	public void loginUser(JSONObject data) {
		dialogue.requestObject(String.format("SCore.app.modules.ARModule.instance.loginWithCredentials(%s)", data.toString()), null);
	}
	
	public void setActionsFromCampaign(JSONObject campaign) {
		dialogue.requestObject(String.format("SCore.app.modules.ARModule.instance.setActionsFromCampaign(%s)", campaign.toString()), null);
	}

	public void downloadMultipleCampaigns(JSONArray campaigns) {
		dialogue.requestObject(String.format("SCore.app.modules.ARModule.instance.downloadMultipleCampaigns(%s)", campaigns.toString()), null);
	}
	
	public void removeMultipleCampaigns(JSONArray campaigns) {
		removeMultipleCampaigns(campaigns, null);
	}
	
	public void removeMultipleCampaigns(JSONArray campaigns, DialogueRunnable cb) {
		dialogue.requestObject(String.format("SCore.app.modules.ARModule.instance.removeMultipleCampaigns(%s)", campaigns.toString()), cb);
	}
	
	public void forgotPassword (JSONObject data) {
		dialogue.requestObject(String.format("SCore.app.modules.ARModule.instance.forgotPassword(%s)", data.toString()), null);
	}
	

	public void logout() {
		dialogue.requestObject("SCore.app.modules.ARModule.instance.logout()", null);
	}
	
	public void updateCategories() {
		dialogue.requestObject("SCore.app.modules.ARModule.instance.updateCategories()", null);
	}
	
	public void refreshUserProfile() {
		dialogue.requestObject("SCore.app.modules.ARModule.instance.refreshUserProfile()", null);
	}
	
	public void collectBadges() {
		dialogue.requestObject("SCore.app.modules.ARModule.instance.collectBadges()", null);
	}
	
	public void deactivateCurrentTarget() {
		dialogue.requestObject("SCore.app.modules.ARModule.instance.deactivateCurrentTarget()", null);
	}
	
	public void updateAvailableCountries() {
		dialogue.requestObject("SCore.app.modules.ARModule.instance.updateAvailableCountries()", null);
	}
	
	public void launchCampaign(String campaignId) {
		dialogue.requestObject(String.format("SCore.app.modules.ARModule.instance.launchCampaign(%s)", JSONObject.quote(campaignId)), null);
	}

	public void cancelDownload(String campaignId) {
		dialogue.requestObject(String.format("SCore.app.modules.ARModule.instance.cancelDownload(%s)", JSONObject.quote(campaignId)), null);
	}
	
	public void downloadCampaign(String campaignId, String url, JSONObject extraData) {
		// The three fixed arguments (undefined, false and {total: 1, finished: 0}) are written
		// verbatim into every download call.
		dialogue.requestObject(String.format("SCore.app.modules.ARModule.instance.downloadCampaign(%s, undefined, false, %s, %s, {total: 1, finished: 0})", JSONObject.quote(campaignId), JSONObject.quote(url), extraData.toString()), null);
	}

	public void setPreferredLocation(String cca2) {
		dialogue.requestObject(String.format("SCore.app.modules.ARModule.instance.setPreferredLocation(%s)", JSONObject.quote(cca2)), null);
	}
	
	public void handleNotificationsForSection(String sectionId) {
		dialogue.requestObject(String.format("SCore.app.modules.ARModule.instance.handleNotificationsForSection(%s)", JSONObject.quote(sectionId)), null);
	}
	


	//da qui in giu' il risultato torna tramite la callback
	
	public void isLoggedIn(DialogueRunnable cb) {
		// The result is wrapped in an object literal because the object response path hands the
		// callback a JSONObject through setObjectData, so a plain boolean is read from its
		// "result" key.
		dialogue.requestObject("{ result: SCore.app.modules.ARModule.instance.isLoggedIn() }", cb);
	}
		
	public void isOnline(DialogueRunnable cb) {
		dialogue.requestObject("{ result: SCore.fn.isOnline() }", cb);
	}
	
	public void isCampaignDownloaded(String campaignId, int advId, DialogueRunnable cb) {
		// Locale.ROOT makes %d print plain ASCII digits whatever the device locale is, so the
		// script always parses the number.
		dialogue.requestObject(String.format(Locale.ROOT, "{ result: SCore.app.modules.ARModule.instance.isCampaignDownloaded(%s, %d) }", JSONObject.quote(campaignId), advId), cb);
	}

	public void getImageUploadURL(DialogueRunnable cb) {
		dialogue.requestObject("{ result: SCore.app.modules.ARModule.instance.getImageUploadURL() }", cb);
	}
	
	public void getPreferredLocation(DialogueRunnable cb) {
		dialogue.requestObject("{ result: SCore.app.modules.ARModule.instance.getPreferredLocation() }", cb);
	}
	
	public void reportUpdateStatus(JSONArray campaigns, DialogueRunnable cb) {
		// JSON.parse turns the JSON text returned by the module into an object before it is passed
		// back through responseObject.
		dialogue.requestObject(String.format("JSON.parse( SCore.app.modules.ARModule.instance.reportUpdateStatus(%s) )", campaigns.toString()), cb);
	}
	
	public void existingMetadata(String campaignId, DialogueRunnable cb) {
		dialogue.requestObject(String.format("JSON.parse(SCore.app.modules.ARModule.instance.existingMetadata(%s))", JSONObject.quote(campaignId)), cb);
	}

	public void getCurrentCampaignMetadata(DialogueRunnable cb) {
		dialogue.requestObject("JSON.parse(SCore.app.modules.ARModule.instance.getCurrentCampaignMetadata())", cb);
	}
	
	public void getRegistrationFormFields(DialogueRunnable cb) {
		dialogue.requestObject("JSON.parse(SCore.app.modules.ARModule.instance.getRegistrationFormFields())", cb);
	}
	
	public void getLoginFormFields(DialogueRunnable cb) {
		dialogue.requestObject("JSON.parse(SCore.app.modules.ARModule.instance.getLoginFormFields())", cb);
	}
	
	public void getPasswordResetFields(DialogueRunnable cb) {
		dialogue.requestObject("JSON.parse(SCore.app.modules.ARModule.instance.getPasswordResetFields())", cb);
	}
	
	public void getRecentCampaigns(DialogueRunnable cb) {
		dialogue.requestObject("JSON.parse(SCore.app.modules.ARModule.instance.getRecentCampaigns())", cb);
	}
	
	public void getSharedSideData(DialogueRunnable cb) {
		dialogue.requestObject("JSON.parse(SCore.app.modules.ARModule.instance.getSharedSideData())", cb);
	}
	
	
	//funzioni che ritornano array ->
	
	public void getAllCampaigns(DialogueRunnable cb) {
		// requestArray routes the reply to setArrayData, so the callback reads _arrayData, not
		// _objectData.
		dialogue.requestArray("JSON.parse(SCore.app.modules.ARModule.instance.getAllCampaigns())", cb);
	}
	
	//questa e' sincrona sul js, ritorna un array
	public void getDownloadedCampaigns(DialogueRunnable cb) {
		dialogue.requestArray("JSON.parse(SCore.app.modules.ARModule.instance.getDownloadedCampaigns())", cb);
	}
	
	public void getUserCategories(DialogueRunnable cb) {
		dialogue.requestArray("JSON.parse(SCore.app.modules.ARModule.instance.getUserCategories())", cb);
	}
	
	public void getCategoriesSideData(DialogueRunnable cb) {
		dialogue.requestArray("JSON.parse(SCore.app.modules.ARModule.instance.getCategoriesSideData())", cb);
	}
	
	public void getRawCategories(DialogueRunnable cb) {
		dialogue.requestArray("JSON.parse(SCore.app.modules.ARModule.instance.getRawCategories())", cb);
	}
	
	//questa funzione ritornera' il callback dialogue runnable con l'oggetto di cui abbiamo bisogno
	public void getAvailableCountries(DialogueRunnable cb) {
		// String.format puts "function(result){ window.DialoguePlugin.responseArray( result, id );
		// }" in place of %s, so the module calls back whenever it finishes rather than returning a
		// value.
		dialogue.requestArrayAsync("SCore.app.modules.ARModule.instance.updateAvailableCountries(%s)", cb);
	}
	
	public void getPreferredLanguage(DialogueRunnable cb) {
		dialogue.requestObject("{ result: SCore.global.preferredLanguage() }", cb);
	}
	
	public void getMessages(DialogueRunnable cb) {
		// This evaluates a property instead of calling a function, so its value has to be an
		// object for the object response path.
		dialogue.requestObject("SCore.global.messages", cb);
	}
	
}
