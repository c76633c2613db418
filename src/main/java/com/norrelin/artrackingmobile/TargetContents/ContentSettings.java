/*
 * Holds one target's content configuration parsed from JSON and drives the rendering object for
 * whichever entry of its sequence is current. parseSettings builds a vector of ContentData entries
 * that share one ContentPosition, and loadContentAtIndex creates a VideoTexture, ImageTexture or
 * ImageSequenceTexture for an entry while the previous object keeps drawing until the new one
 * reports through contentLoaded. Named commands reach op_ methods by reflection through
 * scheduleOperationNameWithParams and wait in a queue that each draw call drains after drawing,
 * which is also where outgoing content is unloaded. mergeAspect and aspectWillChange overlay the
 * active ContentSettingsAspect entries on the parsed values, the first applying the result and the
 * second only predicting whether anything would change.
 */
package com.norrelin.artrackingmobile.TargetContents;

import android.app.Activity;
import android.content.Context;
import android.graphics.RectF;

import com.norrelin.artrackingmobile.ARCommon.Object3D;
import com.norrelin.artrackingmobile.ARTrackingMobile.AREventDelegate;
import com.norrelin.artrackingmobile.ARTrackingMobile.AREventType;
import com.norrelin.utils.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ContentSettings construct and handle all the settings related to the content
 * to draw. This object is also in charge of associate settings with the actual
 * content object that render them instantiating different child of ContentBase.
 * Note that this object is NOT the one in charge of putting everything in place
 * regarding shape, position and rotation. This can and should be done using a
 * ContentPosition object, that is created as a reference in the setting
 * definition and can be manipulated during runtime. This positioning is
 * transferred to each individual ContentData object the ContentBase uses to
 * render.
 * 
 * @ingroup targetcontents
 * @interface ContentSettings
 */

public class ContentSettings implements ContentDelegate, Querable {

	/**
	 * Content object for the current index, or null when nothing is loaded, after unloadContent,
	 * or after removal.
	 */
	private ContentBase mContent = null;

	/**
	 * Target object pointer. 
     * Simple autoassign.
     * @interface getTarget setTarget
     */
	private TargetSettings _target;
	
	/**
	 * Positioning object, is the base of operation as every operation on
     * positioning should be applied to this object so that it is propagated to
     * the ContentData objects it contains.Simple autoassign.
     * 
     * @interface getPositioning setPositioning
     */
	private ContentPosition _positioning;
	
	/**
	 * Content ID name
     * Simple autoassign
     * @interface getContentId setContentId
     */
	private String _contentId;
	
	/**
	 * Content specific class specification
     * Simple autoassign
     * @interface getContentClass setContentClass
     */
	private String _contentClass;
	
	/**
	 * Alway Fullscreen flag
     */
	private boolean alwaysFullscreen;
	/**
	 * Disable cull face flag
     */
	private boolean disableCullFace;
	/**
	 * Disble depth write flag
     */
	private boolean disableDepthWrite;
	/**
	 * Disable depth test flag
     */
	private boolean disableDepthTest;
	
	/**
	 * Compensate mirroring flag (defaults to YES)
     */
	private boolean compensateMirroring;
	
	/**
	 * ContendData children objects
     */
	private Vector<ContentData> aSettingArray;
	
	/**
	 * Previous content, kept until the newly loaded content is ready
     */
	private ContentBase oldContent;
	
	/**
	 * Initial visibility
     * Simple autoassign
     * @interface getVisible setVisible
     */
	private boolean _visible;
	

	/**
	 * Skip touch interaction
     * Simple autoassign
     * @interface getSkipInteraction setSkipInteraction
     */
	private boolean _skipInteraction;
	
	/*
	 * Removal state
     * Simple autoassign
     * @interface getRemoved setRemoved
     */
	private boolean _removed;
	
	/**
	 * Shader parameters
     * Simple autoassign
     * @interface getShaderParams setShaderParams
     */
	private ShaderParams _shaderParams;
	
	/**
	 * Default shader program id
     * Simple autoassign
     * @interface getDefaultShaderProgram setDefaultShaderProgram
     */
	private int _defaultShaderProgram;
	
	/**
	 * Default shape (Object3D)
     * Simple autoassign
     * @interface getDefaultObject3d setDefaultObject3d
     */
	private Object3D _defaultObject3d;
	
	/**
	 * Current content index
     */
	private int currentContent;

	
	/**
	 * Content infitine loop behaviour
     * Only for iterating through multiple content setting entries.
     */
	private boolean loop;
	

	/**
	 * Both are handed to the constructor of every content object that loadContentAtIndex creates.
	 */
	private Context _appContext;
	private Activity _activity;

	/**
	 * Overrides consulted by mergeAspect and aspectWillChange in vector order, so a later active
	 * aspect wins over an earlier one.
	 */
	private Vector<ContentSettingsAspect> aspects;

	/**
	 * Pending work run by executeOperations after each draw; the vector is also the lock guarding
	 * it, and it becomes null in finalize, which turns scheduling and draining into no-ops.
	 */
	private Vector<Runnable> operations;

