/*
 * Only the (Context, Activity) constructor makes the view usable: it fetches QCARutils, asks for
 * OpenGL ES 2 and registers the view as its own renderer. The other two constructors leave qUtils
 * null and set no renderer. On each new GL context the subclass builds its objects first. The
 * shader program is then compiled from the static sources and its attribute handles are looked up.
 * A size change only raises toUpdateProjectionMatrix for the subclass to act on.
 */
package com.norrelin.artrackingmobile.ARCommon;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GL view and renderer of the AR scene: builds the default objects and the content shader when
 * the surface is created; subclasses draw the frames.
 */
public abstract class AR_EAGLView extends GLSurfaceView implements GLSurfaceView.Renderer {

	protected QCARutils qUtils;
	protected int shaderProgramID;
	protected int vertexHandle;
	protected int normalHandle;
	protected int textureCoordHandle;
	// Set when the surface size changes; the next frame with a running camera applies it.
	protected boolean toUpdateProjectionMatrix = true;

	public AR_EAGLView(Context context) {
		super(context);
	}

	public AR_EAGLView(Context context, Activity activity) {
		super(context);
		qUtils = QCARutils.getInstance(context, activity);
		// Must precede setRenderer, which GLSurfaceView requires.
		setEGLContextClientVersion(2);
		setRenderer(this);
	}

	public AR_EAGLView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	protected abstract void setup3dObjects();

	public void initShaders() {
		shaderProgramID = ShaderUtils.createProgramFromBuffer(getVertexSource(), getFragmentSource());
		// A location is -1 when the linked program has no active attribute of that name.
		vertexHandle = GLES20.glGetAttribLocation(shaderProgramID, "vertexPosition");
		normalHandle = GLES20.glGetAttribLocation(shaderProgramID, "vertexNormal");
		textureCoordHandle = GLES20.glGetAttribLocation(shaderProgramID, "vertexTexCoord");
	}

	/**
	 * Runs on the GL thread, and again after any loss of the context, so objects and program are
	 * rebuilt each time; objects come first.
	 */
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		setup3dObjects();
		initShaders();
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// Sets no viewport or matrix itself; only the flag changes.
		toUpdateProjectionMatrix = true;
	}

	public static String getVertexSource() {
		return "attribute vec4 vertexPosition;\n"
				+ "attribute vec4 vertexNormal;\n"
				+ "attribute vec2 vertexTexCoord;\n"
				+ "varying vec2 texCoord;\n"
				+ "varying vec4 normal;\n"
				+ "uniform mat4 modelViewProjectionMatrix;\n"
				+ "void main() {\n"
				+ "	gl_Position = modelViewProjectionMatrix * vertexPosition;\n"
				+ "	normal = vertexNormal;\n"
				+ "	texCoord = vertexTexCoord;\n"
				+ "}\n";
	}

	// The sampler is the first "sampler2D": VideoTexture swaps it for the external one.
	public static String getFragmentSource() {
		return "precision mediump float;\n"
				+ "varying vec2 texCoord;\n"
				+ "varying vec4 normal;\n"
				+ "uniform sampler2D texSampler2D;\n"
				+ "uniform float time;\n"
				+ "uniform float sx;\n"
				+ "uniform float sy;\n"
				+ "uniform float cx;\n"
				+ "uniform float cy;\n"
				+ "uniform float tw;\n"
				+ "uniform float th;\n"
				+ "void main() {\n"
				+ "	gl_FragColor = texture2D(texSampler2D, texCoord);\n"
				+ "}\n";
	}
}
