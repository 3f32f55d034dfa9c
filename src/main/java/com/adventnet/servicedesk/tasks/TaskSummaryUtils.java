/*
 * Builds database criteria and queries over task records and turns the results into counts, short
 * lists and per-row maps for task summary views. Status filtering rests on
 * getPendingCompletedTasksCriteria, which turns the configured completion status into a list of
 * StatusDefinition ids. getCriteriaForType and getTaskCriteriaForType then stack owner, module,
 * group and date-range conditions on top of it. getTaskCountForUser adds user scope and
 * request-trash filtering to those criteria before running a count. Entity-level lookups resolve
 * their mapping table and key column through TaskAssocentityUtil, and callers share one instance
 * from getInstance, while the filter-to-label map is built lazily and kept statically.
 */
package com.adventnet.servicedesk.tasks;

import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.client.view.UserPersonalizationAPI;
import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * TaskSummaryUtils is a Helper class for the Task summary.
 */
public class TaskSummaryUtils 
{
	private static Logger logger = Logger.getLogger(TaskSummaryUtils.class.getName());
	

    /**
     * Shared instance created on the first getInstance call; the class keeps no per-instance
     * state, so every caller gets equivalent behaviour.
     */
    private static TaskSummaryUtils taskSummaryUtils = null;

    /**
     * Filter type to display-name resource key, built once by getTaskFilterDisplayName under its
     * class-level lock and never changed afterwards.
     */
    private static HashMap keyHash = null;


    /**
     * Method to get the instance of the TaskSummaryUtils.
     *
     * @return TaskSummaryUtils
     * @see com.adventnet.servicedesk.tasks.TaskSummaryUtils
     */
    public static synchronized TaskSummaryUtils getInstance() 
	{
		// The synchronized method makes sure concurrent first calls create only one instance.
		if (taskSummaryUtils == null) 
		{
			taskSummaryUtils = new TaskSummaryUtils();
		}
		return taskSummaryUtils;
    }

     /**
     * Method to get the count of Tasks in various modules.
     *
     * @param module
     * @return int
     */
    public int getTaskCount(String module) throws Exception
	{
	// Counts every TaskDetails row whose MODULE equals the argument, with no status, scope or
	// trash filter. The count is taken from the loaded DataObject rather than from an SQL count,
	// and it stays 0 when nothing matches.
	int count = 0;
	Criteria associatedTaskCriteria = null;
	
		associatedTaskCriteria = new Criteria(Column.getColumn("TaskDetails", "MODULE"),module,QueryConstants.EQUAL);

	DataObject associatedTaskDO = DataAccessUtil.getInstance().get("TaskDetails",associatedTaskCriteria);
	if(!associatedTaskDO.isEmpty())
	count = associatedTaskDO.size("TaskDetails");	
	return count;
    }
    
    /**
     * Method to get the count of Task in various modules.
     *
     * @param entityid
     * @param module
     * @return "(completed/all)" task count string
     */
    public String getTaskCnt (Long entityid, String module) throws Exception
	{
    	// Formats the JSON counts as "(completed/all)". For example, five tasks of which two are
    	// completed give "(2/5)".
    	JSONObject taskCnt = getTaskCntAsJson(entityid,module);
    	String returnStr="" ;
    	returnStr ="(" +taskCnt.opt("completedTasks")+"/"+taskCnt.opt("allTasks")+")";
    	return returnStr;
    }
    
    /**
     * Counts the tasks linked to one entity of the given module. It loads them through
     * getEntityTasksDO and then filters the loaded rows in memory to find the completed ones.
     */
    public JSONObject getTaskCntAsJson (Long entityid, String module) throws Exception
	{
    	JSONObject taskCnt = new JSONObject();
    	ArrayList entityIds = new ArrayList();
    	// getEntityTasksDO takes a list, so the single id is wrapped in a one-element list.
    	entityIds.add(entityid);
    	DataObject taskDO = getEntityTasksDO(entityIds, module);
    	int allTasks=0, completedTasks=0;
    	if(taskDO!=null && !taskDO.isEmpty())
    	{
    		allTasks=taskDO.size("TaskDetails");
    		// A table size at or below zero leaves both counts at 0, so the JSON always carries
    		// numeric values.
    		if(allTasks<=0)
    		{
    			allTasks=0;
    		}
    		else
    		{
    			// The completed count comes from re-reading the already loaded TaskDetails rows
    			// against the completed-status IN criteria, so no second query runs. Only TASKID
    			// and STATUSID were selected, and STATUSID is all this filter needs.
    			Iterator rows = taskDO.getRows("TaskDetails",getPendingCompletedTasksCriteria(true,true));
    			while(rows.hasNext())
    			{
    				rows.next();
    				completedTasks++;
    			}
    		}
    	}
    	taskCnt.put("allTasks", allTasks);
    	taskCnt.put("completedTasks", completedTasks);
		return taskCnt;
    }
    
