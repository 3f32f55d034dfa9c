/*
 * Request variant of the custom-trigger workflow factory; its only change is checking the current
 * system time against the site's operational hours, with the same true flag the business-rule
 * factory passes.
 */
package com.calvodex.sdpod.v3api.workflow.workflow_rule;

import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;

public class RequestCustomTriggerWorkFlowFactory extends CustomTriggerWorkFlowFactory {

	public RequestCustomTriggerWorkFlowFactory(WorkFlowExecutionIO workFlowExecutionIO) {

		super(workFlowExecutionIO);
	}

	@Override
	protected Boolean checkOperationalTime(Long siteID) throws Exception {

		return WorkOrderUtil.getInstance().checkOperationalTime(System.currentTimeMillis(), siteID, true);
	}
}
