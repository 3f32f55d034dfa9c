/*
 * Builds JSON views of a change request for the v2 API and for custom triggers, and writes role
 * assignments from trigger input back to the change. On the read path the four-argument getChange
 * calls the six-argument builder, which turns the change's field details into JSON. For custom
 * triggers, replaceReferEntities then swaps raw ids and dates for objects that carry display
 * names, and the result is wrapped with a response_status block. getChangeRequest and
 * getChangeRequestTrimmed are built on that path. On the write path, updateChangeFromCustomTrigger
 * resolves role names and user emails to ids and then calls updateChange, which runs
 * updateChangeRoles to check each user against the rules for that role and pass the new holders to
 * the access layer. The access, admin and reflection-map collaborators are static fields that the
 * constructor fills, and getInstance runs that constructor once.
 */
package com.calvodex.servicedesk.change.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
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
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.change.SDPAPIV2ChangeExecutor;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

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

public class ChangeAPI 
{
	private static Logger logger = Logger.getLogger(ChangeAPI.class.getName());
	/**
	 * Lazily created singleton returned by getInstance.
	 */
	private static ChangeAPI chgAPI = null;
	private static AccessTheChange cmAcc = null;
	/**
	 * Maps a refer-entity type name, as it appears in the field type map, to a no-argument method
	 * on the change access object that returns an id-to-display-name map. getChgConfigDisplayName
	 * looks these methods up by name, so each listed method must exist with no parameters and must
	 * return a ReadOnlyMap.
	 */
	private static HashMap<String, String> chgConfigMethodMap = null;
	private static ChangeAdminUtil cmAdmin = null;
	
	/**
	 * Fills the static collaborators shared by every instance, so constructing a second ChangeAPI
	 * replaces them for all callers.
	 */
	public ChangeAPI() throws Exception
	{
		cmAcc = AccessTheChange.getInstance();
		chgConfigMethodMap = new HashMap<String, String>();
		cmAdmin = ChangeAdminUtil.getInstance();
		chgConfigMethodMap.put("ReferEntity_ChangeType", "getAllChangeTypeDefinition");
		chgConfigMethodMap.put("ReferEntity_ChangeRisk", "getAllRiskDetails");
		chgConfigMethodMap.put("ReferEntity_ReasonForChange", "getAllReasonForChangeDetails");
		chgConfigMethodMap.put("ReferEntity_ChangeStage", "getAllStageDefinition");
		chgConfigMethodMap.put("ReferEntity_ChangeStatus", "getAllStatusDefinition");
		chgConfigMethodMap.put("ReferEntity_ChangeTemplate", "getAllTemplates");
		chgConfigMethodMap.put("ReferEntity_ChangeWorkflow", "getAllWorkFlows");
	}

	/**
	 * The change's fields to their types in the API, as the v2 change executor gives them.
	 */
	public static HashMap<String, String> attributesType = null;

	/**
	 * Runs once when the class loads. If the executor fails, the error is only logged and
	 * attributesType stays null.
	 */
	static
	{
		try
		{
			attributesType = new SDPAPIV2ChangeExecutor(new SDPAPIForm(null, 2)).getFieldTypeMap();
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "The change's field types could not be read", e);
		}
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized ChangeAPI getInstance() throws Exception
	{
		if(chgAPI == null)
		{
			chgAPI = new ChangeAPI();
		}
		return chgAPI;
	}
	
