/*
 * Narrows the allowed values of a referred entity for approval clarifications in two stages. The
 * approval handler registered for the current module adjusts the criteria first, and the parent
 * handler then applies its own changes to that result.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.approval.MLAModuleHandler;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

public class SCPApprovalClarificationHandler extends ApprovalClarificationHandler {
	
	private static Logger logger = Logger.getLogger(SCPApprovalClarificationHandler.class.getName());

	public SCPApprovalClarificationHandler(Entity entity) {
		super(entity);
	}
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		String module = MultiLevelApprovalUtil.getInstance().getModule();
		// The handler is looked up by module name under the "approval_handler" key, so the
		// module-specific rules see the criteria before the parent's rules do.
		MLAModuleHandler mlaModuleHandler = (MLAModuleHandler) MultiLevelApprovalUtil.allInstances.get(module).get("approval_handler");
		baseCrit = mlaModuleHandler.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
		return super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
	}
}
