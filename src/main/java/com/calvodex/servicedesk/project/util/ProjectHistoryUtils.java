/*
 * Turns rows of the project history tables into readable activity listings for projects,
 * milestones, project tasks and standalone tasks. Each public entry point builds a query through
 * the SQL helpers and hands it to getEntityHistoryMap, which sets the page range, fetches the
 * history rows and loads all their Diff rows in one query. From there one of two paths runs:
 * iterateHistoryRows builds HTML lines for the JSP view, or iterateHistoryRowsForJson writes a
 * JSON array and updated list_info onto the request. The HTML path also loads titles and user
 * names for every referenced entity in bulk. It then uses the operation string (such as
 * "UPDATE_milestonetask") and the number of parent titles to pick a resource-bundle key for each
 * entry. The singleton and the shared MessageUtil are both created only inside getInstance, so
 * instance methods that append messages rely on getInstance having run first.
 */
package com.calvodex.servicedesk.project.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the history listings of projects, milestones and tasks, either as a map for the JSP views or as JSON
 * for the API.
 */
public class ProjectHistoryUtils {

	private static Logger logger = Logger.getLogger(ProjectHistoryUtils.class.getName());
	/**
	 * Both are assigned together, once, by getInstance; messageUtil stays null until then, and
	 * every method that appends a message or throws an authorization error reads it.
	 */
	private static ProjectHistoryUtils projectUtil = null;
	private static MessageUtil messageUtil = null;

	/**
	 * Synchronized so concurrent first calls cannot create two instances or overwrite messageUtil
	 * with a second MessageUtil.
	 */
	public static synchronized ProjectHistoryUtils getInstance() {
		if(projectUtil == null){
			projectUtil = new ProjectHistoryUtils();
			messageUtil = new MessageUtil();
		}
		return projectUtil;
	}

	/**
	 * Serves the "recent updates" view: reads an optional "range" offset, checks access, queries
	 * all history in the user's project scope and stores the resulting map under
	 * "EntityHistoryMap". The returned string is the view name.
	 */
	public String getRecentUpdtesMap(SDRequestWrapper req)throws Exception{
		// An absent "range" means the first page; a non-numeric value makes parseInt throw
		// NumberFormatException before any access check runs.
		int range=0;
		if(req.getParameter("range")!=null){
			range = Integer.parseInt(req.getParameter("range"));
		}

		// Access passes if the user may see the projects tab or is associated with at least one
		// project; otherwise the authorization exception is thrown before any history query is
		// built.
		if(!ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab() && !ProjectPermissionUtil.getInstance().isUserHaveProjectAssociation(ServiceDeskUtil.getInstance().getUserId()))
		{
			throw messageUtil.constructSDException("sdp.common.operation.autherror");
		}
		Long userid = ServiceDeskUtil.getInstance().getUserId();
		SelectQueryImpl sql = getRecentUpdatesSQL(userid);
		HashMap updatesMap = getEntityHistoryMap(sql,req,"recentupdates",range);
		req.setAttribute("EntityHistoryMap", updatesMap);
		req.setAttribute("viewMoreURL","/ProjectAction.do?submitaction=RecentUpdates&SUBREQUEST=true");
		// A null map means getEntityHistoryMap found no rows and has already appended its own
		// not-found message, so the success message is only added when history exists.
		if(updatesMap!=null) {
			messageUtil.appendMessageForm(req, messageUtil.constructMSGForm("success", "sdp.api.recentupdates.viewall.successmessage"));
		}
		return "RecentUpdates";
	}

	/**
	 * The scope criteria are built against the ProjectHistory table, so only history rows of
	 * projects the given user may see are returned; no entity filter is added beyond that.
	 */
	private SelectQueryImpl getRecentUpdatesSQL(Long userid) throws Exception {
		SelectQueryImpl sql = getBaseProjectHistorySQL();
		sql.setCriteria(ProjectPermissionUtil.getInstance().getAllProjectScopeCriteria(userid, "ProjectHistory", true, true));
		return sql;
	}

