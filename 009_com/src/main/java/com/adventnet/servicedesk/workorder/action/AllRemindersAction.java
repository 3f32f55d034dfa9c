/*
 * Handles the reminders (task) list for the logged-in user. It first deletes the checked task IDs
 * or changes their status, then builds a TaskTable query for that user. The query can be narrowed
 * to one work order, problem or change by joining the matching link table, and the rows are stored
 * in the request as "remVec" before forwarding to "success". Deletion runs before the status
 * change, so when both are requested the deleted rows are gone before the update.
 */
package com.adventnet.servicedesk.workorder.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.workorder.form.AllRemindersForm;

import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class AllRemindersAction extends Action {
	private static Logger logger = Logger.getLogger(AllRemindersAction.class.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		AllRemindersForm arf = (AllRemindersForm) form;
		String[] ch = arf.getCheckbox();
		String delTask = arf.getDelTask();
		String taskState = arf.getTaskState();
		String changeState = arf.getChangeState();
		String woId = request.getParameter("woId");
		String probId = request.getParameter("PROBLEMID");
		String chnId = request.getParameter("CHANGEID");

		// Any non-null delTask triggers deletion; each checked value must parse as a long,
		// otherwise new Long throws NumberFormatException and the action fails before any list is
		// built.
		if (delTask != null) {
			if (ch != null) {
				for (int i = 0; i < ch.length; i++) {
					Criteria cr1 = new Criteria(Column.getColumn("TaskTable", "TASKID"), new Long(ch[i]), 0);
					// The USERID condition restricts each delete to tasks owned by the current
					// user, so an ID belonging to someone else matches no row.
					cr1 = cr1.and(new Criteria(Column.getColumn("TaskTable", "USERID"), HdServiceDeskUtil.getInstance().getUserId(), 0));
					logger.log(Level.FINE, "Delete criteria = " + cr1);
					DBUtilities.getInstance().deleteRecord(cr1);
				}
			}
		}
		if (changeState != null) {
			// No update happens when taskState is missing or equals "select", even if changeState
			// is set.
			if (taskState != null && !taskState.equals("select")) {
				// One map of column name to new value is reused for every checked task.
				Hashtable ht = new Hashtable();
				ht.put("TASKSTATUS", taskState);
				if (ch != null) {
					for (int i = 0; i < ch.length; i++) {
						Criteria cr1 = new Criteria(Column.getColumn("TaskTable", "TASKID"), new Long(ch[i]), 0);
						cr1 = cr1.and(new Criteria(Column.getColumn("TaskTable", "USERID"), HdServiceDeskUtil.getInstance().getUserId(), 0));
						logger.log(Level.FINE, "Delete criteria = " + cr1);
						DBUtilities.getInstance().updateColumnStatus("TaskTable", ht, cr1);
					}
				}
			}
		}

		SelectQueryImpl taskTableQuery = new SelectQueryImpl(Table.getTable("TaskTable"));
		taskTableQuery.addSelectColumn(Column.getColumn("TaskTable", "*"));
		// The work order link join is added only when woId is given, because the WORKORDERID
		// condition further down refers to that table.
		if(woId!=null)
		{
		
		Join workOrderToTaskTableJoin = new Join("TaskTable", "WorkOrderToTaskTable", new String[] { "TASKID" }, new String[] { "TASKID" }, 1);
		taskTableQuery.addJoin(workOrderToTaskTableJoin);
		}

		// Base filter shared by every variant of the listing: only tasks of the current user.
		Criteria cr = new Criteria(Column.getColumn("TaskTable", "USERID"), HdServiceDeskUtil.getInstance().getUserId(), 0);
		if(ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")==false)
			{
			// With the change module disabled, a MODULE condition against "Change" is added to the
			// base filter.
			cr=cr.and(new Criteria(Column.getColumn("TaskTable", "MODULE"), "Change", 1));
			}
		if(woId!=null)
		{   Criteria cr1 = new Criteria(Column.getColumn("WorkOrderToTaskTable", "WORKORDERID"), new Long(woId), 0);
            // Each new condition is ANDed with the existing one, so woId, PROBLEMID and CHANGEID
            // filters can all apply at once.
            cr = cr1.and(cr);
		}
		
		if(probId!=null)
		{
		    
		    Join problemToTaskTableJoin = new Join("TaskTable", "ProblemToTaskTable", new String[] { "TASKID" }, new String[] { "TASKID" }, 1);
		    taskTableQuery.addJoin(problemToTaskTableJoin);
		    Criteria cr1 = new Criteria(Column.getColumn("ProblemToTaskTable", "PROBLEMID"), new Long(probId), 0);
	        cr = cr1.and(cr);
		    
		}
		if(chnId!=null)
		{
			// A CHANGEID request while the change module is disabled throws instead of returning a
			// page.
			if(HdServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule"))
			{
		    Join changeDetailsToTaskTableJoin = new Join("TaskTable", "ChangeDetailsToTaskTable", new String[] { "TASKID" }, new String[] { "TASKID" }, 1);
		    taskTableQuery.addJoin(changeDetailsToTaskTableJoin);
		    Criteria cr1 = new Criteria(Column.getColumn("ChangeDetailsToTaskTable", "CHANGEID"), new Long(chnId), 0);
	        cr = cr1.and(cr);
			}
			else
			{
				throw new Exception("License Error : Change module is not enabled");
			}
		}
		// Sorts by TASKSTATUS first, then by TASKDATE among tasks of the same status.
		taskTableQuery.addSortColumn(new SortColumn(Column.getColumn("TaskTable", "TASKSTATUS"), new Boolean(false).booleanValue()));
		taskTableQuery.addSortColumn(new SortColumn(Column.getColumn("TaskTable", "TASKDATE"), new Boolean(true).booleanValue()));
		// The criteria are set only after every optional condition has been combined into cr.
		taskTableQuery.setCriteria(cr);
		
		DataObject daob = DataAccessUtil.getInstance().get(taskTableQuery);
		Vector vv = null;

		try {
			// Turns the TaskTable rows of the fetched data object into the Vector the page reads
			// as "remVec".
			vv = DBUtilities.getInstance().createRowHash(daob, "TaskTable");
		}
		catch (Exception eecp) {
			logger.log(Level.INFO, "Error in getting vector.");
			eecp.printStackTrace();
			// Returning null gives Struts no forward, so no view is selected when the rows cannot
			// be converted.
			return null;
		}

		request.setAttribute("remVec", vv);
		return mapping.findForward("success");
	}
}