	/**
	 * The sequence exactly as parsed; mergeAspect falls back to it when no active aspect supplies
	 * a sequence, so the parsed entries come back once every aspect is inactive.
	 */
	private Vector<ContentData> baseSequence;

	/**
	 * aSettingArray stays null until parseSettings runs; currentContent -1 means no entry is
	 * loaded, and visibility starts on with interaction and removal off.
	 */
	public ContentSettings(Context appContext, Activity activity) {
		super();

		aspects = new Vector<ContentSettingsAspect>();
		baseSequence = null;
		
		currentContent = -1;
		loop = false;
		compensateMirroring = true;
		setPositioning(null);
		operations = new Vector<Runnable>();
		setShaderParams( new ShaderParams() );
		setVisible(true);
		setSkipInteraction(false);
		oldContent = null;
		setRemoved(false);
		_appContext = appContext;
		_activity = activity;
	}
	
	/**
	 * compensate mirroring in camera device settings override
	 * @return the compensateMirroring
	 */
	public boolean isCompensateMirroring() {
		return compensateMirroring;
	}

	public Object3D getDefaultObject3d() {
		return _defaultObject3d;
	}

	public void setDefaultObject3d(Object3D defaultObject3d) {
		this._defaultObject3d = defaultObject3d;
	}

	public int getDefaultShaderProgram() {
		return _defaultShaderProgram;
	}

	public void setDefaultShaderProgram(int defaultShaderProgram) {
		this._defaultShaderProgram = defaultShaderProgram;
	}

	public TargetSettings getTarget() {
		return _target;
	}

	public void setTarget(TargetSettings target) {
		this._target = target;
	}

	public synchronized ContentPosition getPositioning() {
		return _positioning;
	}

	public synchronized void setPositioning(ContentPosition positioning) {
		this._positioning = positioning;
	}

	public synchronized String getContentId() {
		return _contentId;
	}

	public synchronized void setContentId(String contentId) {
		this._contentId = contentId;
	}	
	
	public synchronized String getContentClass() {
		return _contentClass;
	}

	public synchronized void setContentClass(String contentClass) {
		this._contentClass = contentClass;
	}

	/**
	 * @return the visible
	 */
	public synchronized boolean getVisible() {
		return _visible;
	}

	/**
	 * @param visible the visible to set
	 */
	public synchronized void setVisible(boolean visible) {
		this._visible = visible;
	}
	
	/**
	 * @return the skipInteraction
	 */
	public synchronized boolean getSkipInteraction() {
		return _skipInteraction;
	}

	/**
	 * @param skipInteraction the skipInteraction to set
	 */
	public synchronized void setSkipInteraction(boolean skipInteraction) {
		this._skipInteraction = skipInteraction;
	}
	
	/**
	 * @return the removed flag
	 */
	public synchronized boolean getRemoved() {
		return _removed;
	}

	/**
	 * @param removed the removed flag to set
	 */
	public synchronized void setRemoved(boolean removed) {
		this._removed = removed;
	}

	public synchronized ShaderParams getShaderParams() {
		return _shaderParams;
	}

	public synchronized void setShaderParams(ShaderParams shaderParams) {
		this._shaderParams = shaderParams;
	}
	
	/**
	 * ARTracking delegate
	 */
	private AREventDelegate _arDelegate;

	/**
	 * @return the delegate
	 */
	public AREventDelegate getARDelegate() {
		return _arDelegate;
	}

	/**
	 * @param delegate the delegate to set
	 */
	public void setARDelegate(AREventDelegate delegate) {
		this._arDelegate = delegate;
	}
	
	/** 
	 * Deallocation
	 */
	@Override
	protected void finalize() throws Throwable {
		// Holding the queue lock keeps queued operations from running while content is unloaded;
		// setting the queue to null afterwards makes every later scheduleOperation and
		// executeOperations call do nothing.
		synchronized (operations) {
			unloadContent();
			operations = null;
		}
		super.finalize();
	}
	
	/**
	 * Getters for the aSettingArray property.
	 * @return return the number of children
	 */
	public int getNSettings(){
		return aSettingArray.size();
	}

	
	/**
	 * Getters for the ContentData
	 * @param index
     * @return return the n-th ContentData.
	 */
	public ContentData getContentData(int index){
		return aSettingArray.get(index);
	}
	
	/**
	 * @return the disableCullFace
	 */
	public boolean isDisableCullFace() {
		return disableCullFace;
	}

	/**
	 * @return the disableDepthWrite
	 */
	public boolean isDisableDepthWrite() {
		return disableDepthWrite;
	}

	/**
	 * @return the disableDepthTest
	 */
	public boolean isDisableDepthTest() {
		return disableDepthTest;
	}

