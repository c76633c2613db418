/*
 * Stand-in for the JNI functions of libARTrackingMobile that drive the Vuforia engine: camera,
 * tracker, data sets and video background renderer. The device has no camera and the engine no
 * tracker, so there is no frame, no trackable and no data set: each call answers "nothing" (0,
 * false, null) or does nothing, as the Java callers read it.
 */
#include <jni.h>
#include <math.h>

/* QCARutils */

JNIEXPORT void JNICALL Java_com_norrelin_artrackingmobile_ARCommon_QCARutils_initApplicationNative(JNIEnv *env, jobject thiz)
{
}

JNIEXPORT jint JNICALL Java_com_norrelin_artrackingmobile_ARCommon_QCARutils_initTrackerNative(JNIEnv *env, jobject thiz, jboolean markerDataOnly)
{
	return 0;
}

JNIEXPORT void JNICALL Java_com_norrelin_artrackingmobile_ARCommon_QCARutils_postInitQCARNative(JNIEnv *env, jobject thiz, jint viewWidth, jint viewHeight)
{
}

JNIEXPORT void JNICALL Java_com_norrelin_artrackingmobile_ARCommon_QCARutils_stopCameraNative(JNIEnv *env, jobject thiz, jboolean markerDataOnly)
{
}

JNIEXPORT void JNICALL Java_com_norrelin_artrackingmobile_ARCommon_QCARutils_deactivateCloudTargets(JNIEnv *env, jobject thiz)
{
}

JNIEXPORT void JNICALL Java_com_norrelin_artrackingmobile_ARCommon_QCARutils_configureVideoBackgroundNative(JNIEnv *env, jobject thiz, jint width, jint height, jintArray vPort)
{
}

