/*
 * Handles downtime entities by running the default entity handling first and then passing each
 * step to a DowntimeModuleInterface implementation. That implementation is looked up by the
 * current entity's name in a static map. Authorization, metainfo, query scoping, list and record
 * scoping, data-object building, editable-field limits and the copy_scheduled_to_actual operation
 * all pass through that implementation. Deleting a record that has both scheduled and actual
 * times, by a user who may edit only actual times, clears the actual times instead of removing the
 * row. History is computed only for non-delete operations.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.util.DowntimeModuleInterface;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DowntimeHandler extends DefaultEntityHandler
{
	/**
	 * Shared by every instance and replaced whenever a new handler is constructed. Each entity
	 * name handled here must have an entry, or the lookups below get null and throw a
	 * NullPointerException.
	 */
	private static HashMap<String, DowntimeModuleInterface> downtimesImplMap = null;
    private static final Logger LOGGER = Logger.getLogger(DowntimeHandler.class.getName());

	public DowntimeHandler(Entity entity) throws Exception {
		super(entity);
		downtimesImplMap = DowntimeModuleInterface.getDowntimesImpl();
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob,
			APIRequest apiRequest) throws Exception {
		boolean parentIsAuth = super.isAuthorized(info, definedRoles, eob, apiRequest);
		// The module-specific check runs only after the default check passes, so it can only
		// narrow access.
		if(!parentIsAuth) {
			return false;
		}
		return downtimesImplMap.get(entity.getName()).isAuthorized(info, definedRoles, eob, apiRequest);
	}
	
	@Override
	protected JSONArray getNonEditableFields(Long eid, EntityBeanObject eob, String oper) {
		JSONArray fields = super.getNonEditableFields(eid, eob, oper);
		final APIRequest apiRequest = APIContext.getAPIRequest();
		
		try {
			DowntimeModuleInterface downTimesImpl =downtimesImplMap.get(entity.getName()); 
			boolean canEditScheduled =downTimesImpl.canEditScheduleOnly(apiRequest);
			boolean canEditAactual =downTimesImpl.canEditActualOnly(apiRequest);;
			
			// A user limited to scheduled times has the actual-time fields locked, and a user
			// limited to actual times has the scheduled-time fields locked.
			if(canEditScheduled) {
				fields.put("actual_start_time");
				fields.put("actual_end_time");
			}
			
			if(canEditAactual) {
				fields.put("scheduled_start_time");
				fields.put("scheduled_end_time");
				
				if("edit".equals(oper) && eob != null) {
					// Inside this branch canEditAactual is true, so an ACTUAL record never locks
					// description. Any other time_type locks it only when canEditScheduled is
					// false. Example: actual-only rights on a SCHEDULED record give !false = true,
					// so description is locked.
					boolean canOnlyEditSchedule = "ACTUAL".equals(eob.optString("time_type")) ? !canEditAactual : !canEditScheduled;
					if(canOnlyEditSchedule) {
						fields.put("description");
					}
				}
			}
			// The module implementation may add further fields to the same array after the
			// defaults above.
			downTimesImpl.getNonEditableFields(eid, eob, oper, fields, apiRequest);
		}
		catch(Exception ex) {
			 // On failure the error is logged and the fields gathered so far are returned, so
			 // metadata still loads.
			 LOGGER.log(Level.SEVERE, "Exception while getting downtime non editable fields", ex);
		}
		return fields;
	}
	
	@Override
	protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
		// A field must pass the default rules and the module's rules to be shown.
		if(super.includeFieldInMetainfo(field, inputData, parentInfo)) {
			DowntimeModuleInterface downTimesImpl =downtimesImplMap.get(entity.getName());
			return downTimesImpl.includeFieldInMetainfo(field, inputData, parentInfo);
		}
		return false;
	}

	@Override
	public void applyScopingRulesForSelectQuery(final SelectQuery query, final APIRequest apiRequest) throws Exception {
		super.applyScopingRulesForSelectQuery(query, apiRequest);
		downtimesImplMap.get(entity.getName()).applyScopingRulesForSelectQuery(query, apiRequest);
	}

	@Override
	protected JSONArray converToJSONArray(final APIRequest apiRequest, final SelectQuery query, final ListInfo listInfo) throws Exception {
		final JSONArray result =  super.converToJSONArray(apiRequest, query, listInfo);
		// The module scopes the list in place after the default conversion and can change the
		// returned array.
		downtimesImplMap.get(entity.getName()).scopeListData(apiRequest, query, listInfo, result);
		return result;
	}

	@Override
	public void scopeEntityData(APIRequest apiRequest, EntityBeanObject obj) {
		super.scopeEntityData(apiRequest, obj);
		downtimesImplMap.get(entity.getName()).scopeEntityData(apiRequest, obj);
	}

	@Override
	protected DataObject convertToDO(final APIRequest apiRequest) throws Exception {
		final DataObject downtimeDO =  super.convertToDO(apiRequest);
		// The same module hook fills in details for both creating a new record and editing one.
		downtimesImplMap.get(entity.getName()).addDODetails(downtimeDO, apiRequest);
		return downtimeDO;
	}
	
	@Override
	protected void updateDOForEdit(final APIRequest apiRequest, final DataObject dobj) throws Exception {
		super.updateDOForEdit(apiRequest, dobj);
		downtimesImplMap.get(entity.getName()).addDODetails(dobj, apiRequest);
	}
	
	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest,EntityBeanObject entityJSON) throws Exception {
		
		LOGGER.log(Level.INFO, "entityJSON to handle delete :: "+entityJSON); // No I18N
		DowntimeModuleInterface downtimesImpl = downtimesImplMap.get(entity.getName());
		
		// The short route applies only when both conditions hold; any other delete, including one
		// by a user who may edit scheduled times, removes the record through the parent.
		if(downtimesImpl.canEditActualOnly(apiRequest) && "SCHEDULED_ACTUAL".equals(entityJSON.optString("time_type"))) { // No I18N
			Long id = apiRequest.inputData.getCurrentEntityID();

            Field field = entity.getIdentifierField();
            String mainTable = field.getTableName();

			// Only the actual times are cleared; the downtime reverts to scheduled
			UpdateQueryImpl uq = new UpdateQueryImpl(mainTable);
			// The update touches only the row whose identifier matches the current entity id, and
			// the parent delete is skipped.
			uq.setCriteria(new Criteria(Column.getColumn(mainTable, field.getColumnName()), id, 0));
			uq.setUpdateColumn("ACTUALSTARTTIME",null); // No I18N
			uq.setUpdateColumn("ACTUALENDTIME",null);   // No I18N
			uq.setUpdateColumn("TIME_TYPE","SCHEDULED");  // No I18N
			DataAccessUtil.getInstance().update(uq);
		
		}else {
			super.handleDelete(entityDO, apiRequest, entityJSON);
		}
	}

	@Override
	protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		List<FieldDiff> historyDiffValues = null;
		// Deletes get no diff, so the method returns null; a diff is also produced only if this
		// entity or its parent entity keeps history.
		if(!(operation.equals("delete")) && (entity.isHistoryNeeded() || (info != null && info.getParentEntity().isHistoryNeeded()))) {
			historyDiffValues = getDiff(olddo,newdo);
			getDiffForHtmlField(oldBean, olddo, newBean, newdo, historyDiffValues);
		}
		return historyDiffValues;
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception	{
		String operationName = apiRequest.convenienceOperationName;			
		// Any failure in the copy is logged and sent back as a failure message on the request's
		// existing response, instead of being thrown.
		if("copy_scheduled_to_actual".equals(operationName))	{
			try {
				return downtimesImplMap.get(entity.getName()).copyScheduleToActual(apiRequest);
			}
			catch(Exception ex) {
				LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
				EntityMessages em = new EntityMessages();
				em.addFailure(ex);
				apiRequest.er.addMessages(em);
				return new APIResult(apiRequest.er);
			}
		}
		return super.handleOperation(apiRequest);
	}
	
	@Override
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
		JSONObject metainfo = super.getMetaInfoFor(apiRequest);
		JSONObject metainfoFields = metainfo.getJSONObject("fields");
		// The module adds its extra data to the fields object inside metainfo, so the change
		// appears in the returned metainfo.
		downtimesImplMap.get(entity.getName()).addAdditionalDataInMetaInfo(metainfoFields, apiRequest);
		return metainfo;
	}

	@Override
	protected EntityBeanObject getPartialFieldsForParentHistory(DataObject newdo) throws Exception {
		EntityBeanObject partialFields = super.getPartialFieldsForParentHistory(newdo);
		// The keys are copied first because removing entries while iterating the live key set
		// would break the loop.
		Set<String> fields = new HashSet<>(partialFields.keySet());
		for(String field : fields) {
			if(partialFields.isNull(field)) {
				partialFields.remove(field);
			}
		}
		return partialFields;
	}
	
	@Override
	protected Object getNameForReferEntity(Object value, Field field) throws Exception{
		// The stored value is returned as is instead of being resolved to a referenced record's
		// name.
		return value;
	}
}
