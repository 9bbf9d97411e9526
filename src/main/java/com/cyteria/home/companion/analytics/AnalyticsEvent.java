/*
 * Holds an analytics event name and an optional parameter map. They are filled through the nested
 * builder and read by the tracker when it sends the event.
 */
package com.cyteria.home.companion.analytics;

import java.util.HashMap;

public class AnalyticsEvent {
    private String name;
    private HashMap<String, Object> params;

    public AnalyticsEvent() {
    }

    public String getName() {
        return name;
    }

    public HashMap<String, Object> getParams() {
        return params;
    }

    /**
     * Takes the builder's map object itself, not a copy. params stays null when no parameter was
     * added, and later addParam calls on the same builder also change this event's map.
     */
    public AnalyticsEvent(AnalyticsEventBuilder builder) {
        this.name = builder.name;
        this.params = builder.params;
    }

    public static class AnalyticsEventBuilder {
        private String name;
        private HashMap<String, Object> params;

        public AnalyticsEventBuilder setName(String name) {
            this.name = name;
            return this;
        }

        /**
         * Creates the map on the first parameter. A repeated key replaces the earlier value, as
         * HashMap.put does.
         */
        public AnalyticsEventBuilder addParam(String key, Object value) {
            if (this.params == null) {
                this.params = new HashMap<>();
            }
            this.params.put(key, value);
            return this;
        }

        public AnalyticsEvent build() {
            return new AnalyticsEvent(this);
        }
    }

}
