/*
 * Stand-in for the Facebook SDK's ShareDialog: shows links only, once the SDK is initialized, by
 * opening the SDK screen with the link as the intent data.
 */
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        callbackManager.register(CallbackManager.SHARE, callback, data -> new Sharer.Result());
    }

    public static boolean canShow(Class<?> contentType) {
        return FacebookSdk.isInitialized() && contentType == ShareLinkContent.class;
    }

    public void show(ShareLinkContent content) {
        activity.startActivityForResult(FacebookActivity.request(activity, "share").setData(content.getContentUrl()),
                CallbackManager.SHARE);
    }
}
