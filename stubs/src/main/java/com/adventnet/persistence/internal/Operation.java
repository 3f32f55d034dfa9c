// Stand-in for the persistence framework's current operation (com.adventnet.persistence.internal.Operation): the properties a caller attaches to the thread's data operation for the framework's listeners.
package com.adventnet.persistence.internal;

import java.util.HashMap;
import java.util.Map;

public class Operation {

    private static final ThreadLocal<Map<String, Object>> MESSAGE_PROPERTIES = ThreadLocal.withInitial(HashMap::new);

    /** Attaches the property to the data operations this thread makes next. */
    public static void addMessageProperty(String name, Object value) {
        MESSAGE_PROPERTIES.get().put(name, value);
    }
}
