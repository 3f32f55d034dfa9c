/*
 * Builds JSON views of change records and applies role assignments from JSON input, using
 * AccessTheChange (cmAcc) as the data source for nearly all lookups. The five-argument getChange
 * turns basic and template fields into a flat JSON object, and it can add roles. The
 * three-argument getChange then passes that object through replaceReferEntities, which swaps date
 * and reference-id values for objects that carry display text, and wraps the result in a
 * response_status envelope. updateChangeFromCustomTrigger checks roles and users and resolves
 * names and emails to ids in place. It then goes through updateChange to updateChangeRoles, which
 * checks each user against the role's rules before a single cmAcc update. The methods share the
 * static cmAcc and chgConfigMethodMap, which exist only after the constructor has run, so callers
 * go through getInstance.
 */
package com.calvodex.servicedesk.change.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.AeSdpBridgeImpl;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.change.CMApproval;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.sdpapi.change.SDPAPIV2ChangeExecutor;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
* This class is used to retrieve and update Change details.
*/

public class ChangeAPI {
	private static Logger logger = Logger.getLogger(ChangeAPI.class.getName());
	
	/**
	 * Shared singleton, created lazily by getInstance.
	 */
	private static ChangeAPI chgAPI = null;
	/**
	 * Static collaborator used by every instance method; it is set in the constructor, so each
	 * construction replaces it for all callers.
	 */
	private static AccessTheChange cmAcc = null;
	/**
	 * Maps a change configuration type name to the name of a no-argument cmAcc method that returns
	 * an id-to-display-name map; getChgConfigDisplayName invokes it by reflection.
	 */
	private static HashMap<String, String> chgConfigMethodMap = null;

	/**
	 * Fills the static state, so any instance method depends on a constructor having run at least
	 * once.
	 */
	public ChangeAPI() throws Exception {
		cmAcc = AccessTheChange.getInstance();
		chgConfigMethodMap = new HashMap<String, String>();
		chgConfigMethodMap.put("Helpdesk_ChangeType", "getAllChangeTypeDefinition");
		chgConfigMethodMap.put("Helpdesk_ChangeRisk", "getAllRiskDetails");
		chgConfigMethodMap.put("Helpdesk_ReasonForChange", "getAllReasonForChangeDetails");
		chgConfigMethodMap.put("Helpdesk_ChangeStage", "getAllStageDefinition");
		chgConfigMethodMap.put("Helpdesk_ChangeStatus", "getAllStatusDefinition");
		chgConfigMethodMap.put("Helpdesk_ChangeTemplate", "getAllTemplates");
		chgConfigMethodMap.put("Helpdesk_ChangeWorkflow", "getAllWorkFlows");

	}

	/**
	 * Synchronized so concurrent first callers cannot each build an instance and overwrite the
	 * static fields twice.
	 */
	public static synchronized ChangeAPI getInstance() throws Exception {
		if (chgAPI == null) {
			chgAPI = new ChangeAPI();
		}
		return chgAPI;
	}

