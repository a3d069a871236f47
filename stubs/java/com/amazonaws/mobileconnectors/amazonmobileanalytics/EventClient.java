/*
 * Stand-in for AWS Mobile Analytics' EventClient: records events with the global attributes of the
 * moment and keeps them until submitEvents, which moves them to the submitted list (no network).
 */
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EventClient {
    private final Map<String, String> globalAttributes = new LinkedHashMap<>();
    /** Recorded and not yet submitted, oldest first. */
    public final List<AnalyticsEvent> pending = new ArrayList<>();
    /** Submitted, oldest first. */
    public final List<AnalyticsEvent> submitted = new ArrayList<>();

    EventClient() {
    }

    public AnalyticsEvent createEvent(String eventType) {
        if (eventType == null || eventType.isEmpty()) {
            throw new IllegalArgumentException("eventType must not be empty");
        }
        return new AnalyticsEvent(eventType);
    }

    public synchronized void addGlobalAttribute(String name, String value) {
        globalAttributes.put(name, value);
    }

    /** Global attributes fill in names the event does not set itself. */
    public synchronized void recordEvent(AnalyticsEvent event) {
        for (Map.Entry<String, String> entry : globalAttributes.entrySet()) {
            if (!event.attributes.containsKey(entry.getKey())) {
                event.addAttribute(entry.getKey(), entry.getValue());
            }
        }
        pending.add(event);
    }

    public synchronized void submitEvents() {
        submitted.addAll(pending);
        pending.clear();
    }
}
