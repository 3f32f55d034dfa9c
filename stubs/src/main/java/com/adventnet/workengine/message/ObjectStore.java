// Stand-in for the workflow engine's message data (com.adventnet.workengine.message.ObjectStore): named values.
package com.adventnet.workengine.message;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ObjectStore {
    private final Map<String, Object> objects = new ConcurrentHashMap<>();

    public void addObject(String name, Object value) {
        objects.put(name, value);
    }

    public Object getObject(String name) {
        return objects.get(name);
    }
}