	/**
	 * Parse initialization settings from a dictionary object. In this method we
     * extract the information regarding the content creating consequently the
     * needed objects.
     * @see ContentData
	 * @param initDictionary the dictionary containing the information to parse
	 */
	public void parseSettings(JSONObject initDictionary){

		// Any JSONException ends parsing at that point, so keys already read stay applied and
		// later ones are skipped.
		try {
			// Looping is reset on each parse, while every other flag keeps its earlier value when
			// its key is absent.
			loop = false;
			if (initDictionary.has("loop")){
				loop = initDictionary.getBoolean("loop");
			}
			
			if (initDictionary.has("initiallyVisible")){
				setVisible(initDictionary.getBoolean("initiallyVisible"));
			}
			
			if (initDictionary.has("skipInteraction")){
				setSkipInteraction(initDictionary.getBoolean("skipInteraction"));
			}
			
			if (initDictionary.has("compensateMirroring")){
				compensateMirroring = initDictionary.getBoolean("compensateMirroring");
			}
			
			if (initDictionary.has("alwaysFullscreen")){
				setAlwaysFullscreen( initDictionary.getBoolean("alwaysFullscreen") );
			}

			// "sequence" and then "id" are required; a missing one throws here, before any entry
			// is created, so aSettingArray stays as it was.
			JSONArray trgtData = initDictionary.getJSONArray("sequence");

			setContentId(initDictionary.getString("id"));

			if (initDictionary.has("class")){
				setContentClass(initDictionary.getString("class"));
			}

			// Existing entries are kept, so a second parse appends its sequence after the first
			// one instead of replacing it.
			if (aSettingArray == null){
				aSettingArray = new Vector<ContentData>();
			}
			// A positioning object is created only when the key is present; without it every entry
			// gets the null set in the constructor. "rotation" is read only in that case.
			if (initDictionary.has("positioning")){
				JSONObject positioningDict = initDictionary.getJSONObject("positioning");
				setPositioning(new ContentPosition());
				getPositioning().parse(positioningDict);
				if (initDictionary.has("rotation")){
					getPositioning().parseRotation(initDictionary.optJSONObject("rotation"));
				}
			}
			// Content Data objects
			int trgtData_length = trgtData.length();
			// Every entry receives the same ContentPosition instance, so changes made to it later,
			// for example by op_moveAt, reach all entries at once.
			for (int i = 0; i < trgtData_length ; i++) {
				ContentData thisContentData = new ContentData();
				thisContentData.setContainer(this);
				thisContentData.setPositioning(getPositioning());
				thisContentData.initFromDict(trgtData.getJSONObject(i));
				aSettingArray.add(thisContentData);
			}
			// baseSequence refers to the same vector as aSettingArray here; it only diverges once
			// mergeAspect swaps in an aspect's sequence.
			baseSequence = aSettingArray;
			
			// Each key k is stored as "prop_k" with its value and a duration that defaults to 0;
			// for example {"alpha":{"value":0.5,"duration":2}} sets prop_alpha to 0.5 with
			// duration 2.
			if (initDictionary.has("shaderProperties")){
				JSONObject propBag = initDictionary.getJSONObject("shaderProperties");
				JSONArray propBag_names = propBag.names();
				if (propBag_names != null){
					int propBag_names_length = propBag_names.length();
					for (int i = 0; i < propBag_names_length ; i++) {
						String pname = propBag_names.getString(i);
						JSONObject prop = propBag.getJSONObject(pname);
						String prop_name = "prop_"+pname;
						getShaderParams().setFloatParamWithValue(prop_name,(float)prop.getDouble("value"));
						if (prop.has("duration")){
							getShaderParams().setDurationForParam((float)prop.getDouble("duration"),prop_name);
						}else{
							getShaderParams().setDurationForParam(0.0f,prop_name);
						}
					}
				}
			}
			
			// These three flags are changed only when their key is present, and a value that is
			// not a boolean reads as false.
			if (initDictionary.has("disableDepthTest")){
				disableDepthTest = initDictionary.optBoolean("disableDepthTest",false);
			}
			if (initDictionary.has("disableDepthWrite")){
				disableDepthWrite = initDictionary.optBoolean("disableDepthWrite", false);
			}
			if (initDictionary.has("disableCullFace")){
				disableCullFace = initDictionary.optBoolean("disableCullFace",false);
			}
		
		} catch (JSONException e) {
			System.out.println("ContentSettings: parseSettings: JSONException: "+e);
		}
		


	}

	
	/**
	 * Content Loading Management:
     * Loads the first content of the sequence if nothing is loaded yet. The
     * kind of content requested by the settings decides which class is
     * instantiated. When loading is completed that object will notify with
     * the contentLoaded method.
	 */
	public void loadContent() {

		// Only the very first load goes through here; once a content exists, switching goes
		// through loadContentAtIndex or the next/previous methods.
		if (mContent == null) {
			loadContentAtIndex(0);
		}
		
	}

	public void unloadContent() {

		// When no content is loaded the call throws NullPointerException, which is caught and
		// logged, and the state is reset either way, so this may be called repeatedly.
		try{

			mContent.unloadContent ();
		}
		catch(NullPointerException e){
			System.out.println("ContentSettings: unloadContent: NullPointerException: "+e);
		}
		mContent = null;
		oldContent = null;
		// Resetting to -1 makes a following loadNextContent start again at index 0.
		currentContent = -1;
	}

