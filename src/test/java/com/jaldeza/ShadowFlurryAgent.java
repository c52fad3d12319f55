/*
 * Robolectric shadow for FlurryAgent.logEvent. Each call appends one line to a static list and
 * reports the event as recorded. find returns the first line logged under a name, or null.
 */
package com.jaldeza;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryEventRecordStatus;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Records the events that reach Flurry, as "name: data". */
@Implements(FlurryAgent.class)
public class ShadowFlurryAgent {

    static final List<String> events = new ArrayList<>();

    @Implementation
    protected static FlurryEventRecordStatus logEvent(String name, Map<String, String> params) {
        events.add(name + ": " + params.get("data"));
        return FlurryEventRecordStatus.kFlurryEventRecorded;
    }

    static String find(String name) {
        for (String event : events) {
            // Matching on name plus ": " keeps a name from matching longer names that share its
            // start.
            if (event.startsWith(name + ": ")) return event;
        }
        return null;
    }
}
