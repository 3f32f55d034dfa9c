/*
 * Manages database columns for custom fields. On add, when no relational_mapping is given, it
 * picks a free column name across the module's base and multiselect tables, creates the column,
 * stores the result as "table.column" and adds a foreign key when refer_entity names a known
 * entity. On update, a display name change is passed on to the report details. On delete, a mapped
 * column whose name starts with UDF_ is removed.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

import java.util.ArrayList;
import java.util.List;

public class CustomFieldListener implements EntityListener {

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {

		EventType type = event.getType();
		if (type == EventType.ADD) {
			EntityBeanObject entityBean = event.new_beanobj;
			String fieldTypeStr = entityBean.getString("field_type");
			CustomModuleConstants.CustomFieldType fieldType = CustomModuleConstants.CustomFieldType.getFieldType(fieldTypeStr); //No I18N
			String partialColName = fieldType.getColumnName();
			EntityBeanObject moduleBean = entityBean.getEntityBeanObject(event.getEntity().getFieldByName("module"));
			if(!entityBean.has("relational_mapping")) { //No I18N
				moduleBean.setNotFilled(true);
				moduleBean.setPartialObject(true);
				String tableName = (String) moduleBean.opt("table_name");
				String multiSelectTable = moduleBean.optString("multiselect_table");
				TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
				TableDefinition multiSelectDef = MetaDataUtil.getTableDefinitionByName(multiSelectTable);
				// Columns of both tables are pooled, minus INSTANCE_ID, so the count reflects the
				// fields in use and a new name is unique across both tables.
				List<String> colList = new ArrayList<>();
				colList.addAll(tableDef.getColumnNames());
				// colList contains the column names of basetable
				colList.remove("INSTANCE_ID"); // No I18N
				if(multiSelectDef != null) {
					// colList contains the column names of multiselect table
					colList.addAll(multiSelectDef.getColumnNames());
					colList.remove("INSTANCE_ID"); // No I18N
				}
				// String literals are interned, so this block shares one lock with every other
				// block here that locks "Sync", which serializes column changes within the JVM.
				synchronized ("Sync") { //No I18N
					int iterate = 1;
					String columnName = partialColName + iterate;
					int colSize = colList.size();
					int maxSize = moduleBean.getInt("max_fields");
					// The limit counts existing columns: for example, max_fields 50 with 50
					// columns already present is rejected with 16000.
					if( colSize >= maxSize) {
						throw new SDPAPIException("sdp.api.customfields.limit.exceed",16000);
					}
					// check if column available
					while ((iterate <= colSize) && colList.contains(columnName)) {
						columnName = partialColName + ++iterate;
					}
					// Multi-select and checkbox fields get their column in the multiselect table;
					// all other types go in the base table.
					String table = (CustomModuleConstants.CustomFieldType.MULTI_SELECT == fieldType || CustomModuleConstants.CustomFieldType.CHECK_BOX == fieldType) ? multiSelectTable : tableName;
					String relMap = table + "."+ columnName;
					entityBean.put("relational_mapping", relMap);
					CustomModuleUtil.addDynamicColumn(table, columnName, fieldType.getDBDataType(), fieldType.getMaxLength());
					String referEnt = entityBean.optString("refer_entity");
					Entity ent = Entity.getByName(referEnt);
					// The foreign key targets the referred entity's identifier column, with its
					// delete behaviour taken from on_delete.
					if (ent != null) {
						Field idField = ent.getIdentifierField();
						String refTable = idField.getTableName();
						String refColumn = idField.getColumnName();
						int fkConstraint = CustomModuleUtil.getFKConstraint(entityBean.getString("on_delete"));
						CustomModuleUtil.addForeignKey(table, refTable, columnName, refColumn, fkConstraint);
					}
				}
			}
		}
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {

		EventType type = event.getType();
		if(type == EventType.UPDATE){
			EntityBeanObject oldBeanObject =event.old_ro_beanobj;
			EntityBeanObject newBeanObject =event.new_beanobj;
			String oldDisplayName = (String) oldBeanObject.get("display_name");
			String newDisplayName = (String) newBeanObject.get("display_name");
			// Only an actual display name change triggers the report update, which receives the
			// user's sub-module ids.
			if(!oldDisplayName.equals(newDisplayName)){
				ArrayList<Long> subModuleids = ReportUtil.getInstance().getUserSubModuleIds();
				ReportUtil.getInstance().updateUserRelatedRCDetails(oldDisplayName, newDisplayName,subModuleids);
			}
		}
		if (type == EventType.DELETE) {
			EntityBeanObject bean = event.old_ro_beanobj;
			// The mapping has the form "table.column", so a split on the dot yields the table name
			// first and the column name second.
			String[] relMapping = bean.getString("relational_mapping").split("\\.");
			String tableName = relMapping[0];
			String columnName = relMapping[1];
			if (columnName.startsWith("UDF_")) {
				synchronized ("Sync") { //No I18N
					CustomModuleUtil.removeColumn(tableName, columnName);
				}
			}
		}
	}

	@Override
	public boolean isNotificationNeededForDeleteFailure() {
		return false;
	}

}
