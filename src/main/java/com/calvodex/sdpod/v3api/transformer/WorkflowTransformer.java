/*
 * Rewrites each connector's ports in a workflow after the base entity transformation has run. The
 * module and statement list are read once. Each connector's source and target ports are then
 * mapped through the module's WorkflowUtil instance, using the statement that end connects to, and
 * written back into the same connector objects in place.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.ConnectorBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.StatementBean;
import com.calvodex.sdpod.v3api.bean.WorkflowBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.WorkflowUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class WorkflowTransformer extends EntityTransformer {

	public WorkflowTransformer(Entity e) {
		super(e);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON,ListInfo listInfo,Map operations,NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, operations, navInfo);
		// The cast sits outside the try, so a bean of another type fails with ClassCastException
		// rather than the 4004 error.
		WorkflowBean workflow=(WorkflowBean)entityJSON;
		// A workflow missing either key keeps only the base transformation.
		if((workflow.has("statements"))&&(workflow.has("connectors"))) {
			try {
				String module=WorkflowUtil.getModule(workflow);
				List<StatementBean> statements=WorkflowUtil.getStatements(workflow);
				JSONArray connectors=workflow.getJSONArray("connectors");
				for(int i=0;i<connectors.length();i++) {
					// Each element must already be a ConnectorBean holding source and target
					// objects, or the thrown exception is reported as 4004.
					ConnectorBean connector=(ConnectorBean)connectors.getJSONObject(i);
				connectors.getJSONObject(i).getJSONObject("source").put("source_port", WorkflowUtil.getInstance(module).getTransformedConnectorSourcePort(WorkflowUtil.getSourceStatement(connector, statements), WorkflowUtil.getSourcePort(connector)));
				connectors.getJSONObject(i).getJSONObject("target").put("target_port", WorkflowUtil.getInstance(module).getTransformedConnectorTargetPort(WorkflowUtil.getTargetStatement(connector, statements), WorkflowUtil.getTargetPort(connector)));

				}
				}catch(Exception ex) {
					// Only the message is passed on, so the original exception's type and stack
					// trace are not kept.
					throw new SDPAPIException(ex.getMessage(),4004);
			}
		}
	}
}
