/*
 * Wraps the QCAR augmented-reality runtime and a native tracker bridge behind one shared instance
 * that drives app startup as a chain of states. updateApplicationStatus runs the action for each
 * new status, and many actions advance the chain by calling it again. The QCAR init and
 * tracker-loading steps run on worker threads and rejoin the chain through bumpAppStatus, which
 * moves to the next enum value in declaration order. Tracking data sets are DataSetItem entries in
 * a list guarded by its own monitor, and at most one native data set is active at a time, held in
 * currentDataSetPtr. Camera start, stop, torch and focus go through native calls, and the view
 * size feeds the video-background viewport. Once the status is APPSTATUS_ERROR, further status
 * changes are ignored and each call to updateApplicationStatus shows an error dialog on the UI
 * thread.
 */
package com.norrelin.artrackingmobile.ARCommon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Display;
import android.view.WindowManager;

import com.qualcomm.QCAR.QCAR;

import java.util.Vector;

/**
 * Holds all AR state for the process; the constructor is private, so the instance comes from
 * getInstance.
 */
public class QCARutils {
	/**
	 * Passed as the license key to QCAR.setInitParameters in initQCAR, so it must be set before
	 * the INIT_QCAR step runs.
	 */
	public static String QCARLicense = "YOUR_QCAR_LICENSE_KEY";
	/**
	 * Negative codes stored in _errorCode by the tracker and data-set helpers; the same field also
	 * receives the raw QCAR.init result when that result is not 100.
	 */
	private enum _errorCodes 
	{
		QCAR_ERRCODE_INIT_TRACKER (-1000),
		QCAR_ERRCODE_CREATE_DATASET (-1001),
		QCAR_ERRCODE_LOAD_DATASET (-1002),
		QCAR_ERRCODE_ACTIVATE_DATASET (-1003),
		QCAR_ERRCODE_DEACTIVATE_DATASET (-1004),
		QCAR_ERRCODE_DESTROY_DATASET (-1005),
		QCAR_ERRCODE_LOAD_TARGET (-1006);
		
		private int value;      
	    
	    private _errorCodes(int value){
	        this.value = value;
	    }
	    
	    public int getValue(){
	        return value;
	    }
	}
	
	/**
	 * Declaration order matters: bumpAppStatus advances by ordinal, and checks such as
	 * compareTo(APPSTATUS_INITED) >= 0 in addTargetNameAtPath treat later values as later stages.
	 */
	public enum status
	{
		APPSTATUS_UNINITED,
		APPSTATUS_INIT_APP, 	
		APPSTATUS_INIT_QCAR,
		APPSTATUS_INIT_TRACKER,
		APPSTATUS_INIT_APP_AR,	
		APPSTATUS_LOAD_TRACKER, 
		APPSTATUS_INITED,     
		APPSTATUS_CAMERA_STOPPED, 
		APPSTATUS_CAMERA_RUNNING, 
		APPSTATUS_ERROR;          
	}
	
	public enum TargetType
	{
		TYPE_IMAGETARGETS,
		TYPE_MULTITARGETS,
		TYPE_FRAMEMARKERS;
	}
	
	
	private static QCARutils  qUtils = null;

	private Context _appContext;
	private Activity _activity;
	private ApplicationIniter _delegate;
	private InitDelegate _finishInitDelegate;
	private int _QCARFlags;
	private status _appStatus;
	private int _errorCode;
	/**
	 * Native pointer of the one active data set, or 0 when none is active; only activateDataSet
	 * sets it, while deactivateDataSet and unloadDataSet clear it.
	 */
	private long currentDataSetPtr;
	/**
	 * Screen size in pixels; postInitQCAR scales it in place by _contentScalingFactor.
	 */
	private Point _viewSize;
	private float _contentScalingFactor;
	private TargetType _targetType;
	private Vector<DataSetItem> _targetsList;
	private long _projectionMatrixPtr;
	/**
	 * Set by updateProjectionMatrix and cleared only by isNewProjAndReset, so a new projection is
	 * reported to one reader once.
	 */
	private boolean _isNewProj;
	/**
	 * Video-background area computed by configureVideoBackground from _viewSize.
	 */
	private Rect _viewport;
	private boolean _videoStreamStarted;
	/**
	 * Set by stateChanged on the INITED to CAMERA_STOPPED transition and consumed by
	 * finishStatusChange.
	 */
	private boolean lastInteractionOfInit;
	
	private boolean _cameraIsFront = false;
	private boolean _cameraTorchOn;
	private boolean _cameraContinuousAFOn;
	private boolean _cameraRunning;

	public Point getViewSize() {
		return _viewSize;
	}
	
