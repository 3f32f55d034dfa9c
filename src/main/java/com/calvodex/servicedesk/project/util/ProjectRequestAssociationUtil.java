/*
 * Links service-desk requests to projects and builds the queries that count a project's active or
 * archived requests. The association and dissociation entry points read the project id and
 * WORKORDERID from the wrapped request and check the caller's right to edit the project and to see
 * each request. They then write or delete WOToProjects rows, set the request's HASPROJECT field,
 * and record both work-order history and project entity history. The count methods start from the
 * All_Requests view or the archive query and filter on the project id. They narrow the rows to
 * what the current user may see through requester, manager-role, site and technician-scope
 * criteria. The helpers are held in static fields that only getInstance fills, so callers must
 * obtain the object through getInstance before using its methods.
 */
package com.calvodex.servicedesk.project.util;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.archive.util.SDArchiveQueryUtil;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.common.util.PermissionUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.history.util.HistoryUtil;
import com.calvodex.servicedesk.project.form.ProjectForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * Util class to associate requests with projects and to query the requests of a project.
 * </p>
 *
 */
public class ProjectRequestAssociationUtil {
    /**
     * <p>
     * Private static Default logger object @Logger used for logging all the error
     * values based on the level of log.
     * </p>
     */
    private static Logger logger = Logger.getLogger(ProjectRequestAssociationUtil.class.getName());
    
    /**
     * Lazily created shared instance; getInstance assigns it on its first call.
     */
    private static ProjectRequestAssociationUtil projectreqassocUtil = null;
    /**
     * Helper singletons set in the same step as the shared instance; they stay null until
     * getInstance has run, and every instance method below depends on them.
     */
    private static ServiceDeskUtil sdeskUtil = null;
    private static MessageUtil messageUtil = null;
    private static ProjectUtil projectUtil = null;
    private static PermissionUtil projectpermUtil = null;
    public ProjectRequestAssociationUtil() {
    }
    
    /**
     * Synchronized so that concurrent first calls create one instance and fill the helper fields
     * once, in a fixed order before the instance is handed out.
     */
    public static synchronized ProjectRequestAssociationUtil getInstance() throws Exception
    {
        if(projectreqassocUtil == null)
        {
            projectreqassocUtil = new ProjectRequestAssociationUtil();
            sdeskUtil = ServiceDeskUtil.getInstance();
            messageUtil = MessageUtil.getInstance();
            projectUtil = ProjectUtil.getInstance();
            projectpermUtil = PermissionUtil.getInstance();
        }
        return projectreqassocUtil;
    }
    
