/*
 * Runs clean-up steps for merging one user record into another: it removes duplicate request
 * shares, raises the surviving user's project roles and deletes requester-only rows. It also
 * supplies per-table column lists for a merge run keyed by a base table.
 * handleSpecialCasesForUserMerge is the entry point for the share and role work. It switches the
 * thread-local helpdesk context per portal and always clears it at the end. The remaining public
 * methods are independent of it and can be called in any order.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.project.config.ProjectConfigUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UserMergeServicedeskUtil {
    private static Logger logger = Logger.getLogger(UserMergeServicedeskUtil.class.getName());
    private static UserMergeServicedeskUtil umsUtil = null;

    /**
     * Builds the shared instance on the first call and returns that same instance afterwards; the
     * class holds no per-instance state.
     */
    public static UserMergeServicedeskUtil getInstance() {
        if(umsUtil==null) {
            umsUtil = new UserMergeServicedeskUtil();
        }
        return umsUtil;
    }

    /**
     * Runs sq and walks its rows in order, comparing the Long at toDeleteValueIndexInSQ with the
     * previous row's value; rows repeating that value have the Long at toVerifyDuplicateIndexInSQ
     * queued for deletion from tableName.columnName. This only finds duplicates if sq is sorted on
     * the compared column. For example, rows (s1,w5),(s2,w5),(s3,w7) with indexes 0,1 keep s1 and
     * s3 and delete s2. Both columns must hold Long values.
     */
    private void deleteDuplicateRows(SelectQuery sq,String tableName,String columnName,int toVerifyDuplicateIndexInSQ,int toDeleteValueIndexInSQ)throws Exception {
        CVTableModelImpl model = (CVTableModelImpl)SelectQueryUtil.getInstance().getTableModel(sq);
        if(model!=null && model.getRowCount()>0) {
            // Starts at -1 so the first row never counts as a duplicate unless its compared value
            // is itself -1.
            Long toVerifyDuplicateId = new Long(-1);
            ArrayList toDeleteIds = new ArrayList();
            Long currentToVerifyDuplicateId = null;
            for(int i=0;i<model.getRowCount();i++) {
                Long toDeleteId =  (Long)model.getValueAt(i,toVerifyDuplicateIndexInSQ);
                currentToVerifyDuplicateId = (Long)model.getValueAt(i,toDeleteValueIndexInSQ);
                if(currentToVerifyDuplicateId.longValue() != toVerifyDuplicateId.longValue()) {
                    toVerifyDuplicateId = currentToVerifyDuplicateId;
                }
                else {
                    toDeleteIds.add(toDeleteId);
                    // Deletes in batches of 999 ids so a single criterion never carries more
                    // values than that; the list is then started afresh.
                    if(toDeleteIds.size()==999) {
                        Criteria delCr = new Criteria(Column.getColumn(tableName,columnName),(Long[])toDeleteIds.toArray(new Long[0]),8);
                        ResourcesUtil.getInstance().getPersistenceLite().delete(delCr);
                        toDeleteIds = new ArrayList();
                    }
                }
            }
            // Flushes the last partial batch, for example the 5 ids left after 1004 duplicates.
            if(toDeleteIds.size()>0) {
                Criteria delCr = new Criteria(Column.getColumn(tableName,columnName),(Long[])toDeleteIds.toArray(new Long[0]),8);
                ResourcesUtil.getInstance().getPersistenceLite().delete(delCr);
            }
        }
    }

    /**
     * Finds every share that grants parentId access to a work order and keeps one share per work
     * order, deleting the others. After a merge the parent can hold shares inherited from the
     * child for the same request. The same pass runs on the live tables and then on the archived
     * tables.
     */
    private void deleteDuplicateSharedRequests(Long parentId)throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("WO_Share_List"));
        sq.addJoin(new Join("WO_Share_List","User_Share_List",new String[]{"SHAREID"},new String[]{"SHAREID"},1));
        sq.addSelectColumn(Column.getColumn("WO_Share_List","SHAREID"));
        sq.addSelectColumn(Column.getColumn("WO_Share_List","WORKORDERID"));
        Criteria cr = new Criteria(Column.getColumn("User_Share_List","USERID"),parentId,0);
        sq.setCriteria(cr);
        // The ascending sort on WORKORDERID groups each work order's shares together, which the
        // adjacent-row comparison in deleteDuplicateRows relies on.
        sq.addSortColumn(new SortColumn("WO_Share_List", "WORKORDERID", true));
        deleteDuplicateRows(sq,"WO_Share_List","SHAREID",0,1);

        sq = new SelectQueryImpl(Table.getTable("Arc_WO_Share_List"));
        sq.addJoin(new Join("Arc_WO_Share_List","Arc_User_Share_List",new String[]{"SHAREID"},new String[]{"SHAREID"},1));
        sq.addSelectColumn(Column.getColumn("Arc_WO_Share_List","SHAREID"));
        sq.addSelectColumn(Column.getColumn("Arc_WO_Share_List","WORKORDERID"));
        cr = new Criteria(Column.getColumn("Arc_User_Share_List","USERID"),parentId,0);
        sq.setCriteria(cr);
        sq.addSortColumn(new SortColumn("Arc_WO_Share_List", "WORKORDERID", true));
        deleteDuplicateRows(sq,"Arc_WO_Share_List","SHAREID",0,1);
    }

    /**
     * Looks up ProjectMembers rows where userId is both the project owner and the member, filtered
     * on the Project Admin role id. It sets each matched row's PROJECTROLEID to that role and
     * writes all changes in one update. It acts on whichever helpdesk the thread-local context
     * currently points to. Any failure is logged with the user id and rethrown.
     */
    private void elevateRequesterAsProjectAdmin(Long userId) throws Exception {
        logger.log(Level.INFO, "Going to elevate parent requester as Project Admin wherever applicable.");
        try {
            Long projectAdminRoleId = ProjectConfigUtil.getInstance().getProjectRoleID("Project Admin");

            SelectQuery projectQuery = new SelectQueryImpl(Table.getTable("ProjectMembers"));
            projectQuery.addJoin(new Join("ProjectMembers","ProjectDetails",new String[] {"PROJECTID"},new String[] {"PROJECTID"}, 1));
            Criteria projectCr = new Criteria(Column.getColumn("ProjectDetails", "OWNERID"),userId,0);
            projectCr = projectCr.and(new Criteria(Column.getColumn("ProjectMembers","PROJECTROLEID"), projectAdminRoleId, 1));
            projectCr = projectCr.and(new Criteria(Column.getColumn("ProjectMembers","USERID"), userId, 0));
            projectQuery.setCriteria(projectCr);
            projectQuery.addSelectColumn(Column.getColumn("ProjectMembers","MEMBERID"));
            projectQuery.addSelectColumn(Column.getColumn("ProjectMembers","PROJECTROLEID"));
            projectQuery.addSelectColumn(Column.getColumn("ProjectDetails","PROJECTID"));

            DataObject projectDO = DataAccessUtil.getInstance().get(projectQuery);
            // With no matching rows nothing is updated; only the completion message is logged.
            if(projectDO != null) {
                Iterator rowIterator = projectDO.getRows("ProjectMembers");
                while(rowIterator.hasNext()){
                    Row currentRow = (Row)rowIterator.next();
                    currentRow.set("PROJECTROLEID", projectAdminRoleId);
                    projectDO.updateRow(currentRow);
                }
                DataAccessUtil.getInstance().update(projectDO);
            }

            logger.log(Level.INFO, "Project role elevation handler for userid : {0} completed.", userId);
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while elevating requester as Project Admin for userId : {0}", userId);
            logger.log(Level.SEVERE, "", e);
            throw e;
        }
    }

    /**
     * Deduplicates the parent's shares once, then repeats the project-role elevation for the
     * parent inside each portal in childPortalID. childId is not read. An empty portal list
     * performs only the share clean-up.
     */
    public void handleSpecialCasesForUserMerge(Long parentId, Long childId, ArrayList<Long> childPortalID) throws Exception {
        try {
            deleteDuplicateSharedRequests(parentId);
            // The org-admin flag and the per-portal helpdesk load set up the thread-local context
            // that the elevation query runs under.
            MDHThreadLocal.setOrgAdminOperation(Boolean.TRUE);
            for (int i = 0; i < childPortalID.size(); i++) {
                MDHThreadLocal.loadHelpdeskDetails(childPortalID.get(i));
                elevateRequesterAsProjectAdmin(parentId);
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while handling special cases for user merge : {0}", e.getMessage());
            logger.log(Level.SEVERE, "", e);
            throw e;
        }
        finally {
            // Resets both thread-local values even on failure, so later work on this pooled thread
            // does not run as org admin or inside the last portal.
            MDHThreadLocal.setOrgAdminOperation(Boolean.FALSE);
            MDHThreadLocal.loadHelpdeskDetails(null);
        }
    }
    /**
     * For "AaaUser" returns a map from table name to a list of column names; any other name, or
     * the empty string, gives an empty map.
     */
    public HashMap getExcludeColumns(String baseTable)throws Exception {
        HashMap excludeColumns = new HashMap();
        if(!"".equals(baseTable)){
          if(baseTable.equals("AaaUser")){
            ArrayList tempList = new ArrayList();
            tempList.add("USERID");
            excludeColumns.put("SDUserProjectRoles", tempList);
            tempList = new ArrayList();
            tempList.add("APPROVER");
            excludeColumns.put("SRApproverDetails",tempList);
            tempList=new ArrayList();
            tempList.add("USERID");
            excludeColumns.put("UserManager",tempList);
            // clear() empties the list already stored under UserManager and reuses it. UserManager
            // and UserGroupMapping therefore share one list holding "USERID", and changing one
            // changes the other.
            tempList.clear();
            tempList.add("USERID");
            excludeColumns.put("UserGroupMapping",tempList);
          }
        }
        return excludeColumns;
    }
   /**
    * For "AaaUser" maps four history tables, live and archived work orders, changes and projects,
    * to their own list holding OPERATIONOWNERID. Other names give an empty map.
    */
   public HashMap getAppendColumns(String baseTable)throws Exception{
        HashMap appendColumns = new HashMap();
        ArrayList tempList =new ArrayList();
        if(!"".equals(baseTable)){
          if(baseTable.equals("AaaUser")){
            tempList=new ArrayList();
            tempList.add("OPERATIONOWNERID");
            appendColumns.put("WorkOrderHistory",tempList);
            tempList=new ArrayList();
            tempList.add("OPERATIONOWNERID");
            appendColumns.put("Arc_WorkOrderHistory",tempList);
            tempList=new ArrayList();
            tempList.add("OPERATIONOWNERID");
            appendColumns.put("ChangeHistory",tempList);
            tempList=new ArrayList();
            tempList.add("OPERATIONOWNERID");
            appendColumns.put("ProjectHistory",tempList);
          }
        }
        return appendColumns;
    }
   /**
    * Deletes every row whose USERID is userId, first from ProjectMembers and then from
    * ChangeRoleUserMapping. The LinkedHashMap keeps that order. A failure on the first table stops
    * before the second.
    */
   public void deleteOrphanEntriesForRequester (Long userId) throws Exception {
    	LinkedHashMap toDeleteMap = new LinkedHashMap();
    	toDeleteMap.put("ProjectMembers", "USERID");
    	toDeleteMap.put("ChangeRoleUserMapping", "USERID");
    	Iterator itr = toDeleteMap.keySet().iterator();
    	while(itr.hasNext()){
    		String tableName = (String) itr.next();
    		String columnName = (String) toDeleteMap.get(tableName);
    		Criteria delCriteria = new Criteria(Column.getColumn(tableName,columnName),userId,0);
    		ResourcesUtil.getInstance().getPersistenceLite().delete(delCriteria);
    	}
    }
}
