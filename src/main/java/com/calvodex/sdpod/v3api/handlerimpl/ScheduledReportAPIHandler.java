package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Scheduled Report (ReportScheduleTask) v3 API restriction handler.
 * 
 * Default behaviour: only the owner can get/update/delete a scheduled report or
 * list it. SDAdmin can see/modify every report; ReportConfigAdmin can see and
 * delete every report but update only its own.
 */
public class ScheduledReportAPIHandler extends DefaultEntityHandler
{
    private static final Logger LOGGER = Logger.getLogger(ScheduledReportAPIHandler.class.getName());

    public ScheduledReportAPIHandler(Entity entity)
    {
        super(entity);
    }

    /**
     * This is the criteria for apis like
     * 1.apis/v3/scheduled_report
     * 2.apis/v3/scheduled_report?filterby=demo
     *
     * By default an owner filter (ReportScheduleTask.OWNERID = current user) is applied,
     * so only the current user's own reports are returned.
     *
     * When the filter name is "all" and the user is SDAdmin or ReportConfigAdmin,
     * crit is set to null so no owner filter is applied and all reports are returned.
     * @param sq - sq
     * @param input - input
     * @param navigationInfo - navigationInfo
     * @return Criteria - Criteria
     */
    @Override
    protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo)
    {
    	String filterBy = input.getFilterBy();
        Criteria crit = null;
        
        try
        {
	        // The owner criterion is built before filterBy is parsed, so malformed JSON or a
	        // filter without "name" still returns owner-scoped results.
	        crit=new Criteria(Column.getColumn("ReportScheduleTask", "OWNERID"),ServiceDeskUtil.getInstance().getUserId(),QueryConstants.EQUAL);
	        
	        if(filterBy!=null)
	        {
	        	JSONObject filterByObj = new JSONObject(input.getFilterBy());
	        	String filterName = filterByObj.getString("name");
		        if(("all").equals(filterName))
		        {
		        	if
			        (
			        	ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")||
			        	ServiceDeskUtil.getInstance().isUserContainsRole("ReportConfigAdmin")
			        )
			        {
			        	// null means no owner restriction. This matches the roles
			        	// isPrivilegedViewer treats as seeing every report.
			        	crit=null;
			        }
		        }
	        }
        }
        catch (Exception e)
        {
			e.printStackTrace();
		}
        return crit;        
    }
    /**
     * This function restricts scheduled report get/update/delete to the report owner
     * (ReportScheduleTask.OWNERID), preventing IDOR.
     *
     * Owner-based authorization is applied only when apiRequest != null,
     * apiRequest.entityId != null, apiRequest.convenienceOperationName == null, policy skip not set,
     * and entity name equals "scheduled_report". If any condition fails, authorization is left to the
     * parent handler.
     *
     * The ownership check is enforced only for EntityOperation.GET, EntityOperation.UPDATE,
     * and EntityOperation.DELETE on a scheduled_report record (by apiRequest.entityId).
     * If the current user is not authorized for this op on this record, this function returns false.
     *
     * If the ownership check passes, control is delegated to DefaultEntityHandler.isAuthorized().
     * @param info - info
     * @param definedRoles - definedRoles
     * @param eob - eob
     * @param apiRequest - apiRequest
     * @return false if the ownership check fails, otherwise the result of the parent check.
     * @throws Exception - Exception
     */
    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception
    {
    	// Requests without an entityId and convenience operations skip the per-record owner check.
    	// Those requests go straight to the parent check.
    	if (apiRequest != null && apiRequest.entityId != null && apiRequest.convenienceOperationName == null && !apiRequest.requestPolicy.skipAuthorization && "scheduled_report".equals(apiRequest.entity.getName()))
    	{
    	    EntityOperation op = apiRequest.operation;
    	    // Operations other than GET, UPDATE and DELETE reach the parent check without an
    	    // ownership test.
    	    if ((op == EntityOperation.GET || op == EntityOperation.UPDATE || op == EntityOperation.DELETE) && !isOwnerCheckPassed(apiRequest.entityId, op))
    	    {
    	        return false;
    	    }
    	}
    	return super.isAuthorized(info, definedRoles, eob, apiRequest);
    }
    
    /***
     * Override get select query for scoping of a single entity get.
     * If authorization is not skipped and the user is not a privileged viewer
     * (SDAdmin or ReportConfigAdmin), add:
     *   ReportScheduleTask.OWNERID = current user id
     *
     * @param id
     *          - a {@link Long} instance which denotes the reference entity id (nullable)
     * @return {@link SelectQuery}
     * @throws Exception - Exception
     */
    @Override
    public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception
    {
        SelectQuery query = super.getSelectQueryForEntityGet(id);
        
        APIRequest currentReq = APIContext.getAPIRequest();
        // A request policy that skips authorization also turns off owner scoping here, just as in
        // isAuthorized.
        boolean skipAuth = (currentReq != null && currentReq.requestPolicy != null && currentReq.requestPolicy.skipAuthorization);
        // ReportConfigAdmin can load other users' reports here. Updating them is still refused by
        // isOwnerCheckPassed.
        if(!skipAuth && !isPrivilegedViewer())
        {
            Criteria ownerCri = new Criteria(Column.getColumn("ReportScheduleTask", "OWNERID"), ServiceDeskUtil.getInstance().getUserId(), QueryConstants.EQUAL);
            Criteria orig = query.getCriteria();
            // The owner criterion is ANDed with the existing criteria, so the parent's scoping is
            // kept.
            query.setCriteria(orig == null ? ownerCri : orig.and(ownerCri));
        }
        return query;
    }
    
    /***
     * Check privileged viewer roles for admin to see all the list
     * having ReportConfigAdmin role or SDAdmin role
     * 
     * @return boolean
     *           - if the user has the above two role then return true else false
     * @throws Exception - Exception
     */
    private boolean isPrivilegedViewer() throws Exception
    {
    	return ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("ReportConfigAdmin");
    }

    
    /**
     * Checks whether current user is allowed to access apiRequest.entityId for the given EntityOperation
     * (currently used for GET/UPDATE/DELETE on scheduled_report).
     *
     * 1. Fetches OWNERID for the scheduled_report row identified by taskId.
     * If row/owner cannot be fetched (null, DB miss, or exception), the method returns false.
     *
     * 2. If current user ID matches report owner ID, ownership passes immediately (returns true).
     *
     * 3. If user has SDAdmin role, ownership passes immediately (returns true).
     *
     * 4. For non-owner, non-SDAdmin users:
     * - UPDATE is blocked.
     * - GET and DELETE are allowed only for ReportConfigAdmin.
     *
     * @param taskId - numeric id of the scheduled_report row
     * @param op - EntityOperation being performed (GET, UPDATE, DELETE)
     * @return true if the current user may perform the operation on the row, else false.
     */
    private boolean isOwnerCheckPassed(Long taskId, EntityOperation op)
    {
        try
        {
            Long rowOwnerId = fetchOwnerId(taskId);
            // An unknown task id or a null OWNERID denies access instead of falling through to the
            // parent check.
            if (rowOwnerId == null)
            {
                return false;
            }
            Long currentUserId = ServiceDeskUtil.getInstance().getUserId();
            // Compared with equals, not ==, because both are boxed Longs. A null current user id
            // never matches.
            boolean isOwner = rowOwnerId.equals(currentUserId);
            if (isOwner)
            {
                return true;
            }
            boolean isSDAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
            if (isSDAdmin)
            {
                return true;
            }
            // Here the user is neither owner nor SDAdmin. ReportConfigAdmin gets GET and DELETE
            // but not UPDATE, and every other user is refused.
            if (op == EntityOperation.UPDATE || !ServiceDeskUtil.getInstance().isUserContainsRole("ReportConfigAdmin"))
            {
                return false;
            }
            return true;
        }
        catch (Exception e)
        {
            // Any failure while loading the owner or checking roles denies access.
            LOGGER.log(Level.WARNING, "Failed to load OWNERID for scheduled_report id " + taskId, e);
            return false;
        }
    }
    
    /***
     * Fetching the owner id for given task id by making a DB call
     * 
     * @param taskId - numeric internal id of the scheduled_report record
     * @return Long owner id if found. and null if not found
     * @throws Exception - Exception
     */
    private Long fetchOwnerId(Long taskId) throws Exception
    {
        if (taskId == null)
        {
        	return null;
        }
        
        Criteria cri = new Criteria(Column.getColumn("ReportScheduleTask", "TASKID"), taskId, QueryConstants.EQUAL);
        DataObject dObj = ResourcesUtil.getInstance().get("ReportScheduleTask", cri);
        if (dObj == null || dObj.isEmpty())
        {
            return null;
        }
        Iterator<?> it = dObj.getRows("ReportScheduleTask");
        if (!it.hasNext())
        {
            return null;
        }
        // Only the first matching row's OWNERID is used.
        Row row = (Row) it.next();
        // The cast requires OWNERID to be stored as a Long.
        return (Long) row.get("OWNERID");
    }
    
    
    /***
     * To send the error messages related to subrequest(activities)
     * 
     * @return boolean - like true or false
     */
    public boolean isSubReqErrorMsgNeeded()
    {
		return true;
    }
    
}