	/**
	 * 
	 *@param changeId Change Id which needs to be retrieved
	 *@param fieldsRequired Fields which needs to be retrieved from the change detail table
	 *@param include Related object's data which needs to be retrieved
	 *@param userId logged-in user
	 * @param serverToClientAttrNames server field name vs client attribute name
	 */
	public JSONObject getChange(Long changeId, ArrayList<String> fieldsRequired, ArrayList<String> include,Long userId, HashMap<String, String> serverToClientAttrNames) throws Exception {
		// Fields are emitted under client attribute names where serverToClientAttrNames has a
		// mapping, and under the server name otherwise.
		JSONObject change = new JSONObject();
		HashMap basicFields = cmAcc.getBasicChangeDetails(changeId.toString(),userId);
		change.put("id", changeId);
		// COMMON_FIELDS are copied as they are, apart from the two flag fields; TEMPLATE_FIELDS
		// below are filtered and regrouped.
		ArrayList<FieldDetail> commonFields = (ArrayList<FieldDetail>)basicFields.get("COMMON_FIELDS");
		Iterator<FieldDetail> fieldsItr = commonFields.iterator();
		while(fieldsItr.hasNext()) {
			FieldDetail field = fieldsItr.next();
			String fieldName=field.getName();
			String attributeName=serverToClientAttrNames.get(fieldName)!=null ? serverToClientAttrNames.get(fieldName):fieldName;
			Object value =  field.getValue() == null ? JSONObject.NULL: field.getValue();
			if("ISEMERGENCY".equals(fieldName) || "ISRETROSPECTIVE".equals(fieldName)) {
				// Only the exact string "true" becomes boolean true; every other value, including
				// JSONObject.NULL, becomes false.
				value = "true".equals(value) ? true:false;
			}
			change.put(attributeName, value);
		}
		JSONArray customFields = new JSONArray();
		JSONObject changeState = new JSONObject();
		ArrayList<FieldDetail> tpltFields = (ArrayList<FieldDetail>)basicFields.get("TEMPLATE_FIELDS");
		fieldsItr = tpltFields.iterator();
		while(fieldsItr.hasNext()) {
			FieldDetail field = fieldsItr.next();
			String fieldName=field.getName();
			String attributeName=serverToClientAttrNames.get(fieldName)!=null ? serverToClientAttrNames.get(fieldName):fieldName;

			//Skipping the change requester, change owner and change manager fields.
			if("INITIATORID".equals(fieldName) || "TECHNICIANID".equals(fieldName) || "CHANGEMANAGERID".equals(fieldName)) { 
				continue;
			}
			if(field.getPosition() == -1){ //skipping the fields if they are hidden
				continue;
			}
			// Each id-to-name map becomes an array of {id,name} objects; a null map yields an
			// empty array rather than JSON null.
			if("ASSETID".equals(fieldName) || "SERVICEID".equals(fieldName)) { //Related Data
				HashMap<Long,String> valuesMap = (HashMap<Long, String>)field.getValue();
				JSONArray outputList = new JSONArray();
				if(valuesMap!=null) {
					Iterator<Long> valuesItr = valuesMap.keySet().iterator();
					while(valuesItr.hasNext()) {
						Long id = valuesItr.next();
						String name = valuesMap.get(id);
						JSONObject output = new JSONObject();
						output.put("id", id);
						output.put("name", name);
						outputList.put(output);
					}
				}
				change.put(attributeName, outputList);
				continue;
			}
			// Stage, status and status comments are grouped under a nested "state" object instead
			// of being set at the top level.
			if("WFSTAGEID".equals(fieldName) || "WFSTATUSID".equals(fieldName) || "STATUSCOMMENTS".equals(fieldName)) { //state
				Object value = field.getValue() == null ? JSONObject.NULL:field.getValue();
				changeState.put(attributeName, value);
				continue;
			}
			if(field.getIsUDF()) {// custom fields
				JSONObject customField = new JSONObject();
				customField.put("name",fieldName);
				customField.put("label",field.getDisplayName());
				Object value = field.getValue() == null ? JSONObject.NULL:field.getValue();
				// Date custom fields also get display_value. A stored value below 1 is treated as
				// unset, so value and display_value are both null; for example 0 gives
				// {"value":null,"display_value":null}.
				if(fieldName.startsWith("UDF_DATE")) {
					Object displayValue = JSONObject.NULL;
					if(value != JSONObject.NULL) {
						Long dateLongValue = (Long)value;
						if(dateLongValue < 1) {
							value = JSONObject.NULL;
						}else {
							displayValue = ServiceDeskUtil.getTimeAsString(userId, dateLongValue,"-");
						}
					}
					customField.put("display_value", displayValue);
				}
				customField.put("value", value);
				customFields.put(customField);
				continue;
			}
			// A GROUPID whose string form is "0" is emitted as JSON null, the same as a missing
			// value.
			Object value =  field.getValue() == null || ("GROUPID".equals(fieldName) && "0".equals(field.getValue().toString())) ? JSONObject.NULL:field.getValue();
			change.put(attributeName, value);
		}
		// The state and custom_fields keys are added only when they have entries, so clients must
		// allow for them to be absent.
		if(changeState.length() != 0) {
			change.put("state", changeState);
		}
		if(customFields.length() != 0) {
			change.put("custom_fields", customFields);
		}
		//roles is a non template field. Adding only if requested explicitly.
		if(fieldsRequired != null && fieldsRequired.contains("roles")) {
			/**
			* Response json object format for roles -
			*
			*[{
			*id:1
			*name:"CAB"
			*users:[{"id":1,"name":"John"},{"id":2,"name":"Scott"}]}
			*,{
			*id:2,
			*name:"Implemenntation Team"
			*users:[{"id":3,"name":"Nick"},{"id":4,"name":"Josh"}]
			*}]
			*
			*/

			//Get all role's name vs id map(both predefined and custom roles)
			JSONArray roles = new JSONArray();
			ReadOnlyMap<Long,String> rolesVsName = cmAcc.getRoleIdVsInternalName();
			// The CAB lists come back as two parallel lists, "list" holding user ids as strings
			// and "username" holding names; index i in each describes the same user.
			HashMap<String,ArrayList> cab = cmAcc.getMailList(changeId);
			ArrayList cabUserName = cab.get("username");
			ArrayList<String> cabUserIds = cab.get("list");
			// Each entry becomes [Long id, name], the same two-element shape that the role maps
			// use, so the output loop reads both kinds alike.
			ArrayList cabUsersValueList = new ArrayList();
			for(int i=0; i<cabUserIds.size(); i++) {
				ArrayList userValue = new ArrayList();
				userValue.add(Long.parseLong(cabUserIds.get(i)));
				userValue.add( cabUserName.get(i));
				cabUsersValueList.add(userValue);

			}
			// The CAB role id is found by its internal name "CAB"; if none matches, CAB users are
			// not added under any role.
			Long cabRoleId = null; 
			Iterator itr = rolesVsName.entrySet().iterator();
			while(itr.hasNext()) {
				Map.Entry role = (Map.Entry)itr.next();
				if("CAB".equals(role.getValue())) {
						cabRoleId = (Long)role.getKey();
						break;
				}
			}
			// Later puts win: CM/CO/CR values override getChangeRoles entries with the same role
			// id, and the CAB list overrides both.
			HashMap<Long,ArrayList> rolesValueMap = cmAcc.getChangeRoles(changeId);
			rolesValueMap.putAll(cmAcc.getCmCoCrValuesInHM(changeId));
			if(cabRoleId != null) {
				rolesValueMap.put(cabRoleId, cabUsersValueList);
			}

			// Output covers every role that getAllChangeRoles(false) returns, so a role with no
			// users still appears with an empty users array.
			HashMap<Long, String> rolesVsDispName = cmAcc.getAllChangeRoles(false);
			Iterator<Long> changeRolesItr = rolesVsDispName.keySet().iterator();
			while(changeRolesItr.hasNext()) {
				JSONArray users = new JSONArray();
				Long roleId = changeRolesItr.next();
				ArrayList<ArrayList> usersValueList = rolesValueMap.get(roleId);
				for(int i=0; usersValueList != null && i<usersValueList.size(); i++) {
					ArrayList userValue = usersValueList.get(i);
					JSONObject user = new JSONObject();
					user.put("id", userValue.get(0));
					user.put("name",userValue.get(1));
					users.put(user);
				}
				JSONObject role = new JSONObject();
				role.put("id",roleId);
				role.put("name",rolesVsDispName.get(roleId));
				role.put("users",users);
				roles.put(role);
			}
			change.put("roles",roles);
		}
		return change;
	}

