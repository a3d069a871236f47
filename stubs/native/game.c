/*
 * Stand-in for the game's native (C++) library, libcocos2dcpp.so, which the engine loads by the
 * activity's "android.app.lib_name" meta-data. Every native method of com.es.utils.JNIBridge and
 * com.es.facebook.FBManager is implemented here: it hands its name and arguments, as strings, to
 * org.cocos2dx.cpp.NativeCalls.record, which prints and keeps them.
 */
#include <jni.h>
#include <stdio.h>

static void record(JNIEnv *env, const char *name, int n, jstring *args) {
    jclass calls = (*env)->FindClass(env, "org/cocos2dx/cpp/NativeCalls");
    jmethodID rec = (*env)->GetStaticMethodID(env, calls, "record", "(Ljava/lang/String;[Ljava/lang/String;)V");
    jobjectArray array = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < n; i++) {
        (*env)->SetObjectArrayElement(env, array, i, args[i]);
    }
    (*env)->CallStaticVoidMethod(env, calls, rec, (*env)->NewStringUTF(env, name), array);
}

static jstring itos(JNIEnv *env, jint value) {
    char buffer[16];
    snprintf(buffer, sizeof buffer, "%d", value);
    return (*env)->NewStringUTF(env, buffer);
}

#define NATIVE0(CLS, NAME) \
    JNIEXPORT void JNICALL Java_##CLS##_##NAME(JNIEnv *env, jclass c) { record(env, #NAME, 0, NULL); }
#define NATIVE1(CLS, NAME) \
    JNIEXPORT void JNICALL Java_##CLS##_##NAME(JNIEnv *env, jclass c, jstring a) { \
        jstring args[] = {a}; record(env, #NAME, 1, args); }
#define NATIVE2(CLS, NAME) \
    JNIEXPORT void JNICALL Java_##CLS##_##NAME(JNIEnv *env, jclass c, jstring a, jstring b) { \
        jstring args[] = {a, b}; record(env, #NAME, 2, args); }

#define BRIDGE com_es_utils_JNIBridge
#define FB com_es_facebook_FBManager
#define EXPAND0(C, N) NATIVE0(C, N)
#define EXPAND1(C, N) NATIVE1(C, N)
#define EXPAND2(C, N) NATIVE2(C, N)

EXPAND1(BRIDGE, nativeHuaweiLoginSuccess)
EXPAND1(BRIDGE, nativeHuaweiLoginFailed)
EXPAND1(BRIDGE, nativeLineLoginSuccess)
EXPAND1(BRIDGE, nativeLineLoginFailed)
EXPAND2(BRIDGE, dispatchCustomEvent)
EXPAND2(BRIDGE, nativeHandleLocalePrice)
EXPAND0(BRIDGE, nativeCheckUnVerifiedPurchaseFinished)
EXPAND1(BRIDGE, nativePurchaseFailed)
EXPAND1(BRIDGE, nativePurchaseSuccess)
EXPAND2(BRIDGE, nativeVerifyOrder)
EXPAND0(BRIDGE, nativeOnNetworkOFF)
EXPAND0(BRIDGE, nativeOnRewardedVideoLoadSuccess)
EXPAND2(BRIDGE, nativeSetStringForKey)

JNIEXPORT void JNICALL Java_com_es_utils_JNIBridge_nativeOnNetworkON(JNIEnv *env, jclass c, jint type) {
    jstring args[] = {itos(env, type)};
    record(env, "nativeOnNetworkON", 1, args);
}

JNIEXPORT void JNICALL Java_com_es_utils_JNIBridge_nativeOnAdmobResult(JNIEnv *env, jclass c, jint result, jstring type) {
    jstring args[] = {itos(env, result), type};
    record(env, "nativeOnAdmobResult", 2, args);
}

EXPAND1(FB, nativeLoginFailed)
EXPAND2(FB, nativeInsertInfo)
EXPAND0(FB, nativeLoginSuccess)
EXPAND1(FB, nativeSendInviteSuccess)
EXPAND0(FB, nativeSendMessageFailed)
EXPAND0(FB, nativeSendMessageSuccess)
