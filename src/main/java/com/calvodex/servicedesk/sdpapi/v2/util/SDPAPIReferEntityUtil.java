/*
 * Builds the list of allowed values for a reference-entity type as a JSON array of entries.
 * getInstance hands out one shared instance, created on first use. getReferEntityAllowedValues
 * first asks the parent class and only falls back to its own branches when the parent returns
 * null. Each branch fills a value map chosen by the exact type string and passes it to
 * restructureAllowedValuesJson, while types containing a colon are answered by
 * getAdditionalFieldAllowedValues from database rows. Labels come from the resource bundle for the
 * current user's locale.
 */
package com.calvodex.servicedesk.sdpapi.v2.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.TopicUtil;
import com.adventnet.servicedesk.tasks.TaskUtils;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;
import com.calvodex.servicedesk.project.config.ProjectConfigUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.APIReferEntityInterface;
import com.calvodex.servicedesk.setup.util.GroupUtil;
import com.calvodex.servicedesk.setup.util.TechnicianUtil;
import com.calvodex.servicedesk.utils.UserGroupUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDPAPIReferEntityUtil extends APIReferEntityUtil implements APIReferEntityInterface
{
	/**
	 * Shared instance, null until the first getInstance call fills it.
	 */
	private static SDPAPIReferEntityUtil sdpReferEntityUtil = null;
	protected SDPAPIReferEntityUtil(){
		super();
	}
	public static synchronized SDPAPIReferEntityUtil getInstance()throws Exception
	{
		try
		{
			// The method is synchronized, so concurrent first calls cannot both see null here and
			// build two instances.
			if(sdpReferEntityUtil == null)
			{
				// An instance registered under "REFERENTITY_UTIL" is preferred; if it is not of
				// this type, the cast throws and the catch below builds a plain instance instead.
				sdpReferEntityUtil = (SDPAPIReferEntityUtil) ServiceDeskUtil.getInstance().getUtilClassInstance("REFERENTITY_UTIL",null);
				if(sdpReferEntityUtil == null)
				{
					sdpReferEntityUtil = new SDPAPIReferEntityUtil();
					// apiDeclUtil is assigned only on this path, not when a registered instance is
					// found or when the catch block runs.
					apiDeclUtil = SDPAPIDeclarationsUtil.getInstance();
				}
			}
		}
		catch(Exception e)
		{
			sdpReferEntityUtil = new SDPAPIReferEntityUtil();
		}
		return sdpReferEntityUtil;
	}

	@Override
	public JSONArray getReferEntityAllowedValues(String referEntityType,
			SDPBaseForm apiForm) throws Exception
	{
		// Any non-null answer from the parent class wins and skips every branch below.
		JSONArray valuesArr = super.getReferEntityAllowedValues(referEntityType, apiForm);
		ResourceBundle bundle  = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId()));
		if(valuesArr != null){
			return valuesArr;
		}
		// An unmatched type leaves this empty map, so the result is whatever
		// restructureAllowedValuesJson makes of an empty map.
		Map map = new HashMap();
		if ("ReferEntity_TaskModule".equals(referEntityType))
		{
			// Without a form, modules are filtered by the user's permissions: "general" is always
			// present, and each of project/milestone, change, request and problem is added only
			// when its check passes.
			if(apiForm == null)
			{
				map.put("general", bundle.getString("sdp.admin.settings.general"));
				if(ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab())
				{
					map.put("project", bundle.getString("sdp.project.heading.project"));
					map.put("milestone", bundle.getString("sdp.project.heading.milestone")); 
				}
				if(AccessTheChange.getInstance().toAccessChangeModule())
				{
					map.put("change", bundle.getString("common.change"));
				}
				if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests"))
				{
					map.put("request", bundle.getString("sdp.request.requesttab"));
				}
				if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewProblems"))
				{
					map.put("problem", bundle.getString("sdp.inventory.common.jserrorProblem"));
				}
			}
			else
			{
				// With a form, the complete module map is used with no permission filtering here.
				map = TaskUtils.getInstance().getTaskModules();
			}
			
		}
		else if ("ReferEntity_Status".equals(referEntityType))
		{
			map = WorkOrderUtil.getInstance().statusDefinition(null, false);
		}
		else if ("ReferEntity_Priority".equals(referEntityType))
		{
			map = WorkOrderUtil.getInstance().priorityDefinition(null, false);
		}
		else if ("ReferEntity_TaskType".equals(referEntityType))
		{
			map = ProjectConfigUtil.getInstance().getTaskTypes(false);
		}
		else if ("ReferEntity_User".equals(referEntityType))
		{
			// The cast through Object throws ClassCastException if the form is some other
			// SDPBaseForm subclass; a null form passes through as null.
			map = TechnicianUtil.getInstance().getUserAllowedValues((SDPAPIForm)(Object)apiForm);
		}
		else if ("ReferEntity_SupportGroup".equals(referEntityType))
		{
			map = GroupUtil.getInstance().getSupportGroupAllowedValues((SDPAPIForm)(Object)apiForm);
		}
		else if ("ReferEntity_UserGroup".equals(referEntityType))
		{
			map = UserGroupUtil.getInstance().getUserGroupAllowedValues((SDPAPIForm)(Object)apiForm);
		}
		else if ("ReferEntity_SolutionTopic".equals(referEntityType))
		{
			// Topics are already a JSON array, so they are returned directly without
			// restructuring.
			return TopicUtil.getInstance().getAllTopicsJsonArray();
		}
		else if ("ReferEntity_ProjectStatus".equals(referEntityType))
		{
			// Forms for projects, milestones and their templates get statuses with the argument
			// true; every other caller, including a null form, gets the false variant plus two
			// placeholder entries.
			if(apiForm != null && ("projects".equals(apiForm.getEntity())  || "project_newform".equals(apiForm.getEntity()) || "milestones".equals(apiForm.getEntity()) || "milestone_newform".equals(apiForm.getEntity()) || "project_templates".equals(apiForm.getEntity()) || "project_template_newform".equals(apiForm.getEntity()) || "milestone_templates".equals(apiForm.getEntity()) || "milestone_template_newform".equals(apiForm.getEntity())))
			{
				map = ProjectConfigUtil.getInstance().getProjectStatus(true);
				
			}
			else
			{
				// The map is copied before the two placeholder keys are added, so they go into the
				// copy rather than into the map getProjectStatus returned.
				map = (Map)ProjectConfigUtil.getInstance().getProjectStatus(false).clone();
				map.put("$(is_pending)", bundle.getString("sdp.project.globle.PendingProjects.description"));
				map.put("$(is_completed)", bundle.getString("sdp.project.globle.CompletedProjects.description"));
			}

		}
		else if ("ReferEntity_ProjectType".equals(referEntityType))
		{
			map = ProjectConfigUtil.getInstance().getProjectTypes(false);
		}
		else if ("ReferEntity_Site".equals(referEntityType))
		{
			if(apiForm != null && ("projects".equals(apiForm.getEntity())  || "project_newform".equals(apiForm.getEntity()) || "milestones".equals(apiForm.getEntity()) || "milestone_newform".equals(apiForm.getEntity()) || "project_templates".equals(apiForm.getEntity()) || "project_template_newform".equals(apiForm.getEntity()) || "milestone_templates".equals(apiForm.getEntity()) || "milestone_template_newform".equals(apiForm.getEntity())))
			{
				// For project-related forms the sites are those of the current user instead of
				// every defined site.
				map = HdServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
			}
			else
			{
			map = WorkOrderUtil.getInstance().siteDefinition();
			// Unlike the status branch, the placeholder is put straight into the map
			// siteDefinition returned, with no copy.
			map.put("$(my_site)", bundle.getString("sdp.common.mysite"));
			}
		}
		else if ("ReferEntity_ProjecRole".equals(referEntityType))
        {
			map = ProjectConfigUtil.getInstance().getProjectRoles(false);
		}
		else if ("ReferEntity_ProjectOwner".equals(referEntityType))
		{
			map = ServiceDeskUtil.getInstance().getAllUser();
			// The placeholder key depends on the caller: "$logged_in_user" with a form,
			// "$(logged_in_user)" without one.
			if(apiForm != null){
				map.put("$logged_in_user", bundle.getString("sdp.common.loggedinuser"));	
			}else{
				map.put("$(logged_in_user)", bundle.getString("sdp.common.loggedinuser"));
			}
		}
		else if ("ReferEntity_Time".equals(referEntityType))
		{
		    // A LinkedHashMap keeps the ten time keys in the order they are put when iterated.
		    map = new LinkedHashMap(); 
		    map.put("$last_week", bundle.getString("sdp.sdpcommon.lastweek") );
		    map.put("$last_month", bundle.getString("sdp.common.lastmonth") );
		    map.put("$next_week", bundle.getString("sdp.common.nextweek") );
		    map.put("$next_month", bundle.getString("sdp.common.nextmonth") );
		    map.put("$this_week", bundle.getString("sdp.common.thisweek") );
		    map.put("$this_month", bundle.getString("sdp.common.thismonth") );
		    map.put("$this_year", bundle.getString("sdp.common.thisyear") );
		    map.put("$today", bundle.getString("sdp.common.today") );
		    map.put("$tomorrow", bundle.getString("sdp.common.tomorrow") );
		    map.put("$yesterday", bundle.getString("sdp.common.yesterday") );		    
		}
		else if ("ReferEntity_ProjectType".equals(referEntityType))
		{
			map = ProjectConfigUtil.getInstance().getProjectTypes(false);
		}
		else if(referEntityType.contains(":"))
        {
		    return getAdditionalFieldAllowedValues(referEntityType);
        }
		else if ("ReferEntity_Department".equals(referEntityType))
		{ 
			map = CommonUtil.getInstance().getDepartments(true);
		}
		return restructureAllowedValuesJson(map);
	}
	
	/**
	 * Expects "table:tablename:columnname"; for example "T:WorkOrder:STATUS" selects every column
	 * of table T where TABLENAME is WorkOrder and COLUMNNAME is STATUS. A string with fewer than
	 * three parts throws inside the try and yields an empty array.
	 */
	public JSONArray getAdditionalFieldAllowedValues(String columnType)
    {
        JSONArray returnArray = new JSONArray();
	    try
	    {
	       String[] fields = columnType.split(":");
	       SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(fields[0]));
	       sql.addSelectColumn(Column.getColumn(fields[0], "*"));
	       Criteria crit = new Criteria(Column.getColumn(fields[0], "TABLENAME"), fields[1], QueryConstants.EQUAL);
	       crit = crit.and(new Criteria(Column.getColumn(fields[0], "COLUMNNAME"), fields[2], QueryConstants.EQUAL));
	       sql.setCriteria(crit);
	       DataObject dobj = DataAccessUtil.getInstance().get(sql);
	       Iterator iter = dobj.getRows(fields[0]);
	       while(iter.hasNext())
	       {
	           Row r = (Row) iter.next();
	           JSONObject returnJson = new JSONObject();
	           // Each row's VALUE string serves as both id and name; a null VALUE throws, and the
	           // array holds only the rows added before it.
	           returnJson.put("id", r.get("VALUE").toString());
	           returnJson.put("name", r.get("VALUE").toString());
	           returnArray.put(returnJson);
	       }
        }
	    catch (Exception e)
        {
            // Failures are printed and swallowed, so callers always get an array, possibly empty
            // or partial.
            e.printStackTrace();
        }
        return returnArray;
    }
}
