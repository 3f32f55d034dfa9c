/*
 * Customizes worklog additional fields. Selectable field types in archive ("Arc_") tables get CHAR
 * columns, and when a field is marked as deleted, its name is removed from worklog templates.
 */
package com.calvodex.servicedesk.additionalfields;

import com.calvodex.common.util.CustomModuleConstants.CustomFieldType;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.servicedesk.v3api.utils.TemplateUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class WorklogUDFAgent extends DefaultUDFAgent{

	public WorklogUDFAgent(String category) {
		super(category);
	}

	private static final Logger LOGGER = Logger.getLogger(WorklogUDFAgent.class.getName());

	@Override
	public String getColumnDataType(EntityBeanObject udfBean, CustomFieldType fieldType, Boolean saveAsText, String tableName) throws Exception {
		if (tableName.startsWith("Arc_") && (fieldType.isSelectable())){
			return "CHAR";
		}
		return super.getColumnDataType(udfBean, fieldType, saveAsText, tableName);
	}

	@Override
	public void fieldsPostDBOperations(EntityEvent event) {
		// The new bean is preferred, and the old read-only bean is used when no new one exists.
		EntityBeanObject udfBean = event.new_beanobj != null ? event.new_beanobj : event.old_ro_beanobj;
		try {
			// Only MARKED_AS_DELETED events are handled. Errors are logged at INFO and swallowed,
			// and this override does not call the parent's fieldsPostDBOperations.
			if (event.getType().equals(EventType.MARKED_AS_DELETED)){
				TemplateUtil.handleDynamicFieldDelete("base_worklog", "worklog_template", udfBean.get("name").toString());
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO,"Exception while performing post operation after UDF Change operation: ",e);
		}
	}


}
