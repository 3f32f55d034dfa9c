/*
 * Handles connector entities whose extra key/value attributes are kept in the
 * Statement_Connector_Attribute table, linked by CONNECTORID. Every read and write path (single
 * read, list read, add, edit) runs the inherited logic first. It then calls WorkflowUtil to merge
 * the attribute rows into the JSON, or to copy them from the request into the DataObject. History
 * entries also get a description of both ends of the connector: the statement's id and name, and
 * the port's id and transformed name.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.StatementBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.WorkflowUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConnectorHandler extends DefaultEntityHandler {

    public ConnectorHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
        // The parent must run first, because the attributes are added to the bean it returns.
        EntityBeanObject ebo = super.convertToJSON(apiRequest, dobj);
        WorkflowUtil.addAttributesToJSON(ebo, apiRequest, dobj, entity, "Statement_Connector_Attribute",
                                         "CONNECTORID", "ATTRIBUTE_KEY", "ATTRIBUTE_VALUE");
        return ebo;
    }

    @Override
    protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {
        JSONArray list = super.converToJSONArray(apiRequest, query, listInfo);
        WorkflowUtil.addAttributesToJSONArray(list, apiRequest, listInfo, entity, "Statement_Connector_Attribute",
                                              "CONNECTORID", "ATTRIBUTE_KEY", "ATTRIBUTE_VALUE");
        return list;
    }

    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        DataObject dobj = super.convertToDO(apiRequest);
        // The connector attribute field list decides which request fields are stored as attribute
        // rows instead of ordinary columns.
        WorkflowUtil.addAttributesToDO(dobj, apiRequest, WorkflowUtil.getConnectorAttributeFields(), entity,
                                       "Statement_Connector_Attribute", "CONNECTORID", "ATTRIBUTE_KEY",
                                       "ATTRIBUTE_VALUE");
        return dobj;
    }

    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
        super.updateDOForEdit(apiRequest, dobj);
        // Unlike the add path, the edit path also passes the ATTRIBUTEID column along with the key
        // and value columns.
        WorkflowUtil.addAttributesToDOForEdit(dobj, apiRequest, WorkflowUtil.getConnectorAttributeFields(), entity,
                                              "Statement_Connector_Attribute", "CONNECTORID", "ATTRIBUTEID",
                                              "ATTRIBUTE_KEY", "ATTRIBUTE_VALUE");
    }

    @Override
    protected EntityBeanObject getPartialFieldsForParentHistory(DataObject newdo) throws Exception {
        EntityBeanObject ebo = super.getPartialFieldsForParentHistory(newdo);
        // History gets separate source and target objects, each built by the method below.
        ebo.put("source", getTransformedPortForHistory("source", newdo));
        ebo.put("target", getTransformedPortForHistory("target", newdo));
        return ebo;
    }

    /**
     * Any type other than "source" reads the TARGET_ columns. The result nests under
     * "<type>_statement" and "<type>_port". For example, type "source" with statement 42 and port
     * "p1" gives {"source_statement":{"id":"42","name":...},"source_port":{"id":"p1","name":...}}.
     */
    protected JSONObject getTransformedPortForHistory(String type, DataObject newdo) throws Exception {
        Long statementId = (Long) newdo.getFirstValue("Statement_Connector", type.equals("source") ? "SOURCE_STATEMENTID" : "TARGET_STATEMENTID");
        JSONObject statementJSON = new JSONObject();
        String port = (String) newdo.getFirstValue("Statement_Connector", type.equals("source") ? "SOURCE_PORT" : "TARGET_PORT");
        JSONObject portJSON = new JSONObject().put("id", port);
        // With no statement id, the statement object stays empty and the port object carries only
        // its id. If the statement lookup returns null, only the statement id is filled in.
        if (statementId != null) {
            statementJSON.put("id", String.valueOf(statementId));
            StatementBean statement = WorkflowUtil.getStatementDetails(statementId);
            if (statement != null) {
                // The module comes from the statement's workflow id. It picks the WorkflowUtil
                // instance that turns the raw port id into a display name.
                String module = WorkflowUtil.getWorkflowModuleFromThreadLocal(statement.getWorkflow().getId());
                statementJSON.put("name", statement.optString("name"));
                
                String portName = type.equals("source") ? WorkflowUtil.getInstance(module).getTransformedConnectorSourcePort(statement, port) : 
                    WorkflowUtil.getInstance(module).getTransformedConnectorTargetPort(statement, port);
                portJSON.put("name", portName);
            }
        }
        return new JSONObject().put(type + "_statement", statementJSON).put(type + "_port", portJSON);
    }
}
