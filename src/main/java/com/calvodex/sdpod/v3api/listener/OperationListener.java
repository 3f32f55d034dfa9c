/*
 * After an operation is saved outside a sub-request, resets the module named by the navigation
 * parent id and, for web tab or configuration modules, reloads integration function meta.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.deluge.integration.CFIntegTaskConfigProvider;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

public class OperationListener implements EntityListener {

	public void afterDBEvent(EntityEvent event) throws Exception {
		if (!event.request.isSubRequest()) {
			
			Long moduleID = event.getNavigationInfo().getParentId();
			
			String entityName = SDModuleUtil.getEntityNameFromDB(moduleID);
			SDModuleUtil.resetSDModule(entityName);
			String entityType = SDModuleUtil.getEntityTypeFromDB(moduleID);
            // Reload the integration function meta for web tab and configuration modules
			CustomModuleConstants.CustomEntityType customEntityType = CustomModuleConstants.CustomEntityType.valueOf(
					entityType.toUpperCase());
			if(customEntityType == CustomModuleConstants.CustomEntityType.WEB_TAB 
					|| customEntityType == CustomModuleConstants.CustomEntityType.CONFIGURATION) {
				CFIntegTaskConfigProvider.loadIntegrationFunctionMeta(true);
			}
		} 
		
	}
}
