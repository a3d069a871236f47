/*
 * Stand-in for AWS Mobile Analytics' SessionClient: the session starts active and is paused and
 * resumed with the app.
 */
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

public class SessionClient {
    public boolean paused;

    SessionClient() {
    }

    public synchronized void pauseSession() {
        paused = true;
    }

    public synchronized void resumeSession() {
        paused = false;
    }
}