	/**
	 *@param configType
	 *@param configId 
	 *@return change configType displayName
	 */
	public String getChgConfigDisplayName(String configType, Long configId) throws Exception {
		String dispStrOfconfig = null;
		ReadOnlyMap configIdVsDispnameMap = null;
		// The configType must be a key of chgConfigMethodMap; the looked-up method is called with
		// no arguments on cmAcc.
		Method configMethod = cmAcc.getClass().getMethod(chgConfigMethodMap.get(configType));
		configIdVsDispnameMap = (ReadOnlyMap)configMethod.invoke(cmAcc);
		if(configIdVsDispnameMap!=null) {
			// Returns null when the map is null or holds no entry for configId, which tells
			// replaceReferEntities to leave the raw id in place.
			dispStrOfconfig = (String)configIdVsDispnameMap.get(configId);
		}
		return dispStrOfconfig;
	}

	/**
	 *@param configType
	 *@param configId
	 *@return id display name
	 */
	private String getCommonConfigDisplayName(String configType, Long configId) throws Exception {
		// Dispatches on the table-style type name to the matching getDisp*Name helper; an unlisted
		// type yields "-".
		if("Helpdesk_Priority".equals(configType)) {
			return getDispPriorityName(configId);
		}
		if("Helpdesk_Site".equals(configType)) {
			return getDispSiteName(configId);
		}
		if("Support_Group".equals(configType)) {
			return getDispGroupName(configId);
		}
		if("Helpdesk_Category".equals(configType)) {
			return getDispCategoryName(configId);
		}
		if("Helpdesk_Subcategory".equals(configType)) {
			return getDispSubCategoryName(configId);
		}
		if("Helpdesk_Item".equals(configType)) {
			return getDispItemName(configId);
		}
		if("Helpdesk_Urgency".equals(configType)) {
			return getDispUrgencyName(configId);
		}
		if("Helpdesk_Impact".equals(configType)) {
			return getDispImpactName(configId);
		}
		return "-";
	}

