/*
 * Maps workflow module names to enum constants that carry per-module history and charge table
 * metadata. getModule turns a loosely spelled module name into a constant. That constant's history
 * field builds history and history-diff rows, and its charge field queries ChargesTable joined to
 * the module's link table and checks worklog permissions. Task has charge support but no history,
 * and Release has neither, so callers must null-check history and charge before using them.
 * getModuleNameForEntityName looks up an entity's license module and does not use the enum.
 */
package com.calvodex.sdpod.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.Entity;

import javax.servlet.http.HttpServletRequest;

public enum ModuleUtilForWf {
	/**
	 * Each constant passes its plural module name, and the constructor matches that name to pick
	 * the constant's history and charge pairing.
	 */
	Request("Requests"),
	Change("Changes"),
	Problem("Problems"),
	Task("Tasks"),
	Release("Releases");
    	
    public final History history;
    public final Charges charge;
    
    /**
     * Matches the plural name exactly. Any other value, which here is only "Releases", leaves both
     * fields null.
     */
    ModuleUtilForWf(String module) {
    	if("Requests".equals(module)) {
    		this.history = History.REQUEST;
    		this.charge = Charges.Request;
    	} else if("Problems".equals(module)) {
    		this.history = History.PROBLEM;
    		this.charge = Charges.Problem;
    	} else if("Changes".equals(module)) {
    		this.history = History.CHANGE;
    		this.charge = Charges.Change;
    	} else if("Tasks".equals(module)) {
    		this.history = null;
    		this.charge = Charges.Task;
    	} else {
    		this.history = null;
    		this.charge = null;
    	}
    }
    
    /**
     * Singular forms for Problem, Change and Request match in any case, while their plural forms
     * and Tasks match only in exact case. Releases or release match in any case. Any unmatched
     * value, including null, falls back to Problem, so "tasks" in lower case yields Problem, not
     * Task.
     */
    public static ModuleUtilForWf getModule(String module) {
		if("Problem".equalsIgnoreCase(module)) {
			return Problem;
		} else if("Change".equalsIgnoreCase(module)) {
			return Change;
		} else if("Request".equalsIgnoreCase(module)) {
			return Request;
		} else if("Problems".equals(module)) {
			return Problem;
		} else if("Requests".equals(module)) {
			return Request;
		} else if("Changes".equals(module)) {
			return Change;
		} else if("Tasks".equals(module)) {
	return Task;
		} else if("Releases".equalsIgnoreCase(module) || "release".equalsIgnoreCase(module)) {
			return Release;
		} else {
			return Problem;
		}
	}
    
	/**
	 * Returns null when no entity is registered under the name; otherwise returns the license
	 * module that entity checks.
	 */
	public static String getModuleNameForEntityName(String entityName) {
		Entity entity = Entity.getByName(entityName);
		if(entity != null) {
			return entity.getLicenseToCheck();
		}
		return null;
	}
    
    /**
     * Holds a module's history table, the id column in it and its diff table, which are used to
     * build rows that record operations.
     */
    public static enum History{
		REQUEST("WorkOrderHistory", "WORKORDERID", "WorkOrderHistoryDiff"),
		PROBLEM("ProblemHistory", "PROBLEMID", "ProblemHistoryDiff"),
		CHANGE("ChangeHistory", "CHANGEID", "ChangeHistoryDiff"),
		;
		final String historyTable;
		final String historyColumn;
		final String historyDiffTable;
		
		History(String historyTable, String hiscolumn, String diffTable) {
			this.historyColumn = hiscolumn;
			this.historyTable = historyTable;
			this.historyDiffTable = diffTable;
		}
		
		/**
		 * Builds an unsaved row keyed by the module record id. A non-positive operationTime, such
		 * as 0, is replaced by the current time in milliseconds.
		 */
		public Row createHistoryRow(Long id, Long userId, String operation, String desc, long operationTime) throws Exception{
			Row historyRow = new Row(historyTable);
			historyRow.set(historyColumn, id);
			historyRow.set("OPERATIONOWNERID", userId);
			historyRow.set("OPERATIONTIME", operationTime > 0 ? operationTime : System.currentTimeMillis());
			historyRow.set("OPERATION", operation);
			historyRow.set("DESCRIPTION", desc);
			return historyRow;
		}

