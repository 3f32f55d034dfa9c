/*
 * Applies a set-SLA workflow action to a request by attaching the service SLA association for the
 * configured SLA to the new entity object, and holds the action detail that carries that SLA ID.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;

import java.util.logging.Level;

import org.json.JSONObject;

public class RequestSLAActionDispatcher extends AbstractActionDispatcher
{
	RequestSLAActionDetail slaActionDetail;
	private static final WFLogger WF_LOGGER = WFLogger.getLogger(RequestSLAActionDispatcher.class.getName());

	public RequestSLAActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetail) {
		super(workFlowExecutionIO, actionDetail);
		this.slaActionDetail=(RequestSLAActionDetail) actionDetail;
	}

	protected void fireAction(EntityDOHolder entityDOHolder) throws Exception
	{
		JSONObject obj=entityDOHolder.getNewEntityObject();
		Long service_sla = ServiceTemplateUtil.getInstance().getServiceSlaId(null,this.slaActionDetail.slaID,false);
		// A null result means the SLA is disabled or missing, so the request is left unchanged and
		// only an info message is logged.
		if(service_sla != null) {
			// Only the new entity object is changed; the association is referenced through a temp
			// object built from its ID.
			obj.put("service_sla", EntityBeanUtil.getTempObject("service_template_sla_association",service_sla));
		}
		else {
			WF_LOGGER.log(Level.INFO, "Service SLA is either disabled or doesn't exist. Hence cannot be set");
		}
	}
	public static class RequestSLAActionDetail extends AbstractActionDetail<RequestSLAActionDetail>
	{
		Long slaID;
		public RequestSLAActionDetail(String module, Class actionDispatcherClass) {
			super(module, WorkFlowConfig.ActionType.SET_SLA, actionDispatcherClass);
		}
		public RequestSLAActionDetail setSLAId(Long slaID) throws Exception
		{
			// The read-only check runs first, so even a null ID throws on a read-only detail;
			// otherwise a null ID keeps the previous value.
			this.checkAndThrowReadOnlyError();
			if(slaID!=null)
			{
				this.slaID=slaID;
			}
			return this;
		}
		@Override
		public RequestSLAActionDetail markAsReadOnly(boolean readonly)
		{
			this.readOnly=readonly;
			return this;
		}
	}
}
