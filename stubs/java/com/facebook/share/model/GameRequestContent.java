/* Stand-in for the Facebook SDK's GameRequestContent: message and either recipients or a filter. */
package com.facebook.share.model;

import java.util.List;

public final class GameRequestContent {
    /**
     * Only APP_NON_USERS here; the Facebook SDK's Filters also has APP_USERS.
     */
    public enum Filters { APP_NON_USERS }

    private final String message;
    private final List<String> recipients;
    private final Filters filters;

    private GameRequestContent(Builder b) {
        message = b.message;
        recipients = b.recipients;
        filters = b.filters;
    }

    public String getMessage() {
        return message;
    }

    public List<String> getRecipients() {
        return recipients;
    }

    public Filters getFilters() {
        return filters;
    }

    public static class Builder {
        private String message;
        private List<String> recipients;
        private Filters filters;

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setRecipients(List<String> recipients) {
            this.recipients = recipients;
            return this;
        }

        public Builder setFilters(Filters filters) {
            this.filters = filters;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }
}
