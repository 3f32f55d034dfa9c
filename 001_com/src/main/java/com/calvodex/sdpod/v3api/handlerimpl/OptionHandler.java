/*
 * Serves the options of selectable additional (UDF) fields through the v3 API: authorization
 * against the parent field, option lookup when a record refers to an option, listing and sorting,
 * add, edit, delete, import, export and reordering. Requests arrive under a parent udf_field, and
 * isAuthorized stores that field's bean on the auth info, so convertToDO and updateDOForEdit can
 * copy its table and column names and its additional-attribute column mapping into new or edited
 * rows. During import the parent bean comes instead from a thread-local entry that handleOperation
 * sets before delegating and removes afterwards. In bulk adds, the transient value "option_index"
 * is raised in modifyNavigationInfo, lowered again in handleError, and read in convertToDO as the
 * index of each new option. Deleting an option closes the gap in VALUE_INDEX so the remaining
 * options stay numbered in sequence.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldAgent;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.translation.TranslationUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Entity handler for option entities, layered on DefaultEntityHandler; most methods adjust one
 * step of the default flow and then call the superclass.
 */
public class OptionHandler extends DefaultEntityHandler
{
	/**
	 * Table of the entity's identifier field, set once in the constructor; every column this
	 * handler reads or writes (ATTRIBUTE_1 to ATTRIBUTE_5, FIELD_ID, VALUE_INDEX, IS_DELETED,
	 * PickListID, VALUE) is qualified with it.
	 */
	private final String identifierFieldTable;
	private static final Logger LOGGER = Logger.getLogger(OptionHandler.class.getName());

