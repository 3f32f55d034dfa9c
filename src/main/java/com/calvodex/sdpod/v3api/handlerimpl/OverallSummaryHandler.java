/*
 * Builds dashboard summary counts for the current user, with one key per requested field that
 * applies to the user's role. Technicians' counts come from a single getMySummaryDetails JSON and
 * are gated by its view flags. Requesters' counts are queried per view through WorkOrderUtil. A
 * field with no count available maps to null.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handler.SummaryAPIHandler;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class OverallSummaryHandler extends SummaryAPIHandler
{
	private static Logger logger = Logger.getLogger(OverallSummaryHandler.class.getName());

	public OverallSummaryHandler(Entity e)
	{
		super(e);
	}
	
	@Override
	public JSONObject getOverallSummary(NavigationInfo parentInfo, ListInfo listInfo, List<Field> requiredFields) throws Exception {
		// With no fields requested, an empty object is returned before any user or summary lookup.
		if(requiredFields.size() == 0)
		{
			return new JSONObject();
		}
		final JSONObject returnJson = new JSONObject();
		final Long userID = HdServiceDeskUtil.getInstance().getUserId();
		final Boolean isTechnician = HdServiceDeskUtil.getInstance().isTechnician();
		List requesterFields = getRequesterFields();
		JSONObject detailsJson = HdServiceDeskUtil.getInstance().getMySummaryDetails();
		for(Field field: requiredFields)	{
			String fieldName = field.getName();
			// Technicians get every field except awaiting_approval and awaiting_updates;
			// requesters get only the three requester fields. For example, a technician asking for
			// pending_requests and awaiting_updates receives only pending_requests.
			if((isTechnician || requesterFields.contains(fieldName)) && !(!"pending_requests".equals(fieldName) && isTechnician && requesterFields.contains(fieldName)))
			{
				// A null from the lookup is passed to org.json's put, which leaves the key out of
				// the result.
				returnJson.put(fieldName, getSummaryInODFormat(fieldName,detailsJson,userID,isTechnician));
			}
		}
		return returnJson;
	}

	private Object getSummaryInODFormat(String fieldName, JSONObject detailsJson, Long userID, Boolean isTech)
	{
		try
		{
			if(isTech){
				// Each technician count is returned only if its matching view flag is true. A
				// field whose flag is false or missing, or a name not handled here, falls through
				// to null.
				if(detailsJson.optBoolean("viewRequests")){
					if("pending_requests".equals(fieldName))
					{
						return detailsJson.optInt("pendingReqCnt");
					}
					else if("requests_overdue_today".equals(fieldName))
					{
						return detailsJson.optInt("reqDueTodayCnt");
					}
					else if("overdue_requests".equals(fieldName)){
						return detailsJson.optInt("reqOverdueCnt");
					}
		
				}
				if(detailsJson.optBoolean("viewChanges")){
			
					if("approved_changes".equals(fieldName))
					{
						return detailsJson.optInt("approvedChangesCnt");
					}
					else if("unapproved_changes".equals(fieldName))
					{
						return detailsJson.optInt("unapprovedChangesCnt");
					}
				}
				if(detailsJson.optBoolean("viewProblems")){
			
					if("open_problems".equals(fieldName))
					{
						return detailsJson.optInt("pendingProblemsCnt");
					}
					else if("unassigned_problems".equals(fieldName))
					{
						return detailsJson.optInt("unassignedProblemsCnt");
					}
				}
			}
			else
			{
				if("pending_requests".equals(fieldName))
				{
					return WorkOrderUtil.getInstance().getCountForView("All_Pending_Requester",userID).intValue();
				}
				else if("awaiting_approval".equals(fieldName)){
					
					return WorkOrderUtil.getInstance().getCountForView("My_Pending_Request_Awaiting_approval",userID).intValue();		
				}
				else if("awaiting_updates".equals(fieldName)){
					// The awaiting_updates count is given only when the service catalog module is
					// enabled; otherwise it falls through to null.
					if(ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled())
					{
						return WorkOrderUtil.getInstance().getCountForView("Waiting_Update",userID).intValue();	
					}
				}
			}
		}
		catch(Exception e)
		{
			// A failure while counting is logged and that field yields null, instead of failing
			// the whole summary.
			logger.log(Level.INFO, "Exception while getting overall summary data. Message ---> "+e.getMessage());
			e.printStackTrace();
		}
		return null;
	}

	private ArrayList getRequesterFields() {
		ArrayList requesterFields = new ArrayList();
		requesterFields.add("pending_requests");
		requesterFields.add("awaiting_approval");
		requesterFields.add("awaiting_updates");
		return requesterFields;
	}

}
