/*
 * Scheduled task that asks ServiceDeskUtil to write its recent-items data to the database, logging
 * before and after. A failure is logged at INFO and swallowed, and the closing success message is
 * logged afterwards in either case; stopTask does nothing.
 */
package com.calvodex.servicedesk.task;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;

import java.util.logging.Level;
import java.util.logging.Logger;

public class FlushRecentItems implements Task {
	private Logger logger = Logger.getLogger(FlushRecentItems.class.getName());
	
	public FlushRecentItems(){
		logger.log(Level.INFO, "Thread name is : {0}", Thread.currentThread().getName());
	}
	
    public void executeTask(TaskContext taskcontext) {
    	logger.log(Level.INFO,"FlushRecentItems task called. Going to push RecentItems data in cache to database.");
    	try {
    		ServiceDeskUtil.getInstance().pushRecentItemsToDB();
	}catch(Exception e){
    		logger.log(Level.INFO,"Exception while pushing recentitems data to database.",e);
    	}
    	logger.log(Level.INFO,"RecentItems data pushed to database successfully.");
    }    

    public void stopTask() {
    }       
}
