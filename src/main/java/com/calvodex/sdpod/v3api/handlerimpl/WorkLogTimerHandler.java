/*
 * Controls work-log timers running on a work order. isAuthorized requires the superclass check to
 * pass, the caller to be a technician and the parent work order to be in a pending status. For
 * ADD, it also requires that this technician has no existing timer on that work order. Deletion is
 * limited to the timer's owner and records a history entry once the superclass delete returns.
 * Conversion for saving merges a history DataObject, built from the timer, into the timer's own
 * DataObject.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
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

public class WorkLogTimerHandler extends DefaultEntityHandler
  {
	private static Logger logger = Logger.getLogger(WorkLogTimerHandler.class.getName());
	
    /**
     * Error code raised when the parent work order is not in a pending status.
     */
    public static final int PARENT_NOT_PENDING = 10001;

	public WorkLogTimerHandler(Entity entity)
	{
		super(entity);
	}
	
	
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob,APIRequest apiRequest) throws Exception {
		
		// A superclass denial returns false before the technician check or any work-order lookup.
		Boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
		
		if(!isAuthorized){
			return false;
		}
		
		Long userID = apiRequest.userId;
		if(!ServiceDeskUtil.getInstance().isTechnicianCheck(userID)){
			return false;
		}
		
		Long woID = apiRequest.navigationInfo.getParentId();
		
		
		DataObject personalityDO = WorkOrderAuthorizationUtil.getInstance().validateAndGetWorkorderDO(woID,true);
		
		Long statusID = (Long) personalityDO.getFirstValue("WorkOrderStates", "STATUSID");
		
		// A non-pending parent throws rather than returning false, so the caller gets code 10001
		// with a message.
		if(!HdServiceDeskUtil.getInstance().getIsPending(statusID)){
			throw new SDPAPIException(PARENT_NOT_PENDING,"Parent workorder is not in pending status");
		}
		
		
		// Only ADD checks for a running timer. Any TECHNICIANMARKING rows for this technician and
		// work order reject the add with 4008.
		if(EntityOperation.ADD.equals(apiRequest.operation)){
			DataObject timerDOForTech = TimerAPIUtil.getInstance().getTimerDOOfTech(userID, woID);
			if(timerDOForTech.containsTable("TECHNICIANMARKING")){
				throw new SDPAPIException(4008,"Technician already working on this request");
			}
		}
		
		
		return true;
	}

	@Override
	   protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception
	   {
		Long ownerId = (Long) entityDO.getFirstValue("TECHNICIANMARKING", "OWNERID");
		// Only the technician recorded as the timer's owner may delete it. Anyone else gets 4001.
		if(!ownerId.equals(apiRequest.userId)){
			throw new SDPAPIException(4001,"Technician is not the owner of this worklog timer");
		}
		
		// The history is built while the timer rows are still present and is stored only after the
		// superclass delete returns. A delete that throws therefore records no history.
		DataObject historyDO = WorkOrderAPIUtil.getInstance().getHistoryForDeleteWorkLog(entityDO,apiRequest.userId);
		super.handleDelete(entityDO,apiRequest,entityJSON);
		   
		ResourcesUtil.getInstance().add(historyDO);
	   }
	
	
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject timerDO = super.convertToDO(apiRequest);
		
		// The history is built from the converted timer and the requesting user, and merged so the
		// returned object carries both.
		DataObject historyDO = WorkOrderAPIUtil.getInstance().getHistoryForAddWorkLog(timerDO,apiRequest.userId);
		
		timerDO.merge(historyDO);
		return timerDO;
	}
  }
