/* Stand-in for Play Core's in-app review ticket: which app the review flow is for. */
package com.google.android.play.core.review;

public class ReviewInfo {
    final String packageName;

    ReviewInfo(String packageName) {
        this.packageName = packageName;
    }
}
