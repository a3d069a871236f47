/*
 * Stand-in for Play Core's in-app review manager. The review ticket is always granted; each
 * launched review flow is recorded (its activity) for tests to read.
 */
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;

import com.google.android.play.core.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class ReviewManager {
    public static final List<Activity> launched = new ArrayList<>();
    private final Context context;

    ReviewManager(Context context) {
        this.context = context;
    }

    public Task<ReviewInfo> requestReviewFlow() {
        return new Task<>(new ReviewInfo(context.getPackageName()), null);
    }

    /** Fails for a missing activity or a ticket issued for another app. */
    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo info) {
        if (activity == null || info == null || !info.packageName.equals(activity.getPackageName())) {
            return new Task<>(null, new IllegalArgumentException("no activity or review info for it"));
        }
        launched.add(activity);
        return new Task<>(null, null);
    }
}
