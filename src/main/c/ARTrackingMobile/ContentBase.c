#include <jni.h>

/* Copies the xyz of the vertex each of the first nt indices names into triangles, in order. */
JNIEXPORT void JNICALL Java_com_norrelin_artrackingmobile_TargetContents_ContentBase_getTriangles(JNIEnv *env, jobject thiz, jfloatArray triangles, jint nt, jfloatArray vertices, jshortArray indices)
{
	int i;
	jshort index;
	jfloat xyz[3];

	for (i = 0; i < nt; i++)
	{
		(*env)->GetShortArrayRegion(env, indices, i, 1, &index);
		if (!(*env)->ExceptionCheck(env))
			(*env)->GetFloatArrayRegion(env, vertices, (unsigned short)index * 3, 3, xyz);
		if (!(*env)->ExceptionCheck(env))
			(*env)->SetFloatArrayRegion(env, triangles, i * 3, 3, xyz);
		if ((*env)->ExceptionCheck(env))
			return;
	}
}