	public OptionHandler(Entity entity)
	{
		super(entity);
		identifierFieldTable = entity.getIdentifierField().getTableName();
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception
	{
		// Parent checks run only when the option is reached under a udf_field parent with an id;
		// other requests go straight to the allowed_values check and the default authorization.
		if ( info.parentInfo != null && info.parentInfo.getParentEntity().equals(Entity.getByName("udf_field")) && info.parentInfo.getParentId() != null)
		{
			EntityBeanObject fieldObj = null;
			// The loaded field bean is kept on the parent info at the end of this block, because
			// convertToDO and updateDOForEdit read it outside the import flow.
			fieldObj = AdditionalFieldUtil.getUdfFieldBean(apiRequest, info.parentInfo.getParentId());
			// Checking for status
			if ((fieldObj.getEntityBeanObject("status").getString("internal_name").equals("retired")) && !EntityOperation.GET.equals(apiRequest.operation))
			{
				// A retired field allows only reads of its options; any other operation fails with
				// 4007.
				throw new SDPAPIException(4007);
			}
			// Checking for field type and availability of options
			CustomModuleConstants.CustomFieldType fieldType = CustomModuleConstants.CustomFieldType.getFieldType(fieldObj.getString("field_type"));

			// Options exist only for a selectable field that does not point at another entity;
			// every other field type fails with 4007.
			if (fieldType.isSelectable() && fieldObj.isNull("reference_entity"))
			{
				// A plain update (no convenience operation) of an option already marked deleted is
				// refused with 4007.
				if(EntityOperation.UPDATE.equals(apiRequest.operation) && apiRequest.convenienceOperationName == null)
				{
					EntityBeanObject optionData = AdditionalFieldUtil.getOptionsData(this.entity, eob.getId());
					if(optionData != null && optionData.optBoolean("deleted"))
					{
                        throw new SDPAPIException(4007);
					}
				}
			}
			else
			{
				throw new SDPAPIException(4007);
			}

			info.parentInfo.setParentBean(fieldObj);
			String category = fieldObj.getEntityBeanObject("category").getString("name");
			// The field's category gets its own authorization step before the default role check
			// runs.
			AdditionalFieldUtil.getCategoryInstance(category).optionsAuthorization(info, eob, apiRequest);
		}

		if (apiRequest.convenienceOperationName != null && apiRequest.convenienceOperationName.equals("allowed_values"))
		{
			Field field = apiRequest.navigationInfo.getRefField();
			// Allowed values are served only for dynamic fields whose status is "published"; any
			// other status fails with 4007.
			if(field.isDynamicField() && !((DynamicField) field).getStatus().equals("published"))
			{
				LOGGER.log(Level.INFO, ":::::::::::::::::: ALLOWED VALUES FOR SUSPENDED FIELDS ARE NOT SUPPORTED :::::::::::::::::::");
				throw new SDPAPIException(4007);
			}
		}

		return super.isAuthorized(info, definedRoles, eob, apiRequest);
	}

	@Override
	protected Object getCurrentValueInDb(Entity referEntity, Field referringField, Long refEntityId, APIRequest apiRequest) throws Exception
	{
		// A referring field without a reference entity has no stored value to look up, so null is
		// returned and the default lookup is skipped.
		if(referringField.getRefEntity() == null)
		{
			return null;
		}
		return super.getCurrentValueInDb(referEntity, referringField, refEntityId, apiRequest);
	}

	@Override
	public NavigationInfo modifyNavigationInfo(Long entityId, NavigationInfo navigationInfo) throws Exception
	{
		// A null navigation info is returned unchanged.
		if (navigationInfo != null)
		{
			// When the parent field maps to another UDF column, navigation is rebuilt against that
			// column's id, so the option is handled under the field that owns the options.
			Long parentId = AdditionalFieldUtil.getParentUDFColumnId(navigationInfo.getParentId());
            if (parentId != null)
			{
				return new NavigationInfo(navigationInfo.getParentEntity(), parentId, navigationInfo.getRefField(), null);
            }
            else
            {
                APIRequest apiRequest = APIContext.getAPIRequest();
                // For each record of a bulk add, the running option index moves up by one;
                // handleError moves it back down when the record fails, and convertToDO reads it
                // as the new option's index.
                if(apiRequest.isBulkOperation() && apiRequest.operation== EntityOperation.ADD && apiRequest.getTransientValue("option_index") != null)
                {
                    apiRequest.setTransientValue("option_index", (Integer)apiRequest.getTransientValue("option_index")+1);
                }
            }
		}
		return navigationInfo;
	}

	@Override
	protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception
	{
		// The five ATTRIBUTE columns are added to every list query so that convertToJSON can hand
		// them to the entity transformer.
		query.addSelectColumn(Column.getColumn(identifierFieldTable, "ATTRIBUTE_1"));
		query.addSelectColumn(Column.getColumn(identifierFieldTable, "ATTRIBUTE_2"));
        query.addSelectColumn(Column.getColumn(identifierFieldTable, "ATTRIBUTE_3"));
        query.addSelectColumn(Column.getColumn(identifierFieldTable, "ATTRIBUTE_4"));
        query.addSelectColumn(Column.getColumn(identifierFieldTable, "ATTRIBUTE_5"));
        super.addSelectColumnsToSelectQuery(query, input);
	}

	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception
	{
		EntityBeanObject entityBeanObject = super.convertToJSON(apiRequest, dobj);
		// Reads the first row of the identifier table, so the DataObject must contain one; the
		// ATTRIBUTE values may be null and are passed on as they are.
		Row row = dobj.getFirstRow(identifierFieldTable);
		Map additionalInfo = new HashMap();
		additionalInfo.put("ATTRIBUTE_1",row.get("ATTRIBUTE_1"));
		additionalInfo.put("ATTRIBUTE_2",row.get("ATTRIBUTE_2"));
        additionalInfo.put("ATTRIBUTE_3",row.get("ATTRIBUTE_3"));
        additionalInfo.put("ATTRIBUTE_4",row.get("ATTRIBUTE_4"));
        additionalInfo.put("ATTRIBUTE_5",row.get("ATTRIBUTE_5"));
		this.entity.getTransformer().transformEntityJSON(entityBeanObject, apiRequest.inputData.listInfoObj,additionalInfo,  apiRequest.navigationInfo);
	    // translated_name is added only when translation is enabled for this entity; it comes from
	    // the bean's "name" field.
	    if(TranslationUtil.getInstance().canPerformTranslation(APIFrameworkUtil.getBaseEntityForTranslation(),this.entity.getName())) {
	        entityBeanObject.put("translated_name",TranslationUtil.getInstance().getTranslatedValueFormBean(null,entityBeanObject, EntityFields.getFieldByName(this.entity,"name")));
        }
		return entityBeanObject;
	}

	@Override
	public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB) throws Exception
	{
		// A null JSON means the option value is not set, so null is returned; an empty object is a
		// malformed value and fails with 4001.
		if (thisEntityJSON == null)
		{
			return null;
		}
		if(thisEntityJSON.length() == 0)
		{
			throw new SDPAPIException(4001,referringField.getName());
		}

		// Without an id, the option is resolved by the default lookup, for example by name.
		if(thisEntityJSON.isNull("id"))
		{
			return super.checkAllowedValueAndGetID(referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB);
		}
		else
		{
			Long id = thisEntityJSON.optLong("id");
			// An id equal to the value already stored is accepted without looking it up again, so
			// the record's current option stays valid.
			if(id.equals(currentValueInDB))
			{
				return currentValueInDB;
			}
			// The option's data must exist, must not be marked deleted, and must belong to the
			// referring field; otherwise the call fails with 4001.
			EntityBeanObject partialObj = AdditionalFieldUtil.getOptionsData(entity, id);
			if (partialObj == null)
			{
				throw new SDPAPIException(4001,referringField.getName());
			}

			// The owning field id is the parent UDF column id when one exists; otherwise it is the
			// referring field's own id, as in modifyNavigationInfo.
			Long fieldId = AdditionalFieldUtil.getParentUDFColumnId(((DynamicField) referringField).getId());
			if(fieldId == null)
			{
				fieldId = ((DynamicField) referringField).getId();
			}
			if (partialObj.getBoolean("deleted") || (partialObj.getLong("FIELD_ID") != fieldId))
			{
				LOGGER.log(Level.INFO, "Error in getting reference object for Referering entity:{0},refering Field : {1}, refferingentityid:{2},currentvalueindb:{3}", new Object[]{referringEntity, referringField, referringEntityId, currentValueInDB});
				throw new SDPAPIException(4001,referringField.getName());
			}
			partialObj.remove("deleted");
			partialObj.remove("FIELD_ID");
			return partialObj.getId();
		}
	}