	/**
	 * Recomputes _viewport at once from the new size through configureVideoBackground.
	 */
	public void setViewSize(Point theSize)
	{
		_viewSize = theSize;
		configureVideoBackground();
	}

	public ApplicationIniter getDelegate() {
		return _delegate;
	}

	public void setDelegate(ApplicationIniter _delegate) {
		this._delegate = _delegate;
	}

	public InitDelegate getFinishInitDelegate() {
		return _finishInitDelegate;
	}

	public void setFinishInitDelegate(InitDelegate finishInitDelegate) {
		this._finishInitDelegate = finishInitDelegate;
	}

	public float getContentScalingFactor() {
		return _contentScalingFactor;
	}

	public void setContentScalingFactor(float contentScalingFactor) {
		this._contentScalingFactor = contentScalingFactor;
	}

	public Vector<DataSetItem> getTargetsList() {
		return _targetsList;
	}

	public void setTargetsList(Vector<DataSetItem> targetsList) {
		this._targetsList = targetsList;
	}

	public int getQCARFlags() {
		return _QCARFlags;
	}

	public void setQCARFlags(int qCARFlags) {
		_QCARFlags = qCARFlags;
	}

	public status getAppStatus() {
		return _appStatus;
	}

	public void setAppStatus(status appStatus) {
		this._appStatus = appStatus;
	}

	public int getErrorCode() {
		return _errorCode;
	}

	public void setErrorCode(int errorCode) {
		this._errorCode = errorCode;
	}

	public TargetType getTargetType() {
		return _targetType;
	}

	public void setTargetType(TargetType targetType) {
		this._targetType = targetType;
	}

	public Rect getViewport() {
		return _viewport;
	}

	public void setViewport(Rect viewport) {
		this._viewport = viewport;
	}

	public long getProjectionMatrixPtr() {
		return _projectionMatrixPtr;
	}

	public void setProjectionMatrixPtr(long projectionMatrix) {
		this._projectionMatrixPtr = projectionMatrix;
	}
	
	public synchronized boolean isNewProj()
	{
		return _isNewProj;
	}
	
	/**
	 * Reads and clears the flag in one synchronized step, so an update arriving between the read
	 * and the clear is not lost; with two readers only the first sees true.
	 */
	public synchronized boolean isNewProjAndReset()
	{
		boolean value = _isNewProj;
		_isNewProj = false;
		return value;
	}

	private synchronized void setIsNewProj() {
		this._isNewProj = true;
	}

	public boolean getVideoStreamStarted() {
		return _videoStreamStarted;
	}
	
	public void setVideoStreamStarted(boolean videoStreamStarted) {
		this._videoStreamStarted = videoStreamStarted;
	}
	
	public boolean getCameraTorchOn()
	{
		return _cameraTorchOn;
	}
	
	/**
	 * Torch starts off and continuous autofocus on; restoreCameraSettings reapplies these recorded
	 * modes on each camera start.
	 */
	private QCARutils(Context context, Activity activ)
	{
        _appContext = context;
        _activity = activ;
        WindowManager wm =
		          (WindowManager) _appContext.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		
		currentDataSetPtr = 0;        
        _contentScalingFactor =  1.0f;   
        _appStatus = status.APPSTATUS_UNINITED;
        // Initial size comes from the default display, in pixels; createAR later replaces it with
        // the size it is given.
        _viewSize = new Point(display.getWidth(), display.getHeight());
        _targetType = TargetType.TYPE_IMAGETARGETS;
        _targetsList = new Vector<DataSetItem>();
        _cameraTorchOn = false;
        _cameraContinuousAFOn = true;
        _videoStreamStarted = false;
        _cameraRunning = false;
	}
	
	public boolean getCameraIsFront()
	{
		return _cameraIsFront;
	}

	/**
	 * While running, the camera is stopped, the facing flag is changed, and resumeAR restarts it
	 * through startCamera with the new facing; if already paused, only the flag changes and the
	 * next resume uses it.
	 */
	public void setCameraIsFront(boolean cameraIsFront)
	{
		if (_cameraIsFront != cameraIsFront) 
		{
			boolean reactivateAR = false;
			// Should we pause / resume ARapp
			if (!isPaused())
			{
				reactivateAR = true;
			}
			pauseAR();
			_cameraIsFront = cameraIsFront;
			if (reactivateAR)
			{
				resumeAR();
			}
		}
	}
	
	public boolean getCameraContinuousAFOn()
	{
		return _cameraContinuousAFOn;
	}
	
	public boolean getCameraRunning()
	{
		return _cameraRunning;
	}
	
	public void setCameraRunning(boolean _cameraRunning)
	{
		this._cameraRunning = _cameraRunning;
	}
	
