/*
 * Stand-in for the Facebook SDK's GraphRequest, "me" requests only. No network: it answers from
 * the profile a test set, keeping only the requested "fields"; with none set it fails.
 */
package com.facebook;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    private static JSONObject profile;
    private final AccessToken token;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    /** The profile of the signed-in user; null (the default) means the service has none. */
    public static void setProfile(JSONObject me) {
        profile = me;
    }

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        this.token = token;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * The token's value is never checked, so any non-null token gets the profile a test set.
     */
    void run() {
        if (token == null || profile == null) {
            String why = token == null ? "An active access token is required" : "No profile for this user";
            callback.onCompleted(null, new GraphResponse(new FacebookRequestError(why)));
            return;
        }
        JSONObject answer = new JSONObject();
        try {
            for (String field : parameters.getString("fields", "id,name").split(",")) {
                if (profile.has(field.trim())) answer.put(field.trim(), profile.get(field.trim()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        callback.onCompleted(answer, new GraphResponse(null));
    }
}