	public void loadNextContent() {

		// Sequences of fewer than two entries are never switched. With loop, index wraps: with 3
		// entries and current 2, (2+1)%3 gives 0. Without loop, index 3 is out of range and
		// loadContentAtIndex ignores it, so the last entry stays.
		if (aSettingArray != null && aSettingArray.size() >= 2) {
			if (loop) {
				loadContentAtIndex((currentContent + 1) % aSettingArray.size());
			} else {
				loadContentAtIndex(currentContent + 1);
			}
		}


	}

	public void loadPrevContent() {

		// With loop, current 0 becomes -1 and then 2 for 3 entries. Without loop, -1 is rejected
		// by loadContentAtIndex, so the first entry stays.
		if (aSettingArray != null && aSettingArray.size() >= 2) {
			if (loop) {
				int idx = currentContent - 1;
				if (idx < 0) {
					idx += aSettingArray.size();
				}
				loadContentAtIndex (idx);
			} else {
				loadContentAtIndex(currentContent - 1);
			}
		}
	}

	public void loadContentAtIndex(int index) {
		if (aSettingArray != null && (index >= 0) && (index < aSettingArray.size()) && !getRemoved() ) {
			// The current content becomes oldContent and keeps drawing until contentLoaded for the
			// new one unloads it. An earlier outgoing content still waiting for that is unloaded
			// now. An out-of-range index, or a removed setting, leaves everything untouched.
			if ((oldContent != null) && (oldContent != mContent)) oldContent.unloadContent();
			oldContent = mContent;
			currentContent = index;
			ContentData cdata = aSettingArray.get(currentContent);
			// data type: 0 video, 1 image, 2 image sequence
			if (cdata.getIDataType() == 0) {
				mContent = new VideoTexture (_appContext,_activity);
			} else if (cdata.getIDataType() == 1) {
				mContent = new ImageTexture (_appContext,_activity);
			} else if (cdata.getIDataType() == 2) {
				mContent = new ImageSequenceTexture (_appContext,_activity);
			}
			// Entry data, shader program and default shape are set before initObject3D,
			// initShaders and read, and the delegate is set to this object so contentLoaded and
			// contentCompleted arrive here.
			mContent.setContentData(cdata);
			mContent.setDefaultShaderProgram(_defaultShaderProgram);
			mContent.setDefaultObject3d(_defaultObject3d);
			mContent.setDelegate(this);
			mContent.initObject3D();
			mContent.initShaders();
			mContent.read();
		}
	}

	public void setContentAtIndex(JSONObject params) {

		try {
			int index = params.getInt("index");
			String content = params.getString("content");

			// Only the stored entry is edited; the content on screen is not reloaded, so the new
			// file shows the next time this index is loaded.
			if (aSettingArray != null && (index >= 0) && (index < aSettingArray.size()) && !getRemoved() ) {

				ContentData cdata = aSettingArray.get (index);
				// Filename and filetype are both derived from the one "content" string through
				// StringUtils.
				cdata.setFilename(StringUtils.stringByDeletingPathExtension (content));
				cdata.setFiletype(StringUtils.pathExtension (content));
			}


		} catch (JSONException e) {
			System.out.println("ContentSettings: setContentAtIndex: JSONException: "+e);
		}
	}

	public boolean isContentLoaded() {

		// True when the setting was removed or has no entries, so callers waiting on loading are
		// not held up; with entries but no content object yet, it is false.
		return getRemoved() || (aSettingArray == null || aSettingArray.size() == 0) || (mContent == null ? false : mContent.getContentLoaded());

	}

	public void pause() {
		if (mContent != null) {
			mContent.pause();
		}

		if (oldContent != null) {
			oldContent.pause();
		}
	}

	public void play() {
		// Only content that reports itself loaded is started; pause above applies to both objects
		// unconditionally.
		if (mContent != null && mContent.getContentLoaded ()) {
			mContent.play();
		}

		if (oldContent != null && oldContent.getContentLoaded ()) {
			oldContent.play();
		}

	}

	public void drawWithPoseAndProjection(float[] pose, float[] projection,
			boolean[] modified) {

		// During a switch both the incoming and the outgoing content are drawn, so the old one
		// stays visible until contentLoaded has arranged its unloading.
		if (mContent != null){
			mContent.drawWithPoseAndProjection(pose,projection,modified);
		}
		if (oldContent != null){
			oldContent.drawWithPoseAndProjection(pose,projection,modified);
		}

		// Queued operations run after drawing, on the drawing thread, so state changes made by
		// commands land between frames.
		executeOperations();
	}

	public RectF getBoundingBox(){
		// While a switch is pending the outgoing content's box is reported, so the area on screen
		// matches what is still being drawn.
		if (oldContent != null) {
			return oldContent.getBoundingBox();
		} else if (mContent != null) {
			return mContent.getBoundingBox();
		} else {
			return null;
		}
	}

	public void drawFullscreen(){
		if (mContent != null){
			mContent.drawFullscreen();
		}			
		if (oldContent != null){
			oldContent.drawFullscreen();
		}

		executeOperations();
	}

	public int pointInside(int x, int y){

		// Only the current content is hit-tested; with none loaded the result is 0.
		if (mContent != null){
			return mContent.pointInside(x, y);
		}
		return 0;
	}

