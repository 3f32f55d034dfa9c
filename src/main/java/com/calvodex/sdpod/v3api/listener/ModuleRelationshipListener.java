/*
 * Keeps the tables, fields, operations and column aliases behind a module relationship (a link
 * between a source and a destination module) consistent with it. On ADD, beforeDBEvent looks up a
 * common association table; when none is found, doPreAddOperations creates a dynamic table. It
 * also queues a sub-request adding five operations, and afterDBEvent then creates the source and
 * destination fields. On UPDATE of a display name, the matching ColumnAliases row is renamed. On
 * DELETE, beforeDBEvent stores the config bean, sharability and table name as transient values and
 * queues alias removal; doDeleteOperations and setFieldsToBeDeleted read those values later.
 * afterDBEvent ends by calling resetSDModule for the relationship and both modules.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.ModuleRelationship;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.EntityCategoryConfigHandler;
import com.calvodex.sdpod.v3api.utils.AssociationUtil;
import com.calvodex.servicedesk.v3api.utils.CMApiBackwardCompatibilityUtil;
import com.calvodex.servicedesk.v3api.utils.DynamicMetaDataUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;

public class ModuleRelationshipListener extends ModuleListener {
	
	private static final Logger LOGGER = Logger.getLogger(ModuleRelationshipListener.class.getName());
	
	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		EventType type = event.getType();
		
		if (type.equals(EventType.ADD)) {
			// A null result makes doPreAddOperations create a new dynamic table; a non-null name
			// skips that step.
			String commonTableName = AssociationUtil.getInstance()
					.getTableNameForAssociationMapping((ModuleRelationship) event.new_beanobj);
			event.request.setTransientValue("common_tablename", commonTableName);
		}
		
		// Must run after the table name is stored above, since doPreAddOperations checks that
		// transient value.
		if (type.equals(EventType.ADD)) {
			doPreAddOperations(event);
		}
		
		if (type.equals(EventType.DELETE)) {
			// Everything the delete path needs later is captured here from the old bean and passed
			// on as transient values.
			ModuleRelationship moduleRelationshipBean = (ModuleRelationship) event.old_ro_beanobj;

			Long catId = moduleRelationshipBean.getCategoryId();
			Long entityId = moduleRelationshipBean.getId();
			Boolean isFieldSharable = AssociationUtil.getInstance().isFieldSharable(moduleRelationshipBean);
			// The config for this category and relationship; doDeleteOperations later reads its
			// current_table.
			EntityBeanObject configBean = ((EntityCategoryConfigHandler) Entity.getByName("entity_category_config")
					.getHandlerInstance()).getEntityCategoryConfigBean(catId, entityId);

			event.request.setTransientValue("categoryConfigBean", configBean);
			event.request.setTransientValue("fieldSharable", isFieldSharable);
			String commonTableName = AssociationUtil.getInstance()
					.getTableNameForAssociationMapping(moduleRelationshipBean);
			event.request.setTransientValue("common_tablename", commonTableName);
			
			// Delete the column aliases of the associated fields of the source and destination modules
			// before the association itself is deleted
			APIRequest apiRequest = event.request;
			Long sourceModuleId = moduleRelationshipBean.getSourceModuleID();
			Long destinationModuleId = moduleRelationshipBean.getDestinationModuleID();
			// The sub-query selects field ids mapped to either the source or the destination
			// module, limited to the current helpdesk.
			SelectQuery subQuery = new SelectQueryImpl(Table.getTable("EntityFieldMapping"));
			subQuery.addSelectColumn(Column.getColumn("EntityFieldMapping", "FIELD_ID"));
			Criteria crit = new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"),
				new Long[]{sourceModuleId, destinationModuleId}, QueryConstants.IN);
			subQuery.setCriteria(crit);
			
			// Restrict the sub query to the current helpdesk
			MDHSettings.getInstance().updateHelpdeskCriteria(subQuery);
			
			DerivedColumn dc = new DerivedColumn("FIELD_ID", subQuery);
			
			// Aliases are matched on COLUMNALIASESID against those field ids, narrowed to this
			// relationship's category and to a REFERENCE_ENTITY_ID equal to this relationship's
			// id, so aliases tied to other relationships between the same modules are kept.
			Criteria deleteFieldCr = new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), dc,
				QueryConstants.IN);
			deleteFieldCr = deleteFieldCr.and(new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"),
				moduleRelationshipBean.getCategoryId(), QueryConstants.EQUAL));
			deleteFieldCr = deleteFieldCr.and(new Criteria(Column.getColumn("ColumnAliases", "REFERENCE_ENTITY_ID"),
				moduleRelationshipBean.getId(), QueryConstants.EQUAL));
	
			// The criteria is queued on the request's pre-DB operations rather than run here.
			apiRequest.addToPreDBOperations(deleteFieldCr);
		}
		
		// The parent ModuleListener handling runs after all the steps above.
		super.beforeDBEvent(event);
	}

	private void doPreAddOperations(EntityEvent event) throws Exception {
		ModuleRelationship moduleRelationshipBean = (ModuleRelationship) event.new_beanobj;
		APIRequest apiRequest = event.request;
		Long sourceModuleId = moduleRelationshipBean.getSourceModuleID();
		Long destModuleId = moduleRelationshipBean.getDestinationModuleID();
		moduleRelationshipBean.getCategoryId();
		
		// Only when no common table was found, a new association table name is generated, stored
		// in the bean's table-name field, and created for the two module ids.
		if (apiRequest.getTransientValue("common_tablename") == null) {
			String udfTable = DynamicMetaDataUtil.getMappingTableName(DynamicMetaDataUtil.TABLE_PREFIX.ASSOCIATION);
			moduleRelationshipBean.put(ModuleRelationship.ModuleRelationshipField.TABLENAME.getName(), udfTable);
			DynamicMetaDataUtil.createDynamicAssociationTable(udfTable, sourceModuleId, destModuleId);
		}
		
		// The new relationship entity is wired by name to the instance-relationship handler,
		// validator and transformer.
		moduleRelationshipBean.put("handler", "InstanceRelationshipHandler");
		moduleRelationshipBean.put("validator", "InstanceRelationshipValidator");
		moduleRelationshipBean.put("transformer", "InstanceRelationshipTransformer");
		// A relationship whose source module is in the custom_module category also gets
		// UserAuditListener.
		if (moduleRelationshipBean.getSourceModule().has("category") &&
			moduleRelationshipBean.getSourceModule().getJSONObject("category").get("name").equals("custom_module")) {
			moduleRelationshipBean.put("listeners", "['UserAuditListener']");
		}
		
		// Five operations are added: add (post), edit (put), delete (delete), and get and get_list
		// (both get), each with the same flag arguments.
		JSONArray toAdd = new JSONArray();
		
		toAdd.put(SDModuleUtil.createOperation(
				"add", "post", true, true, 
				false, null)
		);

		toAdd.put(SDModuleUtil.createOperation(
				"edit", "put", true, true, 
				false, null)
		);
		
		toAdd.put(SDModuleUtil.createOperation(
				"delete", "delete", true, true, 
				false, null)
		);
		
		toAdd.put(SDModuleUtil.createOperation(
				"get", "get", true,
				true, false, null)
		);
		
		toAdd.put(SDModuleUtil.createOperation(
				"get_list", "get",
				true, true, false, null)
		);

		// The operations are saved through a sub-request on the entity's operations field, built
		// against that field's referenced entity and forced to ADD.
		Field field = event.getEntity().getFieldByName("operations");
		
		InputData refEntityData = new InputData(
				toAdd , field.getRefEntity(), null, event.request.requestPolicy.trackInputKeys
		);
		
		event.request.addSubRequest(field, refEntityData, false).operation = EntityOperation.ADD;
	}

	
	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		EventType type = event.getType();
		switch (type) {
			
			// On ADD, the source and destination fields are created after the save, because they
			// are built with the relationship's id.
			case ADD:
				/**
				 * Create non-UDF fields
				 */
				createNonUDFFieldsForSourceDestinationModule((ModuleRelationship) event.new_beanobj);
			break;
			
			case UPDATE:
				doUpdateOperations(event);
			break;
			
			case DELETE:
				doDeleteOperations(event);
				break;
				
			default:
				break;
		}
		
		// The parent handling runs before the module resets below.
		super.afterDBEvent(event);

		// DELETE reads names from the old read-only bean; every other type reads them from the new
		// bean.
		ModuleRelationship bean = (ModuleRelationship) (type ==
				EventType.DELETE ? event.old_ro_beanobj : event.new_beanobj);
		// The relationship's own module and both of its ends are reset by name.
		SDModuleUtil.resetSDModule(bean.getName());
		SDModuleUtil.resetSDModule(bean.getSourceModule().getString("name"));
		SDModuleUtil.resetSDModule(bean.getDestinationModule().getString("name"));
	}

	
	private void doUpdateOperations(EntityEvent event) throws Exception {
		Map<String, FieldDiff> diffValues = event.differingValues;
		// Only a change to either display name touches ColumnAliases; other edits do nothing here.
		if (diffValues.containsKey("destination_display_name") || diffValues.containsKey("source_display_name")) {
			doUpdateColumnAliases(event);
		}
	}

	
	private void doDeleteOperations(EntityEvent event) throws Exception {
		// The table is dropped only when a config bean was saved in beforeDBEvent and no common
		// table name was stored.
		if (event.request.getTransientValue("categoryConfigBean") != null && event.request.getTransientValue("common_tablename") == null) {
			EntityBeanObject configBean = (EntityBeanObject) event.request.getTransientValue("categoryConfigBean");
			String tableName = configBean.optString("current_table");
			if (tableName != null) {
				DynamicMetaDataUtil.dropTable(tableName);
			}
		}
		
		// Backward-compatibility data is updated under the deleted relationship's name, when the
		// old bean has one.
		if (event.old_ro_beanobj.has("name")) {
			// Update backward compatibility details
			CMApiBackwardCompatibilityUtil.updateBackwardCompatibilityInDB(
					event.old_ro_beanobj.getString("name"));
		}

	}

	
	/**
	 * Create the non-UDF fields for the source and destination modules of the relationship
	 */
	private static void createNonUDFFieldsForSourceDestinationModule(
			ModuleRelationship moduleRelationshipBean) throws Exception {

		String srcApiName = moduleRelationshipBean.getSourceApiName();
		String srcApiPluralName = moduleRelationshipBean.getSourceApiPluralName();
		String displaySrcApiName = moduleRelationshipBean.getSourceDisplayName();
		String destApiName = moduleRelationshipBean.getDestinationApiName();
		String destApiPluralName = moduleRelationshipBean.getDestinationApiPluralName();
		String displayDestApiName = moduleRelationshipBean.getDestinationDisplayName();
		Long srcRefEntId = moduleRelationshipBean.getSourceModuleID();
		Long destRefEntId = moduleRelationshipBean.getDestinationModuleID();
		Long categoryId = moduleRelationshipBean.getCategoryId();
		Long modRelId = moduleRelationshipBean.getId();
		String tableName = moduleRelationshipBean.getTableName();

		// One data object gathers both fields, so the single update at the end writes them
		// together.
		DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();

		// The source field refers to the source module id and the destination field to the
		// destination module id; both carry the relationship id and category.
		AssociationUtil.getInstance().createNonUDFFeild(
				tableName, srcApiName, srcApiPluralName, displaySrcApiName, "source",
				srcRefEntId, modRelId, categoryId, dataObject
		);
		
		AssociationUtil.getInstance().createNonUDFFeild(
				tableName, destApiName, destApiPluralName, displayDestApiName,
				"destination", destRefEntId, modRelId, categoryId, dataObject
		);
		
		ResourcesUtil.getInstance().update(dataObject);
	}

	
	/**
	 * Update ColumnAliases table with new display name
	 */
	private void doUpdateColumnAliases(EntityEvent event) throws Exception {
		// Get the modified bean
		ModuleRelationship bean = (ModuleRelationship) event.new_beanobj;

		Map<String, FieldDiff> diffValues = event.differingValues;

		String displayName = null;
		String apiPluralName = null;

		// Each changed side renames its own alias, so changing both display names runs two lookups
		// and two updates.
		if (diffValues.containsKey("source_display_name")) {
			displayName = bean.getSourceDisplayName();
			apiPluralName = bean.getSourceApiPluralName();

			// The alias is looked up by the plural api name, passed in as apiName.
			updateColumnAliasesTable(displayName, apiPluralName, bean.getCategoryId());
		}

		if (diffValues.containsKey("destination_display_name")) {
			displayName = bean.getDestinationDisplayName();
			apiPluralName = bean.getDestinationApiPluralName();

			updateColumnAliasesTable(displayName, apiPluralName, bean.getCategoryId());
		}
	}

	
	/**
	 * Set the alias name of the column alias matching the api name and category
	 */
	private void updateColumnAliasesTable(String displayName, String apiName, Long catId) throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ColumnAliases"));

		selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
		selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "CATEGORY_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "ALIASNAME"));
		selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "API_NAME"));
		selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "CATEGORY_ID"));

		// A row must match both API_NAME and CATEGORY_ID.
		Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "API_NAME"), apiName, QueryConstants.EQUAL);
		criteria = criteria.and(new Column("ColumnAliases", "CATEGORY_ID"), catId, QueryConstants.EQUAL);
		selectQuery.setCriteria(criteria);

		DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
		// When no alias matches, there is nothing to rename.
		if (dataObject.isEmpty()) {
			return;
		}

		// Only the first matching row is renamed if several match.
		Row row = dataObject.getFirstRow("ColumnAliases");
		row.set("ALIASNAME", displayName);
		dataObject.updateRow(row);

		ResourcesUtil.getInstance().update(dataObject);
	}

	
	@Override
	protected void setFieldsToBeDeleted(EntityEvent event) throws Exception {
		APIRequest apiRequest = event.request;
		EntityBeanObject entityJSON = event.old_ro_beanobj;
		
		JSONArray fields = entityJSON.optJSONArray("fields");

		// Set by beforeDBEvent on DELETE.
		Boolean isFieldSharable = (Boolean) event.request.getTransientValue("fieldSharable");

		// The listed default fields are always deleted; any other field is deleted only when
		// fields are not sharable. For example, with fields id, source and notes, sharable deletes
		// id and source, while non-sharable deletes all three.
		HashSet<String> DEFAULT_FIELDS =
			new HashSet<String>(Arrays
				.asList(new String[]{ "id", "source", "destination", "source_filter", "destination_filter" }));

		List<Long> fieldIdsToDelete = new ArrayList<>();
		if (fields != null && !fields.isEmpty()) {
			for (int i = 0; i < fields.length(); i++) {
				Long id = fields.optJSONObject(i).getLong("id");
				String fieldName = fields.optJSONObject(i).getString("name");
				if (DEFAULT_FIELDS.contains(fieldName)) {
					fieldIdsToDelete.add(id);
				} else if (!isFieldSharable) {
					fieldIdsToDelete.add(id);
				}
			}
		}


		// Stored even when the list is empty.
		apiRequest.setTransientValue("FIELD_IDS_TO_DELETE", fieldIdsToDelete);
	}
}