     /**
      * Reads the project id from the "projectid" parameter and the request id from the WORKORDERID
      * attribute, or from the parameter when the attribute is absent. A link is made only when
      * that value is a Long; any other attribute type returns true without a link or message.
      * Every exception is logged and passed to handleServiceDeskException, and the method returns
      * false.
      */
     public Boolean associateProjectToRequest(SDRequestWrapper sdRequest) throws Exception{
        Boolean returnTo = true;
        try{
             // new Long(String) throws on a missing or non-numeric parameter; the catch below
             // turns that into a false result.
             Long projectid	=   new Long(sdRequest.getParameter("projectid"));           
             Object requests = sdRequest.getAttribute("WORKORDERID");     

             // The attribute takes precedence; the request parameter is used only when no
             // attribute was set.
             if(requests == null){
                 requests = new Long(sdRequest.getParameter("WORKORDERID"));
             }
             if(requests instanceof Long){
                     associateProjectToRequestInDB(projectid,(Long)requests);
                     messageUtil.appendMessageForm(sdRequest,messageUtil.constructMSGForm("success","sdp.api.operation.success"));   
            }
        }
        catch(Exception e){
            logger.log(Level.SEVERE,"Error Occurred While Associating Project to Request{0}",e);
            messageUtil.handleServiceDeskException(sdRequest,e);
            returnTo =  false;
        }
		return returnTo;
    }
     /**
      * A technician needs the ModifyRequests role and EditProject permission on the project. Any
      * other user is allowed only when showProjAssociationtoRequester is on and their project role
      * grants ViewProject. In both cases isRequestAccessible must also hold, otherwise the
      * autherror exception is thrown and nothing is written. On success it inserts the link row,
      * marks HASPROJECT true, writes work-order history, then writes project entity history.
      */
     public void associateProjectToRequestInDB(Long projectid, Long requestid)throws Exception{
        Boolean isPermitted=false;
        
         if(HdServiceDeskUtil.getInstance().isTechnician()){
                    isPermitted=ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests") 
                                      && ProjectPermissionUtil.getInstance().isUserPermittedTo("EditProject",projectid,null,null);
                   
         }
         else if(ServiceDeskUtil.getInstance().showProjAssociationtoRequester()){
            Long projectRole=projectpermUtil.getUserProjectRole(HdServiceDeskUtil.getInstance().getUserId(),projectid); 
            isPermitted= projectpermUtil.checkRoleTOPermisson(projectRole,"ViewProject");
         }
         if(isPermitted && isRequestAccessible(requestid)){
             // Project details are read before the insert; the same form object later carries the
             // request id into the project's entity history.
             ProjectForm form=projectUtil.getProjectDetails(projectid);
             DataObject dob= ResourcesUtil.getInstance().constructDataObject();
             Row row=new Row("WOToProjects");
             row.set("WORKORDERID",requestid);
             row.set("PROJECTID",projectid);
             dob.addRow(row);
             ResourcesUtil.getInstance().add(dob);
              // HASPROJECT is kept alongside the WOToProjects row so request views can show the
              // flag without joining the link table.
              WorkOrderUtil.getInstance().updateWorkOrder_MappedFields("HASPROJECT",true,requestid);
             addToWOHistory("ADD_Project",requestid,projectid);
             // The entity history entry identifies the request through the form's WORKORDERID, so
             // it must be set before createEntityHistory.
             form.setWORKORDERID(new Long(requestid));
             HistoryUtil.getInstance().createEntityHistory(null,form, "requestAssociation", "ADD", projectid);
         }
         else{
           throw  messageUtil.constructSDException("sdp.common.operation.autherror");
        }
    }
     /**
      * Unlike association, the request id is read only from the WORKORDERID attribute, with no
      * parameter fallback. It is wrapped as a one-element array for the bulk method. If the
      * attribute is absent or not a Long, nothing is removed and true is returned.
      */
     public Boolean dissociateRequestFromProject(SDRequestWrapper request) throws Exception { 
        Boolean returnTo = true;
        try {   
                Long projectid = new Long(request.getParameter("projectid"));
                Object requests = request.getAttribute("WORKORDERID");
                if (requests instanceof Long) {	
                    Long[] incidents =  {(Long)requests};
                    disassociateProjectToRequestInDB(projectid,incidents);
                    messageUtil.appendMessageForm(request,messageUtil.constructMSGForm("success","sdp.api.operation.success"));   
                }
        }
       catch(Exception e){
           logger.log(Level.SEVERE,"Error Occured While Dissociating Request From Project "+e);
           e.printStackTrace();
           messageUtil.handleServiceDeskException(request,e);
           returnTo = false;
       }
        return returnTo;
       
    }
    
