/*
 * Prepares a push notification for output. It fills the description message with a module-specific
 * id and adds the id and name of the helpdesk portal resolved from the notification's module id.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.servicedesk.setup.util.DelimiterUtil;

import java.util.Map;

public class PushNotificationTransformer extends EntityTransformer {

	public PushNotificationTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalAttributes, NavigationInfo navInfo) throws Exception {
		
		String notifyType = entityJSON.getString("type");
		String module = "Request";
		// The module is chosen by type prefix, checked in the order PR, PO, task. A type with any
		// other prefix stays Request.
		if(notifyType.startsWith("PR")) {
			module = "PurchaseRequest";
		}
		else if(notifyType.startsWith("PO")) {
			module = "PurchaseOrder";
		}
		else if(notifyType.startsWith("task")) {
			module = "Task";
		}
	
		Long moduleID = entityJSON.getLong("module_id");
		
		String modifiedModuleID =  DelimiterUtil.getInstance().getModifiedModuleID(module, moduleID);
		
		String desc = entityJSON.getString("description");
	
		// The stored description is used as a message key, with its single argument filled by the
		// modified module id.
		desc = ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg(desc, new String[] {modifiedModuleID});
		entityJSON.put("description", desc);
		
		Long helpdeskId = MDHSettings.getInstance().getHelpdeskId(moduleID.longValue());
		String helpdeskName = MDHSettings.getInstance().getHelpdeskName(helpdeskId);
		// Falls back to the restricted helpdesk name when the regular lookup returns none.
		if(helpdeskName == null) {
			helpdeskName = MDHSettings.getInstance().getRestrictedHelpdeskName(helpdeskId);
		}
		
		entityJSON.put("portal_id", helpdeskId);
		entityJSON.put("portal_name", helpdeskName);
	}
}
