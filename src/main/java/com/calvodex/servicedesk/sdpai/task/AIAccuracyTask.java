/*
 * Runs as a task-engine job that calls AIUtil.handleDailyAccuracy once per execution and does not
 * use the task context. Any exception is printed, logged as severe and then swallowed, so the
 * engine sees the run as finishing normally; stopTask only logs and cancels nothing.
 */
package com.calvodex.servicedesk.sdpai.task;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AIAccuracyTask implements Task {

    private Logger logger = Logger.getLogger(AIAccuracyTask.class.getName());

    public AIAccuracyTask() {
        logger.log(Level.INFO,"AIAccuracyTask instantiated. ");
        logger.log(Level.INFO,"Thread name is : {0}",Thread.currentThread().getName());
    }

    @Override
    public void executeTask(TaskContext context) {
        logger.log(Level.INFO,"AITrainingTask ---> executeTask() called ... ");

        try {

            AIUtil.handleDailyAccuracy();

        }catch (Exception e){
            e.printStackTrace();

            logger.log(Level.SEVERE, " Exception occured while trying to handle zia accuracy task");
        }
    }

    @Override
    public void stopTask() {
        logger.log(Level.INFO,"AITrainingTask ---> stopTask() called ... ");
    }
}