	//singleton
    public static QCARutils getInstance(Context context, Activity activ)
    {
        if (qUtils == null)
        {
            qUtils = new QCARutils(context, activ);
            
        }
        return qUtils;
    }
    /**
     * Returns null before the first two-argument getInstance call or after releaseInstance.
     */
    public static QCARutils getInstance()
    {
    	return qUtils;
    }
    
    /**
     * Drops the reference only; it does not call destroyAR, so QCAR deinit is separate.
     */
    public static void releaseInstance()
    {
    	qUtils = null;
    }
    
    /**
     * Acts only from APPSTATUS_UNINITED. It starts the whole init chain: INIT_APP runs on this
     * thread, then QCAR init moves to a worker thread, so this returns before init completes.
     */
    public void createAR(Point thesize, ApplicationIniter delegate)
    {
    	if (_appStatus.compareTo(status.APPSTATUS_UNINITED) == 0)
    	{
	    	_viewSize = thesize;
			_delegate = delegate;
			updateApplicationStatus(status.APPSTATUS_INIT_APP);
    	}
    }
    
    /**
     * Deinitializes QCAR only if some init step has run, then sets the status directly without a
     * transition, so no state action runs and an ERROR status is cleared too, allowing a new
     * createAR.
     */
    public void destroyAR()
    {
    	if (_appStatus != status.APPSTATUS_UNINITED)
    	{
    		QCAR.deinit();
    	}
    	_appStatus = status.APPSTATUS_UNINITED;
    }
    
    /**
     * The status changes first, so stopCamera runs before QCAR.onPause; in any other status this
     * does nothing.
     */
    public void pauseAR()
    {
    	if(status.APPSTATUS_CAMERA_RUNNING == getAppStatus())
		{
			updateApplicationStatus(status.APPSTATUS_CAMERA_STOPPED);
		
			// Call the QCAR pause function
			QCAR.onPause();
		}
    }
    
    /**
     * QCAR.onResume runs before the status change, so QCAR is resumed by the time startCamera
     * runs.
     */
    public void resumeAR()
    {
    	
    	if(status.APPSTATUS_CAMERA_STOPPED == getAppStatus())
		{
			QCAR.onResume();
		
			updateApplicationStatus(status.APPSTATUS_CAMERA_RUNNING);
		}
    	
    }
    
    public boolean isPaused()
    {
    	return (status.APPSTATUS_CAMERA_STOPPED == getAppStatus());
    }
    
    /**
     * A null path adds and removes nothing. An entry with the same name is unloaded and replaced.
     * From INITED onward the new entry loads on a new thread; earlier it waits for loadTracker in
     * the LOAD_TRACKER step.
     */
    public void addTargetNameAtPath(String theName, String thePath)
    {
    	if (thePath != null)
		{
    		removeTarget(theName);
    		synchronized(_targetsList)
    		{
				DataSetItem dataSet = new DataSetItem(theName, thePath);
				if (dataSet != null)
				{
					_targetsList.add(dataSet);
				}
				if (_appStatus.compareTo(status.APPSTATUS_INITED) >= 0)
				{
					// The worker blocks on the _targetsList lock until this block releases it.
					new Thread(new Runnable() 
						{
							@Override
							public void run() 
							{
								loadNewTrackers();
							}				
					}).start();
				}
    		}
		}
    }
    
    /**
     * Loads each entry that has a path and whose native data set is still 0, so loaded entries are
     * skipped. Only the first set loaded in this pass is activated, replacing the active one. Does
     * nothing for frame markers.
     */
    private void loadNewTrackers()
    {
	    	boolean haveLoadedOneDataSet = false;
	    	if (_targetType != TargetType.TYPE_FRAMEMARKERS)
	    	{
	    		synchronized(_targetsList)
			    {        
			    	for (DataSetItem aDataSet : _targetsList)
			    	{
						if (aDataSet.getPath() != null)
						{
							if (aDataSet.getDataSet() == 0)
							{
								aDataSet.setDataSet(loadDataSet(aDataSet.getPath()));
								if ( !haveLoadedOneDataSet && aDataSet.getDataSet() != 0)
								{
									activateDataSet(aDataSet.getDataSet());
									haveLoadedOneDataSet = true;
								}	
				    		}               	
						}
			    	}
			        if ( !haveLoadedOneDataSet && (_targetsList.size() > 0))
			        {
			    	}
			    }
	    	}  
    }
    
