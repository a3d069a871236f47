/*
 * Keeps a weak reference to the Application and its package name, both set by setApplication, and
 * uses them to look up string, string-array and mipmap resources by name at run time. It can also
 * call a public static no-argument method by name on the class of the current Cocos2d-x context.
 */
package com.es.utils;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

import org.cocos2dx.lib.Cocos2dxActivity;

public class PackageReflection {
    private static final String TAG = "PackageReflection";

    private static WeakReference<Application> applicationWeakReference;

    private static String packageName;

    public static void setApplication(Application application) {
        applicationWeakReference = new WeakReference<>(application);
        packageName = application.getPackageName();
    }

    public static Application getApplication() {
        if (applicationWeakReference != null) {
            return applicationWeakReference.get();
        }
        return null;
    }

    public static String getRClassStringRes(String name) {
        // Before setApplication has run, each lookup returns an empty value: an empty string, an
        // empty array or 0.
        if (applicationWeakReference == null) return "";
        Resources resources = applicationWeakReference.get().getResources();
        // getIdentifier returns 0 when no resource has this name and type, and getString(0) then
        // throws Resources.NotFoundException.
        int resId = resources.getIdentifier(name, "string", packageName);
        return resources.getString(resId);
    }

    public static String[] getRClassStringArrayRes(String name) {
        if (applicationWeakReference == null) return new String[]{};
        Resources resources = applicationWeakReference.get().getResources();
        int resId = resources.getIdentifier(name, "array", packageName);
        return resources.getStringArray(resId);
    }

    public static int getRClassMipmapRes(String name) {
        if (applicationWeakReference == null) return 0;
        Resources resources = applicationWeakReference.get().getResources();
        // Unlike the lookups above, this returns the id itself, so 0 means no mipmap has this
        // name.
        return resources.getIdentifier(name, "mipmap", packageName);
    }

    public static Object invokeAppStaticMethod(String methodName) {
        Context context = Cocos2dxActivity.getContext();
        Class<?> clazz = context.getClass();
        Object result = null;
        try {
            // getMethod finds only public methods, inherited ones included. The null receiver
            // works only for static methods. Any failure, including an exception thrown by the
            // method, is logged, and the method then returns null.
            Method method = clazz.getMethod(methodName);
            result = method.invoke(null, new Object[]{});
        } catch (Exception e) {
            Log.e(TAG, "invokeAppStaticMethod", e);
        }
        return result;
    }
}