    /**
     * A null or empty array does nothing. Permission on the project is checked once before the
     * loop: technicians need EditProject, and requesters need a project role granting ViewProject
     * when the requester setting is on. Each request is then checked again inside the loop, and
     * the loop stops by throwing at the first request that fails.
     */
    public void disassociateProjectToRequestInDB(Long projectId,Long[] incidents)throws Exception{         
        if(incidents!=null && incidents.length!=0){
            Boolean IsprojectOperationPermitted=false;
            if(HdServiceDeskUtil.getInstance().isTechnician()){
                 
                IsprojectOperationPermitted=ProjectPermissionUtil.getInstance().isUserPermittedTo("EditProject",projectId,null,null);
                }
            else if(ServiceDeskUtil.getInstance().showProjAssociationtoRequester()){
                Long projectRole=projectpermUtil.getUserProjectRole(HdServiceDeskUtil.getInstance().getUserId(),projectId); 
                IsprojectOperationPermitted= projectpermUtil.checkRoleTOPermisson(projectRole,"ViewProject");
            }
                
            if(!IsprojectOperationPermitted){
                   throw  messageUtil.constructSDException("sdp.common.operation.autherror");
                }
              
            // Per request: technicians need the ModifyRequests role; requesters already passed the
            // project check. Every request must also be visible to the caller through
            // isRequestAccessible.
            for(int count=0; count <incidents.length;count++){
                 Boolean isPermitted=false;
                 if(HdServiceDeskUtil.getInstance().isTechnician()){
                    isPermitted = ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests") ;
                 }
                 else if(ServiceDeskUtil.getInstance().showProjAssociationtoRequester()){
                    isPermitted = true;                    
                 }
                if(!isPermitted || !isRequestAccessible(incidents[count])){
                   throw  messageUtil.constructSDException("sdp.common.operation.autherror");
                }
                // Project details are fetched again on every iteration, giving each entity history
                // entry its own form.
                ProjectForm form=projectUtil.getProjectDetails(projectId);
                logger.log(Level.FINE,"Project UTil inside projecct module check and dissociation is completed");

             // The delete matches on WORKORDERID and PROJECTID, so only the link of this request
             // to projectId is removed.
             Criteria crit = new Criteria(Column.getColumn("WOToProjects", "WORKORDERID"), incidents[count], QueryConstants.EQUAL);
             // The delete matches both columns, so links of this request to other projects are
             // left in place.
             crit = crit.and(new Criteria(Column.getColumn("WOToProjects", "PROJECTID"), projectId, QueryConstants.EQUAL));
             ResourcesUtil.getInstance().delete(crit);
            DataObject dob=  ResourcesUtil.getInstance().constructDataObject();            
             // HASPROJECT is set to false for this request once its link to projectId is deleted.
             WorkOrderUtil.getInstance().updateWorkOrder_MappedFields("HASPROJECT",false,incidents[count]);
            // Work-order history records the project id as the previous value and "-" as the
            // current value.
            addToWOHistory("REMOVE_Project",incidents[count],projectId);
            ResourcesUtil.getInstance().add(dob);
            // The form's WORKORDERID is replaced on each pass so each DELETE history entry names
            // the request just processed.
            form.setWORKORDERID(incidents[count]);
            HistoryUtil.getInstance().createEntityHistory(null,form, "requestAssociation", "DELETE", projectId);
            }
        }
   }
    /**
     * The operation is matched by substring. Both branches first add an UPDATE row to the
     * work-order history and use its HISTORYID as the key for a PROJECTID diff row. Any other
     * operation string writes nothing. Example: ("REMOVE_Project", 10, 42) gives a diff with
     * PREV_VALUE "42" and CURRENT_VALUE "-".
     */
    public void addToWOHistory(String operation,Long requestid,Long projectid)throws Exception{
        Long userId = HdServiceDeskUtil.getInstance().getUserId();
        DataObject historyWODO;
        DataObject updtdWorkOrderHistDO;
        WorkOrderUtil woUtil=WorkOrderUtil.getInstance();
        if(operation.indexOf("ADD_Project")!=-1){
                    historyWODO = woUtil.addWOHistory(userId,requestid, "UPDATE");
                    // The add path uses WorkOrderUtil's three-argument diff, which is passed only
                    // the new value, the project id as a string.
                    updtdWorkOrderHistDO = woUtil.addWOHistoryDiff((Long)historyWODO.getFirstValue("WorkOrderHistory","HISTORYID"), "PROJECTID",projectid.toString());
                    logger.log(Level.FINE,"addToWOHistory() historyWODO:{0}\n historydiffWODO: {1}",new Object[]{historyWODO,updtdWorkOrderHistDO});
        }
        else if(operation.indexOf("REMOVE_Project")!=-1){
            historyWODO = woUtil.addWOHistory(userId,requestid,"UPDATE");
            // The remove path uses this class's four-argument diff so the old project id can be
            // stored as the previous value.
            updtdWorkOrderHistDO = addWOHistoryDiff((Long)historyWODO.getFirstValue("WorkOrderHistory","HISTORYID"), "PROJECTID", projectid.toString(),"-");    
            logger.log(Level.FINE,"addToWOHistory() historyWODO:{0}\n historydiffWODO: {1}",new Object[]{historyWODO, updtdWorkOrderHistDO});
        }
    }
      
     /**
      * Takes the project's active-request query, which already filters by project and, for
      * requesters, by user restriction. It ANDs the current user's site restriction on alias "wo",
      * runs the query through a table model and returns its total record count. getActiveRequestSQ
      * always sets a criteria before it returns, so the and() here has a criteria to extend.
      */
     public Long getProjectRequestsCount(Long projectId) throws Exception
	{
		// Placeholder value; it is always replaced by the table model's count.
		Long count  =0l;
                SelectQuery mappingSql = getActiveRequestSQ(projectId.toString(),sdeskUtil.getUserId());
		 Criteria siteCriteria = ProblemAndChangeUtil.getInstance().getSiteRestrictionCriteria(sdeskUtil.getUserId(), "wo");
		if(siteCriteria != null){
			mappingSql.setCriteria(mappingSql.getCriteria().and(siteCriteria));
		}
       
        mappingSql = (SelectQuery)RelationalAPI.getInstance().getModifiedQuery(mappingSql);
		CVTableModelImpl impl = (CVTableModelImpl)HdSelectQueryUtil.getInstance().getTableModel(mappingSql);
		count =  impl.getTotalRecordsCount();
		return count;
	}

