/*
 * Stand-in for the Facebook SDK's LoginManager: login opens the SDK screen for a result; an OK
 * result with an access token makes that token current.
 */
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    private static LoginManager instance;

    public static LoginManager getInstance() {
        if (instance == null) instance = new LoginManager();
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.register(CallbackManager.LOGIN, callback, data -> {
            String token = data.getStringExtra(FacebookActivity.ACCESS_TOKEN);
            if (token == null) throw new FacebookException("The login result has no access token");
            AccessToken.setCurrentAccessToken(new AccessToken(token));
            // Empty result, unlike the SDK's LoginResult, which carries the access token and
            // granted permissions.
            return new LoginResult();
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(FacebookActivity.request(activity, "login")
                .putStringArrayListExtra(FacebookActivity.PERMISSIONS, new ArrayList<>(permissions)),
                CallbackManager.LOGIN);
    }

    /**
     * Clears only the access token; the Facebook SDK's logOut also clears the current Profile.
     */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