	/**
	 * Builds the change object itself. It starts with the id, adds the common fields, then walks
	 * the template fields with a special case for each kind of field. Roles are added only when
	 * asked for. Each server field name is renamed through serverToClientAttrNames when that map
	 * has an entry for it, and keeps its server name otherwise.
	 */
	public JSONObject getChange(Long changeId, ArrayList<String> fieldsRequired, ArrayList<String> include, Long userId, HashMap<String, String> serverToClientAttrNames, boolean isCustomTrigger) throws Exception
	{
		JSONObject change = new JSONObject();
		
		// The returned map must hold both the COMMON_FIELDS and the TEMPLATE_FIELDS lists, because
		// both are iterated without a null check.
		HashMap basicFields = cmAcc.getBasicChangeDetails(changeId.toString(), userId);
		change.put("id", changeId);
		
		ArrayList<FieldDetail> commonFields = (ArrayList<FieldDetail>) basicFields.get("COMMON_FIELDS");
		for(Iterator<FieldDetail> fieldsItr = commonFields.iterator(); fieldsItr.hasNext();)
		{
			FieldDetail field = fieldsItr.next();
			String fieldName = field.getName();
			// Example: if the map holds TITLE→title, the value is stored under "title"; a name
			// with no entry in the map is stored unchanged.
			String attributeName = serverToClientAttrNames.get(fieldName) != null ? serverToClientAttrNames.get(fieldName) : fieldName;
			Object value = field.getValue() == null ? JSONObject.NULL : field.getValue();
			// These two flags become booleans, and only the string "true" gives true. A null field
			// value has already been turned into JSONObject.NULL at this point, and that gives
			// false, as does "false" or any other value.
			if("ISEMERGENCY".equals(fieldName) || "ISRETROSPECTIVE".equals(fieldName))
			{
				value = "true".equals(value);
			}
			change.put(attributeName, value);
		}
		
		JSONArray customFields = new JSONArray();
		JSONObject changeState = new JSONObject();
		ArrayList<FieldDetail> tpltFields = (ArrayList<FieldDetail>) basicFields.get("TEMPLATE_FIELDS");
		Object stageID = null;
		ServiceDeskUtil serviceDeskUtil = ServiceDeskUtil.getInstance();
		for(Iterator<FieldDetail> fieldsItr = tpltFields.iterator(); fieldsItr.hasNext();)
		{
			FieldDetail field = fieldsItr.next();
			String fieldName = field.getName();
			String attributeName = serverToClientAttrNames.get(fieldName) != null ? serverToClientAttrNames.get(fieldName) : fieldName;

			// Requester, owner and manager ids are not written as plain fields. When roles are
			// requested, the roles block reports them through getCmCoCrValuesInHM. Fields at
			// position -1 are left out entirely.
			if("INITIATORID".equals(fieldName) || "TECHNICIANID".equals(fieldName) || "CHANGEMANAGERID".equals(fieldName) || field.getPosition() == -1)
			{
				continue;
			}
			else if("ASSETID".equals(fieldName) || "SERVICEID".equals(fieldName))
			{
				// Asset and service values are id-to-name maps that become arrays of {id, name}. A
				// null map gives an empty array, so the key is always present. The order of the
				// array follows HashMap iteration.
				HashMap<Long,String> valuesMap = (HashMap<Long,String>)field.getValue();
				JSONArray outputList = new JSONArray();
								
				if(valuesMap != null)
				{
					for(Iterator<Long> valuesItr = valuesMap.keySet().iterator();valuesItr.hasNext();)
					{
						Long id = valuesItr.next();
						String name = valuesMap.get(id);
						JSONObject output = new JSONObject();
						output.put("id", id);
						output.put("name", name);
						outputList.put(output);
					}
				}
				change.put(attributeName, outputList);
			}
			else if(!isCustomTrigger && "WFSTAGEID".equals(fieldName))
			{
				Object value = field.getValue() == null ? JSONObject.NULL : field.getValue();
				if(value != JSONObject.NULL)
				{
					String stageName = cmAdmin.getStageDisplayName((Long) value, Boolean.TRUE);
					JSONObject stageJson = new JSONObject();
					stageID = value;
		      		stageJson.put("id", value);
		      		stageJson.put("name", stageName);
		      		
		      		change.put("stage", stageJson);
				}					
			}
			else if(!isCustomTrigger && "WFSTATUSID".equals(fieldName))
			{
				Object value = field.getValue() == null ? JSONObject.NULL : field.getValue();
				if(value != JSONObject.NULL)
				{
					CMQueryUtil.getInstance().getStageStatusModelforutil();
					
					String changeStatus = cmAcc.getStatusDisplayName((Long)value, Boolean.TRUE);
					JSONObject statusJson = new JSONObject();
					statusJson.put("id", value);
					statusJson.put("names", changeStatus);
					change.put("status", statusJson);
				}					
			}
			else if(!isCustomTrigger && "CHANGETYPEID".equals(fieldName))
			{
				Object value = field.getValue() == null ? JSONObject.NULL : field.getValue();
				
				if(value != JSONObject.NULL)
				{
					DataObject statusDO = CMQueryUtil.getInstance().getChangeTypeDO();
					Criteria cri = new Criteria(Column.getColumn("ChangeTypeDefinition", "CHANGETYPEID"),value,QueryConstants.EQUAL);
					if(statusDO.containsTable("ChangeTypeDefinition")){
						Row typeRow = statusDO.getRow("ChangeTypeDefinition", cri);
						if(typeRow != null){
							JSONObject typeJson = new JSONObject();
							typeJson.put("id", typeRow.get("CHANGETYPEID"));
							typeJson.put("name", typeRow.get("NAME"));
							typeJson.put("color", typeRow.get("COLORCODE"));
							typeJson.put("pre_approved", typeRow.get("ISPREAPPROVED"));
							change.put("type", typeJson);
						}
					}
				}
				else
				{
					change.put("type", value);
				}
			}
			else if(isCustomTrigger && ("WFSTAGEID".equals(fieldName) || "WFSTATUSID".equals(fieldName) || "STATUSCOMMENTS".equals(fieldName)))
			{
				Object value = field.getValue() == null ? JSONObject.NULL : field.getValue();
				changeState.put(attributeName, value);
			}
			else if(field.getIsUDF())
			{
				JSONObject customField = new JSONObject();
				customField.put("name", fieldName);
				customField.put("label", field.getDisplayName());
									
				Object value = field.getValue() == null ? JSONObject.NULL : field.getValue();
				// Date fields also get a display_value. A stored value below 1 counts as no date.
				// For example, 0 makes both value and display_value NULL, while a positive epoch
				// value is formatted for the user with "-" as the fallback text.
				if(fieldName.startsWith("UDF_DATE"))
				{
					Object displayValue = JSONObject.NULL;
					if(value != JSONObject.NULL)
   					{
					  	Long dateLongValue = (Long)value;
					  	if (dateLongValue < 1)
    					{
    					value = JSONObject.NULL;
    					}
					  	else
					  	{
					  		displayValue = serviceDeskUtil.getTimeAsString(userId, dateLongValue, "-");
					  	}
   					}
					customField.put("display_value", displayValue);
				}
				customField.put("value", value);
				customFields.put(customField);
			}
			else
			{
				// The && binds tighter than the ||, so the value becomes NULL when it is null, or
				// when the field is GROUPID and holds 0. Any other value is written unchanged.
				Object value = field.getValue() == null || "GROUPID".equals(fieldName) && "0".equals(field.getValue().toString()) ? JSONObject.NULL : field.getValue();
				change.put(attributeName, value);
			}
		}
		
		// The "state" and "custom_fields" keys are added only when they have entries, so an empty
		// collection leaves the key absent.
		if(changeState.length() != 0)
		{
			change.put("state", changeState);
		}
		
		if(customFields.length() != 0 )
		{
			change.put("custom_fields", customFields);
		}
		
		// Roles are built only when fieldsRequired names "roles". A null list skips this block.
		if(fieldsRequired != null && fieldsRequired.contains("roles"))
		{
			JSONArray roles = new JSONArray();

			// Merges three role-id-to-users maps: general roles, then manager/owner/requester,
			// then CAB. A later putAll replaces an earlier entry for the same role id. Each user
			// entry is a list holding the id at index 0 and the name at index 1, and the
			// non-trigger branch also reads an email at index 2.
			HashMap<Long, ArrayList> rolesValueMap = cmAcc.getChangeRoles(changeId);
			rolesValueMap.putAll(cmAcc.getCmCoCrValuesInHM(changeId));
			rolesValueMap.putAll(CMQueryUtil.getInstance().getCabIDVsUsers(changeId));
			
			// Trigger form: one entry for each role that getAllChangeRoles(false) returns, with a
			// users array that may be empty. Roles present in the merged map but absent from that
			// list are not output.
			if(isCustomTrigger == true)
			{
				HashMap<Long, String> rolesVsDispName = cmAcc.getAllChangeRoles(false);
				for(Iterator<Long> changeRolesItr = rolesVsDispName.keySet().iterator();changeRolesItr.hasNext();)
				{
					JSONArray users = new JSONArray();
					Long roleId = changeRolesItr.next();
					
					ArrayList<ArrayList> usersValueList = rolesValueMap.get(roleId);
					
					for(int i = 0;usersValueList != null && i < usersValueList.size();i++)
					{
						ArrayList userValue = usersValueList.get(i);
						
						JSONObject user = new JSONObject();
						user.put("id", userValue.get(0));
						user.put("name", userValue.get(1));
						
						users.put(user);
					}
					
					JSONObject role = new JSONObject();
					role.put("id", roleId);
					role.put("name", rolesVsDispName.get(roleId));
					role.put("users", users);
					roles.put(role);
				}
				change.put("roles", roles);
			}
			else
			{
				// API form: one flat entry for each (role, user) pair. The role's name and user
				// type come from index 0 and index 1 of getAllChangeRolesWithType. For example, a
				// role with two users yields two entries and a role with no users yields none.
				Iterator<Long> changeRolesItr = rolesValueMap.keySet().iterator();
				Long roleId;
				ArrayList<ArrayList> usersValueList;
				HashMap<Long, ArrayList> rolesVsDispName = cmAcc.getAllChangeRolesWithType(changeId, true, null);
				JSONArray changeRolesJSON = new JSONArray();
				while(changeRolesItr.hasNext())
				{
					roleId = changeRolesItr.next();
					usersValueList = rolesValueMap.get(roleId);
					
					for(int i = 0;usersValueList != null && i < usersValueList.size();i++)
					{
						JSONObject changeRole = new JSONObject();
						
						JSONObject role = new JSONObject();
						role.put("id", roleId);
						role.put("name", rolesVsDispName.get(roleId).get(0));
						role.put("user_type", rolesVsDispName.get(roleId).get(1));
						
						ArrayList userValue = usersValueList.get(i);
						JSONObject user = new JSONObject();
						user.put("id", userValue.get(0));
						user.put("name", userValue.get(1));
						
						String emailID = (String)userValue.get(2);
						Object email = emailID == null ? JSONObject.NULL : emailID;
						user.put("email_id", email);
						
						changeRole.put("role", role);
						changeRole.put("user", user);
						
						changeRolesJSON.put(changeRole);
					}
				}
				// When no pair was produced, roles is set to NULL instead of an empty array.
				if(changeRolesJSON.length() == 0)
				{
					change.put("roles", JSONObject.NULL);
				}
				else
				{
					change.put("roles", changeRolesJSON);
				}
			}
		}
		
		return change;
	}

