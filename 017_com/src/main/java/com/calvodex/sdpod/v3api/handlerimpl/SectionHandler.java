/*
 * Handles deletion and lookup of layout sections, treating reusable sections shared between
 * layouts differently from ordinary ones. On delete, a common section loses only its mapping row
 * to the parent layout, while any other section has its own row removed; both paths then write a
 * system log entry and, for cacheable entities, update the cache. When a reusable section is
 * updated under a parent layout, the fetch query is narrowed to that layout's mapping, and the
 * mapping row is created first if it does not exist yet.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.servicedesk.utils.LayoutSection;
import com.calvodex.servicedesk.v3api.utils.TemplateUtil;

import java.util.Map;

public class SectionHandler extends DefaultEntityHandler{

	public SectionHandler(Entity entity){
		super(entity);
	}

	@Override
	protected void handleDelete(DataObject entityDO,APIRequest apiRequest,EntityBeanObject entityJSON) throws DataAccessException, Exception{
		Field idField =  EntityFields.getIdentifierField(entity);
		Long id = apiRequest.inputData.getCurrentEntityID();
		// For a common section, only the LayoutSectionMapping row joining the parent layout to
		// this section id is deleted; the section row itself is left in place.
		if(entityJSON.optBoolean("is_common")){
			Long parentID = apiRequest.navigationInfo.getParentId();
			Criteria criteria = new Criteria(Column.getColumn("LayoutSectionMapping", "LAYOUT_ID"), parentID, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("LayoutSectionMapping", "SECTION_ID"), id, 0));
			Row rowToBeDeleted = entityDO.getRow("LayoutSectionMapping", criteria);
			entityDO.deleteRow(rowToBeDeleted);
			DataAccessUtil.getInstance().update(entityDO);
		}else{
			// A fresh row carrying only the identifier column selects the section's own record for
			// deletion.
			Row rowToBeDeleted = new Row(idField.getTableName());
			rowToBeDeleted.set(idField.getColumnName(),id);
			entityDO.deleteRow(rowToBeDeleted);
			DataAccessUtil.getInstance().update(entityDO);
		}

		// Logging and cache handling run after either branch, using the same current entity id.
		populateSystemLog(entityJSON,EntityOperation.DELETE);
		if(entity.isCacheable()){
			ApiInterfaceUtil.getApiInterfaceImpl().handleCache(entity, entityJSON, id, EntityOperation.DELETE);
		}
	}

	@Override
	public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception{
		SelectQuery query = super.getSelectQueryForEntityGet(id);
		APIRequest apiRequest = APIContext.getAPIRequest();
		// Only updates that arrive through a parent navigation get the extra mapping logic; any
		// other operation gets the unmodified base query.
		if(apiRequest.operation == EntityOperation.UPDATE && apiRequest.navigationInfo != null){
			Map<Long,LayoutSection> sectionMap = TemplateUtil.getReusableSectionMap();
			// Sections absent from the reusable-section map skip the mapping step entirely.
			if(sectionMap.containsKey(id)){
				Long parentID = apiRequest.navigationInfo.getParentId();
				Criteria criteria = new Criteria(Column.getColumn("LayoutSectionMapping", "LAYOUT_ID"), parentID, 0);
				criteria = criteria.and(new Criteria(Column.getColumn("LayoutSectionMapping", "SECTION_ID"), id, 0));

				// reusable section not yet mapped to this layout: create the mapping first
				DataObject dob = DataAccessUtil.getInstance().get("LayoutSectionMapping", criteria);
				if(dob.isEmpty()){
					EntityBeanObject eob = apiRequest.inputData.getCurrentBeanObject();
					dob = DataAccessUtil.getInstance().constructDataObject();
					Row row = new Row("LayoutSectionMapping");
					row.set("LAYOUT_ID",parentID);
					row.set("SECTION_ID",id);
					// Position and collapsed state for the new mapping are read from the request's
					// current input bean.
					row.set("POSITION",eob.getJSONObject("position").toString());
					row.set("COLLAPSED_STATE",eob.getString("collapsed_state"));
					dob.addRow(row);
					dob = DataAccessUtil.getInstance().update(dob);
				}
				// The mapping criteria are ANDed onto the base query's existing criteria rather
				// than replacing them.
				query.setCriteria(query.getCriteria().and(criteria));
			}
		}
		return query;
	}
}
