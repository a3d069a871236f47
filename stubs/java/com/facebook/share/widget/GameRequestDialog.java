/*
 * Stand-in for the Facebook SDK's GameRequestDialog: opens the SDK screen with the request; an OK
 * result names the recipients invited.
 */
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GameRequestDialog {
    private final Activity activity;

    /**
     * Carries only the recipients; the SDK's Result also gives the request id through
     * getRequestId.
     */
    public static final class Result {
        private final List<String> recipients;

        Result(List<String> recipients) {
            this.recipients = recipients;
        }

        public List<String> getRequestRecipients() {
            return recipients;
        }
    }

    public GameRequestDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        callbackManager.register(CallbackManager.GAME_REQUEST, callback, data -> {
            List<String> to = data.getStringArrayListExtra(FacebookActivity.RECIPIENTS);
            return new Result(to == null ? Collections.emptyList() : to);
        });
    }

    public void show(GameRequestContent content) {
        List<String> to = content.getRecipients();
        activity.startActivityForResult(FacebookActivity.request(activity, "game_request")
                .putExtra(FacebookActivity.MESSAGE, content.getMessage())
                .putExtra(FacebookActivity.FILTERS, content.getFilters() == null ? null : content.getFilters().name())
                .putStringArrayListExtra(FacebookActivity.RECIPIENTS, to == null ? null : new ArrayList<>(to)),
                CallbackManager.GAME_REQUEST);
    }
}