JNIEXPORT jboolean JNICALL Java_com_norrelin_artrackingmobile_ARCommon_QCARutils_CameraDevice_1getInstance_1start(JNIEnv *env, jobject thiz)
{
	return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_norrelin_artrackingmobile_ARCommon_QCARutils_CameraDevice_1getInstance_1init(JNIEnv *env, jobject thiz, jboolean cameraIsFront)
{
	return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_norrelin_artrackingmobile_ARCommon_QCARutils_cameraTriggerAFNative(JNIEnv *env, jobject thiz)
{
	return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_norrelin_artrackingmobile_ARCommon_QCARutils_cameraSetContinuousAFModeNative(JNIEnv *env, jobject thiz, jboolean switchOn)
{
	return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_norrelin_artrackingmobile_ARCommon_QCARutils_cameraSetTorchModeNative(JNIEnv *env, jobject thiz, jboolean switchOn)
{
	return JNI_FALSE;
}

JNIEXPORT jlong JNICALL Java_com_norrelin_artrackingmobile_ARCommon_QCARutils_findImageTargetNative(JNIEnv *env, jobject thiz, jstring name, jlong theDataSetPtr)
{
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_norrelin_artrackingmobile_ARCommon_QCARutils_findMultiTargetNative(JNIEnv *env, jobject thiz, jlong theDataSetPtr)
{
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_norrelin_artrackingmobile_ARCommon_QCARutils_getImageTargetNative(JNIEnv *env, jobject thiz, jint constIndex, jlong theDataSetPtr)
{
	return 0;
}

JNIEXPORT void JNICALL Java_com_norrelin_artrackingmobile_ARCommon_QCARutils_allowDataSetModificationNative(JNIEnv *env, jobject thiz, jlong theDataSetPtr)
{
}

JNIEXPORT void JNICALL Java_com_norrelin_artrackingmobile_ARCommon_QCARutils_saveDataSetModificationsNative(JNIEnv *env, jobject thiz, jlong theDataSetPtr)
{
}

JNIEXPORT jlong JNICALL Java_com_norrelin_artrackingmobile_ARCommon_QCARutils_getProjectionMatrix(JNIEnv *env, jobject thiz, jboolean markerDataOnly)
{
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_norrelin_artrackingmobile_ARCommon_QCARutils_getObjectTracker(JNIEnv *env, jobject thiz)
{
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_norrelin_artrackingmobile_ARCommon_QCARutils_imageTracker_1createDataSet(JNIEnv *env, jobject thiz, jlong imageTrackerPtr)
{
	return 0;
}

JNIEXPORT jboolean JNICALL Java_com_norrelin_artrackingmobile_ARCommon_QCARutils_theDataSet_1load(JNIEnv *env, jobject thiz, jlong theDataSetPtr, jstring path, jboolean absolutePath)
{
	return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_norrelin_artrackingmobile_ARCommon_QCARutils_imageTracker_1destroyDataSet(JNIEnv *env, jobject thiz, jlong imageTrackerPtr, jlong theDataSetPtr)
{
	return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_norrelin_artrackingmobile_ARCommon_QCARutils_imageTracker_1activateDataSet(JNIEnv *env, jobject thiz, jlong imageTrackerPtr, jlong theDataSetPtr)
{
	return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_norrelin_artrackingmobile_ARCommon_QCARutils_imageTracker_1deactivateDataSet(JNIEnv *env, jobject thiz, jlong imageTrackerPtr, jlong theDataSetPtr)
{
	return JNI_FALSE;
}

/* EAGLView: a frame holder with no frame, no image and no active trackable */

JNIEXPORT void JNICALL Java_com_norrelin_artrackingmobile_ARTrackingMobile_EAGLView_QCAR_1setHints(JNIEnv *env, jobject thiz)
{
}

JNIEXPORT jlong JNICALL Java_com_norrelin_artrackingmobile_ARTrackingMobile_EAGLView_initDataHolder(JNIEnv *env, jobject thiz)
{
	return 0;
}

JNIEXPORT void JNICALL Java_com_norrelin_artrackingmobile_ARTrackingMobile_EAGLView_deinitDataHolder(JNIEnv *env, jobject thiz, jlong ptr)
{
}

JNIEXPORT jlong JNICALL Java_com_norrelin_artrackingmobile_ARTrackingMobile_EAGLView_getImaPtr(JNIEnv *env, jobject thiz, jlong ptr)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_norrelin_artrackingmobile_ARTrackingMobile_EAGLView_getNumActiveTrackables(JNIEnv *env, jobject thiz, jlong ptr)
{
	return 0;
}

JNIEXPORT jstring JNICALL Java_com_norrelin_artrackingmobile_ARTrackingMobile_EAGLView_getTrackableName(JNIEnv *env, jobject thiz, jlong ptr)
{
	return NULL;
}

/* No pose and no projection: output keeps what the caller put in it */
JNIEXPORT void JNICALL Java_com_norrelin_artrackingmobile_ARTrackingMobile_EAGLView_getPose(JNIEnv *env, jobject thiz, jlong ptr, jfloatArray output)
{
}

JNIEXPORT void JNICALL Java_com_norrelin_artrackingmobile_ARTrackingMobile_EAGLView_getProjection(JNIEnv *env, jobject thiz, jlong ptr, jfloatArray output)
{
}

JNIEXPORT jboolean JNICALL Java_com_norrelin_artrackingmobile_ARTrackingMobile_EAGLView_getFrameImage(JNIEnv *env, jobject thiz, jlong ptr)
{
	return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_norrelin_artrackingmobile_ARTrackingMobile_EAGLView_Renderer_1getInstance_1drawVideoBackground(JNIEnv *env, jobject thiz)
{
}

JNIEXPORT void JNICALL Java_com_norrelin_artrackingmobile_ARTrackingMobile_EAGLView_Renderer_1getInstance_1end(JNIEnv *env, jobject thiz)
{
}

/* FlexibleBackground: no video texture to bind; NaN scale means "not known yet" to the caller */

JNIEXPORT jboolean JNICALL Java_com_norrelin_artrackingmobile_ARCommon_FlexibleBackground_bindVideoBackground(JNIEnv *env, jobject thiz, jlong textureIndex)
{
	return JNI_FALSE;
}

JNIEXPORT jdouble JNICALL Java_com_norrelin_artrackingmobile_ARCommon_FlexibleBackground_getSx(JNIEnv *env, jobject thiz)
{
	return NAN;
}

JNIEXPORT jdouble JNICALL Java_com_norrelin_artrackingmobile_ARCommon_FlexibleBackground_getSy(JNIEnv *env, jobject thiz)
{
	return NAN;
}
