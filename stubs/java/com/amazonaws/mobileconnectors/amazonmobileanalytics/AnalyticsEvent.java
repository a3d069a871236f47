/*
 * Stand-in for AWS Mobile Analytics' AnalyticsEvent: an event type with string attributes.
 */
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class AnalyticsEvent {
    private static final int MAX_ATTRIBUTES = 40;
    private static final int MAX_VALUE = 1000;

    public final String eventType;
    public final Map<String, String> attributes = new LinkedHashMap<>();

    AnalyticsEvent(String eventType) {
        this.eventType = eventType;
    }

    /** Values are cut to 1000 characters; a new attribute beyond the 40th is ignored. */
    public void addAttribute(String name, String value) {
        if (name == null || value == null || (!attributes.containsKey(name) && attributes.size() >= MAX_ATTRIBUTES)) {
            return;
        }
        attributes.put(name, value.length() > MAX_VALUE ? value.substring(0, MAX_VALUE) : value);
    }
}
