// Stand-in for the workflow engine's completion listener (com.adventnet.workengine.WorkFlowResultListener):
// told when a workflow run ends.
package com.adventnet.workengine;

import com.adventnet.workengine.message.WorkFlowMessage;

public interface WorkFlowResultListener {
    void workFlowCompleted(WorkFlowMessage message, Throwable failure);
}