	/**
	 * Rewrites changeRequest in place, recursing into nested objects such as "state". Each
	 * attribute's type comes from typesMap, keyed by the client attribute name.
	 */
	private void replaceReferEntities(JSONObject changeRequest,	HashMap<String, String> typesMap, Long userId) throws Exception {
		Iterator<String> chgAttributes = changeRequest.keys();
		while (chgAttributes.hasNext()) {
			String attribute = chgAttributes.next();
			Object value = changeRequest.get(attribute);
			if (value instanceof JSONObject) {
				// The nested object is changed in place, so the parent already holds the rewritten
				// version when the loop goes on.
				replaceReferEntities((JSONObject) changeRequest.get(attribute), typesMap, userId);
			}
			String attributeType = typesMap.get(attribute);
			String nameOfReferEntity = null;
			if (attributeType != null && "DateTime".equals(attributeType)) {
				// Accepts a Long or any value whose string form parses as a long; for example the
				// string "1700000000000" becomes a Long before formatting.
				Long dateLongValue = changeRequest.get(attribute) instanceof Long ? (Long) changeRequest.get(attribute) : new Long(changeRequest.get(attribute).toString());
				String displayDate = ServiceDeskUtil.getTimeAsString(userId, dateLongValue, "-");
				// As in getChange, a date below 1 counts as unset and is replaced with JSON null
				// instead of a value/display_value pair.
				if(dateLongValue < 1) {
					changeRequest.put(attribute, JSONObject.NULL);
					continue;
				}
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("value", dateLongValue);
				jsonObject.put("display_value", displayDate);
				changeRequest.put(attribute, jsonObject);
				continue;
			}

			// Only Helpdesk_* types and Support_Group (any case) are looked up, and JSON null
			// values are skipped, so their ids stay as they are.
			if (attributeType != null && value != JSONObject.NULL && (attributeType.startsWith("Helpdesk_") || attributeType.equalsIgnoreCase("Support_Group"))) {
				try {
					// Helpdesk_ReasonForChange needs its own check because it does not start with
					// Helpdesk_Change. For example, type Helpdesk_ChangeRisk with value 3 resolves
					// through getAllRiskDetails and becomes {"id":3,"name":...} if found.
					if (attributeType.startsWith("Helpdesk_Change") || attributeType.equals("Helpdesk_ReasonForChange")) {
						// The value must already be a Long; any other numeric type fails the cast
						// and the exception propagates.
						nameOfReferEntity = getChgConfigDisplayName(attributeType, (Long) value);
					} else {
						nameOfReferEntity = getCommonConfigDisplayName(attributeType, (Long) value);
					}
				} catch (Exception e) {
					throw e;
				}
			}

			// An attribute is replaced only when a display name was found; a null name leaves the
			// raw id, while "-" from the helpers is still wrapped.
			if (nameOfReferEntity != null) {
				JSONObject referEntity = new JSONObject();
				referEntity.put("id", value);
				referEntity.put("name", nameOfReferEntity);
				changeRequest.put(attribute, referEntity);
			}
		}

	}

	/** 
	 *@param changeId 
	 *@param fields_required
	 *@param userId
	 *@return change details request
	 */
	public JSONObject getChange(Long changeId, ArrayList<String> fields_required, Long userId) throws Exception {
		JSONArray statusMsgs = new JSONArray();
		JSONObject changeRequest = null;
		boolean success = false;
		SDResourceBundle bnd = new SDResourceBundle(userId);
		try {
			// The executor is built only to get its field type and name mappings; its constructor
			// arguments are not used elsewhere here.
			SDPAPIV2ChangeExecutor chgExecutor = new SDPAPIV2ChangeExecutor(null, null);
			HashMap<String, String> typeMap = chgExecutor.getFieldTypeMap();
			HashMap<String, String> serverToClientParamMap = chgExecutor.getServerToClientParamMappings();
			// Passing null for include has no effect, because the five-argument getChange never
			// reads that parameter.
			changeRequest = getChange(changeId, fields_required, null, userId, serverToClientParamMap);
			replaceReferEntities(changeRequest, typeMap, userId);
			success = true;
			JSONObject message = new JSONObject();
			message.put("type", "success");
			message.put("message", bnd.getString("sdp.api.change.get.success"));
			statusMsgs.put(message);
		} catch (JSONException e) {
			logger.log(Level.SEVERE, "JSON parse exception occured when get Change from custom trigger: " + e.getMessage());
			e.printStackTrace();
			JSONObject message = new JSONObject();
			message.put("type", "failed");
			message.put("message", bnd.getString("sdp.api.change.json.parse.error"));
			statusMsgs.put(message);
		} catch (ServiceDeskException e) {
			logger.log(Level.SEVERE, "SD exception occured when get Change from custom trigger: " + e.getMessage());
			e.printStackTrace();
			String statusmsg = "";
			// Failures are mapped to localized messages: a message starting "No change exists"
			// gives the not-exists text, a message that starts with the no-permission key is
			// itself used as the bundle key, and anything else gives the generic server error.
			if (e.getMessage().startsWith("No change exists")) {
				statusmsg = bnd.getString("sdp.api.change.get.notexists");
			} else if (e.getMessage().startsWith("sdp.api.change.get.nopermission")) {
				statusmsg = bnd.getString(e.getMessage());
			} else {
				statusmsg = bnd.getString("sdp.api.change.server.error");
			}
			JSONObject message = new JSONObject();
			message.put("type", "failed");
			message.put("message", statusmsg);
			statusMsgs.put(message);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occured when get Change from custom trigger: " + e.getMessage());
			e.printStackTrace();
			JSONObject message = new JSONObject();
			message.put("type", "failed");
			message.put("message", bnd.getString("sdp.api.change.server.error"));
			statusMsgs.put(message);
		}
		JSONObject response_status = new JSONObject();
		response_status.put("id", changeId);
		response_status.put("status", success ? "success" : "failed");
		response_status.put("messages", statusMsgs);
		JSONObject response = new JSONObject();
		response.put("response_status", response_status);
		// On failure changeRequest is still null, and org.json's put with a null value removes the
		// key, so the response then has no "change" entry.
		response.put("change", changeRequest);
		return response;
	}

