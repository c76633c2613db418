/*
 * Per-aspect settings for a piece of content, built from JSON by the static factory
 * aspectWithDict. The aspect and associated links are set separately by callers. Boolean options
 * are stored as tri-state ints: -1 means the key was absent, 1 means true and 0 means false.
 * Object-valued fields such as positioning, shader properties and the sequence stay null when
 * their keys are absent.
 */
package com.norrelin.artrackingmobile.TargetContents;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContentSettingsAspect {
	private ContentPosition positioning;
	private AspectSettings aspect;
	private String contentId;
	private ContentSettings associated;
	private JSONObject shaderProperties;
	/**
	 * -1 marks "not specified"; aspectWithDict writes 1 or 0 only when the key is present.
	 */
	private int visible = -1;
	private Vector<ContentData> sequence;
	private int alwaysFullscreen = -1;
	private int disableDepthTest = -1;
	private int disableDepthWrite = -1;
	private int disableCullFace = -1;
	
	public static ContentSettingsAspect aspectWithDict( JSONObject dict ) {
		ContentSettingsAspect csa = new ContentSettingsAspect();
		
		// Without an "id" key the content id is null.
		csa.setContentId(dict.optString("id", null));
		
		// Rotation is parsed only inside this branch, so a "rotation" key without a positioning
		// object is ignored.
		if ( dict.has("positioning") && !dict.isNull("positioning") ) {
			JSONObject _positioning = dict.optJSONObject("positioning");
			if ( _positioning != null ) {
				csa.setPositioning(new ContentPosition());
				csa.getPositioning().parse(_positioning);
				
				if ( dict.has("rotation") && !dict.isNull("rotation") ) {
					// optJSONObject yields null when rotation is not an object, and parseRotation
					// then changes nothing.
					csa.getPositioning().parseRotation(dict.optJSONObject("rotation"));
				}
			}
		}

		if ( dict.has("shaderProperties") && !dict.isNull("shaderProperties") ) {
			csa.setShaderProperties(dict.optJSONObject("shaderProperties"));
		}
		
		if ( dict.has("visible") && !dict.isNull("visible") ) {
			// The default is true, so a value that optBoolean cannot read as a boolean is stored
			// as 1.
			csa.setVisible(dict.optBoolean("visible", true) ? 1 : 0);
		}
		
		if ( dict.has("sequence") && !dict.isNull("sequence") ) {
			Vector<ContentData> _sequence = new Vector<ContentData>();
			JSONArray trgtData = dict.optJSONArray("sequence");
			int trgtdata_length = trgtData.length();
			// Each array element is turned into its own ContentData, in array order.
			for ( int i=0; i<trgtdata_length; i++ ) {
				ContentData thisContentData = new ContentData();
				thisContentData.initFromDict(trgtData.optJSONObject(i));
				_sequence.add(thisContentData);
				// The same vector is assigned on every pass. An empty array never enters the loop,
				// so the sequence stays null rather than becoming an empty vector.
				csa.setSequence(_sequence);
			}
		}
		
		if ( dict.has("alwaysFullscreen") && !dict.isNull("alwaysFullscreen") ) {
			csa.setAlwaysFullscreen(dict.optBoolean("alwaysFullscreen", false) ? 1 : 0);
		}
		
		// Unlike the keys above, there is no isNull check here. A JSON null makes optBoolean
		// return its default false, which is stored as 0 rather than left at -1.
		if ( dict.has("disableDepthTest") ) {
			csa.setDisableDepthTest(dict.optBoolean("disableDepthTest", false) ? 1 : 0);
		}
		
		if ( dict.has("disableDepthWrite") ) {
			csa.setDisableDepthWrite(dict.optBoolean("disableDepthWrite", false) ? 1 : 0);
		}
		
		if ( dict.has("disableCullFace") ) {
			csa.setDisableCullFace(dict.optBoolean("disableCullFace", false) ? 1 : 0);
		}
		
		return csa;
	}
	
	public void setPositioning( ContentPosition positioning ) {
		this.positioning = positioning;
	}
	
	public ContentPosition getPositioning() {
		return positioning;
	}
	
	public void setAspect( AspectSettings aspect ) {
		this.aspect = aspect;
	}
	
	public AspectSettings getAspect() {
		return aspect;
	}
	
	public String getContentId() {
		return contentId;
	}
	
	public void setContentId( String contentId ) {
		this.contentId = contentId;
	}
	
	public void setAssociated( ContentSettings settings ) {
		this.associated = settings;
	}
	
	public ContentSettings getAssociated() {
		return associated;
	}
	
	public void setShaderProperties( JSONObject shaderProperties ) {
		this.shaderProperties = shaderProperties;
	}
	
	public JSONObject getShaderProperties() {
		return shaderProperties;
	}
	
	public void setVisible( int visible ) {
		this.visible = visible;
	}
	
	public int getVisible() {
		return visible;
	}

	public void setSequence( Vector<ContentData> sequence ) {
		this.sequence = sequence;
	}
	
	public Vector<ContentData> getSequence() {
		return sequence;
	}

	public void setAlwaysFullscreen( int tfval ) {
		this.alwaysFullscreen = tfval;
	}
	
	public int getAlwaysFullscreen() {
		return this.alwaysFullscreen;
	}

	public void setDisableDepthTest( int tfval ) {
		this.disableDepthTest = tfval;
	}
	
	public int getDisableDepthTest() {
		return this.disableDepthTest;
	}

	public void setDisableDepthWrite( int tfval ) {
		this.disableDepthWrite = tfval;
	}
	
	public int getDisableDepthWrite() {
		return this.disableDepthWrite;
	}

	public void setDisableCullFace( int tfval ) {
		this.disableCullFace = tfval;
	}
	
	public int getDisableCullFace() {
		return this.disableCullFace;
	}
}
