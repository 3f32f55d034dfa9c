/*
 * Keeps the physical database columns behind user-defined field entities in step with their adds
 * and deletes. Before an add, it loads the full category, picks the backing table, finds the first
 * free numbered column for the field type, and creates it in that table and in any extra tables
 * for the category. It then records the table, column and admin label on the bean. After an add or
 * delete, it refreshes the category's field count and notifies the ZR handler on service desk
 * builds. On a delete it also drops the column from the same tables, and every event ends in the
 * category agent's post-operations.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CustomModuleConstants.CustomFieldType;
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
import com.calvodex.zrmeinteg.sdputils.ZRUDFHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UDFListener implements EntityListener{
	
	private static final Logger LOGGER = Logger.getLogger(UDFListener.class.getName());
	
	public void beforeDBEvent(EntityEvent event) throws Exception
	{
		EventType type=event.getType();

		// Only ADD events change anything before the DB operation; UPDATE returns here at once.
		if(type==EventType.UPDATE)
		{
			return;
		}

		EntityBeanObject udfBean= (type==EventType.DELETE)? event.old_ro_beanobj:event.new_beanobj;
		
		String fieldTypeStr=udfBean.getString("field_type");
		CustomFieldType fieldType= CustomFieldType.getFieldType(fieldTypeStr);
				
		EntityBeanObject categoryBean=udfBean.getEntityBeanObject("category");
		String categoryName=categoryBean.getString("name");

		if(type==EventType.ADD)
		{
			boolean saveAsText=false;
			// A partial category carries only its id. The full entity_category bean is loaded for
			// its name and replaces the partial one on udfBean, because later steps read the
			// category from there.
			if(categoryBean.isPartialObject())
			{
				Long catId=categoryBean.getId();
				categoryBean=SDPAPIUtil.getEntityBeanObject("entity_category", catId);
				categoryName=categoryBean.getString("name");
				udfBean.put("category", categoryBean);
			}

			// A selectable field with neither a reference entity nor a refer field is stored as
			// inactive. The category then decides whether picked values are saved as text rather
			// than as picklist ids.
			if(fieldType.isSelectable() && udfBean.isNull("reference_entity") && udfBean.isNull("refer_field"))
			{				
				udfBean.put("inactive", true);
				saveAsText= AdditionalFieldUtil.saveSelectableValueAsText(categoryName);
			}

			AdditionalFieldAgent udfAgent=AdditionalFieldUtil.getCategoryInstance(categoryName);
			String udfTable=udfAgent.getUDFTable(udfBean);
			
			// Single-line and multi-line fields let the agent move the column to a different
			// table.
			if(fieldType == CustomFieldType.SINGLE_LINE || fieldType == CustomFieldType.MULTI_LINE)
				udfTable=udfAgent.changeUDFTableForColumnCreation(udfTable,udfBean);

			// table_name must be set before getNextFreeColumnName, whose ColumnAliases query
			// filters on it.
			udfBean.put("table_name", udfTable);

			String columnName=getNextFreeColumnName(udfBean, fieldType, saveAsText);
			addDynamicColumn(udfTable, columnName, udfBean, fieldType, saveAsText);
			udfBean.put("column_name", columnName);
			
			List<String> extraTableList = AdditionalFieldUtil.getExtraTablesForColumnCreation(categoryName, udfTable);
			
			if(!extraTableList.isEmpty())
			{
				for(String table : extraTableList)
				{
					// The same column name is added to each extra table, mapped to its dynamic
					// table name.
					addDynamicColumn(MDHSettings.getInstance().getDynamicTableName(table), columnName, udfBean, fieldType, saveAsText);
				}
			}
		}
	}

	private String getNextFreeColumnName(EntityBeanObject udfBean, CustomFieldType fieldType, Boolean saveAsText) throws Exception
	{
		// Selectable fields saved as text share the UDF_CHAR prefix; every other field uses its
		// type's column prefix.
		String partialColName=(fieldType.isSelectable() && saveAsText)? "UDF_CHAR":fieldType.getColumnName();

		EntityBeanObject categoryBean=udfBean.getEntityBeanObject("category");

		EntityBeanObject categoryConfigBean=((EntityCategoryConfigHandler)Entity.getByName("entity_category_config").getHandlerInstance()).getEntityCategoryConfigBean(categoryBean.getId());

		SelectQuery query = new SelectQueryImpl(Table.getTable("ColumnAliases"));
		query.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
		Criteria crit=new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), categoryBean.getId(),  QueryConstants.EQUAL);
		crit=crit.and(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), udfBean.get("table_name"),  QueryConstants.EQUAL));
		crit=crit.and(new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), partialColName,  QueryConstants.STARTS_WITH));
		query.setCriteria(crit);
		SortColumn sortCol=new SortColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), false);
		query.addSortColumn(sortCol);
		
		DataObject dob=null;
		
		// Categories with a portal read aliases through DataAccessUtil; the rest read across all
		// helpdesk data.
		if(!categoryConfigBean.isNull("portal"))
		{
			dob= DataAccessUtil.getInstance().get(query);
		}
		else
		{
			dob= MDHSettings.getInstance().getAllHelpdeskData(query);
		}

		List<String> inUseColumns=new ArrayList<String>();

		if(dob.containsTable("ColumnAliases"))
		{
			Iterator iter=dob.get("ColumnAliases","COLUMNNAME");
			while (iter.hasNext())
			{
				String obj = (String) iter.next();
				inUseColumns.add(obj);
			}
		}

		// Takes the lowest free suffix. Example: with prefix UDF_CHAR and UDF_CHAR1 and UDF_CHAR2
		// in use, the loop stops at 3 and returns UDF_CHAR3. With n names in use, one of the
		// suffixes 1 to n+1 must be free, so the bound on iterate never returns a taken name.
		int iterate=1;

		String columnName=partialColName+iterate;

		int colSize=inUseColumns.size();

		while(iterate<=colSize && inUseColumns.contains(columnName))
		{
			iterate++;
			columnName=partialColName+iterate;
		}

		// The admin label reuses the same number, as in the type's admin label followed by " 3".
		udfBean.put("admin_label", fieldType.getAdminLabel()+" "+iterate);

		return columnName;
	}

	private void addDynamicColumn(String tableName, String columnName, EntityBeanObject udfBean, CustomFieldType fieldType, Boolean saveAsText) throws Exception
	{
		// The data type is chosen in this order. An encrypted field gets SCHAR. Otherwise a
		// selectable field with no reference entity that is saved as text gets CHAR. Otherwise the
		// type's DB type is used.
		String dataType=fieldType.getDBDataType();

		if(udfBean.optBoolean("is_encrypted"))
		{
			dataType="SCHAR";
		}
		else if(fieldType.isSelectable() && udfBean.isNull("reference_entity") && saveAsText)
		{
			dataType="CHAR";
		}
		
		CustomModuleUtil.addDynamicColumn(tableName, columnName, dataType, -1);

		// With a reference entity, the column gets a foreign key to that entity's identifier
		// field, or to the attachment entity's for attachment fields. The key is skipped if the
		// entity name does not resolve.
		if(!udfBean.isNull("reference_entity"))
		{
			Entity refEnt = null;

			if(fieldType == CustomFieldType.ATTACHMENT)
			{
				refEnt=Entity.getByName("attachment");
			}
			else
			{
				String referEntStr=udfBean.getEntityBeanObject("reference_entity").optString("name");
				refEnt = Entity.getByName(referEntStr);
			}

			if( refEnt!= null)
			{
				Field idField=refEnt.getIdentifierField();

				String refTable=idField.getTableName();
				String refColumn=idField.getColumnName();
				int fkConstraint=CustomModuleUtil.getFKConstraint(udfBean.getString("fk_constraint"));

				CustomModuleUtil.addForeignKey(tableName, refTable, columnName, refColumn, fkConstraint);
			}
		}
		else if(fieldType.isSelectable() && !saveAsText)
		{
			// Selectable fields stored as ids point at UDF_PickListValues.PickListID with
			// constraint 0.
			CustomModuleUtil.addForeignKey(tableName, "UDF_PickListValues", columnName, "PickListID", 0);
		}
	}

	public void afterDBEvent(EntityEvent event) throws Exception
	{
		EventType type=event.getType();

		// For DELETE and MARKED_AS_DELETED, the field is read from the old bean held in the
		// request's auth info.
		EntityBeanObject udfBean=(type==EventType.DELETE || type==EventType.MARKED_AS_DELETED)?event.request.authInfo.oldBean:event.new_beanobj;

		EntityBeanObject categoryBean=udfBean.getEntityBeanObject("category");

		String category=categoryBean.getString("name");
		
		String fieldTypeStr=udfBean.getString("field_type");
		CustomFieldType customFieldType= CustomFieldType.getFieldType(fieldTypeStr);

		AdditionalFieldAgent udfAgent = AdditionalFieldUtil.getCategoryInstance(category);

		if(type==EventType.ADD || type==EventType.DELETE)
		{
			Boolean isFieldSharable = (Boolean) AdditionalFieldUtil.getConfig(category, "field_shareable");
			
			Long entityId = null;
			
			// When the category marks fields as not shareable, the count is scoped to one entity.
			// On a delete this is the request's transient "entity_id" if set, otherwise the
			// module's id. A missing setting, or shareable fields, leave entityId null.
			if(isFieldSharable != null && !isFieldSharable)
			{
				if(type==EventType.DELETE && event.request.getTransientValue("entity_id") != null)
				{
					entityId = (Long) event.request.getTransientValue("entity_id");
				}
				else
				{
					entityId = udfBean.has("module") ? udfBean.getEntityBeanObject("module").getId() : null;
				}
			}
			
			AdditionalFieldUtil.udfFieldsCountUpdate(categoryBean.getId(), entityId);

			String tableName=udfBean.getString("table_name");
			String columnName=udfBean.getString("column_name");
			
			// Attachment and HTML fields are not sent to the ZR handler. Any exception here is
			// logged at SEVERE and does not stop the column removal below.
			if (ServiceDeskUtil.getInstance().isServiceDeskBuild() && ( !customFieldType.equals(CustomFieldType.ATTACHMENT) && !customFieldType.equals(CustomFieldType.HTML) ) )
			{
				try {
					AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();//NO I18N
					ZRUDFHandler.getInstance().updateZRAdditionalFields(tableName, columnName, udfBean.getString("display_name"), true, fieldTypeStr, (type==EventType.ADD) ? "add" : "delete");
				}
				catch(Exception exception) {
					LOGGER.log(Level.SEVERE, "Error while calling updateZRAdditionalFields", exception);
				}
			}

			if(type==EventType.DELETE)
			{
				// The column is removed from the main table and from each extra table, mirroring
				// the add.
				CustomModuleUtil.removeColumn(tableName, columnName);

				List<String> extraTableList = AdditionalFieldUtil.getExtraTablesForColumnCreation(category, tableName);

				if(!extraTableList.isEmpty())
				{
					for(String table : extraTableList)
					{
						CustomModuleUtil.removeColumn(MDHSettings.getInstance().getDynamicTableName(table), columnName);
					} 
				}
			}
		}

		// Runs for every event type, including UPDATE and MARKED_AS_DELETED.
		udfAgent.fieldsPostDBOperations(event);
	}
}
