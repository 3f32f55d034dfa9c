// Stand-in for the workflow engine's task context (com.adventnet.workengine.task.internal.TaskContext): the
// data of the message that started the task.
package com.adventnet.workengine.task.internal;

import com.adventnet.workengine.message.ObjectStore;

public class TaskContext {
    private final ObjectStore objectStore;

    public TaskContext(ObjectStore objectStore) {
        this.objectStore = objectStore;
    }

    public ObjectStore getObjectStore() {
        return objectStore;
    }
}
