/*
 * Builds the database query behind a list of task templates, choosing which templates to show from
 * request parameters and the user's roles and permissions. The fetch method reads the associated
 * entity and its id, works out a permission flag for change, project or milestone callers, then
 * adds a criterion for request, project, milestone or general templates. A user without the needed
 * role gets an impossible id of -1 or a null ENTITY match, and an error status is added when the
 * call comes through the JSON API. Search and sort use an alias map that each fetch rebuilds, so
 * fetching must happen before sorting or filtering.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.tasks.TemplateTaskUtils;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.action.SearchSortController;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.project.form.MileStoneForm;
import com.calvodex.servicedesk.project.util.MileStoneUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class TaskTemplateListController extends SDTableRetrieverAction {


    private static Logger logger = Logger.getLogger(TaskTemplateListController.class.getName());

	// column alias -> { table, column, display table alias } used for search and sort
	private HashMap alisesMap = null;

	@Override
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx)
			throws Exception {
		
		
		// Clears any COLUMN_OBJECTS held in the model's compiled data before the query is rebuilt.
		viewCtx.getModel().addCompiledData("COLUMN_OBJECTS", null);
		// Until this runs, the alias map is null, and setSortColumn and setCriteria would pass
		// null to the search controller.
		initAliasMap();
		HttpServletRequest req				= viewCtx.getRequest();
		String showInactive			= req.getParameter("showInactive");
        String fromGeneral          = req.getParameter("fromGeneral");
		String assoEntity			= req.getParameter("entity");
		Map assoEntityDetails = setAssociatedEntityId(req);
		Long associatedEntityId	= (Long) assoEntityDetails.get("associatedEntityID");
	    
		String entity				= (String) assoEntityDetails.get("associatedEntity");
		
		// Precedence for the entity: a template parameter first, then the "entity" parameter, and
		// fromGeneral=true overrides both.
		if(entity == null && assoEntity != null){
			entity = assoEntity;
		}
		if(fromGeneral != null && fromGeneral.equals("true")){
		    entity = "general";
        }

		SelectQuery sql		= TemplateTaskUtils.getInstance().getTaskTemplateSelectQuery();

		Criteria cr = null;
		SDPAPIForm apiForm=null;

		// An API form exists only for getasjson=true, so authorization errors are reported only on
		// that path.
		if ("true".equals(req.getParameter("getasjson"))) {
			apiForm = (SDPAPIForm)viewCtx.getRequest().getAttribute("apiForm");
		}		
		
		Boolean addTaskFromChange=false;
		Boolean addTaskFromProject=false;
		
		// These flags come from the raw "entity" parameter, not the resolved entity, and are read
		// only in the final else branch. Only "change" is matched without regard to case, and it
		// uses the edit right of the user's Implementation scope for that id.
		if("change".equalsIgnoreCase(assoEntity)){
			addTaskFromChange = TaskScopeUtils.getInstance().getUserScopeForEntity("change", "Implementation", associatedEntityId.toString()).get("edit");
		}else if("project".equals(assoEntity)){
	    	addTaskFromProject = ProjectPermissionUtil.getInstance().isUserPermittedTo("AddProjectTask", associatedEntityId,null,null);
	    }else if("milestone".equals(assoEntity)){
			// For a milestone, permission is checked on its parent project and owner rather than
			// on the milestone id.
			MileStoneForm form=MileStoneUtil.getInstance().getMileStoneDetails(associatedEntityId);
			addTaskFromProject = ProjectPermissionUtil.getInstance().isUserPermittedTo("AddProjectTask", form.getProjectid(),form.getOwnerid(),null);
		}
		
		if(entity != null && entity.equals("request")){
            if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
				
				// Example: request_template=5 from a user without SDAdmin becomes REQTEMPLATEID =
				// -1, so the list comes back empty rather than showing template 5.
				associatedEntityId = new Long(-1);
                if (apiForm != null) {
                    apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm ("error","sdp.common.operation.autherror"));
                }
			}
			// Added before the TEMPLATEID sort below, so TASKINDEX is the primary order.
			sql.addSortColumn(new SortColumn(Column.getColumn("TaskTemplateDetails","TASKINDEX"),true));
			cr = new Criteria(Column.getColumn("RequestTemplateTask","REQTEMPLATEID"), associatedEntityId,QueryConstants.EQUAL);
			cr = cr.and(new Criteria(Column.getColumn("TaskTemplateDetails", "ENTITY"), "request", QueryConstants.EQUAL));
		}else if(entity != null && entity.equals("project")){
			
			if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && !ProjectPermissionUtil.getInstance().isUserPermittedTo("AddProject", null,null,null) ){
				
				associatedEntityId = new Long(-1);
                if (apiForm != null) {
                    apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm ("error","sdp.common.operation.autherror"));
                }
			}
			
			// Unlike request and milestone, this branch adds no ENTITY filter and no TASKINDEX
			// sort.
			cr = new Criteria(Column.getColumn("ProjectTemplateTask","PROJECTTEMPLATEID"), associatedEntityId,QueryConstants.EQUAL);
		}else if(entity != null && entity.equals("milestone")){
			
			if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && !ProjectPermissionUtil.getInstance().isUserPermittedTo("AddProject", null,null,null) ){
				
				associatedEntityId = new Long(-1);
                if (apiForm != null) {
                    apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm ("error","sdp.common.operation.autherror"));
                }
			}
			sql.addSortColumn(new SortColumn(Column.getColumn("TaskTemplateDetails","TASKINDEX"),true));
			cr = new Criteria(Column.getColumn("ProjectTemplateTask","MILESTONETEMPLATEID"), associatedEntityId,QueryConstants.EQUAL);
			cr = cr.and(new Criteria(Column.getColumn("TaskTemplateDetails", "ENTITY"), "milestone", QueryConstants.EQUAL));
		}else {
            // Reached for a null entity, "general", "change" or any other value. A caller who is
            // not a technician and lacks the add-task flag gets an ENTITY criterion compared with
            // null instead of the general filter.
            if(!HdServiceDeskUtil.getInstance().isTechnician() && !addTaskFromProject && !addTaskFromChange){
                cr = new Criteria(Column.getColumn("TaskTemplateDetails", "ENTITY"), null, QueryConstants.EQUAL);
                if (apiForm != null) {
                    apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm ("error","sdp.common.operation.autherror"));
                }
            }else{
                cr = new Criteria(Column.getColumn("TaskTemplateDetails", "ENTITY"), "general", QueryConstants.EQUAL);
                // Only the exact value "false" hides inactive templates; a missing parameter or
                // any other value shows them all.
                if(showInactive != null && showInactive.toString().equals("false")){
                    cr = cr.and(new Criteria(Column.getColumn("TaskTemplateDetails", "INACTIVE"), false, QueryConstants.EQUAL));
                }
            }
        }

		sql.setCriteria(cr);
		sql.addSortColumn(new SortColumn("TaskTemplateDetails", "TEMPLATEID", true));
		// Limits the result to a range starting at row 1 with 50 rows.
		sql.setRange(new Range(1,50));
		sql = (SelectQuery)RelationalAPI.getInstance().getModifiedQuery(sql);
		return sql;
	}
	
	/**
	 * Each alias maps to the table, the column and a display alias. The controller uses these for
	 * search and sort on lookup columns such as owner, status and milestone.
	 */
	private void initAliasMap() throws Exception {
		
		alisesMap = new HashMap();
		alisesMap.put("CREATEDBY", new String[] { "TaskTemplateDetails", "CREATEDBY", "UserName" });
		alisesMap.put("STATUSID", new String[] { "TaskTemplateDetails", "STATUSID", "StatusName" });
		alisesMap.put("PRIORITYID", new String[] { "TaskTemplateDetails", "PRIORITYID", "PriorityName" });
		alisesMap.put("OWNERID", new String[] { "TaskTemplateDetails", "OWNERID", "UserName" });
		alisesMap.put("TASKTYPEID", new String[] { "TaskTemplateDetails", "TASKTYPEID", "TaskType" });
		alisesMap.put("GROUPID", new String[] { "TaskTemplateDetails", "GROUPID", "GroupName" });
        alisesMap.put("MILESTONETEMPLATEID", new String[] { "ProjectTemplateTask", "MILESTONETEMPLATEID", "MilestonteTemplateTitle"});
	}
	
	public String getTitle(ViewContext viewContext) {
		return SDDataManager.getInstance().getProductName();
	}
	
	@Override
    public void setSortColumn( SelectQuery query , ViewContext viewCtx) throws Exception
    {
        // The parent's sorting is applied first, and the alias-based sort is layered on top.
        super.setSortColumn( query , viewCtx );
        SearchSortController.getInstance().setSortColumn(query, viewCtx, alisesMap);
    }
	
	@Override
    public void setCriteria(SelectQuery query , ViewContext viewCtx)
    {
        super.setCriteria( query , viewCtx );
        // As with sorting, the parent's criteria come first and the alias-based search criteria
        // are added afterwards.
        SearchSortController.getInstance().setCriteria(query, viewCtx, alisesMap);
    }


    /**
     * Returns a map with keys "associatedEntity" and "associatedEntityID" rather than setting any
     * field.
     */
    private Map setAssociatedEntityId(HttpServletRequest req) throws Exception {
        String associatedEntityId = req.getParameter("associatedEntityId");

        String requestTemplateObj=req.getParameter("request_template");
		String projectTemplateObj=req.getParameter("project_template");
		String milestoneTemplateObj=req.getParameter("milestone_template");
		
		String entity=null;
		// An explicit associatedEntityId wins, and entity then stays null so the caller falls back
		// to the "entity" parameter. Otherwise the request, project and milestone template
		// parameters are tried in that order.
		if(associatedEntityId == null){
			if(requestTemplateObj!=null)
			{
				associatedEntityId = requestTemplateObj;
				entity = "request";
			} else if(projectTemplateObj!=null)
			{
				associatedEntityId = projectTemplateObj;
				entity = "project";
			} else if(milestoneTemplateObj!=null)
			{
				associatedEntityId = milestoneTemplateObj;
				entity = "milestone";
			} 
		}
        // A non-numeric id makes the Long constructor throw NumberFormatException. When no id
        // parameter is present, the result is null.
        Long assocID = (associatedEntityId != null) ? new Long(associatedEntityId) : null;
		Map associatedEntityDetails = new HashMap();
		associatedEntityDetails.put("associatedEntity", entity);
		associatedEntityDetails.put("associatedEntityID", assocID);
		return associatedEntityDetails;
    }

    
}
