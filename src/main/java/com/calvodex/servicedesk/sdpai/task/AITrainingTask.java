/*
 * Runs as a task-engine job that passes its whole task context to AITrainingUtil.handleTrainingJob
 * with the operation "create", so each scheduled run goes through the job-creation path.
 * Exceptions are printed, logged as severe and swallowed instead of reaching the engine, and
 * stopTask only writes a log line.
 */
package com.calvodex.servicedesk.sdpai.task;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.servicedesk.sdpai.utils.AITrainingUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AITrainingTask implements Task {

    private Logger logger = Logger.getLogger(AITrainingTask.class.getName());

    public AITrainingTask() {
        logger.log(Level.INFO,"AITrainingTask instantiated. ");
        logger.log(Level.INFO,"Thread name is : {0}",Thread.currentThread().getName());
    }

    @Override
    public void executeTask(TaskContext context) {
        logger.log(Level.INFO,"AITrainingTask ---> executeTask() called ... ");

        try {

            AITrainingUtil.handleTrainingJob(context, "create");

        }catch (Exception e){
            e.printStackTrace();

            logger.log(Level.SEVERE, " Exception occured while trying to handle training job");
        }
    }

    @Override
    public void stopTask() {
        logger.log(Level.INFO,"AITrainingTask ---> stopTask() called ... ");
    }
}