     /**
      * Archive counterpart of getProjectRequestsCount. Instead of the site restriction it ANDs the
      * technician scope criteria. That scope is null for non-technicians and for technicians
      * without the "Restrict site access" role, so those users get only the project filter and any
      * requester restriction.
      */
     public Long getArcProjectRequestsCount(Long projectId) throws Exception
	{
		Long count  =   Long.valueOf(0L);
                SelectQuery mappingSql = getArchiveRequestSQ(projectId.toString(),sdeskUtil.getUserId());
		 Criteria siteCriteria = getTechnicianScopeCriteria(sdeskUtil.getUserId());
		if(siteCriteria != null){
			mappingSql.setCriteria(mappingSql.getCriteria().and(siteCriteria));
		}
        mappingSql = (SelectQuery)RelationalAPI.getInstance().getModifiedQuery(mappingSql);
		CVTableModelImpl impl = (CVTableModelImpl)HdSelectQueryUtil.getInstance().getTableModel(mappingSql);
		count =  impl.getTotalRecordsCount();
		return count;
	}
    /**
     * Builds the All_Requests view query, adds WorkOrder_Fields columns and the WOToProjects
     * columns through left joins from alias "wo", and keeps only rows whose PROJECTID equals
     * projectId. The equality filter drops rows with no link, so only linked requests remain.
     * userID is used only for the requester restriction.
     */
    public SelectQuery getActiveRequestSQ(String projectId, Long userID) throws Exception{
       String viewName = null;
       String userType = sdeskUtil.getUserType();       
       
	   
        viewName = "All_Requests";       
        SelectQuery mappingSql = HdSelectQueryUtil.getInstance().getSelectQuery(viewName,new HashMap());
        mappingSql.addSelectColumn(Column.getColumn("WorkOrder_Fields", "*"));
        // The joins hang off the view's "wo" alias, which is the same alias the user-restriction
        // criteria below refer to.
        mappingSql.addJoin(new Join("WorkOrder", "WorkOrder_Fields", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, "wo", "WorkOrder_Fields", Join.LEFT_JOIN));
        mappingSql.addSelectColumn(Column.getColumn("WOToProjects", "PROJECTID"));
        mappingSql.addSelectColumn(Column.getColumn("WOToProjects", "WORKORDERID"));
	    mappingSql.addJoin(new Join("WorkOrder", "WOToProjects", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, "wo", "WOToProjects", Join.LEFT_JOIN));
        
	    // The view may already carry its own criteria; the project filter is ANDed to it so that
	    // the view's conditions still apply.
	    Criteria existing = mappingSql.getCriteria();
        if(existing == null){
			mappingSql.setCriteria(new Criteria(Column.getColumn("WOToProjects", "PROJECTID"), projectId, QueryConstants.EQUAL));
		}
        else{
			mappingSql.setCriteria(existing.and(new Criteria(Column.getColumn("WOToProjects", "PROJECTID"), projectId, QueryConstants.EQUAL)));
		}
         
        // Only requesters are narrowed here. Technician scoping is added by callers, for example
        // through the site restriction in getProjectRequestsCount.
        if(userType != null && userType.equals("Requester"))
        {
                Criteria reqCriteria = getUserRestrictionCriteria(userID, "wo");
                if(reqCriteria != null)
                {
                        mappingSql.setCriteria(mappingSql.getCriteria().and(reqCriteria));
                }
        }
        
        SelectQuery modifiedQry = (SelectQuery)RelationalAPI.getInstance().getModifiedQuery(mappingSql);
        return modifiedQry;
    }
	     /**
	      * Archive counterpart of getActiveRequestSQ. It starts from the archive incidents query,
	      * left-joins Arc_WOToProjects on Arc_WorkOrder without an alias, and filters on
	      * PROJECTID. For requesters it ANDs the user restriction built for the "Arc_WorkOrder"
	      * alias.
	      */
	     public SelectQuery getArchiveRequestSQ(String projectId, Long userID) throws Exception{
       String userType = sdeskUtil.getUserType();       
       
	   
        SelectQuery mappingSql = SDArchiveQueryUtil.getInstance().getAssociatedIndicentsSQ();
        mappingSql.addSelectColumn(Column.getColumn("Arc_WOToProjects", "PROJECTID"));
        mappingSql.addSelectColumn(Column.getColumn("Arc_WOToProjects", "WORKORDERID"));
        mappingSql.addJoin(new Join("Arc_WorkOrder", "Arc_WOToProjects", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, Join.LEFT_JOIN));
        Criteria existing = mappingSql.getCriteria();
        if(existing == null){
			mappingSql.setCriteria(new Criteria(Column.getColumn("Arc_WOToProjects", "PROJECTID"), projectId, QueryConstants.EQUAL));
		}
        else{
			mappingSql.setCriteria(existing.and(new Criteria(Column.getColumn("Arc_WOToProjects", "PROJECTID"), projectId, QueryConstants.EQUAL)));
		}
         
        if(userType != null && userType.equals("Requester"))
        {
                Criteria reqCriteria = getUserRestrictionCriteria(userID, "Arc_WorkOrder");
                if(reqCriteria != null)
                {
                        mappingSql.setCriteria(mappingSql.getCriteria().and(reqCriteria));
                }
        }
        
        SelectQuery modifiedQry = (SelectQuery)RelationalAPI.getInstance().getModifiedQuery(mappingSql);
        return modifiedQry;
    }
    /**
     * Returns null for anyone who is not a "Requester". For a requester it looks up the manager
     * role in the cached USER_MANAGER data: a department or site role adds rows of that department
     * or site, an account role adds rows of the user's sites, and an all-requests role returns
     * null at once with no restriction. Rows the user requested, requested on behalf of (OBOID) or
     * edited are then ORed in. Example: user 5 with a department role in department 7 and alias
     * "wo" gives wo.DEPTID=7 OR wo.REQUESTERID=5 OR wo.OBOID=5 OR wos.EDITORID=5.
     */
    public Criteria getUserRestrictionCriteria(Long userID, String tableAlias) throws Exception
	{
		String userType = sdeskUtil.getUserType();
		Criteria critUser = null;
		
		if(userType != null && userType.equals("Requester"))
		{
			// This criteria is applied in memory to the cached data object to find the user's
			// UserManager row.
			Criteria crtUsrMgr = new Criteria(Column.getColumn("UserManager", "USERID"), userID, QueryConstants.EQUAL);
			
			DataObject usrmgrDo = (DataObject) CacheUtil.getFromCache("USER_MANAGER");
                	
			// On a cache miss, the whole UserManager table (null criteria) is loaded and cached,
			// registered against the UserManager and AaaUser tables.
			if(usrmgrDo == null)
			{
				usrmgrDo = DataAccessUtil.getInstance().get("UserManager", (Criteria)null);
				
                ArrayList tablesList = new ArrayList();
				
				tablesList.add("UserManager");
				tablesList.add("AaaUser");
				
				CacheUtil.addToCache("USER_MANAGER", usrmgrDo, tablesList);
                	
			}
			
			// When the cache is empty or the user has no UserManager row, critUser stays null and
			// only the requester, OBO and editor conditions apply.
			if(!usrmgrDo.isEmpty())
			{
				Row rowDept = usrmgrDo.getRow("UserManager", crtUsrMgr);
				
				if(rowDept != null)
				{
                    Integer mRole = (Integer)rowDept.get("MANAGERROLE");
						
					if(UserAdminUtil.MANAGERROLE_DEPT_REQUEST.equals(mRole))
					{
						Long userDeptID = HdServiceDeskUtil.getInstance().getUserDeptID(userID);
							
						// Active tables hold department and site ids, while Arc_WorkOrder holds
						// names, so archive filters first look up the name by id.
						if(tableAlias.equals("wo")  || tableAlias.equals("WorkOrder"))
						{
							critUser = new Criteria(Column.getColumn(tableAlias, "DEPTID"), userDeptID, QueryConstants.EQUAL);
						}
						else if(tableAlias.equals("Arc_WorkOrder"))
						{
							// With no department id the archive branch adds no department
							// condition, leaving only the requester-based terms.
							if (userDeptID != null) {
                                Criteria critDept = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), userDeptID, QueryConstants.EQUAL);
                                String deptName = (String) DBUtilities.getInstance().getResultObject("DepartmentDefinition", critDept, "DEPTNAME");
                                if (deptName != null)
                                {
                                            critUser = new Criteria(Column.getColumn("Arc_WorkOrder", "DEPTNAME"), deptName, QueryConstants.EQUAL, false);
                                }
                                else
                                {
                                            // A department id with no matching name matches
                                            // archived rows whose DEPTNAME is null.
                                            critUser = new Criteria(Column.getColumn("Arc_WorkOrder", "DEPTNAME"), null, QueryConstants.EQUAL);
                                } 
                            }
						}
					}
					else if(UserAdminUtil.MANAGERROLE_SITE_REQUEST.equals(mRole))
					{
						Long userSiteID = HdServiceDeskUtil.getInstance().getRequesterSite(userID);
							
						if(tableAlias.equals("wo")  || tableAlias.equals("WorkOrder"))
						{
							// The Long site id is unboxed and compared numerically with -1. A
							// value of -1 selects rows with a null SITEID.
							if(userSiteID != -1)
							{
									critUser = new Criteria(Column.getColumn(tableAlias, "SITEID"), (Object)userSiteID, QueryConstants.EQUAL);
							}
							else
							{
								critUser = new Criteria(Column.getColumn(tableAlias, "SITEID"), null, QueryConstants.EQUAL);
							}
						}
						else if(tableAlias.equals("Arc_WorkOrder"))
						{
								Criteria critSiteID = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), userSiteID, QueryConstants.EQUAL);
								String siteName = (String) DBUtilities.getInstance().getResultObject("SDOrganization", critSiteID, "NAME");
												
								if(siteName != null)
								{
									critUser = new Criteria(Column.getColumn("Arc_WorkOrder", "SITENAME"), (Object)siteName, QueryConstants.EQUAL, false);
								}
								else
								{
									critUser = new Criteria(Column.getColumn("Arc_WorkOrder", "SITENAME"), null, QueryConstants.EQUAL);
								}
							
						}
					}
					
