/*
 * Serves the request list page. It settles which list view and global view to show, runs at most
 * one bulk action posted from the list (delete, restore, close, merge, link, assign or pick up) on
 * the ticked work order ids, then fills the request attributes and form fields the list page reads
 * and forwards to "success". The view name comes from the form, from user preferences and, for
 * requesters arriving from the dashboard, from their manager role; it is then checked against the
 * default view maps and cleared when unknown. Assign and pick-up call validateAssignTechForWO,
 * which compares the owner shown in the list (kept in the session under TECHID_MAP) with the owner
 * stored in the database and splits the ids into ones that proceed and ones that conflict.
 * getDefaultGlobalViews supplies the global view choices, and getDisplayModel turns a view into a
 * table model.
 */
package com.adventnet.servicedesk.workorder.action;

import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskErrorCode;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.action.CommonAction;
import com.adventnet.servicedesk.common.CompareImpl;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.RequestDependencyUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.form.WorkOrderListForm;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.StoreActionsUtil;
import com.calvodex.servicedesk.utils.TechnicianTimerUtil;
import com.calvodex.servicedesk.workorder.util.WOAdvancedSearchUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

/**
 * Class WorkOrderListAction
 * <p> 
 * This class is used for Displaying the list of all Work orders.
 * 
 */

public class WorkOrderListAction extends CommonAction {

    /**
     * Logger for this action
     */
    private Logger                      logger = Logger.getLogger( WorkOrderListAction.class.getName() );