	/**
	 * Reduces the change to id, title, type, stage, status and three roles. It calls getChange
	 * with isCustomTrigger false, so refer ids stay raw. Each copied key must be present, because
	 * JSONObject.get throws for a missing key, and "roles" is present only when fieldsRequired
	 * names it.
	 */
	public JSONObject getChangeRequestTrimmed(Long changeId, ArrayList<String> fieldsRequired, Long userId) throws Exception
	{
		JSONObject changeJSON = (JSONObject)getChange(changeId, fieldsRequired, userId, Boolean.FALSE).get("change");
		JSONObject trimmedJSON = new JSONObject();
		trimmedJSON.put("id", changeJSON.get("id"));
		trimmedJSON.put("title", changeJSON.get("title"));
		trimmedJSON.put("type", changeJSON.get("type"));
		trimmedJSON.put("stage", changeJSON.get("stage"));
		trimmedJSON.put("status", changeJSON.get("status"));
		// A NULL roles value, meaning no pairs, is treated as an empty array.
		JSONArray roles = JSONObject.NULL.equals(changeJSON.get("roles")) ? new JSONArray() : (JSONArray)changeJSON.get("roles");
		JSONArray trimmedRoles = new JSONArray();
		for(int i=0;i<roles.length();i++){
			JSONObject role = (JSONObject)((JSONObject)roles.get(i)).get("role");
			// Keeps only the manager, requester and owner pairs, comparing the role's display name
			// without regard to case.
			if("ChangeManager".equalsIgnoreCase((String)role.get("name")) || "ChangeRequester".equalsIgnoreCase((String)role.get("name")) || "ChangeOwner".equalsIgnoreCase((String)role.get("name")))
			{
				trimmedRoles.put((JSONObject)roles.get(i));
			}
		}
		trimmedJSON.put("roles", trimmedRoles);
		return trimmedJSON;
	}
	
	/**
	 * Calls the access-object method mapped to configType through reflection and reads the id's
	 * name from the map it returns. The result is null when the method returns no map or when the
	 * map has no entry for the id. A configType with no mapped method fails at the method lookup.
	 */
	public String getChgConfigDisplayName(String configType, Long configId) throws Exception
	{
		ReadOnlyMap configIdVsDispnameMap = null;
		Method configMethod = cmAcc.getClass().getMethod(chgConfigMethodMap.get(configType));
		configIdVsDispnameMap = (ReadOnlyMap)configMethod.invoke(cmAcc);
		if(configIdVsDispnameMap != null){
			return (String)configIdVsDispnameMap.get(configId);
		}
		return null;
	}
	