					else if(UserAdminUtil.MANAGERROLE_ACCOUNT_REQUEST.equals(mRole))
					{
						// The account role uses all of the user's sites. For alias "wo" the map
						// keys (site ids) form an IN list. For "Arc_WorkOrder" the keys of the map
						// returned by getValueKeyMap are matched against SITENAME. For alias
						// "WorkOrder" no site condition is added.
						Map userSiteMap = MSPFactory.getMSPDeskUtil().getUserSites(userID);
						if(tableAlias.equals("wo"))
						{
							critUser = new Criteria(Column.getColumn(tableAlias, "SITEID"), userSiteMap.keySet().toArray(), QueryConstants.IN);
						}
						else if(tableAlias.equals("Arc_WorkOrder"))
						{
							critUser = new Criteria(Column.getColumn("Arc_WorkOrder", "SITENAME"), MSPFactory.getAccountUtil().getValueKeyMap((HashMap)userSiteMap).keySet().toArray(), QueryConstants.IN);
						}
					}
					else if(UserAdminUtil.MANAGERROLE_ALL_REQUEST.equals(mRole))
					{
						// Managers who may see all requests get no restriction at all; returning
						// here skips the requester, OBO and editor terms.
						critUser=null;
						
						return critUser;
					}
					
				}
				
			}
			// The user's own requests are always included, ORed with any manager-role condition.
			Criteria critRequester = new Criteria(Column.getColumn(tableAlias, "REQUESTERID"), userID, QueryConstants.EQUAL);
			if(critUser != null)
			{	
                                critUser = critUser.or(critRequester);
			}
			else
			{
				critUser = critRequester;
			}

			// Requests raised on behalf of this user are also visible.
			Criteria critOBOUser = new Criteria(Column.getColumn(tableAlias, "OBOID"), userID, QueryConstants.EQUAL);
			if(critOBOUser != null)
			{	
				critUser = critUser.or(critOBOUser);
			}
			
			// EDITORID is read from the states table, so alias "wo" becomes "wos" and "WorkOrder"
			// becomes "WorkOrderStates". The resulting criteria expect the query to contain a
			// table under that alias. Arc_WorkOrder is left unchanged.
			if(tableAlias.equals("wo"))
			{
				tableAlias = "wos";
			}
			else if(tableAlias.equals("WorkOrder"))
			{
				tableAlias = "WorkOrderStates";
			}
			
			Criteria critEditorUser = new Criteria(Column.getColumn(tableAlias, "EDITORID"), userID, QueryConstants.EQUAL);
			if(critEditorUser != null)
			{	
					if(critUser != null)
					{
							critUser = critUser.or(critEditorUser);
					}
					else
					{
							critUser = critEditorUser;
					}
			}
		}
		
		return critUser;
	}
    
    	/* Method to add Diff entries in WorkOrderHistoryDiff Table when inserting entries in WorkOrder History Table */
	public DataObject addWOHistoryDiff(Long historyID, String strColName,String strPrevValue, String strCurrValue)throws Exception
	{
		
		// Builds one WorkOrderHistoryDiff row keyed by the history id and persists it through
		// ResourcesUtil. It returns the data object given back by add. Here it serves the remove
		// path, where the previous value is the project id.
		Row histDiffRow = new Row("WorkOrderHistoryDiff");
		
		histDiffRow.set("HISTORYID", historyID);
		histDiffRow.set("COLUMNNAME", strColName);
		histDiffRow.set("PREV_VALUE", strPrevValue);
		histDiffRow.set("CURRENT_VALUE", strCurrValue);
	
		DataObject historyDiffDO = ResourcesUtil.getInstance().constructDataObject();
		historyDiffDO.addRow(histDiffRow);

		DataObject addedHistory = ResourcesUtil.getInstance().add(historyDiffDO);

		return(addedHistory);
		
	}

    /**
     * Returns false for a null id. Otherwise it runs the All_Requests view restricted to this
     * WORKORDERID, ANDed with the view's own criteria, the requester restriction and the site
     * restriction for the current user. The request counts as accessible when at least one row
     * matches, so a request outside the caller's visible set is treated the same as one that does
     * not exist.
     */
    private boolean isRequestAccessible(Long requestId) throws Exception
    {
        if(requestId == null){
            return false;
        }
        Long userId = HdServiceDeskUtil.getInstance().getUserId();
        SelectQuery query = HdSelectQueryUtil.getInstance().getSelectQuery("All_Requests", new HashMap());
        Criteria crit = new Criteria(Column.getColumn("wo", "WORKORDERID"), requestId, QueryConstants.EQUAL);
        Criteria existing = query.getCriteria();
        if(existing != null){
            crit = existing.and(crit);
        }
        Criteria userCrit = getUserRestrictionCriteria(userId, "wo");
        if(userCrit != null){
            crit = crit.and(userCrit);
        }
        Criteria siteCrit = ProblemAndChangeUtil.getInstance().getSiteRestrictionCriteria(userId, "wo");
        if(siteCrit != null){
            crit = crit.and(siteCrit);
        }
        query.setCriteria(crit);
        query = (SelectQuery)RelationalAPI.getInstance().getModifiedQuery(query);
        CVTableModelImpl impl = (CVTableModelImpl)HdSelectQueryUtil.getInstance().getTableModel(query);
        Long total = impl.getTotalRecordsCount();
        return total != null && total > 0;
    }

  
