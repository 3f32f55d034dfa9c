/*
 * Runs as a task-engine job that hands only the schedule ID from its context to
 * AIUtil.handleDailyUpdate, so that method can tell which schedule fired. Any exception is
 * printed, logged as severe and swallowed, so a failed run never reaches the engine; stopTask
 * merely logs.
 */
package com.calvodex.servicedesk.sdpai.task;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AIUpdateTask implements Task {

    private Logger logger = Logger.getLogger(AIUpdateTask.class.getName());

    public AIUpdateTask() {
        logger.log(Level.INFO,"AIUpdateTask instantiated. ");
        logger.log(Level.INFO,"Thread name is : {0}",Thread.currentThread().getName());
    }

    @Override
    public void executeTask(TaskContext context) {
        logger.log(Level.INFO,"AITrainingTask ---> executeTask() called ... ");

        try {

            AIUtil.handleDailyUpdate(context.getScheduleID());

        }catch (Exception e){
            e.printStackTrace();

            logger.log(Level.SEVERE, " Exception occured while trying to handle zia update training job");
        }
    }

    @Override
    public void stopTask() {
        logger.log(Level.INFO,"AITrainingTask ---> stopTask() called ... ");
    }
}