	/**
	 * Chooses a display-name helper by refer type. Any other type gives "-". For example, a field
	 * typed Support_Group passes the filter in replaceReferEntities but matches no branch here, so
	 * it always comes out as "-".
	 */
	private String getCommonConfigDisplayName(String configType, Long configId) throws Exception
	{
		if("ReferEntity_Priority".equals(configType))
		{
			return getDispPriorityName(configId);
		}
		else if("ReferEntity_Site".equals(configType))
		{
			return getDispSiteName(configId);
		}
		else if("ReferEntity_SupportGroup".equals(configType))
		{
			return getDispGroupName(configId);
		}
		else if("ReferEntity_Category".equals(configType))
		{
			return getDispCategoryName(configId);
		}
		else if("ReferEntity_Subcategory".equals(configType))
		{
			return getDispSubCategoryName(configId);
		}
		else if("ReferEntity_Item".equals(configType))
		{
			return getDispItemName(configId);
		}
		else if("ReferEntity_Urgency".equals(configType))
		{
			return getDispUrgencyName(configId);
		}
		else if("ReferEntity_Impact".equals(configType))
		{
			return getDispImpactName(configId);
		}
		else
		{
			return "-";
		}
	}
	
	/**
	 * Rewrites changeRequest in place, recursing first into any nested object such as "state".
	 * DateTime attributes become {value, display_value}, or NULL when the value is below 1. Refer
	 * attributes become {id, name} whenever a name is found. Attributes with no type in typesMap
	 * are left as they are.
	 */
	private void replaceReferEntities(JSONObject changeRequest, HashMap<String, String> typesMap, Long userId) throws Exception
	{
		JSONObject jsonObject;
		for(Iterator<String> chgAttributes = changeRequest.keys();chgAttributes.hasNext();)
		{
			String attribute = chgAttributes.next();
			Object value = changeRequest.get(attribute);
			if(value instanceof JSONObject)
			{
				replaceReferEntities((JSONObject)changeRequest.get(attribute), typesMap, userId);
			}
			String attributeType = typesMap.get(attribute);
			//Check if it is a refer, if so get display name of it
			String nameOfReferEntity = null;
			if(attributeType != null && "DateTime".equals(attributeType))
			{
				// The value may arrive as a Long or as another type, which is converted through
				// its string form. For example, an Integer 1700 becomes "1700" and then 1700L.
				Long dateLongValue = changeRequest.get(attribute) instanceof Long ? (Long)changeRequest.get(attribute) : new Long(changeRequest.get(attribute).toString());
	    		String displayDate = ServiceDeskUtil.getTimeAsString(userId, dateLongValue, "-");
	    		// The display text is computed before this check, but it is used only for values
	    		// of 1 or more.
	    		if (dateLongValue < 1)
	    		{
	    			changeRequest.put(attribute, JSONObject.NULL);
	    		}
	    		else
	    		{
		    		jsonObject = new JSONObject();
		    		jsonObject.put("value", dateLongValue);
		    		jsonObject.put("display_value", displayDate);
		    		changeRequest.put(attribute, jsonObject);
	    		}
			}
			else if(attributeType != null && value != JSONObject.NULL && (attributeType.startsWith("ReferEntity_") || attributeType.equalsIgnoreCase("Support_Group")))
			{
				try
				{
					// Change-specific types use the reflection lookup. ReasonForChange lacks the
					// ReferEntity_Change prefix, so it is named explicitly.
					if(attributeType.startsWith("ReferEntity_Change") || attributeType.equals("ReferEntity_ReasonForChange"))
					{
						nameOfReferEntity = getChgConfigDisplayName(attributeType, (Long)value);
					}
					else
					{
						nameOfReferEntity = getCommonConfigDisplayName(attributeType, (Long)value);
					}
				}
				catch(Exception e)
				{
					throw e;
				}
			}
			
			// When no name is found, for example a priority id missing from the priority map, the
			// raw value is left unchanged.
			if(nameOfReferEntity != null)
			{
				JSONObject referEntity = new JSONObject();
				referEntity.put("id", value);
				referEntity.put("name", nameOfReferEntity);
				changeRequest.put(attribute, referEntity);
			}
		}//End of going through change request params
	}
	
	/**
	 * The change for a v2 call: OUTPUT_DATA the change (for a mobile client, its trimmed form),
	 * when it could be read, and OUTPUT_STATUS the call's status.
	 */
	public HashMap<String, Object> getChangeRequest(Long changeId, Long userId, boolean isMobileClient) throws Exception
	{
		HashMap<String, Object> output = new HashMap<String, Object>();
		// Uses the four-argument getChange without roles and without refer replacement, and it
		// reads the status from response_status.
		JSONObject response = getChange(changeId, null, userId, Boolean.FALSE);
		boolean success = "success".equals(response.getJSONObject("response_status").getString("status"));
		if(success)
		{
			ArrayList<String> trimmedFields = new ArrayList<String>();
			trimmedFields.add("roles");
			// A mobile client gets the trimmed form. That form calls getChange a second time, this
			// time with roles, so the change is read twice.
			output.put("OUTPUT_DATA", isMobileClient ? getChangeRequestTrimmed(changeId, trimmedFields, userId) : response.get("change"));
		}
		output.put("OUTPUT_STATUS", MessageUtil.getInstance().constructMSGForm(success ? "success" : "error", success ? "sdp.api.change.get.success" : "sdp.api.change.server.error"));
		return output;
	}