	//----------------------------------------------------------------------------------------------------------------------------
	// QUERABLE LOADING INSTRUCTIONS 


	public void op_loadContentAtIndex(JSONObject params){

		try {
			// A missing "index" is logged and nothing loads; a bad index is ignored by
			// loadContentAtIndex.
			int index = params.getInt("index");
			loadContentAtIndex(index);

		} catch (JSONException e) {
			System.out.println("ContentSettings: op_loadContentAtIndex: JSONException: "+e);
		}
	}

	public void op_setContentAtIndex(JSONObject params){


		setContentAtIndex(params);

		// The AR_CONTENTSETTED event carries the incoming params unchanged and is sent only when a
		// delegate is set and params holds "callback"; a missing key throws, is logged, and no
		// event is sent.
		if (_arDelegate != null) {
			try {
				String callback = params.getString("callback");

				if (callback != null) {
					_arDelegate.notifyAREventWithData(AREventType.AR_CONTENTSETTED, params );
				}

			} catch (JSONException e) {
				System.out.println("ContentSettings: op_setContentAtIndex: JSONException: "+e);
			}
			
		}


	}

	//----------------------------------------------------------------------------------------------------------------------------
	// QUERABLE POSITIONING INSTRUCTION

	public void op_moveAt(JSONObject params){

		try {
			// Both keys are read before either is applied, so a missing one leaves the position
			// unchanged.
			double top = params.getDouble("top");
			double left = params.getDouble("left");

			getPositioning().setTop(top);
			getPositioning().setLeft(left);

		} catch (JSONException e) {
			System.out.println("ContentSettings: op_moveAt: JSONException: "+e);
		}

	}

	//----------------------------------------------------------------------------------------------------------------------------
	// QUERABLE VISIBILITY INTRUCTIONS

	public void op_setVisible(JSONObject params) {

		try {
			// A missing "visible" key hides the content. Hiding pauses only the current content,
			// and showing does not restart playback.
			boolean visible = false;
			if (params.has("visible")) {
				visible = params.getBoolean("visible");
			}
			setVisible(visible);
			if (!visible && mContent != null) {
				mContent.pause ();
			}

		} catch (JSONException e) {
			System.out.println("ContentSettings: op_setVisible: JSONException: "+e);
		}
	}

	//----------------------------------------------------------------------------------------------------------------------------
	// SETTING SHADER PROPERTIES

	public void op_setShaderProperties(JSONObject params) {

		// Each key is handled in its own try, so one malformed property does not stop the others.
		// Values that are not JSON objects are skipped.
		JSONArray params_names = params.names();
		if (params_names != null){
			int params_names_length = params_names.length();
			for (int i = 0; i < params_names_length ; i++) {
				try {
					String pname = params_names.getString(i);

					JSONObject prop = params.optJSONObject(pname);
					if (prop != null){
						String prop_name = "prop_"+pname;
						// Unlike parseSettings, a missing "duration" keeps the duration already
						// stored for that property; the duration is set before the value.
						if (prop.has("duration")){
							getShaderParams().setDurationForParam((float)prop.getDouble("duration"),prop_name);
						}
						getShaderParams().setFloatParamWithValue(prop_name,(float)prop.getDouble("value"));
					}

				} catch (JSONException e) {
					System.out.println("ContentSettings: op_setShaderProperties: JSONException: "+e);
				}
			}
		}



	}

	//----------------------------------------------------------------------------------------------------------------------------
	// PLAY / PAUSE VIDEO INSTRUCTIONS

	public void op_play(JSONObject params){
		if (mContent != null) {
			mContent.play ();
		}
	}

	public void op_pause(JSONObject params){
		if (mContent != null) {
			mContent.pause ();
		}
	}

	public void op_remove(JSONObject params) {
		// Marking removed first makes loadContentAtIndex, setContentAtIndex and scheduleOperation
		// refuse any further work for this setting.
		setRemoved(true);
		setVisible(false);
		unloadContent();
	}

	public void op_manipulatePano(JSONObject params) {
		if (mContent != null) {
			mContent.manipulatePano(params);
		}
	}

	public void op_dragTexture(JSONObject params) {
		if (mContent != null) {
			mContent.dragTexture (params);
		}
	}

	public void op_cycleSequence(JSONObject params) {
		loadNextContent ();
	}

	public void op_loadNextContent(JSONObject params){
		loadNextContent ();
	}

	public void op_loadPrevContent(JSONObject params){
		loadPrevContent ();
	}

	public void op_setDisableCullFace(JSONObject params){
		try {
			// A missing "value" key clears the flag; the same holds in the three setters below.
			boolean value = false;
			if (params.has("value")){
				value = params.getBoolean("value");
			}
			disableCullFace = value;
		} catch (JSONException e) {
			System.out.println("ContentSettings: op_setDisableCullFace: JSONException: "+e);
		}
	}

	public void op_setDisableDepthTest(JSONObject params){
		try {
			boolean value = false;
			if (params.has("value")){
				value = params.getBoolean("value");
			}
			disableDepthTest = value;
		} catch (JSONException e) {
			System.out.println("ContentSettings: op_setDisableDepthTest: JSONException: "+e);
		}
	}