/**
 * Only for userType "Technician"; otherwise, or when the user has no sites, it returns null. The
 * site map's values are used as site names for an IN filter on archived SITENAME. If any name
 * equals "Not associated to any site", rows with a null SITENAME are ORed in as well. Example:
 * values {"North", "Not associated to any site"} give SITENAME = null OR SITENAME IN (both names).
 */
private Criteria getArcSiteCriteria(Long userId, String userType) throws Exception
    {
		Criteria userSiteCriteria = null;
        
		if(userType.equals("Technician"))
		{
            	Map userSitesMap = HdServiceDeskUtil.getInstance().getUserSites(userId);
				Criteria sCriteria = null;
				
				if(userSitesMap != null && userSitesMap.size() > 0)
				{
						Object[] siteNames = userSitesMap.values().toArray();
					
						if(siteNames != null && siteNames.length > 0)
						{
							for(int i = 0;i < siteNames.length;i++)
							{
								String siteName = siteNames[i].toString(); 
								if("Not associated to any site".equals(siteName))
								{
									userSiteCriteria = new Criteria(Column.getColumn("Arc_WorkOrder", "SITENAME"), null, QueryConstants.EQUAL);
									break;
								}
							}
							
							if(userSiteCriteria == null)
							{
								userSiteCriteria = new Criteria(Column.getColumn("Arc_WorkOrder", "SITENAME"), siteNames, QueryConstants.IN);
							}
							else
							{
									userSiteCriteria = userSiteCriteria.or(new Criteria(Column.getColumn("Arc_WorkOrder", "SITENAME"), siteNames, QueryConstants.IN));
							}
						
						}
				
						else
						{
								logger.log(Level.FINE," siteNames is NULL/Empty @ getAssociatedSiteCriteriaForArcWO >> {0}", siteNames);
						}
				}
        }
        return userSiteCriteria;
    }

