/*
 * Builds named analytics events with string parameters and sends them through FlurryAgent; callers
 * chain startEvent, any number of put calls, and finally send.
 */
package com.jaldeza.tools;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class Analytics {

    public static class EventBuilder{

        private String eventName;
        private Map<String, String> params;

        public EventBuilder(String eventName) {
            this.eventName = eventName;
            this.params = new HashMap<>();
            // Each event begins with three preset entries: a timestamp in epoch milliseconds and
            // fixed application-id and version values; a later put with the same key replaces one.
            params.put("DATE", String.valueOf(System.currentTimeMillis()));
            params.put("APPLICATION_ID", "com.ebooklib.engine.vypechka_20");
            params.put("VERSION_NAME", "1");
        }

        public EventBuilder put(String paramName, Object param) {
            // Any value is stored as its String.valueOf text, so a null param becomes "null".
            params.put(paramName, String.valueOf(param));
            return this;
        }

        public void send() {
            final Map<String, String> logParams = new HashMap<>();
            // All parameters are flattened into one map text under the single key "data", so
            // Flurry gets one parameter such as {index=3, DATE=...} in HashMap order.
            logParams.put("data", params.toString());
            FlurryAgent.logEvent(eventName, logParams);
        }
    }

    public static EventBuilder startEvent(String eventName) {
        return new EventBuilder(eventName);
    }
}