	/**
	 * Returns a short list of the current user's tasks that are not completed, ordered by STATUSID
	 * and then by scheduled start. Each entry is a three-element list of TASKID, TITLE and
	 * formatted start time. It returns null when the result has no TaskDetails table.
	 */
	public ArrayList getUserTaskSummaryList()  throws Exception{
		
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("TaskDetails"));
		sql.addSelectColumn(Column.getColumn("TaskDetails","*"));
		
		sql.addSortColumn(new SortColumn(Column.getColumn("TaskDetails","STATUSID"),true),0);
		sql.addSortColumn(new SortColumn(Column.getColumn("TaskDetails","SCHEDULEDSTARTTIME"),true),1);
		Criteria userCrit = new Criteria(Column.getColumn("TaskDetails","OWNERID"),userId,QueryConstants.EQUAL);
		Criteria statusCrit=getPendingCompletedTasksCriteria(false,true);
		sql.setCriteria(statusCrit.and(userCrit));
		// The left join to the request mapping table is needed because the trash criteria added
		// below refer to request columns, and tasks with no request still appear.
		sql.addJoin(new Join("TaskDetails","WorkOrderToTaskDetails",new String [] {"TASKID"},new String [] {"TASKID"},Join.LEFT_JOIN));
		sql.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails","*"));
		sql.setCriteria(TaskScopeUtils.getInstance().addRequestTrashCriteria(sql.getCriteria()));
		
		// When the change module is disabled, tasks whose MODULE is "change" are excluded.
		if(!ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")){
    		Criteria existingCrit = sql.getCriteria();
    		existingCrit = existingCrit.and(new Criteria(Column.getColumn("TaskDetails", "MODULE"),"change",QueryConstants.NOT_EQUAL));
    		sql.setCriteria(existingCrit);
		}
		
