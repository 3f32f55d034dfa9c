/*
 * Keeps a pick-list or radio field's default value in step with its options, and runs follow-up
 * work after options are added, updated or deleted. Before a bulk run, bulkInitiationEvent stores
 * an option_index transient value on ADD and loads the parent field bean. afterDBEvent runs for
 * each option: it sets or clears the parent's default_value through the udf_field update API, then
 * hands the event to the category's AdditionalFieldAgent. For non-bulk requests, afterDBEvent also
 * calls updateStatusAndReloadModule; for bulk requests, bulkCompletionEvent makes those status
 * checks and the agent call once per request.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldAgent;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONObject;

public class OptionListener implements EntityListener
{
	@ListenerEvents({
		@ListenerEvent(eventType = EventType.ADD, policyType = PolicyType.ALL),
		@ListenerEvent(eventType = EventType.UPDATE, policyType = PolicyType.ALL),
		@ListenerEvent(eventType = EventType.DELETE, policyType = PolicyType.ALL) 
	})
	public void bulkInitiationEvent(EntityEvent event) throws Exception{
		APIRequest apiRequest = event.request;
		// The navigation parent id is used as the field id for both calls below.
		Long fieldId = apiRequest.navigationInfo.getParentId();
		if(apiRequest.operation == EntityOperation.ADD) {
			String identifierFieldTable = apiRequest.entity.getIdentifierField().getTableName();
			// On ADD, the index from getIndexForOption minus one is stored on the request as
			// option_index; for example, a returned 4 is stored as 3.
			apiRequest.setTransientValue("option_index", AdditionalFieldUtil.getIndexForOption(identifierFieldTable , fieldId) - 1);
		}
		// Called for every listened operation, including UPDATE and DELETE, not only for ADD.
		AdditionalFieldUtil.getUdfFieldBean(apiRequest , fieldId);
	}

	public void afterDBEvent(EntityEvent event) throws Exception
	{
		APIRequest apiRequest = event.request;
		// The parent bean is the field that owns this option; its field_type, default_value,
		// status and category drive everything below.
		EntityBeanObject fieldObj = apiRequest.authInfo.parentInfo.getParentBean(); 
		// only for pick list/radio fields
		CustomModuleConstants.CustomFieldType fieldType = CustomModuleConstants.CustomFieldType.getFieldType(fieldObj.getString("field_type"));
		
		if(fieldType.equals(CustomModuleConstants.CustomFieldType.PICK_LIST) || fieldType.equals(CustomModuleConstants.CustomFieldType.RADIO)) {
			EntityBeanObject bean = event.new_beanobj;
			if(EventType.ADD == event.getType() || EventType.UPDATE == event.getType() ) { //is add/edit?
				
				// When default is absent or null, the parent's default is left as it is.
				if(!bean.isNull("default")) { // if default is set
					if(bean.getBoolean("default")) { // is default set for true?
						// default was set true
						JSONObject inputData = new JSONObject();
						// Writing this option's id to the parent's single default_value makes the
						// parent point at this option instead of any earlier one.
						inputData.put("default_value", bean.getId());
						// tie default as default for parent field.
						SDPAPIUtil.invokeUpdateAPI("udf_field", fieldObj.getId(),
								null, inputData, apiRequest.userId,
								true, true, false, false, null, false, false);
					} else { 
						if(!fieldObj.isNull("default_value")) { // if parent has default value
							Long currentDefaultValue;
							// default_value may be read either as an embedded object carrying an
							// id or as a bare id, so both forms are handled.
							if(fieldObj.get("default_value") instanceof JSONObject) {
								currentDefaultValue = fieldObj.getEntityBeanObject("default_value").getId();
							} else {
								currentDefaultValue = fieldObj.getLong("default_value");
							}
							// The default is cleared only when this option is the current default.
							// For example, with parent default 12, setting option 12 to false
							// clears it, while setting option 15 to false makes no call.
							if(currentDefaultValue.equals(bean.getId())) { // is current option default?
								// reset default, as default was set false.
								SDPAPIUtil.invokeUpdateAPI("udf_field",
										fieldObj.getId(), null,
										new JSONObject().put("default_value", JSONObject.NULL),
										apiRequest.userId, true, true, 
										false, false, null, false, false);
							}
						}
					}
				}
				
			} else if(EventType.MARKED_AS_DELETED == event.getType()) { // delete this option
				
				// A deleted option that was the default would leave the parent pointing at a
				// removed option, so the parent's default is nulled.
				if(!fieldObj.isNull("default_value")) {
					Long currentDefaultValue;
					if(fieldObj.get("default_value") instanceof JSONObject) {
						currentDefaultValue = fieldObj.getEntityBeanObject("default_value").getId();
					} else {
						currentDefaultValue = fieldObj.getLong("default_value");
					}
					if(currentDefaultValue.equals(bean.getId())) { // if is current option default
						// reset default as default becomes invalid
						SDPAPIUtil.invokeUpdateAPI("udf_field", fieldObj.getId(),
								null,
								new JSONObject().put("default_value" , JSONObject.NULL),
								apiRequest.userId, true, true, false, false, null, false, false);
					}
				}
				
			}
		}
		
		// Runs for every field type, not only pick lists, and passes false here while
		// bulkCompletionEvent passes true.
		String category = apiRequest.authInfo.parentInfo.getParentBean().getEntityBeanObject("category").getString("name");
		AdditionalFieldAgent udfAgent = AdditionalFieldUtil.getCategoryInstance(category);
		udfAgent.optionsPostDBOperations(event, false);
		
		// Applicable only for normal options API(bulk not allowed)
		if (apiRequest.isBulkOperation() == false) {
			// Adding an option to a field whose status is draft calls updateStatusAndReloadModule
			// with false.
			if (event.getType() == EventType.ADD &&
					fieldObj.getJSONObject("status").getString("internal_name").equals("draft")) {
				// Add option on draft field
				AdditionalFieldUtil.updateStatusAndReloadModule(fieldObj, false);
			} else if (event.getType() == EventType.MARKED_AS_DELETED) {
				// Counts the options still stored for the field after the delete; zero means its
				// last option is gone, and the status update is called with true.
				long count = AdditionalFieldUtil.getOptionsCountForAField(
						apiRequest.entity.getIdentifierField().getTableName(), fieldObj.getId());
				if (count == 0) {
					AdditionalFieldUtil.updateStatusAndReloadModule(fieldObj, true);					
				}
			}
		}
	}
	
	@Override
	@ListenerEvents({
		@ListenerEvent(eventType = EventType.ADD, policyType = PolicyType.ALL),
		@ListenerEvent(eventType = EventType.DELETE, policyType = PolicyType.ALL) 
	})
	public void bulkCompletionEvent(EntityEvent event) throws Exception {
		// The interface's default completion handling runs first.
		EntityListener.super.bulkCompletionEvent(event);
		APIRequest apiRequest = event.request;
		EntityBeanObject parentBean = apiRequest.navigationInfo.getParentBean();
		
		// A bulk DELETE re-counts the field's options once after all the deletes, and calls
		// updateStatusAndReloadModule with true only when none remain.
		if (apiRequest.operation.equals(EntityOperation.DELETE)) {
			String tableName = apiRequest.entity.getIdentifierField().getTableName();
			long fieldId = apiRequest.navigationInfo.getParentId();
			long count = AdditionalFieldUtil.getOptionsCountForAField(tableName, fieldId);
			if (count == 0) {
				AdditionalFieldUtil.updateStatusAndReloadModule(parentBean, true);					
			}
		} else if (apiRequest.operation.equals(EntityOperation.ADD) && 
				parentBean.getJSONObject("status").getString("internal_name").equals("draft") &&
					apiRequest.er.getData() != null) {
			// A bulk ADD on a draft field also requires a non-null er.getData() before the status
			// update runs.
			AdditionalFieldUtil.updateStatusAndReloadModule(parentBean, false);			
		} 
		
		// Unlike afterDBEvent, the category here comes from the navigation parent bean, and the
		// agent is passed true.
		String category = parentBean.getEntityBeanObject("category").getString("name");
		AdditionalFieldAgent udfAgent = AdditionalFieldUtil.getCategoryInstance(category);
		udfAgent.optionsPostDBOperations(event, true);
	}
	
}