    /**
     * Steps run in a fixed order. The view name is first normalised and possibly saved. The view
     * maps and technicians are loaded next. Then the bulk action runs and may return early with
     * its own forward (AuthError, taskView, assignConflict or pickUpConflict). Only when no early
     * return happens does the method go on to set the view header, manager role, operation state
     * and advanced-search attributes. A failure in super.execute is printed and ignored, so the
     * list still renders.
     */
    @Override
    public ActionForward execute( final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response ) throws Exception
    {
        SDResourceBundle bnd = new SDResourceBundle( request );
        try {
            super.execute( mapping, form, request, response );
        }
        catch( Exception e ) {
            e.printStackTrace();
        }
        // currentUser is 1 for technicians and 2 for requesters; it is passed to every storeAction
        // call as the kind of user, and several view rewrites below apply only when it is 2.
        int currentUser = 1;
        String userType = HdServiceDeskUtil.getInstance().getUserType();
        if( userType != null && "Requester".equalsIgnoreCase( userType ) ) {
            currentUser = 2;
        }

        request.setAttribute( "tabName", ResourcesUtil.getInstance().getResourceBundle( request ).getString( "sdp.header.requests" ) );
        request.setAttribute( "showNavigator", "yes" );
        WorkOrderListForm woListForm = (WorkOrderListForm) form;
        boolean isSerReq = false;
        String errorMessage = null;
        String viewName = woListForm.getViewName();

        String gViewName = woListForm.getGlobalViewName();

        Long accountID = HdServiceDeskUtil.getInstance().getAccountId();
        String requestViewChanged = request.getParameter( "requestViewChanged" );

        // A missing view, or the search pseudo-view, falls back to the user's own view from
        // WorkOrderUtil; the global view falls back to the saved REQUEST_GLOBALVIEWNAME
        // preference.
        if( ( viewName == null ) || viewName.equalsIgnoreCase( "SearchNWorkOrder" ) ) {
            viewName = WorkOrderUtil.getInstance().getViewNameForUser();
        }
        if( ( gViewName == null) ) {
        	gViewName = HdServiceDeskUtil.getInstance().getUserPreference( accountID, "REQUEST_GLOBALVIEWNAME" );
        }
        // Requesters cannot open the TRASH view, so it is swapped for All_Requests before anything
        // else uses the name.
        if ((viewName != null && viewName.equals("TRASH") && currentUser == 2) ){
        	viewName = "All_Requests";
        }
        // For a requester coming from the dashboard, dashboard view names are rewritten into
        // requester-scoped view names; the scope comes from the user's MANAGERROLE in the
        // UserManager table.
        if(viewName != null && currentUser == 2) {
            String fromModule = request.getParameter("fromModule");
            if (null != fromModule && "Dashboard".equals(fromModule)) {
                Long userID = ServiceDeskUtil.getInstance().getUserId();
                // The whole UserManager table is cached under USER_MANAGER and tied to the
                // UserManager and AaaUser tables; the same cache entry is read again near the end
                // of this method to set the ManagerRole attribute.
                DataObject deptDO = (DataObject) CacheUtil.getFromCache("USER_MANAGER");
                if(deptDO == null){
                    deptDO = (DataObject) DataAccessUtil.getInstance().get("UserManager",(Criteria) null);
                    ArrayList tablesList = new ArrayList();
                    tablesList.add("UserManager");
                    tablesList.add("AaaUser");
                    CacheUtil.addToCache("USER_MANAGER", deptDO,tablesList);
                }
                Criteria crDept = new Criteria(Column.getColumn("UserManager","USERID"), userID, QueryConstants.EQUAL);
                // The role stays 0 when the table is empty, when the user has no row, and when the
                // role is null, so such users get the plain requester scope.
                Integer managerRole = 0;
                if(deptDO != null && !deptDO.isEmpty()){
                    managerRole = (Integer) deptDO.getValue("UserManager", "MANAGERROLE", crDept);
                    if(managerRole == null){managerRole=0;}
                }
                // managerRole is used directly as the index, so it must be 0 to 4: 0 gives
                // "_Requester", 1 "_Department", 2 "_Site", 3 no suffix and 4 "_All".
                String[] requesterScopeBasedSuffix = {"_Requester","_Department","_Site","","_All"};
                // Example: with role 0 the view becomes "All_Pending" plus "_Requester", that is
                // "All_Pending_Requester"; with role 1 it becomes "Pending_Department". The
                // overdueToday attribute is set for the page together with the rewritten name.
                if ("Overdue_System_Today".equals(viewName)) {
                    request.setAttribute("overdueToday", true);
                    viewName = "Pending";
                    if(managerRole == 0){
                        viewName = "All_"+viewName;
                    }
                    viewName = viewName+requesterScopeBasedSuffix[managerRole];
                } else if("All_Completed".equals(viewName)) {
                    String prefix = "Completed";
                    if(managerRole == 0){
                        prefix = "All_"+prefix;
                    }
                    viewName = prefix+requesterScopeBasedSuffix[managerRole];
                } else if("All_Requests".equals(viewName) && managerRole == 4) {
            		viewName = "Requests_All";
                } else if ("Unassigned_System".equals(viewName)) {
                    viewName = "Open";
                    if ("Onhold".equals(request.getParameter("redirectTo"))) {
                       viewName = "Onhold";
                    }
                    viewName = viewName + requesterScopeBasedSuffix[managerRole];
                    request.setAttribute("column", "OWNERID");
                    request.setAttribute("table", "wos");
                }else{
                	// Any other name is cut at its first underscore, and if that prefix is one of
                	// the listed filters it is given the role suffix; "Open_System" with role 1
                	// becomes "Open_Department", while "MyView_5" is left alone because "MyView"
                	// is not listed.
                	String viewFilter = viewName.split("_")[0];
                	ArrayList<String> viewFilterPossibilities = new ArrayList<String>(3);
                	viewFilterPossibilities.add("Open");
                	viewFilterPossibilities.add("Onhold");
                	viewFilterPossibilities.add("Overdue");
                	viewFilterPossibilities.add("OverdueOpen");
                	viewFilterPossibilities.add("Pending");
                	viewFilterPossibilities.add("All");
                	boolean containsViewFilter = viewFilterPossibilities.contains(viewFilter);
                	if(containsViewFilter){
                		viewName = viewFilter + requesterScopeBasedSuffix[managerRole];
                	}
                }
            }
        }
        // The chosen view and global view are saved as preferences whenever requestViewChanged is
        // present and not "false", so a later visit without a view name starts from them.
        if( requestViewChanged != null && !requestViewChanged.equals("false") ) {
        	HdServiceDeskUtil.getInstance().setUserPreference(accountID, "REQUEST_VIEWNAME", viewName );
        	HdServiceDeskUtil.getInstance().setUserPreference(accountID, "REQUEST_GLOBALVIEWNAME", gViewName );
        }

        String testForRefresh = request.getParameter( "test" );
        String refreshTime = null;
        logger.log( Level.FINE, "The refresh time & test values that are before loop: {0},{1} ", new Object[] { refreshTime, testForRefresh });

        // test=change means the refresh interval was posted; the new value is kept in the session,
        // and the Tasks module is sent to taskView without the rest of this method running.
        if( testForRefresh != null && testForRefresh.equals( "change" ) ) {
            refreshTime = woListForm.getRefreshTime();
            request.getSession().setAttribute( "refresh", refreshTime );
            logger.log( Level.FINE, "The refresh time & test values are : {0},{1} ", new Object[] { refreshTime, testForRefresh });
            String fromModule = request.getParameter( "fromModule" );
            if( null != fromModule && "Tasks".equalsIgnoreCase( fromModule ) ) {
                return mapping.findForward( "taskView" );
            }
        }
        // Following code will set the refresh time of the request list section based on the preferences selected.
        String rfsTime = (String) request.getSession().getAttribute( "refresh" );
        // Refresh time precedence: the session value, then the REFRESH-TIME preference, then "0".
        if( rfsTime != null ) {
            woListForm.setRefreshTime( rfsTime );
        }
        else {
            String fromPref = HdServiceDeskUtil.getInstance().getUserPreference( WebClientUtil.getAccountId(), "REFRESH-TIME" );
            if( fromPref != null ) {
                woListForm.setRefreshTime( fromPref );
            }
            else {
                woListForm.setRefreshTime( "0" );
            }
        }
        request.setAttribute( "searchModule", "Request" );
        // getting the request parameter
        String fromConflictPickUp = request.getParameter( "fromConflictPickUp" );
        String fromConflictAssign = request.getParameter( "fromConflictAssign" );
        logger.log( Level.FINE, "fromConflictPickUp : {0} ::: fromConflictAssign :{1}", new Object[] { fromConflictPickUp, fromConflictAssign });
        // userID here is the logged-in user from HdServiceDeskUtil; it feeds the site lookup, the
        // merge and link calls, pick-up ownership and the ManagerRole lookup below.
        Long userID = HdServiceDeskUtil.getInstance().getUserId();
        // views and technicians for the list view
        Map sites = null;
        Map techs = null;
        try {
            long viewStartTime = System.currentTimeMillis();
            // Both maps are keyed by view name with the display header as value; they are put on
            // the request for the view drop-downs and are used below to validate the names and
            // find the headers.
            TreeMap queues = WorkOrderUtil.getInstance().getDefaultViews( request );
            TreeMap gSelect = getDefaultGlobalViews( request );
            logger.log( Level.INFO, "Time taken for generating views for workorderlistview is {0}ms",(System.currentTimeMillis()-viewStartTime) );
            // When the global map is not empty, a global view name that is not one of its keys is
            // cleared; when the map is empty (service catalog off, or another user type) the name
            // is kept unchecked.
            if( !gSelect.isEmpty() ) {
                request.setAttribute( "defaultGlobalViews", gSelect );
                TreeMap viewList = (TreeMap) gSelect.clone();
                Set set = viewList.entrySet();
                Iterator it = set.iterator();
                Map.Entry entry;
                Object eVn;
                String trStr = null;
                while( it.hasNext() ) {
                    entry = (Map.Entry) it.next();
                    eVn = entry.getKey();
                    if( eVn != null && eVn.toString().equals( gViewName ) ) {
                        trStr = (String) entry.getValue();
                        request.setAttribute( "gViewHeader", trStr );
                        break;
                    }
                }
                if( trStr == null ) {
                    logger.log( Level.FINE, "does not contain key" );
                    gViewName = null;
                }
            }
            if( !queues.isEmpty() ) {
                request.setAttribute( "defaultViews", queues );
                logger.log( Level.FINE, "queues " + queues + "\n viewName " + viewName );
                String tempViewName = viewName;
                // OverdueOpen_X views use the header of Overdue_X, so the lookup uses the Overdue
                // key; for example "OverdueOpen_System" is looked up as "Overdue_System".
                if( tempViewName.startsWith( "OverdueOpen" ) ) {
                    tempViewName = "Overdue_" + tempViewName.split( "_" )[1];
                }
                TreeMap viewList = (TreeMap) queues.clone();
                Set set = viewList.entrySet();
                Iterator it = set.iterator();
                Map.Entry entry;
                Object eVn;
                String trStr = null;
                // Names starting GROUPOPT are never looked up, so they end up cleared like an
                // unknown name, and the default-view step further down replaces them.
                if( !tempViewName.startsWith( "GROUPOPT" ) ) {
                    while( it.hasNext() ) {
                        entry = (Map.Entry) it.next();
                        eVn = entry.getKey();
                        if( eVn != null && eVn.toString().equals( tempViewName ) ) {
                            trStr = (String) entry.getValue();
                            request.setAttribute( "viewHeader", trStr );
                            break;
                        }
                    }
                }
                if( trStr == null ) {
                    logger.log( Level.FINE, "does not contain key" );
                    viewName = null;
                }
            }
            ServiceDeskUtil.getInstance();
            // Technicians are loaded only outside the MSP license: limited to the user's sites
            // when getUserSites returns a map, otherwise all technicians, and handed to the page
            // as technicianArrayList.
            if (!ServiceDeskUtil.isMSPLicense()) {
				sites = HdServiceDeskUtil.getInstance().getUserSites(userID);
	            if(sites != null){
	                request.setAttribute("userSites",sites);
	                techs = HdServiceDeskUtil.getInstance().getTechniciansForSites(sites.keySet(),false);
	            }else{
	                techs = HdServiceDeskUtil.getInstance().getAllTechnician();
	            }
				HdServiceDeskUtil.getAsArrayList(techs, request, "technicianArrayList");
			}
        }
        catch( Exception e ) {
            logger.log( Level.SEVERE, "Excepiton while fetching technicians. {0}", e );
        }
        String forwardedFrom = (String) request.getAttribute( "forwardedFrom" );
        logger.log( Level.FINE, "forwardedFrom :: " + forwardedFrom );
        String deletFrom = request.getParameter( "deletFrom" );
        logger.log( Level.FINE, "deletFrom :: " + deletFrom );
        // A forwardedFrom attribute means another action forwarded here; then no bulk action runs
        // and the page is given the SearchNWorkOrder view instead.
        if( forwardedFrom == null ) {

            logger.log( Level.FINE, "delete : " + woListForm.getDeleteRequest() + "\nAssign : " + woListForm.getTechnician() + "\nPickup : " + woListForm.getGo() + "\nmerge : "
                    + woListForm.getMergeRequest() + "\nClose : " + woListForm.getCloseRequest() + "\ntechnician : " + woListForm.getTechnician() );
            String techID = woListForm.getTechnician();
            // The action branches are exclusive and checked in a fixed order: delete, restore,
            // close, merge, link, assign, pick up; only the first whose form field is set runs.
            // Every branch empties the form's ticked ids before acting, so the page does not show
            // them ticked again.
            if( woListForm.getDeleteRequest() != null && woListForm.getDeleteRequest().trim().equals( "Delete" ) ) {
                logger.log( Level.FINE, " Inside DeleteRequest ...." );
                // Each branch checks its permission first and, when it is missing, clears its
                // trigger and forwards to AuthError before anything is changed.
                if( !ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted( request, "DeleteRequests" ) ) {
                    logger.log( Level.INFO, "User {0} does not have permission to delete requests.", HdServiceDeskUtil.getInstance().getLoginName() );
                    woListForm.setDeleteRequest( null );
                    return mapping.findForward( "AuthError" );
                }
                logger.log( Level.FINE, "Going to store Request list view delete action." );
                StoreActionsUtil.getInstance().storeAction( "Delete Request", "Delete Request From ListView", currentUser );
                String[] checkbox = woListForm.getCheckbox();
                String[] temp = new String[0];
                woListForm.setCheckbox( temp );
                if( checkbox != null && checkbox.length > 0 ) {
                    // trashValue becomes 1 as soon as any selected row is a parent; it decides
                    // below whether permanent deletion may run.
                    int trashValue = 0;

                    Long[] woIDList = new Long[checkbox.length];

                    for( int m = 0; m < checkbox.length; m++ ) {
                        // Each ticked value must parse as a long; a non-numeric value throws out
                        // of execute.
                        woIDList[m] = new Long( checkbox[m] );

                    }
                    for( Long workordID : woIDList ) {
                        // The id is matched with LIKE on its text form, and the first WorkOrder
                        // row of the result is used.
                        Criteria crit = new Criteria( Column.getColumn( "WorkOrder", "WORKORDERID" ), workordID.toString(), QueryConstants.LIKE );
                        DataObject dobj = DataAccessUtil.getInstance().get("WorkOrder", crit);
                        Row row = dobj.getRow( "WorkOrder" );

                        // It is a parent order
                        if( row.get( "ISPARENT" ) == Boolean.TRUE ) {
                            trashValue = 1;
                            request.setAttribute( "operationName", "deleteRequestToTrash" );
                            WorkOrderUtil.getInstance().deleteToTrash( workordID );
                            request.setAttribute( "operationState", "success" );
                        }
                        TechnicianTimerUtil.getInstance().deleteTimerEntriesForRequest( workordID );
                    }
                    // Permanent deletion of the whole id list happens only from the TRASH view and
                    // only when no selected row was a parent; a single parent in the selection
                    // skips it for all ids. A failure there is printed and reported to the page as
                    // operationState failed.
                    if( trashValue == 0 && deletFrom != null && deletFrom.equals( "TRASH" ) ){
                    	try {
                    		request.setAttribute( "operationName", "deleteRequest" );
                        	WorkOrderUtil.getInstance().deleteWorkOrders( woIDList );     
                        	request.setAttribute( "operationState", "success" );
                        }
                    	catch (Exception e) {
                			e.printStackTrace();
							logger.log(Level.SEVERE, "Exception while deleting Request ");
                			request.setAttribute( "operationState", "failed" );
                		}
                    }
                }
                woListForm.setDeleteRequest( null );
            }
            else if( woListForm.getDeleteRequest() != null && woListForm.getDeleteRequest().trim().equals( "Restore" ) ) {
                // Restore needs either the delete or the modify permission, not both.
                if( !ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted( request, "DeleteRequests" ) && !ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted( request, "ModifyRequests" ) ) {
                    logger.log( Level.INFO, "User {0} does not have permission to restore requests.", HdServiceDeskUtil.getInstance().getLoginName() );
                    woListForm.setDeleteRequest( null );
                    return mapping.findForward( "AuthError" );
                }

                String[] checkbox = woListForm.getCheckbox();
                String[] temp = new String[0];
                woListForm.setCheckbox( temp );
                if( checkbox != null && checkbox.length > 0 ) {
                    Long[] woIDList = new Long[checkbox.length];
                    for( int m = 0; m < checkbox.length; m++ ) {
                        woIDList[m] = new Long( checkbox[m] );
                    }
                    for( Long workordID : woIDList ) {
                        WorkOrderUtil.getInstance().restoreWorkorder( workordID );
                    }
                }
                // Success is reported even when no ids were ticked.
                request.setAttribute( "operationName", "restoreRequest" );
                request.setAttribute( "operationState", "success" );
                logger.log( Level.FINE, "RESTORED REQUESTS" );
                woListForm.setDeleteRequest( null );
            }
            else if( woListForm.getCloseRequest() != null ) {
                logger.log( Level.FINE, " Inside CloseRequest ...." );
                if( !ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted( request, "ClosingRequest" ) ) {
                    logger.log( Level.INFO, "User {0} does not have permission to close requests.", HdServiceDeskUtil.getInstance().getLoginName() );
                    woListForm.setCloseRequest( null );
                    return mapping.findForward( "AuthError" );
                }
                logger.log( Level.FINE, "Going to store Request list view close action." );
                StoreActionsUtil.getInstance().storeAction( "Close Request", "Close Request From ListView", currentUser );
                String[] checkbox = woListForm.getCheckbox();
                logger.log( Level.FINE, "checbox : " + ( checkbox == null ? "null" : checkbox.length ) );
                String closeAccept = request.getParameter( "closeAccepted" );
                String closeComment = request.getParameter( "closeComment" );
                String closureCode = request.getParameter( "closurecode" );
                String closureComment = request.getParameter( "requestclosurecomment" );
                logger.log( Level.FINE, "closeAccept: {0} closeComment: {1}", new Object[] { closeAccept, closeComment });
                // Defaults passed to closeRequest: acceptance "NO" when missing or empty, empty
                // comments, and the text "null" as closure code when none was chosen.
                if( closeAccept == null || closeAccept.equals( "" ) ) {
                    closeAccept = "NO";
                }
                if( closeComment == null ) {
                    closeComment = "";
                }
                if( closureComment == null ) {
                    closureComment = "";
                }
                if( closureCode == null ) {
                    closureCode = "null";
                }

                String[] temp = new String[0];
                woListForm.setCheckbox( temp );
                if( checkbox != null && checkbox.length > 0 ) {
                    try {
                        // notClosedWO collects ids that were checked but could not be closed;
                        // hasPendingDependencyWO collects ids held back by open dependencies. Both
                        // drive the message chosen after the loop.
                        ArrayList notClosedWO = new ArrayList();
                        ArrayList hasPendingDependencyWO = new ArrayList();
                        for( int i = 0; i < checkbox.length; i++ ) {
                            String woID = checkbox[i];
                            long startTime = System.currentTimeMillis();
                            logger.log(Level.INFO, "OPERATION:ENTERING,ACTION:{0},SUBACTION:{1},WORKORDERID:{2}", new Object[] {"Close Request","Close Request From ListView",woID});
                            logger.log( Level.FINE, "workorder ID is " + woID );
                            // isDependencyReqClosed runs only when the request has dependencies,
                            // because of the short-circuit or; a request whose dependencies are
                            // still open is set aside without a closability check.
                            boolean hasDependency = RequestDependencyUtil.getInstance().hasDependencyForRequest( new Long( woID ) );
                            boolean isDependencyReqsCompleted;
                            if( !hasDependency || ( isDependencyReqsCompleted = RequestDependencyUtil.getInstance().isDependencyReqClosed( new Long( woID ) ) )) {
                            	ArrayList notFilled = new ArrayList();
                            	// checkClosability decides whether the request may be closed;
                            	// notFilled is filled by that call but not read here. A false
                            	// result, or a false return from closeRequest, puts the id in
                            	// notClosedWO.
                            	Boolean canClose = WorkOrderUtil.getInstance().checkClosability(woID, notFilled);
                            	if( canClose ) {
                                    Long loggedUserID = HdServiceDeskUtil.getInstance().getLoggedInUserID( request );
                                    String protocol = request.getScheme();
                                    Hashtable closeParams = new Hashtable();
                	                closeParams.put("CLOSEACCEPTED",closeAccept);
                	                closeParams.put("CLOSECOMMENT",closeComment);
                	                closeParams.put("CLOSURECODE",closureCode);
                	                closeParams.put("CLOSURECOMMENT",closureComment);
                                    Boolean closeSuccess = WorkOrderUtil.getInstance().closeRequest(woID, loggedUserID, protocol, closeParams);                                    
                                    if (closeSuccess) {
                                    	// Only a successful close stamps the last update time as a
                                    	// technician edit.
                                    	WorkOrderUtil.getInstance().setLastUpdateTimeInDB(Long.parseLong(woID), WorkOrderUtil.WOAction.TECH_EDIT);
                                    }
                                    else {
                                    	notClosedWO.add(woID);
                                    }
                                }else{
                                	notClosedWO.add(woID);
                                }
                            	logger.log(Level.INFO, "OPERATION:EXITING,ACTION:{0},SUBACTION:{1},WORKORDERID:{2},TIME_TAKEN:{3}ms", new Object[] {"Close Request","Close Request From ListView",woID,(System.currentTimeMillis()-startTime)});
                            } else {
                                hasPendingDependencyWO.add( woID );
                            }
                        }
                        logger.log( Level.FINE, "WO not closed :" + notClosedWO );
                        // Three outcomes: everything closed gives a success message; only
                        // dependency blocks give a message listing those ids; any id that could
                        // not be closed gives a message listing every failed id together with the
                        // mandatory close fields.
                        if(notClosedWO.size() == 0 && hasPendingDependencyWO.size() == 0){
                        	HdServiceDeskUtil.getInstance();
                        	HdServiceDeskUtil.addSuccessMessage( request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.closesuccessmsg"));
                        }
                        else if(notClosedWO.size() == 0 && hasPendingDependencyWO.size() > 0){	//Only Pending Dependencies
                        	// Ids are joined with ", " and the trailing two characters dropped;
                        	// for ids 12 and 15 the list reads "12, 15". The list is never empty
                        	// here because this branch needs at least one pending id.
                        	String wolist = "";
                        	for(int i=0; i<hasPendingDependencyWO.size(); i++) {
                        		wolist += (String)hasPendingDependencyWO.get(i);
                        		wolist += ", ";
                        }
                        wolist = wolist.substring(0, wolist.length() - 2);
                        String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.close.failuremsg1") + " ";
                        message = message+wolist+" "+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.close.failuremsg2")+"\n";
                        message += ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.listview.dependency.pending.helpicon");
                        HdServiceDeskUtil.getInstance();
                        HdServiceDeskUtil.addFailureMessage( request, message, false );
                        }
                        else {	//when some requests could not be closed, possibly along with pending dependencies
                        	
                        	// notClosedWO is not empty here, so wolist has at least one id before
                        	// the last ", " is trimmed; pending ids follow the not-closed ones, so
                        	// not closed 12 and pending 15 give "12, 15". reqDepList keeps its own
                        	// trailing ", " until it is trimmed below.
                        	String wolist = "";
                            String reqDepList = "";
                            for(int i=0; i<notClosedWO.size(); i++) {
                            	wolist += (String)notClosedWO.get(i);
                            	wolist += ", ";
                            }
                            for(int i=0; i<hasPendingDependencyWO.size(); i++) {
                            	reqDepList += (String)hasPendingDependencyWO.get(i);
                                reqDepList += ", ";
                            }
                            wolist += reqDepList;
                            wolist = wolist.substring(0, wolist.length() - 2);                        
                            ArrayList mcFields = WorkOrderUtil.getInstance().getMandatoryCloseFields(request);
                            logger.log( Level.FINE, "mandatory close field list:" + mcFields );
                            String fieldList = "";
                            String strVal="";
                            // Field names are joined the same way; the trim is guarded because the
                            // mandatory field list may be empty.
                            for(int j=0; j<mcFields.size(); j++) {
                                strVal = (String)mcFields.get(j);
                                if(strVal.contains("'")) { }
                                fieldList += strVal;
                                fieldList += ", ";
                            } 
                            if(fieldList.length() >= 2) {
                                fieldList = fieldList.substring(0, fieldList.length() - 2);
                            }
                            logger.log( Level.FINE, "mandatory close field list:" + fieldList );
                            String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.close.failuremsg1") + " ";
                            message += wolist+" "+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.close.failuremsg2")+"\n";
                            // The field list is HTML-encoded before it goes into the message; the
                            // pending ids are then repeated after an HTML line break with the
                            // dependency help text.
                            message += ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.close.failuremsg3") + XSSEncoder.getInstance().encodeHTML(fieldList);
                            if(hasPendingDependencyWO.size()>0) {
                            	message += ". <br>&emsp;&emsp;&emsp;&emsp;&emsp;"+reqDepList.substring(0, reqDepList.length()-2)+" - "+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.listview.dependency.pending.helpicon");
                            }
                            HdServiceDeskUtil.getInstance();
                            HdServiceDeskUtil.addFailureMessage( request, message, false );
                        }
                    } catch (Exception e) {
                    	e.printStackTrace();
                    	logger.log( Level.SEVERE, "Exception while close Request ");
                        request.setAttribute( "operationState", "failed" );
                    }
                }
                woListForm.setCloseRequest( null );
            }
            else if( woListForm.getMergeRequest() != null ) {
                long startTime = System.currentTimeMillis();
            	logger.log(Level.INFO, "OPERATION:ENTERING,ACTION:{0},SUBACTION:{1}", new Object[] {"Merge Request","Merge Request From ListView"});
                if( !ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted( request, "MergingRequests" ) ) {
                    logger.log( Level.INFO, "User {0} does not have permission to merge requests.", HdServiceDeskUtil.getInstance().getLoginName() );
                    woListForm.setMergeRequest( null );
                    return mapping.findForward( "AuthError" );
                }
                logger.log( Level.FINE, "Going to store request list view merge action." );
                StoreActionsUtil.getInstance().storeAction( "Merge Request", "Merge Request From ListView", currentUser );
                woListForm.setMergeRequest( null );
                String[] checkbox = woListForm.getCheckbox();
                String[] temp = new String[0];
                woListForm.setCheckbox( temp );

                // mergeParent must parse as a long, and the parent must be among the ticked ids:
                // once it is removed, exactly length - 1 ids remain and toArray fills woIDList in
                // place. Example: ticked 10, 11 and 12 with parent 11 give woIDList [10, 12].
                Long orgReqID = Long.parseLong( woListForm.getMergeParent() );
                boolean sameRequests = false;
                if( checkbox != null && checkbox.length > 0 ) {
                	Long[] woIDList = new Long[checkbox.length - 1];
					ArrayList woIDAL = new ArrayList();

					for( int m = 0; m < checkbox.length; m++ ) {
						// A repeated id sets sameRequests, which is raised as error 70001 inside
						// the try so that the catch below reports it as an invalid request id.
						if( woIDAL.contains(new Long(checkbox[m])) ) {
							sameRequests = true;
						}
						woIDAL.add(m, new Long(checkbox[m]));
					}
					woIDAL.remove(orgReqID);
					woIDAL.toArray(woIDList);
					ArrayList nonDependentReqIDs = new ArrayList();
                    try {
						if(sameRequests) {
							ServiceDeskException invalidReq = new ServiceDeskException("Invalid Request ID");
							invalidReq.setErrorCode(70001);
							throw invalidReq;
						}
                        // The merge is refused when nonDependentReqIDs returns any id, meaning
                        // those requests are in a different dependency group from the parent; the
                        // ids are appended to the failure message.
                        nonDependentReqIDs = RequestDependencyUtil.getInstance().nonDependentReqIDs(orgReqID,woIDList);
                        if(!nonDependentReqIDs.isEmpty()){
                            ServiceDeskException havNonDependentIDsToMerge = new ServiceDeskException("Requests cannot be merged as they are in different dependency groups");
                            havNonDependentIDsToMerge.setErrorCode(ServiceDeskErrorCode.DEPENDENCYMARKING_ERROR);
                            throw havNonDependentIDsToMerge;
                        }
                        // woList is the same list object as woIDAL, so adding the parent makes it
                        // the full selection for validateWOMerge, while woIDList still holds only
                        // the children.
                        ArrayList woList = woIDAL;
                        woList.add(orgReqID);
                        JSONObject validateJSON = WorkOrderUtil.getInstance().validateWOMerge(woList);
                        // Known failure messages map to an AuthError forward or to error codes
                        // 70001 and 70000; a failure status with any other message does not stop
                        // the merge.
                        if ( "failure".equals( validateJSON.getString( "status" ) ) ) {
                        	if ( "unauthorised access".equals( validateJSON.getString( "message" ) ) ) {
								request.setAttribute( "ErrorMsg", new SDResourceBundle( request ).getString( "sdp.requests.updaterequest.autherror" ) );
								woListForm.setMergeRequest( null );
								request.setAttribute( "url", "/WOListView.do" );
								return mapping.findForward( "AuthError" );
							} else if ( "invalid request".equals( validateJSON.getString( "message" ) ) ) {
								ServiceDeskException invalidReq = new ServiceDeskException("Invalid Request ID");
								invalidReq.setErrorCode(70001);
								throw invalidReq;
							} else if ( "service template error".equals( validateJSON.getString( "message" ) ) ) {
								ServiceDeskException serviceTempError = new ServiceDeskException("Service requests to be " +
										"merged should be of the same service template");
								serviceTempError.setErrorCode(70000);
								throw serviceTempError;
							}
                        }
                        // The children's conversations are merged into the parent request on
                        // behalf of the current user.
                        WorkOrderUtil.getInstance().mergeConversationToRequest(orgReqID, woIDList, userID);
                    }
                    catch( Exception e ) {
                        // The error code from a ServiceDeskException chooses the failure message;
                        // any other exception leaves the code at 0 and gets the generic merge
                        // error.
                        int errCode =  0;
                        if( e instanceof ServiceDeskException ) {
                            ServiceDeskException sde = (ServiceDeskException) e;
                            errCode = sde.getErrorCode();
                        }
                        if(  ServiceDeskErrorCode.DEPENDENCYMARKING_ERROR == errCode ) {
                            logger.log( Level.INFO, " Exception while trying to merging as they are in different dependency groups " + nonDependentReqIDs.toString(), e );
                            HdServiceDeskUtil.addFailureMessage( request, ResourcesUtil.getInstance().getResourceBundle( request ).getString( "sdp.requests.viewrequest.depmergeerrormsg" ) + nonDependentReqIDs.toString(), false );
                        } else if(errCode == 70000) {
                        	logger.log( Level.INFO, " Exception while merging : ", e );
							HdServiceDeskUtil.addFailureMessage( request, ResourcesUtil.getInstance().getResourceBundle( request ).getString( "sdp.requests.merge.servicetemplate.error" ), false);
						} else if(errCode == 70001) {
                        	logger.log( Level.INFO, " Exception while merging : ", e );
							HdServiceDeskUtil.addFailureMessage( request, ResourcesUtil.getInstance().getResourceBundle( request ).getString( "sdp.request.invalidrequestid.error" ), false);
                        } else {
                            logger.log( Level.SEVERE, " Exception while trying to merging as threaded request " + woIDList.toString() , e  );
                            HdServiceDeskUtil.addFailureMessage( request, ResourcesUtil.getInstance().getResourceBundle( request ).getString( "sdp.requests.viewrequest.mergeerrormsg" ), true );
                        }
                    }
                }
                logger.log(Level.INFO, "OPERATION:EXITING,ACTION:{0},SUBACTION:{1},TIME_TAKEN:{2}ms", new Object[] {"Merge Request","Merge Request From ListView", (System.currentTimeMillis()-startTime)});
            }
            else if( woListForm.getLinkRequest() != null ) {
                long startTime = System.currentTimeMillis();
            	logger.log(Level.INFO, "OPERATION:ENTERING,ACTION:{0},SUBACTION:{1}", new Object[] {"Link Request","Link Request From ListView"});
            	String linkComment = request.getParameter("linkRequestComment");
                if( !ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted( request, "ModifyRequests" ) ) {
                    logger.log( Level.INFO, "User {0} does not have permission to link requests.", HdServiceDeskUtil.getInstance().getLoginName() );
                    woListForm.setLinkRequest( null );
                    return mapping.findForward( "AuthError" );
                }
                logger.log( Level.INFO, "Going to store request list view link action." );
                StoreActionsUtil.getInstance().storeAction( "Link Request", "Link Request From ListView", currentUser );
                woListForm.setLinkRequest( null );
                String[] checkbox = woListForm.getCheckbox();
                String[] temp = new String[0];
                woListForm.setCheckbox( temp );
                if( checkbox != null && checkbox.length > 0 ) {
                    // The smallest ticked id becomes the parent and all others are linked to it;
                    // for ticked 40, 17 and 25 the parent is 17 and woIDList is [40, 25].
                    Long[] woIDList = new Long[checkbox.length - 1];
                    Long[] woIDList1 = new Long[checkbox.length];
                    Long tempID = new Long( checkbox[0] );

                    for( int m = 0; m < checkbox.length; m++ ) {
                        Long tempLong = new Long( checkbox[m] );
                        woIDList1[m] = tempLong;
                        if( tempID != null && tempID > tempLong ) {
                            tempID = tempLong;
                        }
                    }

                    int i = 0;
                    for( int n = 0; n < checkbox.length; n++ ) {
                        Long tempLong = woIDList1[n];
                        // isSerReq is set when any ticked id, the parent included, is a service
                        // request; together with errorMessage it feeds the failure message check
                        // near the end of execute.
                        if( HdServiceDeskUtil.getInstance().isServiceRequest( tempLong ) ) {
                            isSerReq = true;
                        }
                        if( !tempLong.equals( tempID ) ) {
                            woIDList[i] = tempLong;
                            i++;
                        }
                    }
                    Long orgReqID = tempID;
                    if( HdServiceDeskUtil.getInstance().isServiceRequest( orgReqID ) ) {
                        isSerReq = true;
                    }
                    errorMessage = "sdp.requests.servicerequests.linkerror";
                    try {
                        logger.log( Level.INFO, "Going to link requests : {0} with workorder : {1}", new Object[] { woIDList, orgReqID });
                        // Linking uses the optional linkRequestComment parameter; success and
                        // failure are both shown to the user as messages instead of ending the
                        // request.
                        WorkOrderUtil.getInstance().linkRequests( orgReqID, woIDList, userID, linkComment );
                        HdServiceDeskUtil.getInstance();
                        HdServiceDeskUtil.addSuccessMessage( request, ResourcesUtil.getInstance().getResourceBundle( request ).getString( "sdp.requests.view.link.success" ) );
                    }
                    catch( Exception e ) {
                        logger.log( Level.SEVERE, " Exception while trying to link requests " + woIDList.toString(), e );
                        HdServiceDeskUtil.addFailureMessage( request, ResourcesUtil.getInstance().getResourceBundle( request ).getString( "sdp.requests.view.link.failure" ), true );
                    }
                }
                logger.log(Level.INFO, "OPERATION:EXITING,ACTION:{0},SUBACTION:{1},TIME_TAKEN:{2}ms", new Object[] {"Link Request","Link Request From ListView", (System.currentTimeMillis()-startTime)});
            }
            else if( techID != null && !techID.equals( "null" ) && !techID.equals( "0" ) && woListForm.getGo() != null && fromConflictPickUp == null ) {
            	long startTime = System.currentTimeMillis();
            	logger.log(Level.INFO, "OPERATION:ENTERING,ACTION:{0},SUBACTION:{1}", new Object[] {"Assign Request","Assign Request From ListView"});
            	if( !ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted( request, "AssigningTechnician" ) ) {
                    logger.log( Level.INFO, "User {0} does not have permission to assign requests.", HdServiceDeskUtil.getInstance().getLoginName() );
                    woListForm.setGo( null );
                    return mapping.findForward( "AuthError" );
                }
            	StoreActionsUtil.getInstance().storeAction( "Assign Request", "Assign Request From ListView", currentUser );
                Long ownerID = null;
                // A technician id that does not parse leaves ownerID null.
                try {
                    ownerID = new Long( techID );
                }
                catch( Exception e ) {
                }
                String[] checkbox = woListForm.getCheckbox();
                String[] temp = new String[0];
                woListForm.setCheckbox( temp );
                // Resetting the technician to "0" keeps the assignment condition above false if
                // the form is posted again.
                woListForm.setTechnician( "0" );
                try {
                	// When fromConflictAssign is "true", every ticked id is assigned without the
                	// owner check and the page goes straight to assignConflict.
                	if(fromConflictAssign !=null && fromConflictAssign !="" && fromConflictAssign.equals("true") ){                		
                		WorkOrderUtil.getInstance().assignOwnerForBulkRequests(ownerID,checkbox,request,"assignTech");
                		return mapping.findForward("assignConflict");
                	}else {
                		// Otherwise only ids whose list-view owner still matches the database, or
                		// already equals the target, are assigned; successList carries their
                		// count, and conflicting ids go to the page with their titles.
                		// assignConflict is the forward in both cases, so nothing below runs.
                		HashMap data = validateAssignTechForWO(ownerID,checkbox,request);
                		ArrayList conflictlist = (ArrayList) data.get("CONFLICT");
                		ArrayList proceedlist = (ArrayList) data.get("PROCEED");
                		HashMap woIDtoTitle = (HashMap) data.get("TITLE");                		
                		if(!proceedlist.isEmpty() && proceedlist.size() > 0){
                			checkbox = new String[proceedlist.size()];
                			for(int k=0;k<proceedlist.size();k++){
                				String aa =proceedlist.get(k).toString();
                				logger.log( Level.FINE, "WOID Proceed {0}",aa);
                				checkbox[k]=aa;
                			}                		
                			request.setAttribute("successList", checkbox.length+"");
                			WorkOrderUtil.getInstance().assignOwnerForBulkRequests(ownerID, checkbox,request,"assignTech");
                		}
                		if(!conflictlist.isEmpty() && conflictlist.size() > 0){
                			logger.log( Level.FINE, "WO Conflicted >>");
                			request.setAttribute("assignConflict", "true");
                			request.setAttribute("conflictdata", conflictlist);
                			request.setAttribute("title", woIDtoTitle);
                		}
                		return mapping.findForward("assignConflict");
                	}
                }
                catch( Exception e ) {
                	e.printStackTrace();
                	logger.log( Level.SEVERE, "Exception while assigning Request ");
                    request.setAttribute( "operationState", "failed" );
                    logger.log(Level.INFO, "OPERATION:EXITING,ACTION:{0},SUBACTION:{1},TIME_TAKEN:{2}ms", new Object[] {"Assign Request","Assign Request From ListView", (System.currentTimeMillis()-startTime)});
                    woListForm.setGo( null );
                }
            }
            else if( woListForm.getPickUpRequest() != null && fromConflictAssign == null) {
            	long startTime = System.currentTimeMillis();
            	logger.log(Level.INFO, "OPERATION:ENTERING,ACTION:{0},SUBACTION:{1}", new Object[] {"Pickup Request","Pickup Request From ListView"});
            	if( !ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted( request, "AssigningTechnician" ) ) {
                    logger.log( Level.INFO, "User {0} does not have permission to pickup requests.", HdServiceDeskUtil.getInstance().getLoginName() );
                    woListForm.setPickUpRequest( null );
                    return mapping.findForward( "AuthError" );
                }
            	logger.log( Level.FINE, "Going to store request list view pickup action." );
                StoreActionsUtil.getInstance().storeAction( "Pickup Request", "Pickup Request From ListView", currentUser );
                String[] checkbox = woListForm.getCheckbox();
                String[] temp = new String[0];
                woListForm.setCheckbox( temp );

                // Pick-up assigns the ticked requests to the logged-in user, using the same owner
                // check and flow as assignment but with fromConflictPickUp and the pickUpConflict
                // forward.
                Long techIDForPickUp = userID;
                // When no id is ticked, nothing is assigned and the method falls through to the
                // normal list rendering.
                if(checkbox.length > 0) // Checking if at least one request is selected for pickup
                {
	                try {
	                	String tempA = fromConflictPickUp;
                		if(tempA != null && !"".equals(tempA) && tempA.equals("true")){
                			WorkOrderUtil.getInstance().assignOwnerForBulkRequests(techIDForPickUp, checkbox, request,"pickUp");
                			return mapping.findForward( "pickUpConflict" );
                		}else{
                			HashMap data = validateAssignTechForWO(techIDForPickUp,checkbox,request);
                			ArrayList conflictlist = (ArrayList) data.get("CONFLICT");
                			ArrayList proceedlist = (ArrayList) data.get("PROCEED");
                			HashMap woIDtoTitle = (HashMap) data.get("TITLE");                    			
                			if(!proceedlist.isEmpty() && proceedlist.size() > 0){
                				checkbox = new String[proceedlist.size()];
                				for(int k=0;k<proceedlist.size();k++){
                					String aa =proceedlist.get(k).toString();
                					logger.log( Level.FINE, "WOID Proceed {0}",aa);
                					checkbox[k]=aa;
                				}                		
                				request.setAttribute("successList", checkbox.length+"");	                    				 	                    			
                				WorkOrderUtil.getInstance().assignOwnerForBulkRequests(techIDForPickUp, checkbox, request,"pickUp");
	                    		}
	                    		if(!conflictlist.isEmpty() && conflictlist.size() > 0){
	                    			request.setAttribute("pickUpConflict", "true");
	                    			request.setAttribute("conflictdata", conflictlist);
	                    			request.setAttribute("title", woIDtoTitle);
	                    		}
	                    		return mapping.findForward("pickUpConflict");
                			}
	                	}catch( Exception e ){
		                    e.printStackTrace();
		                    logger.log( Level.SEVERE, "Exception while picking Request ");
		                    request.setAttribute( "operationState", "failed" );
		                    logger.log(Level.INFO, "OPERATION:EXITING,ACTION:{0},SUBACTION:{1},TIME_TAKEN:{2}ms", new Object[] {"Pickup Request","Pickup Request From ListView", (System.currentTimeMillis()-startTime)});
		                    woListForm.setPickUpRequest( null );
	                	}
                }
            }
            else {
                // With no bulk action, only the list view visit is recorded.
                logger.log( Level.FINE, "Going to store request list view action." );
                    StoreActionsUtil.getInstance().storeAction( "Request ListView", null, currentUser );
            }
            // The search pseudo-view is never kept as a list view name.
            if( viewName != null && viewName.equalsIgnoreCase( "SearchNWorkOrder" ) ) {
                viewName = null;
                woListForm.setViewName( null );
            }
            // With no valid view, technicians get Open_System and requesters Open_Requester with
            // their headers; any other user type keeps a null view.
            if( viewName == null ) {
                if( userType != null && userType.equals( "Technician" ) ) {
                    viewName = "Open_System";
                    request.setAttribute( "viewHeader", bnd.getString( "sdp.requests.viewrequest.openrequests" ) );
                }
                if( userType != null && userType.equals( "Requester" ) ) {
                    viewName = "Open_Requester";
                    request.setAttribute( "viewHeader", bnd.getString( "sdp.requests.viewrequest.requester.myopenrequests" ) );
                }
            }
            else {
                // The header is the display name of the matching default view, or the raw view
                // name when no default view has it as a key.
                TreeMap defaultViews = WorkOrderUtil.getInstance().getDefaultViews( request );
                Set set = defaultViews.entrySet();
                Iterator it = set.iterator();
                Map.Entry entry;
                Object eVn;
                String name = viewName;
                while( it.hasNext() ) {
                    entry = (Map.Entry) it.next();
                    eVn = entry.getKey();
                    if( eVn != null && eVn.toString().equals( viewName ) ) {
                        name = (String) entry.getValue();
                    }
                }
                request.setAttribute( "viewHeader", name );
            }
            logger.log( Level.INFO, "--->>> viewName : " + viewName );
            request.setAttribute( "viewName", viewName );
            // reqOperation is cleared on both the list and the search paths.
            woListForm.setReqOperation( null );

        }
        else {
            request.setAttribute( "forwardedFrom", forwardedFrom );
            // Search results always render under the SearchNWorkOrder view, whatever view name was
            // resolved above.
            request.setAttribute( "viewName", "SearchNWorkOrder" );
            logger.log( Level.FINE, "--->>> search viewName : " + viewName );
            woListForm.setReqOperation( null );
        }
        // The resolved view names are written back to the form, and the global one is also set as
        // an attribute, so the page and the next post start from them.
        woListForm.setTechnician( "0" );
        woListForm.setViewName( viewName );
        woListForm.setGlobalViewName( gViewName );
        request.setAttribute( "globalViewName", gViewName );
        // ManagerRole is read from the same cached USER_MANAGER table used earlier and is set only
        // when the user has a row; it is sent as text, so a null role becomes "null".
        Criteria crDept = new Criteria( Column.getColumn("UserManager","USERID"), userID, QueryConstants.EQUAL );
        DataObject deptDO = (DataObject) CacheUtil.getFromCache("USER_MANAGER");
        if(deptDO == null){
            deptDO = (DataObject) DataAccessUtil.getInstance().get("UserManager",(Criteria) null);
            ArrayList tablesList = new ArrayList();
            tablesList.add("UserManager");
            tablesList.add("AaaUser");
            CacheUtil.addToCache("USER_MANAGER", deptDO,tablesList);
        }
        if( !deptDO.isEmpty() ) {
            Row r = deptDO.getRow("UserManager", crDept);
            if(r != null){ 
                request.setAttribute("ManagerRole", r.get("MANAGERROLE")+"");
            }
        logger.log(Level.FINE,"setting CanSeeDepartmentRequests to true");
        }
        logger.log( Level.FINE, "Find forward to WOListView" );
        request.setAttribute( "forwardTo", "/WOListView.do" );
        String woID = request.getParameter( "woID" );
        String woMode = request.getParameter( "woMode" );
        // woMode deleteWO, or siterestrictMode with a woID, reports success to the page;
        // siterestrictMode names the operation viewRequest, or closeRequest when fromModule is
        // addResolution.
        if( woMode != null && "deleteWO".equals( woMode ) ) {
            request.setAttribute( "operationState", "success" );
        }
        else if( woID != null && !"null".equals( woID ) && "siterestrictMode".equalsIgnoreCase( request.getParameter( "woMode" ) ) ) {
            request.setAttribute( "operationState", "success" );
            request.setAttribute( "operationName", "viewRequest" );
            Object fromModule = request.getParameter( "fromModule" );
            if( fromModule != null && "addResolution".equals( fromModule.toString() ) ) {
                request.setAttribute( "operationName", "closeRequest" );
            }
        }
        // errorMessage holds the resource key chosen in the link branch, which is also the only
        // place isSerReq is set.
        if( isSerReq && woListForm.getMergeRequest() != null ) {
            HdServiceDeskUtil.addFailureMessage( request, ResourcesUtil.getInstance().getResourceBundle( request ).getString( errorMessage ), false );
        }
        String advParentView = request.getParameter("parentView");
		// For the advancedsearch parent view, the filter columns are added, and when the cached
		// search query maps to a saved filter, viewName is replaced by the filter id plus
		// "_MyView"; filter 305 gives "305_MyView". This overrides the viewName attribute set
		// above.
		if(advParentView != null && advParentView.equals("advancedsearch")) {
			Locale locale = ResourcesUtil.getInstance().getLocale(request);
			request.setAttribute("filter_columns", WorkOrderUtil.getInstance().getColumnDetailsForFilter(Integer.parseInt("1"),locale));
			request.setAttribute("forwardedFrom", "advancedsearch");
			Long queryID = WOAdvancedSearchUtil.getInstance().getAdvSearchCacheInfo();
			logger.log( Level.FINE, "queryID ::" + queryID );
			if(queryID != null ) {    		    			
				Long filterId = WOAdvancedSearchUtil.getInstance().getFilterIDFromQID(queryID);
				if(filterId != null) {
					request.setAttribute("viewName", filterId + "_MyView");
				}
			}
		}
        return mapping.findForward( "success" );
    }

    /**
     * Splits the ticked ids into ones that may be assigned to ownerID and conflicts. It reads each
     * current owner from WorkOrderStates joined to WorkOrder and compares it with the owner the
     * list view showed (session map TECHID_MAP keyed by id text). It returns a map with CONFLICT
     * (vectors of id, list owner, database owner, target owner), PROCEED (ids) and TITLE (id text
     * to title). Both owner maps must hold an entry for every ticked id, since their values are
     * read with toString.
     */
    private HashMap validateAssignTechForWO(Long ownerID,String[] checkbox,HttpServletRequest request) throws Exception {
    	ArrayList woToAssign = new ArrayList();
    	ArrayList woConflict = new ArrayList();
    	ArrayList woToProceed = new ArrayList();
    	HashMap woIDToTitle = new HashMap();
    	HashMap dataToReturn = new HashMap();    	
    	HashMap techIdMapFromDB = new HashMap();   	
    	if(checkbox!=null && checkbox.length > 0) {
    		for(int i=0;i<checkbox.length;i++) {
    			woToAssign.add(checkbox[i]);
    		}
    	}
    	logger.log( Level.FINE, "WorkOrderToPerform {0}",woToAssign);
    	if(woToAssign != null && woToAssign.size() > 0) {
			SelectQuery sqlImpl = new SelectQueryImpl(Table.getTable("WorkOrder"));
			sqlImpl.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
			sqlImpl.addSelectColumn(Column.getColumn("WorkOrder", "TITLE"));
			sqlImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
			sqlImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "OWNERID"));
			Join j1 = new Join("WorkOrder","WorkOrderStates"
							,new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},Join.INNER_JOIN);
			sqlImpl.addJoin(j1);			
			// All ids go into one IN query; the inner join leaves out work orders without a state
			// row.
			Criteria c1 = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"),woToAssign.toArray(),QueryConstants.IN);
			sqlImpl.setCriteria(c1);	
			DataObject dObj = DataAccessUtil.getInstance().get(sqlImpl);
			logger.log( Level.FINE, "DO to check DB entry {0}", dObj);
			if(dObj != null && !dObj.isEmpty()){
				Iterator it = dObj.getRows( "WorkOrderStates" );
				while(it.hasNext()) {
					Row r1 = (Row)it.next();
					Long woidL = (Long) r1.get("WORKORDERID");
					Long owneridL = (Long) r1.get("OWNERID");
					// Ids and owners are stored as text; an unassigned owner becomes "null"
					// through string concatenation, which is what the comparison below tests for.
					String woid=woidL+"";
					String ownerid=owneridL+"";
					techIdMapFromDB.put(woid, ownerid);
				}
				Iterator it2 = dObj.getRows( "WorkOrder" );
				while(it2.hasNext()) {
					Row r2 = (Row)it2.next();
					Long woid2 = (Long) r2.get("WORKORDERID");
					String title = (String) r2.get("TITLE");
					woIDToTitle.put(woid2.toString(), title);
				}
			}
    	}
		logger.log( Level.FINE, "techIdMapFromDB {0}",techIdMapFromDB);
		logger.log( Level.FINE, "woIDToTitle {0}",woIDToTitle);		    	
    	HashMap techIdMap = (HashMap) request.getSession().getAttribute("TECHID_MAP");
    	logger.log( Level.FINE, "techIdMapFromListView taken from session {0}",techIdMap);
    	for(int i=0;i<woToAssign.size();i++){
    		String woid = woToAssign.get(i).toString();
    		logger.log( Level.FINE, "Iterating for each woToPerform {0}",woid);
    		logger.log( Level.FINE, "techIdMap.get(woid) {0} techIdMapFromDB.get(woid) {1}",new Object[]{techIdMap.get(woid),techIdMapFromDB.get(woid)});
    		Long woidL = new Long(woid);
    		logger.log( Level.FINE, "Longgg  techIdMap.get(woid) {0} techIdMapFromDB.get(woid) {1}",new Object[]{techIdMap.get(woidL),techIdMapFromDB.get(woidL)});    		
    		String techInView = techIdMap.get(woid).toString();
    		String techInDB = techIdMapFromDB.get(woid).toString();
    		String assignToTech = ownerID.toString();
    		boolean check1 = true;
    		// the owner shown in the list view must still match the owner in the database
    		if("null".equals(techInView) && "null".equals(techInDB)){
    			check1 = true;
    		}else if(!"null".equals(techInView) && !"null".equals(techInDB)){
    			check1 = techInView.equals(techInDB);
    		}else if((!"null".equals(techInView) && "null".equals(techInDB))||("null".equals(techInView) && !"null".equals(techInDB))){
    			check1 = false;
    		}    		
    		// An id proceeds when the owners match (both unassigned counts as a match) or when the
    		// target technician already owns it in the database. Example: the list shows 5 and the
    		// database 7; assigning to 7 proceeds, while assigning to 9 gives the conflict vector
    		// [id, "5", "7", "9"].
    		if(check1 || assignToTech.equals(techInDB)){
    			woToProceed.add(woid);
    			logger.log( Level.FINE, "Proceed Data : WOID :{0}",woid);
    		}else{
    			Vector v = new Vector();
        		v.add(woid);
        		v.add(techInView);
        		v.add(techInDB);	
        		v.add(assignToTech);
        		logger.log( Level.FINE, "Conflict Data : WOID : {0} : ListViewID {1} : DabaseID {2} : AssignOwner {3} ",new Object[]{woid,techInView,techInDB,assignToTech});
        		woConflict.add(v);
    		}

    	}
    	// All three entries are put even when empty, so callers read them without null checks.
    	dataToReturn.put("CONFLICT", woConflict);
    	dataToReturn.put("PROCEED", woToProceed);
    	dataToReturn.put("TITLE", woIDToTitle);
    	logger.log( Level.FINE, "CONFLICT {0}",woConflict);
    	logger.log( Level.FINE, "PROCEED {0}",woToProceed);   	
    		return dataToReturn;
		}

	/**
	 * getDisplayModel method
	 * 
	 * @param viewName
	 * @param userID
	 * @param hash
	 * @return CVTableModelImpl
	 */
	public CVTableModelImpl getDisplayModel( String viewName, Long userID, HashMap hash ) throws Exception
    {
        // Builds the query for the named view, user and extra values in hash through WorkOrderUtil
        // and converts its result to a table model; the cast requires getTableModel to return a
        // CVTableModelImpl.
        SelectQuery sq = WorkOrderUtil.getInstance().getSelectQuery( viewName, userID, hash );
        return (CVTableModelImpl) HdSelectQueryUtil.getInstance().getTableModel( sq );
    }
    /**
     * Returns the global view choices keyed by view name with display labels, ordered by
     * CompareImpl. The map is empty when the service catalog module is off or the user is neither
     * Technician nor Requester, and then execute skips its global view check.
     */
    private TreeMap getDefaultGlobalViews( HttpServletRequest request ) throws Exception
    {
        SDResourceBundle bnd = new SDResourceBundle( request );
        TreeMap viewList = new TreeMap( new CompareImpl() );
        // if service catalog is not enabled then global views shouldnot be loaded
        if( !ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled() ) {
            return viewList;
        }
        String userType = HdServiceDeskUtil.getInstance().getUserType();
        // The returned user id is not used.
        HdServiceDeskUtil.getInstance().getUserId();
        if( userType != null && userType.equals( "Technician" ) ) {
            // The GROUPOPT keys sit in the same map as the views; the requester entry uses a fixed
            // "My Requests" label instead of a bundle string.
            viewList.put("GROUPOPT1",bnd.getString("sdp.header.requests"));
            viewList.put("All_Requests",bnd.getString("sdp.requests.common.allrequests"));
            viewList.put("Service_Requests",bnd.getString("sdp.requests.viewrequest.servicerequests"));
            viewList.put("Incident_Requests",bnd.getString("sdp.requests.viewrequest.incidentrequests"));
            logger.log(Level.FINE, "viewList before getFiltersAsTree " + viewList);
        }
        if( userType != null && userType.equals( "Requester" ) ) {
        	viewList.put("GROUPOPT2", "My Requests");
        	viewList.put("All_Requests",bnd.getString("sdp.requests.common.allrequests"));
        	viewList.put("Service_Requests",bnd.getString("sdp.requests.viewrequest.servicerequests"));
        	viewList.put("Incident_Requests",bnd.getString("sdp.requests.viewrequest.incidentrequests"));
        }
        return viewList;
    }
}
