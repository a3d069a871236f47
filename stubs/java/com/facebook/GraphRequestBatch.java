/*
 * Stand-in for the Facebook SDK's GraphRequestBatch: executeAsync answers each request later on
 * the main thread, as the real one delivers its callbacks.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;

public class GraphRequestBatch {
    private final List<GraphRequest> requests;
    /**
     * Stored but never applied, since no network request runs; the real batch uses it as the
     * connection timeout.
     */
    private int timeout;

    public GraphRequestBatch(GraphRequest... requests) {
        this.requests = Arrays.asList(requests);
    }

    public void setTimeout(int timeoutInMilliseconds) {
        if (timeoutInMilliseconds < 0) throw new IllegalArgumentException("Argument timeoutInMilliseconds must be >= 0.");
        timeout = timeoutInMilliseconds;
    }

    public int getTimeout() {
        return timeout;
    }

    public void executeAsync() {
        Handler main = new Handler(Looper.getMainLooper());
        for (GraphRequest request : requests) {
            main.post(request::run);
        }
    }
}
