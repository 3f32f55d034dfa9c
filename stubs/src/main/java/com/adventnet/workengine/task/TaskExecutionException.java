// Stand-in for the workflow engine's task failure (com.adventnet.workengine.task.TaskExecutionException).
package com.adventnet.workengine.task;

public class TaskExecutionException extends Exception {
}
