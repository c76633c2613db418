#include <jni.h>

JNIEXPORT void JNICALL Java_com_norrelin_artrackingmobile_ARTrackingMobile_EAGLView_DeleteLocalRef(JNIEnv *env, jobject thiz, jobject ref)
{
	(*env)->DeleteLocalRef(env, ref);
}