	public void op_setDisableDepthWrite(JSONObject params){
		try {
			boolean value = false;
			if (params.has("value")){
				value = params.getBoolean("value");
			}
			disableDepthWrite = value;
		} catch (JSONException e) {
			System.out.println("ContentSettings: op_setDisableDepthWrite: JSONException: "+e);
		}
	}

	public void op_setRotation(JSONObject params) {
		if (params != null && params.has("rotation")){
			JSONObject rotation = params.optJSONObject("rotation");
			getPositioning().parseRotation(rotation);
		}
	}

	public void op_setAlwaysFullscreen(JSONObject params){
		try {
			boolean value = false;
			if (params.has("value")){
				value = params.getBoolean("value");
			}
			alwaysFullscreen = value;
		} catch (JSONException e) {
			System.out.println("ContentSettings: op_setAlwaysFullscreen: JSONException: "+e);
		}
	}

	public void scheduleOperation(Runnable op) {
		// Operations are dropped, not queued, once the setting is removed or the queue has been
		// released.
		if (!getRemoved() && operations != null) {
			synchronized (operations) {
				operations.add(op);
			}
		}
	}

	public void executeOperations() {
		if (operations != null) {
			// The lock is held while operations run, so other threads scheduling meanwhile wait
			// until the queue is drained. An operation that schedules another on the same thread
			// re-enters the lock and its operation runs in this same pass, in order.
			synchronized (operations) {
				while (operations.size() > 0) {
					Runnable op = operations.get(0);
					op.run();
					// Removing only after run keeps the queue non-empty during execution, and the
					// loop ends only when the queue is empty.
					operations.remove(0);
				}
			}
		}
	}
	
	// -----------------------
	// Internal Callbacks

	@Override
	public void contentCompleted (ContentBase content) {
		// Completions from any object other than the current content are logged and ignored, so an
		// outgoing content cannot advance the sequence.
		if (mContent == content) {
			try {
				JSONObject data = new JSONObject();
				// Example: with 3 entries and current 2 the event holds current 2 and total 3; the
				// following loadNextContent wraps to 0 with loop, and otherwise leaves entry 2 in
				// place.
				data.put("current", currentContent);
				data.put("total", aSettingArray.size());
				data.put("contentId",getContentId());

				notifyContentCompleted(data);
			
				loadNextContent();
			} catch (JSONException e) {
				System.out.println("ContentSettings: contentCompleted: JSONException: "+e);
			}
		} else {
			System.out.println("DEATH: mcoMPent " + content);
		}
	}

	private void notifyContentCompleted(JSONObject data) {
		if (_arDelegate != null) {
			_arDelegate.notifyAREventWithData(AREventType.AR_CONTENTCOMPLETED, data );
		}		
	}

	/**
	 * called from content when data has been finished loading.
	 * @interface contentLoaded
	 */
	@Override
	public void contentLoaded (final ContentBase content) {
		// Unloading the outgoing content is deferred to the queue, so it happens after the next
		// draw; the check is repeated inside run because another switch may happen first, and
		// content != oldContent keeps the object just loaded from being unloaded if it has since
		// become the outgoing one.
		if ((oldContent != null) && (oldContent != mContent)) {
			scheduleOperation(new Runnable() {			
				public void run() {
					if ((oldContent != null) && (oldContent != mContent) && (content != oldContent)) {						
						oldContent.unloadContent ();
						oldContent = null;
					}
				}
			});
		}

		// Newly loaded content starts only when the setting is visible; otherwise it waits for an
		// explicit play.
		if (getVisible ()) {
			content.play ();
		}
	}

	@Override
	public void scheduleOperationNameWithParams(String opName, final JSONObject params) {
		try {
			// The name maps to a public method op_<name>(JSONObject), for example "moveAt" to
			// op_moveAt. The lookup happens now and an unknown name is logged and nothing is
			// queued; the call itself runs later from the queue.
			final Method method = getClass().getMethod("op_"+opName, JSONObject.class);

			scheduleOperation(new Runnable(){

				public void run() {
					try {
						// Failures inside the op_ method arrive as InvocationTargetException and
						// are logged, so one failing command does not stop the rest of the queue.
						method.invoke(ContentSettings.this, params);
					} catch (IllegalArgumentException e) {
						System.out.println("ContentSettings: scheduleOperationNameWithParams: IllegalArgumentException: "+e);
					} catch (IllegalAccessException e) {
						System.out.println("ContentSettings: scheduleOperationNameWithParams: IllegalAccessException: "+e);
					} catch (InvocationTargetException e) {
						System.out.println("ContentSettings: scheduleOperationNameWithParams: InvocationTargetException: "+e);
					}
				}
			});			
		} catch (NoSuchMethodException e) {
			System.out.println("ContentSettings: scheduleOperationNameWithParams: NoSuchMethodException: "+e);
		}
	}
	
	public Vector<ContentSettingsAspect> getAspects() {
		return aspects;
	}

	public void setAspects(Vector<ContentSettingsAspect> aspects) {
		this.aspects = aspects;
	}

