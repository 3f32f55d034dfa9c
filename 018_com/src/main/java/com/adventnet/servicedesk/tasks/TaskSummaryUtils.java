/*
 * Builds and runs task queries for the task summary views: counts, per-request task tables, filter
 * criteria and filter display keys. Filter names such as "MYOPEN" or "GROUPTASKS" flow from
 * getTaskCriteriaForType through the private getCriteriaForType. That method relies on
 * getPendingCompletedTasksCriteria for a status subquery. The resulting Criteria feed count
 * queries run through the custom view manager or DataAccessUtil. Technician scope and request
 * trash criteria from TaskScopeUtils are ANDed onto several of these queries before they run.
 * Shared state is limited to a lazily created singleton and a lazily filled map of filter-to-I18N
 * keys, each guarded by class-level synchronization.
 */
package com.adventnet.servicedesk.tasks;

import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.client.view.UserPersonalizationAPI;
import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.project.util.ProjectUtil;
import com.calvodex.servicedesk.tasks.TaskAssocentityUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * This class is for task summary user view 
 */
public class TaskSummaryUtils 
{
	private static Logger logger = Logger.getLogger(TaskSummaryUtils.class.getName());
	private static TaskSummaryUtils taskSummaryUtils = null;
	/**
	 * Maps each filter type to its I18N key. It is filled once, on the first call to
	 * getTaskFilterDisplayName, and is only read or written inside that static synchronized
	 * method.
	 */
	private static HashMap keyHash;
	
	/**
	 * Lazily creates the shared instance; synchronization keeps concurrent first calls from
	 * building two instances. The class has no instance fields, so every caller shares the same
	 * stateless object.
	 */
	public static synchronized TaskSummaryUtils getInstance()
	{
		if(taskSummaryUtils == null)
		{
			taskSummaryUtils = new TaskSummaryUtils();
		}
		return taskSummaryUtils;
	}
	
	/**
	 * Counts every TaskDetails row whose MODULE equals the given value, with no status, scope or
	 * trash filtering. An empty result gives 0 without calling size.
	 */
	public int getTaskCount (String module) throws Exception
	{
		int count = 0;
		Criteria associatedTaskCriteria2 = null;
		associatedTaskCriteria2 = new Criteria(Column.getColumn("TaskDetails", "MODULE"), module, QueryConstants.EQUAL);
        DataObject associatedTaskDO2 = DataAccessUtil.getInstance().get("TaskDetails", associatedTaskCriteria2);
		if(!associatedTaskDO2.isEmpty())
		{
			count = associatedTaskDO2.size("TaskDetails");
		}
		return count;
	}
	/**
	 * Builds a completed/total label for one entity by running getTaskDataCount twice, once for
	 * pending tasks and once for completed tasks, and treating a missing map entry as zero. For
	 * example, 3 pending and 2 completed tasks give "(2/5)", and an entity with no tasks gives
	 * "(0/0)".
	 */
	public String getTaskCnt(Long entityid, String module) throws Exception{

		ArrayList entityIds = new ArrayList();
		entityIds.add(entityid);
		Map pendingTasksMap = getTaskDataCount(entityIds, module, false);
		Map completedTasksMap = getTaskDataCount(entityIds, module, true);
		// The map values are cast to Long, so the map from getTaskDataCount has to hold Long
		// counts keyed by the same entity id object.
		Long pendingTasks = (pendingTasksMap.get(entityid)!=null)?(Long)pendingTasksMap.get(entityid):0l;
		Long completedTasks = (completedTasksMap.get(entityid)!=null)?(Long)completedTasksMap.get(entityid):0l;
		String returnStr = "(" + completedTasks + "/" + (pendingTasks + completedTasks) + ")";
		return returnStr;
	}
	/**
	 * 
	 * @return An ArrayList of ArrayList(taskId,title,ScheduledStartTime)
	 * @throws Exception
	 */
	public ArrayList getUserTaskSummaryList() throws Exception
	{
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("TaskDetails"));