		// Caps the number of rows returned, because only a brief summary list is built from them.
		sql.setRange(new Range(0,6));
		DataObject tasksDO = DataAccessUtil.getInstance().get(sql);
		if(!tasksDO.containsTable("TaskDetails"))
			return null;
		ArrayList taskArray=new ArrayList();
		Iterator itr=tasksDO.getRows("TaskDetails");
		while(itr.hasNext())
		{
			Row taskRow=(Row) itr.next();
			ArrayList task=new ArrayList();
			task.add(taskRow.get("TASKID"));
			task.add(taskRow.get("TITLE"));
			// Formats the scheduled start for the current user, with "N/A" as the fallback text
			// passed to the formatter.
			task.add(SDUtil.getTimeAsString(HdServiceDeskUtil.getInstance().getUserId(),(Long)taskRow.get("SCHEDULEDSTARTTIME"),"N/A"));
			taskArray.add(task); 

		}
		return taskArray;
			
	}
	

	/**
	 * Method to get Tasks associated to requests.
	 * @param requestIds
	 * @return CVTableModel
	 */
	public CVTableModel getTasksForRequests(ArrayList requestIds) throws Exception
	{
		// Loads the reduced column set without user scope.
		return getTasksForRequests(requestIds,false);
	}        

	/**
	 * Method to get Tasks associated to requests.
	 * @param requestIds
	 * @param applyCriteria - certain columns alone when false, all columns when true
	 * @return CVTableModel
	 */
	public CVTableModel getTasksForRequests(ArrayList requestIds,boolean applyCriteria) throws Exception
	{
		// Keeps the given column choice and applies no user scope.
		return getTasksForRequests(requestIds,applyCriteria,false);
	}        

	/**
	 * Method to get Tasks associated to requests.
	 * @param requestIds
	 * @param applyCriteria
	 * @param applyAllScope
	 * @return CVTableModel
	 */
	public CVTableModel getTasksForRequests(ArrayList requestIds,boolean applyCriteria,boolean applyAllScope) throws Exception
	{
		// Fetches tasks for the given request ids through the custom view manager. It returns null
		// for a null or empty id list, so callers must handle null.
		if(requestIds!=null && !requestIds.isEmpty())
		{
			SelectQuery sq = new SelectQueryImpl(new Table("WorkOrderToTaskDetails"));//Base table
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

			String [] baseColumns = {"TASKID"};
			String [] referencedColumns = {"TASKID"};

			// The inner join keeps only mapping rows that point to an existing task, so requests
			// without tasks produce no rows.
			Join workOrderJoin=new Join ("WorkOrderToTaskDetails","TaskDetails",baseColumns,referencedColumns, Join.INNER_JOIN);
			sq.addJoin(workOrderJoin);

			// The description table is left-joined, so tasks without a description are still
			// returned.
			Join joinDesc = new Join("TaskDetails", "TaskDescription", referencedColumns, new String[]{"TASKID"}, Join.LEFT_JOIN);
    		sq.addJoin(joinDesc);
			
			// When true, the query adds scheduling, creator, title and description columns and the
			// status name, and it orders the rows by TASKINDEX. When false, it returns only
			// ownership, status, overdue and effort columns in no set order.
			if(applyCriteria)
			{
				sq.addSelectColumn(Column.getColumn("TaskDetails", "ACTUALENDTIME"));
				sq.addSelectColumn(Column.getColumn("TaskDetails", "ISSITEVISIT"));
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
				
				SortColumn scol =new SortColumn(Column.getColumn("TaskDetails","TASKINDEX"),true);
				sq.addSortColumn(scol);
				
				String[] statusBaseColumns = {"STATUSID"};
				String[] statusReferencedColumns = {"STATUSID"};
				Join statusJoin = new Join("TaskDetails", "StatusDefinition", statusBaseColumns, statusReferencedColumns, Join.LEFT_JOIN);
				sq.addJoin(statusJoin);
			}
			Criteria requestCriteria=new Criteria(Column.getColumn("WorkOrderToTaskDetails","WORKORDERID"),requestIds.toArray(),QueryConstants.IN);
			// When requested, the user's scope criteria are ANDed onto the request filter. A null
			// scope means no restriction is added.
			if(applyAllScope)
			{
				Criteria scopeCriteria = TaskScopeUtils.getInstance().getScopeCriteriaForUser();
				if(scopeCriteria!=null)
				{
					requestCriteria = requestCriteria.and(scopeCriteria);
				}
			}
			sq.setCriteria(requestCriteria);
			sq.setRange(new Range(1,0));
			logger.log(Level.FINE,"Select query : {0}",sq);

			CustomViewManager cvMgr=ResourcesUtil.getInstance().getCustomViewManager();
			ViewData viewData = cvMgr.getData(new CustomViewRequest(sq));
			CVTableModel model=(CVTableModel) viewData.getModel();
			logger.log(Level.FINE,"Parsing of row objects done : {0}",model);
			return model;
		}
		return null;
	}         

	/**
	 * Method to get the task count for the logged in user.
	 * @return Integer
	 */
    public Integer getTaskCountForUser() throws Exception
	{
		// Uses the general task-view preference, because "HomeAllTasks" is not "request". It falls
		// back to "OPEN" when no preference is stored.
		String type=getUserPreferenceForTaskFilter("HomeAllTasks");
		return getTaskCountForUser(type);
	}
	
    /**
     * Returns the number of tasks matching a filter type, such as "MYOVERDUE", after user scope
     * and request-trash filtering. It returns null when the view returns no model or no rows, so
     * callers must handle null as well as 0.
     */
    public Integer getTaskCountForUser(String type) throws Exception
	{
		Integer count = null;
		Criteria newCriteria = getTaskCriteriaForType(type);
		//Apply Technician_Group scope restriction
		Criteria scopeCriteria = TaskScopeUtils.getInstance().getScopeCriteriaForUser();
		// Either side may be null: an unknown type gives null criteria, and an unrestricted user
		// gives null scope. The combination keeps whichever side exists.
		if (scopeCriteria != null) 
		{
			if (newCriteria != null) 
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
		// Replaces the column with a COUNT over TASKID, so the model holds a single value in row
		// 0, column 0.
		col = col.count();
		
		query.addSelectColumn(col);
		query.setRange(new Range(1,0));
		
		newCriteria = TaskScopeUtils.getInstance().addRequestTrashCriteria(newCriteria);
		// The criteria are set only when some filter remains, so a null result counts every task.
		if(newCriteria!=null)
		{
			query.setCriteria(newCriteria);
		}
		logger.log(Level.FINE,"Select query : {0}",query);
		
		CustomViewManager cvMgr=ResourcesUtil.getInstance().getCustomViewManager();
		ViewData viewData = cvMgr.getData(new CustomViewRequest(query));
		CVTableModel model=(CVTableModel) viewData.getModel();
		logger.log(Level.FINE,"Select query : {0}",model);
		if(model!=null)
		{
			int rowcount = model.getRowCount();
			if(rowcount > 0)
			{
				// The aggregate is cast straight to Integer, so the value returned by the view
				// must be of that type.
				count = (Integer) model.getValueAt(0,0);
				logger.log(Level.FINE,"Count is : {0}, object type : {1}",new Object[]{count,count.getClass().getName()});
			}
	    }
		
		return count;
		
	}
	
	
	
	/**
	 * Method to format task details into one column-name map per row.
	 * @param model
	 * @return Vector
	 */
	public Vector formatTaskDetails( CVTableModel model)throws Exception
	{
		// Turns each model row into a map from column name to cell value and returns them in row
		// order. It returns null for a null or empty model.
		if(model!=null && model.getRowCount()!=0)
		{
			HashMap taskMap = new HashMap();
			Vector taskVector = new Vector();

			HashMap colIndex = new HashMap();
			int rowCount = model.getRowCount();
			int colCount = model.getColumnCount();
			// Maps each column name to its index first. If two columns share a name, the later
			// index replaces the earlier one, so each row map holds the value of the last such
			// column.
			for(int i=0; i<colCount; i++)
			{
				String colName = model.getColumnName(i);
				colIndex.put(colName, new Integer(i));
			}

			for(int i=0; i<rowCount ; i++)
			{
				HashMap taskMap1 = new HashMap();
				// The row map is added before it is filled, which is harmless because it is the
				// same object that gets populated below.
				taskVector.add(taskMap1);

				Set set = colIndex.keySet();
				Iterator iter = set.iterator();
				while(iter.hasNext())
				{
					String colName = (String)iter.next();
					Integer colInt = (Integer)colIndex.get(colName);
					Object obj = model.getValueAt(i,colInt);
					taskMap1.put(colName, obj);

				}
			}
			
			return taskVector;

		}
		else
		{
			return null;
		}
	}
	public String getUserPreferenceForTaskFilter() throws Exception
	{
		return getUserPreferenceForTaskFilter("HomeAllTasks");
	}
	
	/**
	 * Any value other than "request" reads the general task-view preference, and a missing
	 * preference becomes "OPEN". The argument must not be null, because equals is called on it.
	 */
	public String getUserPreferenceForTaskFilter(String from) throws Exception
	{
		String type = null;
		if(from.equals("request"))
			type = UserPersonalizationAPI.getUserPreference("TASKDETAILS_VIEW_REQUEST", WebClientUtil.getAccountId());
		else
			type = UserPersonalizationAPI.getUserPreference("TASKDETAILS_VIEW", WebClientUtil.getAccountId());
		if(type == null)
		{
			type = "OPEN";
		}
		return type;
	}
	
	/**
	 * Method to get the display name key of the Task Filter selected by the user.
	 * @param type
	 * @return String
	 */
	public static synchronized String getTaskFilterDisplayName(String type)
	{
		// The map is filled on the first call. The static synchronized method keeps concurrent
		// first calls from seeing a half-built map.
		if(keyHash == null)
		{
			keyHash = new HashMap();
			keyHash.put("MYOPEN" , "sdp.tasks.globle.MyOpen");
			keyHash.put("MYOVERDUE" , "sdp.tasks.globle.MyOverdue");
			keyHash.put("MYDUETODAY" , "sdp.tasks.globle.MyDueToday");
			keyHash.put("MYALLTASKS" , "sdp.tasks.globle.MyAllTasks");
			keyHash.put("MYPENDING","sdp.tasks.globle.MyPendingTasks");
			keyHash.put("OPEN" , "sdp.tasks.globle.OpenTasks");
			keyHash.put("PENDING" , "sdp.project.ganttfilter.pendingtasks");
			keyHash.put("OVERDUE" , "sdp.tasks.globle.Overdue");
			keyHash.put("DUETODAY" , "sdp.tasks.globle.DueToday");
			keyHash.put("GROUPTASKS" , "sdp.tasks.global.grouppending");
			keyHash.put("ALLTASKS" , "sdp.tasks.globle.AllTasks");
			keyHash.put("MYSITEVISITTODAY" , "sdp.tasks.globle.MySiteVisitsToday");
			keyHash.put("MYSITEVISIT" , "sdp.tasks.globle.MySiteVisits");
			keyHash.put("TODAYSITEVISIT" , "sdp.tasks.globle.SiteVisitsToday");
			keyHash.put("SITEVISIT" , "sdp.tasks.globle.SiteVisits");
			keyHash.put("UNASSIGNEDTASKS" , "sdp.tasks.globle.Unassignedtask");
		}

		// A null type is looked up as "OPEN". A type without an entry, such as "COMPLETED" or
		// "MYCLOSED", returns null.
		if(type == null)
		{
			type = "OPEN";
		}
		String key = (String)keyHash.get(type);
		return key;
	}
	/**
	 * Translates a filter type into criteria on TaskDetails, with null treated as "OPEN". An
	 * unrecognised type returns null, which callers treat as no filter. For example, "MYOVERDUE"
	 * yields not-completed statuses AND OWNERID = current user AND SCHEDULEDENDTIME strictly
	 * between 0 and now.
	 */
	public Criteria getTaskCriteriaForType(String type) throws Exception
	{
		if(type == null)
		{
			type = "OPEN";
		}
		Criteria newCriteria = null;
		Long userId=HdServiceDeskUtil.getInstance().getUserId();
		if(type.equals("OPEN"))
		{
			newCriteria = getCriteriaForType("All", "Open" ,null );
		}
		else if(type.equals("PENDING"))
		{
			newCriteria = getCriteriaForType("All" , "Pending",null);
		}
		else if(type.equals("COMPLETED"))
		{
			newCriteria = getCriteriaForType("All", "Completed",null);
		}
		else if(type.equals("OVERDUE"))
		{
			newCriteria = getCriteriaForType("All", "OverDue",null);
		}
		else if(type.equals("DUETODAY"))
		{
			newCriteria = getCriteriaForType("All", "Today",null);
		}
		else if(type.equals("MYOPEN"))
		{
			newCriteria = getCriteriaForType("All" , "Open",userId);
		}
		else if(type.equals("MYPENDING"))
		{
			newCriteria = getCriteriaForType("All" , "Pending",userId);
		}
		else if(type.equals("MYOVERDUE"))
		{
			newCriteria = getCriteriaForType("All", "OverDue",userId);
		}
		else if(type.equals("MYDUETODAY"))
		{
			newCriteria = getCriteriaForType("All", "Today",userId);
		}
		else if(type.equals("MYALLTASKS"))
		{
			newCriteria = new Criteria(Column.getColumn("TaskDetails", "OWNERID"),userId,QueryConstants.EQUAL);
		}
		else if(type.equals("MYCLOSED"))
		{
			newCriteria = new Criteria(Column.getColumn("TaskDetails", "OWNERID"),userId,QueryConstants.EQUAL);
			// The closed status id is looked up by name and combined with the owner condition.
			Criteria cr =new Criteria(Column.getColumn("TaskDetails","STATUSID"),new Long(HdServiceDeskUtil.getInstance().getStatusID("Closed").longValue()), QueryConstants.EQUAL);
			newCriteria=cr.and(newCriteria);
		}
		else if(type.equals("GROUPTASKS"))
		{
			ArrayList groupList = HdServiceDeskUtil.getInstance().getGroupsForTechnician(userId);
			Object[] groupIds=null;
			// With no groups, a one-element array holding -1 is used, so the IN list is never
			// empty. Only tasks the user owns can then match.
			if(!groupList.isEmpty())
			{
				groupIds = groupList.toArray();
			}
			else
			{
				groupIds =  new Long[1];
				groupIds[0] = new Long(-1) ;
			}
			newCriteria = getCriteriaForType("All" , "Pending",null);
			// Matches not-completed tasks that belong to one of the user's groups or are owned by
			// the user.
			Criteria criteria = new Criteria(Column.getColumn("TaskDetails","GROUPID"),groupIds,QueryConstants.IN);
			criteria =criteria .or( new Criteria(Column.getColumn("TaskDetails","OWNERID"),userId,QueryConstants.EQUAL));
			newCriteria =newCriteria .and(criteria);
		}
		else if(type.equals("SITEVISIT"))
		{
			newCriteria = new Criteria(Column.getColumn("TaskDetails", "ISSITEVISIT"),Boolean.TRUE, QueryConstants.EQUAL);
		}
		else if(type.equals("TODAYSITEVISIT"))
		{
			newCriteria = new Criteria(Column.getColumn("TaskDetails", "ISSITEVISIT"),Boolean.TRUE, QueryConstants.EQUAL);
			newCriteria =newCriteria .and(getCriteriaForType("All","Today",null));
		}
		else if(type.equals("MYSITEVISIT"))
		{
			newCriteria = new Criteria(Column.getColumn("TaskDetails", "ISSITEVISIT"),Boolean.TRUE, QueryConstants.EQUAL);
			newCriteria = newCriteria.and(new Criteria(Column.getColumn("TaskDetails", "OWNERID"),userId,QueryConstants.EQUAL));
		}
		else if(type.equals("MYSITEVISITTODAY"))
		{
			newCriteria = new Criteria(Column.getColumn("TaskDetails", "ISSITEVISIT"),Boolean.TRUE, QueryConstants.EQUAL);
			newCriteria =newCriteria .and(getCriteriaForType("All","Today",userId));
		}
		else if(type.equals("UNASSIGNEDTASKS"))
		{
			newCriteria = getCriteriaForType("All", "Pending", null);
			// Matches not-completed tasks with a null OWNERID.
			newCriteria =newCriteria .and( new Criteria(Column.getColumn("TaskDetails","OWNERID"),null,QueryConstants.EQUAL));
		}
		

		return newCriteria;
	}

	/**
	 * Builds the status, module, owner and date conditions for one task filter. "Open" matches the
	 * single Open status id. Every other type, including "Today" and "OverDue", matches the
	 * pending set, unless the type is exactly "Completed". The select query built here is not used
	 * in the result.
	 */
	private Criteria getCriteriaForType(String module ,String type,Long userId) throws Exception
	{
		Criteria reqCrit = null;
		SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("TaskDetails"));
		sql.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
		
		// Today's bounds are derived from the current date in the JVM's default time zone:
		// 00:00:00 to 23:59:59 of the same day.
		Calendar cal = new GregorianCalendar(Locale.US);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int month = cal.get(Calendar.MONTH);
		int year = cal.get(Calendar.YEAR);
		Calendar endCal = new GregorianCalendar(Locale.US);
		endCal.set(year,month,day,23,59,59);
		Date endOfDay = endCal.getTime();
		Calendar startCal = new GregorianCalendar(Locale.US);
		startCal.set(year,month,day,0,0,0);
		Date startOfDay = startCal.getTime();
		
		if("Open".equals(type))
		{
			reqCrit=new Criteria(Column.getColumn("TaskDetails","STATUSID"),HdServiceDeskUtil.getInstance().getStatusID("Open"),QueryConstants.EQUAL);
		}
		else
		{
			reqCrit = getPendingCompletedTasksCriteria(type.equals("Completed"), true);
		}
		// "All" skips the module filter. Any other value, null included, adds a MODULE equality
		// test.
		if(module==null || !"All".equals(module))
		{
			Criteria cr =new Criteria(Column.getColumn("TaskDetails","MODULE"),module, QueryConstants.EQUAL);
			reqCrit=cr.and(reqCrit);			
		}
		if(userId!=null)
		{
			Criteria userCrit = new Criteria(Column.getColumn("TaskDetails","OWNERID"),userId,QueryConstants.EQUAL);
			reqCrit=reqCrit.and(userCrit);
		}
		
		// Both bounds are strict, so a task due exactly at either boundary instant is excluded.
		if(type.equals("Today"))
		{
			Criteria endTime = new Criteria(Column.getColumn("TaskDetails", "SCHEDULEDENDTIME"), new Long(endOfDay.getTime()), QueryConstants.LESS_THAN);
			Criteria startTime = new Criteria(Column.getColumn("TaskDetails", "SCHEDULEDENDTIME"), new Long(startOfDay.getTime()), QueryConstants.GREATER_THAN);
			reqCrit = reqCrit.and(endTime.and(startTime));
		}
		else if(type.equals("OverDue"))
		{
			Criteria endTime = new Criteria(Column.getColumn("TaskDetails", "SCHEDULEDENDTIME"), new Long(System.currentTimeMillis()), QueryConstants.LESS_THAN);
			// The lower bound of 0 keeps out tasks with no positive scheduled end time, so
			// unscheduled tasks never count as overdue.
			Criteria startTime = new Criteria(Column.getColumn("TaskDetails", "SCHEDULEDENDTIME"), new Long(0), QueryConstants.GREATER_THAN);
			reqCrit = reqCrit.and(endTime.and(startTime));
		}
		
		return reqCrit;
	}
	
	/**
	 * Applies the status filter to the TaskDetails table.
	 */
	public Criteria getPendingCompletedTasksCriteria(boolean isCompleted,boolean skipCompletionStatus) throws Exception
	{
		return getPendingCompletedTasksCriteria(isCompleted, skipCompletionStatus, "TaskDetails");
	}

	/**
	 * Returns an IN criteria on baseTableName.STATUSID listing the status ids that count as
	 * completed (isCompleted true) or not completed (false). The ids are read from
	 * StatusDefinition on each call.
	 */
	public Criteria getPendingCompletedTasksCriteria(boolean isCompleted,boolean skipCompletionStatus, String baseTableName) throws Exception
	{
		SelectQuery filterSQL = new SelectQueryImpl(new Table("StatusDefinition"));
		filterSQL.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSID"));

		// the completion status is always read from the global configuration
		skipCompletionStatus = false;
		String completionStatus = skipCompletionStatus?"completed":GlobalConfigUtil.getInstance().getGlobalConfigValue("TaskCompletionStatus", "Task");
		// A "closed" setting makes the Closed status the only completed one, and every other
		// status counts as pending. Any other setting uses each status's ISPENDING flag, inverted
		// against isCompleted.
		if("closed".equals(completionStatus))
		{
			int queryConstants = isCompleted?QueryConstants.EQUAL:QueryConstants.NOT_EQUAL;
			filterSQL.setCriteria(new Criteria(Column.getColumn("StatusDefinition", "STATUSID"),HdServiceDeskUtil.getInstance().getStatusID("Closed"),queryConstants));
		}
		else
		{
			filterSQL.setCriteria(new Criteria(new Column("StatusDefinition","ISPENDING"), Boolean.valueOf(!isCompleted), QueryConstants.EQUAL));
		}

		ArrayList statusIds = new ArrayList();
		DataObject statusDefDO = DataAccessUtil.getInstance().get(filterSQL);
		// If no status rows come back, the IN list is built from an empty array.
		if(statusDefDO!=null)
		{
			Iterator statusRows = statusDefDO.getRows("StatusDefinition");
			while (statusRows.hasNext())
			{
				Row statusDefRow =(Row) statusRows.next();
				statusIds.add(statusDefRow.get("STATUSID"));
			}
		}
		return new Criteria(Column.getColumn(baseTableName,"STATUSID"), statusIds.toArray(),QueryConstants.IN);		
	}

	/**
	 * Counts tasks per entity for a module, restricted to completed or not-completed statuses.
	 * mappingTableDetails supplies the mapping table at index 0 and its entity key column at index
	 * 1. isCompleted must not be null, because it is unboxed.
	 */
	public HashMap getTaskDataCount(ArrayList entityList,String module,Boolean isCompleted) throws Exception
	{
		String[] mappingTableDetails=TaskAssocentityUtil.getInstance().getTaskTableDetailsForModule(module);
		SelectQueryImpl taskQuery=ProjectUtil.getInstance().getBaseTaskCountSQL(mappingTableDetails[1],mappingTableDetails[0],entityList);
		Criteria crit=new Criteria(Column.getColumn(mappingTableDetails[0],mappingTableDetails[1]),entityList.toArray(),QueryConstants.IN);
		if(isCompleted)
			crit=crit.and(getPendingCompletedTasksCriteria(isCompleted,true));
		else
			crit=crit.and(getPendingCompletedTasksCriteria(isCompleted,true));

		// Any criteria already on the base count query are kept by ANDing them with the entity and
		// status filter, rather than being replaced.
		if(taskQuery.getCriteria()!=null)
			crit=crit.and(taskQuery.getCriteria());

		taskQuery.setCriteria(crit);	
		HashMap closedMap=ProjectUtil.getInstance().getProjectEntityCountMap(taskQuery);
		return closedMap;
	}

	/**
	 * Returns a base query over TaskDetails with no criteria. It takes the MAX of the owner's user
	 * id and first name, so the columns remain valid when a caller adds grouping. Every join is a
	 * left join, so tasks are kept whether or not they link to a request, problem, change,
	 * project, description or owner.
	 */
	public SelectQueryImpl getTaskCountSelectQuery() throws Exception
	{
		SelectQueryImpl taskSqlImpl = new SelectQueryImpl(Table.getTable("TaskDetails"));

		taskSqlImpl.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("AaaUser", "USER_ID")));
		taskSqlImpl.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("AaaUser", "FIRST_NAME")));
		String []baseTableColumns1 = {"OWNERID"};
		String []referencedTableColumns1 = {"USER_ID"};
		Join join_task_user = new Join ("TaskDetails","AaaUser",baseTableColumns1,referencedTableColumns1, Join.LEFT_JOIN);
		taskSqlImpl.addJoin(join_task_user);
		taskSqlImpl.addJoin(new Join("TaskDetails","WorkOrderToTaskDetails",new String[]{"TASKID"},new String[]{"TASKID"},Join.LEFT_JOIN));
		taskSqlImpl.addJoin(new Join("TaskDetails","ProblemToTaskDetails",new String[]{"TASKID"},new String[]{"TASKID"},Join.LEFT_JOIN));
		taskSqlImpl.addJoin(new Join("TaskDetails","ChangeToTaskDetails",new String [] {"TASKID"},new String[]{"TASKID"},Join.LEFT_JOIN));
		taskSqlImpl.addJoin(new Join("TaskDetails", "TaskDescription", new String[]{"TASKID"}, new String[]{"TASKID"}, Join.LEFT_JOIN));
		taskSqlImpl.addJoin(new Join("TaskDetails", "TaskToProjects", new String[]{"TASKID"}, new String[]{"TASKID"}, Join.LEFT_JOIN));

		return taskSqlImpl;
	}
	
	/**
	 * Produces (scopeCriteria AND MODULE not milestone/project) OR (MODULE milestone/project AND
	 * project permission scope). The given scope therefore governs only non-project tasks. When it
	 * is null, every non-project task passes, and only project and milestone tasks are checked for
	 * permission.
	 */
	public Criteria getProjectScopeCriteria(Criteria scopeCriteria) throws Exception
	{
		Criteria projNotCriteria=new Criteria(Column.getColumn("TaskDetails", "MODULE"), new String[]{"milestone","project"}, QueryConstants.NOT_IN);
		Criteria projCriteria=new Criteria(Column.getColumn("TaskDetails", "MODULE"), new String[]{"milestone","project"}, QueryConstants.IN);
		projCriteria=projCriteria.and(ProjectPermissionUtil.getInstance().getProjectScopeCriteria("tasks","TaskToProjects",null,null));
		if(scopeCriteria!=null)
			scopeCriteria=scopeCriteria.and(projNotCriteria);
		else
			scopeCriteria=projNotCriteria;

		scopeCriteria=scopeCriteria.or(projCriteria);
		return scopeCriteria;
	}

	/**
	 * Loads TASKID and STATUSID for tasks linked to any of the given entity ids through the
	 * module's mapping table. It is the source for getTaskCntAsJson.
	 */
	public DataObject getEntityTasksDO(ArrayList entityList,String module) throws Exception
	{
		String[] mappingTableDetails=TaskAssocentityUtil.getInstance().getTaskTableDetailsForModule(module);
		SelectQueryImpl taskQuery=new SelectQueryImpl(Table.getTable("TaskDetails"));
		taskQuery.addJoin(new Join("TaskDetails",mappingTableDetails[0],new String[]{"TASKID"},new String[]{"TASKID"},Join.LEFT_JOIN));
		taskQuery.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
		taskQuery.addSelectColumn(Column.getColumn("TaskDetails", "STATUSID"));
			
		// Project-keyed modules also apply project permission scope. A specific project id is
		// passed only when exactly one entity is requested; otherwise null is passed.
		if("PROJECTID".equals(mappingTableDetails[1]))
		{
			Long projectid=null;
			if(entityList.size()==1)
				projectid=(Long)entityList.get(0);
			taskQuery.setCriteria(ProjectPermissionUtil.getInstance().getProjectScopeCriteria("tasks",mappingTableDetails[0],projectid,null));
		}
		// The entity IN filter is ANDed with any scope set above, so the scope is kept rather than
		// overwritten.
		Criteria crit=new Criteria(Column.getColumn(mappingTableDetails[0],mappingTableDetails[1]),entityList.toArray(),QueryConstants.IN);
		if(taskQuery.getCriteria()!=null)
			crit=crit.and(taskQuery.getCriteria());
		
		taskQuery.setCriteria(crit);
		return DataAccessUtil.getInstance().get(taskQuery);
	}
}
