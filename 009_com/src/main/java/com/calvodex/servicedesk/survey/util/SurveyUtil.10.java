package com.calvodex.servicedesk.survey.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SurveyUtil {

    private static Logger logger = Logger.getLogger(SurveyUtil.class.getName());
    private HdServiceDeskUtil sdUtil;
    private SDResourceBundle bnd;
    private Map<String, Criteria> criteriaMap                      = new HashMap<>();
    private Map<Long, Map<String, AtomicLong>> surveyVsCountMap   = new HashMap<>();
    private static Map<Long, SurveyTypeEnum> surveyTypeEnumMap  = null;
	/**
	 * Each id matches the TYPEID values that surveyTypeEnumMap is looked up with.
	 */
	private enum SurveyTypeEnum{
    	INCIDENT(1L), SERVICE(2L), INCIDENTNSERVICE(3L),PERIODIC(4L);
    	private Long idVal;
    	private SurveyTypeEnum(Long id) {
    		this.idVal = id;
		}
		public Long getTypeId(){
    		return this.idVal;
    	}
    }
    /**
     * Builds the criteria for counting this survey's closed tickets that were completed relative
     * to its STARTTIME, narrowed by ticket kind and survey mode.
     */
    public Criteria getCountCritForSurvey(Criteria surveyCrit, Row sRow, DataObject woDO) throws Exception {

        Long startTime = (Long) sRow.get("STARTTIME");
        int mode = (int) sRow.get("SURVEYMODE");
        Row wRow = woDO.getRow("WorkOrder");

        boolean isServiceSurvey = (boolean) wRow.get("IS_CATALOG_TEMPLATE");
        Long requesterID = (Long) wRow.get("REQUESTERID");
        Long ownerID = null;
        if(woDO.containsTable("WorkOrderStates")){
            Row wsRow = woDO.getRow("WorkOrderStates");
            ownerID = (Long)wsRow.get("OWNERID");
        }
        Criteria woCrit = null;
        
        // The closed-status criterion is kept in criteriaMap, so the StatusDefinition lookup runs
        // at most once per SurveyUtil instance.
        Criteria closedCrit = criteriaMap.get("isTicketClosed");
        if(closedCrit == null) {
        	closedCrit = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), getClosedStatusID(), 0);
        	criteriaMap.put("isTicketClosed", closedCrit);
        }
        if (surveyCrit != null) {
            woCrit = surveyCrit.and(closedCrit);
        } else {
        	woCrit = closedCrit;
        }
        
        Long groupID = (Long) sRow.get("TYPEID");
        SurveyTypeEnum typeEnum = surveyTypeEnumMap.get(groupID);
        // Combined incident-and-service surveys count every closed ticket. Other types count only
        // tickets of the same kind (catalog or not) as this one.
        if (typeEnum != SurveyTypeEnum.INCIDENTNSERVICE) {
        	Criteria groupCrit = criteriaMap.get("isServiceSurvey_"+isServiceSurvey);
        	if(groupCrit == null) {
        		groupCrit = new Criteria(Column.getColumn("WorkOrder", "IS_CATALOG_TEMPLATE"), isServiceSurvey, 0);

        	}
            woCrit = woCrit.and(groupCrit);
        }
        Criteria startTimeCrit = new Criteria(Column.getColumn("WorkOrder", "COMPLETEDTIME"), startTime, 4);
        woCrit = woCrit.and(startTimeCrit);
        // Mode 3 counts only tickets of this ticket's requester, and mode 4 only tickets of its
        // owner. ownerID stays null when woDO has no WorkOrderStates row.
        if (mode == 3) {
            woCrit = woCrit.and(new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"), requesterID, 0));
        } else if (mode == 4) {
            woCrit = woCrit.and(new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), ownerID, 0));
        }
        return woCrit;
    }
    /**
     * The inner key joins user and start time, e.g. user 5 and start 1000 give "5_1000". A later
     * call with the same key replaces the stored counter.
     */
    public void updateSurveyCountMap(Long surveyID, Long userID, Long startTime, AtomicLong count,int mode) {
        if (surveyVsCountMap.get(surveyID) == null) {
            Map innerMap = new HashMap();
            innerMap.put(userID + "_" + startTime, count);
            surveyVsCountMap.put(surveyID, innerMap);
        } else {
            surveyVsCountMap.get(surveyID).put(userID + "_" + startTime, count);
        }

    }
    /**
     * Expects a StatusDefinition row whose INTERNALNAME is "Closed". Only the first matching row
     * is read.
     */
    private Long getClosedStatusID() throws Exception {
    	SelectQueryImpl sql = new SelectQueryImpl(new Table("StatusDefinition"));
    	sql.addSelectColumn(new Column("StatusDefinition", "STATUSID"));
    	Criteria crit = new Criteria(Column.getColumn("StatusDefinition", "INTERNALNAME"), "Closed", 0);
    	sql.setCriteria(crit);
    	DataObject dobj = DataAccessUtil.getInstance().get(sql);
    	Row r = dobj.getRow("StatusDefinition");
    	return (Long) r.get("STATUSID");
    }
    /**
     * RANK holds the survey order as JSON array text, and only the first Survey_Order row is used.
     * The cached copy is tied to the Survey_Order table. An empty array is returned but not
     * cached, so the table is queried again on every call until a row exists.
     */
    public JSONArray getSurveyOrder() throws Exception {
        List tableNames = new ArrayList(1);
        tableNames.add("Survey_Order");
        JSONArray order = (JSONArray) CacheManager.getCacheRepository().getFromCache("SURVEY_ORDER", tableNames, true);
        if (order == null) {
            SelectQuery sqi = new SelectQueryImpl(new Table("Survey_Order"));
            sqi.addSelectColumn(new Column("Survey_Order", "*"));
            DataObject orderDO = DataAccessUtil.getInstance().get(sqi);
            logger.log(Level.SEVERE, "orderDO : " + orderDO);
            if (orderDO.containsTable("Survey_Order")) {
                Row orderRow = orderDO.getRow("Survey_Order");
                order = new JSONArray((String) orderRow.get("RANK"));
                CacheManager.getCacheRepository().addToCache("SURVEY_ORDER", order, tableNames);
            } else {
                order = new JSONArray();
            }
        }
        return order;
    }
    /**
     * Returns false as soon as any survey common rule's criteria match the ticket. Returns true
     * when exceptions are not allowed, when there are no rules, or when no rule has criteria.
     */
    private boolean checkGlobalRuleForTicket(DataObject woDO) throws Exception{
    	if(allowException()) {
	    	Criteria queryCriteria = null;
	        SelectQuery sq = null;
	        DataObject exclusionDO = getCommonRulesNew();
	        Iterator ruleRows = exclusionDO.getRows("CommonRule_SelectQuery");
	        while(ruleRows.hasNext()) {
	        	Row critRows = (Row)ruleRows.next();
	        	Long queryID = (Long)critRows.get("QUERYID");
	        	sq = QueryUtil.getSelectQuery(queryID);
	        	queryCriteria = sq.getCriteria();
	        	if(queryCriteria!=null) {
	        		boolean checkSurvey = matches(woDO, queryCriteria);
	        		if(checkSurvey) {
	        			logger.log(Level.FINE, "checkGlobalRuleForTicket matching rule returning false");
	        			return false;
	        		}else {
	        			logger.log(Level.FINE, "checkGlobalRuleForTicket not matching rule");
	        		}
	        	}
	        }
    	}
        return true;
    }
    /**
     * Rules are sorted by COMMONRULESQID so they are checked in a fixed order. The result is
     * cached even when no survey rule exists.
     */
    private DataObject getCommonRulesNew() throws Exception {
        List tableNames = new ArrayList(1);
        tableNames.add("CommonRule_SelectQuery");
        DataObject globalRuleDo = (DataObject) CacheManager.getCacheRepository().getFromCache("SURVEY_COMMON_RULE", tableNames, true);
        if (globalRuleDo == null) {
            SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("CommonRule_SelectQuery"));
            SortColumn scForRule = new SortColumn(Column.getColumn("CommonRule_SelectQuery", "COMMONRULESQID"), true);
            sqi.addSortColumn(scForRule);
            Criteria crit = new Criteria(Column.getColumn("CommonRule_SelectQuery", "MODULENAME"), "survey", 0);
            sqi.setCriteria(crit);
            sqi.addSelectColumn(Column.getColumn("CommonRule_SelectQuery", "*"));
            globalRuleDo = DataAccessUtil.getInstance().get(sqi);
            CacheManager.getCacheRepository().addToCache("SURVEY_COMMON_RULE", globalRuleDo, tableNames);
        }
        return globalRuleDo;
    }
    /**
     * Picks a random share (PCTUSER percent) of the users returned by the survey's query and adds
     * a response entry for each one. Returns true only if at least one entry was added.
     */
    public boolean sendPeriodicSurvey(Row surveyRow) throws Exception
	{
		Long queryID = (Long) surveyRow.get("QUERYID");
		Long surveyID = (Long) surveyRow.get("SURVEYID");
		Long groupID = (Long) surveyRow.get("TYPEID");
		int pctUser = (int) surveyRow.get("PCTUSER");
		int loop_interval = (int) surveyRow.get("LOOPINTERVAL");
		
		boolean hasData = false;
		DataObject surveyListDO = SurveyUtil.getInstance().getSurveyListDO();
		DataObject updateDO = (DataObject) surveyListDO.clone();
		
        DataObject listDO = null;
    	
        SelectQuery sq = getPeriodicUserList(queryID,surveyID);
        
        Criteria crit = sq.getCriteria();
        crit = crit.and(new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), "@", 12));
        sq.setCriteria(crit);
        
        if(sq!=null)
        {
        	listDO = DataAccessUtil.getInstance().get(sq);
        	Iterator itr = listDO.getRows("SDUser");
        	List idList = new ArrayList();
        	while(itr.hasNext())
        	{
        		Row userRow = (Row) itr.next();
        		Long userID = (Long) userRow.get("USERID");
        		idList.add(userID);
        	}	
            // Shuffling makes each run pick a different random subset, because only the first
            // eligible users in list order get a survey.
            Collections.shuffle(idList);
            int ugSize = idList.size();
            logger.log(Level.SEVERE, "total users from all user groups is : " + ugSize);
            // Integer division rounds down, e.g. 7 users at 20% gives 140 / 100 = 1, and 3 users
            // at 20% gives 0, which the next check raises to 1.
            int limit = (idList.size() * pctUser) / 100;
			// The configured "PeriodicSurveyUserCap" caps the sample however large the percentage
			// is. Integer.parseInt throws if the value is missing or not numeric.
			int globalLimit = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("PeriodicSurveyUserCap", "Survey"));
			if(limit==0 && idList.size()>0)
			{
				limit = 1;
			}
			if(limit > globalLimit)
			{
				limit = globalLimit;
			}
			boolean excludeTech = excludeTechnician();
			boolean allowException = allowException();
			int j = 0;
			// Skipped users do not count towards the limit, so the loop keeps going until j
			// reaches the limit or the list runs out. Fewer than limit surveys go out when too
			// many users are excluded.
			for(int i = 0 ; i < ugSize && j<limit; i++)
			{
				Long userID = (Long) idList.get(i);
				boolean checkSurvey = false;
				// isTechnicianCheck is only called when technicians are excluded, because && stops
				// at the first false operand.
				if(excludeTech && (checkSurvey = HdServiceDeskUtil.getInstance().isTechnicianCheck(userID)))
				{
					continue;
				}
				boolean sendSurvey = true;
				if(allowException)
				{
					sendSurvey = checkGLobalRuleForPeriodic(userID);
				}
				if(sendSurvey)
				{
					hasData = true;
					addResponseEntry(surveyID, userID, null, groupID, true);
					j++;
				}
			}
            // A negative loop interval on a PERIODIC survey starts mailing right away instead of
            // waiting for a later run.
            if(loop_interval < 0)
    		{
            	if(surveyTypeEnumMap.get(groupID) == SurveyTypeEnum.PERIODIC)
            	{
            		startSendingMail();
            	}
    		}
            logger.log(Level.SEVERE, "Actual number of surveys sent : " + j);
			addHistory(surveyID, bnd.getString("sdp.admin.survey.history.sent")+" ."+bnd.getString("sdp.admin.survey.history.mailcount")+j);
        }
    	// LASTSURVEYTIME is stamped and saved whether or not any user got a survey. The update
    	// goes through a clone of the survey list DataObject.
    	surveyRow = (Row) surveyRow.clone();
    	surveyRow.set("LASTSURVEYTIME", System.currentTimeMillis());
    	updateDO.updateRow(surveyRow);
    	ResourcesUtil.getInstance().update(updateDO);
		return hasData;
	}
	
	public JSONArray getUserGroupList() throws Exception
	{
		JSONArray ugArr = new JSONArray();
		SelectQuery sq = (SelectQuery)new SelectQueryImpl(Table.getTable("UserGroups"));
		sq.addSelectColumn(Column.getColumn("UserGroups", "ID"));
		sq.addSelectColumn(Column.getColumn("UserGroups", "NAME"));
		SortColumn asc=new SortColumn(Column.getColumn("UserGroups", "NAME"), true);
		sq.addSortColumn(asc);
		DataObject ugDo = DataAccessUtil.getInstance().get(sq);
		
		Iterator itr = ugDo.getRows("UserGroups");
		while(itr.hasNext())
		{
			Row ugRow = (Row) itr.next();
			JSONObject ugObj = new JSONObject();
			ugObj.put("id", (Long) ugRow.get("ID"));
			ugObj.put("text", (String) ugRow.get("NAME"));
			
			ugArr.put(ugObj);
		}
		return ugArr;
	}
	
	/**
	 * Lists the languages this survey can still be translated into. IDs come from the survey's
	 * existing translations, and an entry without language_id contributes 0.
	 */
	public JSONArray getLanguageDO(Long surveyID) throws Exception
	{
        JSONArray usedLang = getTranslationList(surveyID,1);
        Long arrayVals[] = new Long[usedLang.length()];
        for(int i=0 ;i<usedLang.length();i++)
        {
        	arrayVals[i] = usedLang.optJSONObject(i).optLong("language_id");
        }
        String tableName="SurveyLanguages";
        Table table = Table.getTable(tableName);
        SelectQueryImpl sq = new SelectQueryImpl(table);
        SortColumn asc=new SortColumn(Column.getColumn("SurveyLanguages", "LANGUAGE"), true);
        sq.addSortColumn(asc);
        sq.addSelectColumn(Column.getColumn(tableName, "LANGUAGEID"));
        sq.addSelectColumn(Column.getColumn(tableName, "LANGUAGE"));
        // languages not yet used by this survey's translations
        Criteria c = new Criteria(new Column("SurveyLanguages", "MESSAGE"),null,0);
        c = c.and(new Criteria(new Column("SurveyLanguages", "LANGUAGEID"), arrayVals,9));
        sq.setCriteria(c);
       DataObject languageDO = ResourcesUtil.getInstance().get(sq);
        JSONArray langArr = new JSONArray();
        Iterator nlit=languageDO.getRows("SurveyLanguages");
        while(nlit.hasNext()){
            Row nlr=(Row)nlit.next();
            Long nlangid=(Long)nlr.get("LANGUAGEID");
            String nlang=(String)nlr.get("LANGUAGE");
            JSONObject langObj = new JSONObject();
            langObj.put("language_id", nlangid);
            langObj.put("language", nlang);

            langArr.put(langObj);
        }
		return langArr;
	}
	
	/**
	 * Criterion ids 1 to 16 match the cases in getCriteriaValues. Id 1 has no "values" key. Id 15
	 * holds two arrays, incident templates first and service templates second.
	 */
	public JSONArray getAllCriteriaValues() throws Exception
	{
		JSONArray critValuesArray = new JSONArray();
		for(int i=1; i<=16;i++)
        {
            JSONObject thisCriteria=new JSONObject();
            thisCriteria.put("criteria", i);
            if(i==1)
            {
                // requester criterion carries no values
                critValuesArray.put(thisCriteria);
            }
            else if (i==15)
            {
            	JSONArray templateValues=new JSONArray();
                // for Request template, we need values for INCIDENT and SERVICE
                JSONArray incidentTemplates=getInstance().getCriteriaValues(i,1);
                JSONArray serviceTemplates=getInstance().getCriteriaValues(i,2);
                
                templateValues.put(incidentTemplates);
                templateValues.put(serviceTemplates);
                
                thisCriteria.put("values", templateValues);
                critValuesArray.put(thisCriteria);
            }
            else
            {
            	thisCriteria.put("values", getInstance().getCriteriaValues(i,-1));
                critValuesArray.put(thisCriteria);
            }
        }
		return critValuesArray;
	}
	
	/**
	 * id selects the lookup table. Id 10 yields a single "Yes" entry, id 16 returns the modes
	 * directly, and any other unknown id yields an empty array. surveyGroupID matters only for id
	 * 15.
	 */
	public JSONArray getCriteriaValues(int id, int surveyGroupID) throws Exception
    {

        JSONArray critArr = new JSONArray();
        String tablename = null;
        String valueColumn=null;
        String titleColumn=null;

        Table table = null;
        Criteria criteria = null;
        Boolean siteRequired = false;
        Boolean subcatRequired = false;
        String siteColumn = null;
        String subCatColumn = null;

        switch (id) {
            case 2: //Departments
            {
                tablename = "DepartmentDefinition";
                valueColumn = "DEPTID";
                titleColumn = "DEPTNAME";
                table = new Table(tablename);
                siteRequired=true;
                siteColumn = "SITEID";
                break;
            }
            case 3: //Priorities
            {
                tablename = "PriorityDefinition";
                valueColumn = "PRIORITYID";
                titleColumn = "PRIORITYNAME";
                table = new Table(tablename);
                break;

            }
            case 4: //Categories
            {
                tablename = "CategoryDefinition";
                valueColumn = "CATEGORYID";
                titleColumn = "CATEGORYNAME";
                table = new Table(tablename);
                break;

            }
            case 5: //Levels
            {
                tablename = "LevelDefinition";
                valueColumn = "LEVELID";
                titleColumn = "LEVELNAME";
                table = new Table(tablename);
                break;

            }
            case 6: //Organizations
            {
                tablename = "SDOrganization";
                valueColumn = "ORG_ID";
                titleColumn = "NAME";
                criteria=new Criteria(new Column(tablename, valueColumn),1,5);
                table = new Table(tablename);
                break;

            }
            case 7: //Urgencies
            {
                tablename = "UrgencyDefinition";
                valueColumn = "URGENCYID";
                titleColumn = "NAME";
                table = new Table(tablename);
                break;

            }
            case 8: //Impacts
            {
                tablename = "ImpactDefinition";
                valueColumn = "IMPACTID";
                titleColumn = "NAME";
                table = new Table(tablename);
                break;

            }
            case 9: //Request Types
            {
                tablename = "RequestTypeDefinition";
                valueColumn = "REQUESTTYPEID";
                titleColumn = "NAME";
                table = new Table(tablename);
                break;

            }
            case 10: //Is Service
            {   
                JSONObject trueObj = new JSONObject();
                trueObj.put("VALUE", "1");
                trueObj.put("TITLE", bnd.getString("sdp.admin.settings.yes"));
                critArr.put(trueObj);
                break;

            }
            case 11: //Queues
            {
                tablename = "QueueDefinition";
                valueColumn = "QUEUEID";
                titleColumn = "QUEUENAME";
                table =  new Table(tablename);
                siteRequired = true;
                siteColumn = "SITEID";
                break;

            }
            case 12: //Subcategories
            {
                tablename = "SubCategoryDefinition";
                valueColumn = "SUBCATEGORYID";
                titleColumn = "NAME";
                table =  new Table(tablename);
                break;
            }
            case 13: //Items
            {
                tablename = "ItemDefinition";
                valueColumn = "ITEMID";
                titleColumn = "NAME";
                table =  new Table(tablename);
                subcatRequired = true;
                subCatColumn = "SUBCATEGORYID";
                break;
            }
            case 14: //Services
            {
                tablename = "ServiceDefinition";
                valueColumn = "SERVICEID";
                titleColumn = "NAME";
                table =  new Table(tablename);
                break;
            }
            case 15: //Request templates
            {
                tablename = "RequestTemplate_List";
                valueColumn = "TEMPLATEID";
                titleColumn = "TEMPLATENAME";
                table = new Table(tablename);
                // Group 1 lists only non-catalog templates and group 2 only catalog templates. Any
                // other group, such as -1, lists every template.
                if(surveyGroupID == 1)
                {
                	criteria=new Criteria(new Column("RequestTemplate_List", "IS_CATALOG_TEMPLATE"),false,0);
                }
                else if(surveyGroupID == 2)
                {
                	criteria=new Criteria(new Column("RequestTemplate_List", "IS_CATALOG_TEMPLATE"),true,0);
                }
                
                break;
            }
            case 16: //modes
            {
                Map hash=WorkOrderUtil.getInstance().modeDefinition();
                Iterator i=hash.keySet().iterator();
                while(i.hasNext()){
                    Object value = i.next();
                    Object title = hash.get(value);
                    JSONObject critObj = new JSONObject();
                    critObj.put("VALUE", value);
                    critObj.put("TITLE", title);
                    critArr.put(critObj);
                    
                }
                return critArr;
            }
            default: break;
        }
        // Ids 10 and unknown ids leave tablename null, so no query runs.
        if(tablename!=null && !tablename.isEmpty())
        {
	        SelectQueryImpl sq = new SelectQueryImpl(table);
	        sq.addSelectColumn(Column.getColumn(tablename, "*"));
	        sq.setCriteria(criteria);
	        DataObject critDO = ResourcesUtil.getInstance().get(sq);
	        Iterator itr=critDO.getRows(tablename);
	        while(itr.hasNext())
	        {
	            Row critRow=(Row)itr.next();
	            JSONObject critObj = new JSONObject();
	            critObj.put("VALUE", critRow.get(valueColumn));
	
	            if(siteRequired)
	            {
	                Long siteID = (Long)critRow.get(siteColumn);
	                if(siteID!=null)
	                {
	
	                    // Departments and queues show their site, e.g. "Finance (London)". A row
	                    // without a site shows the plain name.
	                    critObj.put("TITLE", critRow.get(titleColumn)+" ("+sdUtil.getSiteName(siteID)+")");
	                }
	                else
	                {
	                    critObj.put("TITLE", critRow.get(titleColumn));
	                }
	            }
	            else if(subcatRequired)
	            {
	                Long scID = (Long) critRow.get(subCatColumn);
	                if(scID!=null)
	                {
	                    String unassigned=bnd.getString("sdp.common.notassigned");
	                    // Items show their subcategory. The "not assigned" text is passed along
	                    // for getSubCategoryName to use.
	                    critObj.put("TITLE", critRow.get(titleColumn)+" ("+SDUtil.getSubCategoryName(scID, unassigned)+")");
	                }
	                else
	                {
	                    critObj.put("TITLE", critRow.get(titleColumn));
	                }
	            }
	            else
	            {
                    critObj.put("TITLE", critRow.get(titleColumn));
	            }
	            critArr.put(critObj);
	        }
        }
        logger.log(Level.FINE, "critArr is "+critArr);
        return critArr;
    }
}
