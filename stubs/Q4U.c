/*
 * Stand-in for the native library Q4U, which can't be had here. Each call of Q4UInterface's
 * native methods is logged with what it was handed, through android.util.Log under the tag Q4U.
 */
#include <jni.h>
#include <stdio.h>

static void logCall(JNIEnv *env, const char *message) {
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, d, (*env)->NewStringUTF(env, "Q4U"), (*env)->NewStringUTF(env, message));
}

JNIEXPORT void JNICALL Java_jp_torrerix_q4u_Q4UInterface_jniInitialize(JNIEnv *env, jobject self, jint w, jint h, jfloat imageUnit) {
	char message[64];
	snprintf(message, sizeof message, "jniInitialize %d %d %g", w, h, imageUnit);
	logCall(env, message);
}

JNIEXPORT void JNICALL Java_jp_torrerix_q4u_Q4UInterface_jniCaptureCallback(JNIEnv *env, jobject self, jbyteArray frame) {
	char message[64];
	snprintf(message, sizeof message, "jniCaptureCallback %d", (*env)->GetArrayLength(env, frame));
	logCall(env, message);
}

JNIEXPORT void JNICALL Java_jp_torrerix_q4u_Q4UInterface_jniOnPause(JNIEnv *env, jobject self) {
	logCall(env, "jniOnPause");
}
