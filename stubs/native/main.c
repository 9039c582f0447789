/* Stand-in for the game's native library, libmain: the one native method GameActivity declares,
   which logs that the native side has been told. */
#include <jni.h>

JNIEXPORT void JNICALL
Java_space_zaldalia_rooftops_GameActivity_nativeSurfaceDestroying(JNIEnv *env, jclass cls)
{
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID v = (*env)->GetStaticMethodID(env, log, "v", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, v, (*env)->NewStringUTF(env, "main"),
                                (*env)->NewStringUTF(env, "nativeSurfaceDestroying"));
}
