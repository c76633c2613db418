#include <jni.h>

/* The camera texture, scaled by sx, sy to the part the image fills, faded to gray: grayness goes
   from grayness_start_value at grayness_start_time to its own value at grayness_end_time. */
static const char *vertexSource =
	"attribute vec4 vertexPosition;\n"
	"attribute vec4 vertexNormal;\n"
	"attribute vec2 vertexTexCoord;\n"
	"varying vec2 texCoord;\n"
	"uniform mat4 modelViewProjectionMatrix;\n"
	"void main()\n"
	"{\n"
	"	gl_Position = modelViewProjectionMatrix * vertexPosition;\n"
	"	texCoord = vertexTexCoord;\n"
	"}\n";

static const char *fragmentSource =
	"precision mediump float;\n"
	"varying vec2 texCoord;\n"
	"uniform sampler2D yeah;\n"
	"uniform float time, sx, sy, grayness, grayness_start_value, grayness_start_time, grayness_end_time;\n"
	"void main()\n"
	"{\n"
	"	vec4 color = texture2D(yeah, texCoord * vec2(sx, sy));\n"
	"	float t = grayness_end_time > grayness_start_time ? clamp((time - grayness_start_time) / (grayness_end_time - grayness_start_time), 0.0, 1.0) : 1.0;\n"
	"	float g = mix(grayness_start_value, grayness, t);\n"
	"	float luma = dot(color.rgb, vec3(0.299, 0.587, 0.114));\n"
	"	gl_FragColor = vec4(mix(color.rgb, vec3(luma), g), color.a);\n"
	"}\n";

JNIEXPORT jstring JNICALL Java_com_norrelin_artrackingmobile_ARCommon_FlexibleBackground_getBackgroundVertexSourceNative(JNIEnv *env, jobject thiz)
{
	return (*env)->NewStringUTF(env, vertexSource);
}

JNIEXPORT jstring JNICALL Java_com_norrelin_artrackingmobile_ARCommon_FlexibleBackground_getBackgroundFragmentSourceNative(JNIEnv *env, jobject thiz)
{
	return (*env)->NewStringUTF(env, fragmentSource);
}

JNIEXPORT void JNICALL Java_com_norrelin_artrackingmobile_ARCommon_FlexibleBackground_DeleteLocalRef(JNIEnv *env, jobject thiz, jobject o)
{
	(*env)->DeleteLocalRef(env, o);
}
