/*
 * Creates and drops the physical tables behind a custom module. On add, if the named table does
 * not exist yet, it creates the base, multiselect, history and history-diff tables and records
 * their derived names on the bean. On delete, unless the request is a CMDB one, it drops the same
 * four tables, working out their names from the same suffixes.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

public class CustomModuleListener implements EntityListener {

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {

		EventType type = event.getType();
		// The bean comes from the request's input data, so the table names put below end up on the
		// bean that is being saved.
		EntityBeanObject entityBean = event.request.inputData.getCurrentBeanObject();
		if (type == EventType.ADD) {
			String tableName = entityBean.getString("table_name");
			TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
			// When the table already exists, nothing is created and the derived table names are
			// not set.
			if (tableDef == null) {
				synchronized ("Sync") { //No I18N
					CustomModuleUtil.createDynamicTable(tableName, CustomModuleUtil.TableType.BASE);
					CustomModuleUtil.createDynamicTable(tableName, CustomModuleUtil.TableType.MULTISELECT);
					CustomModuleUtil.createDynamicTable(tableName, CustomModuleUtil.TableType.HISTORY);
					CustomModuleUtil.createDynamicTable(tableName, CustomModuleUtil.TableType.HISTORYDIFF);
				}
				// These suffixes must match the ones used in afterDBEvent, which rebuilds the
				// names from table_name to drop the tables.
				entityBean.put("multiselect_table", tableName+"_multiselect");
				entityBean.put("history_table", tableName+"_history");
				entityBean.put("history_diff_table", tableName+"_historydiff");
			}

		}
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {

		  EventType type = event.getType();
		  // CMDB requests skip the drop entirely.
		  if(!CustomModuleUtil.isCMDB(event.request)){
			  if (type == EventType.DELETE)
			  {
				  EntityBeanObject entityBean =event.old_ro_beanobj;
			      String tableName = entityBean.getString("table_name");
			      synchronized ("Sync") { //No I18N
				      // The dependent tables are dropped first and the base table last, all under
				      // the shared "Sync" lock.
				      CustomModuleUtil.dropTable(tableName+"_multiselect");
				      CustomModuleUtil.dropTable(tableName+"_historydiff");
				      CustomModuleUtil.dropTable(tableName+"_history");
				      CustomModuleUtil.dropTable(tableName);
			      }
			  }
		  }
	}

	@Override
	public boolean isNotificationNeededForDeleteFailure() {
		return false;
	}

}