	/**
	 * Defaults isCustomTrigger to true, so refer ids and dates are replaced with display objects.
	 */
	public JSONObject getChange(Long changeId, ArrayList<String> fields_required, Long userId) throws Exception
	{
		return getChange(changeId, fields_required, userId, Boolean.TRUE);
	}
	
	/**
	 * Wraps the builder so that build failures become a failed response_status instead of an
	 * exception. On failure changeRequest stays null, and org.json's put with a null value removes
	 * the key, so "change" is then absent from the response.
	 */
	public JSONObject getChange(Long changeId, ArrayList<String> fields_required, Long userId, boolean isCustomTrigger) throws Exception
	{
		JSONObject response = null;
		JSONArray statusMsgs = new JSONArray();
		JSONObject response_status = null;
		JSONObject message = null;
		JSONObject changeRequest = null;
		boolean success = false;
		SDResourceBundle bnd = new SDResourceBundle(userId);
		
		try
		{
			// Reads the type map and name mappings from a fresh executor on each call, instead of
			// using the static attributesType.
			SDPAPIForm apiForm = new SDPAPIForm(null, 2);
			SDPAPIV2ChangeExecutor chgExecutor = new SDPAPIV2ChangeExecutor(apiForm);
			HashMap<String, String> typeMap = chgExecutor.getFieldTypeMap();
			HashMap<String, String> serverToClientParamMap = chgExecutor.getServerToClientParamMappings();
			
			changeRequest = getChange(changeId, fields_required, null, userId, serverToClientParamMap, isCustomTrigger);
			
			// Refer replacement runs only for custom triggers. Other callers get raw ids, apart
			// from the stage, status and type objects built earlier.
			if(isCustomTrigger == true)
			{
				replaceReferEntities(changeRequest, typeMap, userId);
			}
			success = true;
			message = new JSONObject();
			message.put("type", "success");
			message.put("message", bnd.getString("sdp.api.change.get.success"));
			statusMsgs.put(message);
		}
		catch(JSONException e)
		{
			logger.log(Level.SEVERE, "JSON parse exception occured when get Change from custom trigger: "+e.getMessage());
			e.printStackTrace();
			message = new JSONObject();
			message.put("type", "failed");
			message.put("message", bnd.getString("sdp.api.change.json.parse.error"));  
			statusMsgs.put(message);
		}
		catch(ServiceDeskException e)
		{
			logger.log(Level.SEVERE, "SD exception occured when get Change from custom trigger: "+e.getMessage());
			e.printStackTrace();
			String statusmsg = "";
			// Maps the exception to a message by its text. Text beginning "No change exists" maps
			// to the not-exists message. A message that begins with the no-permission key is
			// itself used as the bundle key. Anything else maps to the general server error.
			if(e.getMessage().startsWith("No change exists")){
				statusmsg = bnd.getString("sdp.api.change.get.notexists");
			}
			else if(e.getMessage().startsWith("sdp.api.change.get.nopermission")){
				statusmsg = bnd.getString(e.getMessage());
			}
			else{
				statusmsg = bnd.getString("sdp.api.change.server.error");
			}
			message = new JSONObject();
			message.put("type", "failed");
			message.put("message", statusmsg);
			statusMsgs.put(message);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception occured when get Change from custom trigger: "+e.getMessage());
			e.printStackTrace();
			message = new JSONObject();
			message.put("type", "failed");
			message.put("message", bnd.getString("sdp.api.change.server.error"));
			statusMsgs.put(message);
		}
		response_status = new JSONObject();
		response_status.put("id", changeId);
		response_status.put("status", success ? "success" : "failed");
		response_status.put("messages", statusMsgs);
		
		response = new JSONObject();
		response.put("response_status", response_status);
		response.put("change", changeRequest);
		return response;
	}
	
	/**
	 * Each Disp helper below returns "-" for a null id. Otherwise it returns the id's entry in the
	 * map from the matching definition call, which is null when the id has no entry.
	 */
	public String getDispCategoryName(Long idValue ) throws Exception
	{
    if(idValue == null){
    	return "-";
    }
    Hashtable ht=WorkOrderUtil.getInstance().categoryDefinition(idValue,true);
    return (String) ht.get(idValue);
  }
  
	public String getDispSubCategoryName(Long idValue ) throws Exception
	{
    if(idValue == null){
    	return "-";
    }
    Hashtable ht=WorkOrderUtil.getInstance().subCategoryDefinition(idValue,true);
    return (String) ht.get(idValue);
  }
  
	public String getDispItemName(Long idValue ) throws Exception
	{
    if(idValue == null){
    	return "-";
    }
    Hashtable ht=WorkOrderUtil.getInstance().itemDefinition(idValue,true);
    return (String) ht.get(idValue);
  }

  /**
   * A site id of 0 gives the fixed text for an unassociated site. Any other id is looked up by
   * name.
   */
  public  String getDispSiteName(Long siteiddetail ) throws Exception
  {
    String sitename="-";
    if(siteiddetail == null){
    	return sitename;
    }if(siteiddetail.longValue()==0){
      sitename="Not associated to any site";
    }else{
      sitename =ServiceDeskUtil.getInstance().getSiteName(siteiddetail);
    }
    return sitename;
  }
  
  public String getDispGroupName(Long groupid) throws Exception
  {
    if(groupid == null){
    	return "-";
    }
    Map map=WorkOrderUtil.getInstance().groupDefinition();       
    return (String) map.get(groupid);
  }
  
  public String getDispImpactName(Long idValue) throws Exception
  {
    if(idValue == null){
    	return "-";
    }
    Hashtable ht=SDUtil.impactDefinition(idValue,true);
    return (String) ht.get(idValue);
  }
	
