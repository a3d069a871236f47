/*
 * Declares the native entry points that deliver Facebook login, profile-info, invite and message
 * outcomes to the game; the bodies live in native code, and renaming the class, package or a
 * method breaks the JNI binding.
 */
package com.es.facebook;

/**
 * The game's native side for Facebook results. FBHandler calls these on the GL thread; they are
 * bound by JNI through class, package and method names.
 */
public class FBManager {
    public static native void nativeLoginFailed(String reason);
    public static native void nativeInsertInfo(String key, String value);
    public static native void nativeLoginSuccess();
    public static native void nativeSendInviteSuccess(String friends);
    public static native void nativeSendMessageFailed();
    public static native void nativeSendMessageSuccess();
}
