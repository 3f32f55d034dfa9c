/*
 * Connects the service desk to a Microsoft Graph calendar service, configured as the "msCalendar"
 * integration, in both directions. Inbound HTTP calls reach msCalendar, which answers webhook
 * validation, manages per-technician subscriptions, exchanges OAuth codes and syncs leave types
 * and groups. It also queues change notifications as one-time jobs that later run readEvents,
 * which turns out-of-office events into leaves and timed events into reminders. Outbound methods
 * push changes, releases, reminders and leaves as calendar events. State is shared through
 * integration variables (tokens, mappings, flags) and fields-data records linking local IDs to
 * remote event or subscription IDs.
 */
package com.calvodex.servicedesk.integrations;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.util.LeaveUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.integrations.DefaultIntegrationHandler;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.loadbalancer.LoadbalancerSynchronized;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One shared instance serves both the request handler entry point and the outbound hooks; it keeps
 * no per-request fields, and the synchronized blocks in readEvents and subscriptionAction lock on
 * it.
 */
public class CalendarIntegrationUtil extends DefaultIntegrationHandler{
		
	/**
	 * Assigned only inside getInstance, so the logging calls in the instance methods expect
	 * getInstance to have run at least once before them.
	 */
	private static Logger logger;
	/**
	 * Created lazily on the first getInstance call and returned by every later call.
	 */
	private static CalendarIntegrationUtil ciUtil;
	
	/**
	 * Returns the shared instance, creating it on first use; the logger is looked up by class name
	 * on every call, so it always refers to the same named logger.
	 */
	public static CalendarIntegrationUtil getInstance() throws Exception {
		if (ciUtil == null) {
			ciUtil = new CalendarIntegrationUtil();
		}
		logger = Logger.getLogger(CalendarIntegrationUtil.class.getName());
		return ciUtil;
	}

	@Override
	public JSONObject handleRequest(HttpServletRequest request,String body, String requestMethod) throws Exception {
		return msCalendar(request, new JSONObject(body.isEmpty()? "{}": body));
	}	
	
	/**
	 * Dispatches on query parameters in a fixed order, and only the first matching branch runs.
	 * The admin branches test the SDAdmin role in the same condition, so a non-admin request
	 * carrying createSubscription, deleteSubscription or code is not rejected but falls through to
	 * the later checks. Unless a branch returns its own object, the reply is an object whose
	 * "content" holds a string.
	 */
	public JSONObject msCalendar(HttpServletRequest request, JSONObject body) throws Exception{
		JSONObject result = new JSONObject();
		String data = "";
		// Canned success envelope that the two subscription branches return as their content
		// string.
		JSONObject responseObject = new JSONObject("{\"response_status\":{\"messages\":[{\"status_code\":\"200\",\"type\":\"success\",\"message\":\"success\"}],\"status\":\"success\"}}");		
		// Checked first and with no role check: Graph sends this parameter when validating a
		// subscription's notification URL and expects the token back, which is returned here as
		// content.
		if( request.getParameter("validationToken") != null){
			data = request.getParameter("validationToken");
		}
		else if (request.getParameter("createSubscription") != null && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
			// Deleting first removes every stored subscription record, so the following create,
			// which skips users that still have a record, resubscribes all active technicians.
			subscriptionAction("delete");
			subscriptionAction("create");
			data = responseObject.toString();
		}
		else if (request.getParameter("deleteSubscription") != null && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
			subscriptionAction("delete");
			data = responseObject.toString();
		}
		else if(request.getParameter("code") != null && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
			// Exchanges the authorization code for a delegated token, which getAccessToken stores;
			// on success only a flag is returned. If the reply has neither access_token nor
			// error_description, data stays empty and the token response itself is returned with
			// an empty content key added.
			result = getAccessToken(request.getParameter("code"));
            if(result.has("access_token")){
                return new JSONObject().put("accessTokenGenerated", true);
            }
            else if(result.has("error_description")) {
                data = result.getString("error_description");
            }
		}
		else if("true".equals(request.getParameter("syncLeaves"))){
			// Not role-gated; the active leave types and the possibly reset leave mapping are
			// returned serialized as content.
			result = syncLeaves();
			data = result.toString();
		}
		else if("true".equals(request.getParameter("syncGroups"))){
			// eventType names the feature being switched on (enableChangeEvents or
			// enableReleaseEvents), so syncGroups can set a default group mapping for it.
			result = syncGroups(request.getParameter("eventType"));
			data = result.toString();
		}
		else if(body.has("value")){
			JSONObject jobInputJson = new JSONObject();
			jobInputJson.put("moduleId", body.getJSONArray("value").getJSONObject(0));
			jobInputJson.put("EXECUTORTYPE", "external_integration");
			jobInputJson.put("service", "mscalendar");
			jobInputJson.put("action", "readEvents");
			jobInputJson.put("module", "events");
			JobQueue.addOneTimeJobToQueue(new JobInput(jobInputJson), new JobInputObjectStore(), JobExecutorEnum.EXTERNAL_ACTION_JOB);
			return new JSONObject().put("status", 202).put("content", "Accepted");
		}
		// Reached by every branch that did not return early; in the code branch result is still
		// the token error response, so content is added next to its error fields.
		result.put("content", data);
		return result;
	}
	
	/**
	 * Sync the groups from Microsoft Calendar and set a default group mapping when the current one is not valid
	 * @param eventType The type of event (enableChangeEvents or enableReleaseEvents)
	 * @return JSONObject containing the groups and the current group mappings
	 * @throws Exception If an error occurs
	 */
	private JSONObject syncGroups(String eventType) throws Exception {
		// Stays null, and is returned as null, when no service configuration is found.
		JSONObject result = null;
		try {
			IntegrationUtil integUtil = IntegrationUtil.getInstance();
			Long serviceID = integUtil.getIntegrationServiceID("msCalendar");
			
			// Get current service configuration
			JSONObject serviceConfig = getIntegrationConfigfromVariables(serviceID);
			if (serviceConfig != null) {
				// Current group mappings from variables as JSONObjects
				JSONObject currentGroupMappingObj = serviceConfig.optJSONObject("groupMapping");
				JSONObject currentGroupMappingReleaseObj = serviceConfig.optJSONObject("groupMappingRelease");
				// Only the stored group names are compared with Graph's groups below; the stored
				// IDs are not checked.
				String currentGroupMapping = currentGroupMappingObj != null ? currentGroupMappingObj.optString("name", null) : null;
				String currentGroupMappingRelease = currentGroupMappingReleaseObj != null ? currentGroupMappingReleaseObj.optString("name", null) : null;
				
				// Execute action to get the calendars from the Microsoft Calendar API
				String response = integUtil.executeIntegrationServiceAction("getCalendarGroups", serviceID, null);
				JSONObject responseObject = new JSONObject(response);
				
				// On error, get a new access token and execute the action again
				if(responseObject.has("error")){
					getAccessToken(null);
					response = integUtil.executeIntegrationServiceAction("getCalendarGroups", serviceID, null);
					responseObject = new JSONObject(response);
				}
				
				JSONArray groupsArray = new JSONArray();
				
				// Process the groups
				if( responseObject.has("value") ){
					JSONArray groups = responseObject.getJSONArray("value");
					
					// For each of the groups, add them to the 'groups' array 
					int groupsCount = groups.length();
					for(int i = 0; i < groupsCount; i++){
						JSONObject group = groups.getJSONObject(i);
						JSONObject groupObj = new JSONObject();
						groupObj.put("id", group.getString("id"));
						groupObj.put("name", group.getString("displayName"));
						groupsArray.put(groupObj);
					}
				}
				
				// Add all the retrieved groups to result for frontend display
				result = new JSONObject();
				result.put("groups", groupsArray);
				
				// Collect variable updates to apply in a single operation
				JSONObject variableUpdates = new JSONObject();
				
				// Handle group mapping for event types
				boolean enableChangeRequested = "enableChangeEvents".equals(eventType);
				boolean enableReleaseRequested = "enableReleaseEvents".equals(eventType);
				// Validation runs for a type when the caller is enabling it now or it was already
				// enabled, so a stale mapping is also replaced on a plain resync.
				boolean changeEventsEnabled = serviceConfig.optBoolean("enableChangeEvents", false);
				boolean releaseEventsEnabled = serviceConfig.optBoolean("enableReleaseEvents", false);
				
				// Process Change events group mapping
				if (enableChangeRequested || changeEventsEnabled) {
					// For Change events: check if current mapping exists in new groups
					boolean isValidMapping = false;
					// Matching is by display name: with a stored mapping "Ops" and groups Dev, Ops
					// the mapping stays; with groups Dev, QA it is invalid and Dev, the first
					// group Graph returned, becomes the default.
					if (currentGroupMapping != null && !currentGroupMapping.isEmpty()) {
						int groupsArraySize = groupsArray.length();
						for (int i = 0; i < groupsArraySize; i++) {
							JSONObject group = groupsArray.getJSONObject(i);
							if (group.getString("name").equals(currentGroupMapping)) {
					            isValidMapping = true;
					            break;
					        }
						}
					}
					
					// If no valid mapping exists and we have groups, set first one as default
					if (!isValidMapping && groupsArray.length() > 0) {
						JSONObject defaultGroup = groupsArray.getJSONObject(0);
						JSONObject groupMapping = new JSONObject();
						groupMapping.put("name", defaultGroup.getString("name"));
						groupMapping.put("id", defaultGroup.getString("id"));
						
						// Update for response
						currentGroupMappingObj = groupMapping;
						// Prepare variable update
						variableUpdates.put("groupMapping", groupMapping.toString());
						// enableChangeEvents is written only together with a new default mapping;
						// when the stored mapping is still valid this branch changes no variables.
						if (enableChangeRequested) {
							variableUpdates.put("enableChangeEvents", true);
						}
					}
				}
				
				// Process Release events group mapping
				if (enableReleaseRequested || releaseEventsEnabled) {
					// For Release events: check if current mapping exists in new groups
					boolean isValidMappingRelease = false;
					if (currentGroupMappingRelease != null && !currentGroupMappingRelease.isEmpty()) {
						int groupsArraySize = groupsArray.length();
						for (int i = 0; i < groupsArraySize; i++) {
							JSONObject group = groupsArray.getJSONObject(i);
							if (group.getString("name").equals(currentGroupMappingRelease)) {
								isValidMappingRelease = true;
								break;
							}
						}
					}
					
					// If no valid mapping exists and we have groups, set first one as default
					if (!isValidMappingRelease && groupsArray.length() > 0) {
						// Same rule as for changes, applied on its own, so change and release
						// mappings may point to different groups or both default to the first
						// group.
						JSONObject defaultGroup = groupsArray.getJSONObject(0);
						JSONObject groupMappingRelease = new JSONObject();
						groupMappingRelease.put("name", defaultGroup.getString("name"));
						groupMappingRelease.put("id", defaultGroup.getString("id"));
						
						// Update for response
						currentGroupMappingReleaseObj = groupMappingRelease;
						// Prepare variable update
						variableUpdates.put("groupMappingRelease", groupMappingRelease.toString());
						if (enableReleaseRequested) {
							variableUpdates.put("enableReleaseEvents", true);
						}
					}
				}
				
				// Update all variables in a single operation if there are any changes
				if (variableUpdates.length() > 0) {
					// All mapping and flag changes are written in one updateVariables call, and
					// only when something changed.
					integUtil.updateVariables(variableUpdates, serviceID, null);
				}
				
				// Add to result
				if (currentGroupMappingObj != null) {
					// The returned mapping is the new default if one was chosen, otherwise the
					// stored object as it was, even when its name matched no group.
					result.put("groupMapping", currentGroupMappingObj);
				}
				if (currentGroupMappingReleaseObj != null) {
					result.put("groupMappingRelease", currentGroupMappingReleaseObj);
				}
			}
		} catch (Exception e) {
			logger.log(java.util.logging.Level.WARNING, "Error syncing calendar groups: " + e.getMessage());
			e.printStackTrace();
			// Logged and rethrown, so the failure reaches msCalendar's caller.
			throw e;
		}
		return result;
	}
	
