/*
 * Maintains the TASKINDEX ordering column for the tasks of an entity. Request template tasks live
 * in RequestTemplateTask; tasks of other modules live in TaskDetails and are found through the
 * module's base query. The code reads tasks keyed by index for display, picks the index for a new
 * task, renumbers tasks after an organize action or a delete, and shifts indices when child
 * requests' tasks are merged into a parent. Most methods build a select, load a DataObject, change
 * its rows in memory and write them back with a single update call.
 */
package com.adventnet.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.setup.form.ReqTaskTemplateForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.tasks.TaskAssocentityUtil;

import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class TaskIndexUtils {

    private static Logger logger = Logger.getLogger(TaskIndexUtils.class.getName());

    private static TaskIndexUtils     taskIndexUtils = null;
	private static MessageUtil messageUtil = null;
	private static TaskUtils taskUtil = null;
	
	
	/**
	 * Creates the singleton on the first call and fills the static helper fields only then.
	 * Synchronization keeps two threads from each building an instance.
	 */
	public static synchronized TaskIndexUtils getInstance() {
        if (taskIndexUtils == null) {
        		taskIndexUtils = new TaskIndexUtils();
        		messageUtil = MessageUtil.getInstance();
		   		taskUtil = TaskUtils.getInstance();
        }
        return taskIndexUtils;
    }
	
	
	/**
     * This method will collect the id and title of every task of the given
     * entity, keyed by the task index to be used for ordering.
     * 
     * @param entityId -
     *            Could be a WorkOrder/Request/Problem/Change/Release id.
     * @param module
     * @return TreeMap         
     */
    public TreeMap getTasksInfoForOrdering(Long entityId, String module) throws Exception {
        String tableName = "TaskDetails";
        SelectQueryImpl sql = null;
        if("RequestTemplate".equals(module)) {
            tableName = "RequestTemplateTask";
            sql = new SelectQueryImpl(Table.getTable("RequestTemplateTask"));
            // The join links RequestTemplateTask.TASKID to TaskTemplateDetails.TEMPLATEID, so a
            // template task's id is the template id of its details row, where its title is kept.
            sql.addJoin(new Join("RequestTemplateTask","TaskTemplateDetails",new String[]{"TASKID"},new String[]{"TEMPLATEID"},2));
            sql.addSelectColumn(Column.getColumn("RequestTemplateTask","TASKID"));
            sql.addSelectColumn(Column.getColumn("RequestTemplateTask","TASKINDEX"));
            sql.addSelectColumn(Column.getColumn("RequestTemplateTask","REQTEMPLATEID"));
            sql.addSelectColumn(Column.getColumn("TaskTemplateDetails","TEMPLATEID"));
            sql.addSelectColumn(Column.getColumn("TaskTemplateDetails","TITLE"));
            sql.setCriteria(new Criteria(Column.getColumn("RequestTemplateTask","REQTEMPLATEID"),(Long)entityId,QueryConstants.EQUAL));
        } else {
            sql = TaskAssocentityUtil.getInstance().getTaskModuleBaseSQL(entityId, module);
            sql.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
            sql.addSelectColumn(Column.getColumn("TaskDetails", "TASKINDEX"));
            sql.addSelectColumn(Column.getColumn("TaskDetails", "TITLE"));
        }

    	DataObject dob=DataAccessUtil.getInstance().get(sql);
    	Iterator ir = dob.getRows(tableName);
    	// Flag stays true until the first row with index -1 appears. From then on every row,
    	// whatever its own index, is keyed sequentially after the last key stored so far. For
    	// example, rows indexed 1, 2, -1, -1 get keys 1, 2, 3, 4, and if the first row is -1 the
    	// keys start at 1. While Flag is true, two rows with the same index share a key, and the
    	// later one replaces the earlier.
    	Boolean Flag = true;
    	Long tempTaskIndex = new Long ("0");
    	TreeMap taskDetails = new TreeMap();
        while (ir.hasNext()) {
            Row taskRow = (Row) ir.next();
            Properties taskProps = new Properties();
            Long taskIndex = (Long) taskRow.get("TASKINDEX");
            Long taskId = (Long) taskRow.get("TASKID");
            if((taskIndex.longValue() == -1L) && Flag ) {
            		Flag = false;
            		// lastKey throws on an empty map, so tempTaskIndex stays 0 when no task has
            		// been stored yet.
            		if(!taskDetails.isEmpty()) tempTaskIndex = (Long) taskDetails.lastKey();
            } 
            String taskTitle = null;
            if("RequestTemplate".equals(module)) {
                // The title comes from the same DataObject, matched on the template id that equals
                // this row's TASKID.
                Row titleRow = dob.getRow("TaskTemplateDetails",new Criteria(Column.getColumn("TaskTemplateDetails", "TEMPLATEID"),taskRow.get("TASKID"),QueryConstants.EQUAL));
                taskTitle = (String) titleRow.get("TITLE");
            } else {
                taskTitle = (String) taskRow.get("TITLE");
            }
            // A task without a title is left out entirely and uses up no sequential key.
            if(taskTitle!=null)
 			{
	            taskProps.put("TASKID", taskId);
	            taskProps.put("TASKTITLE", taskTitle);
	            if(Flag) {
	            		taskDetails.put(taskIndex, taskProps);
	            } else {	
	            		tempTaskIndex = tempTaskIndex + 1L;
	            		taskDetails.put(tempTaskIndex, taskProps);
	            }
 			}
        }
        return taskDetails;
    }
    
    
    /**
     * The keys of the given map are treated as task ids and its values are ignored. One query is
     * run per id, and the result is keyed by each task's stored TASKINDEX. Ids that have no row or
     * no title are dropped, and tasks with equal indices overwrite each other.
     */
    public TreeMap getTasksInfo(TreeMap taskIds) throws Exception {
        TreeMap taskDetails = new TreeMap();
    	Set st = taskIds.keySet();
    	Iterator ir = st.iterator();
    	if(ir!=null)
    	while (ir.hasNext()) {
    		Long taskId=(Long) ir.next();
    		Criteria crit= new Criteria(Column.getColumn("TaskDetails", "TASKID"),taskId, QueryConstants.EQUAL);
    		DataObject getTitle=DataAccessUtil.getInstance().get("TaskDetails",crit);
    		Row taskRow = getTitle.getRow("TaskDetails");
            Properties taskProps = new Properties();

            if (taskRow != null) {
                Long taskIndex = (Long) taskRow.get("TASKINDEX");
                String taskTitle = (String) taskRow.get("TITLE");
                if(taskTitle!=null)
     			{
    	            taskProps.put("TASKID", taskId);
    	            taskProps.put("TASKTITLE", taskTitle);
    	            taskDetails.put(taskIndex, taskProps);
     			}
               }
    		
    	}
		return taskDetails;
    }
    
    
    
    
    public void reorderTasksOnOrganize(HttpServletRequest request) throws Exception {
        String colList = request.getParameter("colList");
        // A missing or non-numeric associatedEntityID throws here, before the try, so it
        // propagates instead of becoming a failure message.
        Long entityId = new Long(request.getParameter("associatedEntityID"));
        String module = request.getParameter("MODULE");
        // colList holds the task ids in their new display order, separated by commas. Any failure
        // in the reorder is reported to the user as a failure message and logged rather than
        // rethrown.
        try {
        	reorderTasksTODB(colList, entityId, module);
        	 HdServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.organize.success"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.task.title")));
        } catch (Exception e) {
            HdServiceDeskUtil.addFailureMessage(request,MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.organize.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.taskorder.title")),true);
             logger.log(Level.SEVERE,"Exception while trying to update the sla's taskIndex.",e);
            e.printStackTrace();
        }
    }
    
    
    /**
     * Renumbers tasks to the order given in colList and returns the result of the update.
     */
    public DataObject reorderTasksTODB(String colList, Long entityId, String module) throws Exception {
    	DataObject dob = reorderTaskIndexDO(entityId, module, new Long("-2"));//LESS THEN -1 VALUE FOR RETRIVING ALL TASKS
        StringUtil strUtil = new StringUtil();
    	Vector colVector =  strUtil.makeVector(colList,",");
    	HashSet taskIds = new HashSet();
		for(int i=0;i<colVector.size();i++) {
			taskIds.add(new Long((String)colVector.get(i)));
		}
    	String tableName = "TaskDetails";
    	if("RequestTemplate".equals(module)) {
    		tableName = "RequestTemplateTask";
    	}
    	Iterator itr = dob.getRows(tableName);
    	HashSet dbTaskIds = new HashSet();
    	while(itr.hasNext()){
    		Row row = (Row)itr.next();
    		dbTaskIds.add((Long)row.get("TASKID"));
    	}
    	// After retainAll, dbTaskIds keeps only the submitted ids that still exist, so a size
    	// mismatch means a submitted task is gone. Stored tasks that are missing from colList are
    	// not rejected; they keep their old index.
    	dbTaskIds.retainAll(taskIds);
    	if(taskIds.size()!=dbTaskIds.size())
    		throw new Exception("Some one has deleted some tasks hence reorganize again");
    	dbTaskIds.addAll(taskIds);
    	if(taskIds.size()!=dbTaskIds.size())
    		throw new Exception("Some one has deleted some tasks hence reorganize again");
    	// Indices start at 1 in list order. For example, "7,3,9" gives task 7 index 1, task 3
    	// index 2 and task 9 index 3. If an id repeats, its last position wins.
    	for(int i=0;i<colVector.size();i++) {
    		Row taskRow = dob.getRow(tableName,new Criteria(Column.getColumn(tableName, "TASKID"),colVector.get(i),QueryConstants.EQUAL)); 
       		if(taskRow !=null) {
       			taskRow.set("TASKINDEX", new Long(i+1));
                dob.updateRow(taskRow);
            }
		}
   		// All changed rows are written in one update.
   		return ResourcesUtil.getInstance().update(dob);
    }
    
    /**
     * Loads TASKID and TASKINDEX for the entity's tasks, filtered by an added TASKINDEX condition
     * on the given value. It returns null only when the module's base query is null.
     */
    private DataObject reorderTaskIndexDO(Long entityId, String module, Long taskIndex) throws Exception {
        String tableName = "TaskDetails";
        SelectQueryImpl sql = null;
        if("RequestTemplate".equals(module)) {
            sql = new SelectQueryImpl(Table.getTable("RequestTemplateTask"));
            sql.addSelectColumn(Column.getColumn("RequestTemplateTask","REQTEMPLATEID"));
            sql.setCriteria(new Criteria(Column.getColumn("RequestTemplateTask","REQTEMPLATEID"),entityId,QueryConstants.EQUAL));
            tableName = "RequestTemplateTask";
        } else {
            sql = TaskAssocentityUtil.getInstance().getTaskModuleBaseSQL(entityId, module);
        }
        if(sql!=null) {
        	Criteria crit = sql.getCriteria();
    		// The TASKINDEX condition is ANDed onto the criteria the base query already carries,
    		// so that query must have criteria set.
    		crit = crit.and(new Criteria(Column.getColumn(tableName, "TASKINDEX"),taskIndex,5));
    		sql.setCriteria(crit);
        	sql.addSelectColumn(Column.getColumn(tableName, "TASKID"));
    		sql.addSelectColumn(Column.getColumn(tableName, "TASKINDEX"));
        	return DataAccessUtil.getInstance().get(sql);
        }
        return null;
    }
    
    
    
    public void reorderTasksOnDelete(TaskDetailsForm form) throws Exception {
    	DataObject dob = reorderTaskIndexDO(form.getAssocentity(), form.getModule(), form.getTaskIndex());
    	// Only TaskDetails rows are renumbered. A DataObject loaded for the RequestTemplate module
    	// holds RequestTemplateTask rows instead, so nothing changes for that module, though the
    	// update is still called.
    	if(dob.containsTable("TaskDetails")) {
    		Iterator itr = dob.getRows("TaskDetails");
    		while(itr.hasNext()) {
         	   Row row = (Row)itr.next();
         	   // Each returned row moves down by one, so a task at index 4 becomes 3.
         	   long index = (Long)row.get("TASKINDEX");
               index --;
               row.set("TASKINDEX", new Long (index));
               dob.updateRow(row);
            }    	 
    	}
    	ResourcesUtil.getInstance().update(dob);
    }
        
    
    /**
     * This method will find the latest task index to be stored with this task
     * in its associated module.
     * 
     * @param form -
     *            TaskDetailsForm object
     */
    public void getNewTaskIndex(TaskDetailsForm form) throws Exception {
        // The index is chosen from the count and the maximum. With no tasks, the maximum reads as
        // 0 and the count as 0, so the index is 1. With 3 tasks and a maximum of 5, the index is
        // 6. When the maximum is below the count, for example two tasks both at -1, the form's
        // index is left unchanged.
        Long maxTaskIndex=-1L;
        HashMap map=getTaskIndexDetails(form.getAssocentity(), form.getModule());
        if(map!=null)
        {
        maxTaskIndex = new Long(map.get("MaxTaskIndex").toString());
        Long taskCount = new Long(map.get("TaskCount").toString());
        if(maxTaskIndex==null)
        		form.setTaskIndex(1L);
        else if(maxTaskIndex >= taskCount) {
            Long temp = new Long(maxTaskIndex.longValue()+1L);
            form.setTaskIndex(temp);
        }
        }
        
    }
    
    public void getNewTempTaskIndex(ReqTaskTemplateForm form) throws Exception {
        Long maxTaskIndex=-1L;
        HashMap map=getTaskIndexDetails(form.getReqtemplateid(), "RequestTemplate");
        if(map!=null)
        {
        // Same rule as getNewTaskIndex for the first two cases. In addition, a maximum below the
        // count uses count plus 1, so a maximum of 2 with 4 tasks gives 5.
        maxTaskIndex = new Long(map.get("MaxTaskIndex").toString());
        Long taskCount = new Long(map.get("TaskCount").toString());
        if(maxTaskIndex==null)
        		form.setTaskindex(1L);
        else if(maxTaskIndex >= taskCount) {
        		Long temp = new Long(maxTaskIndex.longValue()+1L);
            form.setTaskindex(temp);
        }
       else if (maxTaskIndex < taskCount) {
       		Long temp = new Long(taskCount.longValue()+1L);
           form.setTaskindex(temp);
       }
      
        }
        
    }
    
    
    
    
	  /**
     * This will execute a COUNT and MAX query on the task table with specified
     * criteria such that the total number of existing tasks and the latest
     * taskindex can be found in one get.
     * 
     * @param entityId -
     *            Could be a WorkOrder/Request/Problem/Change/Release id.
     * @param module
     * @return HashMap
     */
    public HashMap getTaskIndexDetails(Long entityId, String module) throws Exception{
    	// Returns null only when the base query is null; otherwise the map always holds both keys.
    	String tableName = "TaskDetails";
        SelectQueryImpl sql = null;
        if("RequestTemplate".equals(module)) {
            sql = new SelectQueryImpl(Table.getTable("RequestTemplateTask"));
            sql.setCriteria(new Criteria(Column.getColumn("RequestTemplateTask","REQTEMPLATEID"),entityId,QueryConstants.EQUAL));
            tableName = "RequestTemplateTask";
        } else {
        		sql = TaskAssocentityUtil.getInstance().getTaskModuleBaseSQL(entityId, module);
        }
     
        HashMap map=null;
        if(sql!=null) {
		 map = new HashMap();	
		 // Column 0 of the single result row is the COUNT of TASKID and column 1 is the MAX of
		 // TASKINDEX.
		 sql.addSelectColumn(Column.getColumn(tableName, "TASKID").count());
		 sql.addSelectColumn(Column.getColumn(tableName, "TASKINDEX").maximum());
		 CVTableModelImpl sqlImpl = (CVTableModelImpl)HdSelectQueryUtil.getInstance().getTableModel(sql);
		 // MAX is null when no rows match, and that is stored as 0. Integer.parseInt throws for a
		 // maximum outside the int range.
		 Integer MaxTaskIndex = 0;
		 if(sqlImpl.getValueAt(0, 1)!=null) {
		 	MaxTaskIndex = Integer.parseInt(sqlImpl.getValueAt(0, 1).toString()); 
		 }
		 // TaskCount is stored as the raw object from the table model, while MaxTaskIndex is
		 // always an Integer. Callers therefore read TaskCount with toString and may cast
		 // MaxTaskIndex to Integer.
		 map.put("TaskCount",sqlImpl.getValueAt(0, 0));	
		 map.put("MaxTaskIndex",MaxTaskIndex);
        }
       return map;
    } 
    
    
    /**
	 *  This method is used to move the individual tasks of the child requests that are being merged to the tasks list of parent
	 * 
	 */
	public void moveTasks(Long orgReqID, Long[] woIDList) throws Exception {
		HashMap map = TaskIndexUtils.getInstance().getTaskIndexDetails(orgReqID, "request");
		int max  = (Integer) map.get("MaxTaskIndex");
		// Each child's tasks are shifted by the running maximum so that they follow the parent's
		// tasks and those of the children before it. For example, if the parent's maximum is 3 and
		// child A has indices 1 and 2, A's tasks become 4 and 5 and max becomes 5; child B's
		// indices 1 to 4 then become 6 to 9.
		for (Long woID : woIDList) {
			// childMax is read before the shift, while it still reflects only the child's own
			// indices.
			int childMax = (Integer) getTaskIndexDetails(woID, "request").get("MaxTaskIndex");
			updateMergedTaskIndices(woID, max);
			max += childMax;
		}
		// The links are moved to the parent only after every child has been shifted, because
		// updateMergedTaskIndices finds a child's tasks through its WORKORDERID links.
		UpdateQuery updateQuery = new UpdateQueryImpl("WorkOrderToTaskDetails");
		Criteria updateCriteria = new Criteria(Column.getColumn("WorkOrderToTaskDetails", "WORKORDERID"), woIDList, QueryConstants.IN);
		updateQuery.setCriteria(updateCriteria);
		updateQuery.setUpdateColumn("WORKORDERID", orgReqID);
		ResourcesUtil.getInstance().getPersistenceRemote().update(updateQuery);
	}

	private void updateMergedTaskIndices(Long woId, int max)
			throws RemoteException, DataAccessException, Exception {
		SelectQueryImpl sq = new SelectQueryImpl(new Table("WorkOrderToTaskDetails"));
		sq.addSelectColumn(new Column("WorkOrderToTaskDetails", "TASKID"));
		Criteria cr = new Criteria(new Column("WorkOrderToTaskDetails", "WORKORDERID"), woId, QueryConstants.EQUAL);
		sq.setCriteria(cr);

		// The child's task ids are supplied as a subquery, so all of its tasks are loaded in one
		// select.
		DerivedColumn dc = new DerivedColumn("TASKID", sq);

		SelectQueryImpl  sqi = new SelectQueryImpl(new Table("TaskDetails"));
		Criteria crit = new Criteria(new Column("TaskDetails", "TASKID"), dc, QueryConstants.IN);
		sqi.addSelectColumn(new Column("TaskDetails", "TASKID"));
		sqi.addSelectColumn(Column.getColumn("TaskDetails", "TASKINDEX"));
		sqi.setCriteria(crit);
		DataObject obj=DataAccessUtil.getInstance().get(sqi);
		Iterator iter = obj.getRows("TaskDetails");
		while(iter.hasNext()) {
			Row r = (Row)iter.next();
			Long oldIndex = (Long)r.get("TASKINDEX");
			// The offset is added to whatever index is stored, including -1, so a -1 becomes max
			// minus 1.
			r.set("TASKINDEX", Long.valueOf((max + oldIndex)));
			obj.updateRow(r);
		}
		ResourcesUtil.getInstance().update(obj);
	}
	
	}
