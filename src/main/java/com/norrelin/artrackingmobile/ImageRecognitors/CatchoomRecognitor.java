/*
 * Recognizer that sends camera frames as JPEG to an HTTP search URL and reports the matches to its
 * delegate. recognize copies the frame into a bitmap on the calling thread, then searches on a new
 * thread. A request is sent only when the image holds enough detail and the device has moved
 * enough. Once results exist, further frames are ignored until the base class commitSearch clears
 * _resultsAvailable. The URL comes from the constructor, or later from the options key
 * "catchoomSearchURL".
 */
package com.norrelin.artrackingmobile.ImageRecognitors;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Concrete image recognizer
 *
 */
public class CatchoomRecognitor extends ImageRecognitor {

	private String _searchURL;
	
	public CatchoomRecognitor(final Context context, String searchURL) {
		super(context);

		_searchURL = searchURL;
	}
	
	@Override
	public void recognize(final long frame) {
		// Frame 0 carries no image, and pending results block new searches.
		if(frame == 0 || _resultsAvailable) {
			return;
		}
		_isSearching = true;
		final Bitmap frameImage = createBitmap(frame);
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				catchoomSearch(frameImage);
			}
		}).start();
		
	}
	
	
	/*
	 * Checks if there are enough changes in the image and in the device movement to perform a search
	 */
	private void catchoomSearch(Bitmap bitmap) {
		// Without an options provider nothing is searched, even if a URL was given.
		if(_optionsProvider == null) {
			return;
		}
		if(_searchURL == null) {
			refreshOptions();
			if(_searchURL == null) return;
		}
		
		URI catchoomSearchURI;
		try {
			
			catchoomSearchURI = new URI(_searchURL);
		} catch (URISyntaxException e) {
			System.out.println("CatchoomRecognitor: catchoomSearch: URISyntaxException: " + e);
			if(_delegate != null) {
				_delegate.recognitorFailWithError(this, HttpStatus.SC_INTERNAL_SERVER_ERROR);
			}
			return;
		}
		
		// Fits the frame within 360x270 in its own orientation, so 1280x720 becomes 360x202
		// (720*360/1280 = 202).
		Bitmap resized = scaleImage(bitmap, 360, 270);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		resized.compress(Bitmap.CompressFormat.JPEG, 75, bos);
		
		// Ratio of JPEG bytes to raw RGB bytes, a measure of image detail; a 360x202 image gives
		// 218160 raw bytes, so it needs more than about 4364 JPEG bytes to pass 0.02.
		float maxEntropy = (float) bos.size() / (resized.getWidth() * resized.getHeight() * 3);
		
		// Accumulated movement in g since the last reset must exceed 0.2; it is reset only on a
		// pass, so small motions keep adding up across frames.
		if(maxEntropy > 0.02 && maxAcceleration() > 0.2d) {
			// Threshold was met resetting accel
			resetAcceleration();
			
			ByteArrayEntity reqEntity = new ByteArrayEntity(bos.toByteArray());
			
			//create post request to catchoom
			HttpPost queryPost = new HttpPost(catchoomSearchURI);
			queryPost.setEntity(reqEntity);
			queryPost.addHeader("Content-Type", "image/jpeg");
			queryPost.addHeader("User-Agent", "Norrelin app");

			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			HttpClient httpClient = new DefaultHttpClient();
			try {
				
				// BasicResponseHandler throws HttpResponseException for statuses of 300 and above,
				// and that status is passed to the delegate.
				String webString = httpClient.execute(queryPost, responseHandler);
				parseAndNotify(webString);
			} catch (HttpResponseException e) {
				if(_delegate != null) {
					_delegate.recognitorFailWithError(this, e.getStatusCode());
				}
			} catch (ClientProtocolException e) {
				System.out.println("CatchoomRecognitor: catchoomSearch: ClientProtocolException: " + e);
				if(_delegate != null) {
					_delegate.recognitorFailWithError(this, HttpStatus.SC_INTERNAL_SERVER_ERROR);
				}
			} catch (IOException e) {
				System.out.println("CatchoomRecognitor: catchoomSearch: IOException: " + e);
				if(_delegate != null) {
					_delegate.recognitorFailWithError(this, HttpStatus.SC_INTERNAL_SERVER_ERROR);
				}
			} finally {
				// Each search builds a new client, so its connections are shut down after every
				// request.
				httpClient.getConnectionManager().shutdown();
			}
		}
		_isSearching = false;
		
	}
	
	/**
	 * Clears the previous results first; an empty array leaves them null and sends no
	 * notification.
	 */
	private void parseAndNotify(String webString) {
		JSONArray multipleData;
		_searchResults = null;

		final String key = "score";
		try {
			//create the result json object from the string of catchoom's answer
			JSONArray jAry = new JSONArray(webString);
			JSONObject obj;
			int length = jAry.length();
			if (length == 0) {
				return;
			} 
			
			// With several matches, only those scoring above 70 are kept, unless none do, in which
			// case all are kept; scores 85 and 60 leave one match.
			if(length > 1) {
				JSONArray topjAry = new JSONArray();
				for (int i = 0; i < length; i++) {
					obj = jAry.getJSONObject(i);
					if (Integer.parseInt(obj.getString(key)) > 70)
						topjAry.put(obj);
				}
				if(topjAry.length() > 0) {
					jAry = topjAry;
					length = jAry.length();
				}
			}

			multipleData = new JSONArray();
			JSONObject toPut;
			for (int i = 0; i < length; i++) {
				obj = jAry.getJSONObject(i);
				toPut = new JSONObject();
				// Each result keeps only the match id, renamed to campaignId, and its score.
				toPut.put("campaignId", obj.get("id"));
				toPut.put("score", obj.get("score"));
				multipleData.put(toPut);
			}

			_searchResults = multipleData;
			
			length = multipleData.length();
			obj = null;
			// Collects matches whose campaignId contains "vuforia"; if any exist, no notification
			// is sent here, though _resultsAvailable is still set.
			JSONArray onlyvu = new JSONArray();
			for (int i = 0; i < length; i++) {
				obj = multipleData.getJSONObject(i);
				if (obj.getString("campaignId").contains("vuforia")) {

					onlyvu.put(obj);
				}
			}
			
			if(_searchResults.length() > 0) {
				_resultsAvailable = true;
				if(!isRequesting() 
						&&
						(onlyvu == null
						||
						onlyvu.length() == 0)) {
					mergeAndNotify();
				}
			}
			
		} catch (JSONException e) {
			System.out.println("CatchoomRecognitor: parseAndNotify: JSONException: " + e);
		}
		
	}


	@Override
	public void refreshOptions() {
		// Needs an options provider; the option value is cast to String.
		_searchURL = (String) _optionsProvider.getAROption("catchoomSearchURL");
	}
	
	public boolean isRequesting() {
		return false;
		
	}
	
	public void mergeAndNotify() {
		notifySearchResults();
	}
	
	private void notifySearchResults() {
		// One result is reported as a single recognition; several go out as an ambiguous array.
		if(_searchResults == null || _searchResults.length() == 0) {
			return;
		}
		if(_searchResults.length() == 1) {
			JSONObject data = _searchResults.optJSONObject(0);
		
			if(_delegate != null) {
				_delegate.recognitorRecognized(this, data);
			}
		} else {
			if(_delegate != null) {
				_delegate.recognitorRecognizedAmbiguously(this, _searchResults);
			}
		}
		
	}
	
}
