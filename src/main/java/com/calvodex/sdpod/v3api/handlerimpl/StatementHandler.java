/*
 * Extends the generic handler for workflow statements, whose attributes are stored as key/value
 * rows in Statement_Attribute next to the main record. Reading one statement, reading a list,
 * building for add and editing each call the base handler first, then let WorkflowUtil merge in or
 * split out those attributes. Add and edit also queue an attach-notification-content sub-request.
 * Parent history receives the statement type and attribute values transformed per module and type.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.StatementBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.WorkflowUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatementHandler extends DefaultEntityHandler {

	public StatementHandler(Entity entity) {
		super(entity);
	}
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		String operationName = apiRequest.convenienceOperationName;
		// The attach_notification_content operation is handed whole to WorkflowUtil, bypassing the
		// base handling.
		if ("attach_notification_content".equals(operationName)) {
			return WorkflowUtil.attachNotificationContent(apiRequest);
		}
		return super.handleOperation(apiRequest);
	}
	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
		EntityBeanObject ebo = super.convertToJSON(apiRequest, dobj);
		WorkflowUtil.addAttributesToJSON(ebo, apiRequest, dobj, entity, "Statement_Attribute","STATEMENTID","ATTRIBUTE_KEY","ATTRIBUTE_VALUE");
		return ebo;
	}
	@Override
	protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {
		JSONArray list = super.converToJSONArray(apiRequest, query, listInfo);
		WorkflowUtil.addAttributesToJSONArray(list, apiRequest, listInfo,entity, "Statement_Attribute","STATEMENTID","ATTRIBUTE_KEY","ATTRIBUTE_VALUE");
		return list;
	}
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dobj = super.convertToDO(apiRequest);
		// Attribute fields from the input are added as rows linked by STATEMENTID, with
		// ATTRIBUTE_KEY and ATTRIBUTE_VALUE columns. The sub-request is queued after the
		// DataObject is built.
		WorkflowUtil.addAttributesToDO(dobj, apiRequest,WorkflowUtil.getStatementAttributeFields(),entity, "Statement_Attribute","STATEMENTID","ATTRIBUTE_KEY","ATTRIBUTE_VALUE");
		WorkflowUtil.addAttachNotificationContentSubRequest(apiRequest);
		return dobj;
	}

	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		super.updateDOForEdit(apiRequest, dobj);
		// Unlike the add path, edit also passes the ATTRIBUTEID column name along with the same
		// table and key columns.
		WorkflowUtil.addAttributesToDOForEdit(dobj, apiRequest,WorkflowUtil.getStatementAttributeFields(), entity,"Statement_Attribute", "STATEMENTID", "ATTRIBUTEID","ATTRIBUTE_KEY", "ATTRIBUTE_VALUE");
		WorkflowUtil.addAttachNotificationContentSubRequest(apiRequest);
	}
	
	@Override
	protected EntityBeanObject getPartialFieldsForParentHistory(DataObject newdo)throws Exception {
		EntityBeanObject ebo = super.getPartialFieldsForParentHistory(newdo);
		// key and description are dropped from parent history, and type is copied in from the new
		// DataObject through its field's table and column.
		ebo.remove("key");
		ebo.remove("description");
		String[] fields = { "type" };
		for (String fieldName : fields) {
			Field field = EntityFields.getFieldByName(entity, fieldName);
			ebo.put(fieldName, newdo.getFirstValue(field.getTableName(), field.getColumnName()));
		}
		// In update operations, newdo will not have old one.So unable to
		// identify from newdo, which attribute values are updated
		APIRequest apiRequest = APIContext.getAPIRequest();
		// Each attribute that is present and non-null in the request bean becomes a key/value
		// pair. That pair goes to the WorkflowUtil instance for the bean's module, along with the
		// statement type name. A null result leaves the attribute out of history.
		if(apiRequest != null && apiRequest.inputData != null) {
			StatementBean statement = (StatementBean) APIContext.getAPIRequest().inputData.getCurrentBeanObject();
			if (statement != null) {
				for(Field attrField: WorkflowUtil.getStatementAttributeFields()) {
					//For edit operation, this method will be invoked for parent update when somechild attributes are updated
					if (statement.has(attrField) && !statement.isNull(attrField)) {
						JSONObject attributeObj = new JSONObject().put("key", attrField.getName()).put("value", statement.get(attrField));
						JSONObject historyDiffObj = WorkflowUtil.getInstance(statement.getModule().getString("name")).getTransformedAttributeForHistory(statement.getEntityBeanObject("type").getString("name"), attributeObj);
						if (historyDiffObj != null) {
							ebo.put(historyDiffObj.getString("key"), historyDiffObj.get("value"));
						}
					}
				}	
			}
		}
		return ebo;
	}
	/**
	 * Resolves the referenced entity by the name inside the bean's module object, so the bean must
	 * carry a module with a name.
	 */
	public Entity getRefferedEntity(EntityBeanObject beanObj) {
		return Entity.getByName(beanObj.optJSONObject("module").getString("name"));
	}
}
