/*
 * Builds the select query behind the project list view. It starts from the standard project query
 * and adds the user's project-permission criteria. It then adds a status clause from the chosen or
 * saved filter, which may be replaced by preview filter JSON and narrowed by a change-association
 * check, or replaced by global search results. It finishes with the sort order and a no-match
 * clause for users without projects-tab access. A dashboard drill-down swaps in the widget's
 * criteria. The alias map is filled at the start of fetchAndCacheSelectQuery and later handed to
 * SearchSortController by setSortColumn and setCriteria, so the fetch must run first.
 */
package com.calvodex.servicedesk.project.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.change.CMSubmission;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.common.action.SearchSortController;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.dashboard.util.ProjectDashBoardUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import com.calvodex.servicedesk.project.util.ProjectChangeAssociationUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.project.util.ProjectUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectViewController extends SDTableRetrieverAction {

    /**
     * Maps a list column key to a three-string array of table, column and the name passed with
     * them to SearchSortController; rebuilt on every query fetch.
     */
    private HashMap alisesMap = null;
    private static MessageUtil messageUtil = MessageUtil.getInstance();
    private static Logger logger = Logger.getLogger(ProjectViewController.class.getName());

    @Override
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        // Resets the COLUMN_OBJECTS compiled data in the view model before the query is rebuilt.
        viewCtx.getModel().addCompiledData("COLUMN_OBJECTS",null);
        initAliasMap();
        HttpServletRequest request = viewCtx.getRequest();
        SelectQuery query;
        // Both branches build the same base query; JSON requests also store the account id in the
        // session.
        if("true".equals(request.getParameter("getasjson"))){
            query = ProjectUtil.getInstance().getProjectSelectQuery();
            request.getSession().setAttribute("accountID", ServiceDeskUtil.getInstance().getAccountId());
        } else {
            query = ProjectUtil.getInstance().getProjectSelectQuery();
        }
        // Permission criteria are kept apart from the filter criteria so that either the filter
        // clause or the search clause can later be ANDed onto them.
        Criteria crit = ProjectPermissionUtil.getInstance().getProjectListCriteria("ProjectDetails");
        Map<String,String> filterMap = CustomFilterUtil.getInstance().getFilterAsMap("project");
        SDResourceBundle bnd = new SDResourceBundle(request);
        // "0" is the all-projects filter, labelled with the allowallprojects resource key; it
        // stays "0" unless a known filter is chosen or saved.
        String filterid = "0";
        Criteria statusCrit = null;
        String customfilterid = request.getParameter("filter");
        // An explicit "0" or a key found in filterMap is saved as the user's preference. Any other
        // id leaves filterid at "0", saves nothing and sets no label.
        if(customfilterid != null){
            if("0".equalsIgnoreCase(customfilterid)){
                request.setAttribute("Project_Filter_Name", bnd.getString("sdp.admin.projectroles.allowallprojects"));
                ServiceDeskUtil.getInstance().setUserPreference(request, "Project_Filter", filterid);
            }else if(filterMap.containsKey(customfilterid)){
                filterid = customfilterid;
                ServiceDeskUtil.getInstance().setUserPreference(request, "Project_Filter", filterid);
                // The stored filter name is tried as a resource key first; if the lookup throws,
                // the raw name is shown instead.
                try{
                    request.setAttribute("Project_Filter_Name", bnd.getString(filterMap.get(filterid)));
                }catch(Exception e){
                    request.setAttribute("Project_Filter_Name", filterMap.get(filterid));
                }
            }
        } else{
            // Without a filter parameter, the saved preference is used only for non-JSON requests
            // and only if it still exists in filterMap, so JSON requests in this path always end
            // up with "0".
            filterid = ServiceDeskUtil.getInstance().getUserPreference(request, "Project_Filter");
            if(filterMap.containsKey(filterid) && !"true".equals(request.getParameter("getasjson"))){
                try{
                    request.setAttribute("Project_Filter_Name", bnd.getString(filterMap.get(filterid)));
                }catch(Exception e){
                    // In this path the raw name is escaped for a double-quoted string, e.g. My "Q"
                    // becomes My \"Q\" and each backslash is doubled.
                    request.setAttribute("Project_Filter_Name", filterMap.get(filterid).replace("\\", "\\\\").replace("\"", "\\\""));
                }
            }else {
                filterid = "0";
                request.setAttribute("Project_Filter_Name", bnd.getString("sdp.admin.projectroles.allowallprojects"));
            }
        }
        request.setAttribute("Project_Filter", filterid);
        // The filter id is parsed as a Long. If parsing or building the clause throws, the
        // preference is reset to 0 and filterError is set in view state, and statusCrit stays null
        // so only permission criteria apply.
        try{
            statusCrit = ProjectUtil.getInstance().getProjectListStatusCriteria( new Long(filterid), query);
        }catch(Exception e){
            ServiceDeskUtil.getInstance().setUserPreference(request, "Project_Filter", Integer.valueOf(0));
            viewCtx.setStateParameter("filterError", "error");
        }

        // Preview filter JSON from the request wins over JSON held in view state. Either one
        // replaces the status clause and is written back to view state so later requests on the
        // same view keep it.
        Object previewData = request.getParameter("criteria");
        Object previewCriteriaData = viewCtx.getStateParameter("criteria");
        if(previewData != null){
            statusCrit = CustomFilterUtil.getInstance().getFilterCriteria("project",new JSONArray((String) previewData), query);
            viewCtx.setStateParameter("criteria",previewData);
        }
        else if(previewCriteriaData != null) {
            statusCrit = CustomFilterUtil.getInstance().getFilterCriteria("project",new JSONArray((String) previewCriteriaData), query);
            viewCtx.setStateParameter("criteria",previewCriteriaData);
        }

        // Runs only when FROM is projectChangeAssociation and both CHANGEID and initiatedBy are
        // present. Long.valueOf runs before the try, so a non-numeric CHANGEID throws out of the
        // method.
        if("projectChangeAssociation".equals(request.getParameter("FROM"))){
            String changeIdStr = request.getParameter("CHANGEID");
            String initiatedBy = request.getParameter("initiatedBy");
            if(changeIdStr != null && initiatedBy != null){
                Long changeID = Long.valueOf(changeIdStr);
                Criteria filterCrit = null;
                try{
                	// The change must exist. The user must be associated with it and hold edit
                	// permission at the Submission stage when initiated from a project, or at the
                	// Implementation stage otherwise.
                	DataObject changedob = CMSubmission.getInstance().fetchChangeDetailsTable(changeID);
                    if(!changedob.containsTable("ChangeDetails")){
                        logger.log(Level.INFO, "Change with id : {0} does not exist", changeID);
                        throw new Exception();
                    }
                    Long userId = HdServiceDeskUtil.getInstance().getUserId();
                    AccessTheChange cmAcc = AccessTheChange.getInstance();
                    Long stageID = null;
                    if("project".equals(initiatedBy)){
                        stageID = ChangeAdminUtil.getInstance().getStageId("Submission");
                    } else {
                        stageID = ChangeAdminUtil.getInstance().getStageId("Implementation");
                    }
                    if(!cmAcc.isUserAssociatedToChange(changeID,userId) || !cmAcc.isUserHasSpecificPermission(null,changeID.toString(), stageID.toString(), userId.toString(),"edit")){
                        logger.log(Level.INFO, "Unauthorized to edit the Change {0}", changeID);
                        throw new Exception();
                    }
                    filterCrit = ProjectChangeAssociationUtil.getInstance().getProjectListViewCriteria(changeID, initiatedBy);
                } catch(Exception e){
                    // Criteria that matches no project
                    filterCrit = new Criteria(Column.getColumn("ProjectDetails", "PROJECTID"), new Long(-1), QueryConstants.EQUAL);
                }
                // The association clause narrows the filter clause rather than replacing it.
                if(statusCrit != null){
                    statusCrit = statusCrit.and(filterCrit);
                }
                else{
                    statusCrit = filterCrit;
                }
            }
        }

    	// With a global search string, the filter clause is ignored. The query gets the permission
    	// criteria first, so a disabled Lucene index or any exception in the search leaves only
    	// those in place.
    	String searchText = (String) request.getAttribute("globalSearchString");
    	if(searchText != null){
    		request.setAttribute("ProjectList_StatusFilter", "-1");
    		Criteria searchCrit = null;
            if(crit != null){
                query.setCriteria(crit);
            }
            try{
            	boolean isEnableLucene=LuceneIndexUtil.getInstance().isLuceneSearchEnabled();
            	if(isEnableLucene)
            	{
            	Long moduleID = LuceneIndexUtil.getInstance().getSearchModuleID("Projects");
            	ArrayList<Long> projectsSearchResultSet = LuceneIndexUtil.getInstance().search(moduleID, searchText);
            	// The matching project ids from the index become an IN clause that is ANDed with
            	// the permission criteria when present.
            	searchCrit = new Criteria(Column.getColumn("ProjectDetails", "PROJECTID"), projectsSearchResultSet.toArray(), QueryConstants.IN);
            	}
                if(crit != null && searchCrit != null){
                    query.setCriteria(crit.and(searchCrit));
                }else if(searchCrit != null){
                    query.setCriteria(searchCrit);
                }
            }catch(Exception e){}
    	}
        else if(crit != null && statusCrit != null){
            query.setCriteria(crit.and(statusCrit));
        }else if(statusCrit != null){
            query.setCriteria(statusCrit);
        }else if(crit != null){
            query.setCriteria(crit);
        }

        // Projects sort by scheduled start time, with project id as a tie-breaker so equal start
        // times keep a fixed order.
        query.addSortColumn(new SortColumn("ProjectDetails","SCHEDULEDSTARTTIME", true));
        query.addSortColumn(new SortColumn("ProjectDetails","PROJECTID", true));
        // RelationalAPI returns a modified query that replaces the one built so far.
        query = (SelectQuery)RelationalAPI.getInstance().getModifiedQuery(query);
        // Users without projects-tab access get PROJECTID = -1 ANDed on, so no row matches, and an
        // auth-error status on the request's apiForm.
        if(!ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab())
        {
            Criteria criter = new Criteria(Column.getColumn("ProjectDetails", "PROJECTID"), Long.valueOf(-1L), QueryConstants.EQUAL);
            query.setCriteria(query.getCriteria() != null ? query.getCriteria().and(criter) : criter);
            SDPAPIForm apiForm = (SDPAPIForm) viewCtx.getRequest().getAttribute("apiForm");
            apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.common.operation.autherror"));
        }
        // In a dashboard drill-down, the widget JSON comes from the request the first time and
        // from view state afterwards. Its criteria, which carry the permission clause, replace the
        // filter and search clauses set above; the no-access clause is kept.
        if ("Dashboard".equals(request.getParameter("fromModule")) || "Dashboard".equals(viewCtx.getStateParameter("FROM_MODULE"))){
            // The left join keeps projects whose STATUSID has no ProjectStatus row.
            query.addJoin(new Join("ProjectDetails","ProjectStatus", new String[] {"STATUSID"}, new String[] {"STATUSID"},Join.LEFT_JOIN));
            JSONObject widgetJSON = null;
            if(request.getParameter("widgetJSON") != null) {
                widgetJSON = new JSONObject(request.getParameter("widgetJSON"));
                viewCtx.setStateParameter("FROM_MODULE", "Dashboard");
                viewCtx.setStateParameter("WIDGET_JSON", widgetJSON.toString());
            } else {
                widgetJSON = new JSONObject(viewCtx.getStateParameter("WIDGET_JSON").toString());
                viewCtx.setStateParameter("FROM_MODULE", "Dashboard");
                viewCtx.setStateParameter("WIDGET_JSON", widgetJSON.toString());
            }
            Criteria dashCrit = ProjectDashBoardUtil.getInstance().getListViewCriteriaForDashboard(widgetJSON);
            // setCriteria below replaces everything built so far, so the no-access clause has to
            // be ANDed onto the dashboard criteria again here.
            if(!ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab()){
                dashCrit = dashCrit.and(new Criteria(Column.getColumn("ProjectDetails", "PROJECTID"), Long.valueOf(-1L), QueryConstants.EQUAL));
            }
            query.setCriteria(dashCrit);
        }

        return query;
    }

    /**
     * The list view title is the product name.
     */
    public String getTitle(ViewContext vc) {
        return SDDataManager.getInstance().getProductName();
    }

    /**
     * Applies the base sort, then lets SearchSortController resolve sort keys through the alias
     * map.
     */
    @Override
    public void setSortColumn(SelectQuery query, ViewContext viewCtx) throws Exception {
        super.setSortColumn(query, viewCtx);
        SearchSortController.getInstance().setSortColumn(query, viewCtx, alisesMap);
    }

    @Override
    public void setCriteria(SelectQuery query, ViewContext viewCtx) {
        super.setCriteria(query, viewCtx);
        SearchSortController.getInstance().setCriteria(query, viewCtx, alisesMap);
    }

    private void initAliasMap() throws Exception{
        alisesMap = new HashMap();
        alisesMap.put("CREATEDBY", new String[]{"ProjectDetails", "CREATEDBY", "UserName"});
        alisesMap.put("OWNERID", new String[]{"ProjectDetails", "OWNERID", "UserName"});
        alisesMap.put("STATUSID", new String[]{"ProjectDetails", "STATUSID", "ProjectStatusName"});
        alisesMap.put("PRIORITYID", new String[]{"ProjectDetails", "PRIORITYID", "PriorityName"});
        alisesMap.put("PROJECTTYPEID", new String[]{"ProjectDetails", "PROJECTTYPEID", "ProjectType"});
        alisesMap.put("SITEID", new String[]{"ProjectDetails", "SITEID", "SiteName"});
        alisesMap.put("DEPARTMENTID", new String[]{"ProjectDetails", "DEPARTMENTID", "DepartmentName"});
        alisesMap.put("REQUESTEDBY", new String[]{"ProjectDetails", "REQUESTEDBY", "UserName"});
        alisesMap.put("PROJECTTEMPLATEID", new String[]{"ProjectDetails", "PROJECTTEMPLATEID","TemplateName"});
    }

}