	@Override
	public JSONArray checkAllowedValuesAndGetIDs(Entity referringEntity, Field referringField, Long referringEntityId, JSONArray thisEntityJSONArray, ArrayList<Long> currentValuesInDB) throws Exception
	{
		JSONArray result = new JSONArray();

		// Null or empty input gives an empty result rather than an error.
		if(thisEntityJSONArray == null || thisEntityJSONArray.length() <= 0)
		{
			return result;
		}
		int len = thisEntityJSONArray.length();
		JSONArray nameJSON = new JSONArray();
		if (currentValuesInDB  == null)
		{
			currentValuesInDB = new ArrayList<>();
		}
		// Collects every accepted id; the final count check compares its size with the input
		// length, so duplicates and unresolved entries both cause a 4001 failure.
		Set<Long> ids = new HashSet<>();
		for (int i=0; i<len; i++)
		{
			JSONObject entityJSON = (JSONObject) thisEntityJSONArray.get(i);
			if(!entityJSON.isNull("id"))
			{
				// Ids already stored on the record are kept without a lookup; other ids must name
				// an option that exists, is not deleted and belongs to the resolved field.
				if(currentValuesInDB.contains(entityJSON.getLong("id")))
				{
					ids.add(entityJSON.getLong("id"));
					result.put(entityJSON);
				}
				else
				{
					EntityBeanObject partialObj = AdditionalFieldUtil.getOptionsData(entity, entityJSON.getLong("id"));
					if (partialObj == null)
					{
						throw new SDPAPIException(4001,referringField.getName());
					}
					Long fieldId = AdditionalFieldUtil.getParentUDFColumnId(((DynamicField) referringField).getId());
					if(fieldId == null)
					{
						fieldId = ((DynamicField) referringField).getId();
					}
					if (partialObj.getBoolean("deleted") || (partialObj.getLong("FIELD_ID") != fieldId))
					{
						LOGGER.log(Level.INFO, "Error in getting reference object for Referering entity:{0},refering Field : {1}, refferingentityid:{2}, incorrect option:{3}", new Object[]{referringEntity, referringField, referringEntityId, entityJSON.getLong("id")});
						throw new SDPAPIException(4001,referringField.getName());
					}
					partialObj.remove("deleted");
					partialObj.remove("FIELD_ID");
					result.put(partialObj);
					// A repeated id stops the loop early. For example, input [7, 7] adds 7 once,
					// leaves ids with size 1 against length 2, and fails the check below.
					if(!ids.add(partialObj.getId()))
					{
						break;
					}
				}
			}
			else
			{
				// Entries without an id are collected and resolved together by the default
				// name-based lookup after the loop.
				nameJSON.put(entityJSON);
			}
		}

		if(!nameJSON.isEmpty())
		{
			JSONArray tmpJSON = super.checkAllowedValuesAndGetIDs(referringEntity, referringField, referringEntityId, nameJSON, null);
			for(Object ebo: tmpJSON)
			{
				result.put(ebo);
				if(!ids.add(((EntityBeanObject)ebo).getId()))
				{
					break;
				}
			}
		}
		// Every input entry must yield exactly one distinct id. For example, three entries that
		// resolve to only two ids fail with 4001.
		if(ids.size() != thisEntityJSONArray.length())
		{
			LOGGER.log(Level.INFO, "Error in getting reference object for Referering entity:{0},refering Field : {1}, refferingentityid:{2}", new Object[]{referringEntity, referringField, referringEntityId});
			throw new SDPAPIException(4001,referringField.getName());
		}
		return result;
	}

	@Override
	public EntityBeanObject getPartialData(Long id) throws Exception
	{
		// The entity named "option" uses the default partial data; the other option entities read
		// the options data and strip translated_values, deleted and FIELD_ID from it.
		if("option".equals(entity.getName()))
		{
			return super.getPartialData(id);
		}
		EntityBeanObject partialObj = AdditionalFieldUtil.getOptionsData(entity, id);
		if (partialObj == null)
		{
			return null;
		}
        partialObj.remove("translated_values");
		partialObj.remove("deleted");
		partialObj.remove("FIELD_ID");
		return partialObj;
	}

	@Override
	public JSONArray getPartialData(Object[] valArr, String fieldName) throws Exception
	{
		// Same split as the single-id variant. Ids without options data are skipped, so the result
		// can be shorter than valArr; each value must be a Long.
		if("option".equals(entity.getName()))
		{
			return super.getPartialData(valArr, fieldName);
		}
		JSONArray partialDataArray = new JSONArray();
		for(Object id: valArr)
		{
			EntityBeanObject partialObj = AdditionalFieldUtil.getOptionsData(entity, (Long) id);
			if (partialObj == null)
			{
				continue;
			}
			partialObj.remove("translated_values");
			partialObj.remove("deleted");
			partialObj.remove("FIELD_ID");
			partialDataArray.put(partialObj);
		}
		return partialDataArray;
	}


