/*
 * Keeps change and release downtimes in step with OPM. Before ADD or UPDATE, a downtime whose
 * is_downtime is false has its scheduled and actual times cleared. afterDBEvent treats as eligible
 * a release downtime whose release has crossed the testing stage, a change downtime whose change
 * is Approved, and in both cases the deletion of a downtime not in yet_to_sync. With sync enabled,
 * an update touching description, CIs or schedule first resets the sync status. An eligible
 * downtime then goes to the matching add, update or delete handler, which calls OPM and hands the
 * response back.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.DowntimeOPMSyncUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;

import java.util.Map;

import org.json.JSONObject;

public class DowntimeListener implements EntityListener   {

	@Override
	public void afterDBEvent(EntityEvent event)throws Exception {
		String entity = event.getEntity().getName();
		// Read per event and unboxed below; when false, nothing is reset and nothing is sent to
		// OPM.
		Boolean sync_downtimes = DowntimeOPMSyncUtil.getInstance().isSyncDowntimeEnabled();
    	// The parent id is passed to the handlers as changeId for both change and release
    	// downtimes.
    	Long crId = event.request.navigationInfo.getParentId();
    	JSONObject crObj = event.request.navigationInfo.getParentBean();
    	
    	// Stays false unless one of the rules below sets it, so downtimes of any other entity name
    	// are never synced, though an UPDATE still resets their status through the release table.
    	Boolean isChangeReleaseApproved = false;
    	Boolean isReleaseDowntime = entity.equals("release_downtime");
    	Boolean isChangeDowntime = entity.equals("change_downtime");
    	
		// downtime sync point - release downtime
		if (isReleaseDowntime) {
			// check if release has crossed the testing stage
			if (ReleaseUtil.getInstance().isStageCrossed(event.getNavigationInfo().getParentBean(), ReleaseAdminUtil.ReleaseStages.TESTING.getInternalName())) {
				isChangeReleaseApproved = true;
			}
			// else check for yet_to_sync status, if the status is not yet_to_sync, then allow delete operation while change/release is in any stage.
			if (event.getType() == EventType.DELETE && !("yet_to_sync".equals(event.old_ro_beanobj.getString("integ_syncstatus")))) {
				// downtime is synced, now when we want to delete it, allow to sync
				if (event.getType() == EventType.DELETE) {
					isChangeReleaseApproved = true;
				}
			}

		} else if (isChangeDowntime) {
			// downtime sync point - change downtime
			JSONObject approvalStatus = crObj.optJSONObject("approval_status");
			// approvalStatusId stays null when the change has no approval_status, and optLong
			// gives 0 when it has no id. In both cases the comparison with the Approved id fails,
			// unless that id is 0.
			Long approvalStatusId = null;
			if(approvalStatus != null) {
				approvalStatusId = approvalStatus.optLong("id");
			}
			Long approvedStatus = MultiLevelApprovalUtil.getApprStatusId("Approved");
			isChangeReleaseApproved = approvedStatus.equals(approvalStatusId);

			if (!(event.getType() == EventType.DELETE) || ("yet_to_sync".equals(event.old_ro_beanobj.getString("integ_syncstatus")))) {
				// downtime not synced, now when we want to delete it, don't allow to sync
			} else {
				isChangeReleaseApproved = true;// downtime is synced, now when we want to delete it, allow to sync
			}
		}
		// if OPM-relevant downtime details are updated, the sync status is reset to yet_to_sync
		if (event.getType().equals(EventType.UPDATE)) {
			// Only these four fields count; changes to actual times or to any other field leave
			// the sync status untouched.
			boolean hasOPMRelevantFields = event.differingValues.containsKey("description") ||
					event.differingValues.containsKey("configuration_items") ||
					event.differingValues.containsKey("downtime_scheduled_start") ||
					event.differingValues.containsKey("downtime_scheduled_end");
			// If sync is enabled and OPM-relevant fields are updated
			if (sync_downtimes && hasOPMRelevantFields) {
				// The status row is found by DTID using the request's entity id, whether or not
				// the downtime is eligible for the sync below.
				if(isChangeDowntime) {
					DowntimeOPMSyncUtil.getInstance().updateIntegrationSyncStatus("Change_DownTimeDetails", "DTID", "INTEG_SYNCSTATUS", event.request.entityId, "yet_to_sync");
				} else {
					DowntimeOPMSyncUtil.getInstance().updateIntegrationSyncStatus("ReleaseDownTimeDetails", "DTID", "INTEG_SYNCSTATUS", event.request.entityId, "yet_to_sync");
				}
			}
		}
		// if sync is enabled and approval conditions are met, then sync downtime to OPM.
        if (sync_downtimes && isChangeReleaseApproved) {
			switch (event.getType()) {
				case ADD:
					handleDowntimeAdd(event,crId);
					break;
					
				case UPDATE:
					// If any actual downtime or deployment time is in the diff, the whole update
					// sync is skipped, even when description or schedule changed too.
					if(!(event.differingValues.containsKey("downtime_actual_start") || event.differingValues.containsKey("downtime_actual_end") || event.differingValues.containsKey("deployment_actual_start") || event.differingValues.containsKey("deployment_actual_end"))) {
						handleDowntimeUpdate(event,crId);
					}
					break;
					
				case DELETE:
					handleDowntimeDelete(event,crId);
					break;

				default:
					break;
			}
        }
	}

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
        // Only ADD and UPDATE reach the reset, so a DELETE never clears times.
        if (event.getType().equals(EventType.ADD) || event.getType().equals(EventType.UPDATE)) {
        	downtimeResetOnIsDowntimeUpdate(event.getType(), event.differingValues,  event.new_beanobj );
        }
		
	}
	
	
	/**
	* If is_downtime is false on add, or is turned false on update, the downtime schedule is reset.
	* @param eventType Type of the event.
	* @param diff Changed fields of the event.
	* @param currentBean Downtime bean object.
	* @throws SDPAPIException SDPAPIException object in case any error occurs.
	*/
	private void downtimeResetOnIsDowntimeUpdate(EventType eventType, Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws SDPAPIException {
		// On ADD the flag is always checked; on UPDATE it is checked only when is_downtime itself
		// changed, so editing other fields of a downtime that is already false leaves its times
		// alone.
		if (EventType.ADD.equals(eventType) || (diff != null && diff.containsKey( "is_downtime"))) {
			Boolean is_downtime = currentBean.getBoolean("is_downtime");
			if(!is_downtime) {
				// Each field is merged as JSONObject.NULL into the new bean, clearing both
				// scheduled and actual times.
				currentBean.merge(new JSONObject().put( "downtime_scheduled_start", JSONObject.NULL) );
				currentBean.merge(new JSONObject().put( "downtime_scheduled_end", JSONObject.NULL) );
				currentBean.merge(new JSONObject().put( "downtime_actual_start", JSONObject.NULL) );
				currentBean.merge(new JSONObject().put( "downtime_actual_end", JSONObject.NULL) );
			}
		}

	}
	
	    
    /**
     * Sends a newly added downtime to OPM when shouldSyncDowntime allows it; there is no
     * integration id yet, so handleOPMResponse receives null for it.
     */
    private void handleDowntimeAdd(EntityEvent event, Long changeId) throws Exception {
        JSONObject downtime = event.new_beanobj;
        String entity = event.getEntity().getName();
        // Any entity name other than change_downtime is treated as Release; the other handlers use
        // the same rule.
        String module = entity.equals("change_downtime") ? "Change" : "Release";
        Long downtimeId = downtime.getLong("id");
        String description = downtime.getString("description");
        // A missing scheduled start or end is passed to OPM as null; a missing "value" yields 0.
        Long msStrt = downtime.optJSONObject("downtime_scheduled_start") != null ? downtime.optJSONObject("downtime_scheduled_start").optLong("value") : null;
        Long msEnd = downtime.optJSONObject("downtime_scheduled_end") != null ? downtime.optJSONObject("downtime_scheduled_end").optLong("value") : null;
        getTimeString(downtime, "downtime_scheduled_start");
        getTimeString(downtime, "downtime_scheduled_end");

        // configuration_items must be present as an array; getCIString turns it into the string
        // passed to OPM.
        String ciIdsAsString = DowntimeOPMSyncUtil.getInstance().getCIString(downtime.getJSONArray("configuration_items"));
        
        if (DowntimeOPMSyncUtil.getInstance().shouldSyncDowntime(downtime)) {
            JSONObject response = DowntimeOPMSyncUtil.getInstance().addDowntimeToOPM(changeId, downtimeId, description, msStrt, msEnd, ciIdsAsString, module);
            DowntimeOPMSyncUtil.getInstance().handleOPMResponse(response, changeId, downtimeId, null, module, "Enabled");
        }
    }

    
	/**
	 * Syncs an updated downtime, then checks the deletion cases. Both steps can run in one call,
	 * and the deletion checks use the integration id read before any sync call.
	 */
	private void handleDowntimeUpdate(EntityEvent event, Long changeId) throws Exception {
		JSONObject downtime = event.new_beanobj;
		Long downtimeId = event.request.entityId;
		// isNull is true for a JSON null or an absent key, so a downtime never synced to OPM has
		// no integration id and is added rather than updated.
		Long integrationId = !downtime.isNull("integ_downtimeid") ? downtime.getLong("integ_downtimeid") : null;

		String entity = event.getEntity().getName();
		String module = entity.equals("change_downtime") ? "Change" : "Release";
		
		Long msStrt = downtime.optJSONObject("downtime_scheduled_start") != null ? downtime.optJSONObject("downtime_scheduled_start").optLong("value") : null;
		Long msEnd = downtime.optJSONObject("downtime_scheduled_end") != null ? downtime.optJSONObject("downtime_scheduled_end").optLong("value") : null;
		if (DowntimeOPMSyncUtil.getInstance().shouldSyncDowntime(downtime)) {
			JSONObject response;
			if (integrationId == null) {
				// downtime not synced, now when we want to update it, add it
				response = DowntimeOPMSyncUtil.getInstance().addDowntimeToOPM(changeId, downtimeId, downtime.getString("description"), msStrt, msEnd,
						DowntimeOPMSyncUtil.getInstance().getCIString(downtime.getJSONArray("configuration_items")),module);
			} else {
				// update downtime
				response = DowntimeOPMSyncUtil.getInstance().updateDowntimeToOPM(changeId,integrationId, downtimeId,
						downtime.getString("description"), msStrt, msEnd,
						DowntimeOPMSyncUtil.getInstance().getCIString(downtime.getJSONArray("configuration_items")),module,"Enabled");
			}
			// On the add path integrationId is still null here.
			DowntimeOPMSyncUtil.getInstance().handleOPMResponse(response,changeId, downtimeId, integrationId, module,"Enabled");
		}

		// cases when downtime needs deletion
		if (event.differingValues.containsKey("is_downtime") && !(downtime.getBoolean("is_downtime")) && integrationId != null) {
			JSONObject deleteResp = DowntimeOPMSyncUtil.getInstance().deleteDowntimeFromOPM(integrationId,changeId,downtimeId,module);
			DowntimeOPMSyncUtil.getInstance().handleDowntimeDeletion(deleteResp, changeId, downtimeId, integrationId, module);
		} else if ((event.differingValues.containsKey("downtime_scheduled_start") || event.differingValues.containsKey("downtime_scheduled_end")) &&
				((downtime.get("downtime_scheduled_start")==JSONObject.NULL)||downtime.get("downtime_scheduled_end")==JSONObject.NULL)
				&& integrationId != null) {
			JSONObject deleteResp = DowntimeOPMSyncUtil.getInstance().deleteDowntimeFromOPM(integrationId,changeId, downtimeId,module);
			DowntimeOPMSyncUtil.getInstance().handleDowntimeDeletion(deleteResp, changeId, downtimeId, integrationId, module);
		} else if ((event.differingValues.containsKey("configuration_items") && (downtime.getJSONArray("configuration_items").length() == 0)) && integrationId != null) {
			JSONObject deleteResp = DowntimeOPMSyncUtil.getInstance().deleteDowntimeFromOPM(integrationId, changeId, downtimeId, module);
			DowntimeOPMSyncUtil.getInstance().handleDowntimeDeletion(deleteResp, changeId, downtimeId, integrationId, module);
		}
	}

	/**
	 * Deletes from OPM only a downtime that had been synced; one whose integ_downtimeid holds JSON
	 * null needs no OPM call.
	 */
	private void handleDowntimeDelete(EntityEvent event, Long changeId) throws Exception {
		JSONObject downtime = event.old_ro_beanobj;
		// optLong yields 0 if the old bean has no id.
		Long downtimeId = downtime.optLong("id");
		Long integrationId = (downtime.opt("integ_downtimeid") != JSONObject.NULL) ? downtime.getLong("integ_downtimeid") : null;
		String entity = event.getEntity().getName();
		String module = entity.equals("change_downtime") ? "Change" : "Release";
		
		if (integrationId != null) {
			JSONObject deleteResp = DowntimeOPMSyncUtil.getInstance().deleteDowntimeFromOPM(integrationId, changeId, downtimeId, module);
			DowntimeOPMSyncUtil.getInstance().handleDowntimeDeletion(deleteResp, changeId, downtimeId, integrationId, module);
		}
	}
	
	
	
    /**
     * Formats the millisecond value of a time field through ServiceDeskUtil. It returns null when
     * the field object is missing, and a present object without a value is formatted as 0.
     */
    private String getTimeString(JSONObject downtime, String field) throws Exception {
        Long ms = downtime.optJSONObject(field) != null ? downtime.optJSONObject(field).optLong("value") : null;
        String timeAsString = null;
        if (ms != null) {
            timeAsString=	ServiceDeskUtil.getInstance().getTimeAsString(ms, null);
        } 
        return timeAsString;
    }

}
