/*
 * Turns stored change records for projects, milestones, project tasks and general tasks into
 * ready-to-render HTML activity entries. Each public entry point builds a query on ProjectHistory
 * or TaskDetailsHistory for one entity and hands it to getEntityHistoryMap. That method fetches a
 * page of up to 26 history rows, loads all their Diff rows in one IN query, and resolves the
 * titles of referenced projects, milestones and tasks and the names of the operation owners. The
 * operation string stored on each row, such as UPDATE_milestonetask, is the one input that selects
 * the entity type, the number of parent titles, the resource bundle key, and which values become
 * links. Results come back as a HashMap of operation time to an entry list, plus a "historyorder"
 * list that keeps the query's newest-first order.
 */
package com.calvodex.servicedesk.project.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.tasks.TaskDetailsForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.form.WorkLogForm;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;
import com.calvodex.servicedesk.framework.util.SDFormUtil;
import com.calvodex.servicedesk.project.form.MileStoneForm;
import com.calvodex.servicedesk.project.form.ProjectForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ProjectHistoryUtils {

	private static Logger logger = Logger.getLogger(ProjectHistoryUtils.class.getName());
	/**
	 * Lazily created shared instance. The class keeps no per-request state in fields, so every
	 * caller can use this one object.
	 */
	private static ProjectHistoryUtils projectUtil = null;

	/**
	 * Synchronized so that two first callers racing through the null check cannot each create an
	 * instance.
	 */
	public static synchronized ProjectHistoryUtils getInstance() {
		if (projectUtil == null) {
			projectUtil = new ProjectHistoryUtils();
		}
		return projectUtil;
	}

	/**
	 * Reads the paging offset from the "range" request parameter, which defaults to 0 when absent;
	 * a non-numeric value makes Integer.parseInt throw. It loads the current user's scoped history
	 * and stores it as EntityHistoryMap, stores the view-more URL, and returns the view name
	 * "RecentUpdates".
	 */
	public String getRecentUpdtesMap(HttpServletRequest req) throws Exception {
		int range =0;
		if(req.getParameter("range")!=null){
			range = Integer.parseInt(req.getParameter("range"));
		}

		Long userid = ServiceDeskUtil.getInstance().getUserId();
		SelectQueryImpl sql = getRecentUpdatesSQL(userid);
		req.setAttribute("EntityHistoryMap", getEntityHistoryMap(sql, req, "recentupdates",range));
		
		req.setAttribute("viewMoreURL", "/ProjectAction.do?submitaction=RecentUpdates&SUBREQUEST=true");
				
		return "RecentUpdates";
	}

	/**
	 * Limits the query only by the user's project scope and not by any single entity, so the
	 * recent-updates view covers history across every project the user may see.
	 */
	private SelectQueryImpl getRecentUpdatesSQL(Long userid) throws Exception {
		SelectQueryImpl sql = getBaseProjectHistorySQL();
		sql.setCriteria(ProjectPermissionUtil.getInstance().getAllProjectScopeCriteria(userid,"ProjectHistory",true,true));
		return sql;
	}

	/**
	 * Shared base for every ProjectHistory query: all columns, sorted by OPERATIONTIME with
	 * ascending set to false, so the newest operation comes first. iterateHistoryRows relies on
	 * this order to build "historyorder".
	 */
	private SelectQueryImpl getBaseProjectHistorySQL() throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(new Table("ProjectHistory"));
		sql.addSelectColumn(Column.getColumn("ProjectHistory", "*"));
		sql.addSortColumn(new SortColumn(Column.getColumn("ProjectHistory", "OPERATIONTIME"), false));
		return sql;
	}

	/**
	 * Both include flags are fixed to true, so the criteria stays a plain PROJECTID match and the
	 * project view also lists milestone and task rows that carry that project id.
	 */
	private SelectQueryImpl getProjectHistorySQL(Long projectid) throws Exception {
		SelectQueryImpl sql = getBaseProjectHistorySQL();
		Criteria crit = new Criteria(Column.getColumn("ProjectHistory", "PROJECTID"), projectid,
				QueryConstants.EQUAL);
		Boolean includeMileStone = true;
		Boolean includeTasks = true;

		if (!includeMileStone) {
			crit = crit.and(new Criteria(Column.getColumn("ProjectHistory", "MILESTONEID"), null, QueryConstants.EQUAL));
		}
		if (!includeTasks) {
			crit = crit.and(new Criteria(Column.getColumn("ProjectHistory", "TASKID"), null, QueryConstants.EQUAL));
		}
		sql.setCriteria(crit);
		return sql;
	}

	/**
	 * Matches on MILESTONEID with includeTasks fixed to true, so task rows that carry the
	 * milestone id are included as well.
	 */
	private SelectQueryImpl getMileStoneHistorySQL(Long milestoneid) throws Exception {
		SelectQueryImpl sql = getBaseProjectHistorySQL();
		Criteria crit = new Criteria(Column.getColumn("ProjectHistory", "MILESTONEID"), milestoneid,
				QueryConstants.EQUAL);

		Boolean includeTasks = true;
		if (!includeTasks) {
			crit = crit.and(new Criteria(Column.getColumn("ProjectHistory", "TASKID"), null, QueryConstants.EQUAL));
		}
		sql.setCriteria(crit);
		return sql;
	}

	/**
	 * Matches ProjectHistory rows on TASKID alone; getEntityHistoryMap then reads these with the
	 * "projecttask" entity, whose title hierarchy starts at the task level.
	 */
	private SelectQueryImpl getProjectTaskHistorySQL(Long taskid) throws Exception {
		SelectQueryImpl sql = getBaseProjectHistorySQL();
		Criteria crit = new Criteria(Column.getColumn("ProjectHistory", "TASKID"), taskid, QueryConstants.EQUAL);
		sql.setCriteria(crit);
		return sql;
	}

	/**
	 * General tasks keep their history in TaskDetailsHistory instead of ProjectHistory. The same
	 * newest-first sort is applied here, and getEntityHistoryMap switches its base table when the
	 * entity is "generaltask".
	 */
	private SelectQueryImpl getTaskHistorySQL(Long taskid) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(new Table("TaskDetailsHistory"));
		sql.addSelectColumn(Column.getColumn("TaskDetailsHistory", "*"));
		sql.addSortColumn(new SortColumn(Column.getColumn("TaskDetailsHistory", "OPERATIONTIME"), false));
		Criteria crit = new Criteria(Column.getColumn("TaskDetailsHistory", "TASKID"), taskid, QueryConstants.EQUAL);
		sql.setCriteria(crit);
		return sql;
	}

	/**
	 * ANDs the user's project scope onto the PROJECTID criteria before running the query, so rows
	 * outside the user's scope are dropped from the project view.
	 */
	public HashMap getProjectHistoryMap(Long projectid, HttpServletRequest req, int range) throws Exception {
		Long userid = ServiceDeskUtil.getInstance().getUserId();
		SelectQueryImpl sql = getProjectHistorySQL(projectid);

		Criteria crit = sql.getCriteria().and(ProjectPermissionUtil.getInstance().getAllProjectScopeCriteria(userid,"ProjectHistory",true,true));
		sql.setCriteria(crit);
		return getEntityHistoryMap(sql, req, "project",range);
	}

	/**
	 * The argument is passed to getMileStoneHistorySQL and matched against MILESTONEID, so callers
	 * must supply a milestone id here.
	 */
	public HashMap getMileStoneHistoryMap(Long projectid, HttpServletRequest req, int range) throws Exception {
		SelectQueryImpl sql = getMileStoneHistorySQL(projectid);
		return getEntityHistoryMap(sql, req, "milestone",range);
	}

	/**
	 * Uses the "projecttask" entity, which getProjectHistoryTitle treats as "task". The walk up
	 * the hierarchy therefore stops before adding the task's own title.
	 */
	public HashMap getProjectTaskHistoryMap(Long taskid, HttpServletRequest req, int range) throws Exception {
		SelectQueryImpl sql = getProjectTaskHistorySQL(taskid);
		return getEntityHistoryMap(sql, req, "projecttask",range);
	}

	/**
	 * The "generaltask" entity makes getEntityHistoryMap read TaskDetailsHistory. It also makes
	 * getProjectHistoryTitle return no parent titles, so every entry resolves to a level-0 key.
	 */
	public HashMap getTaskHistoryMap(Long taskid, HttpServletRequest req, int range) throws Exception {
		SelectQueryImpl sql = getTaskHistorySQL(taskid);
		return getEntityHistoryMap(sql, req, "generaltask",range);
	}

	/*
	 * Get related rows in history diff table as a DataObject
	 */
	private DataObject getHistoryDiffDO(DataObject historyDO, String baseTableName) throws Exception {

		// Collects the HISTORYID of every fetched history row so that all their diff rows arrive
		// in one query instead of one query per row. The Diff table name is the base table name
		// plus "Diff", for example ProjectHistoryDiff.
		ArrayList historyids = new ArrayList();
		Iterator itr = historyDO.get(baseTableName, "HISTORYID");
		while (itr.hasNext()) {
			historyids.add(itr.next());
		}

		SelectQueryImpl historyDiffSQL = new SelectQueryImpl(new Table(baseTableName + "Diff"));
		historyDiffSQL.addSelectColumn(Column.getColumn(baseTableName + "Diff", "*"));

		historyDiffSQL.setCriteria(
				new Criteria(Column.getColumn(baseTableName + "Diff", "HISTORYID"), historyids.toArray(), QueryConstants.IN));
		return DataAccessUtil.getInstance().get(historyDiffSQL);
	}

	/**
	 * Sets the page window on the caller's query and runs it, so the query object passed in is
	 * changed. A missing base table in the result means there are no rows, and callers then get
	 * null instead of an empty map.
	 */
	public HashMap getEntityHistoryMap(SelectQueryImpl sql, HttpServletRequest req, String entity, int range) throws Exception {
		SDResourceBundle bnd = new SDResourceBundle(req);
		String baseTableName = "ProjectHistory";
		if ("generaltask".equals(entity)) {
			baseTableName = "TaskDetailsHistory";
		}
		
		// Range gets range+1 as its start and 26 as the row count. A range of 0 therefore starts
		// the window at 1, and each call returns at most 26 entries.
		sql.setRange(new Range(range+1,26));
		/*
		 * Getting all rows related to provided entity
		 */
		DataObject dob = DataAccessUtil.getInstance().get(sql);
		if (!dob.containsTable(baseTableName)) {
			return null;
		}

		return iterateHistoryRows(dob, entity, baseTableName, bnd);
	
	}
	/*
	 * Iterating rows of history(ProjectHistory/TaskDetailsHistory)
	 */
	private HashMap iterateHistoryRows(DataObject dob, String entity, String baseTableName, SDResourceBundle bnd) throws Exception {
		// Builds the result map. Each history row's entry list holds the localized heading at
		// index 0, the owner name at index 1, and one HTML line per visible changed attribute from
		// index 2 on. The map also holds the String key "historyorder", so readers must tell that
		// key apart from the Long time keys.
		HashMap historyMap = new HashMap();
		ArrayList order = new ArrayList();
		ArrayList events = null;
		String levelKey = "";
		// get assoc entity titles
		HashMap titleMap = getAssocEntityRef(dob, entity, baseTableName);
		// get operation owners names
		HashMap userID_NameMap = (HashMap) titleMap.get("UsersList");

		/*
		 * Getting all rows related to provided entity from history Diff table
		 */
		DataObject historyDiffDO = getHistoryDiffDO(dob, baseTableName);
		// Rows come back in the query's newest-first order. That order is recorded in "order"
		// because a HashMap keeps no order of its own.
		Iterator itr = dob.getRows(baseTableName);
		while (itr.hasNext()) {
			events = new ArrayList();
			Row row = (Row) itr.next();
			String operation = (String) row.get("OPERATION");

			String title = " ";
			Criteria crit = new Criteria(Column.getColumn(baseTableName + "Diff", "HISTORYID"), row.get("HISTORYID"),
					QueryConstants.EQUAL);

			// itr1 feeds the per-attribute loop in iterateHistoryDiffRows. itr2 is a second
			// iterator over the same diff rows that getEntityHistoryHrefLink drains to read the
			// new record's ids, so draining it leaves the outer loop untouched.
			Iterator itr1 = historyDiffDO.getRows(baseTableName + "Diff", crit);
			Iterator itr2 = historyDiffDO.getRows(baseTableName + "Diff", crit);

			/*Iterating rows of history Diff table*/
			events.addAll(iterateHistoryDiffRows(itr1, itr2, row, bnd));

			/*Getting parent elements of entity, presenting title with 
			 * entity&parent link*/
			ArrayList parentTitleHierarchy = getProjectHistoryTitle(row, entity, titleMap);

			/*Getting resource bundle key(string) of corresponding history
			 *  operation*/
			levelKey =  getHistoryLevelKey(entity, operation, parentTitleHierarchy);

			/*Getting i18n of resource bundle key(string) by passing all parent
			 * hierarchy of entity as argument, substituting in dynamic value 
			 * placeholders of string*/
			title = bnd.getString(levelKey, parentTitleHierarchy.toArray());

			/*Adding title as 0th index element of events*/
			events.add(0, title);

			/*Adding operation owner name as 1st index element of events*/
			events.add(1, userID_NameMap.get(row.get("OPERATIONOWNERID")));

			// OPERATIONTIME is read through toString, so the stored value only needs to print as a
			// whole number.
			Long operationTime = new Long(row.get("OPERATIONTIME").toString());

			/*Resolving conflicts of 2 operation happened in same millisecond*/
			if (order.contains(operationTime)) {
				// Bumps a clashing time by 1 ms until it is free. Rows read as 1001, 1000, 1000
				// get the keys 1001, 1000 and 1002. Because "order" keeps arrival order, the
				// display sequence stays correct even though 1002 is numerically out of place.
				while (order.contains(operationTime)) {
					operationTime = operationTime + 1;
				}
			}

			historyMap.put(operationTime, events);
			order.add(operationTime);
		}
		
		// Stored last so that the loop above never reads this key as a time.
		historyMap.put("historyorder", order);
		return historyMap;
	}

	/*
	 * Iterating rows of history Diff table Generating attribute
	 * level i18n Diff values along with href links
	 */
	private ArrayList iterateHistoryDiffRows(Iterator itr1, Iterator itr2, Row historyRow, SDResourceBundle bnd)
			throws Exception {
		// Makes one HTML line per diff row. Each line has the attribute label in an update span,
		// an optional "changed from <b>old</b> to" part when a previous value exists, and the new
		// value, which is wrapped in a link for link columns. A missing current value shows as
		// "-". A PREV_VALUE of "-" is treated as having no previous value.
		ArrayList events = new ArrayList();
		String operation = (String) historyRow.get("OPERATION");
		while (itr1.hasNext()) {
			Row row1 = (Row) itr1.next();
			
			// Filtered rows produce no line, so the entry just has fewer lines after index 1.
			if (!isAttributeViewable(operation, row1)) {
				continue;
			}
			/*
			 * Getting attribute i18n
			 */
			String history = "<span class=\'update\'>" + getHistoryAttributeI18N(operation, row1.get("COLUMNNAME"), null, bnd);
			
			/*
			 * Getting i18n update text based on previous and current value existence
			 */
			if (row1.get("PREV_VALUE") != null && !("-".equals(row1.get("PREV_VALUE") + ""))) {
				// The previous value goes through the same date, time and boolean display
				// conversion as the current value, and is then escaped, because it is placed
				// inside a <b> element.
				history += "\t  " + bnd.getString("sdp.project.history.changedfrom") + "   </span>\t<b>"
						+ encodeForHtml(attributeSpecialHandlings(operation,row1.get("COLUMNNAME").toString(), row1.get("PREV_VALUE").toString(), bnd)) + "</b>\t<span class=\'update\'>   " + bnd.getString("sdp.project.history.to") + "  </span>";
			
			}else {
				history += "</span>\t";
			}

			/*Getting user friendly value e.g corresponding time etc,. if 
			 * attribute value belongs to datetime or boolean type*/
			String currentValue = row1.get("CURRENT_VALUE") != null ? row1.get("CURRENT_VALUE").toString() : "-";
			// Conversion runs before escaping, so the conversion sees the raw stored value. For
			// example, the string "true" can still match the Isactive check before any characters
			// are changed.
			currentValue = encodeForHtml(attributeSpecialHandlings(operation,row1.get("COLUMNNAME").toString(), currentValue, bnd));
			
			/*Checking entity attribute value is a hyperlink(entity related)*/
			if (isLinkColumn(operation, (row1.get("COLUMNNAME").toString()))) {
				// The link is built from the second iterator's values for the whole diff, not from
				// this row alone. The escaped current value becomes the link text.
				history += getEntityHistoryHrefLink(historyRow, itr2, operation) + currentValue + "</a>";
				events.add(history);
			}
			else {
				history += currentValue;
				events.add(history);
			}

		}
		return events;
	}

	/**
	 * Escapes the five HTML-significant characters, because history values are placed inside HTML
	 * markup and single-quoted href attributes. For example, Tom's <b> becomes Tom&#39;s
	 * &lt;b&gt;. A null value becomes the text "null" through String.valueOf.
	 */
	private String encodeForHtml(Object value) {
		// StringBuilder starts at the input length; it grows on its own as entities longer than
		// one character are appended.
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Only worklog Total_charge and Tech_charge are filtered. They are shown only when CommonUtil
	 * allows the current user to view cost per hour, and every other attribute is always shown.
	 */
	private Boolean isAttributeViewable(String operation,Row historyDiffRow) throws Exception {
		String entity = getEntityFromOperation(operation);
		String attribute = historyDiffRow.get("COLUMNNAME").toString();
		
		if("worklog".equals(entity) && 
				("Total_charge".equals(attribute) || "Tech_charge".equals(attribute))){
			return CommonUtil.getInstance().isAllowedToViewCostPerHour();
		}
		
		return true;
	}
	
	/**
	 * Date and time conversion runs first, and its output becomes the input of the boolean
	 * conversion. Currently both never apply to the same attribute, so the order only matters if
	 * the attribute lists change.
	 */
	private String attributeSpecialHandlings(String operation,String attribute,String value,SDResourceBundle bnd) throws Exception {
		String returnTo = getDateTimeAttribuesDisplayValue(operation, attribute, value);
		/*Getting user friendly value of boolean attribute*/
		returnTo = getBooleanAttributeDisplayValue(operation, attribute, returnTo, bnd);
		
		return returnTo;
	}
	
	/**
	 * Applies to any operation that contains "projectMember" and to the Isactive column only.
	 * "true" maps to the active label, and any other value, including "-", maps to the isdeleted
	 * label.
	 */
	private String getBooleanAttributeDisplayValue(String operation,String attribute,String value,SDResourceBundle bnd) throws Exception{
		if(operation.contains("projectMember") && attribute.equals("Isactive")){
			return (value.equals("true")?bnd.getString("sdp.contract.listViewI.active"):bnd.getString("sdp.project.projectstatusattribute.isdeleted"));
		}
		
		return value;
	}

	/**
	 * Picks a form class by entity and asks it, through SDFormUtil's getMethodReturnValue, for its
	 * date and date-time attribute names, passing an empty list as the extra argument. A matching
	 * value is parsed as a Long, so it must be numeric, and is formatted for display. The "-"
	 * placeholder and entities with no form are returned unchanged.
	 */
	private String getDateTimeAttribuesDisplayValue(String operation,String attribute,String value) throws Exception{
		String entity = getEntityFromOperation(operation);
		SDPBaseForm formObj=null;
		if("project".equals(entity)){
			formObj = new ProjectForm();
		}
		else if("milestone".equals(entity)){
			formObj = new MileStoneForm();
		}
		else if("task".equals(entity)){
			formObj = new TaskDetailsForm();
		}
		else if("worklog".equals(entity)){
			formObj = new WorkLogForm();
		}
		
		if(formObj!=null && !"-".equals(value)){
			List<String> dateAttributes = (List)SDFormUtil.getInstance().getMethodReturnValue("getDateAttributes", formObj, new ArrayList<String>());
			List<String> timeAttributes = (List)SDFormUtil.getInstance().getMethodReturnValue("getDateTimeAttributes", formObj, new ArrayList<String>());
			
			
			// Date attributes are checked before date-time attributes, so an attribute listed in
			// both is shown as a date only.
			if(dateAttributes.contains(attribute)){
				return CommonUtil.getInstance().getDispDateFromLong(new Long(value));
			}
			
			else if(timeAttributes.contains(attribute)){
				return CommonUtil.getInstance().getDispTimeFromLong(new Long(value));
			}
		}

		return value;
	}
	/**
	 * The order of the checks decides the result. "worklog" is tested first, so
	 * ADD_projecttaskworklog counts as a worklog and not a task, and task comes before milestone,
	 * so UPDATE_milestonetask counts as a task. An operation that matches none of the words, such
	 * as DELETE_Parent, gives an empty string.
	 */
	private String getEntityFromOperation(String operation) throws Exception{
		
		if(operation.contains("worklog")){
			return "worklog";
		}
		else if(operation.contains("task") || operation.contains("Task")){
			return "task";
		}
		else if(operation.contains("milestone") || operation.contains("MileStone")){
			return "milestone";
		}
		else if(operation.contains("project") || operation.contains("Project")
				|| operation.contains("changeAssociation") || operation.contains("requestAssociation")){
			return "project";
		}
		
		return "";
	}
	/*
	 * Checking entity attribute value is a hyperlink(entity related)
	 */
	private Boolean isLinkColumn(String operation, String colName) throws Exception {
		// A link is needed for Title or DependencyTitle when the operation contains "Dependency",
		// or when it contains "ADD" together with a lowercase project, milestone or task word.
		// ADD_changeAssociation does not contain those words, so it falls through to the
		// AssocChangeTitle check.
		if (operation.contains("Dependency") || ((operation.indexOf("ADD") >= 0)
				&& (operation.contains("project") || operation.contains("milestone") || operation.contains("task")))) {

			Boolean queryNewRecordlink = true;
			if (queryNewRecordlink && ("Title".equals(colName) || "DependencyTitle".equals(colName))) {
				return true;
			}
		}

		else if (operation.equals("ADD_changeAssociation") && "AssocChangeTitle".equals(colName)) {
			return true;
		}
		return false;
	}

	/*
	 * Getting i18n of attribute based on entity
	 */
	public String getHistoryAttributeI18N(String operation, Object attribute, Object[] dynamicValues, SDResourceBundle bnd)
			throws Exception {
		// Chooses the attribute-to-key table by entity. Project and unmatched operations both use
		// the project table. When no table entry exists, the raw column name itself is used as the
		// bundle key. dynamicValues, when given, fills the key's placeholders.
		String key = null;
		
		String entity = getEntityFromOperation(operation);
		if("task".equals(entity)) {
			key = getTaskAttributeToKey(attribute);
		}
		else if("milestone".equals(entity)) {
			key = getMileStoneAttributeToKey(attribute);
		}
		else if("worklog".equals(entity)) {
			key = getWorklogAttributeToKey(attribute);
		}else {
			key = getProjectAttributeToKey(attribute);
		}
			
		if (key == null) {
			key = (String) attribute;
		}

		if (dynamicValues != null) {
			key = bnd.getString(key, dynamicValues);
		} else {
			key = bnd.getString(key);
		}
		return key;
	}
	
	/**
	 * Returns one flat map. Keys of the form entity_id hold a display value, for example
	 * "task_301" holds the title of task 301, and the key "UsersList" holds the owner id to name
	 * map. tableMap gives, for each key prefix, the table, the id column used for matching, and
	 * the value column.
	 */
	private HashMap getAssocEntityRef(DataObject dob, String entity, String baseTableName) throws Exception {
		/*
		 * This is map is to get table name, related column to get association
		 * between tables and values
		 */
		HashMap tableMap = new HashMap();
		// project details table , relating column, required column
		tableMap.put("project", new String[] { "ProjectDetails", "PROJECTID", "TITLE"});
		tableMap.put("projectComment", new String[] { "ProjectComments", "PROJECTID", "COMMENT"});
		tableMap.put("milestoneComment", new String[] { "MileStoneComments", "MILESTONEID", "COMMENT"});
		tableMap.put("ProjectAttachment", new String[] { "ProjectAttachments", "PROJECTID", "TITLE"});
		tableMap.put("MileStoneAttachment", new String[] { "MileStoneAttachments", "MILESTONEID", "TITLE"});
		tableMap.put("TaskAttachment", new String[] { "TaskAttachments", "TASKID", "TITLE"});
		tableMap.put("projectMember", new String[] { "ProjectMembers", "PROJECTID", "USERID"});
		tableMap.put("milestonetaskComment", new String[] { "TaskComments", "TASKID", "COMMENT"});
		tableMap.put("projecttaskComment", new String[] { "TaskComments", "TASKID", "COMMENT"});
		tableMap.put("milestone", new String[] { "MileStoneDetails", "MILESTONEID", "TITLE"});
		tableMap.put("task", new String[] { "TaskDetails", "TASKID", "TITLE"});
		tableMap.put("taskworklog", new String[] { "ChargesTable", "TIMESPENT", "CREATEDBY"});

		HashMap map = new HashMap();
		ArrayList projList = new ArrayList();
		ArrayList mileList = new ArrayList();
		ArrayList taskList = new ArrayList();
		ArrayList usersList = new ArrayList();

		/*
		 * Iterating over all history rows and collecting all assoc column
		 * values and table
		 */
		Iterator itr = dob.getRows(baseTableName);
		while (itr.hasNext()) {
			Row row = (Row) itr.next();

			// Owner ids are collected for both history tables, so owner names resolve for general
			// tasks too.
			if (!usersList.contains(row.get("OPERATIONOWNERID"))) {
				usersList.add(row.get("OPERATIONOWNERID"));
			}

			// Only ProjectHistory rows carry PROJECTID, MILESTONEID and TASKID, so for
			// TaskDetailsHistory the id lists stay empty.
			if (!"ProjectHistory".equals(baseTableName)) {
				continue;
			}
			if (row.get("PROJECTID") != null && !projList.contains(row.get("PROJECTID"))) {
				projList.add(row.get("PROJECTID"));
			}

			if (row.get("MILESTONEID") != null && !mileList.contains(row.get("MILESTONEID"))) {
				mileList.add(row.get("MILESTONEID"));
			}

			if (row.get("TASKID") != null && !taskList.contains(row.get("TASKID"))) {
				taskList.add(row.get("TASKID"));
			}
		}

		// Each id list is reused for several tables. For example, projList drives the project
		// titles, project comments, attachments, members and project task comments, and each table
		// fills its own key prefix.
		loadEntityIDTitleMap("task", (String[]) tableMap.get("task"), taskList, map);
		loadEntityIDTitleMap("milestone", (String[]) tableMap.get("milestone"), mileList, map);
		loadEntityIDTitleMap("project", (String[]) tableMap.get("project"), projList, map);
		loadEntityIDTitleMap("projectComment", (String[]) tableMap.get("projectComment"), projList, map);
		loadEntityIDTitleMap("milestoneComment", (String[]) tableMap.get("milestoneComment"), mileList, map);
		loadEntityIDTitleMap("ProjectAttachment", (String[]) tableMap.get("ProjectAttachment"), projList, map);
		loadEntityIDTitleMap("MileStoneAttachment", (String[]) tableMap.get("MileStoneAttachment"), mileList, map);
		loadEntityIDTitleMap("TaskAttachment", (String[]) tableMap.get("TaskAttachment"), mileList, map);
		loadEntityIDTitleMap("projectMember", (String[]) tableMap.get("projectMember"), projList, map);
		loadEntityIDTitleMap("milestonetaskComment", (String[]) tableMap.get("milestonetaskComment"), mileList, map);
		loadEntityIDTitleMap("projecttaskComment", (String[]) tableMap.get("projecttaskComment"), projList, map);
		loadEntityIDTitleMap("taskworklog", (String[]) tableMap.get("taskworklog"), taskList, map);
		map.put("UsersList", CommonUtil.getInstance().getUsertMap(usersList));
		return map;
	}

	/*
	 * Getting values of second element in table and generating association map
	 * with input I.E table
	 */
	private Boolean loadEntityIDTitleMap(String entity, String[] tableDetails, ArrayList entityList, HashMap map)
			throws Exception {
		// Runs one IN query on the id column and stores the value column under entity_id. When
		// several rows share an id, as with comments, the row read last overwrites the earlier
		// ones. It returns false only for a null list, which the callers shown here never pass.
		if (entityList == null) {
			return false;
		}
		SelectQueryImpl sql = new SelectQueryImpl(new Table(tableDetails[0]));
		sql.addSelectColumn(Column.getColumn(tableDetails[0], tableDetails[1]));
		sql.addSelectColumn(Column.getColumn(tableDetails[0], tableDetails[2]));
		sql.setCriteria(new Criteria(Column.getColumn(tableDetails[0], tableDetails[1]), entityList.toArray(), QueryConstants.IN));
		DataObject dob = DataAccessUtil.getInstance().get(sql);
		Iterator itr = dob.getRows(tableDetails[0]);
		while (itr.hasNext()) {
			Row row = (Row) itr.next();
			map.put(entity + "_" + row.get(tableDetails[1]), row.get(tableDetails[2]));
		}
		return true;
	}

	/*
	 * Getting project history title for diff of operation based on entity
	 * association
	 */
	private ArrayList getProjectHistoryTitle(Row historyRow, String historyEntity, HashMap titleMap)
			throws Exception {
		// Builds the placeholder arguments for the heading. The list size is the "level" that
		// getHistoryLevelKey uses to pick a key variant, so the walk below and the key arrays must
		// stay in step.
		String operation = (String) historyRow.get("OPERATION");
		ArrayList title = new ArrayList();
		/*
		 * Project tasks use the task hierarchy; general tasks have no parent
		 * titles
		 */
		if ("projecttask".equals(historyEntity)) {
			// A project task view is treated as the task level, so the walk stops before repeating
			// the task's own title. General tasks get an empty list and therefore level 0.
			historyEntity = "task";
		} else if ("generaltask".equals(historyEntity)) {
			return title;
		}

		String entity = "project";

		// Picks the operation's starting entity. UPDATE_milestonetask and ADD_TaskAttachment start
		// at task, ADD_milestoneComment starts at milestone, and everything else, including
		// projectMember and association operations, starts at project.
		if ((operation.indexOf("taskComment") >= 0) || (operation.indexOf("projecttask") >= 0)
				|| (operation.indexOf("milestonetask") >= 0)
				|| (operation.indexOf("TaskAttachment") >= 0) || (operation.indexOf("TaskDependency") > 0)) {
			entity = "task";
		} else if (operation.indexOf("milestone") >= 0 || operation.indexOf("milestoneComment") >= 0
				|| operation.indexOf("MileStoneAttachment") >= 0) {
			entity = "milestone";
		}

		// Each entry is the parent entity to climb to next and the history column holding this
		// level's id. "recentupdates" has no entry, so the walk ends there.
		HashMap map = new HashMap();
		map.put("project", new String[] { "recentupdates", "PROJECTID"});
		map.put("milestone", new String[] { "project", "MILESTONEID"});
		map.put("task", new String[] { "milestone", "TASKID"});
		map.put("projectComment", new String[] { "project", "PROJECTID"});
		map.put("milestoneComment", new String[] { "milestone", "MILESTONEID"});
		map.put("ProjectAttachment", new String[] { "project", "PROJECTID"});
		map.put("MileStoneAttachment", new String[] { "milestone", "MILESTONEID"});
		map.put("projectMember", new String[] { "project", "PROJECTID"});
		map.put("changeAssociation", new String[] { "project", "PROJECTID"});
		map.put("requestAssociation", new String[] { "project", "PROJECTID"});
		map.put("milestonetaskComment", new String[] { "task", "TASKID"});
		map.put("projecttaskComment", new String[] { "task", "TASKID"});
		map.put("taskworklog", new String[] { "task", "TASKID"});

		// Walks up from the operation's entity through its parents, adding one linked title per
		// level. It stops on reaching the entity whose view is showing, so that entity is not
		// repeated, or an entity with no parent entry. For UPDATE_milestonetask on a project view
		// it adds the task title, then the milestone title, then stops at project, giving 2
		// titles. On the recentupdates view the project title is added too, and "recentupdates"
		// has no entry, giving 3.
		// An added project or milestone is shown through its linked Title diff line, so its own
		// title is not counted as a level.
		if (operation.equals("ADD_" + entity) && !historyEntity.equals(entity)) {
			// For ADD_milestone on a project view, the start moves to project, which equals the
			// viewed entity, so there are 0 titles and the key is milestoneadded0. On
			// recentupdates the project title is added, giving milestoneadded1.
			entity = ((String[]) map.get(entity))[0];
		}
		while (map.get(entity) != null && !historyEntity.equals(entity)) {

			String[] tab = (String[]) map.get(entity);

			// Skips a level whose id is null on this row while still climbing. For
			// UPDATE_projecttask on recentupdates with no MILESTONEID, the task and project titles
			// are added, giving 2 and the key taskupdated2.
			if (tab[1].equals("") || historyRow.get(tab[1]) == null) {
				entity = tab[0];
				continue;
			}
			title.add(getHistoryTitleHrefLink(entity, historyRow, operation) + encodeForHtml(titleMap.get(entity + "_" + historyRow.get(tab[1]))) + "</a>");
			entity = tab[0];
		}
		return title;
	}
	
	 /* Getting entity link based on its operation, associated entity
	 * diff row
	 */ 
	private String getHistoryTitleHrefLink(String entity, Row historyRow, String operation) throws Exception {
		// Opens an anchor with a single-quoted href. Milestone links also carry the row's
		// PROJECTID as a projectid parameter. Any other entity gets an empty href, and the caller
		// adds the text and the closing tag.
		String returnTo ="<a href=\'";
		if ("project".equals(entity)) {
			returnTo += getLinkURL(entity, historyRow.get("PROJECTID") + "");
		} else if ("milestone".equals(entity)) {
			returnTo += getLinkURL(entity, historyRow.get("MILESTONEID") + "") + "&projectid=" + historyRow.get("PROJECTID");
		} else if ("task".equals(entity)) {
			returnTo += getLinkURL(entity, historyRow.get("TASKID") + "");
		}
		returnTo +="\' >";
		return returnTo;
	}
	/*
	 * Getting link of current iterating entity row, and preparing its href link
	 */
	private String getEntityHistoryHrefLink(Row historyRow,  Iterator iter, String operation) throws Exception {
		// Operations for request, problem and change tasks get no opening anchor at all.
		if ((operation.indexOf("problemtask") >= 0 || operation.indexOf("requesttask") >= 0 || operation.indexOf("changetask") >= 0)) {
			// no task link for request, problem and change tasks
			return "";
		}

		Hashtable<String, String> map = new Hashtable<String, String>();
		String returnTo = "<a href=\'";
		// Uses the new values of all diff rows in this history record as a column-to-value table.
		// A column that is absent comes out as the text "null" in the URL.
		while (iter.hasNext()) {
			Row row = (Row) iter.next();
			map.put(row.get("COLUMNNAME") + "", row.get("CURRENT_VALUE") + "");
		}

		// ADD_milestone is tested before the generic "task" test. Every other operation that
		// contains lowercase "task" links to a task through TaskID, so the later TaskDependency
		// branch is reached only by operations without that lowercase word.
		if ("ADD_milestone".equals(operation)) {
			returnTo += getLinkURL("milestone", map.get("Milestoneid") + "") + "&projectid="
					+ historyRow.get("PROJECTID");
		} else if (operation.indexOf("task") >= 0) {
			returnTo += getLinkURL("task", map.get("TaskID") + "");
		} else if ("ADD_changeAssociation".equals(operation)) {
			returnTo += getLinkURL("projectToChange", map.get("Changeid") + "");
		} else if (operation.contains("TaskDependency")) {
			// The whole operation string is passed as the entity, and getLinkURL matches it by
			// substring to produce a javascript: link.
			returnTo += getLinkURL(operation, map.get("DependencyId") + "");
		}
		returnTo +="\' >";
		return returnTo;
	}

	/*
	 * Getting required link based on entity type
	 */
	private String getLinkURL(String entity, String entityid) throws Exception {
		// Returns relative URLs. A TaskDependency entity becomes a call to handleTaskHistoryLink
		// with the id as its argument, and any unknown entity gives an empty string, which leaves
		// the href empty.
		if ("project".equals(entity)) {
			return "/ProjectAction.do?submitaction=ViewProject&projectid=" + entityid;
		} else if ("milestone".equals(entity)){
			return "/MileStoneAction.do?submitaction=ViewMileStone&milestoneid="+entityid;
		}
		else if ("task".equals(entity)){
			return "/TaskDefAction.do?submitaction=viewTask&from=project"+"&TASKID="+entityid;
		}
		else if("projectToChange".equals(entity)){
			return "/ChangeDetails.do?CHANGEID="+entityid;
		}else if(entity.contains("TaskDependency")){
			return "javascript:handleTaskHistoryLink("+entityid+")";
		}
		return "";
	}

	/*
	 * Getting i18n resource bundle key for task attributes
	 */
	private String getTaskAttributeToKey(Object attribute) throws Exception {
		// Maps task diff column names, which are case-sensitive, to bundle keys. Title and
		// DependencyTitle share one label, as do TaskID and DependencyId. A miss returns null, and
		// getHistoryAttributeI18N then falls back to the column name.
		String attribute1=attribute+"";
		HashMap map ;
		map = new HashMap();
		map.put("Projectid", "sdp.project.milestoneattribute.projectid");
		map.put("PerOfCompletion", "sdp.project.taskattribute.perofcompletion");
		map.put("Duration", "sdp.project.taskattribute.duration");
		map.put("ActualEndTime", "sdp.project.taskattribute.actualendtime");
		map.put("SchedEndTime", "sdp.project.taskattribute.scheduledendtime");
		map.put("AdditionalCost", "sdp.project.taskattribute.addtional_cost");
		map.put("SchedStartTime", "sdp.project.taskattribute.scheduledstarttime");
		map.put("Title", "sdp.project.taskattribute.title");
		map.put("ActualStartTime", "sdp.project.taskattribute.actualstarttime");
		map.put("StatusID", "sdp.project.taskattribute.statusid");
		map.put("Priority", "sdp.project.taskattribute.priorityid");
		map.put("OwnerID", "sdp.project.taskattribute.ownerid");
		map.put("TaskType", "sdp.project.taskattribute.tasktypeid");
		map.put("TaskIndex", "sdp.project.taskattribute.taskindex");
		map.put("Description", "sdp.tasks.Description");
		map.put("Module", "sdp.project.taskattribute.module");
		map.put("Assocentity", "sdp.project.taskattribute.assocentity");
		map.put("Comments", "sdp.project.taskattribute.comments");
		map.put("TaskID","sdp.task.taskid");
		map.put("GroupID","sdp.common.queue");
		map.put("IsOverDue", "sdp.reportcols.mod1.overduestatus");
		map.put("EstimatedEffort", "sdp.project.taskattribute.estimatedeffort");
		map.put("MarkedTechnicianID","sdp.project.taskattribute.markedtechnician");
		map.put("MarkedGroupID","sdp.project.taskattribute.markedgroup");
		map.put("FileName", "sdp.project.historyattribute.attachmentname");
		map.put("CommentNotifiedDetails", "sdp.task.comment.notify.history.notifiedto");
		map.put("DependencyTitle", "sdp.project.taskattribute.title");
		map.put("DependencyId", "sdp.task.taskid");
		
		

		// Rewrites only the local parameter to a projecttask form. Task comment checks come before
		// the generic task check because "taskComment" also contains "task".
		if (attribute1.contains("taskComment")) {
			if (attribute1.contains("ADD")) {
				attribute = "ADD_projecttaskComment";
			} else if (attribute1.contains("UPDATE")) {
				attribute = "UPDATE_projecttaskComment";
			}
			else if (attribute1.contains("DELETE")) {
				attribute = "DELETE_projecttaskComment";
			}
		}

		else if (attribute1.contains("task")) {
			if (attribute1.contains("ADD")) {
				attribute = "ADD_projecttask";
			} else if (attribute1.contains("UPDATE")) {
				attribute = "UPDATE_projecttask";
			}
			else if (attribute1.contains("DELETE")) {
				attribute = "DELETE_projecttask";
			}
		}

		return (String) map.get(attribute);

	}

	/*
	 * Getting key of string for various parity of properties
	 */
	private String getHistoryLevelKey(String levelEntity, String operation, ArrayList resourceKeyArguments)
			throws Exception {

		// level is the number of parent titles from getProjectHistoryTitle, and it indexes the
		// chosen key array. The operation must be a key of that method's map and level must be
		// below the array length, or the lookup throws. An entity that matches no branch gives an
		// empty key.
		String operationEntity = getEntityFromOperation(operation);
		int level = resourceKeyArguments.size();

		if ("worklog".equals(operationEntity)) {
			return getWorkLogLevelKey(level, operation);
		} else if ("task".equals(operationEntity)) {
			return getTaskLevelKey(level, operation);
		} else if ("milestone".equals(operationEntity)) {
			return getMileStoneLevelKey(level, operation);
		} else if ("project".equals(operationEntity)) {
			return getProjectLevelKey(level, operation);
		}

		return "";
	}

	/*
	 * Getting workLog level prop string based on level value
	 */
	private String getWorkLogLevelKey(int level, String operation) throws Exception {
		// Worklog key arrays grow with the depth of the owning task. Project task worklogs have up
		// to 3 levels, while milestone task worklogs have 4 and use milestone-specific wording at
		// index 2.
		HashMap map = new HashMap();
		map.put("ADD_taskworklog", new String[] { "sdp.project.history.taskworklogadded0"});
		map.put("UPDATE_taskworklog", new String[] { "sdp.project.history.taskworklogupdated0"});
		map.put("DELETE_taskworklog", new String[] { "sdp.project.history.taskworklogdelete0"});
		map.put("ADD_projecttaskworklog",
				new String[] { "sdp.project.history.taskworklogadded0", "sdp.project.history.taskworklogadded1",
						"sdp.project.history.taskworklogadded2"});
		map.put("DELETE_projecttaskworklog",
				new String[] { "sdp.project.history.taskworklogdelete0", "sdp.project.history.taskworklogdelete1",
						"sdp.project.history.taskworklogdelete2"});
		map.put("UPDATE_projecttaskworklog",
				new String[] { "sdp.project.history.taskworklogupdated0", "sdp.project.history.taskworklogupdated1",
						"sdp.project.history.taskworklogupdated2"});

		map.put("ADD_milestonetaskworklog",
				new String[] { "sdp.project.history.taskworklogadded0", "sdp.project.history.taskworklogadded1",
						"sdp.project.history.miletaskworklogadded2", "sdp.project.history.taskworklogadded3"});

		map.put("DELETE_milestonetaskworklog",
				new String[] { "sdp.project.history.taskworklogdelete0", "sdp.project.history.taskworklogdelete1",
						"sdp.project.history.miletaskworklogdelete2", "sdp.project.history.taskworklogdelete3"});

		map.put("UPDATE_milestonetaskworklog",
				new String[] { "sdp.project.history.taskworklogupdated0", "sdp.project.history.taskworklogupdated1",
						"sdp.project.history.miletaskworklogupdated2", "sdp.project.history.taskworklogupdated3"});

		// Worklogs on request, problem, change and general tasks have no parent hierarchy, so they
		// collapse to the plain taskworklog keys at level 0. For example, ADD_requesttaskworklog
		// gives taskworklogadded0.
		if (operation.contains("requesttask") || operation.contains("problemtask") || operation.contains("changetask")
				|| operation.contains("generaltask")) {
			if (operation.contains("ADD")) {
				operation = "ADD_taskworklog";
			} else if (operation.contains("UPDATE")) {
				operation = "UPDATE_taskworklog";
			} else if (operation.contains("DELETE")) {
				operation = "DELETE_taskworklog";
			}
			level = 0;
		}
		String[] levelKeysArray = (String[]) map.get(operation);
		return levelKeysArray[level];

	}

	/*
	 * Getting task level prop string based on level value
	 */
	private String getTaskLevelKey(int level, String operation) throws Exception {
		// Selects a task heading key by operation and level. Milestone task keys have one more
		// level than project task keys because a milestone sits between the task and the project.
		HashMap map = new HashMap();
		map.put("ADD_milestonetaskComment", new String[] { "sdp.project.history.miletaskcommentadded0", "sdp.project.history.miletaskcommentadded1",
				"sdp.project.history.miletaskcommentadded2", "sdp.project.history.miletaskcommentadded3"});
		map.put("UPDATE_milestonetaskComment", new String[] { "sdp.project.history.miletaskcommentupdated0", "sdp.project.history.miletaskcommentupdated1",
				"sdp.project.history.miletaskcommentupdated2", "sdp.project.history.miletaskcommentupdated3"});
		map.put("DELETE_milestonetaskComment", new String[] { "sdp.project.history.miletaskcommentdelete0", "sdp.project.history.miletaskcommentdelete1",
				"sdp.project.history.miletaskcommentdelete2", "sdp.project.history.miletaskcommentdelete3"});
		map.put("ADD_projecttask", new String[] { "sdp.project.history.taskadded0", "sdp.project.history.taskadded1"});
		map.put("UPDATE_projecttask", new String[] { "sdp.project.history.taskupdated0", "sdp.project.history.taskupdated1", "sdp.project.history.taskupdated2"});
		map.put("DELETE_projecttask", new String[] { "sdp.project.history.taskdelete0", "sdp.project.history.taskdelete1"});
		map.put("ADD_projecttaskComment",
				new String[] { "sdp.project.history.taskcommentadded0", "sdp.project.history.taskcommentadded1",
						"sdp.project.history.taskcommentadded2"});
		map.put("UPDATE_projecttaskComment",
				new String[] { "sdp.project.history.taskcommentupdated0", "sdp.project.history.taskcommentupdated1",
						"sdp.project.history.taskcommentupdated2"});
		map.put("DELETE_projecttaskComment",
				new String[] { "sdp.project.history.taskcommentdelete0", "sdp.project.history.taskcommentdelete1",
						"sdp.project.history.taskcommentdelete2"});
		map.put("ADD_milestonetask", new String[] { "sdp.project.history.miletaskadded0", "sdp.project.history.miletaskadded1", "sdp.project.history.miletaskadded2"});
		map.put("UPDATE_milestonetask",
				new String[] { "sdp.project.history.miletaskupdated0", "sdp.project.history.miletaskupdated1",
						"sdp.project.history.miletaskupdated2", "sdp.project.history.miletaskupdated3"});
		map.put("DELETE_milestonetask",
				new String[] { "sdp.project.history.miletaskdelete0", "sdp.project.history.miletaskdelete1", "sdp.project.history.miletaskdelete2"});
		map.put("ADD_TaskAttachment", new String[] { "sdp.task.history.taskattachmentadded0", "sdp.task.history.taskattachmentadded1",
				"sdp.task.history.taskattachmentadded2", "sdp.task.history.taskattachmentadded3"});
		map.put("DELETE_TaskAttachment", new String[] { "sdp.task.history.taskattachmentdeleted0", "sdp.task.history.taskattachmentdeleted1",
				"sdp.task.history.taskattachmentdeleted2", "sdp.task.history.taskattachmentdeleted3"});
		map.put("ADD_Parent", new String[] { "sdp.project.history.taskmadeparent0", "sdp.project.history.taskmadeparent1", "sdp.project.history.taskmadeparent2", "sdp.project.history.taskmadeparent3"});
		map.put("ADD_Child", new String[] { "sdp.project.history.taskmadechild0", "sdp.project.history.taskmadechild1", "sdp.project.history.taskmadechild2", "sdp.project.history.taskmadechild3"});
		map.put("DELETE_Parent", new String[] { "sdp.project.history.taskdeleteparent0", "sdp.project.history.taskdeleteparent1", "sdp.project.history.taskdeleteparent2", "sdp.project.history.taskdeleteparent3"});
		map.put("DELETE_Child", new String[] { "sdp.project.history.taskdeletechild0", "sdp.project.history.taskdeletechild1", "sdp.project.history.taskdeletechild2", "sdp.project.history.taskdeletechild3"});
		
		// Comment operations are tested before the plain non-project task test because
		// "requesttaskComment" also contains "requesttask". Both branches force level 0, since
		// these tasks have no project hierarchy.
		if (operation.contains("requesttaskComment") || operation.contains("problemtaskComment")
				|| operation.contains("changetaskComment") || operation.contains("generaltaskComment")) {
			if (operation.contains("ADD")) {
				operation = "ADD_projecttaskComment";
			} else if (operation.contains("UPDATE")) {
				operation = "UPDATE_projecttaskComment";
			} else if (operation.contains("DELETE")) {
				operation = "DELETE_projecttaskComment";
			}
			level = 0;
		} else if (operation.contains("requesttask") || operation.contains("problemtask") || operation.contains("changetask")
				|| operation.contains("generaltask")) {
			// Only UPDATE is rewritten here. Other operations keep their own name, so they must be
			// keys of the map themselves.
			if (operation.contains("UPDATE")) {
				operation = "UPDATE_projecttask";
			}

			level = 0;
		}
		else if (operation.contains("ADD_Parent")) {
			String[] levelArray = (String[]) map.get("ADD_Parent");
			return levelArray[level];
		}
		else if (operation.contains("ADD_Child")) {
			String[] levelArray = (String[]) map.get("ADD_Child");
			return levelArray[level];
		}
		else if (operation.contains("DELETE_Parent")) {
			String[] levelArray = (String[]) map.get("DELETE_Parent");
			return levelArray[level];
		}
		else if (operation.contains("DELETE_Child")) {
			String[] levelArray = (String[]) map.get("DELETE_Child");
			return levelArray[level];
		}

		String[] levelKeysArray = (String[]) map.get(operation);
		return levelKeysArray[level];

	}

	/*
	 * Getting milestone level prop string based on level value
	 */
	private String getMileStoneLevelKey(int level, String operation) throws Exception {
		// Exact operation names only. ADD_milestone and DELETE_milestone have 2 levels because the
		// milestone's own title is not counted for those operations.
		HashMap map = new HashMap();
		map.put("ADD_milestoneComment",
				new String[] { "sdp.project.history.milestonecommentadded0", "sdp.project.history.milestonecommentadded1",
						"sdp.project.history.milestonecommentadded2"});
		map.put("UPDATE_milestoneComment",
				new String[] { "sdp.project.history.milestonecommentupdated0",
						"sdp.project.history.milestonecommentupdated1", "sdp.project.history.milestonecommentupdated2"});
		map.put("DELETE_milestoneComment",
				new String[] { "sdp.project.history.milestonecommentdelete0", "sdp.project.history.milestonecommentdelete1", "sdp.project.history.milestonecommentdelete2"});
		map.put("ADD_milestone", new String[] { "sdp.project.history.milestoneadded0", "sdp.project.history.milestoneadded1"});
		map.put("UPDATE_milestone", new String[] { "sdp.project.history.milestoneupdated0", "sdp.project.history.milestoneupdated1", "sdp.project.history.milestoneupdated2"});
		map.put("DELETE_milestone", new String[] { "sdp.project.history.milestonedelete0", "sdp.project.history.milestonedelete1"});
		map.put("ADD_MileStoneAttachment", new String[] { "sdp.project.history.milestoneattachmentadded0", "sdp.project.history.milestoneattachmentadded1", "sdp.project.history.milestoneattachmentadded2"});
		map.put("DELETE_MileStoneAttachment",
				new String[] { "sdp.project.history.milestoneattachmentdeleted0", "sdp.project.history.milestoneattachmentdeleted1", "sdp.project.history.milestoneattachmentdeleted2"});
		String[] levelKeysArray = (String[]) map.get(operation);
		return levelKeysArray[level];

	}

	/*
	 * Getting project level prop string based on level value
	 */
	private String getProjectLevelKey(int level, String operation) throws Exception {
		// ADD_project and DELETE_project have only level 0. On recentupdates, ADD_project moves
		// the start to "recentupdates", which has no parent entry, so no titles are produced and
		// index 0 is used.
		HashMap map = new HashMap();
		map.put("ADD_projectComment", new String[] { "sdp.project.history.projectcommentadded0", "sdp.project.history.projectcommentadded1"});
		map.put("UPDATE_projectComment", new String[] { "sdp.project.history.projectcommentupdated0", "sdp.project.history.projectcommentupdated1"});
		map.put("DELETE_projectComment", new String[] { "sdp.project.history.projectcommentdelete0", "sdp.project.history.projectcommentdelete1"});
		map.put("ADD_project", new String[] { "sdp.project.history.projectadded0"});
		map.put("UPDATE_project", new String[] { "sdp.project.history.projectupdated0", "sdp.project.history.projectupdated1"});
		map.put("DELETE_project", new String[] { "sdp.project.history.projectdelete0"});
		map.put("ADD_ProjectAttachment", new String[] { "sdp.project.history.projectattachmentadded0", "sdp.project.history.projectattachmentadded1"});
		map.put("DELETE_ProjectAttachment", new String[] { "sdp.project.history.projectattachmentdeleted0", "sdp.project.history.projectattachmentdeleted1"});
		map.put("ADD_projectMember", new String[] { "sdp.project.history.projectmemberadded0", "sdp.project.history.projectmemberadded1"});
		map.put("UPDATE_projectMember", new String[] { "sdp.project.history.projectmemberupdated0", "sdp.project.history.projectmemberupdated1"});
		map.put("DELETE_projectMember", new String[] { "sdp.project.history.projectmemberdeleted0", "sdp.project.history.projectmemberdeleted1"});
		map.put("ADD_changeAssociation", new String[] { "sdp.project.history.changeassociated0", "sdp.project.history.changeassociated1"});
		map.put("DELETE_changeAssociation", new String[] { "sdp.project.history.changedissociated0", "sdp.project.history.changedissociated1"});
		map.put("ADD_requestAssociation", new String[] { "sdp.project.history.requestassociated0", "sdp.project.history.requestassociated1"});
		map.put("DELETE_requestAssociation", new String[] { "sdp.project.history.requestdisassociated0", "sdp.project.history.requestdisassociated1"});
		String[] levelKeysArray = (String[]) map.get(operation);
		return levelKeysArray[level];

	}
	
	/**
	 * Worklog column names map to bundle keys; Technicianid reuses the task owner label. A miss
	 * returns null and falls back to the column name in getHistoryAttributeI18N.
	 */
	private String getWorklogAttributeToKey(Object attribute) throws Exception {
		String attribute1=attribute+"";
		HashMap map ;
		map = new HashMap();
		map.put("Chargeid", "sdp.common.worklogattribute.chargeid");
		map.put("Createdtime", "sdp.common.worklogattribute.createdtime");
		map.put("Technicianid","sdp.project.taskattribute.ownerid");
		map.put("Timespent","sdp.project.projectworklogattribute.timespent");
		map.put("Tech_charge", "sdp.common.worklogattribute.tech_charge");
		map.put("Description","sdp.common.worklogattribute.description");
		map.put("Other_charge", "sdp.common.worklogattribute.other_charge");
		map.put("Total_charge", "sdp.common.worklogattribute.total_charge");
		map.put("Ts_endtime", "sdp.admin.operatinghours.workingtime.endtime");
		map.put("Ts_starttime", "sdp.admin.operatinghours.workingtime.starttime");
		
		return (String) map.get(attribute);
	}
	
	/*
	 * Getting i18n resource bundle key for milestone attributes
	 */
	private String getMileStoneAttributeToKey(Object attribute) throws Exception {
		// Milestone column names as stored in diff rows map to bundle keys. These names use
		// different capitalization from the task table, for example Statusid here and StatusID for
		// tasks, so the lookups are not interchangeable.
		HashMap map ;
		map = new HashMap();

		map.put("Milestoneid", "sdp.project.milestoneattribute.milestoneid");
		map.put("Estimatedhours", "sdp.project.milestoneattribute.estimatedhours");
		map.put("Actualtaskhours", "sdp.project.milestoneattribute.actualtaskhours");
		map.put("Duration", "sdp.project.milestoneattribute.duration");
		map.put("Milestoneindex", "sdp.project.milestoneattribute.milestoneindex");
		map.put("Ownerid", "sdp.project.milestoneattribute.ownerid");
		map.put("Priorityid", "sdp.project.milestoneattribute.priorityid");
		map.put("Projectedend", "sdp.project.projectattribute.projectedend");
		map.put("Statusid", "sdp.project.milestoneattribute.statusid");
		map.put("Actualstarttime","sdp.project.milestoneattribute.actualstarttime");
		map.put("Title", "sdp.project.milestoneattribute.title");
		map.put("Scheduledstarttime", "sdp.project.milestoneattribute.scheduledstarttime");
		map.put("Scheduledendtime","sdp.project.milestoneattribute.scheduledendtime");
		map.put("Actualendtime", "sdp.project.milestoneattribute.actualendtime");
		map.put("Per_of_completion","sdp.project.milestoneattribute.per_of_completion");
		map.put("Description", "sdp.project.milestoneattribute.description");
		map.put("Comments", "sdp.project.projectattribute.comment");
		map.put("FileName", "sdp.project.historyattribute.attachmentname");
		
		return (String) map.get(attribute);

	}

	/*
	 * Getting i18n resource bundle key for project attributes
	 */
	private String getProjectAttributeToKey(Object attribute) throws Exception {
		
		 // Also serves operations whose entity is unmatched, because getHistoryAttributeI18N uses
		 // it as the default. It includes member, site, and change and request association
		 // columns, and not only project fields.
		 HashMap map =new HashMap();


		map.put("Projectid", "sdp.project.milestoneattribute.projectid");
		map.put("TaskID", "sdp.task.taskid");
		map.put("Projectcode","sdp.project.projectattribute.projectcode");
		map.put("Title", "sdp.project.projectattribute.title");
		map.put("Description", "sdp.project.projectattribute.description");
		map.put("Ownerid", "sdp.project.projectattribute.ownerid");
		map.put("Scheduledstarttime", "sdp.project.projectattribute.scheduledstarttime");
		map.put("Scheduledendtime", "sdp.project.projectattribute.scheduledendtime");
		map.put("Actualstarttime", "sdp.project.projectattribute.actualstarttime");
		map.put("Actualendtime", "sdp.project.projectattribute.actualendtime");
		map.put("Projectedend", "sdp.project.projectattribute.projectedend");
		map.put("Statusid", "sdp.project.projectattribute.statusid");
		map.put("Priorityid", "sdp.project.projectattribute.priorityid");
		map.put("Projecttypeid","sdp.project.projectattribute.projecttypeid");
		map.put("Estimatedhours", "sdp.project.projectattribute.estimatedhours");
		map.put("Actualtaskhours", "sdp.project.projectattribute.actualtaskhours");
		map.put("Inc_emp_cost", "sdp.project.projectattribute.inc_emp_cost");
		map.put("Basecost_perhour", "sdp.project.projectattribute.basecost_perhour");
		map.put("Estimatedcost", "sdp.project.projectattribute.estimatedcost");
		map.put("Comments", "sdp.project.projectattribute.comment");
		map.put("FileName", "sdp.project.historyattribute.attachmentname");
		map.put("Userid", "sdp.purchase.printview.name");
		map.put("Roleid","sdp.admin.role");
		map.put("Isactive", "sdp.project.projectmembersattribute.userstatus");
		map.put("SiteID", "sdp.requests.common.site");
		map.put("Changeid", "sdp.change.changeId");
		map.put("AssocChangeTitle", "sdp.reports.tasks.changetitle");
		map.put("WORKORDERID","sdp.requests.common.requestid");
		map.put("AssocRequestTitle","sdp.leftpanel.quickcreate.requesttitle");
		
		return (String) map.get(attribute);

	}
}
