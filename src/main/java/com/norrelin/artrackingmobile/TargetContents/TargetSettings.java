/*
 * Holds the settings of one tracking target: name, campaign, target size, fullscreen flags, scale
 * mode, its ContentSettings and its AspectSettings, all filled by parse from JSON. Load, unload,
 * play, pause, shader and delegate calls are passed on to every content. Each frame
 * drawWithPoseAndProjection builds a cached fullscreen pose when needed, blends it with the
 * tracked pose according to the fullscreen animation state set by showFullscreen, and draws the
 * contents. The condition tags (fullscreen/normalscreen, landscape/portrait) select which aspects
 * are active; active aspects can override the target size and scale mode, which forces the cached
 * fullscreen pose to be rebuilt.
 */
package com.norrelin.artrackingmobile.TargetContents;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.view.Surface;
import android.view.WindowManager;

import com.norrelin.artrackingmobile.ARCommon.ARTime;
import com.norrelin.artrackingmobile.ARCommon.Object3D;
import com.norrelin.artrackingmobile.ARCommon.QCARutils;
import com.norrelin.artrackingmobile.ARTrackingMobile.AREventDelegate;
import com.norrelin.artrackingmobile.ARTrackingMobile.AREventType;
import com.norrelin.utils.RectUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TargetSettings implements Querable {
    
    private String _name = null;
    private String _campaignId = null;
	
	private Context _appContext = null;
	private Activity _activity = null;
	
	/**
	 * Active condition tags; an aspect is active only when every tag it lists is in this set.
	 */
	private HashSet<String> _conditions = new HashSet<String>();
	private int orientation = 0;
	
    private AREventDelegate _arDelegate = null;

    /**
     * Fullscreen pose, rebuilt only while _finalPoseInited is false; indices 12 and 13 are then
     * shifted by the computed margins.
     */
    private float[] _finalPose = new float[16];
    private float[] _currentPose = new float[16];
    /**
     * Copy of _finalPose with some upper-left entries replaced by tiny values; exposed through
     * getInfinitePose.
     */
    private float[] _infinitePose = new float[16];
    private RectF _fullscreenRect = null;
    /**
     * _fullscreenRect scaled into the units of the final pose, with rounded edges; null until the
     * first rebuild succeeds.
     */
    private RectF _realFullscreenRect = null;
    private RectF _viewFrame = null;
	private PointF _finalPoseSize = null;
	private ARFullscreenScaleMode _fullscreenScaleMode = ARFullscreenScaleMode.Contain;
	/**
	 * Scale mode read by parse; activateAspects starts from this value so a deactivated aspect's
	 * override is undone.
	 */
	private ARFullscreenScaleMode _originalFullscreenScaleMode = ARFullscreenScaleMode.Contain;
    private Vector<ContentSettings> aContents = new Vector<ContentSettings>();
    /**
     * The parsed size; the current size starts at 0 and is set only by parse (when targetSize is
     * present) or by activateAspects.
     */
    private int _targetWidth = 256, _currentTargetWidth;
    private int _targetHeight = 256, _currentTargetHeight;
    
    /**
     * Cleared whenever the fullscreen rect, view frame, current target size, merged contents or
     * scale mode change, so the next draw rebuilds _finalPose.
     */
    private boolean _finalPoseInited = false;
    
    private float _fullscreenScaling = 1;
    
	/**
	 * Requested fullscreen state: true means animating toward or resting at fullscreen.
	 */
	private boolean _fNotF = false;
	/**
	 * Animation window in seconds since the ARTime origin; showFullscreen sets it to 0.5 seconds
	 * long.
	 */
	private float _fAnimStartTime = 0;
	private float _fAnimEndTime = 0;
	/**
	 * Animation progress: 0 is fully tracked, 1 is fully fullscreen; getProperPoseMatrix skips
	 * interpolation only at these two values.
	 */
	private float _fullscreenAmount = 0;
	
	private boolean _fullscreenOnTrackingLoss = false;
	private boolean _fullscreenAlways = false;
	private boolean _normalScreenOnTrackingFound = false;
	
	private SComponentMatrix _trackedPoseSComponent;
	private SComponentMatrix _finalPoseSComponent;
	private SComponentMatrix _currentPoseSComponent;
	
	private Vector<AspectSettings> aAspects;
	

	
	public TargetSettings(Context appContext, Activity activity)
	{
		super();
		//initialize result
		_currentPose[15] = 1.0f;
		_trackedPoseSComponent = new SComponentMatrix();
    	_finalPoseSComponent = new SComponentMatrix();
    	_currentPoseSComponent = new SComponentMatrix();
    	_appContext = appContext;
    	_activity = activity;
  
	}
	
	public int getCurrentTargetWidth() {
		return _currentTargetWidth;
	}
	
	public int getCurrentTargetHeight() {
		return _currentTargetHeight;
	}
	
	public String getName() {
		return _name;
	}
	
	public void setName(String name) {
        _name = name;
    }
	
	public String getCampaignId() {
		return _campaignId;
	}
	
	public void setCampaignId(String campaignId) {
        _campaignId = campaignId;
    }

	public int getTargetWidth() {
		return _targetWidth;
	}
	
	public void setTargetWidth(int targetWidth) {
	    _targetWidth = targetWidth;
	}

	public int getTargetHeight() {
		return _targetHeight;
	}
	
	public void setTargetHeight(int targetHeight) {
        _targetHeight = targetHeight;
    }

	public AREventDelegate getARDelegate() {
		return _arDelegate;
	}
	
	/**
	 * Passes the delegate to contents already added; addContent hands it to contents added later.
	 */
	public void setARDelegate(AREventDelegate arDelegate) {
	    _arDelegate = arDelegate;
	    
	    for(ContentSettings content: aContents) {
            content.setARDelegate(arDelegate);
        }
	}


	public RectF getFullscreenRect()
	{
		return _fullscreenRect;
	}
	
	/**
	 * Invalidates the cached pose only when an edge actually differs, so passing an equal rect
	 * each frame causes no rebuild. The argument must be non-null, and the object itself is kept,
	 * so later changes made to it elsewhere are not detected.
	 */
	public void setFullscreenRect(RectF fullscreenRect) {
		if(_fullscreenRect == null || fullscreenRect.top != _fullscreenRect.top || fullscreenRect.left != _fullscreenRect.left ||
			fullscreenRect.right != _fullscreenRect.right || fullscreenRect.bottom != _fullscreenRect.bottom) {
			_fullscreenRect = fullscreenRect;
			_finalPoseInited = false;
		}
	}

	public RectF getViewFrame()
	{
		return _viewFrame;
	}

	/**
	 * Same rule as setFullscreenRect: the view frame must be non-null, and only a changed edge
	 * forces a rebuild.
	 */
	public void setViewFrame(RectF size) {
		if(_viewFrame == null || size.top != _viewFrame.top || size.left != _viewFrame.left ||
			size.right != _viewFrame.right || size.bottom != _viewFrame.bottom) {
			_viewFrame = size;
			_finalPoseInited = false;	
		}
	}
	
	public float getFullscreenScaling() {
		return _fullscreenScaling;
	}
	
	public void setFullscreenScaling(float fullscreenScaling) {
		_fullscreenScaling = fullscreenScaling;
	}
	
	public boolean getFullscreenOnTrackingLoss()
	{
		return _fullscreenOnTrackingLoss;
	}
	
    public void setFullscreenOnTrackingLoss(boolean fullscreenOnTrackingLoss) {
		_fullscreenOnTrackingLoss = fullscreenOnTrackingLoss;
	}
	
	 public boolean getFullscreenAlways()
		{
			return _fullscreenAlways;
		}
		
	    public void setFullscreenAlways(boolean fullscreenAlways) {
			_fullscreenAlways = fullscreenAlways;
		}
	    
	    public boolean getNormalScreenOnTrackingFound()
		{
			return _normalScreenOnTrackingFound;
		}
		
	    public void setNormalScreenOnTrackingFound(boolean normalScreenOnTrackingFound) {
			_normalScreenOnTrackingFound = normalScreenOnTrackingFound;
		}
	
	public int getNContents() {
		return aContents.size();
	}

	
	public ContentSettings getContent(int index) {
		return aContents.get(index);
	}
	
	/**
	 * Back reference and delegate are set before the content joins the list.
	 */
	public void addContent(ContentSettings contentSettings) {
		contentSettings.setTarget(this);
		contentSettings.setARDelegate(_arDelegate);
		aContents.add(contentSettings);
	}
	
	/**
	 * The aspect list is created lazily, so it stays null for targets without aspects and
	 * activateAspects then does nothing.
	 */
	private void addAspect(AspectSettings as) {
		if(aAspects == null)
			aAspects = new Vector<AspectSettings>();
		aAspects.add(as);
	}
	
	public void loadContents() {
	    for(ContentSettings content: aContents) {
            content.loadContent();
        }
	}
	
	public void unloadContents() {
        for(ContentSettings content: aContents) {
            content.unloadContent();
        }
    }
	
	/**
	 * An empty target counts as not loaded, which also blocks the fullscreen pose rebuild in
	 * drawWithPoseAndProjection.
	 */
	public boolean areContentsLoaded() {
        if(aContents.size() == 0)
            return false;
        
        for(ContentSettings content: aContents) {
            if(!content.isContentLoaded())
                return false;
        }
        
        return true;
    }

	public void pauseContents() {
		for(ContentSettings content: aContents) {
			content.pause();
		}
	}

	/**
	 * Only visible contents resume; pauseContents pauses all of them.
	 */
	public void playContents() {
		for(ContentSettings content: aContents) {
			if(content.getVisible())
				content.play();
		}
	}
	
	public void setDefaultShaderProgram(int handle) {
        for(ContentSettings content: aContents) {
            content.setDefaultShaderProgram(handle);
        }
    }

    public void setDefaultObject3D(Object3D obj) {
        for(ContentSettings content: aContents) {
            content.setDefaultObject3d(obj);
        }
    }


    public float[] getInfinitePose() {
        return _infinitePose;
    }


    /**
     * Infers the device's natural orientation from the current rotation and configuration: a
     * rotation of 0 or 180 while in landscape, or 90 or 270 while in portrait, means a
     * landscape-natural device. Example: a tablet held at ROTATION_0 in landscape returns
     * ORIENTATION_LANDSCAPE; a phone at ROTATION_90 in landscape returns ORIENTATION_PORTRAIT.
     */
    public int getDeviceDefaultOrientation(){
		WindowManager windowManager =  (WindowManager) _appContext.getSystemService(Context.WINDOW_SERVICE);
		  
		Configuration config          = _appContext.getResources().getConfiguration();
		int rotation            = windowManager.getDefaultDisplay().getRotation();
		  
		return ( ((rotation == Surface.ROTATION_0   || rotation == Surface.ROTATION_180) &&
		        config.orientation == Configuration.ORIENTATION_LANDSCAPE)
		        || ((rotation == Surface.ROTATION_90  || rotation == Surface.ROTATION_270) &&
		            config.orientation == Configuration.ORIENTATION_PORTRAIT))
		       ? Configuration.ORIENTATION_LANDSCAPE
		       : Configuration.ORIENTATION_PORTRAIT;
	}

	
	/**
	 * Draws all contents for one frame; _optimize is passed to each content, and its first element
	 * is cleared before always-fullscreen contents are drawn.
	 */
	public void drawWithPoseAndProjection(float[] pose, float[] proj, boolean[] _optimize)
    {
		float _sx, _sy, _sz;
		
		//Calculate content bounding box
	    RectF contentBoundingBox = null;
        for(ContentSettings content: aContents) {
            // The union of all content bounding boxes starts from null; if it stays null, nothing
            // below runs and nothing is drawn.
            contentBoundingBox = RectUtils.RectFUnion(contentBoundingBox, content.getBoundingBox());
        }

        if (contentBoundingBox != null) {

            //compute properly scaled matrix!
    		if(!_finalPoseInited || QCARutils.getInstance(_appContext, _activity).isNewProjAndReset() &&  _fullscreenRect != null) {
    		    
    		    
    		    // If contents are not loaded yet, _finalPoseInited stays false and the rebuild is
    		    // retried on the next frame.
    		    if(areContentsLoaded()) {
        			//compute FinalPose for Fullscreen
        		    WindowManager windowManager =  (WindowManager) _appContext.getSystemService(Context.WINDOW_SERVICE);
        			// Adjusts the display rotation by the natural orientation: for
        			// portrait-natural devices (value 1) it is unchanged, for landscape-natural
        			// ones (value 2) it is raised by one. Example: a landscape-natural tablet at
        			// ROTATION_270 gives 3 + 2 - 1 = 4, and the modulo below turns that into 0.
        			int rotation = windowManager.getDefaultDisplay().getRotation() + getDeviceDefaultOrientation() - 1 ;
        			rotation %= 4;//0,1,2,3
        			
        			// Receives _finalPose to fill for the given projection and rotation, and
        			// returns the size that scaleCorrection compares with the view frame.
        			_finalPoseSize = MathUtils.bringToFrontToFinalPose(proj, _finalPose ,rotation);
        			_finalPoseInited = true;
        			
        			// Converts view-frame pixels to final-pose units; it requires non-null
        			// _viewFrame and _fullscreenRect. Example: a final size of 400 by 300 with an
        			// 800 by 600 view frame gives min(0.5, 0.5) = 0.5.
        			float scaleCorrection = Math.min(_finalPoseSize.x / (_viewFrame.right - _viewFrame.left) , _finalPoseSize.y / ( _viewFrame.bottom - _viewFrame.top));
        			
        			double _realFullscreenRectWidth = (_fullscreenRect.right - _fullscreenRect.left) * scaleCorrection;
        			double _realFullscreenRectHeight = (_fullscreenRect.bottom - _fullscreenRect.top) * scaleCorrection;
        			double _realFullscreenRectLeft = _fullscreenRect.left * scaleCorrection;
        			double _realFullscreenRectTop = _fullscreenRect.top * scaleCorrection;
        			
        			// Left and top are rounded while right and bottom are rounded up, so the rect
        			// covers the whole scaled area. Example: left 10.4 and width 20.3 give left 10
        			// and right ceil(30.7) = 31.
        			_realFullscreenRect = new RectF((float) Math.round(_realFullscreenRectLeft), (float) Math.round(_realFullscreenRectTop), (float) (Math.ceil(_realFullscreenRectLeft + _realFullscreenRectWidth)), (float) (Math.ceil(_realFullscreenRectTop + _realFullscreenRectHeight)));
        			
        			float screenScaling;
        			
        			// Fill takes the larger ratio so the content covers the rect and may be
        			// cropped; Contain takes the smaller so it fits inside. Example: a 200 by 100
        			// rect with a 100 by 100 box gives 2 for Fill and 1 for Contain.
        			if(_fullscreenScaleMode == ARFullscreenScaleMode.Fill)
        			    screenScaling = Math.max((_realFullscreenRect.right - _realFullscreenRect.left) / contentBoundingBox.width() , (_realFullscreenRect.bottom - _realFullscreenRect.top) / contentBoundingBox.height());
        			else
        			    screenScaling = Math.min((_realFullscreenRect.right - _realFullscreenRect.left) / contentBoundingBox.width() , (_realFullscreenRect.bottom - _realFullscreenRect.top) / contentBoundingBox.height());
        			
        			// Distance from the content box centre to the target centre, in scaled units.
        			// Example: box left 64, width 256, target width 256 gives (128 + 256 - 256) *
        			// s / 2 = 64s, since the box centre 192 is 64 right of the target centre 128.
        			float realMarginX = ((2 * contentBoundingBox.left + contentBoundingBox.width()) - _currentTargetWidth) * screenScaling / 2;
        			float realMarginY = ((2 * contentBoundingBox.top + contentBoundingBox.height()) - _currentTargetHeight) * screenScaling / 2;
        			
        			// Offset of the fullscreen rect centre from the view frame centre in view
        			// pixels; it is converted with scaleCorrection below and subtracted from the
        			// margins.
        			float h_ortho = _fullscreenRect.left + _fullscreenRect.width() / 2 - _viewFrame.width() / 2;
        			float v_ortho = _fullscreenRect.top + _fullscreenRect.height() / 2 - _viewFrame.height() / 2;
        			
        			realMarginY = realMarginY - v_ortho * scaleCorrection;
        			realMarginX = realMarginX - h_ortho * scaleCorrection;
        			
        			// The X and Y margins are applied to translation entries 12 and 13 with axes
        			// and signs matching the screen rotation; rotation 2 leaves the translation
        			// unchanged.
        			if(rotation == 0) {
        				_finalPose[4 * 3 + 0] -= realMarginY;
        				_finalPose[4 * 3 + 1] += realMarginX;
        			} else 
        				if(rotation == 1) {
        					_finalPose[4 * 3 + 0] -= realMarginX;
        						_finalPose[4 * 3 + 1] -= realMarginY;
        				} else if (rotation == 3) {
        					_finalPose[4 * 3 + 0] += realMarginX;
        					_finalPose[4 * 3 + 1] += realMarginY;
        				}
        			
        			// The scale component is set separately on every frame, so only the rebuilt
        			// matrix is stored here.
        			_finalPoseSComponent.setMatrix(_finalPose);
        			
        			//position matrix far away and rotate if necessary
        			for(int i=0;i<_finalPose.length;i++) {
        			    _infinitePose[i] = _finalPose[i];
        			}
        						
        			// Overwrites entries of the copy with values of plus or minus 0.0001,
        			// depending on rotation; rotation 2 keeps the plain copy.
        			if(rotation == 0) {
        				_infinitePose[4 * 0 + 1] = _infinitePose[4 * 1 + 0] = -0.0001f;
        			} else if (rotation == 1) {
        				_infinitePose[4 * 0 + 0] = 0.0001f;
        				_infinitePose[4 * 1 + 1] = -0.0001f;
        			} else if (rotation == 3) {
        				_infinitePose[4 * 0 + 0] = -0.0001f;
        				_infinitePose[4 * 1 + 1] = 0.0001f;
        			}

        		}
    		}

    		// The scale is recomputed every frame from the current bounding box even when the pose
    		// is cached, and is uniform on all three axes; before any rebuild it is 1.
    		if(_realFullscreenRect != null)
    		{
    		    if(_fullscreenScaleMode == ARFullscreenScaleMode.Fill)
                    _sx = Math.max((_realFullscreenRect.right - _realFullscreenRect.left) / contentBoundingBox.width() , (_realFullscreenRect.bottom - _realFullscreenRect.top) / contentBoundingBox.height());
                else
                    _sx = Math.min((_realFullscreenRect.right - _realFullscreenRect.left) / contentBoundingBox.width() , (_realFullscreenRect.bottom - _realFullscreenRect.top) / contentBoundingBox.height());
           	
    			_sy = _sx;
    			_sz = _sx;
    		} else {
    		    _sx = _sy = _sz = 1;
    		}
        
		_finalPoseSComponent.setSx(_sx);
		_finalPoseSComponent.setSy(_sy);
		_finalPoseSComponent.setSz(_sz);
	
		
		// Raw tracked pose for this frame; the blend below reads it together with the scaled
		// fullscreen component.
		_trackedPoseSComponent.setMatrix(pose);
	
		
	
		//send pose to draw!
		getProperPoseMatrix(_finalPoseSComponent, _trackedPoseSComponent, _currentPose);
		
		// Always-fullscreen contents use the scaled fullscreen pose directly, without the
		// animation blend.
		float _alwaysFSPose[] = new float[16];
		_finalPoseSComponent.getMatrix(_alwaysFSPose);
		
		boolean thereAreFullscreenElements = false;
		
		// Depth testing is off between contents and is switched on only around a content that does
		// not disable it, so each content starts from the same GL state.
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		
		
        for(ContentSettings content: aContents) {
        	if(!content.isAlwaysFullscreen()) {
	        	if(!content.isDisableDepthTest())
	        	    GLES20.glEnable(GLES20.GL_DEPTH_TEST);
	        	
	        	content.drawWithPoseAndProjection(_currentPose, proj, _optimize);
	        	
	        	if(!content.isDisableDepthTest())
	        		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        	}
        	else {
        		thereAreFullscreenElements = true;
        	}
        }
        
        // Always-fullscreen contents are drawn in a second pass after all others, with depth
        // testing still off.
        if(thereAreFullscreenElements) {
        	_optimize[0] = false;
        	for(ContentSettings content: aContents) {
            	if(content.isAlwaysFullscreen()) {
    	        	content.drawWithPoseAndProjection(_alwaysFSPose, proj, _optimize);
            	}
            }
        }
        
        }
    }


    
    //NORMAL-FULLSCREEN =========================================================================
	public void showFullscreen(boolean yes) {
		
		float _time = 0.0f;
	
		if(yes) {
			conditionsAddRemove("fullscreen", "normalscreen");
		} else {
			conditionsAddRemove("normalscreen", "fullscreen");
		}
		
		
		if( yes != _fNotF )	{
			
			// Current time in seconds since the shared ARTime origin, the same clock
			// getProperPoseMatrix reads.
			_time = (float)(new Date().getTime() - ARTime.getInstance().getOrigin().getTime()) / 1000;
			
			_fNotF = yes;
			_fAnimStartTime = _time;
			_fAnimEndTime = _time + 0.5f;
			
		
			try {
				JSONObject dict = new JSONObject();
				dict.put("targetName", _name);
				dict.put("fullscreen", _fNotF);
				notifyFullscreenChanged(dict);
		
			} catch (JSONException e) {
				// A failure only skips the event; the new state and the animation window are
				// already set.
				System.out.println("TargetSettings: showFullscreen: JSONException: " + e);
			}
		}
	}
	
	private void notifyFullscreenChanged(JSONObject dict){
		if(_arDelegate != null) {
			 _arDelegate.notifyAREventWithData(AREventType.AR_FULLSCREENCHANGED, dict);
		}
	}
	
	
	/**
	 * Returns to the tracked pose immediately, without animation, event or condition change.
	 */
	public void resetFullscreenState() {
		_fullscreenAmount = 0;
		_fNotF = false;
	  	_fAnimEndTime = 0;
		_fAnimStartTime = 0;
	}


		
	/**
	 * Writes the pose to draw into out. When progress sits at 0 with normal screen requested, or
	 * at 1 with fullscreen requested, a matrix is copied directly; otherwise it interpolates
	 * between the two components.
	 */
	private void getProperPoseMatrix(SComponentMatrix _fullscreen, SComponentMatrix _trackingPose, float[] out) {
		float time = 0f;
		float deltaTime = 0;
		float lamda = 0;
		
		if ( _fullscreenAmount == 0.0f && _fNotF == false ) {
			_trackingPose.getMatrix(out);
		} else if ( _fullscreenAmount == 1.0f && _fNotF == true ) {
			_fullscreen.getMatrix(out);
		}
		else {
			time = (float)(new Date().getTime() - ARTime.getInstance().getOrigin().getTime()) / 1000;
			
			// Before the window the factor is 0 and after it 1, which lets the next frame reach
			// the direct-copy branch.
			if ( time < _fAnimStartTime ) {
				lamda = 0f;
			}else if (time > _fAnimEndTime ) {
				lamda = 1f;
			}else {
				deltaTime = _fAnimEndTime - _fAnimStartTime;
			
				if(deltaTime == 0) {
					lamda = 0.5f;
				} else {
					lamda = (time - _fAnimStartTime) / deltaTime;
					// Smoothstep easing 3t² - 2t³: halfway (t = 0.5) stays 0.5, a quarter in (t =
					// 0.25) gives 0.15625.
					lamda = lamda * lamda * (3 -2 * lamda);
				}
			}

				
			// Toward fullscreen the blend runs from tracked to fullscreen; toward normal screen
			// from fullscreen to tracked, so progress is stored as 1 - lamda.
			if (_fNotF == true ) {
				_trackingPose.slerpToWithParamInto(_fullscreen, lamda, _currentPoseSComponent);
				_fullscreenAmount = lamda;
			}else {
				_fullscreen.slerpToWithParamInto(_trackingPose, lamda, _currentPoseSComponent);
				_fullscreenAmount = 1 - lamda;
			}
		
			_currentPoseSComponent.getMatrix(out);
		}

	}
	
	
	/**
	 * Does nothing; scheduled operations have no effect on this target.
	 */
	@Override
	public void scheduleOperationNameWithParams(String Name, JSONObject dict) {
		
	}
	
	/**
	 * Returns the content hit at (x, y), or null. A hit replaces the current pick when its Z is
	 * higher or its vote is larger, so the result depends on list order. Example: A (vote 2, z 0),
	 * then B (vote 1, z 1) picks B by Z; a later C (vote 2, z 0) then wins by vote over the stored
	 * 1.
	 */
	public ContentSettings contentAt(int x, int y) {
	
	    ContentSettings atPoint = null;
	    int  maxVote = 0;

		for (ContentSettings content: aContents) {
		    
		    int vote = content.pointInside(x,y);
		    
		    if(vote != 0) {
		        if(atPoint == null || atPoint.getPositioning().getZ() < content.getPositioning().getZ() || vote > maxVote) {
		            atPoint = content;
		            maxVote = vote;
		        }
			} 
			
		}
		
		return atPoint;
	}
	
   
	/**
	 * Fills this target from JSON and appends contents and aspects without clearing earlier ones,
	 * so calling it twice duplicates them. Any JSONException is only printed and stops parsing at
	 * that point, keeping whatever was already set or added.
	 */
	public void parse(JSONObject dict) {
		JSONArray csettings;
		JSONArray saspects;

		try {
			_name = dict.getString("targetName");
			_campaignId = dict.getString("campaignId");
		
			this._fullscreenOnTrackingLoss = false;
			
			// isNull is also true for a missing key, so absent flags stay false.
			if(!dict.isNull("fullscreenOnTrackingLoss")) {
				this._fullscreenOnTrackingLoss = dict.getBoolean("fullscreenOnTrackingLoss");
			}
			
			this._fullscreenAlways = false;
			
			if(!dict.isNull("fullscreenAlways")) {
				this._fullscreenAlways = dict.getBoolean("fullscreenAlways");
			}
			
			this._normalScreenOnTrackingFound = false;
			
			if(!dict.isNull("normalScreenOnTrackingFound")) {
				this._normalScreenOnTrackingFound = dict.getBoolean("normalScreenOnTrackingFound");
			}
			
			// An unrecognised string keeps the previous mode, but it is still copied as the
			// original mode.
			if(dict.has("fullscreenScaleMode") && !dict.isNull("fullscreenScaleMode")) {
			    String sm = dict.optString("fullscreenScaleMode");
			    if(sm.equals("contain"))
			        _fullscreenScaleMode = ARFullscreenScaleMode.Contain;
			    else if (sm.equals("fill"))
			        _fullscreenScaleMode = ARFullscreenScaleMode.Fill;
			    _originalFullscreenScaleMode = _fullscreenScaleMode;
			}
			
			// Without targetSize the current size keeps its old value, which is 0 on a fresh
			// object.
			if(dict.has("targetSize")) { 
			    JSONObject tsize = dict.getJSONObject("targetSize");
			    _targetWidth = tsize.getInt("width");
			    _targetHeight = tsize.getInt("height");
			    _currentTargetWidth = _targetWidth;
			    _currentTargetHeight = _targetHeight;
			}
		
			csettings = dict.getJSONArray("contentSettings");
			ContentSettings contentSettings;
			
			// Maps contentId to content so aspects can find their contents; a duplicate id keeps
			// only the last content.
			HashMap<String, ContentSettings> cindex = new HashMap<String, ContentSettings>();
			
			int csettings_length = csettings.length();
			for(int i=0; i< csettings_length;i++)  {
				

				contentSettings = new ContentSettings(_appContext, _activity);
				contentSettings.parseSettings(csettings.getJSONObject(i));
				
				this.addContent(contentSettings);
				
				cindex.put(contentSettings.getContentId(), contentSettings);
				
			}
			
			
			//Handle ASPECTS
			
			 saspects = dict.optJSONArray("aspects");
		        
		    if(saspects != null) {
		    	
		    	int saspect_length = saspects.length();
		    	
		    	for(int i=0; i < saspect_length; i++)  {
		    		JSONObject saspect = saspects.getJSONObject(i);

		    		// Each aspect is linked to contents through the id map, after all contents
		    		// have been parsed.
		    		AspectSettings as = AspectSettings.aspectWithDict(saspect);
		    		this.addAspect(as);
		    		as.associate(cindex);
		    	}
		    }
			
		} catch (JSONException e) {
			System.out.println("TargetSettings: parse: JSONException: " + e);
		}

	}
 
    
    
    /**
     * Only the landscape and portrait constants change conditions; any other value is just stored.
     */
    public void setOrientation(int orientation) {
        this.orientation  = orientation;
        if(orientation == Configuration.ORIENTATION_LANDSCAPE)
            conditionsAddRemove("landscape", "portrait");
        if(orientation == Configuration.ORIENTATION_PORTRAIT)
            conditionsAddRemove("portrait", "landscape");
    }
    
    public int getOrientation() {
        return this.orientation;
    }
    
    /**
     * Aspects are re-evaluated only when the set really changed, so repeating the same request
     * does nothing.
     */
    private void conditionsAddRemove(String add, String remove) {
        
        HashSet<String> before = new HashSet<String>(_conditions);
        
        if(add != null)
            _conditions.add(add);
        if(remove != null)
            _conditions.remove(remove);
        
        if(!_conditions.equals(before)) {
            System.out.println("CONDITIONS " + _conditions);          
            activateAspects();
        }
    }
    
    /**
     * Recomputes which aspects are active, starting from the parsed size and original scale mode;
     * each active aspect with a positive size or a valid mode overrides them, so the last matching
     * aspect in the list wins. An aspect with no condition array is never active, and one with an
     * empty array is always active.
     */
    private void activateAspects() {
        
        if(aAspects != null) {
            int w = _targetWidth;
            int h = _targetHeight;
            ARFullscreenScaleMode sm = _originalFullscreenScaleMode;
            
            HashSet<AspectSettings> aset = new HashSet<AspectSettings>();
            HashSet<AspectSettings> bset = new HashSet<AspectSettings>();
            
            
            for(AspectSettings aspect : aAspects) {
                //before
                if(aspect.isActive())
                    bset.add(aspect);
                
                boolean isActive = true;
                if(aspect.getConditions() != null) {
                    int cond_length = aspect.getConditions().length();
                    for(int i=0;i<cond_length;i++)  {
                        String cnd = aspect.getConditions().optString(i, null);
                        // A condition entry that is not a string reads as null, which is never in
                        // the set, so the aspect stays inactive.
                        if(!_conditions.contains(cnd)) {
                            isActive = false;
                            break;
                        }
                    }
                } else {
                    isActive = false;
                }
                
                aspect.setActive(isActive);
                
                
                if(isActive) {
                    if(aspect.getTargetWidth() > 0) w = aspect.getTargetWidth();
                    if(aspect.getTargetHeight() > 0) h = aspect.getTargetHeight();
                    if(aspect.getFullscreenScaleMode() != ARFullscreenScaleMode.Invalid) sm = aspect.getFullscreenScaleMode();
                    aset.add(aspect);
                    System.out.println("ACTIVATING " + aspect.getName());
                }
            }
            
            
            // Changes are measured against the current values before they are overwritten below.
            boolean changedTS = false;
            
            if(w != _currentTargetWidth || h != _currentTargetHeight)
                changedTS = true;
            
            boolean changedC = false;
            boolean changedSM = false;
            
            if(sm != _fullscreenScaleMode)
                changedSM = true;
            
            
            _currentTargetWidth = w;
            _currentTargetHeight = h;
            _fullscreenScaleMode = sm;
            
            if(aContents != null) {
                
                for(ContentSettings cs: aContents) {
                    if(changedTS)
                        cs.refreshTargetSize();
                    // mergeAspect runs on every content, even after one has already reported a
                    // change.
                    boolean mgres = cs.mergeAspect();
                    if(changedC || mgres)
                        changedC = true;
                }
            }
            
            if(changedTS || changedC || changedSM)
                _finalPoseInited = false;
            
            
            // The previous active state was read before setActive, so these set differences yield
            // exactly the aspects that switched on and those that switched off.
            HashSet<AspectSettings> activatedAspects = new HashSet<AspectSettings>(aset);
            activatedAspects.removeAll(bset);
            HashSet<AspectSettings> deactivatedAspects = new HashSet<AspectSettings>(bset);
            deactivatedAspects.removeAll(aset);
            
            notifyAspectActivated(activatedAspects);
            notifyAspectDeactivated(deactivatedAspects);
            
            
        }
        
    }


    /**
     * Sends one event per deactivated aspect, naming the target and the aspect; nothing is sent
     * without a delegate.
     */
    private void notifyAspectDeactivated(HashSet<AspectSettings> deactivatedAspects) {
        try {
            if(_arDelegate != null) {
                for(AspectSettings aspect: deactivatedAspects) {
                    JSONObject dict = new JSONObject();
                    dict.put("targetName", _name);
                    dict.put("aspectName", aspect.getName());                    
                    _arDelegate.notifyAREventWithData(AREventType.AR_ASPECTDEACTIVATED, dict);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
    }


    /**
     * Sends one event per newly activated aspect, built the same way as the deactivation events.
     */
    private void notifyAspectActivated(HashSet<AspectSettings> activatedAspects) {
        try {
            if(_arDelegate != null) {
                for(AspectSettings aspect: activatedAspects) {
                    JSONObject dict = new JSONObject();
                    dict.put("targetName", _name);
                    dict.put("aspectName", aspect.getName());
                    _arDelegate.notifyAREventWithData(AREventType.AR_ASPECTACTIVATED, dict);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
    }


    /**
     * Returns true as soon as any content reports that its aspect will change; false when there
     * are no contents.
     */
    private boolean analyzeContentsChanged() {
        if(aContents != null) {
            for(ContentSettings cs: aContents) {
                if(cs.aspectWillChange())
                    return true;
            }
        }    
        return false;
    }
    
}
