/*
 * A scheduled task that goes through each helpdesk in turn and finds problem notifications whose
 * description still embeds problem-level inline image URLs. It passes each one to
 * InlineImageUtil.handleHTMLContent with a notification-scoped path and saves each batch before
 * reading the next. Once every helpdesk has been processed, the
 * Problem/ProblemMigrationHandlingTask global config value is set to Completed and the schedule's
 * task input is disabled. An exception stops the whole run, is written to the system log and the
 * logger, and leaves the completion marker unset.
 */
package com.calvodex.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;

import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProblemMigrationHandlingTask implements Task{
    static Logger logger = Logger.getLogger(ProblemMigrationHandlingTask.class.getName());
    /**
     * Only logs the creating thread; no state is set up.
     */
    public ProblemMigrationHandlingTask() throws Exception{
    	logger.log(Level.INFO, "Thread name is : {0}", Thread.currentThread().getName());
    	logger.log(Level.INFO, "ProblemMigrationHandlingTask instantiated. ");
    }

    public void executeTask(TaskContext context){
        logger.log(Level.INFO, "ProblemMigrationHandlingTask executeTask started. ");
        // Saved so that the finally block can restore the thread's helpdesk after the loop
        // switches it per portal.
        Long currentHelpdeskId = MDHThreadLocal.getHelpdesk();
        try{
        	Set<Long> helpdeskIDs = MDHSettings.getInstance().getAllHelpdeskNames().keySet();
			for (Long helpDeskID :helpdeskIDs) {//iterating over all portals.
				MDHThreadLocal.setHelpdeskId(helpDeskID);
				int range = 500;//to limit range of each select query.
				// Rewritten descriptions stop matching, so start counts only the rows left unchanged,
				// which still match; the loop ends when a query returns no Notification rows.
				int start = 0;//to set range startpoint of each select query.
				while(true) {//looping till the query returns no more rows.
					SelectQuery sq = new SelectQueryImpl(Table.getTable("Notify_Problem"));//getting tables needed
					// The left joins bring in the notification, its description, the problem and
					// its status; the DESCRIPTION criteria still require a matching
					// NotificationToDesc row.
					sq.addJoin(new Join("Notify_Problem", "Notification", new String[] { "NOTIFICATIONID" }, new String[] { "NOTIFICATIONID" }, Join.LEFT_JOIN));
					sq.addJoin(new Join("Notify_Problem", "Problem", new String[] { "PROBLEMID" }, new String[] { "PROBLEMID" }, Join.LEFT_JOIN));
					sq.addJoin(new Join("Problem", "StatusDefinition", new String[] { "STATUSID" }, new String[] { "STATUSID" }, Join.LEFT_JOIN));
					sq.addJoin(new Join("Notification", "NotificationToDesc", new String[] { "NOTIFICATIONID" }, new String[] { "NOTIFICATIONID" }, Join.LEFT_JOIN));
					sq.addSelectColumn(new Column("Notify_Problem", "PROBLEMID"));
					sq.addSelectColumn(new Column("Notify_Problem", "NOTIFICATIONID"));
					sq.addSelectColumn(new Column("Notification", "NOTIFICATIONID"));
					sq.addSelectColumn(new Column("Notification", "SENDERID"));
					sq.addSelectColumn(new Column("NotificationToDesc", "DESCRIPTION"));
					sq.addSelectColumn(new Column("NotificationToDesc", "NOTIFICATIONID"));
					// A description that contains both the old problem image path and a
					// notification-scoped path is excluded by the NOT_LIKE term.
					Criteria crit = new Criteria(new Column("NotificationToDesc", "DESCRIPTION"), "*src=\"*api/v3/problems/*/images/*\"*", QueryConstants.LIKE); //descriptions still having the old inline image api URL
					crit = crit.and(new Criteria(new Column("NotificationToDesc", "DESCRIPTION"), "*src=\"*api/v3/problems/*/notifications/*/images/*\"*", QueryConstants.NOT_LIKE));
					sq.setCriteria(crit);
					// Example: if a page of 500 has 20 unchanged rows, start becomes 20, and the
					// next query skips those 20 while the 480 rewritten rows no longer match.
					// start restarts at 0 for each helpdesk.
					sq.setRange(new Range(start, range));
					// Rows are ordered by ISPENDING and then PROBLEMID, both descending.
					sq.addSortColumn(new SortColumn("StatusDefinition", "ISPENDING", false));
					sq.addSortColumn(new SortColumn("Notify_Problem", "PROBLEMID", false));
					DataObject dataObject = DataAccessUtil.getInstance().get(sq);
					if (!dataObject.containsTable("Notification")) {//if it does not contain table stop
						break;
					}
					// The three iterators advance together with notItr driving the loop, so each
					// table's rows must come back in the same count and order.
					Iterator descItr	= dataObject.getRows("NotificationToDesc");
					Iterator notItr		= dataObject.getRows("Notification");
					Iterator probItr	= dataObject.getRows("Notify_Problem");
					while (notItr.hasNext()) {
						Row descRow = (Row) descItr.next();
						Row notRow	= (Row) notItr.next();
						Row probRow	= (Row) probItr.next();
						InlineImageUtil.getInstance();
						// description keeps the text read before the call, so the check after it
						// sees any change handleHTMLContent made to descRow.
						String description = descRow.getString("DESCRIPTION");
						InlineImageUtil.handleHTMLContent(dataObject, "notification", notRow.getLong("NOTIFICATIONID"), "description", notRow.getLong("SENDERID"), description, "/problems/"+probRow.get("PROBLEMID")+"/notifications/"+  notRow.getLong("NOTIFICATIONID"));//handlehtml content is a utility method
						if (description.equals(descRow.getString("DESCRIPTION"))) {//left unchanged, so the next pass starts after it
							start++;
						}
					}
					// Persists the page before the next query, which depends on rewritten rows
					// having dropped out of the match.
					DataAccessUtil.getInstance().update(dataObject);
				}
			}
            
            // Runs only after every helpdesk finished without an exception; the first matching
            // GlobalConfig row gets the Completed value.
            DataObject gblObj = DataAccessUtil.getInstance().get("GlobalConfig", new Criteria(new Column("GlobalConfig","CATEGORY"),"Problem",QueryConstants.EQUAL).and(new Criteria(new Column("GlobalConfig","PARAMETER"),"ProblemMigrationHandlingTask",QueryConstants.EQUAL)));
            Row gblRow = gblObj.getFirstRow("GlobalConfig");
            gblRow.set("PARAMVALUE", "Completed");
            gblObj.updateRow(gblRow);
            DataAccessUtil.getInstance().update(gblObj);
            CalendarScheduler.disableTaskInputForSchedule("ProblemMigrationHandlingTask"); 
    	}
    	catch(Exception ex){
	        // A failure while writing the system log is caught on its own, so the original
	        // exception is still sent to the logger afterward.
	        try { 
	            ServiceDeskUtil.getInstance().populateSystemLog("Problem", "Notifications", "Error while handling Migration of old inline image API URLs in notification description", ex.getMessage(), 1, 2, ServiceDeskUtil.getInstance().getSystemUser());
	        } catch (Exception e) { logger.log(Level.SEVERE, "Exception While Logging in System Log", e);
	        }
	        logger.log(Level.SEVERE, "Exception in Old Problem Notification inline image handling", ex);
	    }
    	finally {
    		// Restores the helpdesk id read at the start, whether the run completed or failed.
    		MDHThreadLocal.setHelpdeskId(currentHelpdeskId);
		}	
    }

    /**
     * Only logs; nothing here interrupts a running executeTask.
     */
    public void stopTask(){
        logger.log(Level.INFO, "ProblemMigrationHandlingTask Stopped");
    }
    
}
