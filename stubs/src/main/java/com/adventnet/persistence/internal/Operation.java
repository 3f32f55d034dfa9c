// Stand-in for the persistence layer's operation properties (com.adventnet.persistence.internal.Operation): the
// message properties that the thread's code attaches to the data changes it makes next, for the listeners of those
// changes on the same thread to read.
package com.adventnet.persistence.internal;

import java.util.HashMap;
import java.util.Map;

public class Operation {

    private static final ThreadLocal<Map<String, Object>> MESSAGE_PROPERTIES = new ThreadLocal<>();

    public static void addMessageProperty(String name, Object value) {
        Map<String, Object> properties = MESSAGE_PROPERTIES.get();
        if (properties == null) {
            properties = new HashMap<>();
            MESSAGE_PROPERTIES.set(properties);
        }
        properties.put(name, value);
    }

    /** The thread's message properties, or null when it has set none. */
    public static Map<String, Object> getMessageProperties() {
        return MESSAGE_PROPERTIES.get();
    }
}
