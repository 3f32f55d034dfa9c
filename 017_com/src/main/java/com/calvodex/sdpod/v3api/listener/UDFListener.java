/*
 * Keeps the database schema in step with additional-field (UDF) records. Before an add is stored,
 * `beforeDBEvent` loads the full category and picks the target table. It then finds a free
 * numbered column of the field's type, creates that column and any foreign key in the table and in
 * each extra table, and writes `table_name`, `column_name` and `admin_label` back onto the bean.
 * After an add or delete, `afterDBEvent` refreshes the category's field count and, on service-desk
 * builds, notifies a bridge class; on delete it drops the column from the same tables. Updates
 * change no schema, but every event type still reaches the category agent's post-operations.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.EntityCategoryConfigHandler;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldAgent;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UDFListener implements EntityListener {

	private static final Logger LOGGER = Logger.getLogger(UDFListener.class.getName());

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		EventType type = event.getType();
		// Updates never touch the schema, so nothing is prepared for them here.
		if (type == EventType.UPDATE) {
			return;
		}
		// Deletes carry only the old read-only bean, adds carry the new one; only the add branch
		// below does any work.
		EntityBeanObject udfBean = type == EventType.DELETE ? event.old_ro_beanobj : event.new_beanobj;
		
		String fieldTypeStr = udfBean.getString("field_type");
		CustomModuleConstants.CustomFieldType fieldType = CustomModuleConstants.CustomFieldType.getFieldType(fieldTypeStr);

		EntityBeanObject categoryBean = udfBean.getEntityBeanObject("category");
		String categoryName = categoryBean.getString("name");
		if (type == EventType.ADD) {
			boolean saveAsText = false;
			// A partial category reference holds little more than its id, so the full category is
			// loaded. It is put back on the field bean so later steps read the complete object.
			if(categoryBean.isPartialObject()) {
				Long catId = categoryBean.getId();
				categoryBean = SDPAPIUtil.getEntityBeanObject("entity_category", catId);
				categoryName = categoryBean.getString("name");
				udfBean.put("category", categoryBean);				
			}
			// A selectable field with no reference entity is stored inactive. The category decides
			// whether its values are kept as text, which later switches the column to CHAR and
			// skips the picklist foreign key.
			if(fieldType.isSelectable() && udfBean.isNull("reference_entity")) {
				udfBean.put("inactive", true);
				saveAsText = AdditionalFieldUtil.saveSelectableValueAsText(categoryName);
			}
			AdditionalFieldAgent udfAgent = AdditionalFieldUtil.getCategoryInstance(categoryName);
			String udfTable = udfAgent.getUDFTable(udfBean);
			// Only single-line and multi-line fields let the agent move the column to a different
			// table.
			if (fieldType == CustomModuleConstants.CustomFieldType.SINGLE_LINE || fieldType == CustomModuleConstants.CustomFieldType.MULTI_LINE) {
				udfTable = udfAgent.changeUDFTableForColumnCreation(udfTable, udfBean);
			}
			// This must be set before `getNextFreeColumnName`, which filters `ColumnAliases` by
			// `table_name`.
			udfBean.put("table_name", udfTable);

			String columnName = getNextFreeColumnName(udfBean, fieldType, saveAsText);

			addDynamicColumn(udfTable, columnName, udfBean, fieldType, saveAsText);

			udfBean.put("column_name", columnName);
			// Each extra table gets the same column name, so the field maps to one column name
			// across all of them.
			List<String> extraTableList = AdditionalFieldUtil.getExtraTablesForColumnCreation(categoryName, udfTable);
			if (!extraTableList.isEmpty()) {
				for (String table : extraTableList) {
					addDynamicColumn(MDHSettings.getInstance().getDynamicTableName(table), columnName, udfBean, fieldType, saveAsText);
				}
			}
		}
	}

	/**
	 * Reads the column names already recorded in `ColumnAliases` for this category, table and
	 * column prefix, then returns the lowest numbered name not in use. For example, with
	 * `UDF_CHAR1` and `UDF_CHAR2` in use, `colSize` is 2: 1 and 2 are taken, then 3 exceeds the
	 * bound and `UDF_CHAR3` is returned. With `UDF_CHAR1` and `UDF_CHAR3` in use it returns
	 * `UDF_CHAR2`. The bound of `colSize` plus one candidates always suffices, since n used names
	 * can fill at most n of the first n+1 slots.
	 */
	private String getNextFreeColumnName(EntityBeanObject udfBean, CustomModuleConstants.CustomFieldType fieldType, Boolean saveAsText) throws Exception {
		// Selectable values saved as text go into `UDF_CHAR` columns; every other case uses the
		// field type's own prefix.
		String partialColName = fieldType.isSelectable() && saveAsText ? "UDF_CHAR" : fieldType.getColumnName();
		EntityBeanObject categoryBean = udfBean.getEntityBeanObject("category");
		EntityBeanObject categoryConfigBean = ((EntityCategoryConfigHandler) Entity.getByName("entity_category_config").getHandlerInstance()).getEntityCategoryConfigBean(categoryBean.getId());
		SelectQuery query = new SelectQueryImpl(Table.getTable("ColumnAliases"));
		query.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
		Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), categoryBean.getId(), 0);
		crit = crit.and(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), udfBean.get("table_name"), 0));
		crit = crit.and(new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), partialColName, 10));
		query.setCriteria(crit);
		// The sort order does not affect the result, because only membership in the list is
		// checked.
		SortColumn sortCol = new SortColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), false);
		query.addSortColumn(sortCol);

		DataObject dob = null;
		// Categories whose config has a portal are read through `DataAccessUtil`; the rest go
		// through `getAllHelpdeskData`.
		if (!categoryConfigBean.isNull("portal")) {
			dob = DataAccessUtil.getInstance().get(query);
		}
		else {
			dob = MDHSettings.getInstance().getAllHelpdeskData(query);
		}

		List<String> inUseColumns = new ArrayList<>();
		// With no matching rows the list stays empty and the first name, suffix 1, is returned.
		if (dob.containsTable("ColumnAliases")) {
			Iterator<String> iter = dob.get("ColumnAliases", "COLUMNNAME");
			while (iter.hasNext()) {
				String obj = iter.next();
				inUseColumns.add(obj);
			}
		}
		int iterate = 1;
		String columnName = partialColName + iterate;
		int colSize = inUseColumns.size();
		while(iterate <= colSize && inUseColumns.contains(columnName)) {
			iterate++;
			columnName = partialColName + iterate;
		}

		// The admin label reuses the column's number, so column `UDF_CHAR3` gets the label "<type
		// label> 3".
		udfBean.put("admin_label", fieldType.getAdminLabel() + " " + iterate);
		return columnName;
	}

	/**
	 * Creates one column and, where one applies, a foreign key. An encrypted field always becomes
	 * `SCHAR`, even when it is selectable. A referenced field gets a key to the identifier of the
	 * referenced entity, with attachment fields using the attachment entity. A selectable field
	 * not saved as text gets a key to `UDF_PickListValues.PickListID`.
	 */
	private void addDynamicColumn(String tableName, String columnName, EntityBeanObject udfBean, CustomModuleConstants.CustomFieldType fieldType, Boolean saveAsText) throws Exception {
		String dataType = fieldType.getDBDataType();
		if (udfBean.optBoolean("is_encrypted")) {
			dataType = "SCHAR";
		}
		else if(fieldType.isSelectable() && udfBean.isNull("reference_entity") && saveAsText) {
			dataType = "CHAR";
		}
		CustomModuleUtil.addDynamicColumn(tableName, columnName, dataType, -1);
		if (!udfBean.isNull("reference_entity")) {
			Entity refEnt = null;
			if (fieldType == CustomModuleConstants.CustomFieldType.ATTACHMENT) {
				refEnt = Entity.getByName("attachment");
			}
			else {
				String referEntStr = udfBean.getEntityBeanObject("reference_entity").optString("name");
				refEnt = Entity.getByName(referEntStr);
			}
			// When the entity lookup yields null, the column is left without a foreign key.
			if (refEnt != null) {
				Field idField = refEnt.getIdentifierField();

				String refTable = idField.getTableName();
				String refColumn = idField.getColumnName();
				int fkConstraint = CustomModuleUtil.getFKConstraint(udfBean.getString("fk_constraint"));
				CustomModuleUtil.addForeignKey(tableName, refTable, columnName, refColumn, fkConstraint);
			}
		}
		else if (fieldType.isSelectable() && !saveAsText) {
			CustomModuleUtil.addForeignKey(tableName, "UDF_PickListValues", columnName, "PickListID", 0);
		}
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		EventType type = event.getType();
		// Deletes and marks-as-deleted read the bean kept in the request's auth info, because no
		// new bean exists for them.
		EntityBeanObject udfBean = (EventType.DELETE == type || EventType.MARKED_AS_DELETED == type) ? event.request.authInfo.oldBean : event.new_beanobj;
		EntityBeanObject categoryBean = udfBean.getEntityBeanObject("category"); 
		String category = categoryBean.getString("name");
		String fieldTypeStr = udfBean.getString("field_type");
		CustomModuleConstants.CustomFieldType customFieldType = CustomModuleConstants.CustomFieldType.getFieldType(fieldTypeStr);
		AdditionalFieldAgent udfAgent = AdditionalFieldUtil.getCategoryInstance(category);
		
		// A mark-as-deleted keeps its column and count; only the agent call at the end runs for
		// it.
		if (type == EventType.ADD || type == EventType.DELETE) {
			AdditionalFieldUtil.udfFieldsCountUpdate(categoryBean.getId());
			
			String tableName = udfBean.getString("table_name");
			String columnName = udfBean.getString("column_name");
			// Attachment and HTML fields are left out of the bridge call. The bridge class is
			// loaded by name, and its failures are only logged, so the column removal below still
			// runs.
			if (ServiceDeskUtil.getInstance().isServiceDeskBuild() && ! customFieldType.equals(CustomModuleConstants.CustomFieldType.ATTACHMENT) && ! customFieldType.equals(CustomModuleConstants.CustomFieldType.HTML)) {
				try {
					AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
					sdpBridge.updateZRAdditionalFields(tableName, columnName, udfBean.getString("display_name"), true,fieldTypeStr, (type == EventType.ADD) ? "add" : "delete");
				} catch (Exception exception) {
					LOGGER.log(Level.SEVERE, "Error while calling updateZRAdditionalFields", exception);
				}
			}
			if (type == EventType.DELETE) {
				// This mirrors the add path: the column is dropped from the main table and then
				// from each extra table.
				CustomModuleUtil.removeColumn(tableName, columnName);
				List<String> extraTableList = AdditionalFieldUtil.getExtraTablesForColumnCreation(category, tableName);
				if (!extraTableList.isEmpty()) {
					for (String table : extraTableList) {
						CustomModuleUtil.removeColumn(MDHSettings.getInstance().getDynamicTableName(table), columnName);
					}
				}
			}
		}
		udfAgent.fieldsPostDBOperations(event);
	}

}