    /**
     * Removes the first entry with a matching name, unloading its native data set before dropping
     * it; compareTo throws NullPointerException for a null name.
     */
    public void removeTarget(String theName)
    {
    	DataSetItem toRemove = null;
    	synchronized(_targetsList)
    	{
	    	for (DataSetItem aDataSet: _targetsList)
	    	{
	    		if (aDataSet.getName().compareTo(theName) == 0)
				{
					toRemove = aDataSet;
					break;
				}
	    	}
			if (toRemove != null)
			{
	    		unloadDataSet(toRemove.getDataSet());
	    		_targetsList.remove(toRemove);
			}
    	}
    }
    
    /**
     * Skips the native call when the named entry is already active; an unknown name does nothing.
     * activateDataSet deactivates the current set first.
     */
    public void activateTarget(String targetName)
    {
    	synchronized(_targetsList)
    	{
	    	for (DataSetItem aDataSet: _targetsList)
	    	{
	    		if (aDataSet.getName().compareTo(targetName) == 0)
				{
					if (currentDataSetPtr != aDataSet.getDataSet())
					{
						activateDataSet(aDataSet.getDataSet());
					}
					break;
					
				}
	    	}
    	}
    }
    
    /**
     * The handler runs once whether or not the name is found, and it runs while the _targetsList
     * lock is held. Deactivation only succeeds for the entry that is currently active.
     */
    public void deactivateTarget(String targetName, Runnable unloadHandler)
    {
    	synchronized(_targetsList)
    	{
	    	for (DataSetItem aDataSet: _targetsList)
	    	{
	    		if (aDataSet.getName().compareTo(targetName) == 0)
	    		{
						deactivateDataSet(aDataSet.getDataSet());

					if (unloadHandler != null)
					{
						unloadHandler.run();
					}
					return;
	    		}
	    	}
			if (unloadHandler != null)
			{
				unloadHandler.run();
			}

    	}
    }
    
    /**
     * Deactivates the set first if it is the active one, then destroys it. Errors are reported in
     * this priority: tracker missing, deactivate failed, destroy failed. currentDataSetPtr is
     * cleared whenever it matched, even on failure.
     */
    public boolean unloadDataSet(long theDataSetPtr)
    {
    	boolean success = false;
		long imageTrackerPtr = getObjectTracker();
		if (imageTrackerPtr == 0)
		{
			_errorCode = _errorCodes.QCAR_ERRCODE_INIT_TRACKER.getValue();
		}
		else if ((theDataSetPtr == currentDataSetPtr) && (false == deactivateDataSet(theDataSetPtr)))
		{	
			_errorCode = _errorCodes.QCAR_ERRCODE_DEACTIVATE_DATASET.getValue();
		}
		else if (false == imageTracker_destroyDataSet(imageTrackerPtr, theDataSetPtr))
		{
			_errorCode = _errorCodes.QCAR_ERRCODE_DESTROY_DATASET.getValue();
		}
		else
		{
			success = true;
		}
		if (theDataSetPtr == currentDataSetPtr)
			currentDataSetPtr = 0;
		return success;
    }
    
    /**
     * Returns the new native data set, or 0 on any failure, in which case a created set has been
     * destroyed and the message is printed. The path must hold a non-blank character, since
     * charAt(0) is read after trim.
     */
    public long loadDataSet(String dataSetPath)
    {
    	String msg = null;
    	long theDataSetPtr = 0;
    	String msgNotInit = "Failed to load tracking data set because the ImageTracker has not been initialized.";
    	String msgFailedToCreate = "Failed to create a new tracking data.";
    	String msgFailedToLoad = "Failed to load data set.";
		// Get the image tracker:
    	long imageTrackerPtr = getObjectTracker();

		if (imageTrackerPtr == 0)
		{
			// Program flow should never come here;
			// AR functionality should be disabled if the
			// tracker has not been initialized
			msg = msgNotInit;
            _errorCode = _errorCodes.QCAR_ERRCODE_INIT_TRACKER.getValue();
		}        	
    	else
    	{
	    	// Create a new Image Tracker data set:
			theDataSetPtr = imageTracker_createDataSet(imageTrackerPtr);
			if (theDataSetPtr == 0)
			{
				msg = msgFailedToCreate;  // Data set creation failed
                _errorCode = _errorCodes.QCAR_ERRCODE_CREATE_DATASET.getValue();
			}        	
	    	else
	    	{
	        	// Absolute paths start with '/', others are loaded from the app's resources
	    		if (dataSetPath.trim().charAt(0) == '/')
				{
					
					if (false == theDataSet_load(theDataSetPtr, dataSetPath, true))
					{
		    			msg = msgFailedToLoad;  // Failed to load data set
		    			_errorCode = _errorCodes.QCAR_ERRCODE_LOAD_DATASET.getValue();
		                imageTracker_destroyDataSet(imageTrackerPtr, theDataSetPtr);
		                theDataSetPtr = 0;
					}				
				}
	    		else
				{
					if (false == theDataSet_load(theDataSetPtr, dataSetPath, false))
					{
		    			msg = msgFailedToLoad;  // Failed to load data set
		    			_errorCode = _errorCodes.QCAR_ERRCODE_LOAD_DATASET.getValue();
		                imageTracker_destroyDataSet(imageTrackerPtr, theDataSetPtr);
		                theDataSetPtr = 0;
					}
				}
	    	}
    	}
		if (theDataSetPtr == 0)
		{
			System.out.println(msg);
		}
		return theDataSetPtr;
    }
    
