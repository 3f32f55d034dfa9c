// Stand-in for the workflow engine's task contract (com.adventnet.workengine.task.Task).
package com.adventnet.workengine.task;

import com.adventnet.workengine.task.internal.TaskContext;

public interface Task {
    void executeTask(TaskContext context);

    void stopTask() throws TaskExecutionException;
}