/**
 * Applies only to technicians and uses the roles of the logged-in credential, not of technicianId.
 * The base scope is requests the technician owns or requested. A scope is returned only for a
 * non-SDAdmin with "Restrict site access": ViewScopedReq uses the base alone, ViewQueueReq adds
 * queue-and-site matches, and ViewAssociatedSiteData adds site matches. Any other role set returns
 * null.
 */
public Criteria getTechnicianScopeCriteria(Long technicianId) throws Exception
	{
		Criteria technicianScopeCriteria = null;
		
		Credential cred = (Credential)AuthUtil.getUserCredential();
		List roles = (List)cred.getRoles();
		Criteria finalCrit = null;
		
		 if(sdeskUtil.getUserType().equals("Technician"))
		 {
			 
			 Criteria ownerCrit = new Criteria(Column.getColumn("Arc_WorkOrder", "OWNERID"), technicianId, QueryConstants.EQUAL);
			 Criteria requesterCrit = new Criteria(Column.getColumn("Arc_WorkOrder", "REQUESTERID"), technicianId, QueryConstants.EQUAL);
			 technicianScopeCriteria = ownerCrit.or(requesterCrit);
			 
			 
			 if(!roles.contains("SDAdmin") && roles.contains("Restrict site access")){
					
			  if(roles.contains("ViewScopedReq"))
			  {
				  finalCrit = technicianScopeCriteria;
			  }
			  else if(roles.contains("ViewQueueReq"))
			  {
                          Criteria queueCriteria = null;
                          // Queue names come from the technician's queue data object and site
                          // names from the technician's site map.
                          DataObject techQueueDataObject = QueueUtil.getInstance().getTechnicianQueueDO (technicianId);
                           Map techSiteMap = HdServiceDeskUtil.getInstance().getTechnicianSites(technicianId);
                          int siteCnt = techSiteMap.size();
                          // The localized default-organization label is read in the current user's
                          // locale. If it appears among the technician's sites, an entry with key
                          // 1 and a null value is put into techSiteMap, so the null SITENAME of
                          // archived requests lands in the IN list.
                          ResourceBundle bundle = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId()));          
                          String siteStr =   bundle.getString("sdp.admin.org.technician.organizationdefault");
                          Object[] siteNames = new String[siteCnt+1];
                          if(techSiteMap.containsValue(siteStr)){
                                  techSiteMap.put(new Long(1), null);
                              
                          }
                           siteNames = techSiteMap.values().toArray();

                          ArrayList techQueue = new ArrayList();
                          // Queue names are collected without duplicates, in the order the data
                          // object yields them.
                          if(!techQueueDataObject.isEmpty()){
                       	   Iterator queNameItr = techQueueDataObject.get("QueueDefinition", "QUEUENAME");
                       	   while(queNameItr.hasNext())
                       	   {
                       		   String queueName = (String)queNameItr.next();
                       		   if(!techQueue.contains(queueName))
                       		   {
                       			   techQueue.add(queueName);
                       		   }
                       	   }
                          }
                           // Each queue contributes (QUEUENAME = queue AND SITENAME IN sites), and
                           // these terms are ORed together. Example: queues A and B with sites
                           // {East} give (A AND East) OR (B AND East).
                           if(techQueue.size() > 0 ){
                                   Iterator queueIter = techQueue.iterator();
                                   while(queueIter.hasNext())
                                {
                                    String queueName = (String)queueIter.next();
                                    if(queueCriteria == null){
                                        queueCriteria = new Criteria(Column.getColumn("Arc_WorkOrder", "QUEUENAME"), queueName, QueryConstants.EQUAL);
                                         queueCriteria = queueCriteria.and(new Criteria(Column.getColumn("Arc_WorkOrder", "SITENAME"), siteNames, QueryConstants.IN));
                                    }
                                    else{
                                        Criteria c = new Criteria(Column.getColumn("Arc_WorkOrder", "QUEUENAME"), queueName, QueryConstants.EQUAL);
                                        c = c.and(new Criteria(Column.getColumn("Arc_WorkOrder", "SITENAME"), siteNames, QueryConstants.IN));
                                        queueCriteria = queueCriteria.or(c);
                                    }
                                }

                           }
                  // With no queues, the technician keeps only the owner-or-requester scope.
                  if(queueCriteria != null){
                          technicianScopeCriteria = technicianScopeCriteria.or(queueCriteria);
                      }

				  finalCrit = technicianScopeCriteria;
			  }
              else if(roles.contains("ViewAssociatedSiteData"))
			  {
                  // A null site criteria, for a technician with no sites, leaves the
                  // owner-or-requester scope unchanged.
                  Criteria siteCriteria = getArcSiteCriteria(technicianId, "Technician");
					
                  if(siteCriteria != null){
					technicianScopeCriteria = technicianScopeCriteria.or(siteCriteria);
				 }

				finalCrit = technicianScopeCriteria;
			  }
			 }
			else{
				finalCrit = null;
			}
		 
		 }
		
		return finalCrit;
	}

}
