/*
 * Task-engine job that runs Lucene indexing through LuceneIndexUtil, but only when
 * AELoadbalancerUtil's isSkipLuceneIndexing() check returns true; otherwise it logs a warning
 * about the attachment path. Any exception is printed and not rethrown, so the task itself never
 * fails.
 */
package com.calvodex.servicedesk.lucene.task;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.servicedesk.loadbalancer.AELoadbalancerUtil;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LuceneIndexerTask implements Task {
    private Logger logger = Logger.getLogger(LuceneIndexerTask.class.getName());
    
    public LuceneIndexerTask() {
        logger.log(Level.INFO, "LuceneIndexerTask instantiated. ");
    }

    @Override
    public void executeTask(TaskContext tasktxt) {
        try {
        	// A true result here is what lets indexing run; false only logs the warning below.
        	if(AELoadbalancerUtil.getInstance().isSkipLuceneIndexing())
        	{
        		LuceneIndexUtil.getInstance().executeIndexing();
        	}
        	else
        	{
        		logger.log(Level.WARNING, "LuceneIndexing will not be invoked. kindly verify the attachment path is accessible or not");
        	}            
        } catch (Exception exp) {
            // Swallowing the exception keeps a failed indexing run from propagating into the task
            // engine.
            exp.printStackTrace();
        }
    }

    @Override
    public void stopTask() {
        logger.log(Level.INFO, "LuceneIndexerTask ---> stopTask() called ... ");
    }
    
}