    /**
     * Only the active set can be deactivated; any other pointer, or none active, just sets the
     * error code. Once it matches, currentDataSetPtr is cleared even if the tracker is missing or
     * the native call fails.
     */
    public boolean deactivateDataSet(long theDataSetPtr)
    {
    	
    	boolean success = false;
		
    	if ((currentDataSetPtr == 0) || (theDataSetPtr != currentDataSetPtr))
    	{
			_errorCode = _errorCodes.QCAR_ERRCODE_DEACTIVATE_DATASET.getValue();
    	}
    	else
    	{
    		// Get the image tracker:
    		long imageTrackerPtr = getObjectTracker();
    		
			if (imageTrackerPtr == 0)
			{
                _errorCode = _errorCodes.QCAR_ERRCODE_INIT_TRACKER.getValue();
			}        	
	    	else
	    	{
	           if (false == imageTracker_deactivateDataSet(imageTrackerPtr, theDataSetPtr))
	        	{
	            	_errorCode = _errorCodes.QCAR_ERRCODE_DEACTIVATE_DATASET.getValue();
	        	}
	        	else
	        	{
	        		success = true;
	        	}
	    	}
    		currentDataSetPtr = 0;
    	}
    	return success;
    }
    
    /**
     * The current set is always deactivated first, even when it is the one requested, so after a
     * failure no set is active and currentDataSetPtr stays 0.
     */
    public boolean activateDataSet(long theDataSetPtr)
    {
    	if (currentDataSetPtr != 0)
    	{
    		deactivateDataSet(currentDataSetPtr);
    	}
		boolean success = false;
		// Get the image tracker:
		long imageTrackerPtr = getObjectTracker();
		
		if (imageTrackerPtr == 0)
		{
			_errorCode = _errorCodes.QCAR_ERRCODE_INIT_TRACKER.getValue();
		}        	
    	else
    	{
    		if (false == imageTracker_activateDataSet(imageTrackerPtr, theDataSetPtr))
         	{
        		_errorCode = _errorCodes.QCAR_ERRCODE_ACTIVATE_DATASET.getValue();
         	}
    		else
    		{
    			currentDataSetPtr = theDataSetPtr;
    			success = true;
    		}
    	}
    	return success;
    }

    /**
     * This and the find and get helpers below act on the active data set, passing 0 when none is
     * active.
     */
    public void allowDataSetModification()
    {
    	allowDataSetModificationNative(currentDataSetPtr);
    }
    
    public void saveDataSetModifications()
    {
    	saveDataSetModificationsNative(currentDataSetPtr);
    }
    
    public long findImageTarget(String imageTargetName)
    {
    	return findImageTargetNative(imageTargetName, currentDataSetPtr);
    }
    
    public long findMultiTarget()
    {
    	return findMultiTargetNative(currentDataSetPtr);
    }
    
    public long getImageTarget(int itemNo)
    {
    	return getImageTargetNative(itemNo, currentDataSetPtr);
    }
    
    /**
     * Records the new torch mode only when the native call succeeds, so _cameraTorchOn keeps the
     * last mode the camera accepted.
     */
    public boolean cameraSetTorchMode(boolean switchOn)
    {
    	boolean ret = cameraSetTorchModeNative(switchOn);
        if (ret == true)
        {
         	_cameraTorchOn = switchOn;
        }
        return ret;
    }
    
    /**
     * The recorded focus mode changes only when the camera accepts it.
     */
    public void cameraSetContinuousAFMode(boolean switchOn)
    {
    	if (cameraSetContinuousAFModeNative(switchOn) == true)
        {
        	_cameraContinuousAFOn = switchOn;
        }
    }
    
    /**
     * A successful one-shot focus trigger records continuous AF as off, so the next
     * restoreCameraSettings keeps it off.
     */
    public void cameraTriggerAF()
    {
    	if (cameraTriggerAFNative() == true)
        {
        	_cameraContinuousAFOn = false;
        }
    }
    