  public String getDispPriorityName(Long priorityid) throws Exception
  {
    if(priorityid == null){
    	return "-";
    }
    Map map=WorkOrderUtil.getInstance().priorityDefinition(null,true);
    return (String) map.get(priorityid);
  }
  
  public String getDispUrgencyName(Long idValue ) throws Exception
  {
  	if(idValue == null){
    	return "-";
    }
    SDUtil.getInstance();
    Hashtable ht=SDUtil.urgencyDefinition(idValue,true);
    return (String) ht.get(idValue);
  }
  
  /**
   * Only the "roles" key is applied, and every other key in changeJSON is ignored.
   */
  public void updateChange(Long changeId, JSONObject changeJSON, Long userId, SDResourceBundle bnd) throws Exception
  {
  	if(changeJSON.has("roles"))
  	{
  		updateChangeRoles(changeId, changeJSON.getJSONArray("roles"), userId, bnd);
  	}
  }
  
  /**
   * ROLES FORMAT : [{'id' : 123, 'name' : 'role name', 'users' : [{'id' : 345, 'email' : 'user email'}]}]
   */
  public void updateChangeRoles(Long changeId, JSONArray inputRoles, Long userId, SDResourceBundle bnd) throws Exception
  {
  	// Fails with a not-exists message, already localized, when the change has no ChangeDetails
  	// row.
  	DataObject changeDO = cmAcc.getChangeDetailsTable(changeId);
		if(!changeDO.containsTable("ChangeDetails"))
		{
			throw new ServiceDeskException(bnd.getString("sdp.api.change.get.notexists"));
		}
		
  	// The site and group limit which technicians may be owner. The current manager, owner and
  	// requester seed cmCoCrVals, so a single-holder role that is missing from the input keeps its
  	// current holder.
  	Long siteId = (Long)changeDO.getFirstValue("ChangeDetails", "SITEID");
  	Long groupId = (Long)changeDO.getFirstValue("ChangeDetails", "GROUPID");
  	Long cmId = (Long)changeDO.getFirstValue("ChangeDetails", "CHANGEMANAGERID");
  	Long coId = (Long)changeDO.getFirstValue("ChangeDetails", "TECHNICIANID");
  	Long crId = (Long)changeDO.getFirstValue("ChangeDetails", "INITIATORID");
		// Maps each role id on the change to a list holding the display name at index 0 and the
		// user type at index 1. The general-role branch reads the user type from it.
		HashMap<Long, ArrayList> changeRoles = cmAcc.getAllChangeRolesWithType(changeId,true,null);//get current change roles
		ReadOnlyMap<Long,String> rolesVsInternalName = cmAcc.getRoleIdVsInternalName();
		
		// The indexes are fixed: 0 is manager, 1 is owner and 2 is requester.
		Long[] cmCoCrVals = {cmId, coId, crId};
		HashMap<Long, String[]> otherRoles = new HashMap<Long, String[]>();
		ArrayList<String> cabUsersToAdded = new ArrayList<String>();
		ArrayList<String> cabUsersToRemoved = new ArrayList<String>();
		
  	for(int i=0;i<inputRoles.length();i++)
		{
  		JSONObject role = inputRoles.getJSONObject(i);
  		Long roleId = role.getLong("id");
  		String roleName = null;
  		if(role.has("name"))
  		{
  			roleName = role.getString("name");
  		}
  		JSONArray usersList = role.getJSONArray("users");
  		// The role kind is chosen by internal name. For single-holder roles an empty users array
  		// clears the holder, and only the first user is taken.
  		if("ChangeManager".equals(rolesVsInternalName.get(roleId)))
  		{
  			if(usersList.length() == 0)
  			{
  				cmCoCrVals[0] = null;
  			}
  			else
  			{
  				Long usrid = usersList.getJSONObject(0).getLong("id");
  				// The manager must hold the SDChangeManager role. The error names the user by
  				// email when one was given and by id otherwise.
  				if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDChangeManager",usrid))
  				{
  					String userinerror = usersList.getJSONObject(0).has("email") ? usersList.getJSONObject(0).getString("email") : usrid.toString();
  					roleName = roleName == null ? roleId.toString() : roleName;
  					throw new ServiceDeskException(bnd.getString("sdp.api.change.update.roles.error", new Object[]{userinerror, roleName}));
  				}
  				cmCoCrVals[0] = usrid;
  			}
  		}
  		else if("ChangeOwner".equals(rolesVsInternalName.get(roleId)))
  		{
  			if(usersList.length() == 0)
  			{
  				cmCoCrVals[1] = null;
  			}
  			else
  			{
  				Long usrid = usersList.getJSONObject(0).getLong("id");
  				// The owner must be a technician, and must be in the change's group when the
  				// change has one, or else associated with its site.
  				if(!(UserAdminUtil.getInstance().isTechnician(usrid) && isValidTech(usrid, siteId, groupId)))
  				{
  					String userinerror = usersList.getJSONObject(0).has("email") ? usersList.getJSONObject(0).getString("email") : usrid.toString();
  					roleName = roleName == null ? roleId.toString() : roleName;
  					throw new ServiceDeskException(bnd.getString("sdp.api.change.update.roles.error", new Object[]{userinerror, roleName}));
  				}
  				cmCoCrVals[1] = usrid;
  			}
  		}
  		else if("ChangeRequester".equals(rolesVsInternalName.get(roleId)))
  		{
  			if(usersList.length() == 0)
  			{
  				cmCoCrVals[2] = null;
  			}
  			else
  			{
  				Long usrid = usersList.getJSONObject(0).getLong("id");
    			cmCoCrVals[2] = usrid;
  			}
  		}
  		else if("CAB".equals(rolesVsInternalName.get(roleId)))
  		{
				// cabUsersToRemoved starts as the current CAB, and each input member is moved out
				// of it into the add list. For example, current [5,7] and input [7,9] give add
				// [7,9] and remove [5]. Every input id must be a known CAB member, and ids are
				// compared as strings.
				Set<Long> allCABMembersIds = cmAcc.getAllCABMembers().keySet();//get all CAB members
  			cabUsersToRemoved = cmAcc.getChangeCAB(changeId); //CAB members already on the change
  			for(int j=0;j<usersList.length();j++)
  			{
  				Long usrid = usersList.getJSONObject(j).getLong("id");
  				if(!allCABMembersIds.contains(usrid))
  				{
  					String userinerror = usersList.getJSONObject(j).has("email") ? usersList.getJSONObject(j).getString("email") : usrid.toString();
  					roleName = roleName == null ? roleId.toString() : roleName;
  					throw new ServiceDeskException(bnd.getString("sdp.api.change.update.roles.error", new Object[]{userinerror, roleName}));
  				}
  				if(cabUsersToRemoved.contains(usrid.toString()))
  				{
  					cabUsersToRemoved.remove(usrid.toString());
  				}
  				cabUsersToAdded.add(usrid.toString());
  			}
  		}
  		else
  		{
  			// For other roles, user type TECH requires a technician associated with the change's
  			// site, because the group is passed as null. ALL accepts any user, and other user
  			// types drop their users without an error. A role left with no accepted users is
  			// stored with a null array.
  			String userType = (String)changeRoles.get(roleId).get(1);
  			ArrayList<String> usersIds = new ArrayList<String>();
  			for(int j=0;j<usersList.length();j++)
  			{
  				Long usrid = usersList.getJSONObject(j).getLong("id");
  				if("TECH".equals(userType))
  				{
  					if(!(UserAdminUtil.getInstance().isTechnician(usrid) && isValidTech(usrid, siteId, null)))
  					{
  						String userinerror = usersList.getJSONObject(j).has("email") ? usersList.getJSONObject(j).getString("email") : usrid.toString();
  						roleName = roleName == null ? roleId.toString() : roleName;
  						throw new ServiceDeskException(bnd.getString("sdp.api.change.update.roles.error", new Object[]{userinerror, roleName}));
  					}
  					usersIds.add(usrid.toString());
  				}
  				else if("ALL".equals(userType))
  				{
  					usersIds.add(usrid.toString());
  				}
  			}
  			if(usersIds.size() != 0)
  			{
  				otherRoles.put(roleId, usersIds.toArray(new String[usersIds.size()]));
  			}
  			else
  			{
  				otherRoles.put(roleId, null);
  			}
  		}
		}
  	
  	// These values are read from the same DataObject loaded at the start, so they are the holders
  	// before this update.
  	Long oldCmId = (Long)changeDO.getFirstValue("ChangeDetails", "CHANGEMANAGERID");
  	Long oldCoId = (Long)changeDO.getFirstValue("ChangeDetails", "TECHNICIANID");
  	Long oldCrId = (Long)changeDO.getFirstValue("ChangeDetails", "INITIATORID");
		
  	Long[] oldCmCoCr = {oldCmId,oldCoId,oldCrId};
  	
  	CMQueryUtil.getInstance().getValidCABMember(new ArrayList<String>());
  	// The roles are updated first. Each CAB member left out of the input then has their approver
  	// record deleted.
  	cmAcc.updateChangeRoles(cmCoCrVals, oldCmCoCr, cabUsersToAdded, otherRoles, changeId, userId);
  	for(int k=0;k<cabUsersToRemoved.size();k++)
  	{
  		CMApproval.getInstance().deleteApproverInfo(changeId, Long.parseLong(cabUsersToRemoved.get(k)),userId);
  	}
  }
  
