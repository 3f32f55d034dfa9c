/*
 * After the base transformation, adds computed fields to two kinds of entity. A change_status gets
 * a notification_template object built from its status details: subject, content, id, type and,
 * when there are roles to notify, a notify_to list of role xpaths and names. A change_role gets an
 * xpath string locating that role's users inside a change. Any other entity is left as the base
 * transformation returned it.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class CMAdminEntityTransformer extends EntityTransformer {

	public CMAdminEntityTransformer(Entity entityObj) {
		super(entityObj);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		if("change_status".equals(entityJSON.getEntityOrRelationName())){
			List fieldsReq=listInfo!=null ? listInfo.getRequiredFields() : null;
			boolean notifTempReq=true;
			// The template is left out when there is no API request, the request has no entity id,
			// or the object is partial, unless the caller listed notification_template in the
			// required fields. For example, a list call that asks for notification_template still
			// gets it.
			if((APIContext.getAPIRequest()==null || APIContext.getAPIRequest().entityId==null || entityJSON.isPartialObject()) && (fieldsReq==null || !fieldsReq.contains("notification_template"))){
				notifTempReq=false;
			}
			if(notifTempReq){
				Map statusDetails=AccessTheChange.getInstance().getStatusDetailsAsMap(entityJSON.getId().toString(), true);
				JSONObject notificationTemp = new JSONObject();
				// Keys missing from the status map give null here, and org.json's put with a null
				// value removes the key, so those members are absent from the template.
				notificationTemp.put("subject",statusDetails.get("notifSubject"));
				notificationTemp.put("content",statusDetails.get("notifDesc"));
				notificationTemp.put("id",statusDetails.get("notifyid"));
				notificationTemp.put("type",statusDetails.get("notifType"));
				if(statusDetails.containsKey("rolestonotify")){
					// The cast only holds if the map stores roles as a Set of Long ids. Each id is
					// loaded as a change_role bean, and its xpath and name are read from it.
					Set<Long> roles= (Set<Long>) statusDetails.get("rolestonotify");
					JSONArray xpaths= new JSONArray();
					for(Long roleId:roles){	//No I18N
						JSONObject roleJson=SDPAPIUtil.getEntityBeanObject("change_role", roleId);	//No I18N
						String xpath=roleJson.getString("xpath"); //No I18N
						JSONObject xpathJson=new JSONObject();
						xpathJson.put("xpath", xpath);	//No I18N
						xpathJson.put("display_name", roleJson.get("name"));	//No I18N
						xpaths.put(xpathJson);
					}
					// notify_to is added only when at least one role was found, so an empty role
					// set leaves the template without it.
					if(xpaths.length()>0){
						JSONObject notifyTo= new JSONObject().put("xpaths", xpaths);	//No I18n
						notificationTemp.put("notify_to", notifyTo); //No I18N
					}
				}
				
				entityJSON.put("notification_template",notificationTemp); //No I18N
			}
		}else if("change_role".equals(entityJSON.getEntityOrRelationName())) {
			String roleName=entityJSON.getString("internal_name");
			// The four built-in roles map to fixed paths on the change. Any other role gets a
			// JSONPath filter on its id; for example, id 5 gives
			// change.roles[?(@.role.id==5)].user.
			if(roleName.equals("CAB")) {
				entityJSON.put("xpath", "change.cabs");
			}else if(roleName.equals("ChangeOwner")) {
				entityJSON.put("xpath", "change.change_owner");
			} else if(roleName.equals("ChangeManager")) {
				entityJSON.put("xpath", "change.change_manager");
			} else if(roleName.equals("ChangeRequester")) {
				entityJSON.put("xpath", "change.change_requester");
			} else {
				Long roleId = entityJSON.getLong("id");
				entityJSON.put("xpath", "change.roles[?(@.role.id=="+roleId+")].user");
			}
		}
	}

}
