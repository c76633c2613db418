package com.norrelin.artrackingmobile.TargetContents;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.view.Display;
import android.view.WindowManager;

import com.norrelin.artrackingmobile.ARCommon.ARTime;
import com.norrelin.artrackingmobile.ARCommon.Object3D;
import com.norrelin.artrackingmobile.ARCommon.QCARutils;
import com.norrelin.artrackingmobile.ARCommon.ShaderUtils;
import com.norrelin.artrackingmobile.ARTrackingMobile.AREventType;
import com.norrelin.utils.StringUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ContentBase {

	//
	// Content parameters:
	//

	// Delegate of this content.
	protected ContentDelegate _delegate;

	// Content readiness information.
	protected boolean _contentLoaded;
	private boolean _contentCompleted;

	// Content parameters.
	protected int _width;
	protected int _height;

	// Associated data.
	protected ContentData _contentData;

	// Default 3d object for the content (a quad).
	protected Object3D _defaultObject3d;

	// Shader object.
	protected int _defaultShaderProgram;

	// Shader attribute and uniform locations.
	private int vertexHandle;
	private int normalHandle;
	private int textureCoordHandle;
	private int mvpMatrixHandle;
	private int time_handle;
	private int tex_handle;
	private int sx_handle;
	private int sy_handle;
	private int cx_handle;
	private int cy_handle;
	private int tw_handle;
	private int th_handle;

	// Activity and application related parameters.
	protected Context _appContext;
	protected Activity _activity;

	//
	// Private parameters:
	//

	// 4D matrices.
	private float[] modelView = new float[16];
	private float[] modelViewProjection = new float[16];
	private float[] orthoMatrix = new float[16];

	// Data for panoramas.
	int mMovedPixelsCounter = 0;

	// We need a MOVING_INVALID state when starting interacting.
	private enum MoveEventType {
		MOVING_INVALID,
		MOVING_RIGHT,
		MOVING_LEFT,
		MOVING_UP,
		MOVING_DOWN
	};
	/**
	 * Starts invalid so the first move always resets the counter.
	 */
	MoveEventType mMovingDirections = MoveEventType.MOVING_INVALID;

	//
	// Calculated parameters:
	//

	// The object translation with relation to the target.
	private Object3D object3d;
	/**
	 * Quad size, half size and centre in target units. They are set only by
	 * setContentWidthAndHeight and drawWithPoseAndProjection.
	 */
	private float w;
	private float h;
	private float w2;
	private float h2;
	private float cx;
	private float cy;


	//
	// Functions:
	//

	public ContentBase(Context context, Activity activity){
		_contentLoaded = false;
		_contentCompleted = false;
		_appContext = context;
		_activity = activity;
	}

	public boolean getContentLoaded(){ return _contentLoaded; };
	public void setContentLoaded(boolean _contentloaded) {
		this._contentLoaded = _contentloaded;
	}

	public boolean getContentCompleted(){ return _contentCompleted; };
	public void setContentCompleted(boolean _contentcompleted) {
		this._contentCompleted = _contentcompleted;
	}

	public int getWidth(){ return _width; };
	public void setWidth(int _width) { this._width = _width; }

	public int getHeight(){ return _height; };
	public void setHeight(int _height) { this._height = _height; }

	public ContentDelegate getDelegate() {
		return _delegate;
	}
	public void setDelegate(ContentDelegate _delegate) {
		this._delegate = _delegate;
	}

	public Object3D getDefaultObject3d() {
		return _defaultObject3d;
	}
	public void setDefaultObject3d(Object3D _defaultObject3d) {
		this._defaultObject3d = _defaultObject3d;
	}

	public int getDefaultShaderProgram() {
		return _defaultShaderProgram;
	}
	public void setDefaultShaderProgram(int _defaultShaderProgram) {
		this._defaultShaderProgram = _defaultShaderProgram;
	}

	public void setContentData(ContentData _contentdata) {
		this._contentData = _contentdata;
	}
	public ContentData getContentData() {
		return _contentData;
	}

	// Returns the aspect ratio of the content.
	public float getAspect() {
		// Integer sizes are divided as floats, so a zero height gives infinity or NaN rather than
		// an exception.
		return (float)_width / _height;
	}

	// Returns the width of the appearing object.
	public float getScaleW() {
		return getTargetW();
	}

	// Returns the height of the appearing object.
	public float getScaleH() {	
		return getScaleW() / getAspect();
	}

	// Returns the aspect ratio of the target.
	public float getTargetAspect() {	
		return getTargetW() / getTargetH();
	}

	// Returns the width of the current target.
	public float getTargetW() {	
		return _contentData.getContainer().getTarget().getCurrentTargetWidth();
	}

	// Returns the height of the current target.
	public float getTargetH() {	
		return _contentData.getContainer().getTarget().getCurrentTargetHeight();
	}

	// Should the content be rendered fullscreen?
	public boolean showFullscreen(){
		return false;
	}

	// Default method which initializes the shaders.
	public void initShaders() {
		// Zero is never a valid GL program, so no locations are looked up until a program exists.
		if (_defaultShaderProgram > 0) {
			vertexHandle = GLES20.glGetAttribLocation(_defaultShaderProgram,"vertexPosition");
			normalHandle = GLES20.glGetAttribLocation(_defaultShaderProgram,"vertexNormal");
			textureCoordHandle = GLES20.glGetAttribLocation(_defaultShaderProgram,"vertexTexCoord");
			mvpMatrixHandle = GLES20.glGetUniformLocation(_defaultShaderProgram,"modelViewProjectionMatrix");

			time_handle = GLES20.glGetUniformLocation(_defaultShaderProgram,"time");
			sx_handle = GLES20.glGetUniformLocation(_defaultShaderProgram, "sx");
			sy_handle = GLES20.glGetUniformLocation(_defaultShaderProgram, "sy");
			cx_handle = GLES20.glGetUniformLocation(_defaultShaderProgram, "cx");
			cy_handle = GLES20.glGetUniformLocation(_defaultShaderProgram, "cy");
			tw_handle = GLES20.glGetUniformLocation(_defaultShaderProgram, "tw");
			th_handle = GLES20.glGetUniformLocation(_defaultShaderProgram, "th");
			tex_handle = GLES20.glGetUniformLocation(_defaultShaderProgram, "texSampler2D");

			// Gives the container's shader parameters the program their commit() writes to.
			_contentData.getContainer().getShaderParams().setShaderObject(_defaultShaderProgram);

			ShaderUtils.checkGlError("ContentBase initShaders " + _contentData.getContainer().getContentId());
		}

	}

	// Method which initializes the default quad.
	public void initTextureQuad() {
		// Nothing here. In child classes.
	}

	// Method which initializes the object of this content.
	public void initObject3D() {
		// Nothing here. In child classes.
	}

	// Draw this content with the given pose and projection matrices.
	public void drawWithPoseAndProjection(float[] pose, float[] projection, boolean projectionInit[]){

		// Get pose matrix.
		for (int i = 0; i < 16; i++) {
			// Works on a copy so the scale and translate calls below never alter the caller's pose
			// array.
			modelView[i] = pose[i];
		}

		// Return if the content is not loaded or visible.
		if (!(_contentLoaded && _contentData.getContainer().getVisible())){
			return;
		}

		// Content marked for removal is still drawn.
		if (_contentData.getContainer().getRemoved()){
		}

		// Enable face culling unless it is disabled for this content.
		if (!_contentData.getContainer().isDisableCullFace()) GLES20.glEnable(GLES20.GL_CULL_FACE);

		// Disable depth writes if requested.
		if (_contentData.getContainer().isDisableDepthWrite()) GLES20.glDepthMask(false); 

		// Set the alpha blending function.
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);	

		// Compensate the mirroring (for video and for front camera), if needed.
		if (_contentData.getContainer().isCompensateMirroring()) {
			QCARutils qUtils = QCARutils.getInstance(_appContext, _activity);
			if (qUtils.getCameraIsFront()) {
				ShaderUtils.scalePoseMatrix(-1, 1, 1, modelView);
			}
		}

		// Init and apply the content default configuration and positioning.
		if (_contentData.getPositioning() == null) {
			ShaderUtils.translatePoseMatrix(	// Start from Target current scale and position.
					0, 0, 	0, 
					modelView
					);
			ShaderUtils.scalePoseMatrix(		// Adapt to Target current scale.
					getScaleW(), 
					getScaleH(), 
					1, 
					modelView
					);

			// The projection is adjusted before being combined, so this content's MVP already uses
			// the new depth planes.
			modifyProjection(_defaultObject3d.getVertices()[0], _defaultObject3d.getVertices()[1], _defaultObject3d.getVertices()[2], modelView, projection, projectionInit);

			ShaderUtils.multiplyMatrix(projection, modelView, modelViewProjection);

		} else {
			// Position and rotation must be taken into account.

			// This is the translation to the positioning object.
			cx = getTargetW() * (float)(_contentData.getPositioning().getLeft() - 0.5) + (w2);
			cy = getTargetH() * (float)(0.5 - _contentData.getPositioning().getTop()) - (h2);

			// Apply rotation followed by translation.
			float[] rotation = new float[16];
			float[] rotatedmv = new float[16];
			_contentData.getPositioning().getRotation().getMatrix(rotation);

			float rdeltax = _contentData.getPositioning().getRotationPivot().getTx();
			float rdeltay = _contentData.getPositioning().getRotationPivot().getTy();

			ShaderUtils.translatePoseMatrix(	// Move to the content position.
					cx, 
					cy, 
					(float)_contentData.getPositioning().getZ(),
					modelView
					);
			// Order matters: move to the pivot, rotate, scale, then step back. The step back runs
			// after scaling by w and h, so -rdeltax there equals -w*rdeltax here and the pivot
			// offset cancels out. Y is negated because positioning top grows downward.
			ShaderUtils.translatePoseMatrix(	// Move to the desired center of rotation.
					w*(rdeltax), 
					-h*(rdeltay), 
					0,
					modelView
					);
			ShaderUtils.multiplyMatrix(modelView, rotation, rotatedmv);	// Rotate.
			ShaderUtils.scalePoseMatrix(		// Adapt to Target current scale.
					w, 
					h, 
					1, 
					rotatedmv
					);
			ShaderUtils.translatePoseMatrix(	// Move back.
					-rdeltax, 
					rdeltay, 
					0, 
					rotatedmv
					);

			modifyProjection(_defaultObject3d.getVertices()[0], _defaultObject3d.getVertices()[1], _defaultObject3d.getVertices()[2], rotatedmv, projection, projectionInit);

			ShaderUtils.multiplyMatrix(projection, rotatedmv, modelViewProjection);

			// Keeps modelView equal to the final transform in both branches.
			for (int i = 0; i < 16; i++) modelView[i] = rotatedmv[i];
		}


		// Actual drawing of the content.
		GLES20.glUseProgram(_defaultShaderProgram);

		// Runs while this program is in use, so whatever draw() sets applies to this program.
		draw();

		GLES20.glVertexAttribPointer(vertexHandle, 3, GLES20.GL_FLOAT, false, 12, _defaultObject3d.getVerticesBuffer());
		GLES20.glVertexAttribPointer(normalHandle, 3, GLES20.GL_FLOAT, false, 12, _defaultObject3d.getNormalsBuffer());
		GLES20.glVertexAttribPointer(textureCoordHandle, 2, GLES20.GL_FLOAT, false, 8, _defaultObject3d.getTexCoordsBuffer());

		GLES20.glEnableVertexAttribArray(vertexHandle);
		GLES20.glEnableVertexAttribArray(normalHandle);
		GLES20.glEnableVertexAttribArray(textureCoordHandle);

		// Must follow glUseProgram because glUniform writes to the current program.
		updateShaderParams();

		GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, modelViewProjection, 0);
		// The sampler always reads texture unit 0.
		GLES20.glUniform1i(tex_handle, 0);

		GLES20.glDrawElements(GLES20.GL_TRIANGLES, _defaultObject3d.getNumIndices(), GLES20.GL_UNSIGNED_SHORT, _defaultObject3d.getIndicesBuffer());

		// Restores only the state that was changed above, using the same container flags.
		if (_contentData.getContainer().isDisableDepthWrite()) GLES20.glDepthMask(true); 
		if (!_contentData.getContainer().isDisableCullFace()) GLES20.glDisable(GLES20.GL_CULL_FACE);

		GLES20.glDisableVertexAttribArray(vertexHandle);
		GLES20.glDisableVertexAttribArray(normalHandle);
		GLES20.glDisableVertexAttribArray(textureCoordHandle);


	}

	/**
	 * Rewrites depth entries 10 and 14 of the caller's projection array in place, once per frame,
	 * so every later content in the same frame uses the same planes. With eyeZ 1500: near 500 and
	 * far 2500, so proj[10] = 3000/2000 = 1.5 and proj[14] = -2*2500*500/2000 = -1250.
	 */
	private void modifyProjection(float objX, float objY, float objZ, float[] pose, float[] proj, boolean[] projInit) {

		// Only once per frame.
		if (projInit[0]) return;
		projInit[0] = true;

		// We move the frustum planes to reduce the Z-fighting problem.
		float eyeZ = pose[14];
		// A floor of 20 keeps the near plane in front of the camera when the pose is less than
		// 1020 units away. With eyeZ 500, near is 20 and far is 1500.
		float near_new = Math.max(20, eyeZ - 1000);
		float far_new = eyeZ + 1000;

		proj[10] = (far_new + near_new) / (far_new - near_new);
		proj[14] = -2*far_new*near_new / (far_new - near_new);
	}

	private void updateShaderParams() {

		// Seconds since the ARTime origin, e.g. 2500 ms gives 2.5.
		float time =  ((float)((new Date()).getTime() - ARTime.getInstance().getOrigin().getTime()))/1000.0f;

		GLES20.glUniform1f(sx_handle, w);
		GLES20.glUniform1f(sy_handle, h);
		GLES20.glUniform1f(cx_handle, cx);
		GLES20.glUniform1f(cy_handle, cy);	
		GLES20.glUniform1f(tw_handle, getTargetW());
		GLES20.glUniform1f(th_handle, getTargetH());
		GLES20.glUniform1f(time_handle, time);

		_contentData.getContainer().getShaderParams().commit();

	}

	// Draw the content using full screen size quad.
	public void drawFullscreen() {

		// Return if the content is not loaded or visible.
		if (!(_contentLoaded && _contentData.getContainer().getVisible())){
			return;
		}

		// Disable culling and depth test.
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		GLES20.glDisable(GLES20.GL_CULL_FACE);

		// Actual drawing of the content.
		GLES20.glUseProgram(_defaultShaderProgram);

		GLES20.glVertexAttribPointer(vertexHandle, 3, GLES20.GL_FLOAT, false, 12, _defaultObject3d.getVerticesBuffer());
		GLES20.glVertexAttribPointer(normalHandle, 3, GLES20.GL_FLOAT, false, 12, _defaultObject3d.getNormalsBuffer());
		GLES20.glVertexAttribPointer(textureCoordHandle, 2, GLES20.GL_FLOAT, false, 8, _defaultObject3d.getTexCoordsBuffer());

		GLES20.glEnableVertexAttribArray(vertexHandle);
		GLES20.glEnableVertexAttribArray(normalHandle);
		GLES20.glEnableVertexAttribArray(textureCoordHandle);    

		draw();

		ShaderUtils.setOrthoMatrix(-0.5f, 0.5f, -0.5f, 0.5f, -0.5f, 0.5f, orthoMatrix);

		WindowManager windowManager = (WindowManager)_appContext.getSystemService(Context.WINDOW_SERVICE);
		Display d = windowManager.getDefaultDisplay();

		int appW = d.getWidth();
		int appH = d.getHeight();

		// With a 1920x1080 view and 4:3 content, scaleF is 1.778/1.333 = 1.333. The ortho box is
		// stretched on the shorter screen axis.
		float viewAspect = (float) appW/appH;
		float scaleF = viewAspect / getAspect();

		if (appW > appH) {
			ShaderUtils.scalePoseMatrix(1, scaleF, 1, orthoMatrix);
		} else {
			ShaderUtils.scalePoseMatrix( scaleF, 1, 1, orthoMatrix);
		}

		GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, orthoMatrix, 0);
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, _defaultObject3d.getNumIndices(), GLES20.GL_UNSIGNED_SHORT, _defaultObject3d.getIndicesBuffer());

		ShaderUtils.checkGlError("EAGLView renderFrameQCAR");

		GLES20.glDisableVertexAttribArray(vertexHandle);
		GLES20.glDisableVertexAttribArray(normalHandle);
		GLES20.glDisableVertexAttribArray(textureCoordHandle);


	}

	// Method which draws this content.
	public abstract void draw();

	// Plays this content.
	public abstract void play();

	// Pauses this content.
	public abstract void pause();

	public abstract void read();

	// Unloads this content.
	public void unloadContent() {
		// Nothing here. In child classes.
	};

	// This function sets the current height and width of
	// the texture.
	public void setContentWidthAndHeight(int wi, int he){

		_width = wi;
		_height = he;

		// If autoheight is needed, make aspect ration equal to content aspect ratio.
		if (_contentData.getPositioning() != null) {
			if (_contentData.getPositioning().getAutoHeight()) {
				// Keeps the quad at the content's aspect. With content 1920x1080 and width 0.5,
				// height becomes 0.28125.
				_contentData.getPositioning().setHeight( ((float)_height / (float)_width) * _contentData.getPositioning().getWidth() );
			}
		}

		// Calculate w and h for positioning the quad. Without a positioning,
		// drawWithPoseAndProjection scales the quad itself and needs neither.
		if (_contentData.getPositioning() == null) return;
		w = getTargetW() * (float)_contentData.getPositioning().getWidth();
		w2 = w*0.5f;
		if (_contentData.getPositioning().getAutoHeight()) {
			h = w / getAspect();
		} else {
			h = getTargetH() * (float)_contentData.getPositioning().getHeight();
		}
		h2 = h*0.5f;

	}

	// Refresh the position of the content.
	public void refreshPosition() {
		// Recomputes w and h from the stored size because the target dimensions may have changed.
		setContentWidthAndHeight(_width, _height);        
	}

	// Returns the bounding box of the plane holding this content.
	public RectF getBoundingBox() {
		// Target units measured from the target's top-left corner, matching the positioning
		// fractions. Without a positioning the quad is drawn centred, getScaleW() by getScaleH().
		if (_contentData.getPositioning() == null) {
			return new RectF((getTargetW() - getScaleW()) / 2, (getTargetH() - getScaleH()) / 2,
					(getTargetW() + getScaleW()) / 2, (getTargetH() + getScaleH()) / 2);
		}
		float left = getTargetW() * (float)_contentData.getPositioning().getLeft();
		float top = getTargetH() * (float)_contentData.getPositioning().getTop();
		return new RectF(left, top, w+left, h+top);
	}

	// Check if the specified point (x, y) in screen coordinates is inside the content plane.
	// Returns the number of sample points around (x, y) that hit the plane.
	public int pointInside(int x, int y) {

		// Two triangles of three xyz vertices (18 floats) and their projected xy (12 floats). The
		// second triangle starts at index 6.
		float[] triangles = new float[3*3*2];
		float[] triangles2D = new float[3*2*2];
		int vote = 0;
		// Each offset is sampled in both directions, which gives 8 points around the touch plus
		// the centre. The vote therefore ranges from 0 to 9.
		Point[] areas = new Point[4];
		areas[0] = new Point(0, -10);
		areas[1] = new Point(6, -7);
		areas[2] = new Point(10, 0);
		areas[3] = new Point(6, 7);

		if (_contentLoaded && _contentData.getContainer().getVisible() 
				&& !_contentData.getContainer().getSkipInteraction())
		{

			int nt = _defaultObject3d.getNumIndices();
			float[] vertices = _defaultObject3d.getVertices();
			short[] indices = _defaultObject3d.getIndices();

			getTriangles(triangles, nt, vertices, indices);

			for (int i=0; i< 6; i++) {

				float Vx = triangles[i*3+0];
				float Vy = triangles[i*3+1];
				float Vz = triangles[i*3+2];

				// Column-major transform by the last MVP computed in drawWithPoseAndProjection,
				// followed by the perspective divide into normalized device coordinates.
				triangles2D[i*2+0] = modelViewProjection[0] * Vx + modelViewProjection[4] * Vy + modelViewProjection[8] * Vz + modelViewProjection[12];
				triangles2D[i*2+1] = modelViewProjection[1] * Vx + modelViewProjection[5] * Vy + modelViewProjection[9] * Vz + modelViewProjection[13];
				float w = modelViewProjection[3] * Vx + modelViewProjection[7] * Vy + modelViewProjection[11] * Vz + modelViewProjection[15];

				triangles2D[i*2+0] = triangles2D[i*2+0] / w;
				triangles2D[i*2+1] = triangles2D[i*2+1] / w;

			}

			float[] triangles2DPart2 = Arrays.copyOfRange(triangles2D, 6, triangles2D.length);

			for (int i = 0; i < 4; i++) {

				PointF p = screenToNormalized(x + areas[i].x, y + areas[i].y);
				if (pointIsInside2DTriangle(p.x, p.y, triangles2D) || pointIsInside2DTriangle(p.x, p.y, triangles2DPart2)) {
					vote ++;
				}
				p = screenToNormalized(x - areas[i].x, y - areas[i].y);
				if (pointIsInside2DTriangle(p.x, p.y, triangles2D) || pointIsInside2DTriangle(p.x, p.y, triangles2DPart2)) {
					vote ++;
				}

			}

			PointF p = screenToNormalized(x, y);
			if (pointIsInside2DTriangle(p.x, p.y, triangles2D) || pointIsInside2DTriangle(p.x, p.y, triangles2DPart2)) {
				vote ++;
			}

		}


		return vote;
	}

	private PointF screenToNormalized(int xw, int yw) {
		QCARutils qUtils = QCARutils.getInstance(_appContext, _activity);
		Rect viewport = qUtils.getViewport();
		// Maps the viewport to -1..1. With a viewport from 0 to 1080 wide, x 540 gives 0. Y is
		// negated below because screen y grows downward.
		float xnd = ((float)(xw - viewport.left) * 2) / (float)(viewport.right - viewport.left) - 1;
		float ynd = ((float)(yw - viewport.top) * 2) / (float)(viewport.bottom - viewport.top) - 1;
		return new PointF(xnd, -ynd);	
	}

	private native void getTriangles(float[] triangles, int nt, float[] vertices, short[] indices);

	/**
	 * verts holds one triangle as x0,y0,x1,y1,x2,y2, and only the first six floats are read.
	 * Dividing by the signed area makes the test work for either winding. Points on an edge count
	 * as inside.
	 */
	public static boolean pointIsInside2DTriangle(float x0, float y0, float verts[]){

		double alpha, beta, gamma;

		double divider;

		// Barycentric coordinates of (x0, y0) with respect to the triangle.
		divider = (verts[2] - verts[0]) * (verts[5] - verts[1]) - (verts[4] - verts[0]) * (verts[3] - verts[1]);

		alpha   = ((verts[2] - x0) * (verts[5] - y0) - (verts[4] - x0) * (verts[3] - y0)) / divider;
		beta    = ((verts[4] - x0) * (verts[1] - y0) - (verts[0] - x0) * (verts[5] - y0)) / divider;
		gamma   = ((verts[0] - x0) * (verts[3] - y0) - (verts[2] - x0) * (verts[1] - y0)) / divider;

		return (alpha >= 0) && (beta >= 0) && (gamma >= 0);
	}

	public void manipulatePano(JSONObject params) {
		double dx = params.optDouble("deltaX");
		double dy = params.optDouble("deltaY");
		double nOrizFrames = params.optDouble("numberOfOrizFrames");
		double nVertFrames = params.optDouble("numberOfVertFrames");
		double pixelsForNextFrame = params.optDouble("pixelsForNextFrame");

		// Kept to detect a change of direction.
		MoveEventType weWereMovingTowards = mMovingDirections;

		if(Math.abs(dx) >= Math.abs(dy)){

			if(dx < 0) mMovingDirections = MoveEventType.MOVING_LEFT;
			else mMovingDirections = MoveEventType.MOVING_RIGHT;

			// A change of direction discards distance gathered the other way. That is why the
			// initial state is MOVING_INVALID: the first move always starts from zero.
			if (mMovingDirections != weWereMovingTowards) mMovedPixelsCounter = 0;

			// The counter is an int, so the compound assignment drops the fractional part of each
			// delta. Deltas under one pixel never add up.
			mMovedPixelsCounter += dx;

			if(Math.abs(mMovedPixelsCounter) < pixelsForNextFrame) return;

			if (nOrizFrames > 1 && (mMovingDirections == MoveEventType.MOVING_LEFT || mMovingDirections == MoveEventType.MOVING_RIGHT)) {
				movePanoHorizontally(params);
				return;
			}

		} else {

			if(dy < 0) mMovingDirections = MoveEventType.MOVING_DOWN;
			else mMovingDirections = MoveEventType.MOVING_UP;

			if (mMovingDirections != weWereMovingTowards) mMovedPixelsCounter = 0;

			mMovedPixelsCounter += dy;

			if(Math.abs(mMovedPixelsCounter) < pixelsForNextFrame) return;

			if (nVertFrames > 1 && (mMovingDirections == MoveEventType.MOVING_UP || mMovingDirections == MoveEventType.MOVING_DOWN)) {
				movePanoVertically(params);
				return;
			}

		}

	}


	private void movePanoHorizontally(JSONObject params) {
		double nOrizFrames = params.optDouble("numberOfOrizFrames");
		double nVertFrames = params.optDouble("numberOfVertFrames");
		String type = params.optString("panoType");

		// Offsets are fractions of the texture, one frame per 1/n step. For a 4x2 grid, moving
		// right from 0.75 reaches 1.0, wraps to 0 and advances the row by 0.5. The reported frame
		// is then round(0*4)=0, round(valV*2).
		double deltaU = 1.0 / nOrizFrames;
		double deltaV = 1.0 / nVertFrames;

		double valH = _contentData.getContainer().getShaderParams().getFloatParam("prop_texcoord_offsetx");

		if (type.equals("grid")) {

			double valV = _contentData.getContainer().getShaderParams().getFloatParam("prop_texcoord_offsety");

			if (mMovedPixelsCounter > 0) valH += deltaU;
			else valH -= deltaU;

			// Reset after each step, so a single event advances at most one frame however far the
			// drag went.
			mMovedPixelsCounter = 0;

			if (valH < 0) {
				valH = 1.0 - deltaU;
				valV -= deltaV;
				if (valV < 0) valV = 1.0 - deltaV;
			}

			if (valH >= 1.0) {
				valH = 0;
				valV += deltaV;
				if (valV >= 1.0) valV = 0;
			}

			_contentData.getContainer().getShaderParams().setFloatParamWithValue("prop_texcoord_offsetx", (float)valH);
			_contentData.getContainer().getShaderParams().setFloatParamWithValue("prop_texcoord_offsety", (float)valV);

			_contentData.getContainer().getShaderParams().commit();

			notifyPanoFrameChanged((int)Math.round(valH * nOrizFrames), (int)Math.round( valV * nVertFrames) );

		} else {

			double val = valH;

			if (mMovedPixelsCounter > 0) val += deltaU;
			else val -= deltaU;

			mMovedPixelsCounter = 0;

			// Wraps at both ends. Going below 0 lands on the last frame and reaching 1 returns to
			// the first.
			if (val < 0) val = 1.0 - deltaU;

			if (val >= 1.0) val = 0;

			_contentData.getContainer().getShaderParams().setFloatParamWithValue("prop_texcoord_offsetx", (float)val);

			_contentData.getContainer().getShaderParams().commit();

			notifyPanoFrameChanged((int)Math.round(val * nOrizFrames), 0);
		}

	}

	private void notifyPanoFrameChanged(int fx, int fy) {

		JSONObject data = new JSONObject();
		try {
			data.put("contentId", _contentData.getContainer().getContentId());
			data.put("frameX", fx);
			data.put("frameY", fy);
		} catch (JSONException e) {
			System.out.println("ContentBase: notifyPanoFrameChanged: JSONException: " + e);
			e.printStackTrace();
		}
		// Sent even if a put failed, in which case the data may be incomplete.
		_contentData.getContainer().getARDelegate().notifyAREventWithData(AREventType.AR_PANO_FRAME_CHANGED, data);

	}

	private void movePanoVertically(JSONObject params) {
		double nVertFrames = params.optDouble("numberOfVertFrames");

		double deltaV = 1.0 / nVertFrames;

		double val = _contentData.getContainer().getShaderParams().getFloatParam("prop_texcoord_offsety");

		if (mMovedPixelsCounter > 0) val += deltaV;
		else val -= deltaV;

		mMovedPixelsCounter = 0;

		if (val < 0) val = 1.0 - deltaV;

		if (val >= 1.0) val = 0;

		_contentData.getContainer().getShaderParams().setFloatParamWithValue("prop_texcoord_offsety", (float)val);

		_contentData.getContainer().getShaderParams().commit();

		notifyPanoFrameChanged(0, (int)Math.round((val) * nVertFrames));

	}


	public void dragTexture(JSONObject params) {

		double leftLimit = 0;
		double topLimit = 0;
		double rightLimit = 1;
		double bottomLimit = 1;
		double speed = 1;

		boolean leftLock = false;
		boolean topLock = false;
		boolean rightLock = false;
		boolean bottomLock = false;

		try {
			double dx = 0;
			double dy = 0;

			if (params.has("deltaX")) dx = params.getDouble("deltaX");
			if (params.has("deltaY")) dy = params.getDouble("deltaY");

			// Without repeat the visible window must stay within 0..1. With repeat it is
			// effectively unbounded unless explicit limits are passed.
			if (_contentData.getRepeatX()) {
				leftLimit = -999999;
				rightLimit = 999999;
				if (params.has("leftLimit")) leftLimit = params.getDouble("leftLimit");
				if (params.has("rightLimit")) rightLimit = params.getDouble("rightLimit");
			}

			if (_contentData.getRepeatY()) {
				topLimit = -999999;
				bottomLimit = 999999;
				if (params.has("topLimit")) topLimit = params.getDouble("topLimit");
				if (params.has("bottomLimit")) bottomLimit = params.getDouble("bottomLimit");				
			}

			if (params.has("speed")) speed = params.getDouble("speed");

			if (params.has("leftLock")) leftLock = params.getBoolean("leftLock");
			if (params.has("rightLock")) rightLock = params.getBoolean("rightLock");
			if (params.has("topLock")) topLock = params.getBoolean("topLock");
			if (params.has("bottomLock")) bottomLock = params.getBoolean("bottomLock");

			double texcoord_scalex = _contentData.getContainer().getShaderParams().getFloatParam("prop_texcoord_scalex");
			double texcoord_scaley = _contentData.getContainer().getShaderParams().getFloatParam("prop_texcoord_scaley");

			double valH = _contentData.getContainer().getShaderParams().getFloatParam("prop_texcoord_offsetx");
			double valV = _contentData.getContainer().getShaderParams().getFloatParam("prop_texcoord_offsety");

			double movemetPar = 512;

			if (Math.abs(dx) >= Math.abs(dy)) {
				// Moving left or right.
				boolean iCanMove = true;
				// The shift is movement/512 of the visible texture width, and the limits are checked
				// against it. With dx 64, speed 1 and scalex 0.5, the offset drops by 0.0625.
				double movement = (dx * speed / movemetPar) * texcoord_scalex;
				if (valH - movement < leftLimit) iCanMove = false;
				// A lock blocks one direction only. leftLock stops positive movement and rightLock
				// stops negative movement.
				if (movement > 0) if (leftLock) iCanMove = false;
				if (valH + texcoord_scalex - movement > rightLimit) iCanMove = false;
				if (movement < 0) if (rightLock) iCanMove = false;
				if (iCanMove) {
					valH = valH - movement;
					_contentData.getContainer().getShaderParams().setFloatParamWithValue("prop_texcoord_offsetx", (float)valH);					
				}

			} else {
				// Moving top or bottom.
				boolean iCanMove = true;
				double movement = (dy * speed / movemetPar) * texcoord_scaley;
				if (valV - movement < topLimit) iCanMove = false;
				if (movement > 0) if (topLock) iCanMove = false;
				if (valV + texcoord_scaley - movement > bottomLimit) iCanMove = false;
				if (movement < 0) if (bottomLock) iCanMove = false;
				if (iCanMove) {
					valV = valV - movement;
					_contentData.getContainer().getShaderParams().setFloatParamWithValue("prop_texcoord_offsety", (float)valV);
				}
			}

			// Fractional part of the offset, so a repeating texture reports its position within
			// 0..1. With valH -0.25, nLeft is 0.75.
			double nLeft = valH -  Math.floor(valH);
			double nTop = valV - Math.floor(valV);

			JSONObject data = new JSONObject();
			try {
				data.put("contentId", _contentData.getContainer().getContentId());
				data.put("left", valH);
				data.put("right", valH + texcoord_scalex);
				data.put("top", valV);
				data.put("bottom", valV + texcoord_scaley);

				data.put("normLeft", nLeft);
				data.put("normRight", nLeft + texcoord_scalex);
				data.put("normTop", nTop);
				data.put("normBottom", nTop + texcoord_scaley);

			} catch (JSONException e) {
				System.out.println("ContentBase: notifyPanoFrameChanged: JSONException: " + e);
				e.printStackTrace();
			}
			_contentData.getContainer().getARDelegate().notifyAREventWithData(AREventType.AR_TEXTUREDRAGGED, data);

		} catch (JSONException e) {
			System.out.println("ContentData: initFromDict: JSONException: " + e);
		}

	}


	public void localPathFromFileName() {

		// The "http" prefix also matches "https". Anything else is treated as a local name plus
		// type.
		if (!_contentData.getFilename().trim().startsWith("http")) { // A local file.

			localPathReadyForLoad(_contentData.getFilename() + "." + _contentData.getFiletype());

		} else {

			// A URL, we must download the file.
			try {

				// Create a temporary local file.
				String timestamp = String.valueOf((new Date()).getTime()/1000);
				// Strips a query string from the type: "mp4?x=1" becomes ".mp4".
				String ext = _contentData.getFiletype().replaceFirst("\\?.*$", "");
				if (!ext.startsWith(".")) ext = "." + ext;

				System.out.println("SLIM: EXT is " + ext);

				File localFile = File.createTempFile(
						timestamp,				// prefix 
						ext	// suffix
						);

				System.out.println("SLIM: FN is " + _contentData.getFilename());
				System.out.println("SLIM: TMP is " + localFile.getAbsolutePath());

				String ifn = _contentData.getFilename();
				ifn += "." + _contentData.getFiletype();

				// Normalize the slashes after the URL scheme.
				ifn = ifn.replaceAll("http:/", "http://").replaceAll("https:/", "https://");
				ifn = ifn.replaceAll("http:///", "http://").replaceAll("https:///", "https://");

				System.out.println("SLIM: URL is " + ifn);

				URL fileURL = new URL(ifn);
				URLConnection connection = fileURL.openConnection();
				connection.connect();
				// Download the file
				InputStream input = new BufferedInputStream(fileURL.openStream());
				OutputStream output = new FileOutputStream(localFile);

				// Pass the data to the file:
				byte data[] = new byte[1024];
				int count;
				while ((count = input.read(data)) != -1) {
					output.write(data, 0, count);
				}

				// flushing output
				output.flush();
				// closing streams
				output.close();
				input.close();

				// Now we have the filename and its type.
				String localFilename = localFile.getCanonicalPath();
				// After the download the data points at the local copy. Its name no longer starts
				// with "http", so a later call takes the local branch.
				_contentData.setFilename(StringUtils.stringByDeletingPathExtension(localFilename));
				_contentData.setFiletype(StringUtils.pathExtension(localFilename));

				// Notify the new path for loading.
				localPathReadyForLoad(localFilename);

			} catch (MalformedURLException e) {
				System.out.println("ContentBase: localPathFromFileName: MalformedURLException: " + e);
			} catch (IOException e) {
				System.out.println("ContentBase: localPathFromFileName: IOException: " + e);
			} 

		}

	}

	// Called when the local path of a remote resource is available.
	public void localPathReadyForLoad(String localpath) {
		// Nothing here. In child classes.
	}

}
