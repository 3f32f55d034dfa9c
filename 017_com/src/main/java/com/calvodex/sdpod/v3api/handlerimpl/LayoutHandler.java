/*
 * Specialises generic entity handling for layouts. List queries under a module parent are narrowed
 * to mappings with no TEMPLATE_ID. Creation adds the owning entity id and one LayoutFieldMapping
 * row per layout field. Editing reconciles the stored field mappings with the submitted layout.
 * Each override calls super first and then builds on the DataObject it produced.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.Layout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LayoutHandler extends DefaultEntityHandler {


	public LayoutHandler(Entity entity) {
		super(entity);
	}
	
	/**
	 * The query is restricted only when the parent entity is named "module", and the
	 * null-TEMPLATE_ID condition is ANDed onto any existing criteria rather than replacing it.
	 */
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		NavigationInfo navInfo = apiRequest.navigationInfo;
		
		if ("module".equals(navInfo.getParentEntity().getName())) {
			final Criteria baseCrit = query.getCriteria();
			Criteria crit = new Criteria(Column.getColumn("EntityLayoutMapping", "TEMPLATE_ID"), null, QueryConstants.EQUAL);
			if (baseCrit != null) {
				crit = baseCrit.and(crit);
			}
			query.setCriteria(crit);
		}
	}
	
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dob = super.convertToDO(apiRequest);
		
		// Need to add DataObject for EntityLayoutMapping:
		NavigationInfo navInfo = apiRequest.navigationInfo;
		Field idField = entity.getIdentifierField();

		Long entityId = null;
		NavigationInfo grandParentInfo = navInfo.getGrandParentInfo();
		// The owning entity id is resolved in order: first from a module parent, then from a
		// module grandparent. Otherwise the parent id is treated as a template id and mapped to
		// its entity through CustomModuleUtil.
		if (navInfo.getParentEntity().getName().equals("module")) {
			entityId = navInfo.getParentId();
		} else if (grandParentInfo != null && grandParentInfo.getParentEntity().getName().equals("module")) {
			entityId = grandParentInfo.getParentId();
		} else {
			entityId = CustomModuleUtil.getEntityIdForTemplate(navInfo.getParentId());
		}
		
		dob.set("EntityLayoutMapping", 2, entityId);
		
		EntityBeanObject ebo = apiRequest.inputData.getCurrentBeanObject();
		Layout layout = Layout.getLayout(ebo);
		List<Layout.LayoutField> layoutFields = layout.getLayoutFields();
		
		// Need to add rows to LayoutFieldMapping:
		for (Layout.LayoutField field: layoutFields) {
			Row row = new Row("LayoutFieldMapping");
			// LAYOUT_ID is read from the identifier column already present in dob, so each mapping
			// row links to the layout row built by super.convertToDO.
			row.set("LAYOUT_ID", dob.getFirstValue(idField.getTableName(), idField.getColumnName()));
			
			row.set("FIELD_ID", field.getId());
			row.set("MANDATORY", field.isMandatory());
			row.set("READONLY", field.isReadonly());
			row.set("DEFAULT_VALUE", field.getDefaultValue());
			
			dob.addRow(row);
		}
		
		return dob;
	}
	
	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		super.updateDOForEdit(apiRequest, dobj);
		
		EntityBeanObject ebo = apiRequest.inputData.getCurrentBeanObject();
		Long layoutId = apiRequest.inputData.getCurrentEntityID();
		
		Layout layout = Layout.getLayout(ebo);
		List<Layout.LayoutField> layoutFields = layout.getLayoutFields();
		
		List<Row> toDelete = new ArrayList<>();
		
		// Stored mappings for this layout are loaded and merged in, so the reconciliation below
		// sees every existing field row for the layout.
		Criteria mappingCrit = new Criteria(Column.getColumn("LayoutFieldMapping", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL);
		DataObject mappingDO = DataAccessUtil.getInstance().get("LayoutFieldMapping", mappingCrit);
		dobj.merge(mappingDO);
		
		// Every mapping row starts as a deletion candidate and is removed from the list once a
		// submitted field matches it.
		for (Iterator<Row> iter = dobj.getRows("LayoutFieldMapping") ; iter.hasNext() ; ) {
			Row row = iter.next();
			toDelete.add(row);
		}
		
		for (Layout.LayoutField field: layoutFields) {
			Criteria crit = new Criteria(Column.getColumn("LayoutFieldMapping", "FIELD_ID"), field.getId(), QueryConstants.EQUAL);
			Row row = dobj.getRow("LayoutFieldMapping", crit);
			// A field with no stored mapping gets a new row. A matched row is kept and only its
			// MANDATORY, READONLY and DEFAULT_VALUE are rewritten.
			if (row == null) {
				row = new Row("LayoutFieldMapping");
				row.set("LAYOUT_ID", layoutId);
				row.set("FIELD_ID", field.getId());
				row.set("MANDATORY", field.isMandatory());
				row.set("READONLY", field.isReadonly());
				row.set("DEFAULT_VALUE", field.getDefaultValue());
				
				dobj.addRow(row);
				continue;
			}
			
			toDelete.remove(row);
			
			row.set("MANDATORY", field.isMandatory());
			row.set("READONLY", field.isReadonly());
			row.set("DEFAULT_VALUE", field.getDefaultValue());
			dobj.updateRow(row);
		}
		
		// The remaining rows belong to fields dropped from the layout. For example, stored fields
		// 1, 2 and 3 with submitted fields 2 and 4 update 2, add 4, and delete 1 and 3.
		for (Row delRow: toDelete) {
			dobj.deleteRow(delRow);
		}
	}
}