		/**
		 * Builds an unsaved diff row that ties one column's previous and current values to a
		 * history row through HISTORYID.
		 */
		public Row createHistoryDiffRow(Object historyId, String columnName, String prevValue, String currentValue, boolean isEncrypted) {
			Row updatedRow = new Row(historyDiffTable);
			updatedRow.set("HISTORYID", historyId);
			updatedRow.set("COLUMNNAME", columnName);
			updatedRow.set("PREV_VALUE", prevValue);
			updatedRow.set("CURRENT_VALUE", currentValue);
			updatedRow.set("ISENCRYPTED", isEncrypted);
			return updatedRow;
		}
		
	}
	/**
	 * Pairs each module with the table that links its records to charges and with the module id
	 * column in that table.
	 */
	public static enum Charges{
		Request("WorkOrderToCharge", "WORKORDERID"),
		Problem("ProblemToCharge", "PROBLEMID"),
		Change("ChangeToCharge", "CHANGEID"),
		Task("TaskToCharge", "TASKID"),
		;
		final String extendedTable;
		final String columnName;
		
		Charges(String extendeTable, String columnName){
			this.extendedTable = extendeTable;
			this.columnName = columnName;
		}
		
		/**
		 * Fetches one charge by id, inner-joined to this module's link table. A charge linked only
		 * to another module's table therefore returns no rows.
		 */
		public DataObject fetchDOForChargeID(Long chargeId) throws Exception {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ChargesTable"));
			sq.addJoin (new Join("ChargesTable", extendedTable, new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, Join.INNER_JOIN));
			Criteria crit = new Criteria(Column.getColumn("ChargesTable", "CHARGEID"), chargeId, QueryConstants.EQUAL);
	        sq.setCriteria(crit);
	        sq.addSelectColumn(Column.getColumn("ChargesTable", "*"));
	        sq.addSelectColumn(Column.getColumn(extendedTable, "*"));
	        DataObject timeEntryDO = DataAccessUtil.getInstance().get(sq);
	        return timeEntryDO;
		}
		
		/**
		 * Fetches every charge linked to one module record by filtering on the link table's module
		 * id column instead of the charge id.
		 */
		public DataObject fetchDOForCharges(Long moduleId) throws Exception {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ChargesTable"));
			sq.addJoin (new Join("ChargesTable", extendedTable, new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, Join.INNER_JOIN));
			Criteria crit = new Criteria(Column.getColumn(extendedTable, columnName), moduleId, QueryConstants.EQUAL);
	        sq.setCriteria(crit);
	        sq.addSelectColumn(Column.getColumn("ChargesTable", "*"));
	        sq.addSelectColumn(Column.getColumn(extendedTable, "*"));
	        DataObject timeEntryDO = DataAccessUtil.getInstance().get(sq);
	        return timeEntryDO;
		}
		
		/**
		 * Request, Problem and Change each need the module's view permission plus either the add
		 * or the edit worklog permission. Task returns true without any permission check.
		 */
		public boolean isUserAuthorized(HttpServletRequest request) throws Exception{
			SDAuthorizationUtil sdAuthUtil = ServiceDeskUtil.getSDAuthorizationUtil();
			switch(this) {
				case Request : 
				return sdAuthUtil.isUserPermitted(request, "ViewRequests") &&
				(sdAuthUtil.isUserPermitted(request, "AddWorklog") || 
				sdAuthUtil.isUserPermitted(request, "EditWorklog"));
				case Problem: 
				return sdAuthUtil.isUserPermitted(request, "ViewProblems") &&
				(sdAuthUtil.isUserPermitted(request, "AddWorklog") || 
				sdAuthUtil.isUserPermitted(request, "EditWorklog"));
				case Change:
				return sdAuthUtil.isUserPermitted(request, "ViewChanges") &&
				(sdAuthUtil.isUserPermitted(request, "AddWorklog") || 
				sdAuthUtil.isUserPermitted(request, "EditWorklog"));
				case Task:
				return true;
				default: return false;
			}
		}
	}
}
