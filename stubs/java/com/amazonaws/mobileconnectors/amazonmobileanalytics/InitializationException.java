/*
 * Stand-in for AWS Mobile Analytics' InitializationException: the manager could not be made.
 */
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

public class InitializationException extends Exception {
    public InitializationException(String message) {
        super(message);
    }
}