	/**
	 * Lists the active leave types and makes sure the stored leaveMapping names one of them,
	 * replacing it with a default otherwise. The result holds leaveTypes as id/name pairs and
	 * leaveMapping when one is set; exceptions are logged and rethrown.
	 */
	private JSONObject syncLeaves() throws Exception {
		try {
			Long serviceID = IntegrationUtil.getInstance().getIntegrationServiceID("msCalendar");
			JSONObject variableConfig = getIntegrationConfigfromVariables(serviceID);
			
			JSONObject result = new JSONObject();
			
			// Get all active leave types
			JSONArray leaveTypesArray = new JSONArray();
			// A Hashtable's iteration order is unspecified, so the list order, and the first type
			// picked as default below, is whatever its iterator yields.
			Hashtable<Long, String> leaveTypes = getActiveLeaveTypes();
			for (Map.Entry<Long, String> entry : leaveTypes.entrySet()) {
				JSONObject leaveType = new JSONObject();
				leaveType.put("id", entry.getKey().toString());
				leaveType.put("name", entry.getValue());
				leaveTypesArray.put(leaveType);
			}
			result.put("leaveTypes", leaveTypesArray);
			
			// Check if current leave mapping still exists
			String currentLeaveMapping = variableConfig.optString("leaveMapping", null);
			boolean isValidMapping = false;
			
			// An exact, case-sensitive name match; updateLeave later resolves the same name to an
			// ID more loosely, ignoring case and spaces.
			if (StringUtils.isNotBlank(currentLeaveMapping)) {
				for (Map.Entry<Long, String> entry : leaveTypes.entrySet()) {
					if (entry.getValue().equals(currentLeaveMapping)) {
						isValidMapping = true;
						break;
					}
				}
			}
			
			// If current mapping is invalid or no mapping exists, set first active leave type as default
			if (!isValidMapping && !leaveTypes.isEmpty()) {
				String oldLeaveMapping = currentLeaveMapping;
				// Get the first active leave type
				String newLeaveMapping = leaveTypes.values().iterator().next();
				// Persisted at once through updateLeaveMappingVariable, which skips the write for
				// a blank name.
				updateLeaveMappingVariable(serviceID, newLeaveMapping);
				currentLeaveMapping = newLeaveMapping; // Update currentLeaveMapping with the new value
				logger.log(Level.INFO, "Updated leave mapping from '" + oldLeaveMapping + "' to '" + newLeaveMapping + "'");
			}
			
			if (StringUtils.isNotBlank(currentLeaveMapping)) {
				result.put("leaveMapping", currentLeaveMapping);
			}
			
			return result;
		} catch (Exception e) {
			logger.log(java.util.logging.Level.WARNING, "Error syncing leave types: " + e.getMessage());
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Mirrors a change onto the mapped group calendar: ADD posts a new event and records its ID,
	 * UPDATE patches the recorded event, DELETE removes the event and its record. Nothing is sent
	 * unless the integration is enabled, enableChangeEvents is true and groupMapping carries an
	 * id. Every exception is logged and swallowed, so this method never throws to the change
	 * operation that called it.
	 */
	public void addChangeEvent(JSONObject changeObj, String eventType){
		try{
			IntegrationUtil integUtil = IntegrationUtil.getInstance();
			JSONObject serviceObject = integUtil.getIntegrationService("msCalendar");
			if(serviceObject != null &&  serviceObject.getBoolean("isEnabled")){
				Long serviceID = integUtil.getIntegrationServiceID("msCalendar");
				JSONObject serviceConfig = getIntegrationConfigfromVariables(serviceID);
				
				if(serviceConfig == null) {
					return;
				}
				
				// Check if we have valid group mapping
				boolean useGroupCalendar = serviceConfig.optBoolean("enableChangeEvents", false) && 
					serviceConfig.has("groupMapping");
				String groupId = null;
				
				// Both the feature flag and a stored mapping are required; syncGroups is what
				// writes them.
				if (!useGroupCalendar) {
					// No valid configuration, skip calendar integration
					return;
				}
				
			// Extract group ID from JSON (stored in DB as JSON with name and id)
			groupId = serviceConfig.optJSONObject("groupMapping").optString("id");
			if (StringUtils.isEmpty(groupId)) {
				logger.log(java.util.logging.Level.WARNING, 
					"Group mapping found but no matching group ID");
				return;
			}
				
				// Validate change object for add/update operations
				if("ADD".equals(eventType) || "UPDATE".equals(eventType)) {
					// DELETE needs only the change id, so owner and schedule are checked for ADD
					// and UPDATE only; a missing owner, schedule object or value skips the sync
					// with a warning.
					if(changeObj == null || changeObj.optJSONObject("change_owner") == null) {
						logger.log(java.util.logging.Level.WARNING, "Change owner details not found");
						return;
					}
					
					if(!changeObj.has("scheduled_start_time") || !changeObj.has("scheduled_end_time") ||
						changeObj.getJSONObject("scheduled_start_time") == null || changeObj.getJSONObject("scheduled_end_time") == null) {
						logger.log(java.util.logging.Level.WARNING, "Scheduled start or end time not found");
						return;
					}
					
					if(!changeObj.getJSONObject("scheduled_start_time").has("value") || 
						!changeObj.getJSONObject("scheduled_end_time").has("value")) {
						logger.log(java.util.logging.Level.WARNING, "Scheduled start or end time not found");
						return;
					}
				}
				
				Long actionID = integUtil.getActionID("crudEvents", serviceID);
				JSONObject actionDetails = integUtil.getFullActionDetails(actionID);
				JSONObject req_config = actionDetails.getJSONObject("request_configs");
				String eventId = null;
				Long fieldsDataId = null;
				
				// Retrieve existing event ID from database
				JSONObject data = integUtil.getReverseFieldData();
				// Reverse field data is indexed by the local ID held in each record's value. ADD
				// below saves the event ID as module ID with the change ID in the value, so
				// msCalendar, Change, change ID leads to that event ID and its fieldsDataID; only
				// the first entry is used.
				if(data != null && data.has("msCalendar")) {
					JSONObject calendarData = data.getJSONObject("msCalendar");
					if(calendarData.has("Change")) {
						JSONObject changeData = calendarData.getJSONObject("Change");
						if(changeData.has(changeObj.getString("id"))) {
							JSONArray eventArray = changeData.getJSONArray(changeObj.getString("id"));
							if(eventArray.length() > 0) {
								eventId = eventArray.getJSONObject(0).getString("moduleId");
								fieldsDataId = eventArray.getJSONObject(0).getLong("fieldsDataID");
							}
						}
					}
				}
				
				// Safeguard: Prevent UPDATE without base event (ID) to avoid duplicate creations in Outlook Calendar
				if("UPDATE".equals(eventType) && eventId == null) {
					logger.log(java.util.logging.Level.INFO, "Skipping calendar update for change {0} as base event is not yet available", changeObj.optString("id"));
					return;
				}
				
				JSONObject req_payload = new JSONObject();
				JSONObject payload = new JSONObject();
				
				// Build URL for group calendar
				String url = StringUtils.replace(req_config.getJSONObject("request_params").getString("url"), "users/${user}/calendar", "groups/" + groupId + "/calendar");
				
				// The url built just above comes from StringUtils.replace, which rewrites each
				// users/${user}/calendar into groups/<groupId>/calendar so the configured per-user
				// endpoint addresses the group calendar; a template without that segment passes
				// through unchanged.
				switch(eventType) {
					case "ADD":
					case "UPDATE":
						if(changeObj != null && changeObj.optJSONObject("change_owner") != null) {
							JSONObject changeOwner = changeObj.getJSONObject("change_owner");
							Long userId = changeOwner.getLong("id");
							
							req_payload.put("subject", changeObj.optString("title", "Change Request"));
							req_payload.put("isAllDay", false);
							req_payload.put("showAs", "busy");
							
							// Keep event times in the receiving user's timezone
							String timeZoneId = getUserTimeZoneOrDefault(userId);
							// The owner's zone, or the server zone when unknown, is used both to
							// format the wall-clock times and as the timeZone sent with them, so
							// the two always agree.
							SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
							dateFormat.setTimeZone(TimeZone.getTimeZone(timeZoneId));
							
							JSONObject startObj = new JSONObject();
							// The value is epoch milliseconds and the format drops the offset; an
							// end value 3600000 larger than the start gives an end exactly one
							// hour later in the same zone.
							startObj.put("dateTime", dateFormat.format(new Date(changeObj.getJSONObject("scheduled_start_time").getLong("value"))));
							startObj.put("timeZone", timeZoneId);
							req_payload.put("start", startObj);
							
							JSONObject endObj = new JSONObject();
							endObj.put("dateTime", dateFormat.format(new Date(changeObj.getJSONObject("scheduled_end_time").getLong("value"))));
							endObj.put("timeZone", timeZoneId);
							req_payload.put("end", endObj);
							
							req_payload.put("allowNewTimeProposals", false);
							req_payload.put("isOrganizer", true);
							req_payload.put("responseRequested", false);
							
							// Handle categories - place inside event object, not body
							JSONArray categories = new JSONArray();
							// The approval name is lowercased first; names containing approved map
							// to Green, then rejected or denied to Red, and anything else,
							// including an absent name, to Yellow. Without approval_status the
							// categories array is sent empty.
							if(changeObj.has("approval_status") && changeObj.getJSONObject("approval_status") != null) {
								String status = changeObj.getJSONObject("approval_status").optString("name", "").toLowerCase();
								if(status.contains("Pending Approval")) {
									categories.put("Yellow category");
								} else if(status.contains("approved")) {
									categories.put("Green category");
								} else if(status.contains("rejected") || status.contains("denied")) {
									categories.put("Red category");
								} else {
									categories.put("Yellow category");
								}
							}
							req_payload.put("categories", categories);
							
							// Build comprehensive description
							StringBuilder description = new StringBuilder();
							
							// Stage
							if(changeObj.has("stage") && changeObj.optJSONObject("stage") != null) {
								// Each optional field adds one "Label: name" line with an i18n
								// label and N/A for a missing name; a field that is absent or not
								// an object adds no line.
								description.append(SDPAPIUtil.getI18NString("sdp.admin.change.changestage") + ": ")
								           .append(changeObj.getJSONObject("stage").optString("name", "N/A"))
								           .append("\n");
							}
							
							// Change Owner
							if(changeObj.has("change_owner") && changeObj.optJSONObject("change_owner") != null) {
								description.append(SDPAPIUtil.getI18NString("sdp.change.rfc.changeowner") + ": ")
								           .append(changeObj.getJSONObject("change_owner").optString("name", "N/A"))
								           .append("\n");
							}
							
							// Change Requester
							if(changeObj.has("change_requester") && changeObj.optJSONObject("change_requester") != null) {
								description.append(SDPAPIUtil.getI18NString("sdp.change.rfc.changerequester") + ": ")
								           .append(changeObj.getJSONObject("change_requester").optString("name", "N/A"))
								           .append("\n");
							}
							
							// Status
							if(changeObj.has("status") && changeObj.optJSONObject("status") != null) {
								description.append(SDPAPIUtil.getI18NString("sdp.admin.change.trigger.criteria.status") + ": ")
								           .append(changeObj.getJSONObject("status").optString("name", "N/A"))
								           .append("\n");
							}
							
							// Group
							if(changeObj.has("group") && changeObj.optJSONObject("group") != null) {
								description.append(SDPAPIUtil.getI18NString("common.group1") + ": ")
								           .append(changeObj.getJSONObject("group").optString("name", "N/A"))
								           .append("\n");
							}
							
							// Services Affected
							JSONArray servicesArray = changeObj.optJSONArray("services");
							// Services are joined with ", " on one line, e.g. names Mail and VPN
							// give "…: Mail, VPN"; an absent or empty array still adds the line
							// with N/A.
							int servicesCount = (servicesArray != null) ? servicesArray.length() : 0;
							if(servicesCount > 0) {
								description.append(SDPAPIUtil.getI18NString("sdp.itil.common.serviceaffected") + ": ");
								for(int i = 0; i < servicesCount; i++) {
									JSONObject service = servicesArray.getJSONObject(i);
									description.append(service.optString("name", "N/A"));
									if(i < servicesCount - 1) {
										description.append(", ");
									}
								}
								description.append("\n");
							} else {
								description.append(SDPAPIUtil.getI18NString("sdp.itil.common.serviceaffected") + ": N/A\n");
							}
							
							// Category
							if(changeObj.has("category") && changeObj.optJSONObject("category") != null) {
								description.append(SDPAPIUtil.getI18NString("sdp.inventory.listview.action.changecat") + ": ")
								           .append(changeObj.optJSONObject("category").optString("name", "N/A"))
								           .append("\n");
							}
							
							// Change Approval Status
							if(changeObj.has("approval_status") && changeObj.optJSONObject("approval_status") != null) {
								description.append(SDPAPIUtil.getI18NString("sdp.approve.apprstatus") + ": ")
								           .append(changeObj.optJSONObject("approval_status").optString("name", "N/A"))
								           .append("\n");
							}
							
							// Implementer
							JSONArray rolesArray = changeObj.optJSONArray("roles");
							// Uses the first role whose name is exactly Implementer and that has a
							// user; the line is always written, with N/A when none is found.
							int rolesCount = (rolesArray != null) ? rolesArray.length() : 0;
							String implementerName = "N/A";
							if(rolesCount > 0) {
								for(int i = 0; i < rolesCount; i++) {
									JSONObject roleObject = rolesArray.getJSONObject(i).optJSONObject("role");
									if(roleObject != null && "Implementer".equals(roleObject.optString("name"))) {
										JSONObject userObject = rolesArray.getJSONObject(i).optJSONObject("user");
										if(userObject != null) {
											implementerName = userObject.optString("name", "N/A");
											break; // Found the implementer, no need to check further
										}
									}
								}
							}
							description.append(SDPAPIUtil.getI18NString("mscalendar.implementer") + ": ")
							           .append(implementerName).append("\n");
							
							JSONObject body = new JSONObject();
							body.put("contentType", "text");
							body.put("content", description.toString());
							req_payload.put("body", body);
							
							payload.put("content", req_payload);

							// The earlier guard guarantees an event ID for UPDATE, so only ADD
							// reaches the POST branch; the PATCH targets the collection URL plus
							// "/<eventId>".
							if(eventType.equals("UPDATE") && eventId != null) {
								// PATCH uses root-level body object with "content" property containing the update data
								url = url + "/" + eventId;
								payload.put("request_params", new JSONObject("{'http_method':'PATCH','url':'" + url + "'}"));
							} else {
								payload.put("request_params", new JSONObject("{'http_method':'POST','url':'" + url + "'}"));
							}
							
							String response = integUtil.executeIntegrationServiceAction("crudEvents", serviceID, payload);
							JSONObject responseObject = new JSONObject(response);
							
							// Any error, not only an expired token, triggers one token refresh and
							// one resend of the same payload.
							if(responseObject.has("error")){
								getAccessToken(null);
								response = integUtil.executeIntegrationServiceAction("crudEvents", serviceID, payload);
								responseObject = new JSONObject(response);
							}
							
							// Only a successful ADD records the mapping, with the new event ID as
							// module ID and the change ID and owner ID as value; UPDATE reuses the
							// existing record.
							if(responseObject.has("id") && eventType.equals("ADD")) {
								JSONObject serviceValue = new JSONObject();
								serviceValue.put("id", changeObj.getString("id"));
								serviceValue.put("userId", userId);
								integUtil.saveFieldsData(serviceID, "Change", responseObject.getString("id"), serviceValue.toString());
							}
						}
						break;
						
					// Runs only when an event is mapped. An empty body, as Graph returns for a
					// successful delete, skips the error check, and only
					// InvalidAuthenticationToken leads to a retry.
					case "DELETE":
						if(eventId != null){
							url = url + "/" + eventId;
							JSONObject payload_delete = new JSONObject();
							payload_delete.put("request_params", new JSONObject("{'http_method':'DELETE','url':'" + url + "'}"));
							String response = integUtil.executeIntegrationServiceAction("crudEvents", serviceID, payload_delete);
							
							if(response != null && !response.isEmpty()){
								JSONObject responseObject = new JSONObject(response);
								if(responseObject.has("error") && responseObject.getJSONObject("error").getString("code").equals("InvalidAuthenticationToken")){
									getAccessToken(null);
									response = integUtil.executeIntegrationServiceAction("crudEvents", serviceID, payload_delete);
								}
							}
							
							if(fieldsDataId != null) {
								// The record is removed whatever the remote delete returned, so a
								// later UPDATE for this change is stopped by the guard above.
								integUtil.deleteFieldsData(fieldsDataId);
							}
						}
						break;
				}
			}
		} catch(Exception e){
			logger.log(java.util.logging.Level.WARNING, "Error in addChangeEvent: " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Same flow as addChangeEvent for releases, using enableReleaseEvents, groupMappingRelease and
	 * the release engineer's time zone, without categories. The engineer check happens only inside
	 * the switch, and no guard stops an UPDATE without a stored event, so such an UPDATE takes the
	 * POST branch and, not being an ADD, saves no record. Exceptions are logged and swallowed.
	 */
	public void addReleaseEvent(JSONObject releaseObj, String eventType){
		try{
			IntegrationUtil integUtil = IntegrationUtil.getInstance();
			JSONObject serviceObject = integUtil.getIntegrationService("msCalendar");
			if(serviceObject != null &&  serviceObject.getBoolean("isEnabled")){
				Long serviceID = integUtil.getIntegrationServiceID("msCalendar");
				JSONObject serviceConfig = getIntegrationConfigfromVariables(serviceID);
				
				if(serviceConfig == null) {
					return;
				}
				
				// Check if we have valid group mapping for Release events
				boolean useGroupCalendar = serviceConfig.optBoolean("enableReleaseEvents", false) && 
					serviceConfig.has("groupMappingRelease");
				String groupId = null;
				
				if (!useGroupCalendar) {
					// No valid configuration, skip calendar integration
					return;
				}
				
			// Extract group ID from JSON (stored in DB as JSON with name and id)
			groupId = serviceConfig.optJSONObject("groupMappingRelease").optString("id");
			if (StringUtils.isEmpty(groupId)) {
				logger.log(java.util.logging.Level.WARNING, 
					"Group mapping found but no matching group ID");
				return;
			}
				
				// Validate release object for add/update operations
				if("ADD".equals(eventType) || "UPDATE".equals(eventType)) {
					// Only the schedule is checked up front for ADD and UPDATE; a missing
					// release_engineer is reported inside the switch instead.
					if(!releaseObj.has("scheduled_start_time") || !releaseObj.has("scheduled_end_time") ||
						releaseObj.getJSONObject("scheduled_start_time") == null || releaseObj.getJSONObject("scheduled_end_time") == null) {
						logger.log(java.util.logging.Level.WARNING, "Scheduled start or end time not found");
						return;
					}
					
					if(!releaseObj.getJSONObject("scheduled_start_time").has("value") || 
						!releaseObj.getJSONObject("scheduled_end_time").has("value")) {
						logger.log(java.util.logging.Level.WARNING, "Scheduled start or end time not found");
						return;
					}
				}
				
				Long actionID = integUtil.getActionID("crudEvents", serviceID);
				JSONObject actionDetails = integUtil.getFullActionDetails(actionID);
				JSONObject req_config = actionDetails.getJSONObject("request_configs");
				String eventId = null;
				Long fieldsDataId = null;
				
				// Retrieve existing event ID from database
				JSONObject data = integUtil.getReverseFieldData();
				if(data != null && data.has("msCalendar")) {
					JSONObject calendarData = data.getJSONObject("msCalendar");
					if(calendarData.has("Release")) {
						JSONObject releaseData = calendarData.getJSONObject("Release");
						// Reverse lookup keyed by release ID, filled by the ADD branch below in
						// the same way as for changes.
						if(releaseData.has(releaseObj.getString("id"))) {
							JSONArray eventArray = releaseData.getJSONArray(releaseObj.getString("id"));
							if(eventArray.length() > 0) {
								eventId = eventArray.getJSONObject(0).getString("moduleId");
								fieldsDataId = eventArray.getJSONObject(0).getLong("fieldsDataID");
							}
						}
					}
				}
				
				JSONObject req_payload = new JSONObject();
				JSONObject payload = new JSONObject();
				
				// Build URL for group calendar
				String url = StringUtils.replace(req_config.getJSONObject("request_params").getString("url"), "users/${user}/calendar", "groups/" + groupId + "/calendar");
				
				switch(eventType) {
					case "ADD":
					case "UPDATE":
						if(releaseObj != null && releaseObj.optJSONObject("release_engineer") != null) {
							JSONObject releaseEngineer = releaseObj.optJSONObject("release_engineer");
							Long userId = releaseEngineer.getLong("id");
						
							req_payload.put("subject", releaseObj.optString("title", "Release Event"));
							req_payload.put("isAllDay", false);
							req_payload.put("showAs", "busy");
							
							String timeZoneId = getUserTimeZoneOrDefault(userId);
							SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
							dateFormat.setTimeZone(TimeZone.getTimeZone(timeZoneId));
							
							JSONObject startObj = new JSONObject();
							startObj.put("dateTime", dateFormat.format(new Date(releaseObj.getJSONObject("scheduled_start_time").getLong("value"))));
							startObj.put("timeZone", timeZoneId);
							req_payload.put("start", startObj);
							
							JSONObject endObj = new JSONObject();
							endObj.put("dateTime", dateFormat.format(new Date(releaseObj.getJSONObject("scheduled_end_time").getLong("value"))));
							endObj.put("timeZone", timeZoneId);
							req_payload.put("end", endObj);
							
							req_payload.put("allowNewTimeProposals", false);
							req_payload.put("isOrganizer", true);
							req_payload.put("responseRequested", false);
							
							// Build comprehensive description
							StringBuilder description = new StringBuilder();
							
							// Stage
							if(releaseObj.has("stage") && releaseObj.optJSONObject("stage") != null) {
								description.append(SDPAPIUtil.getI18NString("module.release.stages.name.si") + ": ")
								           .append(releaseObj.getJSONObject("stage").optString("name", "N/A"))
								           .append("\n");
							}
							
							// Release Engineer
							if(releaseObj.has("release_engineer") && releaseObj.optJSONObject("release_engineer") != null) {
								description.append(SDPAPIUtil.getI18NString("api.release.user.engineer") + ": ")
								           .append(releaseObj.getJSONObject("release_engineer").optString("name", "N/A"))
								           .append("\n");
							}
							
							// Status
							if(releaseObj.has("status") && releaseObj.optJSONObject("status") != null) {
								description.append(SDPAPIUtil.getI18NString("module.release.statuses.name.si") + ": ")
								           .append(releaseObj.getJSONObject("status").optString("name", "N/A"))
								           .append("\n");
							}
							
							// Services Affected
							JSONArray servicesArray = releaseObj.optJSONArray("services");
							int servicesCount = (servicesArray != null) ? servicesArray.length() : 0;
							if(servicesCount > 0) {
								description.append(SDPAPIUtil.getI18NString("sdp.itil.common.serviceaffected") + ": ");
								for(int i = 0; i < servicesCount; i++) {
									JSONObject service = servicesArray.getJSONObject(i);
									description.append(service.optString("name", "N/A"));
									if(i < servicesCount - 1) {
										description.append(", ");
									}
								}
								description.append("\n");
							} else {
								description.append(SDPAPIUtil.getI18NString("sdp.itil.common.serviceaffected") + ": N/A\n");
							}
							
							// Release Classification
							if(releaseObj.has("category") && releaseObj.optJSONObject("category") != null) {
								// Release descriptions carry no requester, group, approval or
								// implementer lines, unlike change events.
								description.append(SDPAPIUtil.getI18NString("sdp.tasks.releasecategory") + ": ")
								           .append(releaseObj.optJSONObject("category").optString("name", "N/A"))
								           .append("\n");
							}
							
							JSONObject body = new JSONObject();
							body.put("contentType", "text");
							body.put("content", description.toString());
							req_payload.put("body", body);
							
							payload.put("content", req_payload);
		
							if(eventType.equals("UPDATE") && eventId != null) {
								// PATCH uses root-level body object with "content" property containing the update data
								url = url + "/" + eventId;
								payload.put("request_params", new JSONObject("{'http_method':'PATCH','url':'" + url + "'}"));
							} else {
								payload.put("request_params", new JSONObject("{'http_method':'POST','url':'" + url + "'}"));
							}
							
							String response = integUtil.executeIntegrationServiceAction("crudEvents", serviceID, payload);
							JSONObject responseObject = new JSONObject(response);
							
							if(responseObject.has("error")){
								getAccessToken(null);
								response = integUtil.executeIntegrationServiceAction("crudEvents", serviceID, payload);
								responseObject = new JSONObject(response);
							}
							
							if(responseObject.has("id") && eventType.equals("ADD")) {
								JSONObject serviceValue = new JSONObject();
								serviceValue.put("id", releaseObj.getString("id"));
								serviceValue.put("userId", userId);
								integUtil.saveFieldsData(serviceID, "Release", responseObject.getString("id"), serviceValue.toString());
							}
						} else {
							// The engineer supplies both the time zone and the owner stored with
							// the record, so without one no request is sent.
							logger.log(java.util.logging.Level.WARNING, "Release engineer details not found");
						}
						break;
						
					case "DELETE":
						if(eventId != null){
							url = url + "/" + eventId;
							JSONObject payload_delete = new JSONObject();
							payload_delete.put("request_params", new JSONObject("{'http_method':'DELETE','url':'" + url + "'}"));
							String response = integUtil.executeIntegrationServiceAction("crudEvents", serviceID, payload_delete);
							
							if(response != null && !response.isEmpty()){
								JSONObject responseObject = new JSONObject(response);
								if(responseObject.has("error") && responseObject.getJSONObject("error").getString("code").equals("InvalidAuthenticationToken")){
									getAccessToken(null);
									response = integUtil.executeIntegrationServiceAction("crudEvents", serviceID, payload_delete);
								}
							}
							
							// As for changes, the record is dropped regardless of the remote
							// result.
							if(fieldsDataId != null) {
								integUtil.deleteFieldsData(fieldsDataId);
							}
						}
						break;
				}
			}
		} catch(Exception e){
			logger.log(java.util.logging.Level.WARNING, "Error in addReleaseEvent: " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates, updates or deletes a technician leave (one TechUnavailability row plus one
	 * DateUnAvailability row per day) and sends leave notifications as the system user. Returns
	 * the leave ID for create and update; null for delete, for an event type other than oof, or
	 * when delete notifications fail; and 0 when any other exception occurs. leaveObject needs
	 * title, startDate and endDate in epoch milliseconds, plus userId for create; a null event
	 * type passes the oof check, which is how deletes are requested.
	 */
	private Long updateLeave(JSONObject leaveObject ,Long leaveId ,String action ,String msEventType)
	{
		// Saved so each notification block below can switch to the system user and restore the
		// caller's context in its finally.
		Long oldUserID=MDHThreadLocal.getUserId();
		Boolean skipUserValidation=MDHThreadLocal.skipUserValidation();
		try
		{
			Row leaveRow=null;
			HashMap map=new HashMap();
			DataObject leaveDO;
			boolean UpdateNotification=false;
			
			// Only out-of-office events are handled as leaves
			if(msEventType!=null && !msEventType.equalsIgnoreCase("oof"))
			{
				return null;
			}
			
			if("delete".equals(action))
			{
				try
				{
					// Notifications are sent as the system user, skipping user validation
					MDHThreadLocal.setUserSkipValidation(true);
					MDHThreadLocal.setUserId(ServiceDeskUtil.getInstance().getSystemUser());
					if(LeaveUtil.getInstance().isLeaveNotificationEnabled("LeaveQueueNotification", "QueueCancelLeave"))
					{
						QueueUtil.getInstance().notifyQueueLeave(leaveId, "Cancel");
					}
					if(LeaveUtil.getInstance().isLeaveNotificationEnabled("LeaveListNotification", "CancelLeave"))
					{
						QueueUtil.getInstance().notifyListLeave(leaveId, "Cancel");
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
					// Returning here still runs the finally block, so the leave rows are deleted
					// even when a notification fails.
					return null;
				}
				finally
				{
					MDHThreadLocal.setUserId(oldUserID);
					MDHThreadLocal.setUserSkipValidation(skipUserValidation);
					Criteria crit = new Criteria(Column.getColumn("DateUnAvailability", "LEAVEID"), leaveId, QueryConstants.EQUAL);
					// crit is reassigned before use, so the delete call receives only the
					// TechUnavailability LEAVEID criteria.
					crit = new Criteria(Column.getColumn("TechUnavailability", "LEAVEID"), leaveId, QueryConstants.EQUAL);
					ResourcesUtil.getInstance().delete(crit);
				}
				return null;
			}
			else if("update".equals(action))
			{
				//Get Old leave details
				map=LeaveUtil.getInstance().getLeaveDetails(leaveId); 
				// The old details in map are kept for the notification check below; the stored
				// TechUnavailability row is loaded and only its dates are overwritten.
				SelectQueryImpl sql =new SelectQueryImpl(Table.getTable("TechUnavailability"));
				sql.addSelectColumn(Column.getColumn("TechUnavailability","*"));
				sql.setCriteria(new Criteria(Column.getColumn("TechUnavailability","LEAVEID"), leaveId, QueryConstants.EQUAL));
				leaveDO=DataAccessUtil.getInstance().get(sql);
				leaveRow = leaveDO.getRow("TechUnavailability");
				leaveRow.set("FROMDATE",leaveObject.getLong("startDate"));
				leaveRow.set("TODATE",leaveObject.getLong("endDate"));
				Criteria crit = new Criteria(Column.getColumn("DateUnAvailability", "LEAVEID"), leaveId, QueryConstants.EQUAL);
				// The leave's day rows are deleted here and rebuilt by the loop below from the new
				// range.
				ResourcesUtil.getInstance().delete(crit);
			}
			else
			{
				leaveDO=ResourcesUtil.getInstance().constructDataObject();
				leaveRow = new Row("TechUnavailability");
				// The technician is also set as their own backup and as the creator.
				leaveRow.set("TECHNICIANID", leaveObject.getLong("userId"));
				leaveRow.set("BACKUPTECHNICIANID",leaveObject.getLong("userId"));
				
				// Use configured leave type from variables
				Long serviceID = IntegrationUtil.getInstance().getIntegrationServiceID("msCalendar");
				JSONObject variableConfig = getIntegrationConfigfromVariables(serviceID);
				String configuredLeaveType = variableConfig.optString("leaveMapping", null);
				
				// Look up the leave type ID
				Hashtable<Long, String> allLeaveTypes = LeaveUtil.getInstance().getAllLeaveTypes();
				Long leaveTypeId = null;
				
				if (StringUtils.isNotBlank(configuredLeaveType)) {
					// Find the leave type ID by name
					for (Long id : allLeaveTypes.keySet()) {
						// Names are compared lowercased and without spaces: a configured "Sick
						// Leave" matches a type named "sickleave" or "SICK LEAVE".
						String leaveTypeName = allLeaveTypes.get(id);
						// Compare case-insensitively and without spaces
						if (StringUtils.replace(leaveTypeName.toLowerCase(), " ", "").equals(
							StringUtils.replace(configuredLeaveType.toLowerCase(), " ", ""))) {
							leaveTypeId = id;
							break;
						}
					}
				}
				
				// If matching leave type found, use it; otherwise use the first available
				if (leaveTypeId != null) {
					leaveRow.set("LEAVETYPEID", leaveTypeId);
				} else {
					logger.log(Level.WARNING, "Configured leave type '" + configuredLeaveType + "' not found in leave types. Using default.");
					// Fallback: use the first leave type
					if (!allLeaveTypes.isEmpty()) {
						// Falls back to the first key the Hashtable iterator yields; with no leave
						// types at all, LEAVETYPEID is left unset.
						leaveTypeId = allLeaveTypes.keySet().iterator().next();
						leaveRow.set("LEAVETYPEID", leaveTypeId);
					}
				}
				
				leaveRow.set("CREATEDBY", leaveObject.getLong("userId"));					
				leaveRow.set("CREATEDDATE",System.currentTimeMillis());		
				leaveRow.set("FROMDATE",leaveObject.getLong("startDate"));
				leaveRow.set("TODATE",leaveObject.getLong("endDate"));
			}
			
			// Applies to create and update; the event subject becomes the leave comment.
			leaveRow.set("COMMENTS",leaveObject.getString("title"));
			
			if("update".equals(action))
			{
				leaveDO.updateRow(leaveRow);
			}
			else
			{
				leaveDO.addRow(leaveRow);
			}
			
			long fromDate = leaveObject.getLong("startDate");
			long toDate=leaveObject.getLong("endDate");
			Calendar cal = Calendar.getInstance();
			// Adds one row per calendar day from startDate while it is before endDate, stepping in
			// the JVM default zone: midnight of day 1 to midnight of day 3 gives rows for days 1
			// and 2. When the start is not before the end, no rows are added.
			while(fromDate< toDate) {
				Row unRow = new Row("DateUnAvailability");
				unRow.set("LEAVEID", leaveRow.get("LEAVEID"));
				unRow.set("LEAVEDATE", fromDate);
				leaveDO.addRow(unRow);
				cal.setTimeInMillis(fromDate);
				cal.add(Calendar.DATE, 1);
				fromDate=cal.getTimeInMillis();
			}
			
			if("update".equals(action))
			{
				// The event end is exclusive, so one day is taken off before comparing with the
				// stored TO: an event ending at midnight of day 4 compares as day 3, and with the
				// stored start and end unchanged no notification is sent.
				cal.setTimeInMillis(leaveObject.getLong("endDate"));
				cal.add(Calendar.DATE, -1);
				toDate=cal.getTimeInMillis();						
				// The stored FROM and TO are day strings, parsed with the pattern dd MMM yyyy for
				// this comparison.
				long fromOld = DateTime.dateInLong((String)map.get("FROM"), "dd MMM yyyy");
				long toOld =  DateTime.dateInLong((String)map.get("TO"), "dd MMM yyyy");
				UpdateNotification = (fromOld != leaveObject.getLong("startDate") || toOld != toDate) ? true : false;
				ResourcesUtil.getInstance().update(leaveDO);
			}
			else
			{
				ResourcesUtil.getInstance().add(leaveDO);
				// The new ID is read back from the data object after the add so the caller can
				// record it; a create always notifies.
				leaveId =(Long) leaveDO.getFirstValue("TechUnavailability", "LEAVEID");
				UpdateNotification = true;
			}
			
			if(UpdateNotification)
			{
				// Notification failures are only printed; the leave stays saved and its ID is
				// still returned.
				try
				{
					MDHThreadLocal.setUserSkipValidation(true);
					MDHThreadLocal.setUserId(ServiceDeskUtil.getInstance().getSystemUser());
					if(LeaveUtil.getInstance().isLeaveNotificationEnabled("LeaveQueueNotification", "QueueApplyLeave"))
					{
						QueueUtil.getInstance().notifyQueueLeave(leaveId, "Apply");
					}
					if(LeaveUtil.getInstance().isLeaveNotificationEnabled("LeaveListNotification", "ApplyLeave"))
					{
						QueueUtil.getInstance().notifyListLeave(leaveId, "Apply");
					}
                }
                catch(Exception e)
                {
					e.printStackTrace();
				}
				finally
				{
					MDHThreadLocal.setUserId(oldUserID);
					MDHThreadLocal.setUserSkipValidation(skipUserValidation);
				}
			}
			return leaveId;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// 0 marks failure for create callers, which check leaveId != 0 before recording a mapping.
		return new Long("0");
	}

	/**
	 * Handles one queued notification: finds the technician owning the subscription and fetches
	 * the changed event. A timed event keeps a reminder in step, an out-of-office event keeps a
	 * leave in step, and a deleted event removes the mapped reminder and leave. Notifications for
	 * unknown subscriptions, a disabled integration or portal requesters are ignored.
	 */
	public void readEvents(JSONObject resource) throws Exception{
		IntegrationUtil integUtil = IntegrationUtil.getInstance();
		
		JSONObject serviceObject = integUtil.getIntegrationService("msCalendar");
		
		if(serviceObject != null &&  serviceObject.getBoolean("isEnabled")){
		
			JSONObject data = integUtil.getReverseFieldData();
			String subscriptionId = resource.getString("subscriptionId");
			// userSubscription saves each subscription with the user ID as module ID and the
			// subscription ID in the value, so the reverse map msCalendar, user, subscriptionId
			// gives back the owning user.
			if((data.optJSONObject("msCalendar") != null && data.optJSONObject("msCalendar").optJSONObject("user") != null) && data.optJSONObject("msCalendar").optJSONObject("user").has(subscriptionId)){
				
				String userId = data.optJSONObject("msCalendar").optJSONObject("user").getJSONArray(subscriptionId).getJSONObject(0).getString("moduleId");
				
				Long oldHelpDesk = MDHThreadLocal.getHelpdesk();
				
		        try {
					
					// Set only when missing; the portal-requester check runs under it, and the
					// finally restores the previous value, also on the early return.
					if (oldHelpDesk == null) {
						MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
					}
					
					boolean isPortalUser = MDHUsers.getInstance().isPortalRequester(new Long(userId));
					
					// Portal requesters get no leave or reminder sync.
					if(isPortalUser){
						return;
					}
					MDHThreadLocal.setHelpdeskId(oldHelpDesk);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					MDHThreadLocal.setHelpdeskId(oldHelpDesk);
				}
					
				JSONObject value = new JSONObject();
				JSONObject responseObject;
				String eventId = resource.getJSONObject("resourceData").getString("id");
				
				Long serviceID = integUtil.getIntegrationServiceID("msCalendar");
				integUtil.getActionID("readEvents", serviceID);
				JSONObject payload = new JSONObject();
				JSONObject url = new JSONObject();
				// The notification's resource path is passed as a URL override in request_configs
				// for the readEvents action.
				url.put("url", new JSONObject("{'resource':'" + resource.get("resource") + "'}"));
				payload.put("request_configs", url);
				
				try{
				    String response = integUtil.executeIntegrationServiceAction("readEvents", serviceID, payload);
				    responseObject = new JSONObject(response);
				} catch (Exception ex)
				{
					throw ex;
				}	
				
				JSONObject fieldsData = integUtil.getFieldsData("msCalendar", "Calendar");
                if(fieldsData == null) {								
					fieldsData = new JSONObject();
				}
                           
				// Here the application token is renewed with getAppAccessToken, and only for these
				// two error codes; the retried response replaces the first even if it fails again.
				if(responseObject.has("error")){
					// Check for both ErrorAccessDenied and InvalidAuthenticationToken errors
					String errorCode = responseObject.getJSONObject("error").optString("code");
					if("InvalidAuthenticationToken".equals(errorCode) || "ErrorAccessDenied".equals(errorCode)){
						getAppAccessToken();
						// After getting new token, retry the request
						String response = integUtil.executeIntegrationServiceAction("readEvents", serviceID, payload);
						responseObject = new JSONObject(response);
					}
				}
				
				if(!responseObject.has("error")){
					
					// A timed event never creates a leave; it may only drive reminders, and if it
					// was mapped to a leave before, an update notification removes that leave.
					if(responseObject.has("isAllDay") && responseObject.get("isAllDay").toString().equals("false")){
						
						String showAs = responseObject.optString("showAs");
						
						// Get configuration to check if reminders feature is enabled
						JSONObject variableConfig = getIntegrationConfigfromVariables(serviceID);

						// Only process reminders if: 1) not OOF event, 2) Outlook reminder enabled, 3) addRemindersInSDP feature enabled
						if(!showAs.equalsIgnoreCase("oof") 
							&& responseObject.optString("isReminderOn").equals("true") 
							&& variableConfig.optBoolean("addRemindersInSDP", false)){
							JSONObject reminderFieldsData = integUtil.getFieldsData("msCalendar", "Reminder", eventId);
							if(reminderFieldsData == null){
								// A reminder is created only for a created notification on an
								// unmapped event, and updated only for an update notification on a
								// mapped one; other combinations do nothing.
								if(resource.getString("changeType").contains("created")){
									addReminder(responseObject, userId);										
								}
							} else if(resource.getString("changeType").contains("update")){
								String reminderId = reminderFieldsData.getJSONObject("value").getString("id");
								String userTimeZone = responseObject.getString("originalStartTimeZone");
								// Parse the event start date time in its time zone to find out the reminder date
								String startDateTime = responseObject.getJSONObject("start").getString("dateTime");
								String timeZone = responseObject.getJSONObject("start").getString("timeZone");
								// The start wall time is read in its own zone to get the instant;
								// SimpleDateFormat reads the seven S letters as a millisecond
								// count, so a fraction of 0000000 adds nothing.
								SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS");
								utcFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
								Date utcDate = utcFormat.parse(startDateTime);
								SimpleDateFormat userFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS");
								userFormat.setTimeZone(TimeZone.getTimeZone(userTimeZone));
								long reminderDate = utcDate.getTime();
								long reminderMinutes = responseObject.optLong("reminderMinutesBeforeStart", 15);
								// remind_before is in milliseconds: the default 15 minutes becomes
								// 900000.
								long reminderMillis = reminderMinutes * 60 * 1000;
								JSONObject reminderObject = new JSONObject()
									.put("summary", responseObject.optString("subject", "Outlook Reminder"))
									.put("date", new JSONObject().put("value", reminderDate))
									.put("remind_before", reminderMillis);
								// The reminder API calls run under the event owner's user ID.
								MDHThreadLocal.setUserId(Long.valueOf(userId));
								APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI("reminder", Long.valueOf(reminderId), null, reminderObject, Long.valueOf(userId), Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, null, Boolean.FALSE, Boolean.FALSE);
								JSONObject remResponseObj = apiRequest.er.getResultJSON(EntityOperation.UPDATE);
								// A failed reminder update ends processing here, before the leave
								// cleanup below.
								if(!remResponseObj.has("reminder")){
									logger.log(Level.WARNING, "Failed to update reminder: " + reminderId);
									return;
								}
								
							}
						}
						
						// An event earlier mapped to a leave that is now timed loses its leave and
						// its mapping.
						if(resource.getString("changeType").contains("update") && fieldsData.has(eventId)){
							JSONObject fieldObject = fieldsData.getJSONObject(eventId);
							Long leaveId = fieldObject.getJSONObject("value").getLong("id");															
							updateLeave(null, leaveId, "delete", null);
							integUtil.deleteFieldsData(Long.valueOf(fieldObject.getLong("fieldsDataID")));
						}
						return;
					}
					else {
						// Reached for all-day events and when isAllDay is absent; only
						// out-of-office (oof) events go on.
						String showAs = responseObject.optString("showAs");
						
						if(!showAs.equalsIgnoreCase("oof")){
							// Not an OOF event, skip processing for leave creation
							return;
						}
						JSONObject leaveObject = new JSONObject();
						leaveObject.put("title", responseObject.optString("subject"));
						// The start and end dateTime strings become leave dates through the
						// day-only pattern yyyy-MM-dd.
						leaveObject.put("endDate", DateTime.dateInLong(responseObject.getJSONObject("end").getString("dateTime"),"yyyy-MM-dd"));
						leaveObject.put("startDate", DateTime.dateInLong(responseObject.getJSONObject("start").getString("dateTime"),"yyyy-MM-dd"));
						leaveObject.put("email" ,responseObject.getJSONObject("organizer").getJSONObject("emailAddress").getString("address"));
						leaveObject.put("allDay" ,responseObject.get("isAllDay").toString());	
						leaveObject.put("userId", userId);
						
						// synchronized(this) orders threads in this JVM while
						// LoadbalancerSynchronized is held as well; the mapping is re-read inside
						// both, so a second notification for the same event sees the first one's
						// mapping instead of creating another leave.
						synchronized (this) {
							try (LoadbalancerSynchronized lb_sync = new LoadbalancerSynchronized()) {
								fieldsData = integUtil.getFieldsData("msCalendar", "Calendar");
								if (fieldsData == null) {
									fieldsData = new JSONObject();
								}
								
								// An update for an event with no mapping also creates a leave, so
								// an event that becomes out-of-office only later still gets one.
								if(!fieldsData.has(eventId) && (resource.getString("changeType").contains("create") || resource.getString("changeType").contains("update"))){
									
									Long leaveId = updateLeave(leaveObject, null, "create", showAs);							
									// A failed create returns 0 and records nothing.
									if(leaveId != 0){
										value.put("id", leaveId);
										value.put("userId",userId);
										integUtil.saveFieldsData(serviceID, "Calendar", eventId, value.toString());
									}
								}
							}	
						}
						
						// fieldsData is the copy read inside the lock, before any save, so an
						// event just mapped in this call is not updated again here.
						if(resource.getString("changeType").contains("update") && fieldsData.has(eventId)){
							JSONObject fieldObject = fieldsData.getJSONObject(eventId);
							Long leaveId = fieldObject.getJSONObject("value").getLong("id");
							HashMap map = LeaveUtil.getInstance().getLeaveDetails(leaveId);
							
							// An empty map means the leave was removed on the service-desk side; a
							// new leave is created and the old record swapped for one pointing to
							// it.
							if(map.size() == 0)
							{
								// The leave no longer exists, create it again
								Long newLeaveId = updateLeave(leaveObject, null, "create", showAs);
								if(newLeaveId != null && newLeaveId != 0){
									integUtil.deleteFieldsData(Long.valueOf(fieldObject.getLong("fieldsDataID")));
									value.put("id", newLeaveId);
									value.put("userId",userId);
									integUtil.saveFieldsData(serviceID, "Calendar", eventId, value.toString());
								}
							} 
							else 
							{
								updateLeave(leaveObject, leaveId, "update", showAs);
							}
						}
					}
				}else{
					// ErrorItemNotFound means the event no longer exists; any other error is
					// ignored.
					if(responseObject.getJSONObject("error").getString("code").equals("ErrorItemNotFound")){
						// Handle reminder deletion when outlook event is deleted
						synchronized (this) {
							JSONObject reminderFieldsData = integUtil.getFieldsData("msCalendar", "Reminder", eventId);
							if(reminderFieldsData != null){
								// Delete reminder from Service Desk
								String reminderId = reminderFieldsData.getJSONObject("value").getString("id");
								MDHThreadLocal.setUserId(Long.valueOf(userId));
								APIRequest apiRequest = SDPAPIUtil.invokeDeleteAPI("reminder", Long.valueOf(reminderId), null, Long.valueOf(userId), Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, null);
								apiRequest.er.getResultJSON(EntityOperation.DELETE);
								integUtil.deleteFieldsData(Long.valueOf(reminderFieldsData.getLong("fieldsDataID")));
								logger.log(Level.INFO, "Deleted reminder: " + reminderId + " for deleted event: " + eventId);
							}
							
							fieldsData = integUtil.getFieldsData("msCalendar", "Calendar");
							// Leave removal takes the same two locks as leave creation in the
							// branch above.
							try (LoadbalancerSynchronized lb_sync = new LoadbalancerSynchronized()) {
								fieldsData = integUtil.getFieldsData("msCalendar", "Calendar");
								if (fieldsData == null) {
									fieldsData = new JSONObject();
								}
						
								if(fieldsData.has(eventId)){
									JSONObject fieldObject = fieldsData.getJSONObject(eventId);
									Long leaveId = fieldObject.getJSONObject("value").getLong("id");
									updateLeave(null, leaveId, "delete", null);
									integUtil.deleteFieldsData(Long.valueOf(fieldObject.getLong("fieldsDataID")));
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Helper method to create a reminder in Service Desk from an Outlook event
	 * @param responseObject The Microsoft Graph response containing the event details
	 * @param userId The user ID to create the reminder for
	 * @return Response object from the Reminder API
	 * @throws Exception
	 */
	public JSONObject addReminder(JSONObject responseObject, String userId) throws Exception {
		// Get the reminder creator's time zone (fall back to server time zone when missing)
		Long reminderOwnerId = null;
		try {
			// A non-numeric ID leaves the owner null, so the time zone falls back to the server
			// default.
			reminderOwnerId = Long.valueOf(userId);
		} catch (Exception ignored) {
			// User ID will remain null and fallback time zone will be applied
		}
		String userTimeZone = getUserTimeZoneOrDefault(reminderOwnerId);
		if(StringUtils.isEmpty(userTimeZone) && responseObject.has("originalStartTimeZone")){
			userTimeZone = responseObject.optString("originalStartTimeZone");
		}
		
		// Parse the event start date time in its time zone to find out the reminder date
		String startDateTime = responseObject.getJSONObject("start").getString("dateTime");
		String timeZone = responseObject.getJSONObject("start").getString("timeZone");
		// Graph's reminderMinutesBeforeStart defaults to 15 here; 15 × 60 × 1000 = 900000 ms.
		long reminderMinutes = responseObject.optLong("reminderMinutesBeforeStart", 15);
		long reminderMillis = reminderMinutes * 60 * 1000;
		
		SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS");
		utcFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
		// The reminder date is the event start instant: a start of 10:00:00.0000000 in zone UTC
		// gives the instant of 10:00 UTC, whatever the owner's zone.
		Date utcDate = utcFormat.parse(startDateTime);
		SimpleDateFormat userFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS");
		userFormat.setTimeZone(TimeZone.getTimeZone(userTimeZone));
		long reminderDate = utcDate.getTime();
		String subject = responseObject.optString("subject", "Outlook Reminder");
		JSONObject dateObject = new JSONObject().put("value", reminderDate);
		JSONObject reminderObject = new JSONObject()
				.put("summary", subject)
				.put("date", dateObject)
				.put("remind_before", reminderMillis);
		
		MDHThreadLocal.setUserId(Long.valueOf(userId));
		APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("reminder", null, reminderObject, Long.valueOf(userId), Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false),	null, Boolean.valueOf(false), Boolean.FALSE);
		JSONObject remResponseObj = apiRequest.er.getResultJSON(EntityOperation.ADD);
		// The record's module ID is the Outlook event ID and its value the new reminder ID, which
		// lets readEvents find the reminder by event ID and lets addOutlookReminder recognise a
		// reminder that came from Outlook.
		if(remResponseObj.has("reminder")){
			IntegrationUtil integUtil = IntegrationUtil.getInstance();
			Long serviceID = integUtil.getIntegrationServiceID("msCalendar");
			JSONObject serviceValue = new JSONObject();
			serviceValue.put("id", remResponseObj.optJSONObject("reminder").optString("id"));
			serviceValue.put("userId", userId);
			integUtil.saveFieldsData(serviceID, "Reminder", responseObject.optString("id"), serviceValue.toString());
		}
		return remResponseObj;
	}
	
	/**
	 * Handle Outlook reminder events - Create, Update and Delete
	 * Following the same pattern as addChangeEvent and addReleaseEvent
	 * @param reminderObj The Service Desk reminder object
	 * @param eventType The type of event (ADD, UPDATE, DELETE)
	 * @throws Exception If an error occurs
	 */
	public void addOutlookReminder(JSONObject reminderObj, String eventType) throws Exception {
		try {
			IntegrationUtil integUtil = IntegrationUtil.getInstance();
			JSONObject serviceObject = integUtil.getIntegrationService("msCalendar");
			// Looked up before the enable check because the feature flag lives in this service's
			// variables.
			Long serviceID = integUtil.getIntegrationServiceID("msCalendar");
			
			// Check if Outlook reminders feature is enabled
			JSONObject variableConfig = getIntegrationConfigfromVariables(serviceID);
			// Requires both an enabled integration and the addRemindersInOutlook variable.
			if(serviceObject == null || !serviceObject.getBoolean("isEnabled") || 
			   !variableConfig.optBoolean("addRemindersInOutlook", false)){
				return;
			}
			// Get user email
			Long userId = reminderObj.optJSONObject("created_by").optLong("id");
			JSONObject searchCriteria = new JSONObject();
				searchCriteria.put("field", "id");
				searchCriteria.put("condition", "is");
				searchCriteria.put("values", userId);
			// The reminder creator's e-mail, found through the user list API, addresses their own
			// calendar; a user without email_id is skipped.
			APIResult apiResult = SDPAPIUtil.invokeListAPICall("user", new JSONObject().put("search_criteria", searchCriteria), null, null, Boolean.valueOf(false), Boolean.valueOf(false)).result;
			JSONObject resultJSON = apiResult.getResultJSON(EntityOperation.GET);
			if(!resultJSON.getJSONArray("users").getJSONObject(0).has("email_id")){
				return;
			}
			String email = resultJSON.getJSONArray("users").getJSONObject(0).getString("email_id");
			
			Long actionID = integUtil.getActionID("crudEvents", serviceID);
			JSONObject actionDetails = integUtil.getFullActionDetails(actionID);
			JSONObject req_config = actionDetails.getJSONObject("request_configs");
			JSONObject payload = new JSONObject();
			String eventId = null;
			Long fieldsDataId = null;
			
			// Retrieve existing event ID from database
			JSONObject data = integUtil.getReverseFieldData();
			if(data != null && data.has("msCalendar")){
				JSONObject calendarData = data.getJSONObject("msCalendar");
				if(calendarData.has("Reminder")){
					JSONObject reminderData = calendarData.getJSONObject("Reminder");
					if(reminderData.has(reminderObj.getString("id"))){
						// addReminder records every reminder it creates from Outlook, so the add
						// hook for such a reminder stops here, which keeps the two sides from
						// copying each other back and forth.
						if(eventType.equals("ADD")){
							// this if is to prevent duplicate events in Outlook Calendar.
							logger.log(Level.INFO, "Skipping reminder creation as it was created from Outlook: " + reminderObj.getString("id"));
							return;
						}
						JSONArray eventArray = reminderData.getJSONArray(reminderObj.getString("id"));
						if(eventArray.length() > 0){
							eventId = eventArray.getJSONObject(0).getString("moduleId");
							fieldsDataId = eventArray.getJSONObject(0).getLong("fieldsDataID");
						}
					}
				}
			}
			// Without a stored event there is nothing to patch or delete.
			if((eventType.equals("UPDATE") || eventType.equals("DELETE")) && eventId == null){
				logger.log(Level.INFO, "Skipping Outlook " + eventType + " for reminder without mapped event: " + reminderObj.optString("id"));
				return;
			}
			// Unlike change and release events, reminders go to the creator's personal calendar,
			// by putting the e-mail in place of ${user}.
			String url = StringUtils.replace(req_config.getJSONObject("request_params").getString("url"), "${user}", email);
			switch(eventType){
				case "ADD":
				case "UPDATE":
					JSONObject req_payload = new JSONObject();
					req_payload.put("subject", reminderObj.getString("summary"));
					
					// Extract and handle timezone information - prioritize the timezone set in reminder
					String timezone = null;
					if (reminderObj.optJSONObject("scheduler") != null && reminderObj.getJSONObject("scheduler").has("timezone")) {
						String fullTimezone = reminderObj.getJSONObject("scheduler").getString("timezone");
						
						// Use the text enclosed in parentheses as the timezone ID
						if (fullTimezone.contains("(") && fullTimezone.contains(")")) {
							// A label such as "Central Time (America/Chicago)" gives
							// America/Chicago. TimeZone.getTimeZone turns an unknown ID into GMT,
							// so an odd label does not fail but shifts the times.
							timezone = fullTimezone.substring(fullTimezone.indexOf("(") + 1, fullTimezone.indexOf(")"));
						} else {
							// If no parentheses format, use as-is
							timezone = fullTimezone;
						}
					}
					
					// Fall back to the reminder creator's timezone if no timezone in reminder scheduler
					if(StringUtils.isEmpty(timezone)) {
						timezone = getUserTimeZoneOrDefault(userId);
					}

					Long reminderTime = reminderObj.getJSONObject("date").getLong("value");
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
					sdf.setTimeZone(TimeZone.getTimeZone(timezone));
					
				String startTime;
				String endTime;

				// Reminders have a trigger time only; represent a small window in Outlook
				startTime = sdf.format(new Date(reminderTime));
				// The event lasts 15 minutes from the trigger time: end = start + 900000 ms.
				endTime = sdf.format(new Date(reminderTime + 15 * 60 * 1000));

				JSONObject startObj = new JSONObject();
					startObj.put("dateTime", startTime);
					startObj.put("timeZone", timezone);
					req_payload.put("start", startObj);

					JSONObject endObj = new JSONObject();
					endObj.put("dateTime", endTime);
					endObj.put("timeZone", timezone);
					req_payload.put("end", endObj);
					// Add reminder specific fields
					req_payload.put("isReminderOn", true);
					Long reminderMillis = reminderObj.optLong("remind_before");
					// remind_before is in milliseconds and integer division cuts it to whole
					// minutes: 1800000 becomes 30, 90000 becomes 1.
					req_payload.put("reminderMinutesBeforeStart", reminderMillis / 60000);
					
					payload.put("content", req_payload);

					if(eventType.equals("UPDATE") && eventId != null) {
						// PATCH uses root-level body object with "content" property containing the update data
						url = url + "/" + eventId;
						payload.put("request_params", new JSONObject("{'http_method':'PATCH','url':'" + url + "'}"));
					} else {
						payload.put("request_params", new JSONObject("{'http_method':'POST','url':'" + url + "'}"));
					}
					
					String response = integUtil.executeIntegrationServiceAction("crudEvents", serviceID, payload);
					JSONObject responseObject = new JSONObject(response);
					
					// Any error triggers one refresh through getAccessToken(null) and one resend.
					if(responseObject.has("error")){
						getAccessToken(null);
						response = integUtil.executeIntegrationServiceAction("crudEvents", serviceID, payload);
						responseObject = new JSONObject(response);
					}
					
					// Only ADD records the new event against the reminder ID; UPDATE reuses the
					// stored record.
					if(responseObject.has("id") && eventType.equals("ADD")) {
						JSONObject serviceValue = new JSONObject();
						serviceValue.put("id", reminderObj.getString("id"));
						serviceValue.put("userId", userId);
						integUtil.saveFieldsData(serviceID, "Reminder", responseObject.getString("id"), serviceValue.toString());
					}
					break;
					
				case "DELETE":
					if(eventId != null){
						url = url + "/" + eventId;
						payload.put("request_params", new JSONObject("{'http_method':'DELETE','url':'" + url + "'}"));
						String delete_response = integUtil.executeIntegrationServiceAction("crudEvents", serviceID, payload);
						if(delete_response != null && !delete_response.isEmpty()){
							JSONObject responseObject2 = new JSONObject(delete_response);
							// Only an expired token is retried; the record is dropped whatever the
							// remote result.
							if(responseObject2.has("error") && responseObject2.getJSONObject("error").getString("code").equals("InvalidAuthenticationToken")){
								getAccessToken(null);
								integUtil.executeIntegrationServiceAction("crudEvents", serviceID, payload);
							}
						}
						if(fieldsDataId != null) {
							integUtil.deleteFieldsData(fieldsDataId);
						}
				}
					break;
			}
		} catch(Exception e){
			logger.log(java.util.logging.Level.WARNING, "Error in addOutlookReminder: " + e.getMessage());
			e.printStackTrace();
			// Unlike the change and release hooks, errors are rethrown to the caller after
			// logging.
			throw e;
		}
	}

	
	/**
	 * Safely resolve a user's time zone. If the user cannot be found or the API call fails,
	 * fall back to the server's default time zone so calendar integrations always have a valid value.
	 */
	private String getUserTimeZoneOrDefault(Long userId) {
		String timeZoneId = null;
		if (userId != null) {
			try {
				timeZoneId = ResourcesUtil.getInstance().getUserTimeZone(userId);
			} catch (Exception ex) {
				logger.log(Level.FINE, "Unable to fetch timezone for user: " + userId, ex);
			}
		}

		// A null ID, a failed lookup or an empty result all fall back to the JVM default zone ID,
		// so callers never get an empty value.
		if (StringUtils.isEmpty(timeZoneId)) {
			timeZoneId = TimeZone.getDefault().getID();
		}
		return timeZoneId;
	}
	
	/**
	 * Keeps calendar subscriptions in step with user lifecycle actions: create subscribes a new
	 * user, update resubscribes with the new e-mail, delete removes the subscription, and
	 * change_as_user first clears the user's stored records. Subscription work happens only while
	 * the integration is enabled.
	 */
	public void userHandle(String action, Long userId, String email_id) throws Exception {
		
		IntegrationUtil integUtil = IntegrationUtil.getInstance();
		JSONObject serviceObject = integUtil.getIntegrationService("msCalendar");
		
		if(action.equals("change_as_user")){
		
			Criteria crit1=null;
			// 12: contains
			crit1 = new Criteria(Column.getColumn("ServiceActionFieldsData", "VALUE"), "\"userId\":\"" + userId + "\"", QueryConstants.CONTAINS, false);
			// Removes every fields-data row whose value text contains "userId":"<id>", the form
			// written when userId is stored as a string, as readEvents and addReminder do; this
			// step runs even while the integration is disabled.
			ResourcesUtil.getInstance().delete(crit1);
		}
		
		if (serviceObject != null &&  serviceObject.getBoolean("isEnabled"))
		{
			if(action.equals("create")){
					// The literal text "null" counts as a missing address.
					if(email_id != null && !email_id.equals("null")){
						userSubscription("create", userId.toString(), email_id);
					}
				return;
			}
			
			JSONObject fieldsData = integUtil.getFieldsData("msCalendar", "user", userId.toString());
		
			String data = null;
			if(fieldsData != null)
			{
				// The stored value id is the subscription ID that userSubscription needs for a
				// delete.
				data = fieldsData.getJSONObject("value").getString("id");
			}
			
			// A changed e-mail needs a new subscription, so any old one is deleted before the
			// create.
			if (action.equals("update") && email_id != null && ! email_id.isEmpty() ) {
					
				if(data != null){
					userSubscription("delete" , userId.toString(), data );
				}
				userSubscription("create", userId.toString(), email_id);
			}
				
			if(data != null && action.equals("delete")){
				userSubscription("delete", userId.toString(), data);
			}
		}
	}
	
	/**
	 * Creates, renews or deletes one user's Graph subscription and keeps the user's record in
	 * fields data. data is the e-mail for create and the subscription ID for renew and delete.
	 * Errors are printed and the last parsed response, possibly empty, is returned; the helpdesk
	 * context is restored in every case.
	 */
	public JSONObject userSubscription(String action, String userId, String data) throws Exception {
		
		JSONObject responseObject = new JSONObject();
		Long oldHelpDesk = MDHThreadLocal.getHelpdesk();
		
		try {
			if (oldHelpDesk == null) {
				MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
			}
			
			boolean isPortalUser = MDHUsers.getInstance().isPortalRequester(new Long(userId));
			
			if(isPortalUser){
				// Portal requesters are never subscribed: any action for them becomes delete.
				action = "delete";
			}
			
			IntegrationUtil integUtil = IntegrationUtil.getInstance();
			String url = "", response = "";
			Long serviceID = integUtil.getIntegrationServiceID("msCalendar");
			Long actionID = integUtil.getActionID("subscriptionAction", serviceID);
			JSONObject req_payload = new JSONObject();
			JSONObject payload = new JSONObject();
			JSONObject actionDetails = integUtil.getFullActionDetails(actionID);
			Calendar cal = Calendar.getInstance();
			cal.setTime( new Date() );
			cal.add( Calendar.DATE, 2 ); /* Add two days to the current date and time to get the subscription expiration date time */
			
			// Expiration is now + 2 days + 23 hours, i.e. 71 hours ahead; changing the zone
			// afterwards does not move the instant, and toInstant is in UTC in any case.
			cal.add(Calendar.HOUR, 24-1); /* Add one more day minus one hour */
			
			cal.setTimeZone(TimeZone.getTimeZone("UTC")); /* Note Subscription date should be in UTC zone */
			
			if ("create".equals(action) && data != null) {
				 // The template data from the action config is copied and filled in with the
				 // expiration and the e-mail in place of ${user_mail}.
				 req_payload = (new JSONObject(actionDetails.getJSONObject("request_configs").getJSONObject("request_payload").getJSONObject("data").toMap()));
				 req_payload.put("expirationDateTime", cal.toInstant());
				 req_payload.put("resource", StringUtils.replace(req_payload.getString("resource"), "${user_mail}", data.toString()));
				payload.put("content", req_payload);
					response = integUtil.executeIntegrationServiceAction("subscriptionAction", serviceID, payload);
					
				}
			else if (action.equals("renew") || action.equals("delete")) {
				// The subscription ID is appended to the configured URL; renew PATCHes only the
				// new expiration, delete sends no content, and both go through the
				// renewSubscription action.
				url = actionDetails.getJSONObject("request_configs").getJSONObject("request_params").getString("url") + data;
				String http_method = "PATCH";
				if (action.equals("delete")) {
						http_method = "DELETE";
					}
					else{
					req_payload.put("expirationDateTime", cal.toInstant());					
					payload.put("content", req_payload);
					}
				payload.put("request_params", new JSONObject("{'http_method':'" + http_method + "','url':'" + url + "'}"));
					response = integUtil.executeIntegrationServiceAction("renewSubscription", serviceID, payload);
				}
				if (StringUtils.isNotEmpty(response)) {
					responseObject = new JSONObject(response);
				}
				
			if(responseObject.has("error") && responseObject.getJSONObject("error").getString("code").equals("InvalidAuthenticationToken")) {
				// The application token is renewed; if that fails the original error response is
				// returned as is, and the finally still restores the helpdesk.
				JSONObject retryTokenResult = getAppAccessToken();
				
				if(retryTokenResult.has("error")) {
					return responseObject; 
				}
				
				if ("create".equals(action)) {
					response = IntegrationUtil.getInstance().executeIntegrationServiceAction("subscriptionAction", serviceID, payload);
				} else {
					response = IntegrationUtil.getInstance().executeIntegrationServiceAction("renewSubscription", serviceID, payload);
				}
				responseObject = new JSONObject(response);        
				}
				
			// ResourceNotFound means the remote subscription no longer exists, so its local record
			// is dropped.
			if(responseObject.has("error") && responseObject.getJSONObject("error").optString("code", "").equals("ResourceNotFound")){
				try {
					integUtil.deleteFieldsData(serviceID, "user", userId);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
				
			// A created subscription's ID is stored under the user ID; renew keeps the existing
			// record.
			if (responseObject.has("id") && !"renew".equals(action)) {
				JSONObject value = new JSONObject("{'id':" + responseObject.getString("id") + "}");
				integUtil.saveFieldsData(serviceID, "user", userId.toString(), value.toString());
				}
				
				if ("delete".equals(action)) {
					// delete always removes the record, whatever the remote call returned.
					integUtil.deleteFieldsData(serviceID, "user", userId.toString());
				}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			MDHThreadLocal.setHelpdeskId(oldHelpDesk);
		}	
		return responseObject;
	}
	
	/**
	 * Applies a subscription action to all users: create subscribes each active technician without
	 * a stored subscription, renew and delete walk the stored subscriptions, and reupdate runs
	 * delete then create. Returns false when the integration is off (except for delete) or a renew
	 * comes too soon, and true otherwise, even after a caught exception.
	 */
	public Boolean subscriptionAction(String action) {
		Long oldHelpDesk = MDHThreadLocal.getHelpdesk();
		
		try {
			// Always switched to the default helpdesk, which getActiveTechniciansWithEmail uses to
			// filter users.
			MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
			
			IntegrationUtil integUtil = IntegrationUtil.getInstance();
			
			JSONObject serviceObject = integUtil.getIntegrationService("msCalendar");
			
			// delete is allowed while disabled so subscriptions can still be removed after the
			// integration is switched off.
			if((serviceObject == null ||  !serviceObject.getBoolean("isEnabled")) && !"delete".equals(action)) {
				return false;
			}
			
			if ("reupdate".equals(action)) {
				// delete never returns false, so create always follows.
				return subscriptionAction("delete") && subscriptionAction("create");
			}
			
			Long serviceID = integUtil.getIntegrationServiceID("msCalendar");
			integUtil.getActionID("subscriptionAction", serviceID);
			
			if (action.equals("create")) {
				// Use pessimistic lock at the start to serialize subscription creation process
				synchronized (this) {
					// Creation is serialized in this JVM and under LoadbalancerSynchronized; with
					// the stored-record check below, concurrent runs do not subscribe a user
					// twice.
					try (LoadbalancerSynchronized lb_sync = new LoadbalancerSynchronized()) {
					
							DataObject doWO = getActiveTechniciansWithEmail();
							// Use a HashSet to track unique user IDs and prevent duplicate processing
							Set<Long> processedUserIds = new HashSet<>();
							
							Iterator it = doWO.getRows("AaaContactInfo");
							while (it.hasNext()) {
								Row row = (Row) it.next();
								Long contactInfoId = (Long) row.get("CONTACTINFO_ID");
								String emailId = row.get("EMAILID") != null ? row.get("EMAILID").toString() : null;
								
								// The user ID comes from the AaaUserContactInfo rows of the same
								// result set, matched by contact ID.
								Long userId = (Long) doWO.getValue("AaaUserContactInfo", "USER_ID", new Criteria(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"), contactInfoId, QueryConstants.EQUAL));
								
								// Skip if userId is null or we've already processed this user
								if (userId == null || processedUserIds.contains(userId)) {
									continue;
								}
								// A user with several contact rows appears more than once in the
								// query result; only their first row is used.
								processedUserIds.add(userId);
									// Check if subscription already exists
									JSONObject existingData = integUtil.getFieldsData("msCalendar", "user", userId.toString());
									if (existingData != null && existingData.has("value") && existingData.getJSONObject("value").has("id")) {
										continue; // Skip if subscription already exists
								}
								userSubscription("create", userId.toString(), emailId);
								}
							}
					}
				return true;
			}
			else if (action.equals("renew") || action.equals("delete")) {
				if (action.equals("renew")) {
					JSONObject integ_var = IntegrationUtil.getInstance().getIntegrationVariables(serviceID);
					if (integ_var.has("last_renew_time")) {
						// Renewal runs at most every two days: a last renewal 36 hours ago gives
						// 36 / 24 = 1.5, and the call returns false.
						Long lastTime = integ_var.getJSONObject("last_renew_time").optLong("value");
						Long currentTime = System.currentTimeMillis();
						java.lang.Double diff = ((new java.lang.Double (currentTime - lastTime)) / ( 24 * 60 * 60 * 1000 )); 
						if(diff < 2) return false;
					}
				}
				
				JSONObject fieldsData = integUtil.getFieldsData("msCalendar", "user");
				if (fieldsData != null) {
					Iterator i = fieldsData.keys();
					while (i.hasNext()) {
						String userId = i.next().toString();
						// Keys are user IDs and each value id is that user's subscription ID.
						String data = fieldsData.getJSONObject(userId).getJSONObject("value").getString("id");
						userSubscription(action, userId.toString(), data);
					}
				}

				if (action.equals("renew")) {
					JSONObject variables = new JSONObject();
					// Stamped after the loop even if single users failed, since userSubscription
					// catches its own errors.
					variables.put("last_renew_time", System.currentTimeMillis());
					integUtil.updateVariables(variables, serviceID, null);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			MDHThreadLocal.setHelpdeskId(oldHelpDesk);
		}

		return true;
	}	
	
	/**
	 * Returns SDUser, contact and portal rows for users who are active, have a non-empty e-mail,
	 * and are active portal users with a PortalTechnicians row in the thread's current helpdesk.
	 * All joins are inner, so a user missing any of these rows is left out.
	 */
	private DataObject getActiveTechniciansWithEmail() throws Exception {
		
		SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("SDUser"));
		sqImpl.addSelectColumn(Column.getColumn("SDUser","USERID"));
		sqImpl.addSelectColumn(Column.getColumn("SDUser","STATUS"));
		
		sqImpl.addSelectColumn(Column.getColumn("AaaContactInfo","CONTACTINFO_ID"));
		sqImpl.addSelectColumn(Column.getColumn("AaaContactInfo","EMAILID"));
		
		sqImpl.addSelectColumn(Column.getColumn("AaaUserContactInfo","CONTACTINFO_ID"));
		sqImpl.addSelectColumn(Column.getColumn("AaaUserContactInfo","USER_ID"));	
		
		sqImpl.addSelectColumn(Column.getColumn("PortalUsers","USERID"));
		sqImpl.addSelectColumn(Column.getColumn("PortalUsers","ID"));
		sqImpl.addSelectColumn(Column.getColumn("PortalUsers","STATUS"));
		sqImpl.addSelectColumn(Column.getColumn("PortalUsers","HELPDESKID"));
		sqImpl.addSelectColumn(Column.getColumn("PortalTechnicians","ID"));
		
		String[] userContactID = {"CONTACTINFO_ID"};
		String[]  userContactUserID = {"USER_ID"};
		String[]  sdUserTable = {"USERID"};
		String[]  userContactTable = {"CONTACTINFO_ID"};
		
		Join join =new Join("SDUser", "AaaUserContactInfo", sdUserTable, userContactUserID, Join.INNER_JOIN);
		sqImpl.addJoin(join);
		
		Join join1 = new Join("AaaUserContactInfo", "AaaContactInfo", userContactID, userContactTable, Join.INNER_JOIN);
		sqImpl.addJoin(join1);
		
		Join portalUsersJoin = new Join("SDUser","PortalUsers", new String[]{"USERID"}, new String[]{"USERID"}, Join.INNER_JOIN);
		sqImpl.addJoin(portalUsersJoin);
		
		Join portalTechnicianJoin = new Join("PortalUsers","PortalTechnicians", new String[] {"ID"}, new String[] {"ID"}, Join.INNER_JOIN);
		sqImpl.addJoin(portalTechnicianJoin);
		
		// Comparators: 0 = equal, 1 = not equal
		Criteria activeSDUserCriteria = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL);
		Criteria emailNotEmptyCriteria = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), "", QueryConstants.NOT_EQUAL).and(new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), null, QueryConstants.NOT_EQUAL));
		Criteria activePortalUserCriteria = new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", QueryConstants.EQUAL);
	
		Criteria helpdeskCriteria = new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL);
		
		sqImpl.setCriteria(activeSDUserCriteria.and(emailNotEmptyCriteria).and(activePortalUserCriteria).and(helpdeskCriteria));
		
		return DataAccessUtil.getInstance().get(sqImpl);

	}
	
	/**
	 * Gets a token by one of three actions and stores it encrypted in the integration variables.
	 * An authorization code uses getAccessTokenWithCode (delegated); a configuration with only the
	 * legacy getAccessToken action uses that (application-only); otherwise the stored refresh
	 * token is used (delegated). The raw response is returned so callers can test for error.
	 */
	private JSONObject getAccessToken(String code) throws Exception {

		IntegrationUtil integUtil = IntegrationUtil.getInstance();
		Long serviceID = integUtil.getIntegrationServiceID("msCalendar");
		String response = null;
		boolean isDelegatedFlow = false; // Default to app-only flow
		
		Long legacyActionID = integUtil.getActionID("getAccessToken", serviceID);
		Long getAccessTokenWithCodeActionID = integUtil.getActionID("getAccessTokenWithCode", serviceID);

		if(code != null && !code.isEmpty()) {
			// If code is provided, use delegated flow
			isDelegatedFlow = true;
			Long actionID = integUtil.getActionID("getAccessTokenWithCode", serviceID);
			JSONObject actionDetails = integUtil.getFullActionDetails(actionID);
			JSONObject payload = new JSONObject();
			JSONObject requestConfigs = actionDetails.getJSONObject("request_configs");
	        // The code is added to the action's url_params, keeping any parameters already
	        // configured there.
	        JSONObject urlParams = requestConfigs.has("url_params") ? requestConfigs.getJSONObject("url_params") : new JSONObject();
			urlParams.put("code", code);
			requestConfigs.put("url_params", urlParams);
			payload.put("request_configs", requestConfigs);
			response = integUtil.executeIntegrationServiceAction("getAccessTokenWithCode", serviceID, payload);
		}
		else if (legacyActionID != null && getAccessTokenWithCodeActionID == null) {
			response = integUtil.executeIntegrationServiceAction("getAccessToken", serviceID, null);
			isDelegatedFlow = false; // Legacy flow is always application-only
		}
		else  {
			// If code is not provided and legacy flow is not available, use refresh token
			response = integUtil.executeIntegrationServiceAction("getAccessTokenWithRefreshToken", serviceID, null);
			isDelegatedFlow = true; // Refresh token is used for delegated flow
		}
        JSONObject responseObject = new JSONObject(response);
		
		if(!responseObject.has("error")){
			JSONObject tokenVars = new JSONObject();
			HashSet<String> encVars = new HashSet<String>();
			
			// Delegated tokens go to delegated_access_token and application tokens to
			// access_token, so each flow keeps its own token; accessTokenGenerated marks that a
			// delegated token exists.
			String tokenVarName = isDelegatedFlow ? "delegated_access_token" : "access_token";
			
			tokenVars.put(tokenVarName, responseObject.getString("access_token"));
			
			if (isDelegatedFlow) {
				tokenVars.put("accessTokenGenerated", "true");
			}
			encVars.add(tokenVarName);

			// A returned refresh token replaces the stored one and is encrypted as well.
			if(responseObject.has("refresh_token")){
					tokenVars.put("refresh_token", responseObject.getString("refresh_token"));
					encVars.add("refresh_token");
			}

			integUtil.updateVariables(tokenVars, serviceID, new JSONArray(encVars));
		}
		return responseObject;
	}
	
	/**
	 * Renews the application-only token through the getAccessToken action and stores it as
	 * access_token. An empty response becomes an object with an error entry, so callers can always
	 * test has("error").
	 */
	private JSONObject getAppAccessToken() throws Exception {
		IntegrationUtil integUtil = IntegrationUtil.getInstance();
		Long serviceID = integUtil.getIntegrationServiceID("msCalendar");
		String response = integUtil.executeIntegrationServiceAction("getAccessToken", serviceID, null);
		
		if(response != null && !response.isEmpty()){
			JSONObject responseObject = new JSONObject(response);
			
			if(!responseObject.has("error")){
				JSONObject tokenVars = new JSONObject();
				HashSet<String> encVars = new HashSet<String>();
				tokenVars.put("access_token", responseObject.getString("access_token"));
				encVars.add("access_token");
				integUtil.updateVariables(tokenVars, serviceID, new JSONArray(encVars));
			}
			
			return responseObject;
		}
		
		return new JSONObject().put("error", new JSONObject().put("message", "Empty response from getAccessToken"));
	}
		
	/**
	 * Mirrors a technician leave onto that technician's personal calendar: create posts an event
	 * and records it against the leave ID, update patches the recorded event (or creates one if
	 * none is recorded), and delete removes the event and its record. The technician needs a
	 * subscription record and an e-mail, or nothing is sent. Exceptions are printed and swallowed.
	 */
	public void calendarInegration(String actionName, Long leaveId) {
		
		try {
			
			Long userId = null;
			Long fieldsDataId=null;
			String email = null,eventId=null,response=null,url=null;
			HashMap leaveObject=new HashMap();
			
			IntegrationUtil integUtil = IntegrationUtil.getInstance();
			
			JSONObject serviceObject = integUtil.getIntegrationService("msCalendar");
			
			if (serviceObject != null &&  serviceObject.getBoolean("isEnabled")) {
				
				// Details are loaded only for create and update; delete takes the user from the
				// stored record instead.
				if(!actionName.equals("delete")){
					
					leaveObject = LeaveUtil.getInstance().getLeaveDetails(leaveId);
					userId = (Long) leaveObject.get("TECHNICIANID");
				}
				
				if(!actionName.equals("create")){
					
					JSONObject data = integUtil.getReverseFieldData();
					data = data.optJSONObject("msCalendar").optJSONObject("Calendar");
					
					// The record was saved with the event ID as module ID and the leave ID in its
					// value, so the reverse map keyed by leave ID yields the event ID, record ID
					// and owner.
					if(data != null && data.optJSONArray(leaveId.toString())!=null ){
						data = data.getJSONArray(leaveId.toString()).getJSONObject(0);
						eventId = data.optString("moduleId");
						fieldsDataId = data.optLong("fieldsDataID");
						userId=data.optJSONObject("value").optLong("userId");
					}
					
					if(eventId == null && actionName.equals("delete")){
						return;
					}
					
					if(eventId == null && actionName.equals("update")){
						// An update with no recorded event is sent as a create.
						actionName = "create";
					}
				}
				
				if(userId == null){
					return;
				}
				
				// Only technicians with a stored subscription record get leave events.
				JSONObject fieldsData = integUtil.getFieldsData("msCalendar", "user",userId.toString());
	
				if(fieldsData == null){					
					return;
				}
				JSONObject searchCriteria = new JSONObject();
					searchCriteria.put("field", "id");
					searchCriteria.put("condition", "is");
					searchCriteria.put("values", userId);
				APIResult apiResult = SDPAPIUtil.invokeListAPICall("user", new JSONObject().put("search_criteria", searchCriteria), null, null, Boolean.valueOf(false), Boolean.valueOf(false)).result;
				JSONObject resultJSON = apiResult.getResultJSON(EntityOperation.GET);
			
				if(!resultJSON.getJSONArray("users").getJSONObject(0).has("email_id")){
					return;
				}
				
				Long serviceID = integUtil.getIntegrationServiceID("msCalendar");
				Long actionID = integUtil.getActionID("crudEvents", serviceID);
				JSONObject actionDetails = integUtil.getFullActionDetails(actionID);
				JSONObject req_config = actionDetails.getJSONObject("request_configs");
				// The action's template payload is reused; only the subject and the start and end
				// dateTime are set, and the rest of the template passes through.
				JSONObject req_payload = req_config.getJSONObject("request_payload").getJSONObject("data");
				JSONObject payload = new JSONObject();
				JSONObject responseObject = new JSONObject();
				Calendar cal = Calendar.getInstance();
				
				String defaultFormat = ServiceDeskUtil.getInstance().getDateFormatForUser(MDHUsers.getInstance().getUserId());				
				// Whatever the user's date format, defaultFormat ends up as yyyy.MM.dd, matching
				// the FROM and TO strings written just below.
				if(!defaultFormat.equals("yyyy.MM.dd")){
					defaultFormat ="yyyy.MM.dd";
				}
				SimpleDateFormat sdf = new SimpleDateFormat(defaultFormat);
			    
			    if(leaveObject.get("fromLong") != null){ 
	        		
					Long fromLong = (Long)leaveObject.get("fromLong");
					Long toLong = (Long)leaveObject.get("toLong");
					String fromDate = sdf.format(new Date(fromLong));
					String toDate = sdf.format(new Date(toLong));
					leaveObject.put("FROM", fromDate);
					leaveObject.put("TO",toDate);
		    	}

	        	sdf = new SimpleDateFormat("dd MMM yyyy");
	        	email = resultJSON.getJSONArray("users").getJSONObject(0).getString("email_id");
				
				switch (actionName) {
					
					case "create":
					
						// The last leave day is moved one day later because the event end is
						// exclusive: a leave ending on day D gets an event end of D + 1, written
						// as dd MMM yyyy.
						cal.setTimeInMillis(DateTime.dateInLong((String)leaveObject.get("TO"), defaultFormat));
						cal.add(Calendar.DATE, 1);
						leaveObject.put("TO", sdf.format(new Date(cal.getTimeInMillis())));
						
						req_payload.put("subject", leaveObject.get("COMMENTS"));
						req_payload.getJSONObject("start").put("dateTime", leaveObject.get("FROM"));
						req_payload.getJSONObject("end").put("dateTime", leaveObject.get("TO"));

						payload.put("content", req_payload);
						url = StringUtils.replace(req_config.getJSONObject("request_params").getString("url"), "${user}", email);
						payload.put("request_params", new JSONObject("{'http_method':'POST','url':'" + url + "'}"));
						response = integUtil.executeIntegrationServiceAction("crudEvents", serviceID, payload);	
						responseObject = new JSONObject(response);
						
						// Check if access token needs refresh
						if(responseObject.has("error")){
							String errorCode = responseObject.getJSONObject("error").optString("code");
							// An expired or denied token is refreshed with getAccessToken(null)
							// and the request resent once; if the refresh itself fails, the create
							// stops without a record.
							if("InvalidAuthenticationToken".equals(errorCode) || "ErrorAccessDenied".equals(errorCode)){
								JSONObject tokenResult = getAccessToken(null);
								if(tokenResult.has("error")){
									logger.log(Level.WARNING, "Unable to refresh application access token for leave create");
									return;
								}
								
								// Retry the request with new token
								response = integUtil.executeIntegrationServiceAction("crudEvents", serviceID, payload);
								responseObject = new JSONObject(response);
							}
						}
						
						// This record lets readEvents see, when the event comes back as a
						// notification, that it already belongs to leaveId, so no second leave is
						// created.
						if(responseObject.has("id")){
							JSONObject serviceValue = new JSONObject();
							serviceValue.put("id", leaveId);
							serviceValue.put("userId", userId);
							integUtil.saveFieldsData(serviceID, "Calendar", responseObject.getString("id"), serviceValue.toString());
						}
						return;
						
						
					case "update":
					
						cal.setTimeInMillis(DateTime.dateInLong((String)leaveObject.get("TO"), defaultFormat));
						cal.add(Calendar.DATE, 1);
						leaveObject.put("TO", sdf.format(new Date(cal.getTimeInMillis())));
						
						req_payload.put("subject", leaveObject.get("COMMENTS"));
						req_payload.getJSONObject("start").put("dateTime", leaveObject.get("FROM"));
						req_payload.getJSONObject("end").put("dateTime", leaveObject.get("TO"));

						payload.put("content", req_payload);
						url = StringUtils.replace(req_config.getJSONObject("request_params").getString("url"), "${user}", email);
						url = url + "/" + eventId;
						payload.put("request_params", new JSONObject("{'http_method':'PATCH','url':'" + url + "'}"));
						response = integUtil.executeIntegrationServiceAction("crudEvents", serviceID, payload);
						
						// If the access token is invalid, refresh it and re-run the action
						responseObject = new JSONObject(response);
						if(responseObject.has("error")){
							String errorCode = responseObject.getJSONObject("error").optString("code");
							if("InvalidAuthenticationToken".equals(errorCode) || "ErrorAccessDenied".equals(errorCode)){
								JSONObject tokenResult = getAccessToken(null);
								if(tokenResult.has("error")){
									logger.log(Level.WARNING, "Unable to refresh application access token for leave update");
									return;
								}
								
								// Retry the request with new token
								response = integUtil.executeIntegrationServiceAction("crudEvents", serviceID, payload);
							}
				    } 
					return;

					case "delete":
				
					url = StringUtils.replace(req_config.getJSONObject("request_params").getString("url"), "${user}", email);
					url = url + "/" + eventId;
					payload.put("request_params", new JSONObject("{'http_method':'DELETE','url':'" + url + "'}"));
					response = integUtil.executeIntegrationServiceAction("crudEvents", serviceID, payload);
					
					if(StringUtils.isNotEmpty(response)){
						responseObject = new JSONObject(response);
					}
					
					// Check if access token needs refresh
					if(responseObject.has("error")){
						String errorCode = responseObject.getJSONObject("error").optString("code");
						if("InvalidAuthenticationToken".equals(errorCode) || "ErrorAccessDenied".equals(errorCode)){
							JSONObject tokenResult = getAccessToken(null);
							if(tokenResult.has("error")){
								logger.log(Level.WARNING, "Unable to refresh application access token for leave delete");
								return;
							}
							
							// Retry the request with new token
							response = integUtil.executeIntegrationServiceAction("crudEvents", serviceID, payload);
						}
					}
					// The record is dropped after the delete attempt whatever its outcome.
					integUtil.deleteFieldsData(new Long(fieldsDataId));
					return;

		}
				
		return;
	
	}
	}catch(Exception e) {
			e.printStackTrace();
		}
}
	
	/**
	 * Picks the key under which incoming webhook calls are throttled: the validation token for
	 * validation requests, the subscription ID for notifications of a known subscription, and an
	 * empty string otherwise. The body is read from the thread's additional info, not from the
	 * request stream.
	 */
	public String getMSCalendarDynamicThrottleKey(HttpServletRequest request) throws Exception {
		IntegrationUtil integUtil = IntegrationUtil.getInstance();
		
		JSONObject serviceObject = integUtil.getIntegrationService("msCalendar");
		if(serviceObject != null &&  serviceObject.getBoolean("isEnabled")) {
			Object requestBody = MDHThreadLocal.getAdditionalInfo("requestBody");
			if(requestBody == null || requestBody.toString().isEmpty()) {
				if(request.getParameter("validationToken") != null) { // Validation Request throttle check.
					return request.getParameter("validationToken");
				}
				return "";
			}
			
			JSONObject body = new JSONObject(requestBody.toString());
			// As in msCalendar, only the first notification in value is looked at.
			JSONObject resource = body.optJSONArray("value").getJSONObject(0);
			
			JSONObject data = integUtil.getReverseFieldData();
			String subscriptionId = resource.getString("subscriptionId");
			
			if(data.optJSONObject("msCalendar") != null && data.optJSONObject("msCalendar").optJSONObject("user") != null 
					&& data.optJSONObject("msCalendar").optJSONObject("user").has(subscriptionId)){
				
				return subscriptionId;
			}
			
			return "";
		}
		
		return "";
	}
	
	/**
	 * Returns the subset of all leave types whose IDs appear in the cached SDP_LeaveObjects list
	 * for LeaveTypeDefinition; a missing cache entry gives an empty table. Each cached entry is
	 * cast to Long.
	 */
	private Hashtable<Long, String> getActiveLeaveTypes() throws Exception {
		Hashtable<Long, String> allLeaveTypes = LeaveUtil.getInstance().getAllLeaveTypes();
		List<String> tableNames = new ArrayList<>();
		tableNames.add("LeaveTypeDefinition");
		JSONArray activeLeaveIds = (JSONArray) CacheManager.getCacheRepository().getFromCache("SDP_LeaveObjects", tableNames, true);
		Hashtable<Long, String> activeLeaveTypes = new Hashtable<>();
		
		if(activeLeaveIds != null) {
			for(int i = 0; i < activeLeaveIds.length(); i++) {
				Long leaveTypeId = (Long) activeLeaveIds.get(i);
				if(allLeaveTypes.containsKey(leaveTypeId)) {
					activeLeaveTypes.put(leaveTypeId, allLeaveTypes.get(leaveTypeId));
				}
			}
		}
		
		return activeLeaveTypes;
	}
	
	/**
	 * Returns the stored configuration object of the msCalendar service.
	 */
	private static JSONObject getServiceConfigObject() throws Exception {	
		return IntegrationUtil.getInstance().getIntegrationServiceConfiguration("msCalendar");
	}
	
	/**
	 * Writes leaveMapping only for a known service and a non-blank name.
	 */
	private void updateLeaveMappingVariable(Long serviceID, String leaveMapping) throws Exception {
		// Update the leave mapping variable in the service
		if(serviceID != null && !StringUtils.isBlank(leaveMapping)) {
			JSONObject variables = new JSONObject();
			variables.put("leaveMapping", leaveMapping);
			IntegrationUtil.getInstance().updateVariables(variables, serviceID, null);
		}
	}
	
	/**
	 * Flattens integration variables into one object: each entry's value (or the entry itself when
	 * it is not an object) is copied, null values are skipped, groupMapping and
	 * groupMappingRelease strings are parsed into objects, and "true" or "false" in any case
	 * become booleans. For example {"enableChangeEvents":{"value":"TRUE"}} gives
	 * enableChangeEvents = true. A null service ID yields an empty object.
	 */
	private JSONObject getIntegrationConfigfromVariables(Long serviceId) throws Exception {
		JSONObject conf = new JSONObject();
		
		if(serviceId == null){
			return conf;
		}
	
		JSONObject variables = IntegrationUtil.getInstance().getIntegrationVariables(serviceId);

		Iterator<String> keys = variables.keys();

		while(keys.hasNext()){
			String key = keys.next();
			JSONObject variableObj = variables.optJSONObject(key);

			Object value = variableObj != null ? variableObj.opt("value") : variables.opt(key);

			if(value == null || JSONObject.NULL.equals(value)){
				continue;
			}

			if(value instanceof String strValue){
				if("groupMapping".equals(key) || "groupMappingRelease".equals(key)){
					try{
						conf.put(key, new JSONObject(strValue));
					}
					catch (Exception ex){
						// Unparseable mapping text is kept as a plain string, for which
						// optJSONObject later returns null.
						conf.put(key, strValue);
					}
				}
				else if("true".equalsIgnoreCase(strValue) || "false".equalsIgnoreCase(strValue)){
					conf.put(key, Boolean.parseBoolean(strValue));
				}
				else{
					conf.put(key, strValue);
				}
			}
			else{
				conf.put(key, value);
			}
		}

		return conf;
	}
}
