/*
 * Reads a connector's source statement, target statement and owning workflow as nested beans from
 * its JSON data.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;

public class ConnectorBean extends EntityBeanObject {

	/**
	 * Looks up the field definition named source_statement for this bean's entity or relation
	 * name, then reads the nested bean through that field.
	 */
	public StatementBean getSourceStatement() throws Exception{
		return (StatementBean) getEntityBeanObject(EntityFields.getFieldByName(Entity.getByName(this.entityOrRelationName), "source_statement"));
	}

	public StatementBean getTargetStatement() throws Exception{
		return (StatementBean) getEntityBeanObject(EntityFields.getFieldByName(Entity.getByName(this.entityOrRelationName), "target_statement"));
	}

	/**
	 * Unlike the statement getters, reads the workflow by attribute name directly, without a
	 * field-definition lookup.
	 */
	public WorkflowBean getWorkflow(){
		return (WorkflowBean) getEntityBeanObject("workflow");
	}

}
