package com.calvodex.servicedesk.survey.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.utils.DepartmentApiUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class SurveyUtil
{
    private static Logger logger = Logger.getLogger(SurveyUtil.class.getName());
    private HdServiceDeskUtil sdUtil;
    private SDResourceBundle bnd;
    private static Map<Long, SurveyTypeEnum> surveyTypeEnumMap = null;
        
    /**
     * Type ids 1 to 4 are the values matched against a survey row's TYPEID through
     * surveyTypeEnumMap.
     */
    private enum SurveyTypeEnum
    {
        INCIDENT   (1L), 
        SERVICE    (2L),
        INCIDENTNSERVICE (3L),
        PERIODIC (4L);

        private Long idVal;

        SurveyTypeEnum(Long id){
            this.idVal = id;
        }

        public Long getTypeId(){
            return this.idVal;
        }
    }

    /**
     * Picks a share of the users matched by the survey's query within the row's help desk and adds
     * one response entry for each. Returns true only if at least one entry was added.
     */
    public boolean sendPeriodicSurvey(Row surveyRow) throws Exception
    {
        Long queryID = (Long) surveyRow.get("QUERYID");
        Long surveyID = (Long) surveyRow.get("SURVEYID");
        Long groupID = (Long) surveyRow.get("TYPEID");
        int pctUser  = (Integer) surveyRow.get("PCTUSER");
        int loop_interval = (Integer) surveyRow.get("LOOPINTERVAL");
        boolean hasData = false;
        
        DataObject surveyListDO = this.getInstance().getSurveyListDO();
        // Updates are made on a clone, so updateRow does not alter the survey list object returned
        // by getSurveyListDO.
        DataObject updateDO = (DataObject) surveyListDO.clone();
        DataObject listDO = null;
        SelectQuery sq = this.getPeriodicUserList(queryID);
        Criteria crit = sq.getCriteria();
        // only users with an e-mail address
        crit = crit.and(new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), "@", 12));
        Criteria helpdeskCriteria = new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), surveyRow.getLong("HELPDESKID"), 0);
        sq.setCriteria(crit.and(helpdeskCriteria));
        
        if(sq != null)
        {
        	//excute the query
            listDO = DataAccessUtil.getInstance().get(sq);
            Iterator itr = listDO.getRows("AaaUser");
            List idList = new ArrayList();
            while(itr.hasNext()){
                Row userRow = (Row) itr.next();
                Long userID = (Long) userRow.get("USER_ID");
                idList.add(userID);
            }
            // Shuffling picks a random subset of the matching users on each run instead of always
            // the first ones the query returns.
            Collections.shuffle(idList);
            
            int ugSize = idList.size();
            logger.log(Level.FINE, "total users from all user groups is : {0}", ugSize);
            // Integer division rounds down, so 45 users at 10 percent gives 450 / 100 = 4 surveys.
            // Multiplying before dividing keeps small percentages from collapsing to zero too
            // early.
            int limit = (idList.size() * pctUser) / 100;
            int globalLimit = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("PeriodicSurveyUserCap", "Survey"));
            // A non-empty list always gets at least one survey, even when the percentage rounds
            // down to zero. For example, 5 users at 10 percent gives 0, which is raised to 1.
            if((limit == 0) && (idList.size() > 0))
            {
                limit = 1;
            }
            // The global cap from the "PeriodicSurveyUserCap" setting is applied last, so it wins
            // over the minimum of one. A non-numeric setting makes Integer.parseInt throw and
            // aborts the whole run.
            if(limit > globalLimit)
            {
                limit = globalLimit;
            }
            
            boolean excludeTech = this.excludeTechnician();
            boolean allowException = this.allowException();
            int j = 0;
            // Technicians and users refused by the global rule are skipped without counting toward
            // the limit, so later users in the shuffled list fill the quota. The loop ends when
            // the quota is reached or the list runs out.
            for(int i = 0; (i < ugSize) && (j < limit); i++)
            {
                Long userID = (Long) idList.get(i);
                boolean checkSurvey;
                if(excludeTech)
                {
                    checkSurvey = HdServiceDeskUtil.getInstance().isTechnicianCheck(userID);
                }
                else
                {
                    checkSurvey = false;
                }
                if(!checkSurvey)
                {
                    boolean sendSurvey = true;
                    if(allowException)
                    {
                        sendSurvey = this.checkGLobalRuleForPeriodic(userID);
                    }
                    if(sendSurvey)
                    {
                        hasData = true;
                        this.addResponseEntry(surveyID, userID, null, groupID, true);
                        j++;
                    }
                }
            }
            // Mail sending is started here only for a negative loop interval on a survey whose
            // type maps to PERIODIC.
            if(loop_interval < 0)
            {
            	if(surveyTypeEnumMap.get(groupID) == SurveyTypeEnum.PERIODIC)
            	{
            		this.startSendingMail();
            	}
            }
            logger.log(Level.INFO, "Actual number of surveys sent : {0}", j);
            this.addHistory(surveyID, bnd.getString("sdp.admin.survey.history.sent") + " ." + bnd.getString("sdp.admin.survey.history.mailcount") + j, "survey_main", "edit");
        }
        // The row is cloned before LASTSURVEYTIME is set, so the caller's row is left unchanged.
        // The timestamp is stored even when no survey was sent.
        surveyRow = (Row) surveyRow.clone();
        surveyRow.set("LASTSURVEYTIME", System.currentTimeMillis());
        updateDO.updateRow(surveyRow);
        ResourcesUtil.getInstance().update(updateDO);
        return hasData;
    }

    public JSONArray getUserGroupList() throws Exception
    {
        JSONArray ugArr = new JSONArray();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("UserGroups"));
        sq.addSelectColumn(Column.getColumn("UserGroups", "ID"));
        sq.addSelectColumn(Column.getColumn("UserGroups", "NAME"));
        // Groups are returned in ascending name order as id/text pairs.
        SortColumn asc = new SortColumn(Column.getColumn("UserGroups", "NAME"), true);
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

    public JSONArray getAllCriteriaValues() throws Exception
    {
        JSONArray critValuesArray = new JSONArray();
        // Criteria ids run from 1 to 16. Id 1 carries no values. Id 15 carries two lists,
        // non-catalog templates first and catalog templates second.
        for(int i = 1; i <= 16; i++)
        {
            JSONObject thisCriteria = new JSONObject();
            thisCriteria.put("criteria", i);
            if(i == 1)
            {
                critValuesArray.put(thisCriteria);
            }
            else if(i == 15)
            {
            	JSONArray templateValues = new JSONArray();
                templateValues.put(this.getInstance().getCriteriaValues(i, 1));
                templateValues.put(this.getInstance().getCriteriaValues(i, 2));
                thisCriteria.put("values", templateValues);
                critValuesArray.put(thisCriteria);
            }
            else
            {
                thisCriteria.put("values", this.getInstance().getCriteriaValues(i, -1));
                critValuesArray.put(thisCriteria);
            }
        }
        return critValuesArray;
    }

    /**
     * Returns VALUE/TITLE pairs for one criteria id. An id with no case leaves tablename null and
     * yields an empty array.
     */
    public JSONArray getCriteriaValues(int id, int surveyGroupID) throws Exception
    {
        JSONArray critArr = new JSONArray();
        String tablename = null;
        String valueColumn = null;
        String titleColumn = null;
        Table table = null;
        Criteria criteria = null;     
        
        // to append site in case of department and queue list
        Boolean siteRequired = false; // to check if site-name is needed
        Boolean subcatRequired = false; // to check if subcategory name is needed
        String siteColumn = null; // to get siteid column name for criteria
        String subCatColumn = null; // to get subcatid column name for criteria
        
        switch(id)
        {
            case 2:
                tablename = "DepartmentDefinition";
                valueColumn = "DEPTID";
                titleColumn = "DEPTNAME";
                criteria = new Criteria(new Column(tablename, "ISDELETED"), Boolean.FALSE, 0);
                table = new Table(tablename);
                siteRequired = true;
                siteColumn = "SITEID";
                break;
            case 3:
                tablename = "PriorityDefinition";
                valueColumn = "PRIORITYID";
                titleColumn = "PRIORITYNAME";
                table = new Table(tablename);
                break;
            case 4:
                tablename = "CategoryDefinition";
                valueColumn = "CATEGORYID";
                titleColumn = "CATEGORYNAME";
                table = new Table(tablename);
                break;
            case 5:
                tablename = "LevelDefinition";
                valueColumn = "LEVELID";
                titleColumn = "LEVELNAME";
                table = new Table(tablename);
                break;
            case 6:
                tablename = "SDOrganization";
                valueColumn = "ORG_ID";
                titleColumn = "NAME";
                criteria = new Criteria(new Column(tablename, valueColumn), Integer.valueOf(1), 5);
                table = new Table(tablename);
                break;
            case 7:
                tablename = "UrgencyDefinition";
                valueColumn = "URGENCYID";
                titleColumn = "NAME";
                table = new Table(tablename);
                break;
            case 8:
                tablename = "ImpactDefinition";
                valueColumn = "IMPACTID";
                titleColumn = "NAME";
                table = new Table(tablename);
                break;
            case 9:
                tablename = "RequestTypeDefinition";
                valueColumn = "REQUESTTYPEID";
                titleColumn = "NAME";
                table = new Table(tablename);
                break;
            // Only a "yes" entry with value "1" is offered, and no table is queried.
            case 10: //add boolean values
                JSONObject trueObj = new JSONObject();
                trueObj.put("VALUE", "1");
                trueObj.put("TITLE", bnd.getString("sdp.admin.settings.yes")); //translated string for yes
                critArr.put(trueObj);
                break;
            case 11:
                tablename = "QueueDefinition";
                valueColumn = "QUEUEID";
                titleColumn = "QUEUENAME";
                table = new Table(tablename);
                siteRequired = true;
                siteColumn = "SITEID";
                break;
            case 12:
                tablename = "SubCategoryDefinition";
                valueColumn = "SUBCATEGORYID";
                titleColumn = "NAME";
                table = new Table(tablename);
                break;
            case 13:
                tablename = "ItemDefinition";
                valueColumn = "ITEMID";
                titleColumn = "NAME";
                table = new Table(tablename);
                subcatRequired = true;
                subCatColumn = "SUBCATEGORYID";
                break;
            case 14:
                tablename = "ServiceDefinition";
                valueColumn = "SERVICEID";
                titleColumn = "NAME";
                table = new Table(tablename);
                break;
            case 15:
                tablename = "RequestTemplate_List";
                valueColumn = "TEMPLATEID";
                titleColumn = "TEMPLATENAME";
                table = new Table(tablename);
                // For any surveyGroupID other than 1 or 2 the criteria stays null, and templates
                // of both kinds are listed.
                if(surveyGroupID == 1){
					criteria = new Criteria(new Column("RequestTemplate_List",
							"IS_CATALOG_TEMPLATE"), false,
							0);
				}else if(surveyGroupID == 2){
					criteria = new Criteria(new Column("RequestTemplate_List",
							"IS_CATALOG_TEMPLATE"), true, 0);
				    }
                break;
            // Mode values come from the mode definition map and are returned at once, skipping the
            // table query below.
            case 16:
            	Map hash = WorkOrderUtil.getInstance().modeDefinition();
                Iterator i = hash.keySet().iterator();
                while(i.hasNext())
                {
                    Object value = i.next();
                    Object title = hash.get(value);
                    JSONObject critObj = new JSONObject();
                    critObj.put("VALUE", value);
                    critObj.put("TITLE", title);
                    critArr.put(critObj);
                }
                return critArr;
        }
        if((tablename != null) && !tablename.isEmpty())
        {
            SelectQueryImpl sq = new SelectQueryImpl(table);
            sq.addSelectColumn(Column.getColumn(tablename, "*"));
            sq.setCriteria(criteria);
            DataObject critDO = ResourcesUtil.getInstance().get(sq);
            Iterator itr = critDO.getRows(tablename);
            while(itr.hasNext())
            {
                Row critRow = (Row) itr.next();
                JSONObject critObj = new JSONObject();
                critObj.put("VALUE", critRow.get(valueColumn));
                
                // code to check if site needs to be appended
                if (siteRequired)
                {
					Long siteID = (Long) critRow.get(siteColumn);
					if (siteID != null)
					{
						// append site-name to column in format <columnvalue> (<sitename>)
						critObj.put("TITLE", critRow.get(titleColumn) + " (" + sdUtil.getSiteName(siteID) + ")"); // NO I18N
					}
					else
					{
						// append value-name only
						critObj.put("TITLE", critRow.get(titleColumn));
					}
				}
                
                // code to check if subcategory needs to be appended
				else if(subcatRequired)
				{
					Long scID=(Long) critRow.get(subCatColumn);
					if(scID!=null)
					{
						String unassigned=bnd.getString("sdp.common.notassigned");
						critObj.put("TITLE", critRow.get(titleColumn)+" (" + SDUtil.getSubCategoryName(scID,unassigned) + ")"); //NO I18N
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
        logger.log(Level.FINE, "critArr is {0}", critArr);
        return critArr;
    }

    /**
     * Criteria arrive as string codes. An unknown code returns an empty array. Output order
     * follows the Hashtable keys, not names, and a null criteria throws NullPointerException.
     */
    public JSONArray getGlobalCriteriaValue(String criteria, String siteName) throws Exception
    {
        Map hash = new Hashtable();
        JSONArray Values = new JSONArray();
        if(criteria.equals("9"))
        {
            hash = WorkOrderUtil.getInstance().priorityDefinition();
        }
        else if(criteria.equals("11"))
        {
            hash = WorkOrderUtil.getInstance().levelDefinition();
        }
        else if(criteria.equals("12"))
        {
            hash = WorkOrderUtil.getInstance().modeDefinition();
        }
        else if(criteria.equals("54"))
        {
        	hash = this.sdUtil.getAllMatchingSites(true,25,siteName);
        }
        else if(criteria.equals("7")){
			JSONObject inputData = new JSONObject();
			JSONObject list_info = new JSONObject();

			list_info.put("row_count", 100);
			list_info.put("fields_required", new JSONArray().put("id").put("site").put("name"));
			
			// fetch departments page by page
			boolean hasMoreRows = true;
			int startIndex = 1;
			while(hasMoreRows){
				list_info.put("start_index", startIndex);
				inputData.put("list_info", list_info);
				
				APIRequest departmentGet = DepartmentApiUtil.getInstance().invokeDepartmentAPICall(inputData, ServiceDeskUtil.getInstance().getUserId());
				hasMoreRows = departmentGet.result.er.getResultJSON(EntityOperation.GET).getJSONObject("list_info").optBoolean("has_more_rows");
				JSONArray departmentArray = departmentGet.er.getResultJSON(EntityOperation.GET).optJSONArray(departmentGet.entity.getPluralName());
				
				if(hasMoreRows)
					startIndex = startIndex+100;
				
				for(int iter=0;iter < departmentArray.length() ; iter++){
					JSONObject departmentObj = (JSONObject) departmentArray.get(iter);
					if(departmentObj.has("site") && !departmentObj.isNull("site")){
						JSONObject siteObj = (JSONObject) departmentObj.get("site");
						// Departments with a site get the site name in parentheses. Hashtable
						// rejects null values, so a null name from this path would throw.
						hash.put(departmentObj.get("id"), departmentObj.get("name") + " " + "(" +sdUtil.getSiteName(siteObj.getLong("id"))+")" );
					}else{
						hash.put(departmentObj.get("id"), departmentObj.get("name"));
					} 	
			    }
			
			}
        }
        
        else if(criteria.equals("57"))
        {            
            // Only a "yes" option is returned, keyed by the string "true".
            hash.put("true", bnd.getString("sdp.admin.settings.yes"));
            
        }
        Iterator i = hash.keySet().iterator();
        while(i.hasNext())
        {
            Object id = i.next();
            Object value = hash.get(id);
            JSONObject Val = new JSONObject();
            Val.put("id", id);
            Val.put("text", value);
            Values.put(Val);
        }
        return Values;
    }
    
    public JSONArray getAllQueue() throws Exception
	{
		DataObject queueDO = QueueUtil.getInstance().getAllQueuesDO(-1L);
		JSONArray queueArr = new JSONArray();
		Iterator itr = queueDO.getRows("QueueDefinition");
		while(itr.hasNext())
		{			
			Row quRow = (Row) itr.next();
			JSONObject quObj = new JSONObject();
			Long queueID = (Long)quRow.get("QUEUEID");
			Long siteID =  (Long)quRow.get("SITEID");
			quObj.put("id", queueID);
			String siteName = sdUtil.getSiteName(siteID);
			if(siteName != null)
			{
				// Queue names get the site appended with no space before the parenthesis, as in
				// "Helpdesk(East)". This differs from the "name (site)" format in
				// getCriteriaValues.
				quObj.put("name", (String) quRow.get("QUEUENAME") + "(" + siteName + ")");
			}
			else
			{
				quObj.put("name", (String) quRow.get("QUEUENAME"));
			}
			queueArr.put(quObj);
		}
		return queueArr;
	}
    
}
