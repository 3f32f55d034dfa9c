/*
 * Keeps the TASKINDEX ordering of the tasks attached to an entity, and the module string picks the
 * tables used. For "RequestTemplate" and "MilestoneTemplate", template tasks in
 * TaskTemplateDetails are read through the RequestTemplateTask or ProjectTemplateTask link table.
 * Any other module takes its base query from TaskAssocentityUtil over TaskDetails. Read methods
 * turn query rows into TreeMaps keyed by index, or into count and maximum figures that the
 * new-index methods use to place a task after the existing ones. Write methods renumber rows in a
 * fetched DataObject and save it through ResourcesUtil, either for a submitted ordering, a shift
 * down after a delete, or a merge of child request tasks into a parent. Callers reach all of these
 * through the shared instance from getInstance.
 */
package com.adventnet.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.setup.form.TaskTemplateForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.setup.util.StatusUtil;
import com.calvodex.servicedesk.tasks.TaskAssocentityUtil;

import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ArrayList;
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
    /**
     * Shared instance, created by the first getInstance call; messageUtil and taskUtil are filled
     * in during that same call.
     */
    private static TaskIndexUtils taskIndexUtils = null;
    private static MessageUtil messageUtil = null;
    private static TaskUtils taskUtil = null;


    /**
     * Synchronized so that concurrent first calls create only one instance. taskIndexUtils is
     * assigned before the two lookups, so if either lookup throws, later calls return the instance
     * without retrying them.
     */
    public static synchronized TaskIndexUtils getInstance() throws Exception {
        if (taskIndexUtils == null) {
            taskIndexUtils = new TaskIndexUtils();
            messageUtil = MessageUtil.getInstance();
            taskUtil = TaskUtils.getInstance();
        }
        return taskIndexUtils;
    }

    /**
    * Method to Get Task Info For Sorting
    * Returned TreeMap format is
    * Layer 1 - Long taskindex
    * Layer 2 - Properties with keys TASKID and TASKTITLE
    **/
    public TreeMap getTasksInfoForOrdering(Long entityId, String module) throws Exception {
        String tableName = "TaskDetails";
        SelectQueryImpl sql = null;
        // For request templates, each RequestTemplateTask link row is joined to its template task,
        // and only links whose REQTEMPLATEID equals entityId are read; the IDs returned are
        // TEMPLATEIDs, not TASKIDs.
        if ("RequestTemplate".equals(module)) {
            tableName = "TaskTemplateDetails";
            sql = new SelectQueryImpl(Table.getTable("RequestTemplateTask"));
            sql.addJoin(new Join("RequestTemplateTask", "TaskTemplateDetails", new String[] {
                        "TEMPLATEID"
                    }, new String[] {
                        "TEMPLATEID"
                    }, Join.INNER_JOIN));
            sql.addSelectColumn(Column.getColumn("RequestTemplateTask", "TEMPLATEID"));
            sql.addSelectColumn(Column.getColumn("TaskTemplateDetails", "TASKINDEX"));
            sql.addSelectColumn(Column.getColumn("RequestTemplateTask", "REQTEMPLATEID"));
            sql.addSelectColumn(Column.getColumn("TaskTemplateDetails", "TEMPLATEID"));
            sql.addSelectColumn(Column.getColumn("TaskTemplateDetails", "TITLE"));
            sql.setCriteria(new Criteria(Column.getColumn("RequestTemplateTask", "REQTEMPLATEID"), entityId, QueryConstants.EQUAL));  
        }  else if("MilestoneTemplate".equals(module)){
                   tableName = "TaskTemplateDetails";
           sql = new SelectQueryImpl(Table.getTable("ProjectTemplateTask"));
           sql.addJoin(new Join("ProjectTemplateTask", "TaskTemplateDetails", new String[] {
                       "TEMPLATEID"
                   }, new String[] {
                       "TEMPLATEID"
                   }, Join.INNER_JOIN));
           sql.addSelectColumn(Column.getColumn("ProjectTemplateTask", "TEMPLATEID"));
           sql.addSelectColumn(Column.getColumn("TaskTemplateDetails", "TASKINDEX"));
           sql.addSelectColumn(Column.getColumn("ProjectTemplateTask", "MILESTONETEMPLATEID"));
           sql.addSelectColumn(Column.getColumn("TaskTemplateDetails", "TEMPLATEID"));
           sql.addSelectColumn(Column.getColumn("TaskTemplateDetails", "TITLE"));
           sql.setCriteria(new Criteria(Column.getColumn("ProjectTemplateTask", "MILESTONETEMPLATEID"), entityId, QueryConstants.EQUAL));          	
        } else {
            // Relies on the base query from TaskAssocentityUtil to select this entity's tasks;
            // TASKID, TASKINDEX and TITLE are added because the loop reads them from TaskDetails
            // rows.
            sql = TaskAssocentityUtil.getInstance().getTaskModuleBaseSQL(entityId, module);
            sql.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
            sql.addSelectColumn(Column.getColumn("TaskDetails", "TASKINDEX"));
            sql.addSelectColumn(Column.getColumn("TaskDetails", "TITLE"));
        }
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        // Only rows of tableName are walked; the link-table rows fetched with them serve the join
        // and the filter.
        Iterator ir = dob.getRows(tableName);
        // Flag stays true until the first row whose TASKINDEX is -1. From that row on, every task
        // gets a running number after the largest key so far instead of its stored index. Rows
        // read before it keep their stored index. For example, stored indices 3, -1, 7 give keys
        // 3, 4, 5.
        Boolean Flag = true;
        Long tempTaskIndex = new Long("0");
        TreeMap taskDetails = new TreeMap();
        while (ir.hasNext()) {
            Row taskRow = (Row) ir.next();
            Properties taskProps = new Properties();
            Long taskIndex = (Long) taskRow.get("TASKINDEX");
            Long taskId = null;
            // Template modules report the TEMPLATEID under the TASKID key, so callers get the ID
            // of the row that a later reorder will renumber.
            if ("MilestoneTemplate".equals(module) || "RequestTemplate".equals(module)) {
                taskId = (Long) taskRow.get("TEMPLATEID");
            } else {
                taskId = (Long) taskRow.get("TASKID");
            }
            // lastKey is the largest index stored so far, not the last row read. With an empty map
            // the running number starts from 0, so a first row of -1 gets key 1.
            if (taskIndex == -1 && Flag) {
                Flag = false;
                if (!taskDetails.isEmpty()) tempTaskIndex = (Long) taskDetails.lastKey();
            }
            //Tasks saved with -1 as taskindex are numbered sequentially instead of by their stored index
            String taskTitle = null;
            Row titleRow = null;
            // For template modules the title is taken from the TaskTemplateDetails row in the
            // fetched DataObject whose TEMPLATEID matches this row's.
            if ("RequestTemplate".equals(module)) {
            	titleRow = dob.getRow("TaskTemplateDetails", new Criteria(Column.getColumn("TaskTemplateDetails", "TEMPLATEID"), taskRow.get("TEMPLATEID"), QueryConstants.EQUAL));
            	taskTitle = (String) titleRow.get("TITLE");
            }
            else if("MilestoneTemplate".equals(module)){
            	titleRow = dob.getRow("TaskTemplateDetails", new Criteria(Column.getColumn("TaskTemplateDetails", "TEMPLATEID"), taskRow.get("TEMPLATEID"), QueryConstants.EQUAL));
            	taskTitle = (String) titleRow.get("TITLE");
            }else{
            	taskTitle = (String) taskRow.get("TITLE");
            }
            // Rows without a title are left out, and in running-number mode they do not use up a
            // number. Two rows with the same stored index share one key, and the later row
            // replaces the earlier one.
            if (taskTitle != null) {
                taskProps.put("TASKID", taskId);
                taskProps.put("TASKTITLE", taskTitle);
                if (Flag) {
                    taskDetails.put(taskIndex, taskProps);
                } else {
                    tempTaskIndex = tempTaskIndex + 1;
                    taskDetails.put(tempTaskIndex, taskProps);
                }
            }
        }
        return taskDetails;
    }

    /**
    * Method to get Tasks Details
    * Returned Treemap is
    * Layer - 1 Long taskindex
    * Layer - 2 keys TASKID and TASKTITLE
    **/
    public TreeMap getTasksInfo(TreeMap taskIds) throws Exception {
        TreeMap taskDetails = new TreeMap();
        Set st = taskIds.keySet();
        Iterator ir = st.iterator();
        if (ir != null) {
            while (ir.hasNext()) {
                // Only the keys of taskIds are used, as TASKIDs; one TaskDetails query runs per
                // key.
                Long taskId = (Long) ir.next();
                Criteria crit = new Criteria(Column.getColumn("TaskDetails", "TASKID"), taskId, QueryConstants.EQUAL);
                DataObject getTitle = DataAccessUtil.getInstance().get("TaskDetails", crit);
                Row taskRow = getTitle.getRow("TaskDetails");
                Properties taskProps = new Properties();
                // IDs with no TaskDetails row or with a null title are skipped. The result is
                // keyed by stored TASKINDEX, so two tasks with the same index leave only the later
                // one, and -1 indices sort first.
                if (taskRow != null) {
                    Long taskIndex = (Long) taskRow.get("TASKINDEX");
                    String taskTitle = (String) taskRow.get("TITLE");
                    if (taskTitle != null) {
                        taskProps.put("TASKID", taskId);
                        taskProps.put("TASKTITLE", taskTitle);
                        taskDetails.put(taskIndex, taskProps);
                    }
                }
            }
        }
        return taskDetails;
    }

    /**
     * Method to Reorder Tasks In the Organize Popup
     **/
    public void reorderTasksOnOrganize(HttpServletRequest request) throws Exception {
        // colList is the comma-separated list of IDs in their new order. A missing or malformed
        // associatedEntityID throws before the try, so no failure message is added for it.
        String colList = request.getParameter("colList");
        Long entityId = new Long(request.getParameter("associatedEntityID"));
        String module = request.getParameter("MODULE");
        try {
            // Errors from reordering become a failure message carrying the exception text and are
            // logged, not rethrown, so the caller carries on either way.
            reorderTasksTODB(colList, entityId, module);
            HdServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.organize.success"), new Object[] {
                        ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.task.title")
                    }));
        } catch (Exception e) {
            HdServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.organize.defaulterror"), new Object[] {
                        ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.taskorder.title") + "\n" + e.getMessage()
                    }), false);
            logger.log(Level.SEVERE, "Exception while trying to update the sla's taskIndex.", e);
            e.printStackTrace();
        }
    }

    /**
    * Method to Set TaskIndices To DataObject
    **/
    public DataObject reorderTasksTODB(String colList, Long entityId, String module) throws Exception {
        // Passing -2 makes the filter TASKINDEX > -2, which keeps tasks with index -1 as well as
        // every positive index.
        DataObject dob = reorderTaskIndexDO(entityId, module, new Long("-2")); //This is to get all the task details.
        String tableName = "TaskDetails";
        String colName = "TASKID";
        StringUtil strUtil = new StringUtil();
        // Each entry is parsed as a long, so a blank or non-numeric entry throws
        // NumberFormatException. The set drops duplicate IDs, while colVector keeps them because
        // their positions are used below.
        Vector colVector = strUtil.makeVector(colList, ",");
        HashSet taskIds = new HashSet();
        for (int i = 0; i < colVector.size(); i++) {
            taskIds.add(new Long(((String) colVector.get(i))));
        }
        if ("RequestTemplate".equals(module) || "MilestoneTemplate".equals(module)) {
            tableName = "TaskTemplateDetails";
            colName = "TEMPLATEID";
        }
        
        Iterator itr = dob.getRows(tableName);
        HashSet dbTaskIds = new HashSet();
        while (itr.hasNext()) {
            Row row = (Row) itr.next();
            dbTaskIds.add((Long) row.get(colName));
        }
        // After retainAll, dbTaskIds holds only the submitted IDs still found for this entity. A
        // smaller size means a submitted ID is gone: submitting 4,7,9 after 7 was deleted leaves
        // {4,9} and throws. Tasks in the database but absent from colList pass this check and keep
        // their old index.
        dbTaskIds.retainAll(taskIds);
        if (taskIds.size() != dbTaskIds.size()) {
            throw new Exception("Some one has deleted some tasks hence reorganize again");
        }
        dbTaskIds.addAll(taskIds);
        if (taskIds.size() != dbTaskIds.size()) {
            throw new Exception("Some one has deleted some tasks hence reorganize again");
        }
        // Positions are 1-based, so colList 12,7,9 sets task 12 to 1, task 7 to 2 and task 9 to 3.
        // A repeated ID is set again and keeps its later position, so 5,5,6 gives task 5 index 2
        // and task 6 index 3.
        for (int i = 0; i < colVector.size(); i++) {
            Row taskRow = dob.getRow(tableName, new Criteria(Column.getColumn(tableName, colName), colVector.get(i), QueryConstants.EQUAL));
            if (taskRow != null) {
                taskRow.set("TASKINDEX", new Long(i + 1));
                dob.updateRow(taskRow);
            }
        }
        // All changed rows are written by a single update call, and the saved DataObject is
        // returned.
        return ResourcesUtil.getInstance().update(dob);
    }
    
   /**
    * Builds the same entity query as the other methods, ANDs TASKINDEX > taskIndex onto it and
    * selects the ID and TASKINDEX columns, so the fetched rows are those a reorder must touch.
    * Returns null only when the default branch gets no base query.
    */
   private DataObject reorderTaskIndexDO(Long entityId, String module,Long taskIndex) throws Exception{
   	String tableName = "TaskDetails";
   	SelectQueryImpl sql = null;
   	String colName = "TASKID";
   	if ("RequestTemplate".equals(module)) {
        sql = new SelectQueryImpl(Table.getTable("RequestTemplateTask"));
        sql.addSelectColumn(Column.getColumn("RequestTemplateTask", "REQTEMPLATEID"));
        sql.setCriteria(new Criteria(Column.getColumn("RequestTemplateTask", "REQTEMPLATEID"), entityId, QueryConstants.EQUAL));
        sql.addJoin(new Join("RequestTemplateTask", "TaskTemplateDetails", new String[] {
                "TEMPLATEID"
            }, new String[] {
                "TEMPLATEID"
            }, Join.INNER_JOIN));
        tableName = "TaskTemplateDetails";
        colName = "TEMPLATEID";
    } else if ("MilestoneTemplate".equals(module)) {
        sql = new SelectQueryImpl(Table.getTable("ProjectTemplateTask"));
        sql.addSelectColumn(Column.getColumn("ProjectTemplateTask", "MILESTONETEMPLATEID"));
        sql.setCriteria(new Criteria(Column.getColumn("ProjectTemplateTask", "MILESTONETEMPLATEID"), entityId, QueryConstants.EQUAL));
        sql.addJoin(new Join("ProjectTemplateTask", "TaskTemplateDetails", new String[] {
                "TEMPLATEID"
            }, new String[] {
                "TEMPLATEID"
            }, Join.INNER_JOIN));
        tableName = "TaskTemplateDetails";
        colName = "TEMPLATEID";
    } else {
        sql = TaskAssocentityUtil.getInstance().getTaskModuleBaseSQL(entityId, module);
    }
    if (sql != null) {    	
    	Criteria crit = sql.getCriteria();
    	// The new condition is ANDed onto the criteria that the branch or base query already
    	// carries, so the entity filter stays in force.
    	crit = crit.and(new Criteria(Column.getColumn(tableName, "TASKINDEX"), taskIndex, QueryConstants.GREATER_THAN));
    	sql.setCriteria(crit);
    	sql.addSelectColumn(Column.getColumn(tableName, colName));
    	sql.addSelectColumn(Column.getColumn(tableName, "TASKINDEX"));
    	return DataAccessUtil.getInstance().get(sql);
    }
    return null;
   }
    
    
    /**
     * Closes the gap left by a deleted task by moving each TaskDetails row whose index is above
     * the form's index down by one; deleting index 3 from 1..5 turns 4 and 5 into 3 and 4. The
     * update call runs even when no rows were found.
     */
    public void reorderTasksOnDelete(TaskDetailsForm form) throws Exception {
    	DataObject dob = reorderTaskIndexDO(form.getAssocentity(), form.getModule(),form.getTaskIndex());
    	if (dob.containsTable("TaskDetails")) {
    		Iterator itr = dob.getRows("TaskDetails");
    		while (itr.hasNext()) {
    			Row row = (Row) itr.next();
    			long index = (Long) row.get("TASKINDEX");
    			row.set("TASKINDEX", index-1);
    			dob.updateRow(row);
    		}    		
    	}
    	ResourcesUtil.getInstance().update(dob);       
    }

    /**
     * The index a new task of the entity (a milestone, a project, a request...) takes: one after
     * the highest index of its tasks, 1 when it has none.
     */
    public Long getNewTaskIndex(Long entityId, String module) throws Exception {
        HashMap map = getTaskIndexDetails(entityId, module);
        Object maxTaskIndex = map == null ? null : map.get("MaxTaskIndex");
        // getTaskIndexDetails stores 0 as MaxTaskIndex when the entity has no tasks, so that case
        // also yields 1; a highest index of 4 yields 5.
        return maxTaskIndex == null ? 1L : Long.valueOf(maxTaskIndex.toString()) + 1L;
    }

    /**
     * Writes the next index into the form instead of returning it. It uses one past the highest
     * index, or one past the task count when the count is higher, which happens when tasks carry
     * -1 or repeated indices. Indices 1, -1, -1 give count 3 and maximum 1, so the new task gets
     * 4; indices 1, 2, 5 give count 3 and maximum 5, so it gets 6. A null map leaves the form
     * unchanged.
     */
    public void getNewTaskIndex(TaskDetailsForm form) throws Exception {
        Long maxTaskIndex = -1l;
        HashMap map = getTaskIndexDetails(form.getAssocentity(), form.getModule());
        if (map != null) {
            maxTaskIndex = new Long(map.get("MaxTaskIndex").toString());
            Long taskCount = new Long(map.get("TaskCount").toString());
            if (maxTaskIndex == null) {
                form.setTaskIndex(1L);
            } else if (maxTaskIndex  >= taskCount) {
                Long temp = new Long(maxTaskIndex+1L);
                form.setTaskIndex(temp);
            } else if (maxTaskIndex < taskCount) {
                //Handling old data
                Long temp = new Long(taskCount+1);
                form.setTaskIndex(temp);
            }
        }
    }
    /*
    * Method to Get Task Template New Max Task Index
    */
    public void getNewTempTaskIndex(TaskTemplateForm form) throws Exception {
        Long maxTaskIndex = -1l;
        String module = null;
        // Any other assocEntity value leaves module null, and null then goes to the default branch
        // of getTaskIndexDetails.
        if (form.getAssocEntity().equals("request")) {
            module = "RequestTemplate";
        }else if(form.getAssocEntity().equals("milestone")){
        	module = "MilestoneTemplate";
        }
        HashMap map = getTaskIndexDetails(form.getAssociatedEntityId(), module);
        if (map != null) {
            maxTaskIndex = new Long(map.get("MaxTaskIndex").toString());
            Long taskCount = new Long(map.get("TaskCount").toString());
            if (maxTaskIndex == null) {
                //first task indicates
                form.setTaskindex(1L);
            } else if (maxTaskIndex >= taskCount) {
                //max + 1 indicates next position to insert
                Long temp = new Long(maxTaskIndex+1);
                form.setTaskindex(temp);
            } else if (maxTaskIndex < taskCount) {
                //Handling old data
                Long temp = new Long(taskCount+1);
                form.setTaskindex(temp);
            }
        }
    }

    /**
     * Returns TaskCount, the count of the entity's task IDs as the table model gives it, and
     * MaxTaskIndex, their highest TASKINDEX as an Integer or 0 when there is none. Returns null
     * only when the default branch gets no base query.
     */
    public HashMap getTaskIndexDetails(Long entityId, String module) throws Exception {
        String tableName = "TaskDetails";
        SelectQueryImpl sql = null;
        String columnName = "TASKID";
        if ("RequestTemplate".equals(module)) {
            sql = new SelectQueryImpl(Table.getTable("RequestTemplateTask"));
            sql.addJoin(new Join("RequestTemplateTask", "TaskTemplateDetails", new String[] {
                        "TEMPLATEID"
                    }, new String[] {
                        "TEMPLATEID"
                    }, Join.INNER_JOIN));
            sql.setCriteria(new Criteria(Column.getColumn("RequestTemplateTask", "REQTEMPLATEID"), entityId, QueryConstants.EQUAL));
            tableName = "TaskTemplateDetails";
            columnName = "TEMPLATEID";
        } else if ("MilestoneTemplate".equals(module)) {
            sql = new SelectQueryImpl(Table.getTable("ProjectTemplateTask"));
            sql.addJoin(new Join("ProjectTemplateTask", "TaskTemplateDetails", new String[] {
                        "TEMPLATEID"
                    }, new String[] {
                        "TEMPLATEID"
                    }, Join.INNER_JOIN));
            sql.setCriteria(new Criteria(Column.getColumn("ProjectTemplateTask", "MILESTONETEMPLATEID"), entityId, QueryConstants.EQUAL));
            tableName = "TaskTemplateDetails";
            columnName = "TEMPLATEID";
        } else {
            sql = TaskAssocentityUtil.getInstance().getTaskModuleBaseSQL(entityId, module);
        }
        HashMap map = null;
        if (sql != null) {
            map = new HashMap();
            // Count is added before maximum, and the reads below expect column 0 of row 0 to hold
            // the count and column 1 to hold the maximum.
            sql.addSelectColumn(Column.getColumn(tableName, columnName).count());
            sql.addSelectColumn(Column.getColumn(tableName, "TASKINDEX").maximum());
            CVTableModelImpl sqlImpl = (CVTableModelImpl) HdSelectQueryUtil.getInstance().getTableModel(sql);
            Integer MaxTaskIndex = 0;
            //the maximum taskindex can be null, so it is checked before parsing
            if (sqlImpl.getValueAt(0, 1) != null) {
                // The maximum is parsed from its string form into an Integer, and moveTasks casts
                // MaxTaskIndex to Integer on that basis.
                MaxTaskIndex = Integer.parseInt(sqlImpl.getValueAt(0, 1).toString());
            }
            // TaskCount is stored as the raw table-model value; callers read it through toString.
            map.put("TaskCount", sqlImpl.getValueAt(0, 0));
            map.put("MaxTaskIndex", MaxTaskIndex);
        }
        return map;
    }

    /**
     * Moves tasks from child request to parent request
     * @param orgReqID - Parent Request ID
     * @param woIDList - Child Request ID list
     * @throws Exception
     */
    public  void moveTasks(Long orgReqID, Long[] woIDList) throws Exception {
    	// The parent's highest index is read before any task moves, and renumbering runs before
    	// the links are repointed, so the merged tasks land after the parent's existing ones. The
    	// parent is looked up with module "request" through the base query.
    	HashMap map = getInstance().getTaskIndexDetails(orgReqID, "request");
    	int max = (Integer)map.get("MaxTaskIndex");
    	updateMergedTaskIndices(woIDList,max);
        SelectQuery sql = new SelectQueryImpl(new Table("WorkOrderToTaskDetails"));
        sql.addJoin(new Join("WorkOrderToTaskDetails", "TaskDetails", new String[] {
                    "TASKID"
                }, new String[] {
                    "TASKID"
                }, Join.INNER_JOIN));
        sql.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails", "*"));
        sql.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
        sql.addSelectColumn(Column.getColumn("TaskDetails", "STATUSID"));

        // Fetches only link rows of the listed child requests whose task status is among
        // StatusUtil's completed status IDs. This is the same status set that
        // updateMergedTaskIndices renumbers, so each moved task has just received a new index.
        Criteria crit = new Criteria(Column.getColumn("WorkOrderToTaskDetails", "WORKORDERID"),woIDList , QueryConstants.IN);
        ArrayList completedStatusIds = StatusUtil.getInstance().getCompletedStatusIDs();
        crit = crit.and((new Criteria(Column.getColumn("TaskDetails", "STATUSID"), completedStatusIds.toArray(), QueryConstants.IN)));
        sql.setCriteria(crit);
        DataObject dobj = DataAccessUtil.getInstance().get(sql);

        // When nothing was fetched, no update runs. Otherwise DataObject.set writes orgReqID into
        // WORKORDERID of the fetched WorkOrderToTaskDetails data, and the object is saved.
        if (!dobj.isEmpty()) {
            dobj.set("WorkOrderToTaskDetails", "WORKORDERID", orgReqID);
            ResourcesUtil.getInstance().update(dobj);
        }
    }

    /**
     * Update taskindex for merged tasks as sequential order without changing order
     * @param woIdList
     * @param max
     * @throws RemoteException
     * @throws DataAccessException
     */
    private void updateMergedTaskIndices(Long[] woIdList, int max) throws RemoteException, DataAccessException, Exception {
    	// max keeps counting across child requests, so numbering continues from one child to the
    	// next. With a parent maximum of 4, a child with tasks at 2 and 5 gets 5 and 6, and the
    	// next child's task at 1 gets 7.
    	for(Long woId : woIdList){
    	 SelectQueryImpl sq = new SelectQueryImpl(new Table("WorkOrderToTaskDetails"));
    	 sq.addSelectColumn(new Column("WorkOrderToTaskDetails", "TASKID"));
    	 Criteria cr = new Criteria(new Column("WorkOrderToTaskDetails","WORKORDERID"), woId, QueryConstants.EQUAL);
    	 sq.setCriteria(cr);
    	 // The child's TASKIDs come from a subquery on WorkOrderToTaskDetails, so selecting and
    	 // renumbering a child's tasks needs one fetch per child.
    	 DerivedColumn dc = new DerivedColumn("TASKID", sq);
    	 SelectQueryImpl sqi = new SelectQueryImpl(new Table("TaskDetails"));
    	 Criteria crit = new Criteria(new Column("TaskDetails","TASKID"), dc, QueryConstants.IN);
    	 ArrayList completedStatusIds = StatusUtil.getInstance().getCompletedStatusIDs();
    	 crit = crit.and((new Criteria(Column.getColumn("TaskDetails", "STATUSID"), completedStatusIds.toArray(), QueryConstants.IN)));
    	 sqi.addSelectColumn(new Column("TaskDetails","TASKID"));
    	 sqi.addSelectColumn(Column.getColumn("TaskDetails", "TASKINDEX"));
    	 // The ascending sort by old index keeps the child's relative task order in the new
    	 // numbers.
    	 sqi.addSortColumn(new SortColumn(Column.getColumn("TaskDetails", "TASKINDEX"), true));
    	 sqi.setCriteria(crit);
    	 DataObject obj = DataAccessUtil.getInstance().get(sqi);
    	 Iterator iter = obj.getRows("TaskDetails");
    	 while(iter.hasNext()){
    		 Row r = (Row)iter.next();
    		 Long oldIndex = (Long)r.get("TASKINDEX");
    		 max++;
    		 r.set("TASKINDEX", max);
    		 obj.updateRow(r);
    	 }
    	 // Each child's renumbered rows are saved by their own update call before the next child
    	 // is read.
    	 ResourcesUtil.getInstance().update(obj);
    	}
    }

}
