/*
 * Stand-in for the Facebook SDK's own screen, which login and the dialogs open for a result. It
 * shows nothing: the request rides in the intent it is started with, and whoever answers it (a
 * test) returns RESULT_OK with the extras below, RESULT_CANCELED, or an ERROR extra.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

public class FacebookActivity extends Activity {
    /** Which screen: "login", "game_request" or "share" (the shared link is the intent data). */
    public static final String REQUEST = "request";
    /** Login: the permissions asked for; in the result, the new access token. */
    public static final String PERMISSIONS = "permissions", ACCESS_TOKEN = "access_token";
    /** Game request: message, filter and recipients; in the result, the recipients invited. */
    public static final String MESSAGE = "message", FILTERS = "filters", RECIPIENTS = "recipients";
    /** In any result: the failure message, which makes it an error whatever the result code. */
    public static final String ERROR = "error";

    public static Intent request(Activity from, String screen) {
        return new Intent(from, FacebookActivity.class).putExtra(REQUEST, screen);
    }
}
