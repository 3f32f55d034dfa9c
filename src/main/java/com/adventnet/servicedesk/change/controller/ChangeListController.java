/*
 * Builds the database query behind the change list view and wraps its result in a table model.
 * updateViewModel calls fetchAndCacheSelectQuery, which starts from the custom view's query, adds
 * initiator-user columns, and combines criteria. These come from the selected view type, any
 * search forwarding, the site and group restriction, project association and the work order's
 * existing change link. Request parameters are copied into view-context state parameters, so a
 * later request without them, such as a page change, rebuilds the same query. setSortColumn adds a
 * CHANGEID sort so row order is stable.
 */
package com.adventnet.servicedesk.change.controller;

import com.adventnet.client.components.table.web.ExportTableModel;
import com.adventnet.client.components.table.web.TableViewModel;
import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.customview.ViewData;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.change.CMPlanningReview;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;
import com.calvodex.servicedesk.project.util.ProjectChangeAssociationUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.project.util.ProjectUtil;

import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ChangeListController extends SDTableRetrieverAction
{

    private static Logger logger = Logger.getLogger(ChangeListController.class.getName());
    private ResourceBundle bnd = null;
    /**
     * Filled lazily in fetchAndCacheSelectQuery the first time it is null, then reused by this
     * instance.
     */
    private HdServiceDeskUtil hdSDUtil = null;

    /**
     * Builds a model only when the view context holds no cached data. Otherwise it keeps the
     * existing model and only initializeReferences runs.
     */
    @Override
    public void updateViewModel(ViewContext viewCtx) throws Exception {
        initializeReferences();
        if(viewCtx.getCachedData() != null) {
            return;
        }
        DataObject tableViewDO = viewCtx.getModel().getViewConfiguration();
        HttpServletRequest request = viewCtx.getRequest();
        HashMap criteriaMap = getCustomCriteria(tableViewDO, request);
        SelectQuery query = fetchAndCacheSelectQuery(viewCtx);
        // The clone, not the query object just returned, is what both model builders below
        // receive. The database-modified form of it is what gets cached.
        query = (SelectQuery) query.clone();
        SelectQuery qry =(SelectQuery) RelationalAPI.getInstance().getModifiedQuery(query);
        RelationalAPI.getInstance().getSelectSQL(qry);
        // Stored under the key CHANGE_QUERY in the request-local cache, holding the query after
        // the database layer has modified it.
        ServiceDeskUtil.getInstance().setToLocalCache("CHANGE_QUERY", qry , request);
        logger.log(Level.FINE, "updateviewmodel():: The change query in cache"+qry);
        ViewData viewData=null;
        TableViewModel viewModel=null;
        // Render type 4 goes through getViewData. Every other render type builds an
        // ExportTableModel.
        if(viewCtx.getRenderType() != 4)
        {
            ExportTableModel viewExportModel = getViewExportModel(query,viewCtx,criteriaMap);
            viewModel = new TableViewModel(viewExportModel, viewCtx);
        }
        else
        {
            viewData = getViewData(query,viewCtx,criteriaMap);
            viewModel = new TableViewModel(viewData.getModel(), viewCtx);
        }
        request.getSession();
        logger.log(Level.FINE,"updateviewmodel():: ViewData "+viewData);
        // The model is initialised and given the request before it is set on the context, because
        // setStateParameters reads from both.
        viewModel.init();
        viewModel.getTableTransformerContext().setRequest(viewCtx.getRequest());
        viewCtx.setViewModel(viewModel);
        setStateParameters(viewCtx,viewModel);
        updateDCAIfNecessary(viewCtx);
    }

    /**
     * Throws a localized error when ChangeModule is disabled. The bundle is taken from the current
     * request on every call.
     */
    @Override
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception
    {
        // This local bundle hides the field of the same name. The licence error text therefore
        // always comes from the current request's bundle.
        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(viewCtx.getRequest());
        if(hdSDUtil == null) {
            hdSDUtil = HdServiceDeskUtil.getInstance();
        }
        if(!hdSDUtil.isModuleEnabled("ChangeModule")){
            throw new Exception(bnd.getString("sdp.change.license.error"));
        }
        DataObject tableViewDO = viewCtx.getModel().getViewConfiguration();
        Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig", "CVNAME");
        SelectQuery query = getSelectQuery(customViewId, viewCtx);

        // A left join, so changes whose initiator has no SDUser row still appear. Their user id
        // and VIP columns are then empty.
        query.addJoin(new Join("ChangeDetails", "SDUser", new String[] {"INITIATORID"}, new String[] {"USERID"}, "ChangeDetails", "SDUser", Join.LEFT_JOIN));

        query.addSelectColumn(Column.getColumn("SDUser", "USERID","USER_ID"));
        query.addSelectColumn(Column.getColumn("SDUser", "ISVIPUSER","ISVIPUSER"));

        // Request parameter wins, otherwise the value saved in state is used. Whatever is found is
        // saved back to state. REQUESTTYPE, forwardedFrom and CATEGORYID below follow the same
        // pattern.
        String workorderId = viewCtx.getRequest().getParameter("WORKORDERID");
        if(workorderId == null){
            workorderId =(String) viewCtx.getStateParameter("WORKORDERID");
        }
        if(workorderId != null){
            viewCtx.setStateParameter("WORKORDERID",workorderId);
        }

        String type = viewCtx.getRequest().getParameter("TYPE");
	String requestType = viewCtx.getRequest().getParameter("REQUESTTYPE");
        if(requestType == null){
            requestType =(String) viewCtx.getStateParameter("REQUESTTYPE");
        }
        if(requestType != null){
            viewCtx.setStateParameter("REQUESTTYPE",requestType);
        }
        
        String hasChange = null;
        String hasCausedByChange = null;
        
        String changed = viewCtx.getRequest().getParameter("CHANGED");
        ServiceDeskUtil.getInstance().getUserId();
	
        // When the user switched views (CHANGED=true), the chosen TYPE is saved as the CHANGE_VIEW
        // preference. The two category views are excluded, since they depend on a CATEGORYID
        // parameter.
        if(changed != null && "true".equals(changed)) {
            if(!(type.equals("OPEN_PR_CAT") || type.equals("CLOSED_PR_CAT")))
            {
                hdSDUtil.setUserPreference(WebClientUtil.getAccountId(), "CHANGE_VIEW", type);        
            }
        }

        String[] joinColumnName ={"WORKORDERID"};
        new Join("WorkOrder","WorkOrder_Fields",joinColumnName,joinColumnName,"wo","WorkOrder_Fields",Join.LEFT_JOIN);

        String colNames = viewCtx.getRequest().getParameter("columnNames");
        String colValues = viewCtx.getRequest().getParameter("columnValues");

        // The search column and value are stored only as a pair. If either is missing, neither
        // overwrites the saved state.
        if(colNames != null && colValues !=null ){
            viewCtx.setStateParameter("SEARCH_COLUMN", colNames);
            viewCtx.setStateParameter("SEARCH_VALUE", colValues);
        }
        // A REQUESTTYPE requires a numeric WORKORDERID from the request or state. Otherwise new
        // Long fails and the whole query build throws.
        if(requestType != null )
        {
            DataObject woDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(new Long(workorderId));
            Row woRow = woDO.getRow("WorkOrder");
            hasChange = woRow.get("HASCHANGE").toString();
            hasCausedByChange = woRow.get("HASCAUSEDBYCHANGE").toString();
            // For requestchange on a work order with a caused-by-change link, the query left-joins
            // IncidentCausedByChange and selects its CHANGEID as CAUSEDBYCHGID. The plain
            // ChangeDetails.CHANGEID column is then swapped for a DISTINCT one at position 0. The
            // swap happens only if the removal succeeded, so the column is never added twice.
            if("requestchange".equalsIgnoreCase(requestType) && "true".equalsIgnoreCase(hasCausedByChange))
            {
                query.addSelectColumn(Column.getColumn("IncidentCausedByChange","CHANGEID","CAUSEDBYCHGID"));
                query.addJoin(new Join("ChangeDetails","IncidentCausedByChange",new String[]{"CHANGEID"},new String[]{"CHANGEID"},"ChangeDetails","IncidentCausedByChange",Join.LEFT_JOIN));
                if(query.removeSelectColumn(Column.getColumn("ChangeDetails",
                				"CHANGEID")))
                {	
					Column col = new Column("ChangeDetails","CHANGEID");
					col = col.distinct();	
					col.setColumnName("CHANGEID");
					col.setTableAlias("ChangeDetails");
					query.addSelectColumn(col,0);
                }
            }
            else if("causedbychange".equalsIgnoreCase(requestType) && "true".equalsIgnoreCase(hasChange))
            {
                query.addSelectColumn(Column.getColumn("IncidentToChangeMapping","CHANGEID","CHGID"));
                query.addJoin(new Join("ChangeDetails","IncidentToChangeMapping",new String[]{"CHANGEID"},new String[]{"CHANGEID"},"ChangeDetails","IncidentToChangeMapping",Join.LEFT_JOIN));
                if(query.removeSelectColumn(Column.getColumn("ChangeDetails",
                				"CHANGEID")))
                {	
					Column col = new Column("ChangeDetails","CHANGEID");
					col = col.distinct();	
					col.setColumnName("CHANGEID");
					col.setTableAlias("ChangeDetails");
					query.addSelectColumn(col,0);
                }

            }
        }
        
        //Excluding associated projects.
            HttpServletRequest request = viewCtx.getRequest();
            // Applies only when both PROJECTID and initiatedBy are present. PROJECTID must be
            // numeric, because Long.valueOf runs before excludeAssociatedProjects and outside its
            // catch. The result is ANDed onto any criteria the view already has.
            if("projectChangeAssociation".equals(request.getParameter("FROM"))) {
                String projectID = request.getParameter("PROJECTID");
                String initiatedBy = request.getParameter("initiatedBy");
                if(projectID != null && initiatedBy != null) {
                    Criteria assocCriteria = excludeAssociatedProjects(Long.valueOf(projectID), initiatedBy);
                    if(query.getCriteria() != null) {
                        query.setCriteria(query.getCriteria().and(assocCriteria));
                    }
                    else {
                        query.setCriteria(assocCriteria);
                    }
                }
            }
        
        Criteria existingCrit = query.getCriteria();
        Criteria newCriteria = null;
        ServiceDeskUtil.getInstance().getLoggedInUserID(viewCtx.getRequest());

        // Taken from a request attribute rather than a parameter. A search only takes effect when
        // TYPE is also Search.
        String forwardedFrom = (String)viewCtx.getRequest().getAttribute("forwardedFrom");
        String selectedType  = viewCtx.getRequest().getParameter("TYPE");
        if(forwardedFrom == null){
            forwardedFrom = (String)viewCtx.getStateParameter("forwardedFrom");
        }
        if(forwardedFrom != null){
            viewCtx.setStateParameter("forwardedFrom",forwardedFrom);
        }

        logger.log(Level.INFO, "fetchandcacheselectquery():: forwarded from : {0}",forwardedFrom);
        logger.log(Level.FINE, "fetchandcacheselectquery():: The request type"+requestType + " the type "+type);

        // A missing TYPE means ALL, which adds no type criterion.
        if (type == null) 
        {
            type = "ALL";
        } 
        else if((!AccessTheChange.getInstance().isCommonOperationsAllowed())&&("ALL".equals(type)||"OPEN".equals(type)||"CLOSED".equals(type)||"UNASSIGNED".equals(type)))
        {
            type = "MY_CHANGES";
            ServiceDeskUtil.getInstance().setUserPreference(WebClientUtil.getAccountId(), "CHANGE_VIEW", "MY_CHANGES");
        }

        // Workflow status ids of the Completed and Canceled statuses in the Close stage. Open and
        // closed are both defined by these two ids.
        Long compID=ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Completed");
        Long rejectedID=ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Canceled");
        
        // Turns the view type into one criterion. OPEN means status is neither id; CLOSED means it
        // is either. MY_* views delegate to CMQueryUtil and add nothing if that returns null.
        // UNASSIGNED means TECHNICIANID is null. The category views need a numeric CATEGORYID.
        // CLOSED_PR_CAT matches only Completed, not Canceled. An unknown type leaves newCriteria
        // null.
        if (!type.equals("ALL")) {
            if (type.equals("OPEN")) {
            	newCriteria=new Criteria(com.adventnet.ds.query.Column.getColumn("ChangeDetails", "WFSTATUSID"), compID, QueryConstants.NOT_EQUAL);
		newCriteria=newCriteria.and(new Criteria(com.adventnet.ds.query.Column.getColumn("ChangeDetails", "WFSTATUSID"), rejectedID, QueryConstants.NOT_EQUAL));
            } else if (type.equals("CLOSED")) {
            	newCriteria=new Criteria(com.adventnet.ds.query.Column.getColumn("ChangeDetails", "WFSTATUSID"), compID, QueryConstants.EQUAL);
            	newCriteria=newCriteria.or(new Criteria(com.adventnet.ds.query.Column.getColumn("ChangeDetails", "WFSTATUSID"), rejectedID, QueryConstants.EQUAL));
            } else if (type.equals("MY_OPEN") || type.equals("MY_APPROVED") || type.equals("MY_UNAPPROVED")|| type.equals("MY_CLOSED") ||type.equals("MY_CHANGES") ) {
                Criteria roleCrit = CMQueryUtil.getInstance().getCritieriaForChangeIdsAssociatedWithUser(type);
                if(roleCrit != null) {
                    newCriteria = roleCrit;
                }
            } else if (type.equals("UNASSIGNED")) {
            	newCriteria=new Criteria(com.adventnet.ds.query.Column.getColumn("ChangeDetails", "TECHNICIANID"), null, QueryConstants.EQUAL);
            } else if(type.equals("OPEN_PR_CAT")){
                newCriteria=new Criteria(com.adventnet.ds.query.Column.getColumn("ChangeDetails", "CATEGORYID"), new Long(viewCtx.getRequest().getParameter("CATEGORYID")), QueryConstants.EQUAL);
                Criteria newCriteria1=new Criteria(com.adventnet.ds.query.Column.getColumn("ChangeDetails", "WFSTATUSID"), compID, QueryConstants.NOT_EQUAL);
                newCriteria1=newCriteria1.and(new Criteria(com.adventnet.ds.query.Column.getColumn("ChangeDetails", "WFSTATUSID"), rejectedID, QueryConstants.NOT_EQUAL));
                newCriteria = newCriteria.and(newCriteria1);
            }else if(type.equals("CLOSED_PR_CAT")){
        	newCriteria=new Criteria(com.adventnet.ds.query.Column.getColumn("ChangeDetails", "CATEGORYID"), new Long(viewCtx.getRequest().getParameter("CATEGORYID")), QueryConstants.EQUAL);
            	Criteria comp=new Criteria(com.adventnet.ds.query.Column.getColumn("ChangeDetails", "WFSTATUSID"), compID, QueryConstants.EQUAL);
        	newCriteria = newCriteria.and(comp);
            }
        }

        if(viewCtx.getRequest().getParameter("CATEGORYID") != null){
            viewCtx.setStateParameter("CATEGORYID",viewCtx.getRequest().getParameter("CATEGORYID"));
        }

        // A forwarded search replaces the type criterion entirely rather than being combined with
        // it.
        if(forwardedFrom != null && "Search".equals(selectedType)) {
            newCriteria = ProblemAndChangeUtil.getInstance().getSearchCriteria("Change", forwardedFrom);
        }
        
        // For example, a view criterion V with TYPE=OPEN gives V AND (status not Completed AND
        // status not Canceled). Without V, the type criterion is used alone.
        if(existingCrit == null) {
            existingCrit = newCriteria;
        }
        else{
            existingCrit = existingCrit.and(newCriteria);
        }
	
        // The site and group restriction is ANDed on. It becomes the whole criterion when nothing
        // else was set, and is skipped when the helper returns null.
        Criteria siteAndGroupCrit = ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange("-2");
        if (existingCrit != null) {
            if (siteAndGroupCrit != null) {
                existingCrit = existingCrit.and(siteAndGroupCrit);
            }
        } else {
            existingCrit = siteAndGroupCrit;
        }

        // Hides the change already linked to the work order. Rows are kept whose joined CHANGEID
        // differs from it or is null, meaning no link. For example, a work order linked to change
        // 42 keeps every other change. This relies on the join added for the same requestType and
        // flag earlier in this method.
        Criteria chngCrit = null;
        if( requestType != null)
        {
            DataObject chgDO = null;
            String changeId = null;
            Row chgRow = null;
            if("requestchange".equalsIgnoreCase(requestType) && "true".equalsIgnoreCase(hasCausedByChange))
            {
                chgDO = CMPlanningReview.getInstance().getChangeDOforWOID(workorderId,"causedbychange");
                // When the work order has no link row, no exclusion criterion is added.
                if(!chgDO.isEmpty())
                {
                    chgRow = chgDO.getRow("IncidentCausedByChange");
                    changeId = chgRow.get("CHANGEID").toString();
                    chngCrit = new Criteria(new Column("IncidentCausedByChange","CHANGEID"),changeId,QueryConstants.NOT_EQUAL).or(new Criteria(new Column("IncidentCausedByChange","CHANGEID"),null,QueryConstants.EQUAL));
                }
            }
            else if("causedbychange".equalsIgnoreCase(requestType) && "true".equalsIgnoreCase(hasChange))
            {
                chgDO = CMPlanningReview.getInstance().getChangeDOforWOID(workorderId,"change");
                if(!chgDO.isEmpty())
                {
                    chgRow = chgDO.getRow("IncidentToChangeMapping");
                    changeId = chgRow.get("CHANGEID").toString();
                    chngCrit = new Criteria(new Column("IncidentToChangeMapping","CHANGEID"),changeId,QueryConstants.NOT_EQUAL).or(new Criteria(new Column("IncidentToChangeMapping","CHANGEID"),null,QueryConstants.EQUAL));
                }
            }
        }
        logger.log(Level.FINE, "fetchandcacheselectquery():: change req type: "+ requestType + "  with Change Crit "+chngCrit);

        if(existingCrit != null){
            if(chngCrit !=null){
                existingCrit = existingCrit.and(chngCrit);
            }
        }
        else{
            existingCrit = chngCrit;
        }
        
       
        // Replaces the query's criteria with the combined one, which already includes the criteria
        // the query started with.
        query.setCriteria(existingCrit);

        logger.log(Level.FINE, "fetchandcacheselectquery():: The query.. "+query);
        return query;
    }
    
    /**
     * Builds the criterion for project association, checked against EditProject permission. Any
     * exception gives the fallback CHANGEID = -1 instead of propagating. This covers the project
     * lookup failing, the permission check failing and the association helper failing.
     */
    private Criteria excludeAssociatedProjects(Long projectID, String initiatedBy) throws Exception {
        Criteria assocCriteria = null;
        try {
            // The returned details are not used. Any exception from the lookup lands in the
            // fallback below.
            ProjectUtil.getInstance().getProjectDetailsDO(projectID);
            if(!ProjectPermissionUtil.getInstance().isUserPermittedTo("EditProject", projectID, null, null)) {
                logger.log(Level.INFO, "Unauthorized to edit Project {0}", projectID);
                throw new Exception();
            }
            assocCriteria = ProjectChangeAssociationUtil.getInstance().getChangeListViewCriteria(projectID, initiatedBy);
        }
        catch(Exception e) {
            assocCriteria = new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), Long.valueOf(-1), QueryConstants.EQUAL);
        }
        return assocCriteria;
    }
    
    /**
     * After the standard sort is applied, a sort on the first selected column named CHANGEID is
     * appended, but only if no sort on CHANGEID exists yet. Matching is by column name alone,
     * whatever the table. The distinct column that fetchAndCacheSelectQuery may place at index 0
     * is therefore the one found.
     */
    @Override
    public void setSortColumn(SelectQuery query, com.adventnet.client.view.web.ViewContext viewCtx) throws Exception
    {
        
        super.setSortColumn(query,viewCtx);
        List sortCol = query.getSortColumns();
        boolean chPresent = false;
        Column chCol = null;
        for(int i=0 ;i< sortCol.size(); i++){
            SortColumn scolumn = (SortColumn)sortCol.get(i);
            if(scolumn.getColumnName().equals("CHANGEID")){
                chPresent = true;
                break;
            }
        }
        if(chPresent == false){
            List sColumns = query.getSelectColumns();
            for(int j =0; j< sColumns.size(); j++){
                Column col = (Column)sColumns.get(j);
                if (col.getColumnName().equals("CHANGEID")){
                    chCol = col;
                    break;
                }
            }
            if(chCol !=null){
                // The true flag makes this an ascending sort, added after any existing sort
                // columns so it only orders rows the others tie.
                query.addSortColumn(new SortColumn(chCol,true));
            }
        }
        logger.log(Level.FINE, "fetchandcacheselectquery():: query after sort column "+query);
    } 

    /**
     * The page title is the product name, whatever the view.
     */
    public String getTitle(ViewContext vc)
    {
        return SDDataManager.getInstance().getProductName();
    }
}
