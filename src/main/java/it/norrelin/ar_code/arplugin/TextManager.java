/*
 * Turns message keys into display text and writes it into tagged views. A lookup first searches a
 * JSON map of culture codes to message tables, when one has been set, then the app's string
 * resources, and finally falls back to the key itself. The culture comes from the device locale
 * and can be replaced through setSCorePreferredLanguage, which changes the order in which the map
 * is searched. localizeView walks a view tree and passes each "text:" tag through
 * localizedMessage.
 */
package it.norrelin.ar_code.arplugin;

import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;

import it.norrelin.ar_code.ARCodeApplication;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class TextManager {

	/**
	 * Null until setScoreMessages runs, and while it is null only string resources are consulted.
	 * Its top-level keys are culture codes such as "it-it", and each maps message ids to text.
	 */
	JSONObject scoreMessages = null;
	ARCodeApplication	ctx;
	String				lang;
	String				country;

	public TextManager(ARCodeApplication app) {

		ctx = app;
		lang = Locale.getDefault().getLanguage();
		country = Locale.getDefault().getCountry();
	}
	
	public void setScoreMessages(JSONObject scoreMessages) {
		this.scoreMessages = scoreMessages;
	}
	
	/**
	 * The JSON lookup reports a miss by returning the key unchanged, which sends the key on to
	 * string resources. Any exception, such as a culture entry that is not an object, yields the
	 * key itself.
	 */
	public String localizedMessage(String key) {
		String s;
		
		if(scoreMessages == null) {
			s = getStringResource(key);
		} else {
			try {
				s = scoreLocalizedMessage(key);
				if( s.equals(key) ) {
					s = getStringResource(key);
				}
			} catch (Exception e) {
				System.out.println("localizedMessage EXCEPTION");
				e.printStackTrace();
				s = key;
			}
		} 
		
		return s;
	}

	private String getStringResource(String key) {
		String s;
		// getIdentifier returns 0 when no string resource has this name, and the key is then shown
		// as is.
		int id = ctx.getResources().getIdentifier(key, "string", ctx.getPackageName());
		if( id != 0 ) {
			s = ctx.getResources().getString(id);
		} else {
			s = key;
		}
		return s;
	}
	
	/**
	 * "pt-BR" gives lang "pt" and country "BR". "fr" changes only lang and keeps the previous
	 * country.
	 */
	public void setSCorePreferredLanguage(String pl) {
		String[] lc = pl.split("\\-");
		lang = lc[0];
		if( lc.length > 1 ) {
			country = lc[1];
		} 
	}

	private String scoreLocalizedMessage(String key) throws JSONException {
		ResObj resObj = new ResObj();
		// The text found for the key is looked up again as a message id, so a value that is itself
		// an id resolves one level further. Text that matches no id comes back unchanged.
		return scoreLocalizedMessage_(scoreLocalizedMessage_(key, resObj), resObj);
	}
	
	// Lookup order: exact culture, same language, English, same country, any culture.
	private String scoreLocalizedMessage_(String msgId, ResObj resObj) throws JSONException {
		if( resObj.culture != null ) {
			
		}
		
		// This check is case-sensitive on the map keys. With lang "it", an entry stored as "it-IT"
		// misses here and is found by the language pass, which lowercases each key.
		String culture = lang.toLowerCase() + '-' + country.toLowerCase();
		if(scoreMessages.has(culture)) {
			JSONObject mc = scoreMessages.getJSONObject(culture);
			if(mc.has(msgId)) {
				resObj.culture = culture;
				return mc.getString(msgId);
			}
		}
		
		Iterator<?> keys = scoreMessages.keys();

		while( keys.hasNext() ) {
			String cult = (String)keys.next();
			String[] lngsplt = (cult.toLowerCase()).split("\\-");
			
			if( lngsplt[0].equals(lang)) {
				JSONObject mc = scoreMessages.getJSONObject(cult);
				if(mc.has(msgId)) {
					resObj.culture = cult;
					return mc.getString(msgId);
				}
			}
		}
		
		if( scoreMessages.has("en") ) {
			JSONObject mc = scoreMessages.getJSONObject("en");
			if(mc.has(msgId)) {
				resObj.culture = culture;
				return mc.getString(msgId);
			}
		}
		
		if( country != "" ) {
			keys = scoreMessages.keys();
	
			while( keys.hasNext() ) {
				String cult = (String)keys.next();
				String[] lngsplt = (cult.toLowerCase()).split("\\-");
				
				// A two-part code matches on its country half, and a one-part code matches when it
				// equals the country. For example, country "IT" matches both "en-it" and "it".
				if( (lngsplt.length > 1 && lngsplt[1].equals(country.toLowerCase())) ||
					(lngsplt.length < 2 && lngsplt[0].equals(country.toLowerCase()))
				) {
					JSONObject mc = scoreMessages.getJSONObject(cult);
					if(mc.has(msgId)) {
						resObj.culture = cult;
						return mc.getString(msgId);
					}
				}
			}
		}
		
		keys = scoreMessages.keys();
		while( keys.hasNext() ) {
			String cult = (String)keys.next();
			JSONObject mc = scoreMessages.getJSONObject(cult);
			if(mc.has(msgId)) {
				resObj.culture = cult;
				return mc.getString(msgId);
			}
		}
	
		if( resObj.culture == null ) {
			resObj.culture = culture;
		}
		
		return msgId;
	}
	
	public void localizeView(View root) {
		localizeView(root, null);
	}
	public void localizeView(View root, TextProcessor processor) {
		// Tags must be strings or null, because the cast fails on any other tag object.
		String tag = (String)root.getTag();
		
		if( tag != null ) {
			if( tag.startsWith("text:") ) {
				// Tag "text:menu.title" gives the key "menu.title". The processor may rewrite the
				// key before the lookup and the text after it.
				String label = tag.replace("text:", "");
				if( processor != null ) {
					label = processor.processKey(label);
				}
				String text = localizedMessage(label);
				if( processor != null ) {
					text = processor.processText(text);
				}
				AQuery aq = new AQuery(root);
				aq.id(root).text(text);
			}
		}
		
		if( root instanceof ViewGroup ) {
			ViewGroup g = (ViewGroup)root;
			for( int i = 0, cc = g.getChildCount(); i < cc; i++ ) {
				localizeView(g.getChildAt(i), processor);
			}
		}
	}
	
	private class ResObj {
		public String culture = null;
	}
}
