/*
 * Runs one attachment maintenance pass: moveAttachsToDesiredPath is called first, then
 * handleIsdeletedAttachments, both on the AttachmentUtil singleton, with log lines before and
 * after.
 */
package com.calvodex.servicedesk.helpdesk.task;

import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MoveAttachmentTask implements Task {

    private Logger logger = Logger.getLogger(MoveAttachmentTask.class.getName());

    public MoveAttachmentTask() {
        logger.log(Level.INFO, "Thread name is : {0}", Thread.currentThread().getName());
    }

    @Override
    public void executeTask(TaskContext context) {
        logger.log(Level.INFO, "MoveAttachmentTask ---> executeTask() called ... ");
        logger.log(Level.INFO, "CacheStatisctics data count collection task  ---> starting ... ");
        // Both calls share this try block, so an exception from the move also skips the
        // deleted-attachment step. The exception is only printed, so the "finished" line still
        // gets logged.
        try {
            AttachmentUtil.getInstance().moveAttachsToDesiredPath();
            AttachmentUtil.getInstance().handleIsdeletedAttachments();
        } catch (Exception e) {
            e.printStackTrace();
        }
        logger.log(Level.INFO, "MoveAttachmentTask ---> finished ... ");
    }

    @Override
    public void stopTask() {
        logger.log(Level.INFO, "MoveAttachmentTask ---> stopTask() called ... ");
    }
}
