/*
 * Stand-in for the app's native key library (libkeys), whose content is not in the project.
 * Each getter the Java code declares answers an empty string: this build holds no secret.
 */
#include <jni.h>

static jstring empty(JNIEnv *env) {
    return (*env)->NewStringUTF(env, "");
}

#define KEY(cls, name) \
    JNIEXPORT jstring JNICALL Java_com_telmetra_hrv4training_##cls##_##name(JNIEnv *env, jobject self) { \
        return empty(env); \
    }

KEY(SettingsActivity, getNativeKeyST)
KEY(SettingsActivity, getNativeKeySTName)
KEY(linkedApps_WebViewTPActivity, getNativeKeyTP)
KEY(linkedApps_WebViewGTActivity, getNativeKeyGT)
KEY(linkedApps_WebViewSTActivity, getNativeKeySTr)
KEY(linkedApps_WebViewFinalSurgeActivity, getNativeKeyFinalSurge)
KEY(linkedApps_WebViewTodaysPlanActivity, getNativeKeyTodaysPlan)
KEY(linkedApps_WebViewTrainAsOneActivity, getNativeKeyTrainAsOne)