  /**
   * Checks the trigger input and resolves role names and user emails to ids, writing them back
   * into the input in place, then applies the input through updateChange. Every error becomes a
   * failed message, and the response carries only response_status.
   */
  public JSONObject updateChangeFromCustomTrigger(Long changeId, JSONObject input_data, Long userId) throws Exception
  {
  	SDResourceBundle bnd = new SDResourceBundle(userId);
  	JSONArray statusMsgs = new JSONArray();
  	JSONObject message = null;
  	boolean success = false;
  	try
  	{
	  	JSONObject changeData = input_data;
	  	if(!input_data.has("change"))
			{
				throw new ServiceDeskException(bnd.getString("sdp.api.change.error.entity.notfound", new Object[]{"Change"}));
			}
	  	else
	  	{
	  		changeData = input_data.getJSONObject("change");
	  		// A missing or non-array "roles" throws JSONException, which is reported as a JSON
	  		// parse error.
	  		JSONArray roles = changeData.getJSONArray("roles");
	  		for(int i =0;i<roles.length() && roles != JSONObject.NULL;i++)
	  		{
	  			JSONObject role = roles.getJSONObject(i);
	  			// An id takes precedence over a name. A name is resolved by an exact match on
	  			// display names, and the id found is written back into the role.
	  			if(role.has("id"))
	  			{
	  				Long roleId = role.getLong("id");
	  				if(!validateRoleId(roleId))
	  				{
	  					throw new ServiceDeskException(bnd.getString("sdp.api.change.error.attribute.invalid.values", new Object[]{"roles", "id", roleId.toString()}));
	  				}
	  			}
	  			else if(role.has("name"))
	  			{
	  				String roleName = role.getString("name");
	  				Long roleId = getRoleId(roleName);
	  				if(roleId == null)
	  				{
	  					throw new ServiceDeskException(bnd.getString("sdp.api.change.error.attribute.invalid.values", new Object[]{"roles", "name", roleName}));
	  				}
	  				changeData.getJSONArray("roles").getJSONObject(i).put("id", roleId);
	  			}
	  			else
	  			{
	  				throw new ServiceDeskException(bnd.getString("sdp.api.change.error.attribute.notfound", new Object[]{"roles.id or roles.name"}));
	  			}
	  			
	  			JSONArray users = null;
	  			if(role.has("users"))
	  			{
	  				users = role.getJSONArray("users");
	  			}
	  			else
	  			{
	  				throw new ServiceDeskException(bnd.getString("sdp.api.change.error.attribute.notfound", new Object[]{"roles.users"}));
	  			}
	  			
	  			for(int j=0;j<users.length();j++)
	  			{
	  				JSONObject user = users.getJSONObject(j);
		  			// A user id must belong to an active user. An email is resolved to an id,
		  			// which is written back into the input.
		  			if(user.has("id"))
		  			{
		  				Long usrid = user.getLong("id");
		  				if(!isUserExists(usrid))
		  				{
		  					throw new ServiceDeskException(bnd.getString("sdp.api.change.error.attribute.invalid.values", new Object[]{"roles.users", "id", usrid.toString()}));
		  				}
		  			}
		  			else if(user.has("email"))
		  			{
		  				String mailId = user.getString("email");
		  				Long usrid = HdServiceDeskUtil.getInstance().getUserIdForMail(mailId);
		  				if(usrid == null){
		  					throw new ServiceDeskException(bnd.getString("sdp.api.change.error.attribute.invalid.values", new Object[]{"roles", "email", mailId}));
		  				}
		  				changeData.getJSONArray("roles").getJSONObject(i).getJSONArray("users").getJSONObject(j).put("id", usrid);
		  			}
		  			else
		  			{
		  				throw new ServiceDeskException(bnd.getString("sdp.api.change.error.attribute.notfound", new Object[]{"roles.users.id or roles.users.mail"}));
		  			}
	  			}
	  		}
	  	}
	  	updateChange(changeId, changeData, userId, bnd);
	  	
	  	message = new JSONObject();
			message.put("type", "success");
			message.put("message", bnd.getString("sdp.api.change.update.success"));
			statusMsgs.put(message);
	  	success = true;
  	}
  	catch(JSONException e)
  	{
  		logger.log(Level.SEVERE, "JSON parse exception occured when updating Change from custom trigger: "+e.getMessage());
  		e.printStackTrace();
  		message = new JSONObject();
  		message.put("type", "failed");
  		message.put("message", bnd.getString("sdp.api.change.json.parse.error"));
  		statusMsgs.put(message);
  	}
  	catch(ServiceDeskException e)
  	{
  		logger.log(Level.SEVERE, "SD exception occured when updating Change from custom trigger: "+e.getMessage());
  		e.printStackTrace();
  		message = new JSONObject();
  		message.put("type", "failed");
    	// The exception text is used as it is, since the messages thrown above are already
    	// localized. Only a text beginning with the no-permission key is looked up in the bundle.
    	String statusmsg = e.getMessage();
    	if(statusmsg != null && statusmsg.startsWith("sdp.api.change.get.nopermission"))
    	{
    		statusmsg = bnd.getString(statusmsg);
    	}
    	message.put("message", statusmsg);
  		statusMsgs.put(message);
  	}
  	catch(Exception e)
  	{
  		logger.log(Level.SEVERE, "Exception occured when updating Change from custom trigger: "+e.getMessage());
  		e.printStackTrace();
  		message = new JSONObject();
  		message.put("type", "failed");
  		message.put("message", bnd.getString("sdp.api.change.server.error"));
  		statusMsgs.put(message);
  	}
  	JSONObject responseStatus = new JSONObject();
  	responseStatus.put("id", changeId);
  	responseStatus.put("status", success ? "success" : "failed");
  	responseStatus.put("messages", statusMsgs);
  	
  	JSONObject response = new JSONObject();
  	response.put("response_status", responseStatus);
  	
  	return response;
  }
  
