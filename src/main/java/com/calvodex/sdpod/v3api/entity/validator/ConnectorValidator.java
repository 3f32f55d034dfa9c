/*
 * Before the base class resolves reference ids for a connector, copies the connector's workflow,
 * when set, into both its source and target statements so each carries it.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.ConnectorBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

public class ConnectorValidator extends DefaultEntityValidator {
	
	public ConnectorValidator(Entity entity) {
		super(entity);
	}

	@Override
	public void checkAndFillRefEntityIDs(EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest apiRequest) throws Exception {
		if(((ConnectorBean)newBean).getWorkflow() != null) {
			((ConnectorBean)newBean).getSourceStatement().put("workflow", ((ConnectorBean)newBean).getWorkflow());
			((ConnectorBean)newBean).getTargetStatement().put("workflow", ((ConnectorBean)newBean).getWorkflow());
		}
		super.checkAndFillRefEntityIDs(oldBean, newBean, apiRequest);
	}
}
