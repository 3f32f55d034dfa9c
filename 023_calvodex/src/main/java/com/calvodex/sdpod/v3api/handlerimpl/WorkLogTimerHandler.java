/*
 * Guards and persists a technician's work-log timer on a parent work order. Authorization runs
 * first and checks these in order: a policy skip, the technician check, the superclass check, a
 * pending parent status, and, for adds only, that no running timer exists. Adds build the timer
 * DataObject through the superclass and merge a history record into it. Deletes require the caller
 * to own the timer and record history only after the superclass delete returns.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.sdpapi.v3.util.timer.TimerAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderAuthorizationUtil;

import java.util.logging.Logger;

import org.json.JSONArray;

public class WorkLogTimerHandler extends DefaultEntityHandler {

    private static Logger logger = Logger.getLogger(WorkLogTimerHandler.class.getName());
    public WorkLogTimerHandler(Entity entity) {
        super(entity);
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest)
            throws Exception {

        // The base authorization is told not to check the parent; instead, the parent work order
        // is loaded and its status checked further down this method.
        info.checkParent = false;
        // A policy skip returns before every check below, including the pending-status and
        // duplicate-timer checks.
        if(apiRequest.requestPolicy.skipAuthorization) {
            return true;
        }

        if(!ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId)){
            return false;
        }

        Boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
        if(!isAuthorized){
            return false;
        }
        
        Long woID = apiRequest.navigationInfo.getParentId();
        // The work order DataObject is loaded once, and its status is read from the first
        // WorkOrderStates row.
        DataObject personalityDO = WorkOrderAuthorizationUtil.getInstance().validateAndGetWorkorderDO(woID,true);
        Long statusID = (Long) personalityDO.getFirstValue("WorkOrderStates","STATUSID");
        
    	// A non-pending parent raises error 10008 instead of returning false, so the caller gets a
    	// specific reason rather than a generic denial.
    	if(!HdServiceDeskUtil.getInstance().getIsPending(statusID)){
        	throw new SDPAPIException(10008,"Parent workorder is not in pending status");
        }
        
        // Only adds are checked for duplicates, because a technician may still read or delete an
        // existing timer.
        if (EntityOperation.ADD.equals(apiRequest.operation)) {
            DataObject timerDOForTech = TimerAPIUtil.getInstance().getTimerDOOfTech(apiRequest.userId, woID);
            // A TECHNICIANMARKING table in this technician's timer data for the work order means a
            // timer is already running, so a second add fails with 4008.
            if (timerDOForTech.containsTable("TECHNICIANMARKING")) {
            	throw new SDPAPIException(4008, "Technician already working on this request");
            }
        }
        return true;
    }
    
    /**
     * Ownership is checked before the superclass delete, so a non-owner's call removes nothing.
     * History is written after the delete, so it is recorded only when the delete did not throw.
     */
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception  {
        
        //Check for delete timer
        Long ownerId = (Long) entityDO.getFirstValue("TECHNICIANMARKING", "OWNERID");
        if(!ownerId.equals(apiRequest.userId)){
            throw new SDPAPIException(4001, "Technician is not the owner of this worklog timer");
        }

        super.handleDelete(entityDO, apiRequest, entityJSON);
        
        WorkOrderAPIUtil.getInstance().getHistoryForDeleteWorkLog(entityJSON, apiRequest.userId);
    }

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception{
		DataObject timerDO = super.convertToDO(apiRequest);
		
		// The history rows are built from the new timer data and merged into the same returned
		// DataObject, so they go wherever the caller sends the timer rows.
		DataObject historyDO = WorkOrderAPIUtil.getInstance().getHistoryForAddWorkLog(timerDO, apiRequest.userId);
		timerDO.merge(historyDO);

		return timerDO;
		
	}
}
