/*
 * Enriches a checklist response in one of three ways. With no ListInfo, it loads the checklist
 * field aliases and the live picklist values, adds the option lists to Radio items and strips each
 * item's checklist reference. For a list call by a user with the HelpdeskConfig role, it adds the
 * request templates that use this checklist. For any other list call, it drops the last-updated
 * audit fields.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChecklistTransformer extends EntityTransformer {
	public ChecklistTransformer(Entity entity) {
		super(entity);
	}
	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		if(listInfo==null){	//getting checklist by id
			SelectQuery query=new SelectQueryImpl(Table.getTable("ColumnAliases"));
			query.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
			query.setCriteria(new Criteria(Column.getColumn("ColumnAliases","TABLENAME"),"Checklist_Fields",QueryConstants.EQUAL));
			DataObject dataObject=DataAccessUtil.getInstance().get(query);
			// Deleted picklist values are excluded, and the rest are sorted by VALUE_INDEX
			// ascending, so options come out in their configured order.
			SelectQuery pickListSQL = new SelectQueryImpl(new Table("UDF_PickListValues"));
    		pickListSQL.addSelectColumn(Column.getColumn("UDF_PickListValues", "*"));
    		Criteria pickListCriteria = new Criteria(Column.getColumn("UDF_PickListValues", "TABLENAME"), "Checklist_Fields", QueryConstants.EQUAL);
    		pickListCriteria = pickListCriteria.and(new Criteria(new Column("UDF_PickListValues", "IS_DELETED"), false, QueryConstants.EQUAL));
    		pickListSQL.setCriteria(pickListCriteria);
    		pickListSQL.addSortColumn(new SortColumn("UDF_PickListValues", "VALUE_INDEX", true));
    		DataObject pickListDO = DataAccessUtil.getInstance().get(pickListSQL);
    		// Merging the picklist rows into the alias DataObject lets the loop look up both
    		// tables in memory, with no query per item.
    		dataObject.append(pickListDO);
			JSONArray checklist_item = entityJSON.optJSONArray("checklist_items");
			JSONArray ob = new JSONArray();
			for(int i=0;i<checklist_item.length();i++)
			{
				JSONObject item=checklist_item.optJSONObject(i);
				JSONObject udffield = item.optJSONObject("udf_field");
				String fieldtype = udffield.optString("field_type");
				Long udfid = udffield.optLong("id");
				Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"),udfid,QueryConstants.EQUAL);
				// The item's udf_field id is the ColumnAliases key. The matched row's COLUMNNAME
				// is what links the field to its picklist rows.
				Row udfrow = dataObject.getRow("ColumnAliases",crit);
				String columnname = (String) udfrow.get("COLUMNNAME");
				// Only Radio fields get a values array. For example, picklist rows "Yes" at index
				// 0 and "No" at index 1 give values ["Yes","No"].
				if(fieldtype.equals("Radio"))
				{
					Criteria crit2 = new Criteria(Column.getColumn("UDF_PickListValues", "COLUMNNAME"),columnname,QueryConstants.EQUAL);
					Iterator iter = dataObject.getRows("UDF_PickListValues",crit2);
					JSONArray al = new JSONArray();
					int index = 0;
					while(iter.hasNext())
					{
							Row row = (Row) iter.next();
							String option = (String) row.get("VALUE");
							al.put(index,option);
							index++;
					}
					item.put("values",al);
				}
				// Each item loses its checklist back-reference and is placed at the same position
				// in the new array, which then replaces checklist_items.
				item.remove("checklist");
				ob.put(i, item);
			}
			entityJSON.putOpt("checklist_items", ob);
		}
		else if(ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("HelpdeskConfig"))
		{//getallchecklist
			// The left join brings in each template's details alongside every template-checklist
			// link. Rows for this checklist are picked out in memory below.
			SelectQuery query=new SelectQueryImpl(Table.getTable("RequestTemplate_Checklist"));
			Join join=new Join("RequestTemplate_Checklist","RequestTemplate_List",new String[]{"TEMPLATEID"},new String[]{"TEMPLATEID"},Join.LEFT_JOIN);
			query.addJoin(join);
			query.addSelectColumn(Column.getColumn("RequestTemplate_Checklist", "*"));
			query.addSelectColumn(Column.getColumn("RequestTemplate_List", "*"));
			// When the service catalog module is off, catalog templates are filtered out in the
			// query, so they never reach the templates list.
			if(!ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled())
			{
				query.setCriteria(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"),false,QueryConstants.EQUAL));
			}
			DataObject dataObject=DataAccessUtil.getInstance().get(query);

			Long checklistid = entityJSON.optLong("id");
			Criteria crit = new Criteria(Column.getColumn("RequestTemplate_Checklist", "CHECKLISTID"),checklistid,QueryConstants.EQUAL);
			Iterator iter = dataObject.getRows("RequestTemplate_List",crit);
			ArrayList<JSONObject> al = new ArrayList<JSONObject>();
			while(iter.hasNext())
			{
				JSONObject template = new JSONObject();
				Row row = (Row) iter.next();
				String templatename = (String) row.get("TEMPLATENAME");
				String module = "Incident";
				// Catalog templates are reported under the module "Service" and all others under
				// "Incident". The cast assumes IS_CATALOG_TEMPLATE is a non-null Boolean.
				boolean isCatalog = (Boolean) row.get("IS_CATALOG_TEMPLATE");
				if(isCatalog)
				{
					module="Service";
				}
				template.put("templatename",templatename);
				template.put("module",module);
				al.add(template);
			}
			entityJSON.put("templates",al);
		}
		else
		{
			// Callers without the HelpdeskConfig role get list entries without audit fields.
			entityJSON.remove("last_updated_time");
			entityJSON.remove("last_updated_by");
		}
	}
}
