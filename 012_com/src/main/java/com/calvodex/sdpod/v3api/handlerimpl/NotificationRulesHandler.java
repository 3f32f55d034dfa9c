/*
 * Reworks admin audit history for notification rule entities. It narrows the history query for
 * some users, rewrites each field diff into readable text, and relabels the entity and field names
 * in each history record. Diff rewriting turns escalation user-ID arrays into comma-joined user
 * names and swaps boolean-like or "updated" values for localized labels. Record rewriting uses the
 * entity's field definitions to choose display names for custom fields, mobile push keys and
 * system-error escalation keys. Both overrides call the superclass transform first and work on its
 * output.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationRulesHandler extends AdminEntityHandler {
	Logger logger = Logger.getLogger(NotificationRulesHandler.class.getName());
	/**
	 * Entities whose history diffs get field-based relabelling in transformHistoryJson; for other
	 * entities only the entity name object is set.
	 */
	static ArrayList<String> customFieldEntities = new ArrayList<String>(Arrays.asList("request_notification_rule","mobile_app_notification_rule","esm_notification_rule"));
	public NotificationRulesHandler(Entity entity) {
		super(entity);
	}

	@Override
	public Criteria getHistoryFilterCriteria(ListInfo input, Long entityId, NavigationInfo navigationInfo) throws Exception {
		Criteria criteria = super.getHistoryFilterCriteria(input, entityId, navigationInfo);
		if (entity.getName().equals("mobile_app_notification_rule")) {
			       // Helpdesk configurators without the admin role only see history for these keys
			       if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig")) {
					String[] keys ={"req_assign","req_assign_notify_always","req_reply","req_reply_notify_always","req_approved","req_approved_notify_always","req_rejected","req_rejected_notify_always","notes_add","notes_add_notify_always","req_edit","req_edit_notify_always","req_share","req_share_notify_always"};
				       // A criteria on the diff table's COLUMNNAME, built from these keys, is
				       // merged with the inherited criteria; other users keep the inherited
				       // criteria unchanged.
				       criteria=SDPAPIUtil.mergeCriteria(new Criteria(new Column("AdminAuditHistoryDiff","COLUMNNAME"),keys,8),criteria);
	        }
		}
		return criteria;
	}
	
	@Override
	protected JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception {
	    	// Read outside the try, so a diff with no "field" throws to the caller instead of
	    	// being logged.
	    	String fieldName = histDiff.getString("field");
		try {
			if (fieldName.contains("escalate_to_ids")) {
			    // A null side becomes an empty array and so an empty string; for example "[1,2]"
			    // becomes the two user names joined by ", ".
			    JSONArray oldUserIdJson =  histDiff.isNull("previous_value") ? new JSONArray() : new JSONArray(histDiff.getString("previous_value"));
			    JSONArray newUserIdJson =  histDiff.isNull("current_value") ? new JSONArray() : new JSONArray(histDiff.getString("current_value"));
				histDiff.put("previous_value",getUserNameFromUserIDList(oldUserIdJson));
				histDiff.put("current_value",getUserNameFromUserIDList(newUserIdJson));
			}
			histDiff.put("field",fieldName);
			// From here any exception, such as a missing current_value, is logged and the diff is
			// returned as far as it was transformed.
			histDiff = super.transformHistoryDiffJson(histDiff);
			String currentValue = histDiff.getString("current_value");

			// Case-insensitive "true" or "on" shows the enabled label, and the previous value is
			// cleared so only the new state is shown.
			if(currentValue.equalsIgnoreCase("true") || currentValue.equalsIgnoreCase("on")){
				histDiff.put("current_value", SDResourceBundle.getI18nMsg("sdp.admin.notificationrules.enabled"));
				histDiff.put("previous_value", "");
			}
			else if(currentValue.equalsIgnoreCase("false") || currentValue.equalsIgnoreCase("off")){
				histDiff.put("current_value", SDResourceBundle.getI18nMsg("common.disabled"));
				histDiff.put("previous_value", "");
			}else if(currentValue.equalsIgnoreCase("updated")){
				histDiff.put("current_value", SDResourceBundle.getI18nMsg("sdp.requests.history.updated"));
				histDiff.put("previous_value", "");
			}
		} catch (Exception ex) {
			logger.severe("Exception While Transform HistoryDiffJSON : " + histDiff);
		    ex.printStackTrace();
		}
		return histDiff;	    
	}
	
	@Override
	protected JSONObject transformHistoryJson(JSONObject historyJson, Row historyRowData) throws Exception {
		super.transformHistoryJson(historyJson, historyRowData);
		String entityName=entity.getName();
		// optJSONObject gives null when the key is absent or not an object; a placeholder with
		// empty names is used then.
		JSONObject entityJSONObj=historyJson.optJSONObject(entityName);
		if(entityJSONObj==null) {
			entityJSONObj=new JSONObject();
			entityJSONObj.put("name","");
			entityJSONObj.put("display_name","");
		}
		else {
			// The stored display_name is used as a resource bundle key.
			entityJSONObj.put("name", SDResourceBundle.getI18nMsg(entityJSONObj.getString("display_name")));
		}
		if(customFieldEntities.contains(entityName)) {
			List<Field> globalConfigEntries = entity.getFields();
			JSONArray diff=historyJson.getJSONArray("diff");
			for(int i=0;i<diff.length();i++) {
				JSONObject parentField=diff.getJSONObject(i);
				JSONObject field=parentField.getJSONObject("field");
				String fieldName=field.getString("name");
				for(Field fieldIter : globalConfigEntries) {
					// For a custom field, the field's display value names the entity and the field
					// is labelled as a status; break keeps the first match.
					if(fieldIter.getName().equals(fieldName) && null != fieldIter.getGroup() && fieldIter.getGroup().equals("custom_fields")) {
						entityJSONObj.put("name", fieldIter.getDisplayValue());
						field.put("display_name", SDResourceBundle.getI18nMsg("common.status"));
						break;
					}
				}
				if(entityName.equals("mobile_app_notification_rule")) {
					if(fieldName.contains("_notify_always")) {
						// For example "req_reply_notify_always" becomes "req_reply", whose field
						// display value names the entity.
						fieldName = fieldName.replace("_notify_always", "");
						
						Field templateField = EntityFields.getFieldByName(entity, fieldName);
						
						entityJSONObj.put("name", templateField.getDisplayValue());
						field.put("display_name", SDResourceBundle.getI18nMsg("sdp.notifications.mobile.heading.push.always"));
						}
					else {
						
						field.put("display_name", SDResourceBundle.getI18nMsg("sdp.notifications.mobile.heading.technician"));
					}
				} else if (entityName.equals("request_notification_rule")) {
		    		if(fieldName.contains("email_system_error_escalate_to_ids")) {
		    			
		    			// The entity name comes from the trimmed key only when it is still empty,
		    			// so a custom-field name set above is kept.
		    			if(entityJSONObj.opt("name")==null || entityJSONObj.opt("name").equals("")) {
		    			fieldName = fieldName.replace("_escalate_to_ids", "");
		    			
		    			Field templateField = EntityFields.getFieldByName(entity, fieldName);
		    			
		    			entityJSONObj.put("name", templateField.getDisplayValue());
		    			}
		    			
		    			// The field label always comes from the generic escalate_to_ids field,
		    			// whichever system-error key matched.
		    			Field templateField = EntityFields.getFieldByName(entity, "escalate_to_ids");

		    			field.put("display_name", templateField.getDisplayValue());
		    		} 
		    	}
				parentField.put("field", field);
				diff.put(i, parentField);
			}
			historyJson.put("diff", diff);
		}
		// Written back even when it is the placeholder, so the record always carries an entry
		// under the entity name.
		historyJson.put(entityName, entityJSONObj);
		return historyJson;
	}
	
	private String getUserNameFromUserIDList(JSONArray userIds) throws Exception {
	    String commaSeperatedUserNameStr = "";
	    for(int i = 0;i<userIds.length();i++) {
	    	commaSeperatedUserNameStr +=  ", " + ServiceDeskUtil.getInstance().getUserName(userIds.getLong(i));
	    }
	    // The loop builds ", A, B"; dropping the first separator gives "A, B", and an empty array
	    // gives "".
	    return commaSeperatedUserNameStr.replaceFirst(", ", "");
	}        
}