    /**
     * Called before _appStatus changes; flags only the transition that ends init.
     */
    public void stateChanged(status newStatus, status oldStatus)
    {
    	if (oldStatus.compareTo(status.APPSTATUS_INITED) == 0 && newStatus.compareTo(status.APPSTATUS_CAMERA_STOPPED) == 0)
    	{
    		lastInteractionOfInit = true;
    	}
    }
    
    /**
     * Called from stopCamera; the flag makes the finish-init delegate fire only for the stop that
     * ends init, not for later pauses.
     */
    public void finishStatusChange()
    {
		if (lastInteractionOfInit)
		{
			lastInteractionOfInit = false;
			if (_finishInitDelegate != null)
			{
				_finishInitDelegate.finishedInit();
			}
		}
    }
    
    /**
     * Recursive: each action may call this again to advance. A repeated status or any change after
     * ERROR is ignored. Example: INIT_APP_AR with image targets goes to LOAD_TRACKER and starts
     * the loader thread; with frame markers it goes to INITED and then CAMERA_STOPPED in the same
     * call stack.
     */
    public void updateApplicationStatus(status newStatus)
	{	
		if (_appStatus.compareTo(newStatus) != 0 && _appStatus.compareTo(status.APPSTATUS_ERROR) != 0)
		{
			stateChanged(newStatus, _appStatus);
			_appStatus = newStatus;
			
			// Execute the state:
			switch (_appStatus)
			{
	            case APPSTATUS_INIT_APP:
	            {
	                initApplication();
	                updateApplicationStatus(status.APPSTATUS_INIT_QCAR);
	            }
	            break;
	            
	            case APPSTATUS_INIT_QCAR:
	            {
	            	// initQCAR loops until QCAR.init finishes, so it runs off the calling thread
	            	// and advances the chain itself.
	            	new Thread(new Runnable() 
					{
						@Override
						public void run() 
						{
							initQCAR();
						}				
					}).start();
	            }
	            break;
	            
	            case APPSTATUS_INIT_TRACKER:
	            {
	                // initTracker returns 0 on failure after setting ERROR directly; the error
	                // check below then shows the dialog.
	                if (initTracker() > 0) 
	                {
	                    // Elevate to Next Step on Success
	                    updateApplicationStatus(status.APPSTATUS_INIT_APP_AR);
	                }
	            }
	            break;
	                
	            case APPSTATUS_INIT_APP_AR:
	            {
	                initApplicationAR();
	                
	                if (_targetType.compareTo(TargetType.TYPE_FRAMEMARKERS) == 0)
	                { // do not use trackers
	                    updateApplicationStatus(status.APPSTATUS_INITED);
	                }
	                else
	                {
	                    updateApplicationStatus(status.APPSTATUS_LOAD_TRACKER);
	                }
	            }
	            break;
	            
	            case APPSTATUS_LOAD_TRACKER:
	            {
	            	// loadTracker advances the chain while holding the _targetsList lock, so
	            	// INITED and the camera-stop step also run on this worker thread.
	            	new Thread(new Runnable() 
					{
						@Override
						public void run() 
						{
							loadTracker();
						}				
					}).start();

	            }
	            break;
	            
	            case APPSTATUS_INITED:
	            {
	                // Hint to the delegate that it can now take further
	                // action
	                postInitQCAR();
	                
	                // Elevate to the next step
	                updateApplicationStatus(status.APPSTATUS_CAMERA_STOPPED);
	            }
	            break;
	            
	            case APPSTATUS_CAMERA_STOPPED:
	            {
	            	stopCamera();
	            }
	            break;
	            
	            // _videoStreamStarted is set whatever startCamera did; _cameraRunning reflects
	            // whether the start succeeded.
	            case APPSTATUS_CAMERA_RUNNING:
	            {
	            	startCamera();
	            	_videoStreamStarted = true;
	            }
	            break;
	            
	            default:
	            {
	                // Ignore everything else
	            }
	            break;
	        }
		}
		
		// Runs on every call while the status is ERROR, including calls ignored above, so each
		// such call shows another dialog.
		if (_appStatus.compareTo(status.APPSTATUS_ERROR) == 0)
		{
			String msgDevice = "Failed to initialize QCAR because this device is not supported.";
			String msgDefault = "Application initialisation failed.";
			String msg;
			

			// -2: device not supported
			if (_errorCode == -2)
			{
				msg = msgDevice;
			}
			else
			{
				msg = msgDefault;
			}
			// Init steps run on worker threads: the dialog is built on the UI thread.
			_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
			AlertDialog alert = new AlertDialog.Builder(_appContext).create();
            alert.setTitle("Error");
            alert.setMessage(msg);
            // The listener does nothing; the button just closes the dialog.
            alert.setButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
            });
            alert.show();
				}
			});
		}
	}
    
    /**
     * Order: camera init, video background from the current view size, start, then projection
     * matrix. Torch and focus settings are reapplied whenever init succeeds, even if start fails.
     */
    private void startCamera()
	{
    	if(CameraDevice_getInstance_init(_cameraIsFront))
    	{
    		configureVideoBackground();
    		if(CameraDevice_getInstance_start())
    		{		
    			// projection matrix must be set first
    			updateProjectionMatrix();
    			_cameraRunning = true;
       		}
       		// restore device settings
       		restoreCameraSettings();
    	}
	}
    
    /**
     * Passes true for frame markers; marking the matrix as new lets the isNewProjAndReset reader
     * pick it up.
     */
    public void updateProjectionMatrix()
    {
        _projectionMatrixPtr = getProjectionMatrix(_targetType == TargetType.TYPE_FRAMEMARKERS);
		setIsNewProj();
    }
    
    /**
     * The native call fills out with an offset and a size; the size is added to the offset for
     * right and bottom. Example: out {0, 60, 1080, 1800} gives left 0, top 60, right 1080, bottom
     * 1860.
     */
    private void configureVideoBackground()
	{
    	int[] out = new int[4];
    	configureVideoBackgroundNative(_viewSize.x,_viewSize.y,out);
    	
    	_viewport = new Rect();
    	_viewport.left = out[0];
    	_viewport.top = out[1];
    	_viewport.right = out[2]+_viewport.left;
    	_viewport.bottom = out[3]+_viewport.top;
	}
    
    /**
     * Each setter updates its recorded flag only if the camera accepts the mode.
     */
    private void restoreCameraSettings()
    {
    	cameraSetTorchMode(_cameraTorchOn);
    	cameraSetContinuousAFMode(_cameraContinuousAFOn);   
    }
    
    private void stopCamera()
    {
    	// Passes true for frame markers; finishStatusChange runs after the flag is cleared so the
    	// init-finished hook sees the camera stopped.
    	stopCameraNative(_targetType == TargetType.TYPE_FRAMEMARKERS);
    	_cameraRunning = false;
    	finishStatusChange();
    }
    
    private void postInitQCAR()
    {
    	// Scales in place and truncates: 1080x1920 at factor 1.5 becomes 1620x2880, and 1079 at
    	// 1.5 gives 1618.
    	_viewSize.x = (int) (_viewSize.x * _contentScalingFactor);
		_viewSize.y = (int) (_viewSize.y * _contentScalingFactor);
		
    	postInitQCARNative(_viewSize.x, _viewSize.y);
    	// Hint to the delegate that it can now take further
        // action
		if (_delegate != null)
		{
			_delegate.postInitQCAR();
		}
    }
    
    /**
     * The native setup runs before the delegate hook.
     */
    private void initApplication()
	{
		// Initialise some data in the wrapper
		initApplicationNative();
		if (_delegate != null)
		{
			_delegate.initApplication();
		}
	}
    
    /**
     * QCAR.init is called repeatedly while it returns 0 to 99; 100 means done and any other value
     * is treated as the error code.
     */
    private void initQCAR() 
	{
    	QCAR.setInitParameters(_activity, _QCARFlags, QCARLicense);
    	
    	int initSuccess = 0;
        do
        {
            initSuccess = QCAR.init();
        } while (0 <= initSuccess && 100 > initSuccess);
    
        if (100 == initSuccess)
        {
            // Continue execution with the next step.
        }
        else
        {
            _errorCode = initSuccess;
            // Through updateApplicationStatus, so its error check shows the dialog.
            updateApplicationStatus(status.APPSTATUS_ERROR);
        }
        // On success this moves INIT_QCAR to INIT_TRACKER. On error the bump does nothing.
        bumpAppStatus();
	}
	
	/**
	 * Sets ERROR directly instead of through updateApplicationStatus, so no transition runs here;
	 * the calling INIT_TRACKER step's error check shows the dialog.
	 */
	private int initTracker()
	{
		int res = initTrackerNative(_targetType == TargetType.TYPE_FRAMEMARKERS);
        
		if (res == 0)
        {
            _appStatus = status.APPSTATUS_ERROR;
            _errorCode = _errorCodes.QCAR_ERRCODE_INIT_TRACKER.getValue(); 
        }
        
        return res;
    }
	
	private void initApplicationAR()
	{
		if (_delegate != null)
		{
			_delegate.initApplicationAR();
		}
	}
	
	/**
	 * Same load-and-activate pass as loadNewTrackers; with frame markers nothing loads and the
	 * chain just advances. If entries exist and none loaded, ERROR is set directly and the chain
	 * does not advance.
	 */
	private void loadTracker()
    {
    	boolean haveLoadedOneDataSet = false;
		synchronized(_targetsList)
		{
			if (_targetType.compareTo(TargetType.TYPE_FRAMEMARKERS) != 0) // do not use trackers
			{
				for (DataSetItem aDataSet: _targetsList)
				{
					if (aDataSet.getPath() != null)
					{
						if (aDataSet.getDataSet() == 0)
						{
							aDataSet.setDataSet(loadDataSet(aDataSet.getPath()));
							if ( (!haveLoadedOneDataSet) && (aDataSet.getDataSet() != 0) )
							{
								activateDataSet(aDataSet.getDataSet());
								haveLoadedOneDataSet = true;
							}
						}
					}
				}
				if ( (!haveLoadedOneDataSet)  && (_targetsList.size() > 0) )
				{
					_appStatus = status.APPSTATUS_ERROR;
					_errorCode = _errorCodes.QCAR_ERRCODE_LOAD_TARGET.getValue();
				}
			}
			
			// Advances LOAD_TRACKER to INITED while still holding the list lock, so the INITED and
			// camera-stop steps run inside it.
			if (_appStatus.compareTo(status.APPSTATUS_ERROR) != 0 || _targetsList.size() == 0)
				bumpAppStatus();
		}
    }
    
    /**
     * Moves to the next declared status; example: INIT_QCAR (ordinal 2) becomes INIT_TRACKER
     * (ordinal 3). From APPSTATUS_ERROR, the last value, it does nothing.
     */
    private void bumpAppStatus()
	{
		int newIndex = _appStatus.ordinal()+1;
		if(newIndex < status.values().length)
		{
			updateApplicationStatus(status.values()[newIndex]);
		}
	}
    
    /**
     * A tracking data set: its name, its path and the native data set once loaded (0 before).
     */
    public static class DataSetItem
    {
    	private String _name;
    	private String _path;
    	/**
    	 * loadTracker and loadNewTrackers load only entries whose value is still 0.
    	 */
    	private long _dataSet = 0;

    	public DataSetItem(String name, String path)
    	{
    		_name = name;
    		_path = path;
    	}

    	public String getName()
    	{
    		return _name;
    	}

    	public String getPath()
    	{
    		return _path;
    	}

    	public long getDataSet()
    	{
    		return _dataSet;
    	}

    	public void setDataSet(long dataSet)
    	{
    		_dataSet = dataSet;
    	}
    }
    
    //native
    // initializes the native app
    private native void initApplicationNative();
 
    // initializes the native tracker
    private native int initTrackerNative(boolean markerDataOnly);
    
    /**
     * Receives the view size already scaled by postInitQCAR.
     */
    private native void postInitQCARNative(int viewWidth, int viewHeight);
    
    // stops the camera
    private native void stopCameraNative(boolean markerDataOnly);
    
    public native void deactivateCloudTargets();
 
	/**
	 * vPort must hold at least four elements; configureVideoBackground reads indices 0 to 3.
	 */
	private native void configureVideoBackgroundNative(int width, int height, int[] vPort);

	private native boolean CameraDevice_getInstance_start();
	private native boolean CameraDevice_getInstance_init(boolean cameraIsFront);
		
	private native boolean cameraTriggerAFNative();
    private native boolean cameraSetContinuousAFModeNative(boolean switchOn);
    private native boolean cameraSetTorchModeNative(boolean switchOn);
   
    private native long findImageTargetNative(String name, long theDataSetPtr);
    private native long findMultiTargetNative(long theDataSetPtr);
    private native long getImageTargetNative(int constIndex, long theDataSetPtr);

    private native void allowDataSetModificationNative(long theDataSetPtr);
    private native void saveDataSetModificationsNative(long theDataSetPtr);

    private native long getProjectionMatrix(boolean markerDataOnly);
    /**
     * Returns 0 when no tracker is available; each data-set helper above checks this before any
     * other native call.
     */
    private native long getObjectTracker();
    private native long imageTracker_createDataSet(long imageTrackerPtr);
    /**
     * absolutePath is true when the trimmed path starts with '/', as chosen in loadDataSet.
     */
    private native boolean theDataSet_load(long theDataSetPtr, String path, boolean absolutePath);
    private native boolean imageTracker_destroyDataSet(long imageTrackerPtr, long theDataSetPtr);
    private native boolean imageTracker_activateDataSet(long imageTrackerPtr, long theDataSetPtr);
    private native boolean imageTracker_deactivateDataSet(long imageTrackerPtr, long theDataSetPtr);

}
