/*
 * Runs an OpenGL augmented-reality view. Each frame it drains a queue of scheduled operations,
 * reads the camera frame through native calls, picks the tracked target, and drives that target's
 * contents through tracking-found, tracking-lost, fullscreen and screenshot transitions. Targets
 * live in a shared vector indexed by currentTarget. Outside requests are queued and run at the
 * start of onDrawFrame, so they change that state on the render thread; they arrive as op_ methods
 * looked up by name through reflection, or as pushed target settings. While nothing is tracked,
 * frames go to image, code and cloud recognizers, and their callbacks are forwarded to the
 * AREventDelegate. Touches on the current target's contents become tap, double-tap, swipe and move
 * events.
 */
package com.norrelin.artrackingmobile.ARTrackingMobile;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.qualcomm.QCAR.QCAR;
import com.norrelin.artrackingmobile.ARCommon.AR_EAGLView;
import com.norrelin.artrackingmobile.ARCommon.ApplicationIniter;
import com.norrelin.artrackingmobile.ARCommon.FlexibleBackground;
import com.norrelin.artrackingmobile.ARCommon.Object3D;
import com.norrelin.artrackingmobile.ARCommon.QCARutils;
import com.norrelin.artrackingmobile.ImageRecognitors.CatchoomRecognitor;
import com.norrelin.artrackingmobile.ImageRecognitors.ImageRecognitor;
import com.norrelin.artrackingmobile.ImageRecognitors.ImageRecognitorDelegate;
import com.norrelin.artrackingmobile.ImageRecognitors.ScanlineRenderer;
import com.norrelin.artrackingmobile.ImageRecognitors.VuforiaVSRecognitor;
import com.norrelin.artrackingmobile.ImageRecognitors.ZBarRecognitor;
import com.norrelin.artrackingmobile.TargetContents.ARQueryParser;
import com.norrelin.artrackingmobile.TargetContents.ContentSettings;
import com.norrelin.artrackingmobile.TargetContents.Querable;
import com.norrelin.artrackingmobile.TargetContents.TargetSettings;
import com.norrelin.utils.RectUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EAGLView extends AR_EAGLView implements ApplicationIniter, ImageRecognitorDelegate
{
	/**
	 * Set by the down of a double tap and cleared by its up. While true, onDown reports
	 * AR_DOUBLETAP instead of storing the touched content for a later swipe or tap.
	 */
	private boolean doubleTap = false;
    /**
     * When true, the background is drawn by a FlexibleBackground instead of the native renderer,
     * GL blending is not enabled, and tracking lost or found turns its gray mode on or off.
     */
    private boolean customVideoBackground = false;
    private FlexibleBackground _bgRenderer = null;
    /**
     * Filled from the "msg" parameter of op_makeScreenshot, attached to the next screenshot event,
     * then cleared so it is sent once.
     */
    private String _shareMessage = null;
    
    // non continusly stored variables
    private float[] _lastValidPose = new float[16];
    
    /**
     * Set by op_forceTarget. While non-null, onDrawFrame selects this target even when no
     * trackable is active, and the frame treats it as found and then lost. It is cleared on the
     * first frame that ends with a valid current target.
     */
    private String forcedTargetName = null;
    
    /**
     * Only the constructors that take an Activity call init. The others leave the target list,
     * operation queue, touch map and gesture detector unset.
     */
    public EAGLView(Context context) {
        super(context);
    }
    
    public EAGLView(Context context, Activity activity) {
        super(context, activity);
        init(context.getApplicationContext(), activity);
    }
    
    public EAGLView(Context context, Activity activity, boolean customVideoBackground) {
		super(context, activity);
        // Set before init because init does not reset this flag.
        setCustomVideoBackground(customVideoBackground);
        init(context.getApplicationContext(), activity);
	}
    
    public EAGLView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public void setCustomVideoBackground(boolean customVideoBackground) {
        this.customVideoBackground = customVideoBackground;
    }

    // State of app
	private boolean _fullscreen;
	public boolean getFullscreen() {
		return _fullscreen;
	}
	public void setFullscreen(boolean fullscreen) {
		this._fullscreen = fullscreen;
	}
	
	/**
	 * Only records a request in goFullscreen, which onDrawFrame applies. Entering is requested
	 * only while tracking; leaving can be requested at any time.
	 */
	public void toggleFullscreen() {
		if (!_fullscreen) {
			if (_isTracking)
				goFullscreen = true;
		} else {
			goFullscreen = false;
		}
	}
	
	private boolean _isTracking;
	public boolean isTracking() {
		return _isTracking;
	}
	
	private boolean _isContentLoaded;
	public boolean isContentLoaded() {
		return _isContentLoaded;
	}
	
    // Communication objects
	private AREventDelegate _eventDelegate;
    public AREventDelegate getEventDelegate() {
		return _eventDelegate;
	}
	public void setEventDelegate(AREventDelegate eventDelegate) {
		this._eventDelegate = eventDelegate;
        // Existing targets receive the new delegate here. Targets created later get it in
        // forTargetPushTargetSettings.
        for (TargetSettings target : targets)
        {
            target.setARDelegate(_eventDelegate);
        }
	}
	
    // variables for fullscreen transition
	private boolean goFullscreen;
    /**
     * -1 means no reason, 0 means fullscreen was asked for by op_showFullscreen, and 1 means it
     * was entered because tracking was lost. Only reason 1 is undone automatically when tracking
     * is found again on a target with getNormalScreenOnTrackingFound.
     */
    private int _lastFullScreenReason;
	
    // target variables
    private int currentTarget;
    /**
     * Contents are loaded before currentTarget changes, because loading unloads the target at the
     * old index. An index outside the list loads nothing, but still unloads the old target, and
     * currentTarget is still set and the change is still notified.
     */
    public void setCurrentTarget(int index)
    {
	// Calling with the same index does nothing, so repeated per-frame calls with the tracked
	// target do not reload its contents.
	if(currentTarget!=index){
	    loadContentsForTarget(index);
	    currentTarget = index;
	    notifyCurrentTarget();
	}
    }
    public void setCurrentTargetByName(String name)
    {
	// An unknown name maps to -1, which unloads the current target and notifies a null target.
	setCurrentTarget(targetIndexByName(name));
    }
    
	// touch simulated screen gesture variables
	private PointF touchStart;
	/**
	 * Updated on each reported scroll, so move deltas are measured from the last notified point.
	 */
	private PointF lastTouchCoord;
	/**
	 * Time of the last press in seconds of SystemClock.elapsedRealtime, compared with the lift
	 * time to tell swipes from slow drags.
	 */
	private double currentTouchStart;
    
    // variables for controlling tracking
    private boolean contentsFinished;
    private boolean _deactivationInProgress;
    /**
     * False after init. Until enableTracking is called, onDrawFrame only clears the screen.
     */
    private boolean trackingEnabled;
    
    public void disableTracking()
    {
        trackingEnabled = false;
    }
    
    public void enableTracking()
    {
	trackingEnabled = true;
    }
    
	/**
	 * Gesture thresholds in pixels and seconds, set in init: a swipe needs at least 40 px along
	 * one axis, at most max(0.33 of that, 50 px) across, and at most 0.3 s.
	 */
	private double minimumGestureLength;
	private double maximumVariance;
	private double maximumSwipeInterval;
    
    /**
     * Holds the content under the current press. Only the key 0L is used, so a single touch is
     * tracked at a time.
     */
    private Map<Long, ContentSettings> touchDict;
	private Vector<TargetSettings> targets;
	/**
	 * Built in init over the same targets vector, so query results follow every addition and
	 * removal.
	 */
	private ARQueryParser queryParser;
	
	// none stored but permanent
	private Object3D videoQuad;
	/**
	 * Guarded by its own monitor; filled from any thread and drained on the render thread.
	 */
	private Vector<Runnable> _operations;

    // variables for screenshot generation
    private Bitmap _screenshot;
    /**
     * Consumed at the end of the next frame that has a camera image and a valid current target.
     */
    private boolean _needScreenshot;
    public Bitmap getScreenshot() {
        return _screenshot;
    }
    public void setScreenshot(Bitmap screenshot)
    {
        _screenshot = screenshot;
    }
    public boolean getNeedScreenshot() {
        return _needScreenshot;
    }
    public void setNeedScreenshot(boolean needScreenshot)
    {
        _needScreenshot = needScreenshot;
    }
    
    // variables used in fullscreen transitions
    private RectF _fullscreenRect;
    
    public RectF getFullscreenRect() {
        return _fullscreenRect;
    }
    public void setFullscreenRect(RectF fullscreenRect)
    {
        _fullscreenRect = fullscreenRect;
    }
    
    // hint variables
    private AROptionsProvider _optionsProvider;
    public AROptionsProvider getOptionsProvider() {
        return _optionsProvider;
    }
    public void setOptionsProvider(AROptionsProvider optionsProvider)
    {
        _optionsProvider = optionsProvider;
    }
    
    // android-specific variabled
    private Context _appContext;
    private Activity _activity;
    
    // platform-specific variables
    private boolean _targetSearchEnabled;
    private boolean _codesSearchEnabled;
    private boolean _cloudSearchEnabled;
    private ImageRecognitor _imageRecognitor;
    private ImageRecognitor _codeRecognitor;
    private ImageRecognitor _cloudRecognitor;
    private ScanlineRenderer _scanlineRenderer;
	private GestureDetector gestureDetector;
    
    // Each flag is passed on to its recognizer, and given to it when it is created.
    public void setTargetSearchEnabled(boolean enabled)
    {
        _targetSearchEnabled = enabled;
        if (_imageRecognitor != null)
            _imageRecognitor.setEnabled(enabled);
    }
    public boolean getTargetSearchEnabled() {
        return _targetSearchEnabled;
    }
    public void setCodesSearchEnabled(boolean enabled)
    {
        _codesSearchEnabled = enabled;
        if (_codeRecognitor != null)
            _codeRecognitor.setEnabled(enabled);
    }
    public boolean getCodesSearchEnabled() {
        return _codesSearchEnabled;
    }
    public void setCloudSearchEnabled(boolean enabled)
    {
        _cloudSearchEnabled = enabled;
        if (_cloudRecognitor != null)
            _cloudRecognitor.setEnabled(enabled);
    }
    public boolean getCloudSearchEnabled() {
        return _cloudSearchEnabled;
    }
    
	
	/**
	 * Requires a non-null Activity for the GestureDetector. It resets all tracking, fullscreen and
	 * screenshot state and creates the collections that later methods index without null checks.
	 */
	private void init(Context appContext, Activity activity)
	{
	    _appContext = appContext;
	    _activity = activity;
	    
	    gestureDetector = new GestureDetector(activity, new MyGestureDetector());
	   
	    // state
	    _fullscreen = false;
	    _isTracking = false;
	    goFullscreen = false;
	    _lastFullScreenReason = -1;
	    
	    // targets
	    currentTarget = -1;
	    contentsFinished = false;
	    trackingEnabled = false;
	    touchDict = new HashMap<Long, ContentSettings>();
	    targets = new Vector<TargetSettings>();
	    
	    // non-premament ID
	    queryParser = new ARQueryParser();
	    // The parser shares this vector rather than a copy, so it must be set after targets is
	    // created.
	    queryParser.setTargets(targets);
	    
	    // screenshots
	    _screenshot = null;
	    _needScreenshot = false;
	    
	    // onDrawFrame preparation
	    _imageRecognitor = null;
	    _operations = new Vector<Runnable>();
	    _scanlineRenderer = null;
	    
	    // state variables
	    _targetSearchEnabled = false;
	    _deactivationInProgress = false;

	    // parameters
	    minimumGestureLength = 40;
	    maximumVariance = 50;
	    maximumSwipeInterval = 0.3;
        
        // variables for transitions in fullscreen
        _fullscreenRect = new RectF();
	}
	
	/**
	 * Drops references and releases the recognizers before the superclass finalizer runs.
	 */
	@Override
	protected void finalize() throws Throwable
	{ 
	    _eventDelegate = null;
	    touchDict = null;
	    targets = null;
	    queryParser = null;
	    _operations = null;
	    _scanlineRenderer = null;
		videoQuad = null;
	    destroyImageRecognitor();
	    super.finalize();
	}
	
	/**
	 * Detaching the delegates stops recognizers from calling back into this view, and releasing
	 * them stops their sensor readings. The screen that shows this view calls it when destroyed.
	 */
	public void destroyImageRecognitor()
	{
		if (_imageRecognitor != null) {
			_imageRecognitor.setDelegate(null);
			_imageRecognitor.setOptionsProvider(null);
			_imageRecognitor.release();
		}
		if (_codeRecognitor != null) {
			_codeRecognitor.setDelegate(null);
			_codeRecognitor.setOptionsProvider(null);
			_codeRecognitor.release();
		}
		if (_cloudRecognitor != null) {
			_cloudRecognitor.setDelegate(null);
			_cloudRecognitor.setOptionsProvider(null);
			_cloudRecognitor.release();
		}
	}
	
    /**
     * Unloads the target at currentTarget before loading the new one. currentTarget must be -1 or
     * a valid index, because any other value is passed to targets.get.
     */
    private void loadContentsForTarget(int targetIndex)
    {
	if(currentTarget>-1){
	    targets.get(currentTarget).unloadContents();
	}
        if (targetIndex >= 0 && targetIndex < targets.size())
        {
            TargetSettings target = targets.get(targetIndex);
	    // The shared quad and shader are given before loading, so contents that rely on defaults
	    // have them when loadContents runs.
	    target.setDefaultObject3D(videoQuad);
	    target.setDefaultShaderProgram(shaderProgramID);
	    target.loadContents();
        }
    }
    
	/**
	 * Linear search that returns the first target with an equal name, or -1 when none matches; a
	 * null name matches nothing.
	 */
	private int targetIndexByName(String name)
	{
	    int i = 0;
	    for (TargetSettings target : targets)
	    {
	        if (target.getName().equals(name))
			{
	            return i;
			}
	        ++i;
	    }
	    return -1;
	}
	
    /**
     * Requires a valid currentTarget, because targets.get is called without a range check. It
     * unloads that target and returns the view to the untracked, non-fullscreen state.
     */
    public void resetTracking()
    {
        TargetSettings target = targets.get(currentTarget);
        target.unloadContents();
        
        _fullscreen = false;
        _isTracking = false;
        goFullscreen = false;
	
        currentTarget = -1;
        contentsFinished = false;
    }
    
    /**
     * Queued to run on the render thread. An existing target with the same name and the same
     * campaignId is only reactivated. Otherwise it is replaced in place, and a new name is
     * appended and registered with its "path".
     */
    public void forTargetPushTargetSettings(final String targetName, final JSONObject targetSettings)
    {
        scheduleOperation(new Runnable() {
	    @Override
	    public void run()
	    {
		int idx = targetIndexByName(targetName);
		if (idx >= 0 && idx < targets.size())
		{
		    TargetSettings old = targets.get(idx);
		    try{
		    	// If the settings lack "campaignId", the exception is logged and the old target is
		    	// replaced as if the ids differed.
		    	if(targetSettings.getString("campaignId").equals(old.getCampaignId())){
		    		qUtils.activateTarget(old.getName());
		    		return;
		    	}
		    } catch(JSONException e){
		        System.out.println("EAGLView: forTargetPushTargetSettings: JSONException: " + e);
		    }
		    // Contents must be unloaded before removal. Later code reloads the slot through
		    // loadContentsForTarget, which then unloads the new, unloaded object instead of the
		    // old one.
		    if (idx == currentTarget)
		        old.unloadContents();
		    // Removing and then inserting at the same index keeps every other target's index, and
		    // currentTarget, valid.
		    targets.remove(idx);
		}
		TargetSettings newTarget = new TargetSettings(_appContext, _activity);
		newTarget.setARDelegate(_eventDelegate);       
		newTarget.parse(targetSettings);
				
		if (idx < 0) {
		    targets.add(newTarget);
		    // The "path" key is optional; without it the new target is only added to the list.
		    if(targetSettings.has("path")){
			try{
			    String targetSettingsPath = targetSettings.getString("path");
			    if(targetSettingsPath!=null){
				qUtils.addTargetNameAtPath(newTarget.getName(),targetSettingsPath);				
			    }
			} catch(JSONException e){
			    System.out.println("EAGLView: forTargetPushTargetSettings: JSONException: " + e);
			}
		    }
		} else {
		    targets.insertElementAt(newTarget, idx);
		    // A replaced current target gets its new contents loaded and the change notified at
		    // once; any other replaced target is reactivated for tracking.
		    if (currentTarget == idx) {
			loadContentsForTarget(currentTarget);
			notifyCurrentTarget();
		    }
		    else {
			qUtils.activateTarget(newTarget.getName());
		    }
		}
	    }
	});
    }
    
    public void executeOperationOnQueryWithParamsForCampaignId(String opName, String query, JSONObject params, String campaignId)
    {
        // The parser resolves the query to contents of the given campaign; each one queues the
        // named operation itself.
        Vector<Querable> contents = queryParser.parseQueryForCampaignId(query, campaignId);
        for (Querable content : contents)
        {
            content.scheduleOperationNameWithParams(opName, params);
        }
    }
    
    public void scheduleOperationNameWithParams(String opName, JSONObject params)
    {
        try
		{
            // The method is looked up now, so an unknown name is logged immediately and nothing is
            // queued. For example, "showFullscreen" resolves to op_showFullscreen(JSONObject).
            // getMethod finds only public methods.
            Method method = getClass().getMethod("op_" + opName,  JSONObject.class);
            scheduleOperation(new Runnable() {
                    @Override
                    public void run() 
                    {
                        try 
			{
                            // Runs later on the render thread. An exception thrown inside the op_
                            // method arrives wrapped in InvocationTargetException and is only
                            // logged.
                            method.invoke(EAGLView.this, params);
			} 
			catch (IllegalArgumentException e) 
			{
                            System.out.println("EAGLView: scheduleOperationNameWithParams: IllegalArgumentException: " + e);
			} 
			catch (IllegalAccessException e) 
			{
                            System.out.println("EAGLView: scheduleOperationNameWithParams: IllegalAccessException: " + e);
			} 
			catch (InvocationTargetException e) 
			{
                            System.out.println("EAGLView: scheduleOperationNameWithParams: InvocationTargetException: " + e);
			}
                    }
		});
		}
		catch (NoSuchMethodException e) 
		{
            System.out.println("EAGLView: scheduleOperationNameWithParams: NoSuchMethodException: " + e);
		}
    }
    
    public void scheduleOperation(Runnable op)
    {
        // Callable from any thread; the lock is the same one executeOperations holds while
        // draining.
        synchronized (_operations) 
		{
            _operations.add(op);
        }
    }
    
    public void executeOperations()
    {
        synchronized (_operations) 
		{
            // Each operation is removed only after it runs. An operation that schedules another on
            // this thread re-enters the lock, and the new one runs in the same drain. Other
            // threads that schedule block until the drain ends.
            while (_operations.size() > 0) 
			{
                Runnable op = _operations.get(0);
                op.run();
                _operations.remove(0);
            }
        }
    }
    
    /**
     * True when there is no valid current target or it has no contents; otherwise it reports
     * whether that target's contents have finished loading.
     */
    public boolean contentsStable()
    {
		boolean result = true;
		if (currentTarget >= 0 && currentTarget < targets.size())
		{
		    TargetSettings target = targets.get(currentTarget);
			if (target.getNContents() != 0)
			    result = target.areContentsLoaded();
	    }
	    return result;
    }
    
    /**
     * Only the image and cloud recognizers are refreshed; the code recognizer has no options
     * provider.
     */
    public void refreshOptions()
    {
        if (_imageRecognitor != null) 
            _imageRecognitor.refreshOptions();
        if (_cloudRecognitor != null)
            _cloudRecognitor.refreshOptions();
    }
    
    public void commitSearch()
    {
        if (_imageRecognitor != null) 
            _imageRecognitor.commitSearch();
        if (_cloudRecognitor != null)
            _cloudRecognitor.commitSearch();
    }
    
    public void actualizeResults(JSONArray ids)
    {
        if (_imageRecognitor != null)
            _imageRecognitor.actualizeResults(ids);
        if (_cloudRecognitor != null)
            _cloudRecognitor.actualizeResults(ids);
    }
	
    @Override
    protected void setup3dObjects()
    {
	// Builds the shared unit quad: 4 vertices and 6 indices, that is two triangles. Targets, the
	// scanline and the custom background use it as their default geometry.
	videoQuad = new Object3D();
	
	videoQuad.setNumVertices(4L);
	videoQuad.setVertices(Quad.quadVertices);
	videoQuad.setNormals(Quad.quadNormals);
	videoQuad.setTexCoords(Quad.quadTexCoords);
	
	videoQuad.setNumIndices(6);
	videoQuad.setIndices(Quad.quadIndices);
	
	videoQuad.setTexture(null);
    }
	
    @Override
    public void initShaders()
    {
        // The quad draw below needs the shader program and attribute handles that the superclass
        // sets up here.
        super.initShaders();
        painfulWaiting();
    }
	
    private void painfulWaiting()
    {
        // Binds the program and the quad's vertex, normal and texture attributes, then issues one
        // indexed draw of the quad right after the shaders are built.
        GLES20.glUseProgram(shaderProgramID);
        GLES20.glVertexAttribPointer(vertexHandle, 3, GLES20.GL_FLOAT, false, 0, videoQuad.getVerticesBuffer());
        GLES20.glVertexAttribPointer(normalHandle, 3, GLES20.GL_FLOAT, false, 0, videoQuad.getNormalsBuffer());
        GLES20.glVertexAttribPointer(textureCoordHandle, 2, GLES20.GL_FLOAT, false, 0, videoQuad.getTexCoordsBuffer());
        
        GLES20.glEnableVertexAttribArray(vertexHandle);
        GLES20.glEnableVertexAttribArray(normalHandle);
        GLES20.glEnableVertexAttribArray(textureCoordHandle);
        
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, videoQuad.getNumIndices(), GLES20.GL_UNSIGNED_SHORT, videoQuad.getIndicesBuffer());
    }
    
    // Object Callbacks
    public void op_removeTarget(JSONObject params)
    {
	// optString returns an empty string for a missing key. An empty name is turned into null to
	// mean "any target of the campaign".
	String name = params.optString("name");
	if(name!=null && name.length()==0){
	    name = null;
	}
	String campaignId = params.optString("campaignId");
	// Because optString never yields null, this check passes even without "campaignId", which then
	// only matches targets whose campaign id is empty.
	if (campaignId != null){ 
	    int idx;
	    if(name!=null && (idx = targetIndexByName(name))>=0 && idx < targets.size()){
		TargetSettings current = targets.get(idx);
		// The index was found by name, so this reduces to both name and campaign matching. The
		// target is then deactivated without a callback.
		if(!current.getName().equals(name) || (current.getName().equals(name) && current.getCampaignId().equals(campaignId))){
		    qUtils.deactivateTarget(name,null);
		}
	    }
	    int i = 0;
	    for (TargetSettings target : targets){
		// With a name, both name and campaign must match; without one, the first target of the
		// campaign is removed. The break also stops the loop before it iterates a vector just
		// changed.
		if((name!=null && target.getName().equals(name) && target.getCampaignId().equals(campaignId)) || (name==null && target.getCampaignId().equals(campaignId))){
		    if (i == currentTarget) {
			// Removing the current target first unloads its contents and notifies a null target
			// while the index is still valid.
			setCurrentTarget(-1);
		    } else if (i < currentTarget) {
			// Removing an earlier entry shifts later ones down by one. For example, current 3 with
			// index 1 removed becomes 2.
			--currentTarget;
		    }
		    targets.remove(target);
		    break;
		}
		++i;
	    }
	}
    }
    
    public void op_unloadTarget(JSONObject params)
    {
        try {
            // getString throws when "name" is missing, so nothing is removed and the exception is
            // logged.
            String name = params.getString("name");
            if (name != null){
                int i = 0;
                for (TargetSettings target : targets) {
                    if (target.getName().equals(name)) {
                        if (i == currentTarget) {
                            setCurrentTarget(-1);
                        } else if (i < currentTarget) {
                            --currentTarget;
                        }
                        targets.remove(target);
			break;
                    }
                    ++i;                    
                }
		// The name is also removed from qUtils even when no target of that name was in the list.
		qUtils.removeTarget(name);
            }
        } catch (JSONException e) {
            System.out.println("EAGLView: op_unloadTarget: JSONException: " + e);
        }
    }
    
    public void op_activateTarget(JSONObject params)
    {
        try {
            String name = params.getString("name");
            if (name != null)
            {
                qUtils.activateTarget(name);
            }
        } catch (JSONException e) {
            System.out.println("EAGLView: op_activateTarget: JSONException: " + e);
        }
    }
    
    public void op_deactivateTarget(JSONObject params)
    {
        try {
            if(params.has("name")){
                final String name = params.getString("name");
		//here i should deactivate all the cloud targets
		qUtils.deactivateCloudTargets();
		qUtils.deactivateTarget(name, new Runnable() {
			@Override
			public void run(){
			    int idx = targetIndexByName(name);
			    TargetSettings oldtarget = null;
			    if(idx>=0 && idx<targets.size()){
				oldtarget = targets.get(idx);
			    }
			    if(oldtarget!=null){
				// Clears the target's own fullscreen state whether or not it is the current
				// target.
				oldtarget.resetFullscreenState();
			    }
			    if(currentTarget==idx){
				// A fullscreen-on-loss target shown fullscreen without tracking reports the loss
				// and pauses here, because onDrawFrame will not do it once currentTarget is -1.
				if(oldtarget!=null && oldtarget.getFullscreenOnTrackingLoss()){
				    if(_fullscreen){
					if(!_isTracking){
					    notifyTrackingLost();
					    oldtarget.pauseContents();
					}
				    }
				} 
				_fullscreen = false;
				goFullscreen = false;
				_lastFullScreenReason = -1;
				currentTarget = -1;
				// Consumed by onDrawFrame. The next loss is then not turned into fullscreen, and
				// the scanline is drawn.
				_deactivationInProgress = true;
			    }
			}
		    });
            }
        } catch (JSONException e) {
            System.out.println("EAGLView: op_deactivateTarget: JSONException: " + e);
        }
    }
    
    public void op_disableTracking(JSONObject params) {
        disableTracking();
    }
    
    public void op_enableTracking(JSONObject params) {
        enableTracking();
    }
    
    public void op_makeScreenshot(JSONObject params)
    {
        if (params != null)
            if (params.has("msg"))
                try {
                    // The message is only stored; notifyScreenshotReady adds it to the event.
                    _shareMessage = params.getString("msg");
                } catch (JSONException e) {
                    System.out.println("EAGLView: op_makeScreenshot: JSONException: " + e);
                }
        _needScreenshot = true;
    }
    
    public void op_showFullscreen(JSONObject params)
    {
        try {
	    // Requires a boolean "fullscreen"; otherwise it logs and changes nothing. The switch
	    // itself happens in onDrawFrame, and entering only while tracking.
	    goFullscreen = params.getBoolean("fullscreen");
            if (!_fullscreen) {
                // Reason 0 marks a requested fullscreen, which tracking found does not undo.
                if (goFullscreen)
                    _lastFullScreenReason = 0;
            }
        } catch (JSONException e) {
            System.out.println("EAGLView: op_showFullscreen: JSONException: " + e);
        }
    }
    
    public void op_forceTarget(JSONObject params){
	String name = params.optString("name");
	if(name!=null && name.length()==0){
	    name = null;
	}
	String campaignId = params.optString("campaignId");
	// Both a non-empty name and a target with that name and campaign are needed; otherwise nothing
	// is forced.
	if (campaignId != null && name!=null){ 
	    int idx;
	    if(name!=null){
		if((idx = targetIndexByName(name))>=0 && idx < targets.size()){
		    TargetSettings current = targets.get(idx);
		    if(current.getName().equals(name) && current.getCampaignId().equals(campaignId)){
			forcedTargetName = name;
		    }
		}
	    }
	}
    }
    
    public void op_unloadCurrentTarget(JSONObject params) {
        if (currentTarget >= 0) {
            TargetSettings target = targets.get(currentTarget);
	    String name = target.getName();
	    // Cleared first so the contents are unloaded while the index still points at the target
	    // being removed.
	    setCurrentTarget(-1);
	    targets.remove(target);
	    qUtils.removeTarget(name);
        }
    }
        
    // Helper methods
    private void notifyCurrentTarget()
	{
	    if (_eventDelegate != null)
        {
			if (currentTarget >= 0 && currentTarget < targets.size())
            {
				_eventDelegate.notifyAREventWithTarget(AREventType.AR_TARGETCHANGED, targets.get(this.currentTarget));
            }
			else
            {
				_eventDelegate.notifyAREventWithTarget(AREventType.AR_TARGETCHANGED, null);
            }
		}
	}

    /**
     * Besides the event, a custom background is switched to gray while tracking is lost.
     */
    private void notifyTrackingLost()
    {
        if (_eventDelegate != null)
        {
	  if (currentTarget >= 0 && currentTarget < targets.size())
            {
	      _eventDelegate.notifyAREventWithTarget(AREventType.AR_TRACKINGLOST, targets.get(this.currentTarget));
            }
            else
            {
	      _eventDelegate.notifyAREventWithTarget(AREventType.AR_TRACKINGLOST, null);
            }
        }
        
	// override when the app should use it
	if (customVideoBackground && _bgRenderer != null) 
	{
	    _bgRenderer.setGray(true);
	} 
    }
    
	private void notifyTrackingFound()
    {
		if (_eventDelegate != null)
        {
			if (currentTarget >= 0 && currentTarget < targets.size())
            {
				_eventDelegate.notifyAREventWithTarget(AREventType.AR_TRACKINGFOUND, targets.get(this.currentTarget));
            }
			else
            {
				_eventDelegate.notifyAREventWithTarget(AREventType.AR_TRACKINGFOUND, null);
            }
		}
		// override when the app should use it
		if (customVideoBackground && _bgRenderer != null) 
		{
			_bgRenderer.setGray(false);
		}
	}
    
    private void notifyCampaignRecognized(JSONObject data)
    {
        if (_eventDelegate != null)
            _eventDelegate.notifyAREventWithData(AREventType.AR_CAMPAIGNRECOGNIZED, data);
    }
    
    /**
     * The ambiguous results are wrapped under "multipleData" in the event data.
     */
    private void notifyMultipleCampaignsRecognized(JSONArray multipleData)
    {
        if (_eventDelegate != null)
        {
            try {
                JSONObject data = new JSONObject();
                data.put("multipleData", multipleData);
                _eventDelegate.notifyAREventWithData(AREventType.AR_CAMPAIGNRECOGNIZED_MULTI, data);
            } catch (JSONException e) {
                System.out.println("EAGLView: notifyMultipleCampaignsRecognized: JSONException: " + e);
            }
        }
    }

    /**
     * The cloud results are wrapped under "cloudResults" in the event data.
     */
    private void notifyCloudRecognized(JSONArray multipleData)
    {
        if (_eventDelegate != null)
        {
            try {
                JSONObject data = new JSONObject();
                data.put("cloudResults", multipleData);
                _eventDelegate.notifyAREventWithData(AREventType.AR_CLOUDRECOGNIZED, data);
            } catch (JSONException e) {
                System.out.println("EAGLView: notifyMultipleCampaignsRecognized: JSONException: " + e);
            }
        }
    }

    private void notifyRecognitionError()
    {
        if (_eventDelegate != null)
            _eventDelegate.notifyAREventWithData(AREventType.AR_RECOGNITIONERROR, null);
    }
	
    private void notifyScreenshotReady(JSONObject data)
    {
        if (_eventDelegate != null) {
            // The share message is sent with one screenshot only, then cleared.
            if (_shareMessage != null) {
                try {
                    data.put("shareMessage", _shareMessage);
                } catch (JSONException e) {
                    System.out.println("EAGLView: notifyScreenshotReady: JSONException: " + e);
                }
                _shareMessage = null;
            }
            _eventDelegate.notifyAREventWithData(AREventType.AR_SCREENSHOTREADY, data);
        }
    }
    
    private void notifyMove(JSONObject data)
    {
        if (_eventDelegate != null)
        {
            _eventDelegate.notifyAREventWithData(AREventType.AR_TOUCHMOVE, data);
        }
    }
    
	public void initApplication() {
	}
	
	public void initApplicationAR() {
	}
	
	/**
	 * The native hints are applied only after QCAR initialisation.
	 */
	public void postInitQCAR() {
		QCAR_setHints();
	}
	
	// ImageRecognitorDelegate implementation
    public void recognitorRecognized(ImageRecognitor recognitor, JSONObject data)
    {
        notifyCampaignRecognized(data);
    }
    
    public void recognitorRecognizedAmbiguously(ImageRecognitor recognitor, JSONArray multipleData)
    {
        notifyMultipleCampaignsRecognized(multipleData);
    }
    
    /**
     * The HTTP status is not forwarded; listeners get only a recognition error.
     */
    public void recognitorFailWithError(ImageRecognitor recognitor, int httpStatus)
    {
        notifyRecognitionError();
    }

    public void recognitorRecognizedCloud(ImageRecognitor recognitor, JSONArray multipleData){
	notifyCloudRecognized(multipleData);
    }


    // View overrides
    public void onDrawFrame(GL10 gl) 
    {
        // A native data holder is created every frame, and each path below releases it with
        // deinitDataHolder.
        long dataHolderPtr = initDataHolder();
        // Queued operations run first, so the frame's tracking logic sees their changes.
        executeOperations();
        
        // The projection is rebuilt only when flagged and the camera is running, using the current
        // view size.
        if (toUpdateProjectionMatrix && QCARutils.status.APPSTATUS_CAMERA_RUNNING == qUtils.getAppStatus())
	{
            toUpdateProjectionMatrix = false;
            QCAR.onSurfaceChanged(getWidth(), getHeight());
            qUtils.setViewSize(new Point(getWidth(), getHeight()));
            qUtils.updateProjectionMatrix();
        }
	
	// With tracking disabled or the camera stopped, the frame is only cleared.
	if(trackingEnabled && qUtils.getCameraRunning())
	{	
	    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
	 
	    // Render video background
	    if (!customVideoBackground)
	    {
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
	    }
	    
	    //get Frame Image
	    boolean success = getFrameImage(dataHolderPtr);
	    
	    // Without a camera image nothing is drawn this frame, and the buffers are not presented.
	    if (!success) {
		// this means no data was obtained from camera
		deinitDataHolder(dataHolderPtr);
            } else {
		// check current tracking state
		boolean lostTracking = false;
		// No active trackable and no forced target: tracking is treated as lost unless the current
		// target keeps showing fullscreen on loss.
		if (getNumActiveTrackables(dataHolderPtr) <= 0 && forcedTargetName == null) 
		{
		    TargetSettings oldtarget = null;
		    if(currentTarget >= 0 && currentTarget < targets.size())
		    {
			oldtarget = targets.get(currentTarget);      
		    }

		    // For a fullscreen-on-loss target with no deactivation pending, _isTracking is left as
		    // it was. The per-target block then detects the loss itself and goes fullscreen, and
		    // no new search is started.
		    if (oldtarget == null || !oldtarget.getFullscreenOnTrackingLoss() || _deactivationInProgress) 
		    {
			boolean wasTracking = _isTracking;
			_isTracking = false;
			lostTracking = wasTracking && !_isTracking;
			if (wasTracking)
			    notifyTrackingLost();
			// Image recognition runs only on frames without a trackable, and only once the
			// recognizer exists and is idle.
			searchNewMarkers(getImaPtr(dataHolderPtr));
		    }
		} else {
		    if (forcedTargetName == null) {
			String trackableName = getTrackableName(dataHolderPtr);
			DeleteLocalRef(trackableName);
			// The tracked name selects the target; a name not in the list selects -1.
			setCurrentTargetByName(trackableName);
		    } else {
			setCurrentTargetByName(forcedTargetName);
		    }
		}
		// Codes are searched on every frame with an image, tracked or not.
		searchCodes(getImaPtr(dataHolderPtr));

		// variables used to notify devs about state transition
		if (currentTarget >= 0 && currentTarget < targets.size()) {                     
		    TargetSettings target = targets.get(currentTarget);
		    
		    // The target gets the orientation last set from outside on every frame.
		    target.setOrientation(lastOrientation);
		    
		    boolean wasTracking = _isTracking;
		    _isTracking = getNumActiveTrackables(dataHolderPtr) > 0;
		    
		    // A forced target that is not tracked natively reports tracking found and is then
		    // treated as lost. It therefore takes the fullscreen-on-loss or pause path below.
		    if(!wasTracking && !_isTracking && forcedTargetName!=null){
			notifyTrackingFound();
			lostTracking = true;
		    }
		    
		    forcedTargetName = null;
		    
		    if(!lostTracking){
			lostTracking = wasTracking && !_isTracking;
		    }
		    
		    if (lostTracking) 
		    {                       
			if (target.getFullscreenOnTrackingLoss() && !_deactivationInProgress) 
			{
			    if (!_deactivationInProgress) 
			    {
				// Reason 1 is recorded only when not already fullscreen, so a requested fullscreen
				// keeps reason 0.
				if (!_fullscreen) 
				    _lastFullScreenReason = 1;
				
				goFullscreen = true;
				_fullscreen = true;
			    }
			} 
			else 
			{
			    notifyTrackingLost();
			    // Contents are paused on loss only when not fullscreen; in fullscreen they keep
			    // playing.
			    if (!_fullscreen)
				target.pauseContents();
			}
			_deactivationInProgress = false;
		    }
		    
		    // now get tracking
		    if (!wasTracking && _isTracking)
		    {
			notifyTrackingFound();
			
			// Fullscreen is left on regained tracking only if tracking loss caused it and the
			// target asks for it.
			if (target.getNormalScreenOnTrackingFound() && _fullscreen == true && _lastFullScreenReason == 1) 
			{
			    goFullscreen = false;
			}
			
			if (!_fullscreen)
			{
			    target.playContents();
			}
		    }
		    
		    boolean wasContentLoaded = _isContentLoaded;
		    _isContentLoaded = target.areContentsLoaded();
		    // Contents that finish loading while tracking start playing on that frame.
		    if (!wasContentLoaded && _isContentLoaded &&_isTracking) {
			target.playContents();
		    }
		    
		    // Leaving fullscreen takes effect at once, with a loss reported if nothing is tracked.
		    // Entering, below, takes effect only while tracking.
		    if (!goFullscreen && _fullscreen) 
		    {
			_fullscreen = goFullscreen;
			// when in no-target fullscreen is tracking lost
			if (!_isTracking) 
			{
			    notifyTrackingLost();
			    target.pauseContents();
			}
		    }    
		    
		    if (goFullscreen && !_fullscreen)
		    {
			if (_isTracking)
			    _fullscreen = goFullscreen;
		    }
		    
		    drawVideoBackground();
		    
		    // draw following targets in AR manner. In fullscreen mode only the current showed target used
		    if (!_isTracking && !target.getFullscreenOnTrackingLoss() || _deactivationInProgress) 
                    {
			drawScanLine();
                    } 
                    else 
                    {
			// only show when tracking was found
			if (RectUtils.RectFIsEmpty(_fullscreenRect)) 
			{
			    // With no fullscreen rectangle set, the whole view is used.
			    target.setFullscreenRect(new RectF(0, 0, getWidth(), getHeight()));
			} 
			else 
			{
			    target.setFullscreenRect(_fullscreenRect);
			}
			
			target.setViewFrame(new RectF(0, 0, getWidth(), getHeight()));
			target.setFullscreenScaling(0.9f);
			
			// Targets with getFullscreenAlways are shown fullscreen regardless of the view's
			// state.
			target.showFullscreen(_fullscreen || target.getFullscreenAlways());
			
			float[] projection = new float[16];
			// The projection matrix is copied from the native matrix kept by qUtils into a
			// 16-float array.
			getProjection(qUtils.getProjectionMatrixPtr(), projection);
			
			boolean[] modified = new boolean[1];
			modified[0] = false;
			if (_isTracking)
			{
			    // While tracking, the fresh camera pose is used; otherwise the target's infinite
			    // pose is used for the kept-on-loss display.
			    getPose(dataHolderPtr, _lastValidPose);
			    target.drawWithPoseAndProjection(_lastValidPose, projection, modified);
			}
			else{
			    target.drawWithPoseAndProjection(target.getInfinitePose(), projection, modified);
			}
                    }
		    
		    if(!_isTracking){
			// A pending deactivation is cleared once a frame without tracking has been drawn.
			_deactivationInProgress = false;
		    }
		    
		    // finish: drawing
		    Renderer_getInstance_end();	

		    deinitDataHolder(dataHolderPtr);
		    
		    if (_needScreenshot)
		    {
			
			int[] glViewport = new int[4];
			
			GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, glViewport, 0);
			int w = glViewport[2];
			// Height adds twice the viewport's y offset and rows are read from y 0. For a viewport
			// (0, 40, 720, 1200) this gives w 720, h 1280, 2880 bytes per row and 3,686,400 bytes.
			int h = glViewport[3] + glViewport[1] * 2;
			int bytesPerRow = w * 4;
			int myDataLength = bytesPerRow * h;
		
			ByteBuffer buffer_temp = ByteBuffer.allocateDirect(myDataLength).order(ByteOrder.nativeOrder());
			ByteBuffer buffer = ByteBuffer.allocateDirect(myDataLength).order(ByteOrder.nativeOrder());
			GLES20.glReadPixels(glViewport[0], 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer_temp);
			
			// flip rows vertically
			for (int i = 0; i < h; ++i)
			{
			    buffer_temp.position(i * bytesPerRow);
			    buffer.position((h - 1 - i) * bytesPerRow);
			    for (int j = 0; j < bytesPerRow; ++j) buffer.put(buffer_temp.get());
			}
			
			JSONObject data = new JSONObject();
			try {
			    // Rewound so the listener reads the pixels from the start.
			    buffer.rewind();
			    data.put("buffer", buffer);
			    data.put("w", w);
			    data.put("h", h);
			    data.put("bitsPerComponent", 8);
			    data.put("bytesPerRow", bytesPerRow);
			    notifyScreenshotReady(data);
			    
			} catch (JSONException e) {
			    System.out.println("EAGLView: onDrawFrame: JSONException: " + e);
			}
			_needScreenshot = false;
		    }
                } 
		else
		{
		    // A camera image but no valid current target: only the background and scanline are
		    // drawn.
		    drawVideoBackground();
		    drawScanLine();
                    Renderer_getInstance_end();
		    _deactivationInProgress = false;
		    
		    deinitDataHolder(dataHolderPtr);
		}
	    }
	}
	else
	{
	    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);		
	
	    Renderer_getInstance_end();
	    deinitDataHolder(dataHolderPtr);
	}
    }
    
	private void searchNewMarkers(long imaPtr)
    {
		
        // The first call only creates the recognizers, so no recognition happens on that frame.
        // Later calls start one when the recognizer is idle and target search is enabled.
        synchronized(this)
		{	
            if (_imageRecognitor == null)
			{
                initImageRecognitor();
            }
			else if (!_imageRecognitor.isSearching())
			{
                if (_targetSearchEnabled)
				{
                    _imageRecognitor.recognize(imaPtr);
                }
            }
        }
    }
    
    private void initImageRecognitor() {
        // Needs _optionsProvider set before the first search, because the search URL is read from
        // it here.
        _imageRecognitor = new CatchoomRecognitor(_appContext, (String)_optionsProvider.getAROption("catchoomSearchURL"));
        _imageRecognitor.setDelegate(this);
        _imageRecognitor.setOptionsProvider(_optionsProvider);
        _imageRecognitor.setEnabled(_targetSearchEnabled);
        _imageRecognitor.refreshOptions();
		// The cloud recognizer is created here together with the image recognizer.
		initCloudRecognitor();
    }
    
	private void searchCodes(long imaPtr)
    {
        // Same lazy pattern as searchNewMarkers: the first call creates the recognizer, and later
        // calls scan only when it is idle and code search is enabled.
        synchronized(this) {
            if (_codeRecognitor == null) {
				initCodeRecognitor();
            } 
			else if (!_codeRecognitor.isSearching())
			{
                if (_codesSearchEnabled)
				{
                    _codeRecognitor.recognize(imaPtr);
                }
            }
        }
    }


    private void initCodeRecognitor()
    {
        // The code recognizer gets no options provider, unlike the other two.
        _codeRecognitor = new ZBarRecognitor(_appContext);
        _codeRecognitor.setDelegate(this);
        _codeRecognitor.setEnabled(_codesSearchEnabled);
    }

	private void initCloudRecognitor() {
		_cloudRecognitor = new VuforiaVSRecognitor(_appContext);
		_cloudRecognitor.setDelegate(this);
		_cloudRecognitor.setOptionsProvider(_optionsProvider);
		_cloudRecognitor.setEnabled(_cloudSearchEnabled);
		_cloudRecognitor.refreshOptions();
	}
    
    private void drawScanLine()
    {
        // The scanline is wanted if any existing recognizer asks for it.
        boolean shouldRender = false;
		
		if (_imageRecognitor != null)
			shouldRender = shouldRender || _imageRecognitor.shouldRenderScanline();
        
		if (_codeRecognitor != null)
			shouldRender = shouldRender || _codeRecognitor.shouldRenderScanline();
		
		if (_cloudRecognitor != null)
			shouldRender = shouldRender || _cloudRecognitor.shouldRenderScanline();

		
		if (shouldRender)
		{
            // The renderer is created once, sized to the default display, and keeps those sizes
            // afterwards.
            if (_scanlineRenderer == null) {

				WindowManager windowManager = (WindowManager) _appContext.getSystemService(Context.WINDOW_SERVICE);
				Display defaultDisplay = windowManager.getDefaultDisplay();
				_scanlineRenderer = new ScanlineRenderer(defaultDisplay.getWidth(), defaultDisplay.getHeight());
				_scanlineRenderer.setDefaultObject3d(videoQuad);
            }
            // Even when a recognizer asks for it, the scanline is drawn only while target search
            // is enabled.
            if (_targetSearchEnabled)
			{
        	    _scanlineRenderer.draw(getWidth(), getHeight());
            }
        }
    }
    
    /**
     * Set from outside and passed to the current target on every drawn frame.
     */
    private int lastOrientation;
    @Override
    public boolean onTouchEvent(MotionEvent event) 
    {
    	// The gesture detector sees every event. For up and cancel, the view's own handler result
    	// replaces its return value.
    	boolean ret = gestureDetector.onTouchEvent(event);
    	
    	 switch (event.getAction()) {
     	case MotionEvent.ACTION_UP:

				ret = onTouchUp(event);
				break;
     	
     	case MotionEvent.ACTION_CANCEL:

            ret = onTouchCancel(event);
            break;
            
     	} 
        return ret;
	}

    public void setLastOrientation(int lastOrientation) {
		this.lastOrientation = lastOrientation;
	}

    public int getLastOrientation() {
	return lastOrientation;
    }
    
    private boolean onDoubleTapDown(MotionEvent e) {
    	doubleTap = true;
    	return true;
	}
	private boolean onDoubleTapUp(MotionEvent e) {
		
		doubleTap = false;
		
		return true;
	}
    
    /**
     * Classifies the finished press as a horizontal swipe, a vertical swipe, or a tap on the
     * content stored by onDown. It relies on touchStart having been set there.
     */
    private boolean onTouchUp(MotionEvent event)
    {
    	if(currentTarget>=0){
    		TargetSettings target = targets.get(currentTarget); 
			
            Long touchId = 0L;
			
            PointF pointEnd = new PointF(event.getX(), event.getY());
            double currentTouchEnd = SystemClock.elapsedRealtime() / 1000.0;
            
            double elapsed = currentTouchEnd - currentTouchStart; // assume -> currentTouchEnd >= currentTouchStart
            
            float deltaXX = touchStart.x - pointEnd.x;
            float deltaYY = touchStart.y - pointEnd.y;
            
            float deltaX = Math.abs(deltaXX);
            float deltaY = Math.abs(deltaYY);
			
            ContentSettings content = touchDict.get(touchId);
            // The touch slot is cleared before classifying, so each press yields at most one swipe
            // or tap event.
            touchDict.remove(touchId);
            
            // Example: press at (100,200), lift at (20,210) after 0.2 s. deltaX is 80 (at least
            // 40) and deltaY is 10 (at most max(26.4, 50)). Since deltaXX is 80 > 0, this is a
            // left swipe.
            if ((deltaX >= minimumGestureLength) && (deltaY <= Math.max(deltaX * 0.33, maximumVariance)) && (elapsed <= maximumSwipeInterval) && content != null)
            {
                // horizontal swipe detected
                if (deltaXX > 0)
                {
                    // content swiped left
                    if (_eventDelegate != null)
                    {
                        _eventDelegate.notifyAREventWithContent(AREventType.AR_SWIPE_LEFT, content);
                    }
                }
                else
                {
                    // content swiped right 
                    if (_eventDelegate != null)
                    {
                        _eventDelegate.notifyAREventWithContent(AREventType.AR_SWIPE_RIGHT, content);
                    }
                }
            } 
            else 
            {
                if ((deltaY >= minimumGestureLength) && (deltaX <= Math.max(deltaY * 0.33, maximumVariance)) && (elapsed <=maximumSwipeInterval) && content != null)
                {
                    // vertical swipe detected
                    if (deltaYY > 0)
                    {
                        // content swiped up 
                        if (_eventDelegate != null)
                        {
                            _eventDelegate.notifyAREventWithContent(AREventType.AR_SWIPE_UP, content);
                        }
                    }
                    else
                    {
                        // content swiped down
                        if (_eventDelegate != null)
                        {
                            _eventDelegate.notifyAREventWithContent(AREventType.AR_SWIPE_DOWN, content);
                        }
                    }
                } 
                else 
                {
                    // A tap counts only if the lift point hits the same content object as the
                    // press; moving onto other content or none sends nothing.
                    if (content != null)
                    {
                		PointF p = new PointF(event.getX(), event.getY());
                		ContentSettings newContent = target.contentAt((int)p.x, (int)p.y);
                        if (newContent == content)
                        {
                            if (_eventDelegate != null) 
                            {
                                _eventDelegate.notifyAREventWithContent(AREventType.AR_TAP, content);
                            }
                        }
                    }
                }
            }
			
			
        }
        else
        {
        	// Without a current target any stored touch is discarded.
        	touchDict.clear();
        }

        return true;
    }
        
    /**
     * A cancelled press drops its stored content, so the later up sends no gesture.
     */
    private boolean onTouchCancel(MotionEvent event)
    {
        Long touchId = 0L;
        touchDict.remove(touchId);
        return true;
    }

    
    /**
     * The custom background is created lazily on the render thread with the shared quad as
     * geometry.
     */
    private void drawVideoBackground() {
		if (customVideoBackground) 
		{
			if (_bgRenderer == null)
			{
				_bgRenderer = new FlexibleBackground(_appContext);
				_bgRenderer.setDefaultObject3d(videoQuad);
			}    
			_bgRenderer.draw();
		} 
		else 
		{
			Renderer_getInstance_drawVideoBackground();
		}
	}

    private class MyGestureDetector extends GestureDetector.SimpleOnGestureListener 
    {

		/**
		 * Time of the last notified move, used to throttle onScroll; it starts at construction.
		 */
		long lastNano = System.nanoTime();

    	@Override
		public boolean onDown(MotionEvent e) {
			// Stores the press point and time that onTouchUp uses for swipe detection and onScroll
			// uses for deltas.
			touchStart = new PointF(e.getX(), e.getY());
			lastTouchCoord = touchStart;
			currentTouchStart = SystemClock.elapsedRealtime() / 1000.0;

			if(currentTarget>=0){
				TargetSettings target = targets.get(currentTarget);  
			
				Long touchId = 0L;
			
				ContentSettings content = target.contentAt((int)touchStart.x, (int)touchStart.y);
				if (content != null) 
				{	
					// doubleTap is already set here by onDoubleTapEvent for the second press. Its
					// content is reported as a double tap and not stored, so the lift produces no
					// tap or swipe.
					if(doubleTap){
						if (_eventDelegate != null) 
						{
							_eventDelegate.notifyAREventWithContent(AREventType.AR_DOUBLETAP, content);
						}
					}
					else
						touchDict.put(touchId, content);
				}
			}
			else{
				touchDict.clear();
			}

			return true;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) 
		{
			boolean ret = true;
			switch (e.getAction()) {
		     	case MotionEvent.ACTION_DOWN:
		    	 	ret = onDoubleTapDown(e);
					break;
		     	case MotionEvent.ACTION_UP:
		    	 	ret = onDoubleTapUp(e);
		    	 	break;
			}
			return ret;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			Long touchId = 0L;
			
			// throttle move notifications to one per 200 ms
			long nanoNow = System.nanoTime();
			// 200,000,000 ns is 200 ms. Events within that time of the last notified move are
			// ignored; one 150 ms later is dropped, one 250 ms later is sent.
			if (nanoNow - lastNano < 200000000)
				return true;
			lastNano = nanoNow;
			
			PointF pointMove = new PointF(e2.getX(), e2.getY());
			// The delta is measured from the last notified point, so movement from throttled
			// events is added into the next notification.
			PointF delta = new PointF(pointMove.x - lastTouchCoord.x, pointMove.y - lastTouchCoord.y);
			lastTouchCoord = pointMove;

			ContentSettings content = touchDict.get(touchId);
			if (content != null)
			{
				try {
					// Coordinates and deltas are truncated to whole pixels before being sent.
					Integer x = (int)lastTouchCoord.x;
					Integer y = (int)lastTouchCoord.y;
					Integer dx = (int)delta.x;	
					Integer dy = (int)delta.y;					
					JSONObject data = new JSONObject();
					data.put("contentId", content.getContentId());
					data.put("x", x);
					data.put("y", y);
					data.put("deltaX", dx);
					data.put("deltaY", dy);
					
					notifyMove(data);
				} catch (JSONException e) {
					System.out.println("EAGLView: onScroll: JSONException: " + e);
				}
			}
			return true;
		}
    }

    // Native calls
    private native void QCAR_setHints();
    
    /**
     * initDataHolder returns a native handle. The accessors below read from it, and it must be
     * passed to deinitDataHolder once per frame.
     */
    private native long initDataHolder();
    private native void deinitDataHolder(long ptr);
    private native long getImaPtr(long ptr);
    private native int getNumActiveTrackables(long ptr);
    private native String getTrackableName(long ptr);
    private native void getPose(long ptr, float[] output);
    private native void getProjection(long ptr, float[] output);
    /**
     * Returns false when no camera data was obtained for this frame.
     */
    private native boolean getFrameImage(long ptr);
    
    private native void Renderer_getInstance_drawVideoBackground();
    private native void Renderer_getInstance_end();
    
    private native void DeleteLocalRef(Object ref);
}
