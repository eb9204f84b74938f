/* Stand-in for the separate native plug-in libNemoNdk (no source is served): its one JNI call
 * answers a figure read from the machine it runs on, the number of online processors. */
#include <jni.h>
#include <unistd.h>

JNIEXPORT jint JNICALL Java_com_tortara_nemondkplugin_NemoNdkUtil_getDeviceInfoNdk(JNIEnv *env, jclass cls) {
    return (jint) sysconf(_SC_NPROCESSORS_ONLN);
}