  /**
   * True only when the cached user data for userId holds an SDUser row whose STATUS is ACTIVE.
   */
  private boolean isUserExists(Long userId) throws Exception{
  	DataObject allUserDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userId);
  	Row userRow = allUserDO.getRow("SDUser",new Criteria(Column.getColumn("SDUser","STATUS"),"ACTIVE",QueryConstants.EQUAL));
  	logger.log(Level.INFO, ""+userRow);
  	if(userRow != null){
  		return true;
  	}
  	return false;
  }
  
  /**
   * When a group is given, checks that the technician belongs to that group. Otherwise checks that
   * the technician is associated with the site.
   */
  private boolean isValidTech(Long techId, Long siteId, Long groupId) throws Exception
  {
  	AeSdpBridgeImpl sdpBridge = new AeSdpBridgeImpl();
  	if(groupId != null)
  	{
  		return sdpBridge.isGTRelated(groupId, techId);
  	}
  	return HdServiceDeskUtil.getInstance().isTechAssociatedtoSite(techId, siteId);
  }
  
  /**
   * True only when roleId is one of the ids returned by getAllChangeRoles(true).
   */
  private boolean validateRoleId(Long roleId) throws Exception
  {
  	HashMap<Long, String> rolesVsDispName = cmAcc.getAllChangeRoles(true);
  	if(rolesVsDispName.containsKey(roleId))
  	{
  		return true;
  	}
  	return false;
  }
  
  /**
   * Matches the display name exactly, with case counting. If several roles share the name, the
   * last one met in HashMap iteration wins. No match gives null.
   */
  private Long getRoleId(String name) throws Exception
  {
  	Long roleId = null;
  	HashMap<Long, String> rolesVsDispName = cmAcc.getAllChangeRoles(true);
  	for(Map.Entry<Long, String> entry : rolesVsDispName.entrySet())
  	{
  		if(name.equals(entry.getValue()))
  		{
  			roleId = entry.getKey();
  		}
  	}
  	return roleId;
  }
}
