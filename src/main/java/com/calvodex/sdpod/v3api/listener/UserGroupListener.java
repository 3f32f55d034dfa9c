/*
 * Keeps user-to-group mapping rows in step with user and group changes by handing events to the
 * inherited CERuleListener logic. It supplies the UserGroupMapping table, the USERID column, and
 * the group criteria and existing mapping records from UserGroupUtil.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.utils.UserGroupUtil;

import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class UserGroupListener extends CERuleListener {
	
	private static final Logger LOGGER = Logger.getLogger(UserGroupListener.class.getName());
	
	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
			try {
				// In an MDH setup, user events are skipped unless they are group operations,
				// flagged isChangeAsTech, or on the technician entity; errors are logged and
				// rethrown.
				if(!isGroupOperation(event) && MDHSettings.getInstance().isMDHSetup() && !Boolean.TRUE.equals(event.request.getTransientValue("isChangeAsTech")) && !(event.getEntity() != null && "technician".equals(event.getEntity().getName()))) {
					return;
				}
				super.afterDBEvent(event);	
			}catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Error occurred while while adding/deleting user group mapping entries {0}", new Object[] {e});
				throw e;
			}
	}
	

	public String getMappingTableName() {
		return "UserGroupMapping";
	}

	public String getMappingInstanceColumnName() {
		return "USERID";
	}

	public HashMap<Long, JSONArray> getGroupCriteria() throws Exception {
		return UserGroupUtil.getInstance().getUserGroupCriteria();
	}

	public List<com.zoho.mickey.ds.Record> getInstanceGroupMappingRecords() throws Exception {
		return UserGroupUtil.getInstance().getUserGroupMappingRecords();
	}

	/**
	 * Group events are recognised by the entity name "user_group".
	 */
	public boolean isGroupOperation(EntityEvent event) {
		return "user_group".equals(event.getEntity().getName());
	}
	
	public boolean isMappingDeleteRequired() {
		return true; 
	}
 
}