		sql.addSelectColumn(Column.getColumn("TaskDetails", "*"));
		sql.addSortColumn(new SortColumn(Column.getColumn("TaskDetails", "STATUSID"), true), 0);//sort by completion status
		sql.addSortColumn(new SortColumn(Column.getColumn("TaskDetails", "SCHEDULEDSTARTTIME"), true), 1);//then sort by start time
		Criteria userCrit = new Criteria(Column.getColumn("TaskDetails", "OWNERID"), userId, QueryConstants.EQUAL);
		// The false argument selects the pending statuses, so completed tasks are excluded even
		// though the first sort key is STATUSID.
		Criteria statusCrit = getPendingCompletedTasksCriteria(false, true);
		sql.setCriteria(statusCrit.and(userCrit)); //pending tasks of the logged-in user
		// Joins each task to its request link row and selects that table's columns; the request
		// trash criteria from TaskScopeUtils is then merged into the existing user and status
		// criteria.
		Join joinRequest = new Join("TaskDetails","WorkOrderToTaskDetails",new String[] {"TASKID"}, new String[] {"TASKID"},1);
		sql.addJoin(joinRequest);
		sql.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails", "*"));
		sql.setCriteria(TaskScopeUtils.getInstance().addRequestTrashCriteria(sql.getCriteria()));
		sql.setRange(new Range(0, 6));
		DataObject tasksDO = DataAccessUtil.getInstance().get(sql);
		// When no task matched, the DataObject lacks the TaskDetails table and the caller gets
		// null, not an empty list.
		if (!tasksDO.containsTable("TaskDetails"))
		{
			return null;
		}
		ArrayList taskArray = new ArrayList();
		Iterator itr = tasksDO.getRows("TaskDetails");
		while(itr.hasNext())
		{
			Row taskRow = (Row)itr.next();
			ArrayList task = new ArrayList();
			task.add(taskRow.get("TASKID"));
			task.add(taskRow.get("TITLE"));
			// The start time is rendered by SDUtil for the user id from HdServiceDeskUtil, with
			// "N/A" supplied as the fallback text.
			task.add(SDUtil.getTimeAsString(HdServiceDeskUtil.getInstance().getUserId(),(Long)(taskRow.get("SCHEDULEDSTARTTIME")), "N/A" ));
			taskArray.add(task);
		}
		return taskArray;
	}
	/**
	 * Fetches task details with essential column values of all the tasks for the given workorder id list
	 * @param requestIds 
	 * @return CV Table Model with required column details
	 */
	public CVTableModel getTasksForRequests(ArrayList requestIds) throws Exception
	{
		return getTasksForRequests(requestIds, false);
	}
	/**
	 * Task details for the given workorder ids
	 * @param requestIds 
	 * @return CV Table Model with required task details
	 */
	public CVTableModel getTasksForRequests(ArrayList requestIds, boolean allColumns) throws Exception
	{
		return getTasksForRequests(requestIds, allColumns, false);
	}
	/**
	 * A null or empty id list skips the query and returns null, so callers have to handle a null
	 * model. Otherwise the query selects the task keys, owner, status, overdue flag, estimated
	 * effort parts, and marked group and technician. When allColumns is true it also selects
	 * times, creator, group, title, status name and description, and orders the rows by TASKINDEX.
	 */
	public CVTableModel getTasksForRequests(ArrayList requestIds, boolean allColumns, boolean applyTechScope) throws Exception
	{
		CVTableModel model = null;
		if (requestIds != null && !requestIds.isEmpty())
		{
			SelectQuery sq = new SelectQueryImpl(new Table("WorkOrderToTaskDetails"));
			sq.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails", "TASKID"));
			sq.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails", "WORKORDERID"));
			sq.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
			sq.addSelectColumn(Column.getColumn("TaskDetails", "OWNERID"));
			sq.addSelectColumn(Column.getColumn("TaskDetails", "STATUSID"));
			sq.addSelectColumn(Column.getColumn("TaskDetails", "ISOVERDUE"));
			sq.addSelectColumn(Column.getColumn("TaskDetails", "ESTIMATEDEFFORTDAYS"));
			sq.addSelectColumn(Column.getColumn("TaskDetails", "ESTIMATEDEFFORTHOURS"));
			sq.addSelectColumn(Column.getColumn("TaskDetails", "ESTIMATEDEFFORTMINUTES"));
			sq.addSelectColumn(Column.getColumn("TaskDetails", "MARKEDGROUP"));
			sq.addSelectColumn(Column.getColumn("TaskDetails", "MARKEDTECHNICIAN"));
			
			String [] str1={"TASKID"};
			String [] str2 ={"TASKID"};
			Join j1 = new Join("WorkOrderToTaskDetails","TaskDetails", str1, str2, 2);
			sq.addJoin(j1);
			
			// The TaskDescription join is added in every case, although its columns are selected
			// only when allColumns is true.
			Join joinDesc = new Join("TaskDetails","TaskDescription",str2,new String[] {"TASKID"}, 1);
			sq.addJoin(joinDesc);
			
			if(allColumns)
			{
				sq.addSelectColumn(Column.getColumn("TaskDetails", "ACTUALENDTIME"));
				sq.addSelectColumn(Column.getColumn("TaskDetails", "ACTUALSTARTTIME"));
				sq.addSelectColumn(Column.getColumn("TaskDetails", "CREATEDBY"));
				sq.addSelectColumn(Column.getColumn("TaskDetails", "CREATEDDATE"));
				sq.addSelectColumn(Column.getColumn("TaskDetails", "GROUPID"));
				sq.addSelectColumn(Column.getColumn("TaskDetails", "SCHEDULEDENDTIME"));
				sq.addSelectColumn(Column.getColumn("TaskDetails", "SCHEDULEDSTARTTIME"));
				sq.addSelectColumn(Column.getColumn("TaskDetails", "TITLE"));
				sq.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSID"));
				sq.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSNAME"));
				sq.addSelectColumn(Column.getColumn("TaskDescription", "TASKID"));
				sq.addSelectColumn(Column.getColumn("TaskDescription", "DESCRIPTION"));
				
				SortColumn scol = new SortColumn(Column.getColumn("TaskDetails", "TASKINDEX"), true);
				sq.addSortColumn(scol);

				// StatusDefinition is joined only in the allColumns case, because only that case
				// selects STATUSNAME.
				String [] str3={"STATUSID"};
				String [] str4 ={"STATUSID"};
				Join j2 = new Join("TaskDetails","StatusDefinition", str3, str4, 1);
				sq.addJoin(j2);
			}

			// The request id list is passed as an array to an IN criteria on WORKORDERID. When
			// applyTechScope is true and a scope criteria exists, that scope is ANDed on top.
			Criteria c1 = new Criteria(Column.getColumn("WorkOrderToTaskDetails", "WORKORDERID"), requestIds.toArray(), QueryConstants.IN);
			//Apply technician scope criteria when requested
			if(applyTechScope)
			{
				Criteria scopeCriteria = TaskScopeUtils.getInstance().getScopeCriteriaForUser();
				if (scopeCriteria != null)
				{
					c1 = c1.and(scopeCriteria);
				}
			}
			sq.setCriteria(c1);
			sq.setRange(new Range(1, 0));
			logger.log(Level.FINE, "Select query : {0}", sq);
			// The query runs through the custom view manager, so the result is a CVTableModel
			// whose column names formatTaskDetails can turn into map keys.
			CustomViewManager cvMgr = ResourcesUtil.getInstance().getCustomViewManager();
			ViewData viewData = cvMgr.getData(new CustomViewRequest(sq));
			model = (CVTableModel)viewData.getModel();
			logger.log(Level.FINE, "Parsing of row objects done : {0}", model);
		}		
		return model;
	}
	/**
	 * Counts tasks for the filter the user has saved as a preference, which defaults to "OPEN".
	 */
	public Integer getTaskCountForUser() throws Exception
	{
		String type = getUserPreferenceForTaskFilter();
		return getTaskCountForUser(type);
	}
	/**
	 * Returns the task count for the current user based on the type. If type is null, open tasks are counted
	 * @param type
	 * @throws Exception
	 */
	public Integer getTaskCountForUser(String type) throws Exception
	{
		Integer count = null;
		// An unrecognised type yields null criteria here. In that case only the scope and trash
		// criteria, if any, restrict the count.
		Criteria newCriteria = getTaskCriteriaForType(type);
		//Adding technician scope criteria
		Criteria scopeCriteria = TaskScopeUtils.getInstance().getScopeCriteriaForUser();
		if (scopeCriteria != null)
		{
			if(newCriteria != null)
			{
				newCriteria = newCriteria.and(scopeCriteria);
			}
			else
			{
				newCriteria = scopeCriteria;
			}
		}
		SelectQuery query = new SelectQueryImpl(new Table("TaskDetails"));
		Column col = Column.getColumn("TaskDetails", "TASKID");
		// Turns TASKID into its count aggregate, so the model holds a single value.
		col = col.count();
		query.addSelectColumn(col);
		query.setRange(new Range(1, 0));
		
		newCriteria = TaskScopeUtils.getInstance().addRequestTrashCriteria(newCriteria);
		if(newCriteria != null)
		{
			query.setCriteria(newCriteria);
		}
		logger.log(Level.FINE, "Select query : {0}", query);
		CustomViewManager cvMgr = ResourcesUtil.getInstance().getCustomViewManager();
		ViewData viewData = cvMgr.getData(new CustomViewRequest(query));
		CVTableModel model = (CVTableModel)viewData.getModel();
		logger.log(Level.FINE, "Select query : {0}", model);
		// Returns null, not zero, when the model is null or has no rows. The first cell is cast to
		// Integer.
		if (model != null)
		{
			int rowcount = model.getRowCount();
			if(rowcount > 0)
			{
				count = (Integer)model.getValueAt(0, 0);
				logger.log(Level.FINE, "Count is : {0}, object type : {1}", new Object[]{count, count.getClass().getName()});	
			}
		}
		return count;
	}
	/**
	 * This function takes CVTableModel and converts it into Vector of HashMaps
	 * @param model
	 * @throws Exception
	 */
	public Vector formatTaskDetails(CVTableModel model) throws Exception
	{
		// A null or empty model gives null. Column names are collected first into a name-to-index
		// map, so if two columns share a name only the later index is kept. Each row map then
		// holds one entry for that name. For example, columns named A and B give one two-entry map
		// per row, keyed A and B, added in row order.
		if(model == null || model.getRowCount() == 0)
		{
			return null;
		}
		HashMap taskMap = new HashMap();
		Vector taskVector = new Vector();
		HashMap colIndex = new HashMap();
		int rowCount = model.getRowCount();
		int colCount = model.getColumnCount();
		String colName = null;
		// Create the HashMap indicating column name and column index
		for(int i=0; i<colCount; i++)
		{
			colName = model.getColumnName(i);
			colIndex.put(colName, new Integer(i));
		}
		Integer colInt = null;
		Object obj = null;
		for(int i=0; i<rowCount ; i++)
		{
			taskMap = new HashMap();
			taskVector.add(taskMap);
			Set set = colIndex.keySet();
			Iterator iter = set.iterator();
			while(iter.hasNext())
			{
				colName = (String)iter.next();
				colInt = (Integer)colIndex.get(colName);
				obj = model.getValueAt(i, colInt.intValue());
				taskMap.put(colName, obj);
			}
		}
		return taskVector;
	}
	/**
	 * Get user Preference for task filter in portal. if Null it will return OPEN
	 * @return Type of the Task to be loaded 
	 * @throws Exception
	 */
	public String getUserPreferenceForTaskFilter() throws Exception
	{
		// Reads the "TASKDETAILS_VIEW" preference stored for the account id returned by
		// WebClientUtil.
		String type = UserPersonalizationAPI.getUserPreference("TASKDETAILS_VIEW", WebClientUtil.getAccountId());
		if(type == null)
		{
			type = "OPEN";
		}
		return type;
	}
	/**
	 * Returns key string for the given filter type
	 * @param type Filter Type
	 * @return I18N key string, or the key for "OPEN" if the filter type passed is null
	 */
	public static synchronized String getTaskFilterDisplayName(String type)
	{
		// Hash Map for the display name of the filter type
		if(keyHash == null)
		{
			// The map is built only once, on the first call, under the same class lock that guards
			// the later lookup.
			keyHash = new HashMap();
			keyHash.put("MYOPEN","sdp.tasks.globle.MyOpen");
			keyHash.put("MYOVERDUE","sdp.tasks.globle.MyOverdue");
			keyHash.put("MYDUETODAY","sdp.tasks.globle.MyDueToday");
			keyHash.put("MYALLTASKS","sdp.tasks.globle.MyAllTasks");
			keyHash.put("MYPENDING","sdp.tasks.globle.MyPendingTasks");
			keyHash.put("OPEN","sdp.tasks.globle.OpenTasks");
			keyHash.put("PENDING","sdp.project.ganttfilter.pendingtasks");
			keyHash.put("OVERDUE","sdp.tasks.globle.Overdue");
			keyHash.put("DUETODAY","sdp.tasks.globle.DueToday");
			keyHash.put("GROUPTASKS","sdp.tasks.global.grouppending");
			keyHash.put("ALLTASKS","sdp.tasks.globle.AllTasks");
			keyHash.put("MYSITEVISITTODAY","sdp.tasks.globle.MySiteVisitsToday");
			keyHash.put("MYSITEVISIT","sdp.tasks.globle.MySiteVisits");
			keyHash.put("TODAYSITEVISIT","sdp.tasks.globle.SiteVisitsToday");
			keyHash.put("SITEVISIT","sdp.tasks.globle.SiteVisits");
			keyHash.put("UNASSIGNEDTASKS","sdp.tasks.globle.Unassignedtask");
		}
		if(type == null)
		{
			type = "OPEN";
		}
		// Types not in the map return null. One example is "MYCLOSED", which
		// getTaskCriteriaForType does handle.
		String key = (String)keyHash.get(type);
		return key;
	}
	/**
	 * Gets task Criteria for the given filter type
	 * @param type Filter Type
	 * @return Criteria
	 * @throws Exception
	 */
	public Criteria getTaskCriteriaForType(String type) throws Exception
	{
		// A null type is treated as "OPEN". Each recognised name maps to a combination of status,
		// time window and ownership. The "MY" variants pass the current user id, so
		// getCriteriaForType adds an OWNERID filter. Any other string leaves the criteria null.
		if(type == null)
		{
			type = "OPEN";
		}
		Criteria newCriteria = null;
		// The user id is looked up for every type, including filters that never use it.
		Long userId = HdServiceDeskUtil.getInstance().getUserId();
		if(type.equals("OPEN"))
		{
			newCriteria = getCriteriaForType("All", "Open", null);
		}
		else if(type.equals("PENDING"))
		{
			newCriteria = getCriteriaForType("All", "Pending", null);
		}
		else if(type.equals("OVERDUE"))
		{
			newCriteria = getCriteriaForType("All", "OverDue", null);
		}
		else if(type.equals("DUETODAY"))
		{
			newCriteria = getCriteriaForType("All", "Today", null);
		}
		else if(type.equals("MYOPEN"))
		{
			newCriteria = getCriteriaForType("All", "Open", userId);
		}
		else if(type.equals("MYPENDING"))
		{
			newCriteria = getCriteriaForType("All", "Pending", userId);
		}
		else if(type.equals("MYOVERDUE"))
		{
			newCriteria = getCriteriaForType("All", "OverDue", userId);
		}
		else if(type.equals("MYDUETODAY"))
		{
			newCriteria = getCriteriaForType("All", "Today", userId);
		}
		else if(type.equals("MYALLTASKS"))
		{
			newCriteria = new Criteria(Column.getColumn("TaskDetails", "OWNERID"), userId, QueryConstants.EQUAL);
		}
		else if(type.equals("MYCLOSED"))
		{
			newCriteria = new Criteria(Column.getColumn("TaskDetails", "OWNERID"), userId, QueryConstants.EQUAL);
			// MYCLOSED matches only the Closed status id, not the configured completion status
			// that the pending filters use.
			Criteria cr = new Criteria(Column.getColumn("TaskDetails", "STATUSID"), new Long(HdServiceDeskUtil.getInstance().getStatusID("Closed").longValue()), QueryConstants.EQUAL);
			newCriteria = cr.and(newCriteria);
		}
		else if(type.equals("GROUPTASKS"))
		{//Group Task criteria
			ArrayList al = HdServiceDeskUtil.getInstance().getGroupsForTechnician(userId);
			//Fall back to an unused group id when the technician has no groups
			Object[] groupIds = null;
			if(!al.isEmpty())
			{
				groupIds = al.toArray();
			}
			else
			{
				groupIds = new Long[1];
				groupIds[0] = new Long(-1);
			}
			// Group tasks are pending tasks that either belong to one of the technician's groups
			// or are owned by the technician: pending AND (GROUPID IN groups OR OWNERID = user).
			newCriteria = getCriteriaForType("All", "Pending", null);
			Criteria criteria = new Criteria(Column.getColumn("TaskDetails", "GROUPID"), groupIds, QueryConstants.IN);
			criteria = criteria.or(new Criteria(Column.getColumn("TaskDetails", "OWNERID"), userId, QueryConstants.EQUAL));
			newCriteria = newCriteria.and(criteria);
		}
		else if(type.equals("SITEVISIT"))
		{
			newCriteria = new Criteria(Column.getColumn("TaskDetails", "ISSITEVISIT"), Boolean.TRUE,QueryConstants.EQUAL);
		}
		else if(type.equals("TODAYSITEVISIT"))
		{
			newCriteria = new Criteria(Column.getColumn("TaskDetails", "ISSITEVISIT"), Boolean.TRUE,QueryConstants.EQUAL);
			newCriteria = newCriteria.and(getCriteriaForType("All", "Today", null));
		}
		else if(type.equals("MYSITEVISIT"))
		{
			newCriteria = new Criteria(Column.getColumn("TaskDetails", "ISSITEVISIT"), Boolean.TRUE,QueryConstants.EQUAL);
			newCriteria = newCriteria.and(new Criteria(Column.getColumn("TaskDetails", "OWNERID"), userId, QueryConstants.EQUAL));
		}
		else if(type.equals("MYSITEVISITTODAY"))
		{
			newCriteria = new Criteria(Column.getColumn("TaskDetails", "ISSITEVISIT"), Boolean.TRUE,QueryConstants.EQUAL);
			newCriteria = newCriteria.and(getCriteriaForType("All", "Today", userId));
		}
		else if(type.equals("UNASSIGNEDTASKS"))
		{
			newCriteria = getCriteriaForType("All", "Pending", null);
			// Unassigned means pending with a null OWNERID.
			newCriteria = newCriteria.and(new Criteria(Column.getColumn("TaskDetails", "OWNERID"), null, QueryConstants.EQUAL));
		}
		return newCriteria;
	}
	/**
	 * Builds task criteria based on the module, the status type and the owner.
	 * @param module
	 * @param type
	 * @param userId
	 * @throws Exception
	 */
	private Criteria getCriteriaForType(String module, String type, Long userId) throws Exception
	{
		// Combines up to four parts. The status part is the Open status alone for "Open", and the
		// pending subquery otherwise. A MODULE filter is added unless module is "All", and an
		// OWNERID filter is added when userId is set. A scheduled end time window is added for
		// "Today" or "OverDue". "Open" and "Pending" add no time window.
		Criteria reqCrit = null;
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("TaskDetails"));
		sql.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
		//logic to get start and end time of the day
		Calendar cal = new GregorianCalendar(Locale.US);
		int day=cal.get(Calendar.DATE);
		int month = cal.get(Calendar.MONTH);
		int year = cal.get(Calendar.YEAR);
		Calendar cal1 = new GregorianCalendar(Locale.US);
		cal1.set(year, month, day, 23, 59, 59);
		Date dt1 = cal1.getTime();
		Calendar cal2 = new GregorianCalendar(Locale.US);
		cal2.set(year, month, day, 0, 0, 0);
		Date dt2 = cal2.getTime();
		
		if("Open".equals(type))
		{
			reqCrit = new Criteria(Column.getColumn("TaskDetails", "STATUSID"), HdServiceDeskUtil.getInstance().getStatusID("Open"), QueryConstants.EQUAL); //only open tasks based on its status
		}
		else
		{
			reqCrit = getPendingCompletedTasksCriteria(false, true); //only pending tasks, based on its status
		}
		// A null module is not treated as "All": it adds a MODULE criterion compared with null.
		if(module == null || !"All".equals(module))
		{
			Criteria cr = new Criteria(Column.getColumn("TaskDetails", "MODULE"), module, QueryConstants.EQUAL);
			reqCrit = cr.and(reqCrit);
		}
		//Adding userid to the criteria if the tasks request is for user specific case
		if(userId != null)
		{
			Criteria userCrit = new Criteria(Column.getColumn("TaskDetails", "OWNERID"), userId, QueryConstants.EQUAL);
			reqCrit = reqCrit.and(userCrit);
		}
			
		if (type.equals("Today"))
		{
			// "Today" compares SCHEDULEDENDTIME with the end-of-day instant using operator code 7
			// and with the start-of-day instant using code 5, ANDing the two comparisons.
			Criteria endTime = new Criteria(Column.getColumn("TaskDetails", "SCHEDULEDENDTIME"), new Long (dt1.getTime()), 7);
			Criteria startTime = new Criteria(Column.getColumn("TaskDetails", "SCHEDULEDENDTIME"), new Long (dt2.getTime()), 5);
			reqCrit = reqCrit.and((endTime.and(startTime)));
		}
		else if (type.equals("OverDue"))
		{
			// "OverDue" uses the same two operator codes, with the current time as the first value
			// and 0 as the second. Its window therefore does not depend on the calendar bounds
			// computed above.
			Criteria endTime = new Criteria(Column.getColumn("TaskDetails", "SCHEDULEDENDTIME"), new Long (System.currentTimeMillis()), 7);
			Criteria startTime = new Criteria(Column.getColumn("TaskDetails", "SCHEDULEDENDTIME"), new Long (0L), 5);
			reqCrit = reqCrit.and((endTime.and(startTime)));
		}
		return reqCrit;
	}
	
	/**
	 *  Returns a criteria matching tasks whose status is completed (isCompleted=true) or pending (isCompleted=false).
	 *  When the configured task completion status is "closed", the Closed status decides; otherwise the ISPENDING flag of the status does.
	 */
	public Criteria getPendingCompletedTasksCriteria( boolean isCompleted, boolean skipCompletionStatus) throws Exception
	{
		// The status ids come from a subquery on StatusDefinition rather than a fixed list, so the
		// database evaluates the status set when the task query runs.
		SelectQuery filterSQL = new SelectQueryImpl(new Table("StatusDefinition"));
		filterSQL.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSID"));
		
		skipCompletionStatus=false;
		String completionStatus = skipCompletionStatus ? "completed" : GlobalConfigUtil.getInstance().getGlobalConfigValue("TaskCompletionStatus", "Task");
		// With completion status "closed", completed means the Closed status and pending means any
		// other status. Otherwise ISPENDING is compared with the negation of isCompleted, so
		// isCompleted=false selects the statuses flagged pending.
		if("closed".equals(completionStatus))
		{
			int queryConstants = isCompleted? QueryConstants.EQUAL : QueryConstants.NOT_EQUAL;
			filterSQL.setCriteria(new Criteria(Column.getColumn("StatusDefinition", "STATUSID"), HdServiceDeskUtil.getInstance().getStatusID("Closed"), queryConstants)); //Get the Closed status, or the statuses NOT Closed
		}
		else
		{
			filterSQL.setCriteria(new Criteria(new Column("StatusDefinition", "ISPENDING"), !isCompleted, QueryConstants.EQUAL)); //Get the pending or non-pending statuses
		}
		
		// Wrapping the subquery as a derived column lets the returned criteria be ANDed into any
		// query that includes TaskDetails.
		DerivedColumn dc = new DerivedColumn("STATUSID", filterSQL);
		return new Criteria(Column.getColumn("TaskDetails", "STATUSID"), dc, QueryConstants.IN); //StatusID IN the selected statuses
	}
	
	/**
	 * Counts tasks per entity for the given module. TaskAssocentityUtil supplies the mapping table
	 * name as element 0 and the entity column as element 1. ProjectUtil builds the base count
	 * query; its own criteria, if any, are ANDed after the entity IN filter and the pending or
	 * completed status criteria. isCompleted is unboxed, so it must not be null.
	 */
	public HashMap getTaskDataCount(ArrayList entityList, String module, Boolean isCompleted) throws Exception
	{
		String[] mappingTableDetails = TaskAssocentityUtil.getInstance().getTaskTableDetailsForModule(module);
		ProjectUtil projUtil = ProjectUtil.getInstance();
		SelectQueryImpl taskQuery = projUtil.getBaseTaskCountSQL(mappingTableDetails[1], mappingTableDetails[0], entityList);
		Criteria crit = new Criteria(Column.getColumn(mappingTableDetails[0], mappingTableDetails[1]), entityList.toArray(), QueryConstants.IN);
		if(isCompleted)
		{
			crit = crit.and(getPendingCompletedTasksCriteria(isCompleted,true));
		} 
		else 
		{
			crit = crit.and(getPendingCompletedTasksCriteria(isCompleted,true));
		}
		if(taskQuery.getCriteria()!=null)
		{
			crit = crit.and(taskQuery.getCriteria());	
		}
		taskQuery.setCriteria(crit);
		// ProjectUtil turns the query into the returned map. getTaskCnt reads this map with entity
		// ids as keys and Long counts as values.
		HashMap closedMap = projUtil.getProjectEntityCountMap(taskQuery);
		return closedMap;
	}
	
	/**
	 * Returns a base query over TaskDetails with MAX aggregates on the owner's AaaUser id and
	 * first name, joined through OWNERID. It also joins the request, problem, change, description
	 * and project link tables. No criteria, grouping or range is set, so callers add those before
	 * running it.
	 */
	public SelectQueryImpl getTaskCountSelectQuery() throws Exception
	{
		SelectQueryImpl taskSqlImpl = new SelectQueryImpl(Table.getTable("TaskDetails"));
		taskSqlImpl.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("AaaUser", "USER_ID")));
		taskSqlImpl.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("AaaUser", "FIRST_NAME")));
		String[] baseTableColumns1 = {"OWNERID"};
		String[] referencedTableColumns1 = {"USER_ID"};
		Join join_task_user = new Join("TaskDetails", "AaaUser", baseTableColumns1, referencedTableColumns1, 1);
		taskSqlImpl.addJoin(join_task_user);
		
		taskSqlImpl.addJoin(new Join("TaskDetails","WorkOrderToTaskDetails",new String[] {"TASKID"}, new String[] {"TASKID"},1));
		taskSqlImpl.addJoin(new Join("TaskDetails","ProblemToTaskDetails",new String[] {"TASKID"}, new String[] {"TASKID"},1));
		taskSqlImpl.addJoin(new Join("TaskDetails","ChangeToTaskDetails",new String[] {"TASKID"}, new String[] {"TASKID"},1));
		taskSqlImpl.addJoin(new Join("TaskDetails","TaskDescription",new String[] {"TASKID"}, new String[] {"TASKID"},1));
		taskSqlImpl.addJoin(new Join("TaskDetails","TaskToProjects",new String[] {"TASKID"}, new String[] {"TASKID"},1));
		
		
		return taskSqlImpl;
	}
	/**
	 * Splits tasks by MODULE. Tasks outside "milestone" and "project" keep the given scope
	 * criteria, while milestone and project tasks are judged only by the project permission
	 * criteria. The result is (scope AND module NOT IN both) OR (module IN both AND project
	 * permission). A null scope leaves non-project tasks unrestricted.
	 */
	public Criteria getProjectScopeCriteria(Criteria scopeCriteria) throws Exception{
		
		Criteria projNotCriteria = new Criteria(Column.getColumn("TaskDetails", "MODULE"), new String[]{"milestone","project"}, QueryConstants.NOT_IN);
		Criteria projCriteria = new Criteria(Column.getColumn("TaskDetails", "MODULE"), new String[]{"milestone","project"}, QueryConstants.IN);
		//Include project scope permission criterion
		projCriteria = projCriteria.and(ProjectPermissionUtil.getInstance().getProjectScopeCriteria("tasks", "TaskToProjects", null, null));
		
		if(scopeCriteria != null)
		{
			scopeCriteria = scopeCriteria.and(projNotCriteria);
		} 
		else 
		{
			scopeCriteria = projNotCriteria;
		}
		scopeCriteria = scopeCriteria.or(projCriteria);
		return scopeCriteria;
	}
}