	@Override
	public void add(APIRequest apiRequest)
	{
		try
		{
			NavigationInfo navigationInfo = apiRequest.navigationInfo;
			// The parent field bean is needed for the option-limit check, whose count is the
			// number of beans in the input.
			EntityBeanObject fieldObject = AdditionalFieldUtil.getUdfFieldBean(apiRequest, navigationInfo.getParentId());
			// For imports, the option limit is checked against the option entity of the field and the request is handed over to that entity's handler.
			if(apiRequest.requestPolicy.isImport)
			{
				// In imports, the option entity tied to the parent field may differ from the
				// request's entity. The request is then switched to that entity and handed to its
				// handler, and the rest of this method is skipped.
				Entity optionEntity = ApiInterfaceUtil.getApiInterfaceImpl().getOptionEntityByUDFFieldId(apiRequest.navigationInfo.getParentId());
				if(apiRequest.isBulkOperation())
				{
					AdditionalFieldUtil.checkOptionLimit(fieldObject.getJSONObject("category").getString("name"), fieldObject.getString("field_type"), fieldObject.getId(), optionEntity != null ? optionEntity.getIdentifierField().getTableName() : identifierFieldTable, apiRequest.inputData.getBeanObjectArrayInInput().length);
				}

				if(optionEntity != null && !optionEntity.equals(apiRequest.entity))
				{
					apiRequest.entity = optionEntity;
					((PreDefaultEntityHandler) apiRequest.entity.getHandlerInstance()).add(apiRequest);
					return;
				}
			}
			else if (apiRequest.isBulkOperation())
			{
				AdditionalFieldUtil.checkOptionLimit(fieldObject.getJSONObject("category").getString("name"), fieldObject.getString("field_type"), fieldObject.getId(), identifierFieldTable, apiRequest.inputData.getBeanObjectArrayInInput().length);
			}
			super.add(apiRequest);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Unexpected error occurred while adding option", e);
			EntityMessages entityMessages = new EntityMessages();
			entityMessages.addFailure(e);
			apiRequest.er.addMessages(entityMessages);
		}
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception
	{
		// Setting parent values directly into incoming JSON
		EntityBeanObject parentBean = null;
		// Outside imports, the parent bean was stored on the auth info by isAuthorized; during
		// import it is the thread-local entry that handleOperation puts in place before
		// delegating.
		if(!apiRequest.requestPolicy.isImport)
		{
			parentBean = apiRequest.authInfo.parentInfo.getParentBean();
		}
		else
		{
			parentBean = (EntityBeanObject) APIContext.getThreadLocal().get("udf_field_"+apiRequest.navigationInfo.getParentId());//No I18N
		}
		EntityBeanObject currentBean = apiRequest.inputData.getCurrentBeanObject();
		// Every new option carries the parent field's table and column names, taken from the
		// parent bean.
		currentBean.put("table_name", parentBean.getString("table_name"));
		currentBean.put("column_name", parentBean.getString("column_name"));

		// An index is computed when the input gives none, or when a convenience operation other
		// than import is running, which replaces any index the caller sent.
		if(((apiRequest.convenienceOperationName != null) && (!apiRequest.convenienceOperationName.equals("import"))) ||  currentBean.isNull("index"))
		{
		    // Single option creation computes the next index; bulk operations use the running option index
			if(!apiRequest.isBulkOperation())
            {
			    // A single add asks for the field's next index; a bulk add takes the running
			    // counter that modifyNavigationInfo raises once per record.
			    currentBean.put("index", AdditionalFieldUtil.getIndexForOption(identifierFieldTable, apiRequest.navigationInfo.getParentId()));
            }
			else
            {
                currentBean.put("index", apiRequest.getTransientValue("option_index"));
            }
		}

	    DataObject dobj = super.convertToDO(apiRequest);
		// Additional attributes are written into the option row only when the input includes them.
		if(!currentBean.isNull("additional_attributes") && !currentBean.isEmpty())
		{
			populateAdditionalAttributeInDO(parentBean, dobj, currentBean.getJSONObject("additional_attributes"));
		}
        return dobj;
    }

	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception
	{
	    // The default edit changes are applied first, so the attribute columns set afterwards are
	    // written on top of them.
	    super.updateDOForEdit(apiRequest, dobj);
		EntityBeanObject currentBean = apiRequest.inputData.getCurrentBeanObject();
		if(!currentBean.isNull("additional_attributes") && !currentBean.isEmpty())
		{
			EntityBeanObject parentBean = null;
			// The parent bean comes from the same place as in convertToDO: the thread-local entry
			// during import, the auth info otherwise.
			if(apiRequest.requestPolicy.isImport)
			{
				 parentBean = (EntityBeanObject) APIContext.getThreadLocal().get("udf_field_"+apiRequest.navigationInfo.getParentId());//No I18N
			}
			else
			{
				parentBean = apiRequest.authInfo.parentInfo.getParentBean();
			}
			populateAdditionalAttributeInDO(parentBean, dobj, currentBean.getJSONObject("additional_attributes"));
		}
	}

	@Override
	protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception
	{
		// Only dynamic fields get an extra condition; for other fields the incoming criteria are
		// returned unchanged.
		if(referringField.isDynamicField())
		{

			DynamicField dynamicField = (DynamicField) referringField;
			Field udfHolder = dynamicField.getUdfHolder();
			Long fieldId = dynamicField.getId();
			String tableName = referringField.getTableName();
			SDModule module = (SDModule) referringEntity;
			DefaultEntityHandler hdlr = (DefaultEntityHandler) referringEntity.getHandlerInstance();
			referringField.getRefEntity();
			String referEntityTablename = this.entity.getIdentifierField().getTableName();
			Criteria fieldCriteria;
			// In the new UDF flow, options are matched by FIELD_ID: the parent UDF column id when
			// the field refers to another field, else the field's own id.
			if (hdlr.isNewUDFFlow() && module != null)
			{
                if(dynamicField.getReferFieldId() != null)
                {
                    fieldCriteria = new Criteria(Column.getColumn(referEntityTablename, "FIELD_ID"), AdditionalFieldUtil.getParentUDFColumnId(fieldId), 0);
                }
                else
                {
                    fieldCriteria = new Criteria(Column.getColumn(referEntityTablename, "FIELD_ID"), fieldId, 0);
                }
			}
			else
			{
				// Otherwise options are matched by table and column name; the UDF module name
				// replaces the table name when both it and the template table name are set.
				if(udfHolder.getUdfModuleName() != null && udfHolder.getUdfTemplateTableName() !=null)
				{
					tableName = udfHolder.getUdfModuleName();
				}
				// For request_maintenance the table name carries a one-character prefix
				if(referringEntity.getName().equals("request_maintenance"))	//No i18n
				{
					tableName = tableName.substring(1); 
				}
				fieldCriteria = new Criteria(Column.getColumn(referEntityTablename,  "TABLENAME"), tableName , 0);
				fieldCriteria = fieldCriteria.and(new Criteria(Column.getColumn(referEntityTablename,  "COLUMNNAME"), referringField.getColumnName(), 0));
			}
			
			// The field condition is merged into the criteria passed in, not used in place of
			// them.
			crit = SDPAPIUtil.mergeCriteria(crit, fieldCriteria);
		}
		return crit;
	}

	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception
	{
		super.applyScopingRulesForSelectQuery(query, apiRequest);
		// Exports add a condition on IS_DELETED to the scoped query, applied after the default
		// scoping rules.
		if (apiRequest != null &&  apiRequest.convenienceOperationName != null && apiRequest.convenienceOperationName.equals("export"))
		{
			Criteria criteria = new Criteria(Column.getColumn(identifierFieldTable, "IS_DELETED"), false, 0);
			Criteria origCriteria = query.getCriteria();
			origCriteria = APIFrameworkUtil.mergeCriteria(origCriteria, criteria);
			query.setCriteria(origCriteria);
		}
	}

	@Override
	protected void handleSortField(ListInfo input, SelectQuery query) throws Exception
	{
		// Outside allowed-values listing, results are ordered by deleted and then index. The sort
		// fields are set only for the superclass call and cleared afterwards, so the ListInfo is
		// left as it was.
		if(input.getAllowedValuesInfo() == null)
		{
			JSONArray sortFields = new JSONArray();
			sortFields.put(new JSONObject().put("field", "deleted"));
			sortFields.put(new JSONObject().put("field", "index"));
			input.setSortFields(sortFields);
			super.handleSortField(input, query);
			input.setSortFields(null);
		}
		else
		{
			// In allowed-values listing, index is the default order only when the caller gave no
			// sort field; a given sort field is used as it is.
			if(input.getSortField() == null)
			{
				input.setSortField("index");
			    super.handleSortField(input, query);
			    input.setSortField(null);
            }
			else
            {
                super.handleSortField(input, query);
            }
		}
	}

	@Override
	protected void markAsDeleted(Entity entity, Long[] ids, List<APIRequest> reqList) throws SDPAPIException
	{
		// The row is marked deleted first; this block then closes the gap the option leaves in
		// VALUE_INDEX.
		super.markAsDeleted(entity, ids, reqList);
		try
		{
			APIRequest apiRequest = reqList.get(0);
			EntityBeanObject oldOptionBean = apiRequest.authInfo.oldBean;
			oldOptionBean.getEntityBeanObject("field").getId();
			apiRequest.navigationInfo.getParentBean();
			// An index of -1 means the option is already out of the ordering, so no renumbering is
			// needed.
			int deletedOptionIndex = ((Integer)oldOptionBean.get("index")).intValue();
			if(deletedOptionIndex == -1)
			{
				return;
			}
			// Lowers VALUE_INDEX by one for the field's options matched by the index condition; it
			// is stored as BIGINT because the column is an arithmetic expression.
			UpdateQuery updateQuery1 = new UpdateQueryImpl(identifierFieldTable);
			Criteria indexUpdateCriteria1 = new Criteria(Column.getColumn(identifierFieldTable, "FIELD_ID"), oldOptionBean.getEntityBeanObject("field").getId(), 0);
			indexUpdateCriteria1 = indexUpdateCriteria1.and(new Criteria(Column.getColumn(identifierFieldTable, "VALUE_INDEX"), deletedOptionIndex, 5));
			Column indexColumn = Column.createOperation(Operation.operationType.SUBTRACT, Column.getColumn(identifierFieldTable, "VALUE_INDEX"), 1);
			indexColumn.setType(Types.BIGINT);
			updateQuery1.setUpdateColumn("VALUE_INDEX", indexColumn);
			updateQuery1.setCriteria(indexUpdateCriteria1);

			// Sets the deleted option's own VALUE_INDEX to -1, the value checked above, which
			// marks it as out of the ordering.
			UpdateQuery updateQuery2 = new UpdateQueryImpl(identifierFieldTable);
			Criteria indexUpdateCriteria2 = new Criteria(Column.getColumn(identifierFieldTable, "PickListID"), oldOptionBean.getId(), 0);
			indexUpdateCriteria2 = indexUpdateCriteria2.and(new Criteria(Column.getColumn(identifierFieldTable, "VALUE_INDEX"), deletedOptionIndex, 0));
			updateQuery2.setCriteria(indexUpdateCriteria2);
			updateQuery2.setUpdateColumn("VALUE_INDEX", "-1");

			DataAccessUtil.getInstance().update(updateQuery1);
			DataAccessUtil.getInstance().update(updateQuery2);
		}
		catch(Exception exception)
		{
			// Any renumbering failure is logged and reported as SDPAPIException 4004.
			LOGGER.log(Level.SEVERE,"Unexpected error occurred while marking an option as deleted: ",exception);
			throw new SDPAPIException(4004);
		}
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception
	{
		String tableName = this.entity.getIdentifierField().getTableName();

		if (apiRequest.convenienceOperationName.equals("organize"))
		{
			JSONObject inputJson = apiRequest.inputData.getInputJSON();

			// Reordering needs a non-empty input with either "ids" or "sort_order"; otherwise it
			// fails with 4012.
			if(inputJson == null || ((inputJson.optString("sort_order").isEmpty()) && (inputJson.optString("ids").isEmpty())) || inputJson.isEmpty())
			{
				throw new SDPAPIException(4012,"ids"); // No I18N
			}
			AuthInfo authInfo = SDPAPIUtil.getAuthInfoForCustomOperation(entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, false);
			// Authorization is checked again with auth info built for this custom operation;
			// failure gives 4002.
			if(!isAuthorized(authInfo, null, null, apiRequest))
			{
				throw new SDPAPIException(4002);
			}
			DataObject dataObject = new WritableDataObject();
			Row row;
			Column sortColumn = Column.getColumn(identifierFieldTable, "VALUE");
			boolean isAscending = true;

			boolean hasIds = !inputJson.isNull("ids");
			int index = 1;
			Long[] ids = null;

			// With ids, the given options get VALUE_INDEX 1 to n in input order, and the options
			// returned by the query below continue from n+1 in their current VALUE_INDEX order.
			// For example, "12,5" gives 12 index 1 and 5 index 2, and the next returned row gets
			// 3.
			if (hasIds)
			{
				String[] inputIds = inputJson.optString("ids").split(",");
				ids = new Long[inputIds.length];
				sortColumn = Column.getColumn(identifierFieldTable, "VALUE_INDEX");

                try
                {
                    // Any id that is not a valid long fails the whole request with 4001 before
                    // anything is written.
                    for(int i=0; i<inputIds.length; i++)
                    {
                        ids[i] = Long.parseLong(inputIds[i]);
                    }
                }
                catch(Exception ex)
                {
                    throw new SDPAPIException(4001,"ids");
                }
                APIFrameworkUtil.validateURL(apiRequest.navigationInfo, apiRequest.navigationInfo.getParentEntity(), ids);

				for (Long id : ids)
				{
					row = new Row(tableName);
					row.set("PickListID", id);
					row.set("VALUE_INDEX", index);

					dataObject.updateBlindly(row);
					index++;
				}
			}
			else
			{
				// Without ids, options are numbered from 1 in order of their VALUE text: ascending
				// for "asc", descending for any other sort_order.
				isAscending = inputJson.optString("sort_order").equalsIgnoreCase("asc");
			}

			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(identifierFieldTable));
			selectQuery.addSelectColumn(Column.getColumn(identifierFieldTable, "PickListID"));
			selectQuery.addSelectColumn(Column.getColumn(identifierFieldTable, "VALUE_INDEX"));

			Criteria criteria = new Criteria(Column.getColumn(identifierFieldTable, "FIELD_ID"), apiRequest.navigationInfo.getParentId(), 0);
			criteria = criteria.and(new Criteria(Column.getColumn(identifierFieldTable, "IS_DELETED"), true, 1));
			if (ids != null)
			{
				criteria = criteria.and((new Criteria(Column.getColumn(identifierFieldTable, "PickListID"), ids, 9)));
			}
			selectQuery.setCriteria(criteria);
			selectQuery.addSortColumn(new SortColumn(sortColumn, isAscending));
			DataObject existingIds = DataAccessUtil.getInstance().get(selectQuery);

			Iterator iterator = existingIds.getRows(identifierFieldTable);

			// Numbering continues from the current index value, after any ids set above; all rows
			// are written in one blind update.
			while(iterator.hasNext())
			{
				row = (Row)iterator.next();
				Row updatedRow = new Row(identifierFieldTable);
				updatedRow.set("PickListID", row.getLong("PickListID"));
				updatedRow.set("VALUE_INDEX", index++);
				dataObject.updateBlindly(updatedRow);
			}
			DataAccessUtil.getInstance().update(dataObject);

			JSONObject listInfo = new JSONObject();
			listInfo.put("row_count", "100");
			// The response is a fresh listing of up to 100 of the field's options, fetched through
			// an internal list call.
			APIRequest internalCall = SDPAPIUtil.invokeListAPICall(entity.getName(), new JSONObject().put("list_info", listInfo), apiRequest.navigationInfo, "/udf_fields/" + apiRequest.navigationInfo.getParentId() + "/options", apiRequest.firstTokenInPath, apiRequest.userId, true, true, null, null, null, true);
            return internalCall.result;
		}
		else if("import".equals(apiRequest.convenienceOperationName))
		{
			APIResult apiResult = null;
			EntityBeanObject entityBeanObject = null;
			try
			{
				// The parent is loaded from parentEntity and parentEntityId in the input and
				// stored in the thread-local map, which convertToDO and updateDOForEdit read
				// during import.
				entityBeanObject = ((PreDefaultEntityHandler) Entity.getByName(apiRequest.inputData.getInputJSON().getString("parentEntity")).getHandlerInstance()).get(apiRequest.inputData.getInputJSON().getLong("parentEntityId"));
				apiRequest.navigationInfo.setParentBean(entityBeanObject);
				APIContext.getThreadLocal().put("udf_field_"+apiRequest.inputData.getInputJSON().getLong("parentEntityId"),entityBeanObject);//No I18n
				apiResult = super.handleOperation(apiRequest);
				// After import, a field still in draft that now has at least one option has its
				// status updated and its module reloaded.
				if(entityBeanObject.getJSONObject("status").getString("internal_name").equals("draft") && AdditionalFieldUtil.getOptionsCountForAField(identifierFieldTable,entityBeanObject.getId()) > 0)
				{
					AdditionalFieldUtil.updateStatusAndReloadModule(entityBeanObject, false);
				}
			}
			catch (Exception e)
			{
				// Import failures are logged and rethrown.
				LOGGER.log(Level.SEVERE,"Error occured while import.",e);
				throw e;
			}
			finally
			{
				// The thread-local entry is always removed, even when import fails, so it does not
				// stay behind for later work on the same thread.
				APIContext.getThreadLocal().remove("udf_field_"+apiRequest.inputData.getInputJSON().getLong("parentEntityId"));//No I18n
			}
			// Only the result messages of the import are returned.
			return new APIResult(apiResult.er);
		}
		else if("export".equals(apiRequest.convenienceOperationName))
		{
			JSONObject exportJSON = new JSONObject();
			if(apiRequest.navigationInfo != null)
			{
				// Export builds its own input: an xls file without header, titled "<field
				// name>_options", with the name and index of each option, and then runs through
				// the default handling.
				JSONObject udfField = ((PreDefaultEntityHandler)apiRequest.navigationInfo.getParentEntity().getHandlerInstance()).get(apiRequest.navigationInfo.getParentId());
				apiRequest.navigationInfo.setParentBean((EntityBeanObject) udfField);
				exportJSON.put("title", udfField.getString("name")+"_options");
			}
			exportJSON.put("format", "xls");	//No I18n
			exportJSON.put("no_header",true);	//No I18n
			JSONObject inputJson = new JSONObject();
			inputJson.put("list_info", (new JSONObject()).put("fields_required", new JSONArray().put("name").put("index")));
			inputJson.put("export", exportJSON);
			apiRequest.inputData = InputData.getInputDataForCustomOperation(inputJson, apiRequest.entity, apiRequest.entityId);
		}
		return super.handleOperation(apiRequest);
	}

	@Override
	protected String[] getFieldsForAllowedValues()
	{
		// Fields included for each option in allowed-values responses.
		return new String[]{"id", "name", "additional_attributes", "pictures"};
	}


    /**
     * Adds history diffs for changed additional attributes on edit, on top of the default field diffs.
     * @param id
     * @param operation
     * @param desc
     * @param newdo
     * @param olddo
     * @param info
     * @param oldBean
     * @param newBean
     * @throws Exception
     */
    @Override
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception
    {
        List<FieldDiff> fieldDiffs = super.addHistoryForOperation(id, operation, desc, newdo, olddo,info, oldBean,newBean);
        // Only keys present in the new attributes are compared, so a key missing from the new bean
        // gives no diff. A JSON null counts as null, so null against missing is no change.
        if(operation.contains("edit") && !newBean.isNull("additional_attributes")) {
            JSONObject oldAdditionalAttributes = oldBean.isNull("additional_attributes") ? new JSONObject() : oldBean.getJSONObject("additional_attributes");
            JSONObject newAdditionalAttributes = newBean.getJSONObject("additional_attributes");
            String[] keys = JSONObject.getNames(newAdditionalAttributes);
            if (keys != null) {
                for (String key : keys) {
                    Object oldValue = oldAdditionalAttributes.isNull(key) ? null : oldAdditionalAttributes.opt(key);
                    Object newvalue = newAdditionalAttributes.isNull(key) ? null : newAdditionalAttributes.opt(key);
                    if (SDPAPIUtil.valueDiffers(oldValue,newvalue)) {
                        // Each changed attribute is recorded as "additional_attributes.<key>" with
                        // its old and new value.
                        fieldDiffs.add(new FieldDiff("additional_attributes" + "." + key, oldValue,newvalue) );
                    }

                }
            }
        }
        return fieldDiffs;
    }

    /**
     * Writes into the DataObject's first option row only the attributes configured on the parent
     * field under "options_additional_attribute_config". Input keys without a config entry are
     * ignored, each configured key names its target column through "column_name", and a JSON null
     * clears that column.
     */
    private void populateAdditionalAttributeInDO(EntityBeanObject udfFieldsBean, DataObject dataObject, JSONObject additionalAttributes) throws DataAccessException
	{
		Row row = dataObject.getFirstRow(identifierFieldTable);
		JSONObject optionsAdditionalAttributes = udfFieldsBean.getJSONObject("options_additional_attribute_config");
		Iterator<String> keys = optionsAdditionalAttributes.keys();

		while(keys.hasNext())
		{
			String key = keys.next();
			if(additionalAttributes.has(key))
			{
				JSONObject optionConfig = optionsAdditionalAttributes.getJSONObject(key);
				String value = additionalAttributes.isNull(key) ? null : additionalAttributes.getString(key);
				row.set(optionConfig.getString("column_name"), value);
			}
		}
		dataObject.updateRow(row);
	}
	
	
	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
		 // When the field's category stores selected values as text, the option is deleted only if
		 // no record in the field's table holds the option's name in the field's column. If one
		 // does, nothing is deleted and no error is raised.
		 if (AdditionalFieldUtil.saveSelectableValueAsText((String) apiRequest.navigationInfo.getParentBean().getEntityBeanObject("category").get("name"))) {
	            String tabName = (String) entityJSON.get("table_name");
	            String colName = (String) entityJSON.get("column_name");
	            String value = (String) entityJSON.get("name");
	            SelectQuery query = new SelectQueryImpl(new Table(tabName));
	            TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tabName);
	            PrimaryKeyDefinition primaryKeyDefinition = tableDefinition.getPrimaryKey();
	            // The first primary-key column is selected alongside the value column.
	            String primaryColumn = (String) primaryKeyDefinition.getColumnList().get(0);
	            query.addSelectColumn(Column.getColumn(tabName, primaryColumn));
	            query.addSelectColumn(Column.getColumn(tabName, colName));
	            Criteria cri = new Criteria(Column.getColumn(tabName, colName), value,
	                    0);
	            query.setCriteria(cri);
	            DataObject dataObject = DataAccessUtil.getInstance().get(query);
	            if (dataObject.isEmpty()) {
	                super.handleDelete(entityDO, apiRequest, entityJSON);

	            }

	        } else {
	            super.handleDelete(entityDO, apiRequest, entityJSON);
	        }
	    }

	public Criteria getCriteriaForRelationship(SelectQuery sq, Entity referringEntity, Long referringEntityId, Field referringField) throws SDPAPIException {
		// Without a referring id there is no relationship to check, so null is returned.
		if(referringEntityId == null)
		{
			return null;
		}
        Criteria crit = null;
		// Only standalone CRUD fields get a condition. It compares the referring column, named by
		// the parent handler, against the referring id; a failure is logged and null is returned.
		if(referringField != null && referringField.isStandaloneCRUD())
		{
			EntityHandler parentHandler = (EntityHandler)referringEntity.getHandlerInstance();
			try
			{
                String referringColInMappingTable = null;
                referringColInMappingTable  = ((PreDefaultEntityHandler)parentHandler).getReferringColumnName(referringField);
                Column col = Column.getColumn(this.entity.getIdentifierField().getTableName(), referringColInMappingTable);        // This is some hack to request the column which is defined in mapping table not in the actual entity table
                crit = new Criteria(col, referringEntityId, 0);
			}
			catch (Exception e) {
				LOGGER.log(Level.SEVERE,"Error occurred while creating criteria for relationship validation",e);
			}
		}
        return crit;
	}

	@Override
	public void edit(APIRequest apiRequest)
	{
		// In imports, edits go to the option entity of the parent field when it differs from the
		// request's entity. If that lookup fails, the error is logged and the default edit runs.
		if (apiRequest.requestPolicy.isImport)
		{
			try
			{
				Entity optionEntity = ApiInterfaceUtil.getApiInterfaceImpl().getOptionEntityByUDFFieldId(apiRequest.navigationInfo.getParentId());
				if(optionEntity != null && !optionEntity.equals(apiRequest.entity))
				{
					apiRequest.entity = optionEntity;
					((PreDefaultEntityHandler) apiRequest.entity.getHandlerInstance()).edit(apiRequest);
					return;
				}
			}
			catch (Exception exception)
			{
				LOGGER.log(Level.SEVERE,"Unexpected error occurred while fetching option entity for edit in import flow",exception);
			}
		}
		super.edit(apiRequest);
	}

    @Override
    protected void handleError(APIRequest apiRequest, SDPAPIException exception)
    {
        super.handleError(apiRequest, exception);
        // Reverses the increment made in modifyNavigationInfo for a failed bulk add, so the next
        // record reuses the index.
        if(apiRequest.isBulkOperation() && apiRequest.operation==EntityOperation.ADD && apiRequest.getTransientValue("option_index") != null)
        {
            apiRequest.setTransientValue("option_index", (Integer)apiRequest.getTransientValue("option_index")-1);
        }
    }

    /**
     * Fills in a display name for history diff fields that have none.
     *
     * @param histDiff
     * @return
     * @throws Exception
     */
    @Override
    protected JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception {
        JSONObject diffJson = super.transformHistoryDiffJson(histDiff);
        JSONObject fieldJson = diffJson.getJSONObject("field");
        // A display name is filled in only when the default transform leaves none; the current
        // request must carry a "category" transient value.
        if(fieldJson.isNull("display_name"))
        {
            APIRequest apiRequest = APIContext.getAPIRequest();
            AdditionalFieldAgent additionalFieldAgent = AdditionalFieldUtil.getCategoryInstance(apiRequest.getTransientValue("category").toString());
            String displayName = null;
            // The "options" diff takes the display value of udf_field's options field; other names
            // come from the category agent, and a null result leaves the field unchanged.
            if("options".equals(fieldJson.getString("name"))){
                displayName = EntityFields.getFieldByName(Entity.getByName("udf_field"), "options").getDisplayValue();
            }
            else{
                displayName = additionalFieldAgent.getDisplayNameHistoryDiff(fieldJson.getString("name"));
            }
            if(displayName!=null){
                fieldJson.put("display_name",displayName);
            }
        }
        return diffJson;
    }


    @Override
    protected void markAssociatedFilesAsDeleted(Long id, Entity entity) throws Exception
    {
        APIRequest apiRequest= APIContext.getAPIRequest();
        EntityBeanObject udfBean = AdditionalFieldUtil.getUdfFieldBean(apiRequest, apiRequest.navigationInfo.getParentId());
        // Files are marked deleted only when the parent field's options carry images.
        if(udfBean.getBoolean("options_has_image"))
        {
            super.markAssociatedFilesAsDeleted(id, entity);
        }
    }

    @Override
    public DataObject getEntityDO(Long id) throws Exception
    {
        SelectQuery query = getSelectQueryForEntityGet(id);
        DataObject dobj = DataAccessUtil.getInstance().get(query);
        Field assoicatedField = this.entity.getFieldByName("field");
        String tableName = assoicatedField.getTableName();
        String columnName = assoicatedField.getColumnName();

        // Collection fields are filled only when the loaded option has a field id and that field's
        // options carry images; otherwise the plain query result is returned.
        if(dobj.containsTable(tableName) && dobj.getFirstValue(tableName, columnName) != null)
        {
            APIRequest apiRequest= APIContext.getAPIRequest();
            EntityBeanObject udfBean = AdditionalFieldUtil.getUdfFieldBean(apiRequest, (Long) dobj.getFirstValue(tableName, columnName));
            if(udfBean.getBoolean("options_has_image"))
            {
                fillDOForCollectionFields(dobj, id);
            }
        }
        return dobj;
    }

    @Override
    protected boolean isNewUDFFlow()
    {
        // This handler always reports the new UDF flow, which getBaseCriteriaForAllowedValues
        // checks on the referring entity's handler.
        return true;
    }

	@Override
	protected SelectQuery modifyListQuery(ListInfo listInfo, SelectQuery selectQuery, APIRequest request) throws Exception {
		selectQuery = super.modifyListQuery(listInfo, selectQuery, request);
		// For previews of task_option or worklog_option, the part of the name before "_" gives the
		// UDF entity. Listed options are limited to FIELD_IDs of the selectable dynamic fields
		// under that entity's first UDF holder field.
		if(request.getTransientValue("for_preview") != null && (entity.getName().equals("task_option") || entity.getName().equals("worklog_option")))
		{
			Entity udfEntity = Entity.getByName(entity.getName().split("_")[0]);
			DefaultEntityHandler hdlr = (DefaultEntityHandler)udfEntity.getHandlerInstance();
			Collection<Field> fields = hdlr.getDynamicFields((Field)EntityFields.getUDFHolderFields(udfEntity).get(0)).values();
			Criteria crit = new Criteria(Column.getColumn("UDF_PickListValues", "FIELD_ID"), fields.stream().filter(x -> x.isSelectable()).map(x -> x.getId()).toArray(), 8);
			selectQuery.setCriteria(APIFrameworkUtil.mergeCriteria(selectQuery.getCriteria(), crit));
        }
        return selectQuery;
	}

}