	/**
	 *@param idValue 
	 *@return Category DisplayName
	 */
	public String getDispCategoryName(Long idValue) throws Exception {
		// Each getDisp*Name helper returns "-" for a null id and may return null when the
		// definition table has no entry for the id.
		if (idValue == null) {
			return "-";
		}
		WorkOrderUtil wc = WorkOrderUtil.getInstance();
		Hashtable ht = wc.categoryDefinition(idValue, true);
		return (String) ht.get(idValue);
	}

	/**
	 *@param idValue 
	 *@return sub Category DisplayName
	 */
	public String getDispSubCategoryName(Long idValue) throws Exception {
		if (idValue == null) {
			return "-";
		}
		WorkOrderUtil wc = WorkOrderUtil.getInstance();
		Hashtable ht = wc.subCategoryDefinition(idValue, true);
		return (String) ht.get(idValue);
	}

	/**
	 *@param idValue 
	 *@return Item DisplayName
	 */
	public String getDispItemName(Long idValue) throws Exception {
		if (idValue == null) {
			return "-";
		}
		WorkOrderUtil wc = WorkOrderUtil.getInstance();
		Hashtable ht = wc.itemDefinition(idValue, true);
		return (String) ht.get(idValue);
	}

	/**
	  *@param idValue 
	  *@return site DisplayName
	 */
	public String getDispSiteName(Long idValue) throws Exception {
		if (idValue == null) {
			return "-";
		}
		// Site id 0 gets fixed English text rather than a lookup.
		if (idValue == 0L) {
			return "Not associated to any site";
		}

		ServiceDeskUtil sdu = ServiceDeskUtil.getInstance();
		return sdu.getSiteName(idValue);
	}

	/** 
	 *Get the displayName of the group with the given group Id
	 *@param groupid
	 *@return group DisplayName
	 */
	public String getDispGroupName(Long groupid) throws Exception {
		if (groupid == null) {
			return "-";
		}

		WorkOrderUtil wc = WorkOrderUtil.getInstance();
		Map map = wc.groupDefinition();
		return (String) map.get(groupid);
	}

	/**
	 *@param idValue 
	 *@return impact DisplayName
	 */
	public String getDispImpactName(Long idValue) throws Exception {
		if (idValue == null) {
			return "-";
		}
		Hashtable ht = SDUtil.impactDefinition(idValue, true);

		return (String) ht.get(idValue);
	}

	/** 
	 *Get the displayName of the priority with the given priority Id
	 * @param priorityid
	 * @return priority DisplayName
	 */
	public String getDispPriorityName(Long priorityid) throws Exception {
		if (priorityid == null) {
			return "-";
		}

		WorkOrderUtil wc = WorkOrderUtil.getInstance();
		// Unlike the category lookups, this fetches the priority table without filtering by id and
		// then picks the entry.
		Map map = wc.priorityDefinition(null, true);
		return (String) map.get(priorityid);
	}

	/** 
	 *Get the displayName of the urgency with the given urgency Id
	 * @param idValue
	 * @return urgency DisplayName
	 */
	public String getDispUrgencyName(Long idValue) throws Exception {
		if (idValue == null) {
			return "-";
		}

		// The instance is requested but unused; the urgency lookup itself is static.
		SDUtil.getInstance();
		Hashtable ht = SDUtil.urgencyDefinition(idValue, true);
		return (String) ht.get(idValue);
	}

	/**
	 *@param changeId 
	 *@param changeJSON 
	 *@param userId 
	 */
	public void updateChange(Long changeId, JSONObject changeJSON, Long userId, SDResourceBundle bnd) throws Exception {
		// Only the "roles" key is acted on; other keys in changeJSON are ignored.
		if(changeJSON.has("roles")) {
			updateChangeRoles(changeId, changeJSON.getJSONArray("roles"), userId, bnd);
		}
		
	}
	
