// Stand-in for the framework's task contract (com.adventnet.taskengine.Task): what the scheduler runs.
package com.adventnet.taskengine;

public interface Task {
    void executeTask(TaskContext context) throws TaskExecutionException;

    void stopTask() throws TaskExecutionException;
}
