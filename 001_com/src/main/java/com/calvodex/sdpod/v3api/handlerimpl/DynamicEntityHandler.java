/*
 * Serves the API for dynamic (custom) modules: it checks access per request, decides which fields
 * go into metadata, and runs trash and restore. isAuthorized layers module-specific rules over the
 * base role check: convenience-operation roles, upload and import feature gates, and a rule that
 * web-tab records must be trashed before a plain delete. isTrashedInstance reads the trash state
 * from the bean, or else from the DELETED_TIME column. handleTrash writes that state for a record
 * and its standalone sub-entities and records history. getDiff keeps those trash edits out of the
 * recorded field diffs.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.rulevalidator.DynamicEntityRuleValidator;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.sdpod.v3api.utils.AssociationUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.utils.JSONUtil;
import com.calvodex.servicedesk.utils.SDConfigurationUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.entity.SDOperation;
import com.calvodex.servicedesk.v3api.utils.CMApiBackwardCompatibilityUtil;
import com.calvodex.zrmeinteg.sdputils.ZRUDFHandler;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

public class DynamicEntityHandler extends AdminEntityHandler {
	
    public DynamicEntityHandler(Entity entity) {
        super(entity);
    }

    public boolean canExtend() {
        return false;
    }
    
    public Entity getModuleEntity(){
    	return Entity.getByName("module");
    }
    
    protected String generateLink(Long id, String fieldName, EntityBeanObject entityObj) {
    	return "";
    }
    
    public boolean fetchFieldsFromDB(String module) {
        return true;
    }

    @Override
    protected final boolean isNewUDFFlow() { return true; }
 
    
    @Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject ebo, APIRequest apiRequest) throws Exception {
		// Internal calls made as the system user skip every check below, including the feature
		// gates and the trash-before-delete rule.
		if(apiRequest.isInternalCall() && apiRequest.userId.equals(ServiceDeskUtil.getInstance().getSystemUser())) {
			return true;
		}
		SDModule module = (SDModule)(this.entity);
		Map<String,SDOperation> operationMap= module.getOperationMap();
		// Roles are replaced only when the caller passed none and the named operation exists in
		// the module's operation map and is not a default one; otherwise the base check gets the
		// roles it was given.
		if(apiRequest.convenienceOperationName != null && definedRoles == null) { // roles of a non-default convenience operation
			if(operationMap.containsKey(apiRequest.convenienceOperationName) && !operationMap.get(apiRequest.convenienceOperationName).isDefault()) {
				SDOperation oper = operationMap.get(apiRequest.convenienceOperationName);
				definedRoles = new JSONArray(oper.getRoles());
			}
		}
		// The later checks can only narrow this result, because they combine it with &=; only the
		// trash rule further down can change the outcome, by throwing.
		boolean isAuthorized = super.isAuthorized(info, definedRoles, ebo, apiRequest);
		if(isAuthorized && "upload".equals(info.operationName)) {
			// An upload with no request params counts as an attachment upload, which is allowed
			// only if the entity has at least one attachment field.
			if(apiRequest.inputData == null || apiRequest.inputData.getParams() == null ||  apiRequest.inputData.getParams().isEmpty()){//for attachment upload
				isAuthorized &= !AttachmentUtil.getInstance().getAttachmentFields(entity).isEmpty();
			} else {//for import file upload
				Map params = apiRequest.inputData.getParams();
				// The param value is read as a String array, and only its first element is
				// compared; for example, for=["import"] makes the upload depend on the module's
				// import feature.
				if(params != null && !params.isEmpty() && params.get("for") != null) {
					String[] value = (String[]) params.get("for");
					if(value != null && value.length > 0 && value[0].equals("import")) {//import is enable or not
						isAuthorized &= module.isFeatureEnabled("import");
					}
				}

			}
		}
		if("import".equals(info.operationName)) {
			isAuthorized &= module.isFeatureEnabled("import");
		}

		// Applies only to a plain DELETE (no convenience operation) on a web-tab module that has
		// trash enabled. Such a record must already have been moved to trash; otherwise error 4017
		// is thrown, whatever the role check returned.
		if (apiRequest.entity.equals(this.entity)
				&& module.getCustomEntityType() == CustomModuleConstants.CustomEntityType.WEB_TAB // web tab only
				&& apiRequest.convenienceOperationName == null
				&& apiRequest.operation.equals(EntityOperation.DELETE)
				&& module.isFeatureEnabled("trash")
				) {
			Field deletedTimeField = module.getFieldByName("deleted_time");
			if (ebo.get(deletedTimeField).equals(null)) { // record is not trashed yet.
				throw new SDPAPIException(4017);
			}
		}
		return isAuthorized;
	}
    
    @Override
    protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo){
        // The field-inclusion rule below applies in every context except udf_refer_entity_fields,
        // import and reports, and also when there is no input data.
        String inputContext = (inputData != null && inputData.getContextParam() != null) ? inputData.getContextParam() : null;
        if (! "udf_refer_entity_fields".equals(inputContext) && ! "import".equals(inputContext) && !"reports".equals(inputContext)){
            // Standalone-CRUD fields whose add-ref-entity value is "after" are forced into the
            // metadata, bypassing the superclass filter.
            if (field.isStandaloneCRUD() && field.getAddRefEntity() != null && field.getAddRefEntity().equals("after")){
                return true;
            }
        }
        return super.includeFieldInMetainfo(field, inputData,parentInfo);
    }

    @Override
    protected boolean includeChildFields(Field f, Field childfield, InputData inputData,NavigationInfo parentInfo) {
        // For those same "after" standalone-CRUD parents, except the attachments field, each child
        // field is judged by the plain field-inclusion rule instead of the superclass child rule.
        if (f.isStandaloneCRUD() && f.getAddRefEntity()!=null && f.getAddRefEntity().equals("after") && !"attachments".equals(f.getName())) {
            return super.includeFieldInMetainfo(childfield,inputData,parentInfo);
        }


        return super.includeChildFields(f,childfield,inputData,parentInfo);
    }
    @Override
    public void validateRelationship(Entity parentEntity, Long parentEntityId, Field refField, Long[] childEntityIds,NavigationInfo navigationInfo) throws Exception {
	    // Only association fields are validated here. Because the superclass is not called, any
	    // other reference field passes without a check.
	    if (AssociationUtil.getInstance().isAssociationField(refField)) {
            AssociationUtil.getInstance().validateAssociationField(parentEntity, parentEntityId, refField, childEntityIds, navigationInfo);
        }
    }
    @Override
    protected org.json.JSONObject transformHistoryJson(org.json.JSONObject historyJson, Row rowData) throws Exception  {
        JSONObject toRet = super.transformHistoryJson(historyJson, rowData);

        String operation = toRet.getString("operation");
        // Only workflow operations whose description parses as a JSON object are rewritten.
        // populateWorkFlowHistory fills the diff array from that JSON, and then the raw
        // description is removed from the input history JSON.
        if (operation.startsWith("WORKFLOW_")) {
            String desc = historyJson.getString("description");
            if(JSONUtil.isJSONObjectString(desc)) {
                JSONObject descJson = new JSONObject(desc);
                populateWorkFlowHistory(operation, descJson, historyJson.getJSONArray("diff"));
                historyJson.remove("description");
            }
        }

        return toRet;
    }

    @Override
    protected boolean isTrashable() {
        SDModule sdModule = (SDModule) entity;
        return sdModule.isFeatureEnabled("trash");
    }

	@Override
	public boolean isTrashedInstance(EntityBeanObject ebo) {
		if (!isTrashable()) {
			return false;
		}
		// A bean that already carries deleted_time answers directly: it is trashed when the value
		// is not null. A bean with only an id falls back to a query of the identifier table.
		if (ebo != null && ebo.has("deleted_time")) {
			return !ebo.isNull("deleted_time");

		} else if (ebo != null && ebo.has("id")) {
			boolean isTrash = false;
			try {
				Field idField = entity.getIdentifierField();
				String idTable = idField.getTableName();
				Criteria isTrashCriteria = new Criteria(Column.getColumn(idTable, idField.getColumnName()),
						ebo.getId(), 0);
				SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(idTable));
				sql.addSelectColumn(Column.getColumn(idTable, idField.getColumnName()));
				sql.addSelectColumn(Column.getColumn(idTable, "DELETED_TIME"));
				sql.setCriteria(isTrashCriteria);
				DataObject dobj = DataAccessUtil.getInstance().get(sql);
				Object value = dobj.getFirstValue(idTable, "DELETED_TIME");
				Field field = this.entity.getFieldByName("deleted_time");
				// A missing DELETED_TIME is passed to the field type as 0. The record counts as
				// trashed only when the resulting display value is not JSONObject.NULL, and that
				// display value is then written into the bean.
				Object dateobj = field.getFieldType().getValueToDisplay((value == null) ? 0 : value, field);
				isTrash = !JSONObject.NULL.equals(dateobj);
				ebo.put(field, dateobj);
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, null, ex);
			}
			return isTrash;
		}
		return false;
	}

	public String getParentNameForGivenModule(String categoryName, Long id ,String apiName) {
		return null;
	}

	/**
	 * For each id, the method clones the stored DataObject, sets deleted_time and updated_time on
	 * the clone, and cascades the same deleted_time to standalone-CRUD sub-entity rows. It then
	 * records history from the old and new objects and saves the clone. Failures are recorded per
	 * id, so one bad record does not stop the rest.
	 */
	protected void handleTrash(Map<Long, Pair<EntityBeanObject, DataObject>> entityData, Map<Long, EntityMessages> entitymesages, APIRequest request, boolean moveToTrash) throws Exception {
		Field deletedTimeField = this.entity.getFieldByName("deleted_time");
		Field updatedTimeField = this.entity.getFieldByName("updated_time");
		for (Long id : entityData.keySet()) {
			try {
				DataObject oldDO = entityData.get(id).getRight();
				// The clone leaves oldDO untouched, so the history call below can diff the stored
				// state against the changed one.
				DataObject newDO = (DataObject)oldDO.clone();

				Row instanceRow = newDO.getRow(deletedTimeField.getTableName());
				String operation;
				SDModule module = (SDModule) this.entity;

				// Runs before the row changes for both directions, with moveToTrash telling it
				// which one.
				SDConfigurationUtil.handleTrashedRecords(module, id, moveToTrash);

				long currentTime = System.currentTimeMillis();
				if (moveToTrash) {
					// Trashing first removes every association of the record; restoring does not
					// put them back.
					AssociationUtil.getInstance().dissociateAllAssociations(this.entity, id);
					instanceRow.set(deletedTimeField.getColumnName(), currentTime);
					instanceRow.set(updatedTimeField.getColumnName(), currentTime);
					List<Field> standaloneCrudFields = EntityFields.getStandaloneCrudFields(module);
					for (Field subEntityField: standaloneCrudFields) {
						// Sub-entities without a deleted_time field are skipped. For the rest, a
						// single update stamps all sub-rows whose parent column matches this
						// record id with the same timestamp.
						Field deletedField = EntityFields.getFieldByName(subEntityField.getRefEntity(), "deleted_time");
						Field idField = EntityFields.getIdentifierField(subEntityField.getRefEntity());
						if (deletedField != null) {
							UpdateQuery updateQuery = new UpdateQueryImpl(deletedField.getTableName());
							updateQuery.setUpdateColumn(deletedField.getColumnName(), currentTime);
							Join join1 = new Join(idField.getTableName(), subEntityField.getTableName(), new String[] {idField.getColumnName()}, new String[] {subEntityField.getColumnName()}, 1);
							String parentCol = SDPMetaDataUtil.getReferringColumnName(module.getIdentifierField().getTableName(),subEntityField.getTableName(),module);
							Criteria criteria = new Criteria(new Column(subEntityField.getTableName(), parentCol), id, 0);
							updateQuery.addJoin(join1);
							updateQuery.setCriteria(criteria);
							DataAccessUtil.getInstance().update(updateQuery);
						}
					}
					// For modules with report support, the trashed record is also reported as
					// deleted through ZRUDFHandler under the module's plural display name.
					if (module.isReportSupported()) {
						ZRUDFHandler zRUDFHandler = ZRUDFHandler.getInstance();
						zRUDFHandler.addDeleteRecord(module.getDisplayPluralName(), id);
					}
					operation = "move_to_trash";
				} else {
					// Restore clears deleted_time on the record and its sub-entity rows but still
					// stamps updated_time.
					instanceRow.set(deletedTimeField.getColumnName(), null);
					instanceRow.set(updatedTimeField.getColumnName(), currentTime);
					List<Field> standaloneCrudFields = EntityFields.getStandaloneCrudFields(module);
					for (Field subEntityField: standaloneCrudFields) {
						Field deletedField = EntityFields.getFieldByName(subEntityField.getRefEntity(), "deleted_time");
						Field idField = EntityFields.getIdentifierField(subEntityField.getRefEntity());
						if (deletedField != null) {
							UpdateQuery updateQuery = new UpdateQueryImpl(deletedField.getTableName());
							updateQuery.setUpdateColumn(deletedField.getColumnName(), null);
							Join join1 = new Join(idField.getTableName(), subEntityField.getTableName(), new String[] {idField.getColumnName()}, new String[] {subEntityField.getColumnName()}, 1);
							String parentCol = SDPMetaDataUtil.getReferringColumnName(module.getIdentifierField().getTableName(),subEntityField.getTableName(),module);
							Criteria criteria = new Criteria(new Column(subEntityField.getTableName(), parentCol), id, 0);
							updateQuery.addJoin(join1);
							updateQuery.setCriteria(criteria);
							DataAccessUtil.getInstance().update(updateQuery);
						}
					}
					operation = "restore_from_trash";
				}

				newDO.updateRow(instanceRow);
				// History is added before the save. The operation name ("move_to_trash" or
				// "restore_from_trash") describes the change, since getDiff drops the deleted_time
				// diff for these operations.
				addHistoryForOperation(id, operation, null, newDO, oldDO, request.navigationInfo, null, null);
				DataAccessUtil.getInstance().update(newDO);
			} catch (Exception e) {
				EntityMessages entityMessages = entitymesages.get(id);
				entityMessages.addFailure(e);
				LOGGER.log(Level.SEVERE, e.getMessage(), e);
			}
		}
	}

	@Override
  	protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
		List<FieldDiff> fieldDiffs = super.getDiff(olddo, newdo);
		APIRequest apiRequest = APIContext.getAPIRequest();
		// The filter applies only inside an API request and only to entities that have a
		// deleted_time field; other diffs from the superclass are kept.
		if (apiRequest != null && this.entity.getFieldByName("deleted_time") != null) {
			String operationName = apiRequest.convenienceOperationName;
			if ("restore".equals(operationName) || "trash".equals(operationName) || "move_to_trash".equals(operationName) || "restore_from_trash".equals(operationName)) {
				fieldDiffs.removeIf(fieldDiff -> "deleted_time".equals(fieldDiff.getFieldOrColName()));
			}
		}
		return fieldDiffs;
	}

	@Override
	protected ListInfo modifyListInfo(ListInfo listInfo, APIRequest apiRequest, String moduleName) throws Exception {
		// first invoke CMApiBackwardCompatibilityUtil and then the super class
		ListInfo modifiedListInfo = CMApiBackwardCompatibilityUtil.modifyListInfo(listInfo, apiRequest, moduleName);
		return super.modifyListInfo(modifiedListInfo, apiRequest, moduleName);
	}

	@Override
	public RuleValidator getRuleValidatorInstance(Entity entityForRule, Field field, EntityBeanObject currentBean, String ruleContext) throws SDPAPIException {
		return new DynamicEntityRuleValidator(entityForRule, currentBean, ruleContext);
	}
}
