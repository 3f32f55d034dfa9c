/*
 * Performs the service-desk steps of merging a child user into a parent user. It removes duplicate
 * work-order shares, makes the parent Project Admin in projects it owns, widens the attribute
 * query, merges selected attributes, and supplies per-table column lists and orphan deletions.
 * handleSpecialCasesForUserMerge runs the share cleanup on the live and archive share tables
 * before the role change, and deleteDuplicateRows does the single sorted pass for both.
 * getUpdatedQueryForAttributeMerge joins the tables whose columns handleSDPRelatedAttributeMerge
 * merges through UserMergeUtil, and getExcludeColumns lists those tables' user key columns. Apart
 * from the logger, the only shared state is a lazily built singleton.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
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
import com.calvodex.servicedesk.project.config.ProjectConfigUtil;
import com.calvodex.servicedesk.usermerge.UserMergeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UserMergeServicedeskUtil {
	private static Logger logger = Logger.getLogger(UserMergeServicedeskUtil.class.getName());
	/**
	 * Set by getInstance on its first call and returned on every later call.
	 */
	private static UserMergeServicedeskUtil umsUtil = null;

	public static UserMergeServicedeskUtil getInstance() {
		if (umsUtil == null) {
			umsUtil = new UserMergeServicedeskUtil();
		}
		return umsUtil;
	}

	// Expects the query sorted by the compared column; every row repeating the previous row's value is deleted unless it names the id kept for that value, in batches of 999 ids
	private void deleteDuplicateRows(SelectQuery sq, String tableName, String columnName, int toVerifyDuplicateIndexInSQ, int toDeleteValueIndexInSQ) throws Exception {
		// A null or empty model leaves the method without deleting anything.
		CVTableModelImpl model = (CVTableModelImpl) SelectQueryUtil.getInstance().getTableModel(sq);
		if (model != null && model.getRowCount() > 0) {
			Long toDeleteId;
			// Starting marker, so the first row opens a group unless its compared value is itself
			// -1.
			Long toVerifyDuplicateId = new Long(-1L);
			// Id of the first row seen in the current group; that row is never deleted.
			Long keptId = null;
			ArrayList toDeleteIds = new ArrayList();
			for (int i = 0; i < model.getRowCount(); i++) {
				// toDeleteId reads the column at toVerifyDuplicateIndexInSQ (SHAREID in the
				// callers), and currentToVerifyDuplicateId reads the column at
				// toDeleteValueIndexInSQ (WORKORDERID), which is the grouped value.
				toDeleteId = (Long) model.getValueAt(i, toVerifyDuplicateIndexInSQ);
				Long currentToVerifyDuplicateId = (Long) model.getValueAt(i, toDeleteValueIndexInSQ);
				// Example with sorted rows (S1,W10), (S1,W10), (S2,W10), (S3,W11): the first row
				// opens W10 and keeps S1, the second is skipped because S1 is the kept id, S2 is
				// queued, and S3 opens W11 and is kept.
				if (currentToVerifyDuplicateId.longValue() != toVerifyDuplicateId.longValue()) {
					toVerifyDuplicateId = currentToVerifyDuplicateId;
					keptId = toDeleteId;
				} else if (!toDeleteId.equals(keptId)) {
					toDeleteIds.add(toDeleteId);
					// A full batch is deleted at once with an IN criteria and the list is
					// restarted, so no single delete carries more than 999 ids.
					if (toDeleteIds.size() == 999) {
						Criteria delCr = new Criteria(Column.getColumn(tableName, columnName), (Long[])toDeleteIds.toArray(new Long[0]),QueryConstants.IN);
						ResourcesUtil.getInstance().getPersistenceLite().delete(delCr);
						toDeleteIds = new ArrayList();
					}
				}
			}
			// Deletes the last partial batch that the loop left behind.
			if (toDeleteIds.size() > 0) {
				Criteria delCr = new Criteria(Column.getColumn(tableName, columnName), (Long[])toDeleteIds.toArray(new Long[0]),QueryConstants.IN);
				ResourcesUtil.getInstance().getPersistenceLite().delete(delCr);
			}
		}
	}

	private void deleteDuplicateSharedRequests(Long parentId, Long childId) throws Exception {
		Long[] userIds = new Long[2];
		userIds[0] = parentId;
		userIds[1] = childId;
		// Each share row is joined to its user entries and filtered to the parent or the child, so
		// a share naming both users comes back twice with the same SHAREID.
		SelectQuery sq = new SelectQueryImpl(Table.getTable("WO_Share_List"));
		sq.addJoin(new Join("WO_Share_List", "User_Share_List", new String[] {
			"SHAREID"
		},
		new String[] {
			"SHAREID"
		},
		Join.LEFT_JOIN));
		sq.addSelectColumn(Column.getColumn("WO_Share_List", "SHAREID"));
		sq.addSelectColumn(Column.getColumn("WO_Share_List", "WORKORDERID"));
		Criteria cr = new Criteria(Column.getColumn("User_Share_List", "USERID"), userIds,QueryConstants.IN);
		sq.setCriteria(cr);
		// Sorting by WORKORDERID puts the shares of one work order next to each other. Per work
		// order, only the share on the first row the database returns survives.
		sq.addSortColumn(new SortColumn("WO_Share_List", "WORKORDERID", true));
		// Indexes 0 and 1 follow the order of the select columns SHAREID and WORKORDERID added
		// above.
		deleteDuplicateRows(sq, "WO_Share_List", "SHAREID", 0, 1);
		// Repeats the same cleanup on the archived share tables.
		sq = new SelectQueryImpl(Table.getTable("Arc_WO_Share_List"));
		sq.addJoin(new Join("Arc_WO_Share_List", "Arc_User_Share_List", new String[] {
			"SHAREID"
		},
		new String[] {
			"SHAREID"
		},
		Join.LEFT_JOIN));
		sq.addSelectColumn(Column.getColumn("Arc_WO_Share_List", "SHAREID"));
		sq.addSelectColumn(Column.getColumn("Arc_WO_Share_List", "WORKORDERID"));
		cr = new Criteria(Column.getColumn("Arc_User_Share_List", "USERID"), userIds,QueryConstants.IN);
		sq.setCriteria(cr);
		sq.addSortColumn(new SortColumn("Arc_WO_Share_List", "WORKORDERID", true));
		deleteDuplicateRows(sq, "Arc_WO_Share_List", "SHAREID", 0, 1);
	}

	/**
	 * Only rows whose role is not already Project Admin are fetched, so the update touches only
	 * rows that change. The role is set on userId's own member rows in projects owned by userId.
	 */
	private void elevateRequesterAsProjectAdmin(Long userId) throws Exception {
		logger.log(Level.INFO, "Going to elevate parent requester as Project Admin wherever applicable.");
		try {
			// The role id is looked up by the role's name, and the same id serves both as the
			// filter and as the new value.
			Long projectAdminRoleId = ProjectConfigUtil.getInstance().getProjectRoleID("Project Admin");
			SelectQuery projectQuery = new SelectQueryImpl(Table.getTable("ProjectMembers"));
			projectQuery.addJoin(new Join("ProjectMembers", "ProjectDetails", new String[]{"PROJECTID"}, new String[]{"PROJECTID"}, Join.LEFT_JOIN));
			// All three conditions together: the project is owned by userId, the member row is
			// userId's own, and its role differs from the Project Admin id.
			Criteria projectCr = new Criteria(Column.getColumn("ProjectDetails", "OWNERID"), userId, QueryConstants.EQUAL);
			projectCr = projectCr.and(new Criteria(Column.getColumn("ProjectMembers", "PROJECTROLEID"), projectAdminRoleId, QueryConstants.NOT_EQUAL));
			projectCr = projectCr.and(new Criteria(Column.getColumn("ProjectMembers", "USERID"), userId, QueryConstants.EQUAL));
			projectQuery.setCriteria(projectCr);
			projectQuery.addSelectColumn(Column.getColumn("ProjectMembers", "MEMBERID"));
			projectQuery.addSelectColumn(Column.getColumn("ProjectMembers", "PROJECTROLEID"));
			projectQuery.addSelectColumn(Column.getColumn("ProjectDetails", "PROJECTID"));
			DataObject projectDO = DataAccessUtil.getInstance().get(projectQuery);
			logger.log(Level.FINE, "Project DO : {0}", projectDO);
			if(projectDO != null) {
				// The DataObject also holds ProjectDetails rows, but only ProjectMembers rows are
				// changed.
				Iterator rowIterator = projectDO.getRows("ProjectMembers");
				while(rowIterator.hasNext()) {
					Row currentRow = (Row) rowIterator.next();
					currentRow.set("PROJECTROLEID", projectAdminRoleId);
					projectDO.updateRow(currentRow);
				}
				logger.log(Level.FINE, "Modified Project DO : {0}", projectDO);
				DataAccessUtil.getInstance().update(projectDO);
			}
			logger.log(Level.INFO, "Project role elevation handler for userid : {0} completed.", userId);
		} catch(Exception e) {
			logger.log(Level.SEVERE, "Exception while elevating requester as Project Admin for userId : {0}", userId);
			logger.log(Level.SEVERE, "", e);
			// Rethrown after logging, so handleSpecialCasesForUserMerge logs the failure again and
			// passes it to its own caller.
			throw e;
		}
	}

	//--->This method will handle the case where some operations has to be performed specific to tables
	public void handleSpecialCasesForUserMerge(Long parentId, Long childId) throws Exception {
		try {
			// Share cleanup runs first. If it throws, the role change for parentId is not
			// attempted.
			deleteDuplicateSharedRequests(parentId, childId);
			elevateRequesterAsProjectAdmin(parentId);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while handling special cases for user merge : {0}", e.getMessage());
			logger.log(Level.SEVERE, "", e);
			throw e;
		}
	}

	public SelectQuery getUpdatedQueryForAttributeMerge(SelectQuery defAttrSq) throws Exception {
		// A null query is logged and returned as null rather than throwing.
		if(defAttrSq == null) {
			logger.log(Level.SEVERE, "NULL select query passed as parameter. Hence, unable to provide modified query.");
			return defAttrSq;
		}
		// The joins start from SDUser, so the query given must already contain that table. They
		// are left joins, so users with no manager, approver or project-role rows are still
		// returned.
		defAttrSq.addJoin(new Join("SDUser", "UserManager", new String[]{"USERID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
		defAttrSq.addJoin(new Join("SDUser", "SRApproverDetails", new String[]{"USERID"}, new String[]{"APPROVER"}, Join.LEFT_JOIN));
		defAttrSq.addJoin(new Join("SDUser", "SDUserProjectRoles", new String[]{"USERID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
		defAttrSq.addSelectColumn(Column.getColumn("UserManager", "*"));
		defAttrSq.addSelectColumn(Column.getColumn("SRApproverDetails", "*"));
		defAttrSq.addSelectColumn(Column.getColumn("SDUserProjectRoles", "*"));
		return defAttrSq;
	}

	public DataObject handleSDPRelatedAttributeMerge(DataObject parentDefAttrDO, DataObject childDefAttrDO, Long parentId, DataObject ciHistoryDO) throws Exception {
		// Each call gets the DataObject returned by the previous one, so the merges build up in
		// this order. ciHistoryDO is passed only for the SDUser columns and null for the other
		// tables.
		parentDefAttrDO = UserMergeUtil.getInstance().updateRequesterAttribute(parentDefAttrDO, childDefAttrDO, "SDUser", "ISVIPUSER", "USERID", parentId, ciHistoryDO, "COMPARE_AND_RETAIN_HIGHER_VALUE");
		// SRApproverDetails is matched on APPROVER, the same column that
		// getUpdatedQueryForAttributeMerge joins to SDUser.USERID.
		parentDefAttrDO = UserMergeUtil.getInstance().updateRequesterAttribute(parentDefAttrDO, childDefAttrDO, "SRApproverDetails", "APPROVERSTATUS", "APPROVER", parentId, null, "COMPARE_AND_RETAIN_HIGHER_VALUE");
		parentDefAttrDO = UserMergeUtil.getInstance().updateRequesterAttribute(parentDefAttrDO, childDefAttrDO, "UserManager", "MANAGERROLE", "USERID", parentId, null, "COMPARE_AND_RETAIN_HIGHER_VALUE");
		parentDefAttrDO = UserMergeUtil.getInstance().updateRequesterAttribute(parentDefAttrDO, childDefAttrDO, "SDUser", "COSTPERHOUR", "USERID", parentId, ciHistoryDO, "COMPARE_AND_RETAIN_HIGHER_VALUE");
		parentDefAttrDO = UserMergeUtil.getInstance().updateRequesterAttribute(parentDefAttrDO, childDefAttrDO, "SDUserProjectRoles", "USERID", "USERID", parentId, null, "COPY_CHILD_TO_PARENT_IF_PARENT_HOLDS_NO_VALUE");
		return parentDefAttrDO;
	}

	public HashMap getExcludeColumns(String baseTable) throws Exception {
		HashMap excludeColumns = new HashMap();
		// Only "AaaUser" yields entries; any other name gives an empty map. A null baseTable
		// throws NullPointerException at the equals call. The listed columns are the user key
		// columns of the three tables joined in getUpdatedQueryForAttributeMerge.
		if(!"".equals(baseTable) && baseTable.equals("AaaUser")) {
			ArrayList tempList = new ArrayList();
			tempList.add("USERID");
			excludeColumns.put("SDUserProjectRoles", tempList);
			tempList = new ArrayList();
			tempList.add("APPROVER");
			excludeColumns.put("SRApproverDetails", tempList);
			tempList = new ArrayList();
			tempList.add("USERID");
			excludeColumns.put("UserManager", tempList);
		}
		return excludeColumns;
	}

	public HashMap getAppendColumns(String baseTable) throws Exception {
		HashMap appendColumns = new HashMap();
		ArrayList tempList = new ArrayList();
		// For "AaaUser" each of the four history tables maps to OPERATIONOWNERID in its own list.
		// Other names give an empty map.
		if(!"".equals(baseTable) && baseTable.equals("AaaUser")) {
			tempList = new ArrayList();
			tempList.add("OPERATIONOWNERID");
			appendColumns.put("WorkOrderHistory", tempList);
			tempList = new ArrayList();
			tempList.add("OPERATIONOWNERID");
			appendColumns.put("Arc_WorkOrderHistory", tempList);
			tempList = new ArrayList();
			tempList.add("OPERATIONOWNERID");
			appendColumns.put("ChangeHistory",tempList);
			tempList = new ArrayList();
			tempList.add("OPERATIONOWNERID");
			appendColumns.put("ProjectHistory",tempList);
		}
		return appendColumns;
	}

	public void deleteOrphanEntriesForRequester(Long userId) throws Exception {
		// LinkedHashMap keeps insertion order, so ProjectMembers rows are deleted before
		// ChangeRoleUserMapping rows.
		LinkedHashMap toDeleteMap = new LinkedHashMap();
		toDeleteMap.put("ProjectMembers", "USERID");
		toDeleteMap.put("ChangeRoleUserMapping", "USERID");
		String tableName = null;
		String columnName = null;
		Iterator itr = toDeleteMap.keySet().iterator();
		while(itr.hasNext()){
			tableName = (String) itr.next();
			columnName = (String) toDeleteMap.get(tableName);
			// Removes every row of the table whose column equals userId, one delete per table,
			// with no prior query.
			Criteria delCriteria = new Criteria(Column.getColumn(tableName, columnName), userId, QueryConstants.EQUAL);
			ResourcesUtil.getInstance().getPersistenceLite().delete(delCriteria);
		}
	}
}