	/**
	 * Expects each role to already carry a numeric "id" and each user an "id", as
	 * updateChangeFromCustomTrigger ensures. Any rejected user throws before anything is written,
	 * so partial input never reaches cmAcc.
	 */
	public void updateChangeRoles(Long changeId, JSONArray inputRoles,Long userId, SDResourceBundle bnd)throws Exception{
		
		DataObject changeDO = cmAcc.getChangeDetailsTable(changeId);
		// A change without a ChangeDetails row is reported with the not-exists message.
		if(!changeDO.containsTable("ChangeDetails")){
			throw new ServiceDeskException(bnd.getString("sdp.api.change.get.notexists"));
		}

		Long siteId = (Long)changeDO.getFirstValue("ChangeDetails","SITEID");
		Long groupId = (Long)changeDO.getFirstValue("ChangeDetails","GROUPID");
		Long cmId = (Long)changeDO.getFirstValue("ChangeDetails","CHANGEMANAGERID");
		Long coId = (Long)changeDO.getFirstValue("ChangeDetails","TECHNICIANID");
		Long crId = (Long)changeDO.getFirstValue("ChangeDetails","INITIATORID");
		HashMap<Long,ArrayList> changeRoles =  cmAcc.getAllChangeRolesWithType(true,null);
		ReadOnlyMap<Long,String> rolesVsInternalName =  cmAcc.getRoleIdVsInternalName();
		// Index 0 is change manager, 1 is owner and 2 is requester; they start from the stored
		// values, so roles missing from the input keep their current users.
		Long[] cmCoCrVals = {cmId,coId,crId};
		HashMap<Long,String[]> otherRoles = new HashMap();
		ArrayList<String> cabUsersToAdded = new ArrayList<String>();
		ArrayList<String> cabUsersToRemoved = new ArrayList<String>();
		for(int i=0;  i< inputRoles.length(); i++) {
			JSONObject role = inputRoles.getJSONObject(i);
			Long roleId = role.getLong("id");
			String roleName = null;
			if(role.has("name")) {
				roleName = role.getString("name");
			}
			JSONArray usersList = role.getJSONArray("users");
			// Roles are told apart by internal name, not by the client-supplied name, which is
			// used only in error text.
			if("ChangeManager".equals(rolesVsInternalName.get(roleId))) {
				// An empty users list clears the role; otherwise only the first user is used and
				// any others are ignored.
				if(usersList.length() ==0 ) {
						cmCoCrVals[0] = null;
				}else{
					Long usrid = usersList.getJSONObject(0).getLong("id");
					// The change manager must hold the SDChangeManager role.
					if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDChangeManager", usrid)) {
						// The error names the user by email when the input has one, and falls back
						// to the id; the role falls back to its id when no name was sent.
						String userinerror = usersList.getJSONObject(0).has("email") ? usersList.getJSONObject(0).getString("email"):usrid.toString();
						roleName = roleName == null ? roleId.toString():roleName;
						throw new ServiceDeskException(bnd.getString("sdp.api.change.update.roles.error",new Object[]{userinerror,roleName}));
					}
					cmCoCrVals[0] = usrid;
				}
			}else if("ChangeOwner".equals(rolesVsInternalName.get(roleId))) {
				if(usersList.length() == 0) {
						cmCoCrVals[1] = null;
				}else{
					Long usrid = usersList.getJSONObject(0).getLong("id");
					// The owner must be a technician and, when the change has a group, related to
					// that group; otherwise the technician must be associated with the change's
					// site.
					if(!UserAdminUtil.getInstance().isTechnician(usrid) || !isValidTech(usrid, siteId, groupId)) {
						String userinerror = usersList.getJSONObject(0).has("email") ? usersList.getJSONObject(0).getString("email"):usrid.toString();
						roleName = roleName == null ? roleId.toString():roleName;
						throw new ServiceDeskException(bnd.getString("sdp.api.change.update.roles.error",new Object[]{userinerror,roleName}));
					}
					cmCoCrVals[1] = usrid;
				}
			}else if("ChangeRequester".equals(rolesVsInternalName.get(roleId))) {
				if(usersList.length() == 0) {
						cmCoCrVals[2] = null;
				}else{
					// The requester is taken without any role or site check.
					Long usrid = usersList.getJSONObject(0).getLong("id");	
					cmCoCrVals[2] = usrid;
				}	
			}else if("CAB".equals(rolesVsInternalName.get(roleId))) {
				Set<Long>  allCABMembersIds = cmAcc.getAllCABMembers().keySet();
				// This starts as the change's current CAB list; each user named in the input is
				// removed from it, so what is left are the members being dropped.
				cabUsersToRemoved = cmAcc.getChangeCAB(changeId);
				for(int j=0; j < usersList.length(); j++) {
					Long usrid = usersList.getJSONObject(j).getLong("id");							
					// Every CAB user must appear among all CAB members; a single unknown id
					// rejects the whole update.
					if(!allCABMembersIds.contains(usrid)) {
						String userinerror = usersList.getJSONObject(j).has("email") ? usersList.getJSONObject(j).getString("email"):usrid.toString();
						roleName = roleName == null ? roleId.toString():roleName;
						throw new ServiceDeskException(bnd.getString("sdp.api.change.update.roles.error",new Object[]{userinerror,roleName}));
					}
					if(cabUsersToRemoved.contains(usrid.toString())) {
						cabUsersToRemoved.remove(usrid.toString());
					}
					// All input CAB users are added to this list, including those already on the
					// CAB.
					cabUsersToAdded.add(usrid.toString());
				}
			}else{
				// The second element of the role's definition list gives which users it accepts:
				// TECH needs a technician tied to the change's site (no group check), ALL takes
				// anyone, and any other type collects no users.
				String userType = (String)changeRoles.get(roleId).get(1);
				ArrayList<String> usersIds = new ArrayList<String>();
				for(int j=0; j < usersList.length(); j++) {
					Long usrid = usersList.getJSONObject(j).getLong("id");	
					if("TECH".equals(userType)){
						if(!UserAdminUtil.getInstance().isTechnician(usrid) || !isValidTech(usrid, siteId, null) ) {
							String userinerror = usersList.getJSONObject(j).has("email") ? usersList.getJSONObject(j).getString("email"):usrid.toString();
							roleName = roleName == null ? roleId.toString():roleName;
							throw new ServiceDeskException(bnd.getString("sdp.api.change.update.roles.error",new Object[]{userinerror,roleName}));
						}
						usersIds.add(usrid.toString());
					}else if("ALL".equals(userType)) {
						usersIds.add(usrid.toString());
					}
				}
				if(usersIds.size() != 0) {
					otherRoles.put(roleId,usersIds.toArray(new String[usersIds.size()]));
				}else{
					// A role sent with no accepted users is recorded with null, which differs from
					// a role left out of the input entirely.
					otherRoles.put(roleId,null);
				}
			}	
		}
		Long oldCmId = (Long)changeDO.getFirstValue("ChangeDetails","CHANGEMANAGERID");
		Long oldCoId = (Long)changeDO.getFirstValue("ChangeDetails","TECHNICIANID");
		Long oldCrId = (Long)changeDO.getFirstValue("ChangeDetails","INITIATORID");
		// The stored manager/owner/requester ids are passed next to the requested ones, so
		// cmAcc.updateChangeRoles receives both.
		Long[] oldCmCoCr = {oldCmId, oldCoId, oldCrId};
		CMQueryUtil.getInstance().getValidCABMember(new ArrayList<String>());
		cmAcc.updateChangeRoles(cmCoCrVals, oldCmCoCr, cabUsersToAdded, otherRoles, changeId, userId);
		// Runs after the role update: each CAB member no longer listed has their approver info
		// deleted for this change.
		for(int k=0;k<cabUsersToRemoved.size();k++){
					CMApproval.getInstance().deleteApproverInfo(changeId, Long.parseLong(cabUsersToRemoved.get(k)), userId);
		}
	}
	
	public JSONObject updateChangeFromCustomTrigger(Long changeId, JSONObject input_data, Long userId) throws Exception {
		SDResourceBundle bnd = new SDResourceBundle(userId);
		JSONArray statusMsgs = new JSONArray();
		boolean success = false;
		try {
			JSONObject changeData = input_data;
			// The payload must wrap the change under a "change" key; without it a localized
			// entity-not-found error is raised.
			if(!input_data.has("change")) {
				throw new ServiceDeskException(bnd.getString("sdp.api.change.error.entity.notfound",new Object[]{"Change"}));
			}
			changeData = input_data.getJSONObject("change");
			// A missing or non-array "roles" throws JSONException, which is reported with the JSON
			// parse error message.
			JSONArray roles = changeData.getJSONArray("roles");		
			for(int i=0; roles !=JSONObject.NULL && i < roles.length(); i++) {
				JSONObject role = roles.getJSONObject(i);
				// A role sent by id must be a known change role. A role sent by name is resolved
				// to its id, which is written into the input so updateChangeRoles can read "id".
				if(role.has("id")) {
					Long roleId = role.getLong("id");
					if(!validateRoleId(roleId)) {
						throw new ServiceDeskException(bnd.getString("sdp.api.change.error.attribute.invalid.values",new Object[]{"roles","id",roleId.toString()}));
					}
				}else if(role.has("name")) {
					String roleName = role.getString("name");
					Long roleId = getRoleId(roleName);	
					if(roleId == null) {
						throw new ServiceDeskException(bnd.getString("sdp.api.change.error.attribute.invalid.values",new Object[]{"roles","name",roleName}));
					}
					// changeData's role i is the same object as role, so the id written here is
					// visible through role right away.
					changeData.getJSONArray("roles").getJSONObject(i).put("id",roleId);
				}else{
					throw new ServiceDeskException(bnd.getString("sdp.api.change.error.attribute.notfound",new Object[]{"roles.id or roles.name"}));
				}	
				JSONArray users = null;
				if(role.has("users")) {
					users = role.getJSONArray("users");
				}else{	
					throw new ServiceDeskException(bnd.getString("sdp.api.change.error.attribute.notfound",new Object[]{"roles.users"}));
				}
				for(int j=0; j < users.length(); j++) {
					JSONObject user = users.getJSONObject(j);
					if(user.has("id")) {
						Long usrid = user.getLong("id");		
						// A user sent by id must be active. A user sent by email is resolved to an
						// id, which is written back into the same users entry.
						if(!isUserExists(usrid)){
							throw new ServiceDeskException(bnd.getString("sdp.api.change.error.attribute.invalid.values",new Object[]{"roles.users","id",usrid.toString()}));
						}
					}else if(user.has("email")) {	
						String mailId = user.getString("email");
						Long usrid = HdServiceDeskUtil.getInstance().getUserIdForMail(mailId);
						if(usrid == null ) {
							throw new ServiceDeskException(bnd.getString("sdp.api.change.error.attribute.invalid.values",new Object[]{"roles","email",mailId}));
						}
						changeData.getJSONArray("roles").getJSONObject(i).getJSONArray("users").getJSONObject(j).put("id",usrid);
					}else{
						throw new ServiceDeskException(bnd.getString("sdp.api.change.error.attribute.notfound",new Object[]{"roles.users.id or roles.users.mail"}));
					}		
				}
			}
			// Updates happen only after every role and user in the input has passed validation.
			updateChange(changeId, changeData, userId, bnd);
			JSONObject message = new JSONObject();
			message.put("type", "success");
			message.put("message", bnd.getString("sdp.api.change.update.success"));
			statusMsgs.put(message);
			success = true;
		} catch (JSONException e) {
			logger.log(Level.SEVERE, "JSON parse exception occured when updating Change from custom trigger: " + e.getMessage());
			e.printStackTrace();
			JSONObject message = new JSONObject();
			message.put("type", "failed");
			message.put("message", bnd.getString("sdp.api.change.json.parse.error"));
			statusMsgs.put(message);
		} catch (ServiceDeskException e) {
			logger.log(Level.SEVERE, "SD exception occured when updating Change from custom trigger: " + e.getMessage());
			e.printStackTrace();
			JSONObject message = new JSONObject();
			message.put("type", "failed");
			// Messages thrown above are already localized, so they are passed through as they are;
			// only a message starting with the no-permission key is looked up in the bundle.
			String statusmsg = e.getMessage();
			if(statusmsg != null && statusmsg.startsWith("sdp.api.change.get.nopermission")) {
				statusmsg = bnd.getString(statusmsg);
			}
			message.put("message", statusmsg);
			statusMsgs.put(message);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occured when updating Change from custom trigger: " + e.getMessage());
			e.printStackTrace();
			JSONObject message = new JSONObject();
			message.put("type", "failed");
			message.put("message", bnd.getString("sdp.api.change.server.error"));
			statusMsgs.put(message);
		}
		JSONObject responseStatus = new JSONObject();
		responseStatus.put("id", changeId);
		responseStatus.put("status", success ? "success" : "failed");
		responseStatus.put("messages", statusMsgs);
		// Unlike the read path, this response carries only response_status.
		JSONObject response = new JSONObject();
		response.put("response_status", responseStatus);
		return response;
	}
		
	/**
	 * Returns true only if the cached user data holds an SDUser row whose STATUS matches ACTIVE.
	 */
	private boolean isUserExists(Long userId) throws Exception{
		DataObject allUserDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userId);
		Row userRow = allUserDO.getRow("SDUser",new Criteria(Column.getColumn("SDUser", "STATUS"),"ACTIVE",0));	
		logger.log(Level.INFO,""+userRow);
		if(userRow!=null){
			return true;
		}
		return false;
	}
	
	/**
	 * With a group, checks the technician against that group only; without one, checks the
	 * technician against the site.
	 */
	private boolean  isValidTech(Long techId, Long siteId, Long groupId) throws Exception{
		AeSdpBridgeImpl sdpBridge =  new AeSdpBridgeImpl();
		if(groupId!=null) {
			return sdpBridge.isGTRelated(groupId,techId);
		}
		return HdServiceDeskUtil.getInstance().isTechAssociatedtoSite(techId,siteId);
	}
	
	/**
	 * Accepts only ids present in getAllChangeRoles(true).
	 */
	private boolean validateRoleId(Long roleId) throws Exception{
		HashMap<Long, String> rolesVsDispName = cmAcc.getAllChangeRoles(true);
		if(rolesVsDispName.containsKey(roleId)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Compares the name with display names exactly, case included. If several roles share a name,
	 * the one returned depends on map iteration order; null means no match.
	 */
	private Long getRoleId(String name) throws Exception {
		Long roleId = null;
		HashMap<Long, String> rolesVsDispName = cmAcc.getAllChangeRoles(true);
		for (Map.Entry<Long, String> entry : rolesVsDispName.entrySet()) {
    			if(name.equals(entry.getValue())) {
    				roleId = entry.getKey();
    			}
		}
		return roleId;
	}
}
