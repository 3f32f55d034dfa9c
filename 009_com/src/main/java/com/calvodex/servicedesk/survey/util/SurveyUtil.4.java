package com.calvodex.servicedesk.survey.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SurveyUtil {

	private static Logger logger = Logger.getLogger(SurveyUtil.class.getName());
	
	private int limitUserGroup;
	
	private int responseExpiry;

	private Boolean isExcludeTechnician = null;
	
	private Boolean exceptionAllowed = null;
	
	private HdServiceDeskUtil sdUtil;
	
	private SDResourceBundle bnd;
	
	public Long createPeriodicSelectQuery(final long[] ugArr, int isUpdate, Long queryID) throws Exception {
		logger.log(Level.FINE,"Inside createperiodicselectquery");
		// An empty group list stores nothing and returns -1. In update mode the old query row is
		// deleted first.
		if(ugArr.length < 1) {
			if(isUpdate == 1 && queryID != null) {
				ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("SelectQuery", "QUERYID"), queryID, QueryConstants.EQUAL));
			}
			return -1L;
		}
	
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("UserGroups"));
		query.addSelectColumn(new Column("UserGroups", "*"));
	    query.setCriteria(new Criteria(new Column("UserGroups", "ID"), ugArr, QueryConstants.IN));
	    // Update mode rewrites the existing query in place and keeps its id.
	    if(isUpdate == 1 && queryID != -1) {//update if exisiting object
	    	DataObject selectDO = QueryUtil.getSelectQueryDO(queryID);
	    	QueryUtil.updateDOWithSelectQuery(selectDO, query, queryID);
	    	ResourcesUtil.getInstance().update(selectDO);
	    }
	    else {
	    	DataObject dataobject = ResourcesUtil.getInstance().constructDataObject();
	    	Row row = QueryUtil.addSelectQueryIntoDO(query, dataobject);
	    	ResourcesUtil.getInstance().add(dataobject);
	    	// A new query's id is read from the row after the data object is added.
	    	queryID = (Long)row.get("QUERYID");
	    }
		return queryID;
	}
	
	public JSONArray getPeriodicCriteria(final Long queryID) throws Exception {
		logger.log(Level.FINE,"Inside createperiodiccriteria for query id " + queryID);
		JSONArray critArr = new JSONArray();
		// Negative ids, such as the -1 sentinel, give an empty array.
		if(queryID < 0) {
			return critArr;
		}
		SelectQuery sq = QueryUtil.getSelectQuery(queryID);
		Criteria crit = sq.getCriteria();
        Object obj = crit.getValue();
        Long[] ids = (Long[])obj;
        String name = crit.getColumn().getColumnName();
        crit.getColumn().getTableAlias();
        // Only a criteria on the ID column with an array value yields entries. Anything else gives
        // an empty array.
        if (obj != null && obj.getClass().isArray() && name.equals("ID")) {
        	for(int i=0;i<ids.length;i++) {
        		JSONObject critObj = new JSONObject();
        		logger.log(Level.INFO,"object value is "+ids[i]);
        		critObj.put("user_group", ids[i]);
        		critArr.put(critObj);
        	}
        }
        return critArr;
	}
	
	public SelectQuery getPeriodicUserList(Long queryID, Long surveyID) throws Exception {
		logger.log(Level.FINE,"getting select query for id" + queryID);
		SelectQuery mainQuery  = HdServiceDeskUtil.getInstance().getUserGroupsFilterQuery();
		Criteria mainCrit = null;
		// Zero or negative ids, including the -1 returned for an empty group list, mean no group
		// filter.
		if(queryID > 0) {//for existing periodic
	    	SelectQuery sq = QueryUtil.getSelectQuery(queryID);
	    	Criteria crit = sq.getCriteria();
	    	Object obj = crit.getValue();
	    	Long[] ids = (Long[])obj;
	    	SelectQuery query = new SelectQueryImpl(new Table("UserGroups"));
			query.addSelectColumn(new Column("UserGroups", "*"));
		    query.setCriteria(new Criteria(new Column("UserGroups", "ID"), ids, QueryConstants.IN));
		    DataObject ugDO = DataAccessUtil.getInstance().get(query);
		    logger.log(Level.INFO, "DataObject is " + ugDO);
		    Iterator itr = ugDO.getRows("UserGroups");
		    while(itr.hasNext()){
		    	Row ugRow = (Row)itr.next();
		    	Long qID = (Long)ugRow.get("QUERYID");
		    	SelectQuery ugQuery = QueryUtil.getSelectQuery(qID);
		    	Criteria ugCrit = ugQuery.getCriteria();
		    	// Each group's stored criteria are ORed, so a user in any selected group
		    	// qualifies.
		    	if(mainCrit == null) {
		    		mainCrit = ugCrit;
		    	}
		    	else {
		    		mainCrit = ugCrit.or(mainCrit);
		    	}
		    }
		}
		//custom logic to add contact info table
		Criteria emailCrit = new Criteria(new Column("AaaContactInfo", "EMAILID"),null,QueryConstants.NOT_EQUAL);
		// The non-null email filter is always applied. With no groups it is the only criteria.
		if(mainCrit == null) {
			mainCrit = emailCrit;
		}
		else {
			mainCrit = mainCrit.and(emailCrit);
		}
		//end of custom logic
		mainQuery.setCriteria(mainCrit);
		return mainQuery;
	}
	
	public JSONArray createTicketCriteria(Long queryID) throws Exception {
		logger.log(Level.FINE,"Inside createcriteria,querid is "+queryID);
		JSONArray critArr = new JSONArray();
		SelectQueryImpl sq = (SelectQueryImpl)QueryUtil.getSelectQuery(queryID);
		Criteria crit = sq.getCriteria();
		// Returns null, not an empty array, when the stored query has no criteria.
		if(crit == null) {
			return null;
		}
		return setCriteriaContents(crit,critArr,null);
	}
	
	/**
	 * Flattens a criteria tree into one array, left subtree before right, and drops grouping. Each
	 * leaf carries the operator joining it to what precedes it, and the first leaf gets "and". For
	 * (A or B) and C the result is A "and", B "or", C "and".
	 */
	public JSONArray setCriteriaContents(Criteria queryCriteria, JSONArray critArr,String comp) throws Exception {
		//This method should be used only if it is mandatory to get a flat JSONArray
		logger.log(Level.FINE,"Inside setCriteriaContents");
		Criteria right_criteria = queryCriteria.getRightCriteria();
		Criteria left_criteria = queryCriteria.getLeftCriteria();
		if(queryCriteria.getOperator() != null ) {
			comp = queryCriteria.getOperator().toLowerCase().trim();
		}
		if(comp == null) {
			comp = "and";//initial and
		}
		if(left_criteria == null && right_criteria == null) {
			critArr.put(getCriteriaJsonObject(queryCriteria, comp));
		}
		else if(left_criteria != null) {
			// The left side gets null so that its first leaf takes "and" or its own node's
			// operator, not the parent's.
			critArr = setCriteriaContents(left_criteria,critArr,null);
		}
		if(right_criteria != null) {
			// The right side inherits this node's operator, which links it to everything gathered
			// from the left.
			critArr = setCriteriaContents(right_criteria,critArr,comp);
		}
		return critArr;
	}
	
	public JSONObject getCriteriaJsonObject(Criteria crit, String comp) throws Exception {
		logger.log(Level.FINE,"Inside getCriteriaJsonObject");
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("operator", comp);
		String condVal = null;
		int compVal = crit.getComparator();
		Object obj = crit.getValue();
		JSONArray finalVal = new JSONArray();
		String selcrit = null;
		String name = crit.getColumn().getColumnName();
        crit.getColumn().getTableAlias();
        // Maps the column name to the numeric code sent as "column". Any column not listed leaves
        // it null.
        if(name.equals("REQUESTERID")) {
        	selcrit = "1";//Requester
        }
        else if(name.equals("DEPTID")) {
        	selcrit = "2";
        }
        else if(name.equals("PRIORITYID")) {
        	selcrit = "3";
        }
        else if(name.equals("CATEGORYID")) {
        	selcrit = "4";
        }
        else if(name.equals("LEVELID")) {
        	selcrit = "5";
        }
        else if(name.equals("SITEID")) {
        	selcrit = "6";
        }
        else if(name.equals("URGENCYID")) {
        	selcrit = "7";
        }
        else if(name.equals("IMPACTID")) {
        	selcrit = "8";
        }
        else if(name.equals("REQUESTTYPEID")) {
        	selcrit = "9";
        }
        else if(name.equals("ISVIPUSER")) {
        	selcrit = "10";
        }
        else if(name.equals("QUEUEID")) {
        	selcrit = "11";
        }
        else if(name.equals("SUBCATEGORYID")) {
		selcrit = "12";
	     }

	     else if(name.equals("ITEMID")) {
		selcrit = "13";
	     }
	     else if(name.equals("SERVICEID")) {
		selcrit = "14";
	     }
	     else if(name.equals("TEMPLATEID")) {
		selcrit = "15";
	     }	
	     else if(name.equals("MODEID")) {
	        	selcrit = "16";
	        }
        logger.log(Level.INFO,"selcrit "+selcrit);
        jsonObj.put("column",selcrit);
        if (obj != null && obj.getClass().isArray()) {
        	logger.log(Level.INFO,"inside if");
        	// Values are read back from the criteria's text. The first "(" after index 0 and the
        	// first ")" bound a comma-separated list, so values must not contain commas or closing
        	// parentheses.
        	String vals = crit.toString();
        	int startInd = vals.indexOf("(", 1);
        	int endInd = vals.indexOf(")");
        	vals = vals.substring(startInd + 1, endInd);
        	String[] values = vals.split(",");
        	for( int i=0; i<values.length; i++){
        		String preVal = values[i];
        		// Keeps the text from just after the first quote and drops the last character. For
        		// " '5'" that is indexes 2 to 3, giving "5". With no quote, indexOf gives -1, so
        		// the text starts at 0 and only the last character is cut.
        		preVal = preVal.substring(preVal.indexOf("'")+1, preVal.length()-1);
        		// A boolean value such as ISVIPUSER is sent as "1".
        		if ("true".equals(preVal)) {
        			preVal = "1";
        		}
        		// The == test matches because selcrit is only ever assigned string literals, and
        		// equal literals are the same interned object.
        		if(selcrit == "1") {//for requester
        			JSONObject requesterObject = new JSONObject();
            		requesterObject.put("id", preVal);
            		// The requester must be in the user cache with AaaUser and SDUser rows, and a
            		// non-null ISVIPUSER, or this step throws.
            		DataObject dataObject = ServiceDeskUtil.getInstance().getUserFromLRUCache(Long.parseLong(preVal));
            		String dispText = (String)dataObject.getRow("AaaUser").get("FIRST_NAME");
            		String emailString = null;
            		if (dataObject.containsTable("AaaContactInfo")) {
            			emailString = (String)dataObject.getRow("AaaContactInfo").get("EMAILID");
            			if (emailString != null) {
            				dispText += ", " + emailString;
            			}
            		}
            		requesterObject.put("dispText", dispText);
                    if ((Boolean)dataObject.getRow("SDUser").get("ISVIPUSER")) {
                        requesterObject.put("is_vip_user", true);
                    }
                    else {
                        requesterObject.put("is_vip_user", false);
                    }
            		finalVal.put(requesterObject);
        		}
        		else {
        			finalVal.put(preVal);
        		}
        	}
        	// Only these two comparators set "criteria". Any other leaves it null, as does a
        	// non-array value.
        	if(compVal == 8) {//include
        		condVal = "1";
        	}
        	else if(compVal == 9) {//exclude
        		condVal = "2";
        	}
        }
        jsonObj.put("criteria", condVal);
        jsonObj.put("criteriaVal", finalVal);
        logger.log(Level.FINE,"Inside getCriteriaJsonObject jsonObj is "+jsonObj.toString());
		return jsonObj;
	}
	
	public JSONObject getGlobalRules() throws Exception {
		JSONObject globalRuleObj = new JSONObject();
		JSONArray surveyCritJson = new JSONArray();
		DataObject RuleDO =	DataAccessUtil.getInstance().get("CommonRule_SelectQuery", new Criteria(Column.getColumn("CommonRule_SelectQuery","MODULENAME"),"survey",QueryConstants.EQUAL));
		// With no survey rules stored, "ruleArray" is an empty array.
		if(RuleDO.containsTable("CommonRule_SelectQuery")){
			surveyCritJson = CommonRuleUtil.getInstance().getCommonRuleJSON("survey",RuleDO);
		}
		globalRuleObj.put("ruleArray", surveyCritJson);
		// Both flags are sent as 1 or 0, not as booleans.
		if(excludeTechnician()) {
			globalRuleObj.put("excludeTechnician", 1);
		}
		else {
			globalRuleObj.put("excludeTechnician", 0);
		}
		if(allowException()) {
			globalRuleObj.put("allowException", 1);
		}
		else {
			globalRuleObj.put("allowException", 0);
		}
		logger.log(Level.FINE,"globalRuleObj is "+globalRuleObj.toString());
		return globalRuleObj;
	}
	
	public void updateGlobalRules(JSONArray critVal, int excludeTech, int allowException) throws Exception {
		// Saving replaces every survey rule: all existing rows for the module are deleted before
		// the new set is added.
		DataObject RuleDO =	DataAccessUtil.getInstance().get("CommonRule_SelectQuery", new Criteria(Column.getColumn("CommonRule_SelectQuery","MODULENAME"),"survey",QueryConstants.EQUAL));
		if(RuleDO.containsTable("CommonRule_SelectQuery")){
			ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("CommonRule_SelectQuery","MODULENAME"),"survey",QueryConstants.EQUAL));
		}
		RuleDO = ResourcesUtil.getInstance().constructDataObject();
		RuleDO = CommonRuleUtil.getInstance().saveCommonRuleSelectQuery(critVal,"survey",RuleDO);
		RuleDO = ResourcesUtil.getInstance().add(RuleDO);
		// The old value is read before the update so the system log can show the change.
		String oldExcludeTech = GlobalConfigUtil.getInstance().getGlobalConfigValue("ExcludeTechnician", "Survey");
		String oldExcludeTechString = "true";
		String newExcludeTechString = "true";
        oldExcludeTechString = oldExcludeTech;
		
		if(excludeTech == 1) {
			// The cached flags are set here so the getters below do not return values read before
			// this update.
			isExcludeTechnician = true;
		}
		else {
			isExcludeTechnician = false;
			newExcludeTechString = "false";
		}
		GlobalConfigUtil.getInstance().updateGlobalConfigValue("ExcludeTechnician", "Survey", newExcludeTechString);
		if(allowException == 1) {
			exceptionAllowed = true;
		}
		else {
			exceptionAllowed = false;
		}
		GlobalConfigUtil.getInstance().updateGlobalConfigValue("AllowException", "Survey", String.valueOf(exceptionAllowed));
		HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Survey Exclude Rules", "Exclude rules updated. ExcludeTechnician is changed from "+oldExcludeTechString+" to "+newExcludeTechString+" by "+sdUtil.getUserName(),"",2,2);
	}
		
	private DataObject getCommonRules() throws Exception {
		SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("CommonRule_SelectQuery"));
		// Rules come back in ascending rule id order.
		SortColumn scForRule = new SortColumn(Column.getColumn("CommonRule_SelectQuery", "COMMONRULESQID"), true);
		sqi.addSortColumn(scForRule);
		Criteria crit = new Criteria(Column.getColumn("CommonRule_SelectQuery","MODULENAME"), "survey", QueryConstants.EQUAL);
		sqi.setCriteria(crit);
		sqi.addSelectColumn(Column.getColumn("CommonRule_SelectQuery", "*"));
		DataObject commonDO = DataAccessUtil.getInstance().get(sqi);
		return commonDO;
	}
	
	/**
	 * Returns false on the first exclusion rule the user matches, and true when none match. Rules
	 * with no criteria are skipped.
	 */
	public boolean checkGLobalRuleForPeriodic(Long userID) throws Exception {
		DataObject userDO = HdServiceDeskUtil.getInstance().getUserFromLRUCache(userID);
		DataObject exclusionDO = getCommonRulesNew();
		Iterator ruleRows = exclusionDO.getRows("CommonRule_SelectQuery");
		while(ruleRows.hasNext()) {
			Row critRows = (Row) ruleRows.next();
			Long queryID = (Long)critRows.get("QUERYID");
			SelectQuery sq = QueryUtil.getSelectQuery(queryID);
			Criteria queryCriteria = sq.getCriteria(); //for each ruleRows we get each selectQuery from here 
			if(queryCriteria != null) {
				boolean checkSurvey = matches(userDO, queryCriteria);
				if(checkSurvey) {
					logger.log(Level.FINE,"matches exclusion criteria");
					return false;
				}
				else {
					logger.log(Level.FINE,"matches no exclusion criteria");
				}
			}
		}
		return true;
	}
	
	public int getUserGroupLimit() throws Exception {
		if(limitUserGroup == -1) {
			limitUserGroup = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("LimitUserGroup", "Survey"));
		}
		return limitUserGroup;
	}
	
	/**
	 * Falls back to 365 when no ResponseExpiry row exists. The result is cached once it is no
	 * longer -1.
	 */
	private int getExpiryPeriod() throws Exception {
		if (responseExpiry == -1) {
			Row globalRow = GlobalConfigUtil.getInstance().getGlobalConfigRow(null, "ResponseExpiry");
			if (globalRow != null) {
				responseExpiry = Integer.parseInt((String)globalRow.get("PARAMVALUE"));
			}
			else {
				responseExpiry = 365;
			}
		}
		return responseExpiry;
	}
	
	/**
	 * Read once per instance and then cached. Any stored value other than exactly "true" counts as
	 * false, and a missing value throws.
	 */
	private boolean excludeTechnician() throws Exception {
		if(isExcludeTechnician != null) {
			return isExcludeTechnician;
		}
		String param = GlobalConfigUtil.getInstance().getGlobalConfigValue("ExcludeTechnician", "Survey");
		if(param.equals("true")) {
			isExcludeTechnician = true;
		}
		else {
			isExcludeTechnician = false;
		}
		return isExcludeTechnician;
	}
	
	/**
	 * Cached like excludeTechnician(). Only the exact string "true" enables it.
	 */
	private boolean allowException() throws Exception {
		if(exceptionAllowed != null) {
			return exceptionAllowed;
		}
		String param = GlobalConfigUtil.getInstance().getGlobalConfigValue("AllowException", "Survey");
		if(param.equals("true")) {
			exceptionAllowed = true;
		}
		else{
			exceptionAllowed = false;
		}
		return exceptionAllowed;
	}
	
	public void addHistory(Long surveyID,String action) throws Exception{
		Long userID = sdUtil.getUserId();
		// When there is no current user, the entry is recorded under user id 1.
		if(userID == null){
			userID = 1L;
		}
		DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();
		Row historyRow = new Row("Survey_History");
    	historyRow.set("SURVEYID",surveyID);
    	historyRow.set("USERID",userID);
    	historyRow.set("OPERATIONTIME",new Long(System.currentTimeMillis()));
    	historyRow.set("ACTION",action);
    	historyDO.addRow(historyRow);
    	ResourcesUtil.getInstance().add(historyDO);
	}
	
	public JSONObject getSurveyHistory(Long surveyID) throws Exception {
		JSONObject historyObj = new JSONObject();
		DataObject historyDO = null;
		SelectQuery query = new SelectQueryImpl(new Table("Survey_History"));
		query.addSelectColumn(new Column("Survey_History", "*"));
		query.setCriteria(new Criteria(new Column("Survey_History", "SURVEYID"), surveyID, QueryConstants.EQUAL));
		// Newest entries come first.
		SortColumn sortColumn = new SortColumn(Column.getColumn("Survey_History", "OPERATIONTIME"), false);
	    query.addSortColumn(sortColumn);
		historyDO = DataAccessUtil.getInstance().get(query);
		JSONArray historyArr = new JSONArray();
		Iterator itr = historyDO.getRows("Survey_History");
		while(itr.hasNext()) {
			Row historyRow = (Row) itr.next();
			JSONObject rowObj = new JSONObject();
			Long userID = (Long)historyRow.get("USERID");
			rowObj.put("id", (Long)historyRow.get("HISTORYID"));
			rowObj.put("owner_name",this.sdUtil.getUserName(userID));
			// The action text is HTML-encoded before it goes into the response.
			rowObj.put("action", XSSEncoder.getInstance().encodeHTML((String)historyRow.get("ACTION")));
			rowObj.put("operation_date",HdServiceDeskUtil.getDateAsString(userID, (Long)historyRow.get("OPERATIONTIME"), "N/A"));
			rowObj.put("operation_hours",HdServiceDeskUtil.getTimeHrsMins(userID,(Long)historyRow.get("OPERATIONTIME"),"N/A"));	
			historyArr.put(rowObj);
		}
		historyObj.put("history", historyArr);
		return historyObj;
	}
	
	public JSONObject getSurveyComments(Long surveyID) throws Exception {
		JSONObject commentObj = new JSONObject();
		DataObject commentDO = null;
		SelectQuery query = new SelectQueryImpl(new Table("Survey_Config_Comment"));
		query.addSelectColumn(new Column("Survey_Config_Comment", "*"));
		query.setCriteria(new Criteria(new Column("Survey_Config_Comment", "SURVEYID"), surveyID, QueryConstants.EQUAL));
		// Comments are listed oldest first, ordered by comment id.
		SortColumn sc = new SortColumn(Column.getColumn("Survey_Config_Comment", "COMMENTID"), true);
		query.addSortColumn(sc);
		commentDO = DataAccessUtil.getInstance().get(query);
		JSONArray commentArr = new JSONArray();
		Iterator itr = commentDO.getRows("Survey_Config_Comment");
		while(itr.hasNext()) {
			Row commentRow = (Row) itr.next();
			JSONObject rowObj = new JSONObject();
			Long userID = (Long)commentRow.get("USERID");
			rowObj.put("id", (Long)commentRow.get("COMMENTID"));
			rowObj.put("user", this.sdUtil.getUserName(userID));
			rowObj.put("comment_text", (String)commentRow.get("COMMENTTEXT"));
			rowObj.put("comment_time", HdServiceDeskUtil.getTimeAsString(userID, (Long)commentRow.get("COMMENTTIME"),"N/A"));
			commentArr.put(rowObj);
		}
		commentObj.put("comments",commentArr);
		return commentObj;
	}

	public void addComment(Long surveyID, JSONObject commentObj) throws Exception {
		String cText = commentObj.optString("comment_text");
		Long userId = sdUtil.getUserId();
		DataObject commentDO = ResourcesUtil.getInstance().constructDataObject();
		Row commentRow = new Row("Survey_Config_Comment");
		commentRow.set("SURVEYID", surveyID);
		commentRow.set("USERID", userId);
		commentRow.set("COMMENTTIME", new Long(System.currentTimeMillis()));
		commentRow.set("COMMENTTEXT", cText);
		commentDO.addRow(commentRow);
		ResourcesUtil.getInstance().add(commentDO);
		// Every new comment also adds a history entry for the survey.
		addHistory(surveyID, this.bnd.getString("sdp.admin.survey.history.comment.added"));
	}
}