	public void refreshTargetSize() {
		// Only the current content is refreshed here; mergeAspect also refreshes the outgoing one
		// when positioning changes.
		if (mContent != null) {
			mContent.refreshPosition();
		}
	}

	public boolean mergeAspect() {
		// Each merged value starts from the field's current value and is overwritten by every
		// active aspect that sets it. Tri-state ints: negative leaves the value, 1 means true, any
		// other non-negative number false. Example: aspects giving visible 1, -1, 0 in that order
		// end with false.
		boolean visibility        = _visible;
		boolean mergedAlwaysFullscreen         = alwaysFullscreen;
		boolean mergedDisableCullFace     = disableCullFace;
		boolean mergedDisableDepthTest      = disableDepthTest;
		boolean mergedDisableDepthWrite      = disableDepthWrite;
		ContentPosition pos = _positioning;
		ContentPosition currentPos = pos;
		JSONObject propset = new JSONObject();
		JSONObject chpropset = new JSONObject();
		Vector<ContentData> sequence = baseSequence;
		boolean changed = false;
		
		// The first entry's positioning stands for the one currently applied, since aspects
		// re-point entries without changing _positioning.
		if (aSettingArray != null && aSettingArray.size() > 0) {
			ContentData cd = aSettingArray.firstElement();
			currentPos = cd.getPositioning();
		}

		for (ContentSettingsAspect aspect : aspects) {

			if (aspect.getAspect().isActive()) {
				
				if (aspect.getPositioning() != null) {
					pos = aspect.getPositioning();
				}
				if (aspect.getVisible() >= 0) {
					if (aspect.getVisible() == 1) {
						visibility = true;
					} else {
						visibility = false;
					}
				}
				if (aspect.getAlwaysFullscreen() >= 0) {
					if (aspect.getAlwaysFullscreen() == 1) {
						mergedAlwaysFullscreen = true;
					} else {
						mergedAlwaysFullscreen = false;
					}
				}
				if (aspect.getDisableCullFace() >= 0) {
					if (aspect.getDisableCullFace() == 1) {
						mergedDisableCullFace = true;
					} else {
						mergedDisableCullFace = false;
					}
				}
				if (aspect.getDisableDepthTest() >= 0) {
					if (aspect.getDisableDepthTest() == 1) {
						mergedDisableDepthTest = true;
					} else {
						mergedDisableDepthTest = false;
					}
				}
				if (aspect.getDisableDepthWrite() >= 0) {
					if (aspect.getDisableDepthWrite() == 1) {
						mergedDisableDepthWrite = true;
					} else {
						mergedDisableDepthWrite = false;
					}
				}
				// Shader properties are merged by key across active aspects, a later aspect
				// replacing an earlier one's value for the same key.
				if (aspect.getShaderProperties() != null) {
					Iterator<String> keys = aspect.getShaderProperties().keys();
					while (keys.hasNext()) {
						String k = keys.next();
			    		try {
							propset.put(k, aspect.getShaderProperties().get(k));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
		
				if (aspect.getSequence() != null) {
					sequence = aspect.getSequence();
				}
			}
		}
		
		boolean differentseq = false;
		
		// Sequences are compared only when their length matches aSettingArray; one of a different
		// length never counts as a change. Candidate entries are re-pointed to this container and
		// the merged position whether or not they differ.
		if (aSettingArray != null && sequence != null && aSettingArray.size() == sequence.size()) {
			int i=0;
			
			for (ContentData cd : sequence) {
				if (!cd.equalsContentData(aSettingArray.get(i))) {
					differentseq = true;
				}
				i++;
				cd.setContainer(this);
				cd.setPositioning(pos);
			}
			
			if (differentseq) {
				aSettingArray = sequence;
				
				// If the entry at the current index changed, the same index is reloaded, which
				// keeps the old content drawing until the new one is ready.
				if (mContent != null && currentContent >= 0) {
					ContentData currentcd = mContent.getContentData();
					
					if (currentcd != null && !currentcd.equalsContentData(aSettingArray.get(currentContent))) {
						loadContentAtIndex(currentContent);
					}
				}
				if (oldContent != null) {
					oldContent.refreshPosition();
				}
				changed = true;
			}
		}
		
		// A position change alone re-points every entry and refreshes both contents. A sequence
		// change already did this through setPositioning above. Either position may be null.
		if (!differentseq && pos != currentPos && (pos == null || !pos.equalsPosition(currentPos)) && aSettingArray != null) {
			for (ContentData cd : aSettingArray) {
				cd.setPositioning(pos);
			}
			if (mContent != null) {
				mContent.refreshPosition();
			}
			if (oldContent != null) {
				oldContent.refreshPosition();
			}
			changed = true;
		}
		
		// Each flag is written back whether or not it changed; changed records only whether any
		// differed.
		if (visibility != _visible) {
			changed = true;
		}
		_visible = visibility;
		
		
		if (mergedAlwaysFullscreen != alwaysFullscreen) {
			changed = true;
		}
		alwaysFullscreen     = mergedAlwaysFullscreen;

		if (mergedDisableCullFace != disableCullFace) {
			changed = true;
		}
		disableCullFace 	= mergedDisableCullFace;
		if (mergedDisableDepthTest != disableDepthTest) {
			changed = true;
		}
		disableDepthTest    = mergedDisableDepthTest;
		if (mergedDisableDepthWrite != disableDepthWrite) {
			changed = true;
		}
		disableDepthWrite   = mergedDisableDepthWrite;
		
		if (propset.length() > 0) {
			JSONArray propBag_names = propset.names();
			if (propBag_names != null) {
				int propBag_names_length = propBag_names.length();
				for (int i = 0; i < propBag_names_length; i++) {
					String pname = propBag_names.optString(i);
					JSONObject prop = propset.optJSONObject(pname);
					String prop_name = "prop_" + pname;
					float invalue = (float) prop.optDouble("value",0);
					float cuvalue = getShaderParams().getFloatParam(prop_name);
					// Only properties differing by more than 0.0001 are applied: with current 0.5,
					// an incoming 0.50005 is skipped and 0.6 is applied.
					if  (Math.abs(cuvalue - invalue) > 0.0001) {
			    		try {
							chpropset.put(pname, prop);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} 
				}
			}
		}
		if (chpropset.length() > 0) {
			JSONArray propBag_names = chpropset.names();
			if (propBag_names != null) {
				int propBag_names_length = propBag_names.length();
				for (int i = 0; i < propBag_names_length; i++) {
					String pname = propBag_names.optString(i);
					JSONObject prop = chpropset.optJSONObject(pname);
					String prop_name = "prop_" + pname;
					// A changed property without "duration" gets 0, so it takes its new value with
					// duration 0.
					if (prop.has("duration")) {
						getShaderParams().setDurationForParam((float) prop.optDouble("duration"), prop_name);
					} else {
						getShaderParams().setDurationForParam(0.0f, prop_name);
					}
					getShaderParams().setFloatParamWithValue(prop_name, (float) prop.optDouble("value"));
				}
			}
			changed = true;
		}
		
		return changed;
	}
	
	public boolean aspectWillChange() {
		// Predicts mergeAspect without changing anything, stopping at the first difference. It
		// compares positioning, visibility, shader properties and the sequence, but not the
		// fullscreen, cull-face or depth flags.
		boolean changed = false;
		ContentPosition currentPos = _positioning;
		JSONObject propset = new JSONObject();
		Vector<ContentData> sequence = baseSequence;

		if (aSettingArray != null && aSettingArray.size() > 0) {
			ContentData cd = aSettingArray.firstElement();
			currentPos = cd.getPositioning();
		}

		for (ContentSettingsAspect aspect : aspects) {
			if (!aspect.getAspect().isActive()) {
				continue;
			}
			if (aspect.getPositioning() != null) {
				// changed only turns from false to true here, because once true the loop breaks
				// below.
				if (changed || !aspect.getPositioning().equalsPosition(currentPos)) {
					changed = true;
				} else {
					changed = false;
				} 
			}
			if (aspect.getVisible() >= 0) {
				if (changed || ((aspect.getVisible() == 1) != _visible)) {
					changed = true;
				} else {
					changed = false;
				} 
			}
			
			if (aspect.getShaderProperties() != null) {
				Iterator<String> keys = aspect.getShaderProperties().keys();
				while (keys.hasNext()) {
					String k = keys.next();
		    		try {
						propset.put(k, aspect.getShaderProperties().get(k));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
	
			if (aspect.getSequence() != null) {
				sequence = aspect.getSequence();
			}
			
			if (changed) {
				break;
			}
		}
		
		// Shader properties are merged across every active aspect seen before any break, then
		// compared with the same 0.0001 tolerance as mergeAspect.
		if (!changed && propset.length() > 0) {
			JSONArray propBag_names = propset.names();
			if (propBag_names != null) {
				int propBag_names_length = propBag_names.length();
				for (int i = 0; i < propBag_names_length; i++) {
					String pname = propBag_names.optString(i);
					JSONObject prop = propset.optJSONObject(pname);
					String prop_name = "prop_" + pname;
					float invalue = (float) prop.optDouble("value",0);
					float cuvalue = getShaderParams().getFloatParam(prop_name);
					if  (changed || (Math.abs(cuvalue - invalue) > 0.0001)) {
						changed = true;
					} else {
						changed = false;
					}
					if (changed) {
						break;
					}
				}
			}
		}
		
		// As in mergeAspect, only a sequence of equal length is compared, and the first differing
		// entry returns true.
		if (!changed && aSettingArray != null && sequence != null && aSettingArray.size() == sequence.size()) {
			int i=0;
			
			for (ContentData cd : sequence) {
				if (!cd.equalsContentData(aSettingArray.get(i))) {
					return true;
				}
				i++;
			}
		}
		
		
		return changed;
	}

	/**
	 * @param alwaysFullscreen the alwaysFullscreen to set
	 */
	public void setAlwaysFullscreen(boolean alwaysFullscreen) {
		this.alwaysFullscreen = alwaysFullscreen;
	}

	/**
	 * @return the alwaysFullscreen
	 */
	public boolean isAlwaysFullscreen() {
		return alwaysFullscreen;
	}
}