	/**
	 * Shared starting point for every ProjectHistory query: all columns, newest first (the false
	 * flag sorts OPERATIONTIME descending). Criteria are set by the caller and the page range by
	 * getEntityHistoryMap.
	 */
	private SelectQueryImpl getBaseProjectHistorySQL() throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(new Table("ProjectHistory"));
		sql.addSelectColumn(Column.getColumn("ProjectHistory", "*"));
		sql.addSortColumn(new SortColumn(Column.getColumn("ProjectHistory","OPERATIONTIME"),false));
		return sql;
	}

	/**
	 * Filters by PROJECTID. Both include flags are fixed to true, so milestone and task rows of
	 * the project stay in the listing; with a flag set to false, the matching id column would have
	 * to be null, which keeps only rows above that level.
	 */
	private SelectQueryImpl getProjectHistorySQL(Long projectid)throws Exception{
		SelectQueryImpl sql = getBaseProjectHistorySQL();
		Criteria crit = new Criteria(Column.getColumn("ProjectHistory","PROJECTID"),projectid,QueryConstants.EQUAL);
		Boolean includeMileStone=true;
		Boolean includeTasks=true;
		if(!includeMileStone){
			crit = crit.and(new Criteria(Column.getColumn("ProjectHistory","MILESTONEID"),null,QueryConstants.EQUAL));
		}
		if(!includeTasks){
			crit = crit.and(new Criteria(Column.getColumn("ProjectHistory","TASKID"),null,QueryConstants.EQUAL));
		}
		sql.setCriteria(crit);
		return sql;
	}

	/**
	 * Filters by MILESTONEID; with includeTasks true, history of tasks under the milestone is
	 * included as well.
	 */
	private SelectQueryImpl getMileStoneHistorySQL(Long milestoneid)throws Exception{
		SelectQueryImpl sql = getBaseProjectHistorySQL();
		Criteria crit = new Criteria(Column.getColumn("ProjectHistory","MILESTONEID"),milestoneid,QueryConstants.EQUAL);
		Boolean includeTasks = true;
		if(!includeTasks){
			crit = crit.and(new Criteria(Column.getColumn("ProjectHistory","TASKID"),null,QueryConstants.EQUAL));
		}
		sql.setCriteria(crit);
		return sql;
	}


	/**
	 * Task history inside a project lives in ProjectHistory too, so it is selected by TASKID from
	 * the base query.
	 */
	private SelectQueryImpl getProjectTaskHistorySQL(Long taskid)throws Exception{
		SelectQueryImpl sql = getBaseProjectHistorySQL();
		Criteria crit = new Criteria(Column.getColumn("ProjectHistory","TASKID"),taskid,QueryConstants.EQUAL);
		sql.setCriteria(crit);
		return sql;
	}

	/**
	 * Standalone task history uses its own TaskDetailsHistory table, newest first.
	 * getHistoryDiffDO later appends "Diff" to that name, so a TaskDetailsHistoryDiff table with a
	 * HISTORYID column is expected.
	 */
	private SelectQueryImpl getTaskHistorySQL(Long taskid)throws Exception{
		SelectQueryImpl sql = new SelectQueryImpl(new Table("TaskDetailsHistory"));
		sql.addSelectColumn(Column.getColumn("TaskDetailsHistory", "*"));
		sql.addSortColumn(new SortColumn(Column.getColumn("TaskDetailsHistory","OPERATIONTIME"),false));
		Criteria crit = new Criteria(Column.getColumn("TaskDetailsHistory","TASKID"),taskid,QueryConstants.EQUAL);
		sql.setCriteria(crit);
		return sql;
	}

	/**
	 * Unlike the milestone and task variants, the project listing ANDs the user's scope criteria
	 * onto the project filter, so a project outside that scope produces no rows and a null result.
	 */
	public HashMap getProjectHistoryMap(Long projectid,SDRequestWrapper req,int range)throws Exception{
		Long userid = ServiceDeskUtil.getInstance().getUserId();
		SelectQueryImpl sql = getProjectHistorySQL(projectid); 	
		Criteria crit = sql.getCriteria().and(ProjectPermissionUtil.getInstance().getAllProjectScopeCriteria(userid, "ProjectHistory", true, true));
		sql.setCriteria(crit);
		return getEntityHistoryMap(sql,req,"project",range);
	}

	/**
	 * The id received here is passed on and matched against MILESTONEID.
	 */
	public HashMap getMileStoneHistoryMap(Long projectid,SDRequestWrapper req,int range)throws Exception{
		SelectQueryImpl sql = getMileStoneHistorySQL(projectid);
		return getEntityHistoryMap(sql,req,"milestone",range);
	}

	public HashMap getProjectTaskHistoryMap(Long taskid,SDRequestWrapper req,int range)throws Exception{
		SelectQueryImpl sql = getProjectTaskHistorySQL(taskid);
		return getEntityHistoryMap(sql,req,"projecttask",range);
	}

	public HashMap getTaskHistoryMap(Long taskid,SDRequestWrapper req,int range)throws Exception{
		SelectQueryImpl sql = getTaskHistorySQL(taskid);
		return getEntityHistoryMap(sql,req,"generaltask",range);
	}

	/**
	 * Collects every HISTORYID of the fetched page and loads all their diff rows with one IN query
	 * on "<baseTableName>Diff". For example, ProjectHistory rows read from ProjectHistoryDiff. The
	 * callers then split these rows per history entry in memory.
	 */
	private DataObject getHistoryDiffDO(DataObject historyDO,String baseTableName) throws Exception{
		ArrayList historyids = new ArrayList();
		Iterator itr = historyDO.get(baseTableName,"HISTORYID");
		while(itr.hasNext()){
			historyids.add(itr.next());
		}
		SelectQueryImpl historyDiffSQL = new SelectQueryImpl(new Table(baseTableName+"Diff"));
		historyDiffSQL.addSelectColumn(Column.getColumn(baseTableName+"Diff","*"));
		historyDiffSQL.setCriteria(new Criteria(Column.getColumn(baseTableName+"Diff","HISTORYID"),historyids.toArray(),QueryConstants.IN));
		return com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(historyDiffSQL);
	}

	//GET History Data in the form of the Hashmap for JSP
	public HashMap getEntityHistoryMap(SelectQueryImpl sql,SDRequestWrapper req,String entity,int range) throws Exception{

		// The locale bundle comes from the servlet request when the wrapper holds one; otherwise
		// it is built from the current user id.
		Object reqObj=req.getBaseObj();
		SDResourceBundle bnd=null;
		if(reqObj instanceof HttpServletRequest ){
			bnd = new SDResourceBundle((HttpServletRequest)reqObj);
		} else {
			bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		}
		// Only the "generaltask" entity reads from TaskDetailsHistory; every other entity value
		// uses ProjectHistory.
		String baseTableName = "ProjectHistory";
		if("generaltask".equals(entity)){
			baseTableName = "TaskDetailsHistory";
		}
		// JSON mode takes paging from the list_info attribute and asks for one row more than
		// requested, so the extra row reveals whether more exist. For example, start_index 1 and
		// row_count 10 give Range(1, 11).
		if("true".equals((String)req.getAttribute("getAsJson")))
		{
			JSONObject listInfoJson = (JSONObject)req.getAttribute("list_info");
			int startIndex=listInfoJson.getInt("start_index");
			int rowCount=listInfoJson.getInt("row_count");
			sql.setRange(new Range(startIndex,rowCount+1));

		}
		else{
			// JSP mode always fetches 26 rows, starting after the `range` rows already shown. For
			// example, range 0 gives Range(1, 26) and range 25 gives Range(26, 26).
			sql.setRange(new Range(range+1,26));
		}
		DataObject dob = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
		// With no matching rows the data object does not contain the table at all. A not-found
		// message is added and null returned, and callers treat that as an empty listing.
		if(! dob.containsTable(baseTableName)){
			messageUtil.appendMessageForm(req, messageUtil.constructMSGForm("success","sdp.api.history.notfoundmessage"));
			return null;
		}
		if("true".equals((String)req.getAttribute("getAsJson")))
		{
			// The JSON path puts its results into request attributes and returns an empty map, so
			// callers must read "HistoryDetails" rather than the return value.
			return iterateHistoryRowsForJson(sql,dob,req,baseTableName,bnd);
		}
		return iterateHistoryRows(dob,req,entity,baseTableName,bnd);
	}

	/**
	 * Builds one list per history row: index 0 is the localized title, index 1 the HTML-encoded
	 * name of the user, and each later index one HTML diff line. Lists are keyed by operation
	 * time, and the "historyorder" list records those keys in query order (newest first) because a
	 * HashMap keeps no order.
	 */
	private HashMap iterateHistoryRows(DataObject dob,SDRequestWrapper request,String entity, String baseTableName, SDResourceBundle bnd)throws Exception{
		HashMap historyMap = new HashMap();
		ArrayList order = new ArrayList();
		DataObject historyDiffDO;
		Iterator itr1;
		Iterator itr2;
		ArrayList events = null;
		String levelKey="";

		// titleMap maps "<entity>_<id>" to a title or comment text, plus "UsersList" to a map of
		// user id to name.
		HashMap titleMap = getAssocEntityRef(dob,entity,baseTableName);
		HashMap userID_NameMap = (HashMap)titleMap.get("UsersList");

		historyDiffDO = getHistoryDiffDO(dob,baseTableName);
		Iterator itr = (Iterator)dob.getRows(baseTableName);

		while(itr.hasNext()){
			events = new ArrayList();
			Row row = (Row)itr.next();

			String operation = (String)row.get("OPERATION");
			String title=" ";

			// Two iterators over the same diff rows are needed: iterateHistoryDiffRows walks itr1
			// line by line, while getEntityHistoryHrefLink reads itr2 to its end to collect every
			// column value of the entry when it builds a link.
			Criteria crit = new Criteria(Column.getColumn(baseTableName + "Diff","HISTORYID"),row.get("HISTORYID"),QueryConstants.EQUAL); 
			itr1 = historyDiffDO.getRows(baseTableName + "Diff", crit);
			itr2 = historyDiffDO.getRows(baseTableName + "Diff", crit);
			events.addAll(iterateHistoryDiffRows(itr1, itr2, row, bnd));

			// The parent titles serve both as the message arguments and, by their count, to pick
			// the message variant in getHistoryLevelKey.
			ArrayList parentTitleHierarchy = getProjectHistoryTitle(row, entity, titleMap);
			levelKey = getHistoryLevelKey(entity,operation,parentTitleHierarchy);

			title = bnd.getString(levelKey,parentTitleHierarchy.toArray());
			// Title and user are inserted at the front after the diff lines were added, which
			// shifts those lines to index 2 onward.
			events.add(0,title);

			events.add(1,XSSEncoder.getInstance().encodeHTML((String)userID_NameMap.get(row.get("OPERATIONOWNERID"))));
			Long operationTime = new Long(row.get("OPERATIONTIME").toString());
			// Two rows with the same millisecond would overwrite each other in the map, so the key
			// is raised by 1 until it is free. For example, times 1000, 1000, 1001 become keys
			// 1000, 1001, 1002. The key can therefore differ from the stored time.
			if ( order.contains(operationTime)){
					while ( order.contains(++operationTime) ){}
			}
			historyMap.put(operationTime, events);
			order.add(operationTime);
		}
		// The order list sits under a String key, so it cannot clash with the Long time keys.
		historyMap.put("historyorder",order);
		return historyMap;
	}

	/**
	 * Emits one JSON object per history row into "HistoryDetails" and rewrites list_info. Because
	 * getEntityHistoryMap asked for row_count+1 rows, the loop stops one short of the range. For
	 * example, 10 requested gives a range count of 11; the loop breaks after 10 rows if an 11th
	 * exists, setting hasMore, and returns all rows without hasMore when 10 or fewer come back.
	 */
	private HashMap iterateHistoryRowsForJson(SelectQueryImpl historyQuery,DataObject dob,SDRequestWrapper request, String baseTableName, SDResourceBundle bnd)throws Exception{
		HashMap historyMap = new HashMap();
		JSONArray historyArray=new JSONArray();
		JSONArray diffArray = null;
		DataObject historyDiffDO;
		Iterator itr1;
		historyDiffDO = getHistoryDiffDO(dob,baseTableName);
		Iterator itr = (Iterator)dob.getRows(baseTableName);
		JSONObject listinfo=(JSONObject)request.getAttribute("list_info");
		// The form only serves to recompute list_info; when the request carries none, list_info is
		// left untouched.
		SDPBaseForm form=new SDPBaseForm();
		if(listinfo != null) {
			form.setListInfoJson(listinfo);
		}
		int startIndex=historyQuery.getRange().getStartIndex();
		int row_count=historyQuery.getRange().getNumberOfObjects();
		int fetchedRowCount=0;
		boolean hasMore=false;
		while(itr.hasNext()){
			fetchedRowCount++;
			Row row = (Row)itr.next();
			Criteria crit = new Criteria(Column.getColumn(baseTableName + "Diff","HISTORYID"),row.get("HISTORYID"),QueryConstants.EQUAL);
			itr1 = historyDiffDO.getRows(baseTableName + "Diff",crit);
			diffArray = getHistoryDiff(itr1, row, bnd);
			JSONObject historyObject = createHistoryObject(row, diffArray);
			historyArray.put(SDPAPIV2Util.getInstance().validateJsonAttributeValue(historyObject));
			if(fetchedRowCount == row_count - 1 && itr.hasNext()) {
				hasMore=true;
				break;
			}
			
		}
		if(form.getListInfoJson() != null) {
			// The end index is inclusive: start 11 with 10 fetched rows gives an end of 20, and
			// fetchedRowCount is reported as the row count.
			form.updateListInfo(new Long(startIndex), new Long(startIndex+fetchedRowCount-1), new Long(fetchedRowCount), null, hasMore, null, null, null);
			request.setAttribute("list_info",form.getListInfoJson());	
		}
		request.setAttribute("HistoryDetails",SDPAPIV2Util.getInstance().validateJsonAttributeValue(historyArray));

		return historyMap;
	}

	/**
	 * The id columns are read one by one, each inside its own try. A read that raises
	 * IllegalArgumentException, as on a table without that column, stores
	 * validateJsonAttributeValue(null) instead. A null id read without error goes to org.json put
	 * with a null value, which removes the key.
	 */
	private JSONObject createHistoryObject(Row row,JSONArray diffArray) throws Exception {
		JSONObject historyObject=new JSONObject();
		historyObject.put("id", row.get("HISTORYID"));
		try
		{
			historyObject.put("projects", (Long)row.get("PROJECTID"));
		}
		catch(IllegalArgumentException ex)
		{
			historyObject.put("projects", SDPAPIV2Util.getInstance().validateJsonAttributeValue(null));
		}
		try
		{
			historyObject.put("milestones", (Long)row.get("MILESTONEID"));
		}
		catch(IllegalArgumentException ex)
		{
			historyObject.put("milestones", SDPAPIV2Util.getInstance().validateJsonAttributeValue(null));
		}
		try
		{
			historyObject.put("tasks", (Long)row.get("TASKID"));	
		}
		catch(IllegalArgumentException ex)
		{
			historyObject.put("tasks", SDPAPIV2Util.getInstance().validateJsonAttributeValue(null));
		}
		// The owner is the raw user id; unlike the HTML path, no name lookup is done here.
		historyObject.put("by", row.get("OPERATIONOWNERID"));
		historyObject.put("operation", (String)row.get("OPERATION"));
		historyObject.put("diff",diffArray);
		// Converted through its string form, so the value becomes a Long whatever numeric type the
		// row holds.
		historyObject.put("time", new Long(row.get("OPERATIONTIME").toString()));
		return historyObject;
	}

	/**
	 * Converts each diff row of one history entry in iterator order.
	 */
	private JSONArray getHistoryDiff(Iterator itr1, Row historyRow, SDResourceBundle bnd)throws Exception{
		JSONArray diffArray = new JSONArray();
		while(itr1.hasNext()){
			Row row1 = (Row)itr1.next();
			diffArray.put(createDiffObject(row1));
		}
		return diffArray;
	}

	/**
	 * Builds one HTML line per visible diff row. Each line has the localized column name, then a
	 * "changed from <b>old</b> to" part when an old value exists, then the new value, wrapped in a
	 * link for link columns.
	 */
	private ArrayList iterateHistoryDiffRows(Iterator itr1,Iterator itr2,Row historyRow,SDResourceBundle bnd) throws Exception{

		ArrayList events = new ArrayList();
		String operation = (String)historyRow.get("OPERATION");
		// Rows that carry a TASKID count as task history, which changes how Description values are
		// encoded below.
		Boolean isTaskHistory = (historyRow.get("TASKID")!=null);
		while(itr1.hasNext()){
			Row row1 = (Row)itr1.next();
			String columnName = (String)row1.get("COLUMNNAME");
			// Null values become "-", and a previous value of "-" is treated as "no previous
			// value", which drops the "changed from" part.
			String prev_value=row1.get("PREV_VALUE")!=null?(String)row1.get("PREV_VALUE").toString():"-";
			String currentValue=row1.get("CURRENT_VALUE")!=null?row1.get("CURRENT_VALUE").toString():"-";
			// Cost columns of worklog entries are left out for users without permission to see
			// cost per hour; every other column is shown.
			if(!isAttributeViewable(operation,row1)){
				continue;
			}
			String history="<span class='update'>"+XSSEncoder.getInstance().encodeHTML(getHistoryAttributeI18N(operation, columnName, null, bnd));

			if(!"-".equals(prev_value)){

				prev_value=attributeSpecialHandlings(operation,columnName,prev_value,bnd);
				// The value is HTML-encoded unless it is a Comments value, or a Description value
				// on a row without TASKID; those two stay as stored. For example, task Description
				// is encoded, while project Description is not.
				prev_value=((isTaskHistory && !"Comments".equals(columnName)) || (!"Description".equals(columnName) && !"Comments".equals(columnName)))?XSSEncoder.getInstance().encodeHTML(prev_value):prev_value;
				// Runs after encoding, so the inserted <br> tags are not escaped. For task
				// Description and for Comments, each literal "&#xa;" becomes a line break and
				// "&#xd;" is removed.
				prev_value=((isTaskHistory && "Description".equals(columnName)) || "Comments".equals(columnName))?prev_value.replace("&#xa;", "<br>").replace("&#xd;", ""):prev_value;
				history+="	  "+bnd.getString("sdp.project.history.changedfrom")+"   </span>	<b>"+prev_value+"</b>	<span class='update'>   "+bnd.getString("sdp.project.history.to")+"  </span>";

			}
			else{
				history+="</span>	";
			}
			// The current value gets the same date, boolean, encoding and line-break handling as
			// the previous value.
			currentValue = attributeSpecialHandlings(operation, columnName, currentValue, bnd);
			currentValue=((isTaskHistory && !"Comments".equals(columnName)) || (!"Description".equals(columnName) && !"Comments".equals(columnName)))?XSSEncoder.getInstance().encodeHTML(currentValue):currentValue;
			currentValue=((isTaskHistory && "Description".equals(columnName)) || "Comments".equals(columnName))?currentValue.replace("&#xa;", "<br>").replace("&#xd;", ""):currentValue;
			// For link columns, the anchor target comes from the whole set of diff values of this
			// entry, read through itr2, and the current value becomes the link text.
			if(isLinkColumn(operation, columnName)){
				history+=getEntityHistoryHrefLink(historyRow,itr2,operation)+currentValue+"</a>";
				events.add(history);
			}
			else{
				history+=currentValue;
				events.add(history);
			}	
		}	
		return events;
	}

	/**
	 * Singular names are made plural ("task" to "tasks", and likewise for milestone and project)
	 * to match the id keys used by createHistoryObject. Null values are written as the string
	 * "null", not as JSON null.
	 */
	private JSONObject createDiffObject(Row row)throws Exception{
		JSONObject diffObject=new JSONObject();
		String fieldName=row.get("COLUMNNAME")!=null?row.get("COLUMNNAME").toString():"null";
		if("task".equals(fieldName)) {
			fieldName="tasks";
		}
		else if("milestone".equals(fieldName)){
			fieldName="milestones";
		}
		else if("project".equals(fieldName)){
			fieldName="projects";
		}
		diffObject.put("field", fieldName);
		diffObject.put("current_value", row.get("CURRENT_VALUE")!=null?row.get("CURRENT_VALUE").toString():"null");
		diffObject.put("previous_value",row.get("PREV_VALUE")!=null?row.get("PREV_VALUE").toString():"null");
		return diffObject;
	}

	/**
	 * Only Total_charge and Tech_charge on worklog operations are gated. COLUMNNAME must be
	 * non-null, since it is read with toString.
	 */
	private Boolean isAttributeViewable(String operation,Row historyDiffRow) throws Exception {
		String entity=getEntityFromOperation(operation);
		String attribute=historyDiffRow.get("COLUMNNAME").toString();

		if("worklog".equals(entity) && ("Total_charge".equals(attribute) || "Tech_charge".equals(attribute))){
			return CommonUtil.getInstance().isAllowedToViewCostPerHour();
		}

		return true;
	}

	/**
	 * Date conversion is skipped for "-" because that placeholder cannot be parsed as a number;
	 * the boolean mapping runs on every value.
	 */
	private String attributeSpecialHandlings(String operation,String attribute,String value,SDResourceBundle bnd) throws Exception {
		String returnTo = value;
		if(!value.equalsIgnoreCase("-"))
		{
			returnTo = getDateTimeAttribuesDisplayValue(operation,attribute,value);
		}
		returnTo = getBooleanAttributeDisplayValue(operation,attribute,returnTo,bnd);
		return returnTo;
	}

	private String getBooleanAttributeDisplayValue(String operation,String attribute,String value,SDResourceBundle bnd) throws Exception {
		// Applies only to Isactive on projectMember operations: "true" shows the active label, and
		// any other value shows the deleted label.
		if(operation.contains("projectMember") && attribute.equals("Isactive"))
		{
			return value.equals("true")?bnd.getString("sdp.contract.listViewI.active"):bnd.getString("sdp.project.projectstatusattribute.isdeleted");
		}
		return value;
	}

	/**
	 * Picks the form class matching the entity and calls its getDateAttributes and
	 * getDateTimeAttributes methods by name. A column in either list has its value parsed as a
	 * Long and formatted as a date or a date-time, so a non-numeric value there throws
	 * NumberFormatException. Entities outside the four cases come back unchanged.
	 */
	private String getDateTimeAttribuesDisplayValue(String operation,String attribute,String value) throws Exception {
		String entity=getEntityFromOperation(operation);
		SDPBaseForm formObj=null;
		if("project".equals(entity)){
			formObj = new com.calvodex.servicedesk.project.form.ProjectForm();
		}else if("milestone".equals(entity)){
			formObj = new com.calvodex.servicedesk.project.form.MileStoneForm();
		}			else if("task".equals(entity)){
			formObj = new com.adventnet.servicedesk.tasks.TaskDetailsForm();
		}			else if("worklog".equals(entity)){
			formObj = new com.calvodex.servicedesk.common.form.WorkLogForm();
		}
		if(formObj != null){
			List<String> dateAttributes = (List) com.calvodex.servicedesk.framework.util.SDFormUtil.getInstance().getMethodReturnValue("getDateAttributes", formObj, new ArrayList());
			List<String> timeAttributes = (List) com.calvodex.servicedesk.framework.util.SDFormUtil.getInstance().getMethodReturnValue("getDateTimeAttributes", formObj, new ArrayList());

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
	 * Checks run in a fixed order. "worklog" comes first, so "ADD_projecttaskworklog" counts as
	 * worklog. "task" comes before "milestone", so "UPDATE_milestonetask" counts as task while
	 * "ADD_milestoneComment" counts as milestone. Operations matching nothing give "".
	 */
	private String getEntityFromOperation(String operation) throws Exception{
		if(operation.contains("worklog")){
			return "worklog";
		}
		if(operation.contains("task") || operation.contains("Task")){
			return "task";
		}
		else if(operation.contains("milestone") || operation.contains("MileStone")){
			return "milestone";
		}
		else if(operation.contains("project") || operation.contains("Project") || operation.contains("parentChangeAssociation") || operation.contains("parentProjectAssociation") || operation.contains("requestAssociation")){
			return "project";
		}
		return "";
	}

	/**
	 * Title and DependencyTitle link only for dependency operations or ADD operations on a
	 * project, milestone or task; AssocChangeTitle links only for the four change-association
	 * operations. For example, "ADD_milestone" with Title gives true, and "UPDATE_milestone" with
	 * Title gives false.
	 */
	private Boolean isLinkColumn(String operation,String colName) throws Exception{
		List<String> projectChangeAssociation = Arrays.asList("ADD_parentChangeAssociation","DELETE_parentChangeAssociation","ADD_parentProjectAssociation","DELETE_parentProjectAssociation");
		if(operation.contains("Dependency") || (operation.indexOf("ADD") >= 0 && (operation.contains("project") || operation.contains("milestone") || operation.contains("task")))){
			Boolean linkcolumn = true;
			if("Title".equals(colName)||"DependencyTitle".equals(colName)){
				return true;
			}
		}
		else if(projectChangeAssociation.contains(operation)){
			if("AssocChangeTitle".equals(colName)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Maps a column name to a bundle key using the table for the operation's entity; entities
	 * outside task, milestone and worklog, including "", use the project table. An unmapped
	 * attribute is used as its own key. A failed lookup is swallowed and the key string returned,
	 * so a column with no translation still shows a readable name.
	 */
	public String getHistoryAttributeI18N(String operation,Object attribute,Object[] dynamicValues,SDResourceBundle bnd) throws Exception{
		String key=null;
		String entity = getEntityFromOperation(operation);

		if("task".equals(entity)){
			key = getTaskAttributeToKey(attribute);
		}
		else if("milestone".equals(entity)){
			key = getMileStoneAttributeToKey(attribute);
		}
		else if("worklog".equals(entity)){
			key = getWorklogAttributeToKey(attribute);
		}
		else{
			key = getProjectAttributeToKey(attribute);
		}
		if(key==null){
			key=(String)attribute;
		}

		try{
			if(dynamicValues!=null){
				key = bnd.getString(key,dynamicValues);
			}
			else{
				key = bnd.getString(key);
			}
		}
		catch(Exception ex){
		}
		return key;
	}

	/**
	 * Loads display text for every entity referenced on the page with one query per lookup table,
	 * and stores it as "<entity>_<id>". getProjectHistoryTitle later reads it under those keys.
	 */
	private HashMap getAssocEntityRef(DataObject dob,String entity,String baseTableName) throws Exception{
		//get Titles
		HashMap tableMap=new HashMap();
		// Each entry lists the table, the id column to match, and the column whose value is shown.
		tableMap.put("project",new String[]{"ProjectDetails","PROJECTID","TITLE"});
		tableMap.put("ProjectAttachment",new String[]{"ProjectAttachments","PROJECTID","TITLE"});
		tableMap.put("MileStoneAttachment",new String[]{"MileStoneAttachments","MILESTONEID","TITLE"});
		tableMap.put("TaskAttachment",new String[]{"TaskAttachments","TASKID","TITLE"});
		tableMap.put("projectMember",new String[]{"ProjectMembers","PROJECTID","USERID"});
		tableMap.put("milestone",new String[]{"MileStoneDetails","MILESTONEID","TITLE"});
		tableMap.put("task",new String[]{"TaskDetails","TASKID","TITLE"});
		tableMap.put("taskworklog",new String[]{"ChargesTable","TIMESPENT","CREATEDBY"});
		tableMap.put("projectComment",new String[]{"ProjectToComment","PROJECTID","COMMENT"});
		tableMap.put("milestoneComment",new String[]{"MilestoneToComment","MILESTONEID","COMMENT"});
		tableMap.put("milestonetaskComment",new String[]{"TaskToComment","TASKID","COMMENT"});
		tableMap.put("projecttaskComment",new String[]{"TaskToComment","TASKID","COMMENT"});
		tableMap.put("projectCommentReply",new String[]{"ProjectToComment","PROJECTID","COMMENT"});
		tableMap.put("milestoneCommentReply",new String[]{"MilestoneToComment","MILESTONEID","COMMENT"});
		tableMap.put("milestonetaskCommentReply",new String[]{"TaskToComment","TASKID","COMMENT"});
		tableMap.put("projecttaskCommentReply",new String[]{"TaskToComment","TASKID","COMMENT"});

		HashMap map = new HashMap();

		Iterator itr=(Iterator)dob.getRows(baseTableName);
		Row row=null;

		ArrayList projList = new ArrayList();
		ArrayList mileList = new ArrayList();
		ArrayList taskList = new ArrayList();
		ArrayList usersList = new ArrayList();

		while(itr.hasNext()){
			row = (Row)itr.next();
			// Operation owners are gathered for every table; the id columns below are read only
			// for ProjectHistory rows, so on TaskDetailsHistory the three id lists stay empty.
			if(! usersList.contains(row.get("OPERATIONOWNERID"))){ usersList.add(row.get("OPERATIONOWNERID")); }

			if(!"ProjectHistory".equals(baseTableName)) continue;

			if(row.get("PROJECTID")!=null){    if( ! projList.contains(row.get("PROJECTID"))){  projList.add(row.get("PROJECTID")); } }
			if(row.get("MILESTONEID")!=null){  if( ! mileList.contains(row.get("MILESTONEID"))){  mileList.add(row.get("MILESTONEID")); } }
			if(row.get("TASKID")!=null){       if( ! taskList.contains(row.get("TASKID"))){        taskList.add(row.get("TASKID")); }      }


		}
		// These sixteen lookups each run their own query, so the HTML path issues sixteen title
		// queries per page in addition to one name lookup per distinct user.
		loadEntityIDTitleMap("task",(String[])tableMap.get("task"),taskList,map);
		loadEntityIDTitleMap("milestone",(String[])tableMap.get("milestone"),mileList,map);
		loadEntityIDTitleMap("project",(String[])tableMap.get("project"),projList,map);
		loadEntityIDTitleMap("ProjectAttachment",(String[])tableMap.get("ProjectAttachment"),projList,map);
		loadEntityIDTitleMap("MileStoneAttachment",(String[])tableMap.get("MileStoneAttachment"),mileList,map);
		loadEntityIDTitleMap("TaskAttachment",(String[])tableMap.get("TaskAttachment"),mileList,map);
		loadEntityIDTitleMap("projectMember",(String[])tableMap.get("projectMember"),projList,map);
		loadEntityIDTitleMap("taskworklog",(String[])tableMap.get("taskworklog"),taskList,map);
		loadEntityIDCommentTitleMap("projectComment",(String[])tableMap.get("projectComment"),projList,map);
		loadEntityIDCommentTitleMap("milestoneComment",(String[])tableMap.get("milestoneComment"),mileList,map);
		loadEntityIDCommentTitleMap("milestonetaskComment",(String[])tableMap.get("milestonetaskComment"),mileList,map);
		loadEntityIDCommentTitleMap("projecttaskComment",(String[])tableMap.get("projecttaskComment"),projList,map);
		loadEntityIDCommentTitleMap("projectCommentReply",(String[])tableMap.get("projectCommentReply"),projList,map);
		loadEntityIDCommentTitleMap("milestoneCommentReply",(String[])tableMap.get("milestoneCommentReply"),mileList,map);
		loadEntityIDCommentTitleMap("milestonetaskCommentReply",(String[])tableMap.get("milestonetaskCommentReply"),mileList,map);
		loadEntityIDCommentTitleMap("projecttaskCommentReply",(String[])tableMap.get("projecttaskCommentReply"),projList,map);

		map.put("UsersList",getUsersMap(usersList));
		return map;
	}

	/**
	 * Joins Comments with the table linking comments to the entity and stores, under
	 * "<entity>_<id>", the COMMENT value of the Comments row. Rows of the two tables are paired by
	 * position, so the pairing depends on the data object listing both in the same order. When one
	 * entity has several comments, the last one read overwrites the others.
	 */
	private void loadEntityIDCommentTitleMap(String entity, String[] tableDetails,ArrayList entityList,HashMap map) throws Exception{
		SelectQueryImpl sql = new SelectQueryImpl(new Table("Comments"));
		sql.addJoin(new Join("Comments",tableDetails[0],new String[]{"COMMENTID"},new String[]{"COMMENTID"},Join.INNER_JOIN));
		sql.addSelectColumn(Column.getColumn(tableDetails[0],"*"));
		sql.addSelectColumn(Column.getColumn("Comments","*"));
		sql.setCriteria(new Criteria(Column.getColumn(tableDetails[0],tableDetails[1]),entityList.toArray(),QueryConstants.IN));
		DataObject dob = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);

		Iterator entityRowIterator = (Iterator)dob.getRows(tableDetails[0]);
		Iterator commentRowIterator = (Iterator)dob.getRows("Comments");
		while(commentRowIterator.hasNext()){
			Row commentRow = (Row)commentRowIterator.next();
			Row entityRow = (Row)entityRowIterator.next();
			map.put(entity+"_"+entityRow.get(tableDetails[1]),commentRow.get(tableDetails[2]));
		}
	}

	/**
	 * Selects only the id and value columns and stores "<entity>_<id>" to that value; for repeated
	 * ids the last row wins. It returns false only when the list is null, without querying.
	 */
	private Boolean loadEntityIDTitleMap(String entity, String[] tableDetails,ArrayList entityList,HashMap map) throws Exception{
		if(entityList == null) return false;
		SelectQueryImpl sql = new SelectQueryImpl(new Table(tableDetails[0]));
		sql.addSelectColumn(Column.getColumn(tableDetails[0],tableDetails[1]));
		sql.addSelectColumn(Column.getColumn(tableDetails[0],tableDetails[2]));
		sql.setCriteria(new Criteria(Column.getColumn(tableDetails[0],tableDetails[1]),entityList.toArray(),QueryConstants.IN));
		DataObject dob = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
		Iterator itr = dob.getRows(tableDetails[0]);
		while(itr.hasNext()){
			Row row = (Row)itr.next();
			map.put(entity+"_"+row.get(tableDetails[1]),row.get(tableDetails[2]));
		}
		return true;
	}

	/**
	 * Returns linked titles for the entry's entity and its parents, walking upward until it
	 * reaches the level of the listing. For example, in recent updates, "UPDATE_milestonetask"
	 * walks task, then milestone, then project, and stops at "recentupdates". That gives three
	 * titles and the key miletaskupdated3.
	 */
	private ArrayList getProjectHistoryTitle(Row historyRow,String historyEntity,HashMap titleMap) throws Exception{
		String operation = (String)historyRow.get("OPERATION");
		ArrayList title = new ArrayList();

		// A project-task listing stops the walk at the task itself, while a standalone-task
		// listing has no parent titles, so its level is always 0.
		if("projecttask".equals(historyEntity)){
			historyEntity = "task";
		}
		else if("generaltask".equals(historyEntity)){
			return title;
		}

		String entity = "project";
		if(operation.indexOf("taskComment")>=0 || operation.indexOf("projecttask")>=0 || operation.indexOf("milestonetask")>=0 || operation.indexOf("TaskAttachment")>=0 || operation.indexOf("TaskDependency")>0 ){
			entity = "task";
		}
		else if(operation.indexOf("milestone")>=0 || operation.indexOf("milestoneComment")>=0 || operation.indexOf("MileStoneAttachment")>=0 ){
			entity = "milestone";
		}

		//AssocEntity
		HashMap map = new HashMap();
		map.put("project",new String[]{"recentupdates","PROJECTID"});
		map.put("milestone",new String[]{"project","MILESTONEID"});
		map.put("task",new String[]{"milestone","TASKID"});
		map.put("projectComment",new String[]{"project","PROJECTID"});
		map.put("milestoneComment",new String[]{"milestone","MILESTONEID"});
		map.put("ProjectAttachment",new String[]{"project","PROJECTID"});
		map.put("MileStoneAttachment",new String[]{"milestone","MILESTONEID"});
		map.put("projectMember",new String[]{"project","PROJECTID"});
		map.put("parentChangeAssociation",new String[]{"project","PROJECTID"});
		map.put("parentProjectAssociation",new String[]{"project","PROJECTID"});
		map.put("requestAssociation",new String[]{"project","PROJECTID"});
		map.put("milestonetaskComment",new String[]{"task","TASKID"});
		map.put("projecttaskComment",new String[]{"task","TASKID"});
		map.put("taskworklog",new String[]{"task","TASKID"});

		String[] tab;
		int i=0;

		// An added project or milestone is shown through its linked Title diff line, so its own
		// title is not counted as a level.
		if(operation.equals("ADD_"+entity) && !historyEntity.equals(entity)){
			entity = ((String[])map.get(entity))[0];
		}
		while(map.get(entity)!=null && !historyEntity.equals(entity)){
			tab = (String[])map.get(entity);
			// A level whose id column is null in this row adds no title, but the walk still moves
			// to the parent.
			if( !tab[1].equals("") && historyRow.get(tab[1])!=null){
				title.add(getHistoryTitleHrefLink(entity,historyRow,operation)+XSSEncoder.getInstance().encodeHTML((String)titleMap.get(entity+"_"+historyRow.get(tab[1])))+"</a>");
			}
			entity = tab[0];
		}
		return title;
	}

	/**
	 * Opens an anchor to the view of the given entity; milestone links also carry the project id.
	 * Any other entity gives an empty href.
	 */
	private String getHistoryTitleHrefLink(String entity,Row historyRow,String operation)throws Exception{
		String returnTo="<a href='";
		if("project".equals(entity)){
			returnTo+=getLinkURL(entity,historyRow.get("PROJECTID")+"");
		}
		else if("milestone".equals(entity)){
			returnTo += getLinkURL(entity, historyRow.get("MILESTONEID")+"")+"&projectid="+historyRow.get("PROJECTID");
		}
		else if("task".equals(entity)){
			returnTo +=getLinkURL(entity,historyRow.get("TASKID")+"");
		}
		return returnTo+"' >";
	}

	/**
	 * Request, problem and change task entries get no anchor. For the others, the remaining diff
	 * rows are read into a column-to-current-value map, with nulls as the string "null", and the
	 * target id is taken from the column that fits the operation.
	 */
	private String getEntityHistoryHrefLink(Row historyRow,Iterator iter,String operation) throws Exception{
		if(operation.indexOf("problemtask")>=0 || operation.indexOf("requesttask")>=0 || operation.indexOf("changetask")>=0){
			return "";
		}
		else{
			Hashtable<String,String> map = new Hashtable<>();
			String returnTo="<a href='";
			Row row=null;
			List<String> projectChangeAssociation = Arrays.asList("ADD_parentChangeAssociation","DELETE_parentChangeAssociation","ADD_parentProjectAssociation","DELETE_parentProjectAssociation");

			while(iter.hasNext()){
				row = (Row)iter.next();
				map.put(row.get("COLUMNNAME")+"",row.get("CURRENT_VALUE")+"");
			}
			if("ADD_milestone".equals(operation)){
				returnTo += getLinkURL("milestone",map.get("Milestoneid")+"")+"&projectid="+historyRow.get("PROJECTID");
			}
			else if(operation.indexOf("task")>=0){
				returnTo += getLinkURL("task",map.get("TaskID")+"");
			}
			else if(projectChangeAssociation.contains(operation)){
				returnTo += getLinkURL("projectToChange",map.get("Changeid")+"");
			}
			else if(operation.contains("TaskDependency")){
				returnTo += getLinkURL(operation,map.get("DependencyId")+"");
			}
			return returnTo+"' >";
		}
	}

	/**
	 * Returns a relative URL for the view of the given kind. Dependency links call a page script
	 * function with the id, and unknown kinds give "".
	 */
	private String getLinkURL(String entity,String entityid) throws Exception{
		if("project".equals(entity)){
			return   "/ProjectAction.do?submitaction=ViewProject&projectid="+entityid;
		}
		else if("milestone".equals(entity)){
			return   "/MileStoneAction.do?submitaction=ViewMileStone&milestoneid="+entityid;
		}
		else if("task".equals(entity)){
			return "/TaskDefAction.do?submitaction=viewTask&from=project&TASKID="+entityid;
		}
		else if("projectToChange".equals(entity)){
			return "/ChangeDetails.do?CHANGEID="+entityid;
		}
		else if(entity.contains("TaskDependency")){
			return "javascript:handleTaskHistoryLink("+entityid+")"; 
		}
		return "";
	}

	/**
	 * Maps task history columns to bundle keys. Several columns share another entity's key:
	 * Projectid uses the milestone attribute key, and DependencyTitle and DependencyId reuse the
	 * title and task-id keys.
	 */
	private String getTaskAttributeToKey(Object attribute) throws Exception{
		String attribute1 = attribute+"";
		HashMap map = new HashMap();
		//task fields
		map.put("Projectid","sdp.project.milestoneattribute.projectid");
		map.put("PerOfCompletion","sdp.project.taskattribute.perofcompletion");
		map.put("Duration","sdp.project.taskattribute.duration");
		map.put("ActualEndTime","sdp.project.taskattribute.actualendtime");
		map.put("SchedEndTime","sdp.project.taskattribute.scheduledendtime");
		map.put("AdditionalCost","sdp.project.taskattribute.addtional_cost");
		map.put("SchedStartTime","sdp.project.taskattribute.scheduledstarttime");
		map.put("Title","sdp.project.taskattribute.title");
		map.put("ActualStartTime","sdp.project.taskattribute.actualstarttime");
		map.put("StatusID","sdp.project.taskattribute.statusid");
		map.put("Priority","sdp.project.taskattribute.priorityid");
		map.put("OwnerID","sdp.project.taskattribute.ownerid");
		map.put("TaskType","sdp.project.taskattribute.tasktypeid");
		map.put("TaskIndex","sdp.project.taskattribute.taskindex");
		map.put("Description","sdp.tasks.Description");
		map.put("Module","sdp.project.taskattribute.module");
		map.put("Assocentity","sdp.project.taskattribute.assocentity");
		map.put("Comments","sdp.project.projectattribute.comment");
		map.put("TaskID","sdp.task.taskid");
		map.put("GroupID","sdp.common.queue");
		map.put("IsOverDue","sdp.reportcols.mod1.overduestatus");
		map.put("EstimatedEffort","sdp.project.taskattribute.estimatedeffort");
		map.put("MarkedTechnicianID","sdp.project.taskattribute.markedtechnician");
		map.put("MarkedGroupID","sdp.project.taskattribute.markedgroup");
		map.put("FileName","sdp.project.historyattribute.attachmentname");
		map.put("CommentNotifiedDetails","sdp.task.comment.notify.history.notifiedto");
		//Task Dependency
		map.put("DependencyTitle","sdp.project.taskattribute.title");
		map.put("DependencyId","sdp.task.taskid");
		//operations
		if(attribute1.contains("taskComment")){
			if(attribute1.contains("ADD")){
				attribute="ADD_projecttaskComment";
			}    
			else if(attribute1.contains("UPDATE")){
				attribute="UPDATE_projecttaskComment";
			}    
			else if(attribute1.contains("DELETE")){
				attribute="DELETE_projecttaskComment";
			}    
		}
		else if(attribute1.contains("task")){
			if(attribute1.contains("ADD")){
				attribute="ADD_projecttask";
			}    
			else if(attribute1.contains("UPDATE")){
				attribute="UPDATE_projecttask";
			}    
			else if(attribute1.contains("DELETE")){
				attribute="DELETE_projecttask";
			}    
		}
		return (String)map.get(attribute);
	}

	//getting Show History Title
	private String getHistoryLevelKey(String levelEntity, String operation,ArrayList resourceKeyArguments) throws Exception {
		String operationEntity = getEntityFromOperation(operation);
		int level = resourceKeyArguments.size();

		if("worklog".equals(operationEntity)){
			return getWorkLogLevelKey(level,operation);
		}
		else if("task".equals(operationEntity)){
			return getTaskLevelKey(level,operation);
		}
		else if("milestone".equals(operationEntity)){
			return getMileStoneLevelKey(level,operation);
		}
		else if("project".equals(operationEntity)){
			return getProjectLevelKey(level,operation);
		}
		return "";
	}

	/**
	 * Request, problem, change and general task worklogs are reduced to the generic ADD, UPDATE or
	 * DELETE_taskworklog key at level 0, since those tasks have no parent titles.
	 */
	private String getWorkLogLevelKey(int level,String operation) throws Exception {
		String[] levelKeysArray;
		HashMap map = new HashMap();
		// index is the number of parent titles shown in the history entry
		map.put("ADD_taskworklog",new String[]{"sdp.project.history.taskworklogadded0"});
		map.put("UPDATE_taskworklog",new String[]{"sdp.project.history.taskworklogupdated0"});
		map.put("DELETE_taskworklog",new String[]{"sdp.project.history.taskworklogdelete0"});
		map.put("ADD_projecttaskworklog",new String[]{"sdp.project.history.taskworklogadded0","sdp.project.history.taskworklogadded1","sdp.project.history.taskworklogadded2"});
		map.put("DELETE_projecttaskworklog",new String[]{"sdp.project.history.taskworklogdelete0","sdp.project.history.taskworklogdelete1","sdp.project.history.taskworklogdelete2"});
		map.put("UPDATE_projecttaskworklog",new String[]{"sdp.project.history.taskworklogupdated0","sdp.project.history.taskworklogupdated1","sdp.project.history.taskworklogupdated2"});
		map.put("ADD_milestonetaskworklog",new String[]{"sdp.project.history.taskworklogadded0","sdp.project.history.taskworklogadded1","sdp.project.history.miletaskworklogadded2","sdp.project.history.taskworklogadded3"});
		map.put("DELETE_milestonetaskworklog",new String[]{"sdp.project.history.taskworklogdelete0","sdp.project.history.taskworklogdelete1","sdp.project.history.miletaskworklogdelete2","sdp.project.history.taskworklogdelete3"});
		map.put("UPDATE_milestonetaskworklog",new String[]{"sdp.project.history.taskworklogupdated0","sdp.project.history.taskworklogupdated1","sdp.project.history.miletaskworklogupdated2","sdp.project.history.taskworklogupdated3"});

		if(operation.contains("requesttask") || operation.contains("problemtask") || operation.contains("changetask") || operation.contains("generaltask")){
			if(operation.contains("ADD")){
				operation="ADD_taskworklog";
			}
			else if(operation.contains("UPDATE")){
				operation="UPDATE_taskworklog";
			}
			else if(operation.contains("DELETE")){
				operation="DELETE_taskworklog";
			}
			level=0;
		}
		levelKeysArray = (String[])map.get(operation);
		return levelKeysArray[level];

	}

	/**
	 * Comments on non-project tasks are rewritten to the project-task comment or reply keys, and
	 * their level is forced to 0. For other non-project task operations, only UPDATE is rewritten,
	 * though the level is still forced to 0. Parent and child link operations are matched by
	 * substring, not by exact name.
	 */
	private String getTaskLevelKey(int level,String operation) throws Exception {
		String[] levelArray;
		HashMap map = new HashMap();


		map.put("ADD_milestonetaskComment",new String[]{"sdp.project.history.miletaskcommentadded0","sdp.project.history.miletaskcommentadded1","sdp.project.history.miletaskcommentadded2","sdp.project.history.miletaskcommentadded3"});
		map.put("UPDATE_milestonetaskComment",new String[]{"sdp.project.history.miletaskcommentupdated0","sdp.project.history.miletaskcommentupdated1","sdp.project.history.miletaskcommentupdated2","sdp.project.history.miletaskcommentupdated3"});
		map.put("DELETE_milestonetaskComment",new String[]{"sdp.project.history.miletaskcommentdelete0","sdp.project.history.miletaskcommentdelete1","sdp.project.history.miletaskcommentdelete2","sdp.project.history.miletaskcommentdelete3"});

		map.put("ADD_milestonetaskCommentReply",new String[]{"sdp.project.history.miletaskcommentreplyadded0","sdp.project.history.miletaskcommentreplyadded1","sdp.project.history.miletaskcommentreplyadded2","sdp.project.history.miletaskcommentreplyadded3"});
		map.put("UPDATE_milestonetaskCommentReply",new String[]{"sdp.project.history.miletaskcommentreplyupdated0","sdp.project.history.miletaskcommentreplyupdated1","sdp.project.history.miletaskcommentreplyupdated2","sdp.project.history.miletaskcommentreplyupdated3"});
		map.put("DELETE_milestonetaskCommentReply",new String[]{"sdp.project.history.miletaskcommentreplydelete0","sdp.project.history.miletaskcommentreplydelete1","sdp.project.history.miletaskcommentreplydelete2","sdp.project.history.miletaskcommentreplydelete3"});

		map.put("ADD_projecttask",new String[]{"sdp.project.history.taskadded0","sdp.project.history.taskadded1"});
		map.put("UPDATE_projecttask",new String[]{"sdp.project.history.taskupdated0","sdp.project.history.taskupdated1","sdp.project.history.taskupdated2"});
		map.put("DELETE_projecttask",new String[]{"sdp.project.history.taskdelete0","sdp.project.history.taskdelete1"});

		map.put("ADD_projecttaskCommentReply",new String[]{"sdp.project.history.taskcommentreplyadded0","sdp.project.history.taskcommentreplyadded1","sdp.project.history.taskcommentreplyadded2"});
		map.put("UPDATE_projecttaskCommentReply",new String[]{"sdp.project.history.taskcommentreplyupdated0","sdp.project.history.taskcommentreplyupdated1","sdp.project.history.taskcommentreplyupdated2"});
		map.put("DELETE_projecttaskCommentReply",new String[]{"sdp.project.history.taskcommentreplydelete0","sdp.project.history.taskcommentreplydelete1","sdp.project.history.taskcommentreplydelete2"});

		map.put("ADD_projecttaskComment",new String[]{"sdp.project.history.taskcommentadded0","sdp.project.history.taskcommentadded1","sdp.project.history.taskcommentadded2"});
		map.put("UPDATE_projecttaskComment",new String[]{"sdp.project.history.taskcommentupdated0","sdp.project.history.taskcommentupdated1","sdp.project.history.taskcommentupdated2"});
		map.put("DELETE_projecttaskComment",new String[]{"sdp.project.history.taskcommentdelete0","sdp.project.history.taskcommentdelete1","sdp.project.history.taskcommentdelete2"});

		map.put("ADD_milestonetask",new String[]{"sdp.project.history.miletaskadded0","sdp.project.history.miletaskadded1","sdp.project.history.miletaskadded2"});
		map.put("UPDATE_milestonetask",new String[]{"sdp.project.history.miletaskupdated0","sdp.project.history.miletaskupdated1","sdp.project.history.miletaskupdated2","sdp.project.history.miletaskupdated3"});
		map.put("DELETE_milestonetask",new String[]{"sdp.project.history.miletaskdelete0","sdp.project.history.miletaskdelete1","sdp.project.history.miletaskdelete2"});

		map.put("ADD_TaskAttachment",new String[]{"sdp.task.history.taskattachmentadded0","sdp.task.history.taskattachmentadded1","sdp.task.history.taskattachmentadded2","sdp.task.history.taskattachmentadded3"});
		map.put("DELETE_TaskAttachment",new String[]{"sdp.task.history.taskattachmentdeleted0","sdp.task.history.taskattachmentdeleted1","sdp.task.history.taskattachmentdeleted2","sdp.task.history.taskattachmentdeleted3"});

		map.put("ADD_Parent",new String[]{"sdp.project.history.taskmadeparent0","sdp.project.history.taskmadeparent1","sdp.project.history.taskmadeparent2","sdp.project.history.taskmadeparent3"});
		map.put("ADD_Child",new String[]{"sdp.project.history.taskmadechild0","sdp.project.history.taskmadechild1","sdp.project.history.taskmadechild2","sdp.project.history.taskmadechild3"}); 
		map.put("DELETE_Parent",new String[]{"sdp.project.history.taskdeleteparent0","sdp.project.history.taskdeleteparent1","sdp.project.history.taskdeleteparent2","sdp.project.history.taskdeleteparent3"}); 
		map.put("DELETE_Child",new String[]{"sdp.project.history.taskdeletechild0","sdp.project.history.taskdeletechild1","sdp.project.history.taskdeletechild2","sdp.project.history.taskdeletechild3"}); 

		if(operation.contains("requesttaskComment") || operation.contains("problemtaskComment") || operation.contains("changetaskComment") || operation.contains("generaltaskComment")){
			if(operation.contains("Reply")){
				if(operation.contains("ADD")){
					operation="ADD_projecttaskCommentReply";
				}
				else if(operation.contains("UPDATE")){
					operation="UPDATE_projecttaskCommentReply";
				}
				else if(operation.contains("DELETE")){
					operation="DELETE_projecttaskCommentReply";
				}
			}
			else{
				if(operation.contains("ADD")){
					operation="ADD_projecttaskComment";
				}
				else if(operation.contains("UPDATE")){
					operation="UPDATE_projecttaskComment";
				}
				else if(operation.contains("DELETE")){
					operation="DELETE_projecttaskComment";
				}
			}
			level=0;
		}
		else if(operation.contains("requesttask") || operation.contains("problemtask") || operation.contains("changetask") || operation.contains("generaltask")){
			if(operation.contains("UPDATE")){
				operation="UPDATE_projecttask";
			}
			level=0;
		}
		else if(operation.contains("ADD_Parent")){
			levelArray = (String[])map.get("ADD_Parent");
			return levelArray[level];
		}
		else if(operation.contains("ADD_Child")){
			levelArray = (String[])map.get("ADD_Child");
			return levelArray[level];
		}
		else if(operation.contains("DELETE_Parent")){
			levelArray = (String[])map.get("DELETE_Parent");
			return levelArray[level];
		}
		else if(operation.contains("DELETE_Child")){
			levelArray = (String[])map.get("DELETE_Child");
			return levelArray[level];
		}

		levelArray = (String[])map.get(operation);
		return levelArray[level];
	}

	/**
	 * Milestone operations are looked up by exact name. A level of 0 means milestone listing, 1
	 * project listing and 2 recent updates, except for ADD and DELETE, whose arrays stop at level
	 * 1.
	 */
	private String getMileStoneLevelKey(int level,String operation) throws Exception {
		String[] levelKeysArray;
		HashMap map = new HashMap();
		map.put("ADD_milestoneComment",new String[]{"sdp.project.history.milestonecommentadded0","sdp.project.history.milestonecommentadded1","sdp.project.history.milestonecommentadded2"});
		map.put("UPDATE_milestoneComment",new String[]{"sdp.project.history.milestonecommentupdated0","sdp.project.history.milestonecommentupdated1","sdp.project.history.milestonecommentupdated2"});
		map.put("DELETE_milestoneComment",new String[]{"sdp.project.history.milestonecommentdelete0","sdp.project.history.milestonecommentdelete1","sdp.project.history.milestonecommentdelete2"});

		map.put("ADD_milestoneCommentReply",new String[]{"sdp.project.history.milestonecommentreplyadded0","sdp.project.history.milestonecommentreplyadded1","sdp.project.history.milestonecommentreplyadded2"});
		map.put("UPDATE_milestoneCommentReply",new String[]{"sdp.project.history.milestonecommentreplyupdated0","sdp.project.history.milestonecommentreplyupdated1","sdp.project.history.milestonecommentreplyupdated2"});
		map.put("DELETE_milestoneCommentReply",new String[]{"sdp.project.history.milestonecommentreplydelete0","sdp.project.history.milestonecommentreplydelete1","sdp.project.history.milestonecommentreplydelete2"});

		map.put("ADD_milestone",new String[]{"sdp.project.history.milestoneadded0","sdp.project.history.milestoneadded1"});
		map.put("UPDATE_milestone",new String[]{"sdp.project.history.milestoneupdated0","sdp.project.history.milestoneupdated1","sdp.project.history.milestoneupdated2"});
		map.put("DELETE_milestone",new String[]{"sdp.project.history.milestonedelete0","sdp.project.history.milestonedelete1"});

		map.put("ADD_MileStoneAttachment",new String[]{"sdp.project.history.milestoneattachmentadded0","sdp.project.history.milestoneattachmentadded1","sdp.project.history.milestoneattachmentadded2"});
		map.put("DELETE_MileStoneAttachment",new String[]{"sdp.project.history.milestoneattachmentdeleted0","sdp.project.history.milestoneattachmentdeleted1","sdp.project.history.milestoneattachmentdeleted2"});

		levelKeysArray = (String[])map.get(operation);

		return levelKeysArray[level];	 		
	}

	/**
	 * Covers project operations and everything getEntityFromOperation counts as project, including
	 * change and request association. ADD_project and DELETE_project have only a level 0 key.
	 */
	private String getProjectLevelKey(int level,String operation) throws Exception {
		String[] levelKeysArray;
		HashMap map = new HashMap();

		map.put("ADD_projectComment",new String[]{"sdp.project.history.projectcommentadded0","sdp.project.history.projectcommentadded1"});
		map.put("UPDATE_projectComment",new String[]{"sdp.project.history.projectcommentupdated0","sdp.project.history.projectcommentupdated1"});
		map.put("DELETE_projectComment",new String[]{"sdp.project.history.projectcommentdelete0","sdp.project.history.projectcommentdelete1"});

		map.put("ADD_projectCommentReply",new String[]{"sdp.project.history.projectcommentreplyadded0","sdp.project.history.projectcommentreplyadded1"});
		map.put("UPDATE_projectCommentReply",new String[]{"sdp.project.history.projectcommentreplyupdated0","sdp.project.history.projectcommentreplyupdated1"});
		map.put("DELETE_projectCommentReply",new String[]{"sdp.project.history.projectcommentreplydelete0","sdp.project.history.projectcommentreplydelete1"});

		map.put("ADD_project",new String[]{"sdp.project.history.projectadded0"});
		map.put("UPDATE_project",new String[]{"sdp.project.history.projectupdated0","sdp.project.history.projectupdated1"});
		map.put("DELETE_project",new String[]{"sdp.project.history.projectdelete0"});

		map.put("ADD_ProjectAttachment",new String[]{"sdp.project.history.projectattachmentadded0","sdp.project.history.projectattachmentadded1"});
		map.put("DELETE_ProjectAttachment",new String[]{"sdp.project.history.projectattachmentdeleted0","sdp.project.history.projectattachmentdeleted1"});

		map.put("ADD_projectMember",new String[]{"sdp.project.history.projectmemberadded0","sdp.project.history.projectmemberadded1"});
		map.put("UPDATE_projectMember",new String[]{"sdp.project.history.projectmemberupdated0","sdp.project.history.projectmemberupdated1"});
		map.put("DELETE_projectMember",new String[]{"sdp.project.history.projectmemberdeleted0","sdp.project.history.projectmemberdeleted1"});


		//Change Association
		map.put("ADD_parentChangeAssociation",new String[]{"sdp.project.history.parentchangeassociated0","sdp.project.history.parentchangeassociated1"});
		map.put("DELETE_parentChangeAssociation",new String[]{"sdp.project.history.parentchangedissociated0","sdp.project.history.parentchangedissociated1"});
		map.put("ADD_parentProjectAssociation",new String[]{"sdp.project.history.childchangeassociated0","sdp.project.history.childchangeassociated1"});
		map.put("DELETE_parentProjectAssociation",new String[]{"sdp.project.history.childchangedissociated0","sdp.project.history.childchangedissociated1"});
		//Request Association
		map.put("ADD_requestAssociation",new String[]{"sdp.project.history.requestassociated0","sdp.project.history.requestassociated1"});
		map.put("DELETE_requestAssociation",new String[]{"sdp.project.history.requestdisassociated0","sdp.project.history.requestdisassociated1"});


		levelKeysArray = (String[])map.get(operation);

		return levelKeysArray[level];

	}

	/**
	 * Extra billing and hour columns get keys only when isMSPLicense() holds; otherwise they fall
	 * back to their raw names in getHistoryAttributeI18N.
	 */
	private String getWorklogAttributeToKey(Object attribute) throws Exception{
		String attribute1 = attribute+"";
		HashMap map = new HashMap();
		map.put("Chargeid","sdp.common.worklogattribute.chargeid");
		map.put("Createdtime","sdp.common.worklogattribute.createdtime");
		map.put("Technicianid","sdp.project.taskattribute.ownerid");
		map.put("Timespent","sdp.project.projectworklogattribute.timespent");
		map.put("Tech_charge","sdp.common.worklogattribute.tech_charge");
		map.put("Description","sdp.common.worklogattribute.description");
		map.put("Other_charge","sdp.common.worklogattribute.other_charge");
		map.put("Total_charge","sdp.common.worklogattribute.total_charge");
		map.put("Ts_endtime","sdp.admin.operatinghours.workingtime.endtime");
		map.put("Ts_starttime","sdp.admin.operatinghours.workingtime.starttime");
		map.put("Inc_nonOperationalHours", "sdp.request.details.worklog.includenonoperatinalhours");

		if(ServiceDeskUtil.getInstance().isMSPLicense()){
			map.put("NonBillable", "sdp.common.worklogattribute.nonbillable");
			map.put("OperationalHours", "sdp.common.worklogattribute.operationalhours");
			map.put("NonOperationalHours", "sdp.common.worklogattribute.nonoperationalhours");
			map.put("WeekendHours", "sdp.common.worklogattribute.weekendhours");
			map.put("HolidayHours", "sdp.common.worklogattribute.holidayhours");
			map.put("ContractId", "msp.contract.name");
			map.put("OperationalMinutes", "sdp.common.worklogattribute.operationalminutes");
			map.put("NonOperationalMinutes", "sdp.common.worklogattribute.nonoperationalminutes");
			map.put("WeekendMinutes", "sdp.common.worklogattribute.weekendminutes");
			map.put("HolidayMinutes", "sdp.common.worklogattribute.holidayminutes");
			map.put("Additional Cost Descritpion", "sdp.msp.request.worklog.additionalcostdesc");
			map.put("Additional Cost Quantity", "sdp.msp.request.worklog.additionalcostquan");
			map.put("Additional Cost Price", "sdp.msp.request.worklog.additionalcostpri");
		}
		return (String)map.get(attribute);

	}

	/**
	 * Column names are matched case-sensitively, as written into the milestone history diff.
	 */
	private String getMileStoneAttributeToKey(Object attribute)  throws Exception{
		HashMap map = new HashMap();

		map.put("Milestoneid","sdp.project.milestoneattribute.milestoneid");
		map.put("Estimatedhours","sdp.project.milestoneattribute.estimatedhours");
		map.put("Actualtaskhours","sdp.project.milestoneattribute.actualtaskhours");
		map.put("Duration","sdp.project.milestoneattribute.duration");
		map.put("Milestoneindex","sdp.project.milestoneattribute.milestoneindex");
		map.put("Ownerid","sdp.project.milestoneattribute.ownerid");
		map.put("Priorityid","sdp.project.milestoneattribute.priorityid");
		map.put("Projectedend","sdp.project.projectattribute.projectedend");
		map.put("Statusid","sdp.project.milestoneattribute.statusid");
		map.put("Actualstarttime","sdp.project.milestoneattribute.actualstarttime");
		map.put("Title","sdp.project.milestoneattribute.title");
		map.put("Scheduledstarttime","sdp.project.milestoneattribute.scheduledstarttime");
		map.put("Scheduledendtime","sdp.project.milestoneattribute.scheduledendtime");
		map.put("Actualendtime","sdp.project.milestoneattribute.actualendtime");
		map.put("Per_of_completion","sdp.project.milestoneattribute.per_of_completion");
		map.put("Description","sdp.project.milestoneattribute.description");
		map.put("Comments","sdp.project.projectattribute.comment");		
		map.put("FileName","sdp.project.historyattribute.attachmentname");

		return (String)map.get(attribute);

	}

	/**
	 * Also serves project members, change associations and request associations, because
	 * getHistoryAttributeI18N sends every operation not counted as task, milestone or worklog
	 * here.
	 */
	private String getProjectAttributeToKey(Object attribute) throws Exception{
		HashMap map = new HashMap();

		map.put("Projectid","sdp.project.milestoneattribute.projectid");
		map.put("TaskID","sdp.task.taskid");
		map.put("Projectcode","sdp.project.projectattribute.projectcode");
		map.put("Title","sdp.project.projectattribute.title");
		map.put("Description","sdp.project.projectattribute.description");
		map.put("Ownerid","sdp.project.projectattribute.ownerid");

		map.put("Scheduledstarttime","sdp.project.projectattribute.scheduledstarttime");
		map.put("Scheduledendtime","sdp.project.projectattribute.scheduledendtime");
		map.put("Actualstarttime","sdp.project.projectattribute.actualstarttime");
		map.put("Actualendtime","sdp.project.projectattribute.actualendtime");
		map.put("Projectedend","sdp.project.projectattribute.projectedend");

		map.put("Statusid","sdp.project.projectattribute.statusid");
		map.put("Priorityid","sdp.project.projectattribute.priorityid");
		map.put("Projecttypeid","sdp.project.projectattribute.projecttypeid");

		map.put("Estimatedhours","sdp.project.projectattribute.estimatedhours");
		map.put("Actualtaskhours","sdp.project.projectattribute.actualtaskhours");

		map.put("Inc_emp_cost","sdp.project.projectattribute.inc_emp_cost");
		map.put("Basecost_perhour","sdp.project.projectattribute.basecost_perhour");
		map.put("Estimatedcost","sdp.project.projectattribute.estimatedcost");
		map.put("Comments","sdp.project.projectattribute.comment");
		map.put("FileName","sdp.project.historyattribute.attachmentname");

		map.put("Userid","sdp.purchase.printview.name");
		map.put("Roleid","sdp.admin.role");
		map.put("Isactive","sdp.project.projectmembersattribute.userstatus");

		//Changes
		map.put("SiteID","sdp.requests.common.site");
		map.put("Changeid","sdp.change.changeId");
		map.put("AssocChangeTitle","sdp.reports.tasks.changetitle");
		map.put("WORKORDERID","sdp.requests.common.requestid");
		map.put("AssocRequestTitle","sdp.leftpanel.quickcreate.requesttitle");
		//Department
		map.put("DepartmentId","sdp.project.projectattribute.department");
		map.put("Requestedby","sdp.project.projectattribute.requestedby");


		return (String)map.get(attribute);

	}

	/**
	 * Makes one getUserName call per distinct user; the ids are expected to be Long values.
	 */
	private HashMap getUsersMap(ArrayList userList) throws Exception{
		HashMap userMap = new HashMap();
		for(int i=0;i<userList.size();i++){
			userMap.put(userList.get(i),ServiceDeskUtil.getInstance().getUserName((Long)userList.get(i)));
		}
		return userMap;
	}
	/**
	 * A project history diff names its field by the key its column was written under ("Title",
	 * "ScheduledStartTime", "Ownerid", or the field's own name); the API shows the entity's field
	 * there, with its name and display name. A key that no field of the entity has stays as the name.
	 */
	public JSONObject convertHistoryDiffFieldNames(JSONObject histDiff, String entityName) throws Exception {
		// A missing "field" reads as "", which matches no field unless a field is named "" and so
		// stays as the name.
		String key = histDiff.optString("field");
		Entity entity = Entity.getByName(entityName);
		Field found = null;
		if (entity != null) {
			// The first field in the entity's list that matches wins. A match is an exact name,
			// or, for a field with a real column, the column name ignoring case or the task
			// attribute key derived from that column. For example, key "Title" matches column
			// "TITLE".
			for (Field field : entity.getFields()) {
				String column = field.getColumnName();
				if (key.equals(field.getName()) || (column != null && !field.isDummyColumn()
						&& (key.equalsIgnoreCase(column) || key.equals(TaskUtil.getInstance().getTaskAttributeToKey(column))))) {
					found = field;
					break;
				}
			}
		}
		// The plain "field" string is replaced by an object, so callers receive {name,
		// display_name} instead; display_name is added only when the matched field has one.
		JSONObject fieldObject = new JSONObject().put("name", found == null ? key : found.getName());
		if (found != null && found.getDisplay_name() != null) {
			fieldObject.put("display_name", SDPAPIUtil.getI18NString(found.getDisplay_name()));
		}
		histDiff.put("field", fieldObject);
		return histDiff;
	}
}
