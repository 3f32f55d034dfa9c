/*
 * Handles layouts of modules and templates as admin entities, keeping their section mappings in
 * LayoutSectionMapping. List queries under a module are limited to mappings with no template. Each
 * converted layout is tied to an owning module id found from the parent, the grandparent or the
 * templating entity's module. Both conversion and edit pass the parsed layout to
 * setSectionPositions, which updates section rows already in the data object and, on updates, adds
 * or refreshes mappings for sections not yet in it. History for child operations is handed to the
 * handler of the grandparent navigation entry's parent entity.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.Layout;
import com.calvodex.servicedesk.utils.LayoutSection;
import com.calvodex.servicedesk.v3api.utils.TemplateUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class LayoutHandler extends AdminEntityHandler {

	public LayoutHandler(Entity entity) {
		super(entity);
	}
	
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception 
	{
		NavigationInfo navInfo = apiRequest.navigationInfo;
		//layouts under a module are limited to mappings without a template
		if(navInfo.getParentEntity().isDescendantOf(Entity.getByName("module")))
		{
			Criteria baseCrit = query.getCriteria();
			// A null-equal criterion on TEMPLATE_ID, ANDed onto any existing criteria so that
			// earlier filters still apply.
			Criteria crit = new Criteria(Column.getColumn("EntityLayoutMapping", "TEMPLATE_ID"), null, QueryConstants.EQUAL);
			if (baseCrit != null)
			{
				crit = baseCrit.and(crit);
			}
			query.setCriteria(crit);
		}
	}

  	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception 
	{
		DataObject dob = super.convertToDO(apiRequest);
		NavigationInfo navInfo = apiRequest.navigationInfo;
		NavigationInfo grandParentInfo = navInfo.getGrandParentInfo();
		Layout layout = Layout.parse(apiRequest.inputData.getCurrentBeanObject());
		// Section rows are synced against the rows the superclass has just built from the request.
		setSectionPositions(dob, layout, apiRequest);
		Entity module = Entity.getByName("module");
		Long entityId;
		// A module parent gives its own id, and a module grandparent gives the grandparent's id.
		// Otherwise the parent is a templating entity, and its module's id is looked up by the
		// templating entity name.
		if(navInfo.getParentEntity().equals(module) || navInfo.getParentEntity().isDescendantOf(module))
		{	
			entityId = navInfo.getParentId();
		}
		else if(grandParentInfo != null && (grandParentInfo.getParentEntity().equals(module) || grandParentInfo.getParentEntity().isDescendantOf(module)))
		{
			entityId = grandParentInfo.getParentId();
		}
		else
		{
			entityId = CustomModuleUtil.getModuleDetails(TemplateUtil.getTemplatingEntityName(navInfo.getParentEntity().getName())).getId();
		}
		// Writes the resolved owner id into the EntityLayoutMapping row by column index.
		dob.set("EntityLayoutMapping", 2, entityId);
		return dob;
	}
  	
  	private void setSectionPositions(DataObject dob, Layout layout, APIRequest apiRequest) throws Exception {
		// Sections already mapped in the data object are updated in place. The rest are handled
		// only on UPDATE, so on create a section without a mapping row is left out.
		for (LayoutSection section : layout.getSections()) {
			Row row = dob.getRow("LayoutSectionMapping", new Criteria(Column.getColumn("LayoutSectionMapping", "SECTION_ID"),
					section.getId(), QueryConstants.EQUAL));
			if (row != null) {
				row.set("POSITION", section.getPosition().toString());
				row.set("COLLAPSED_STATE", section.getCollapsedState());
				row.set("REFERRER", section.getReferrer());
				row.set("FORM_TYPE", section.getFormType());
				dob.updateRow(row);
			} else if (row == null && apiRequest.operation.equals(EntityOperation.UPDATE)) {
				// Reusable sections are keyed by section id, and each carries the entity it
				// belongs to. That entity is compared against the owner resolved below from the
				// parent or the templating entity.
				Map<Long, LayoutSection> sectionMap = TemplateUtil.getReusableSectionMap();
				Entity moduleEntity = Entity.getByName("module");
				Long entityId = null;
				if (apiRequest.navigationInfo.getParentEntity().equals(moduleEntity) || apiRequest.navigationInfo.getParentEntity().isDescendantOf(moduleEntity)) {
					entityId = apiRequest.navigationInfo.getParentId();
				} else {
					entityId = TemplateUtil.getTemplatingEntityId(apiRequest.navigationInfo.getParentEntity().getName());
				}
				// A reusable section owned by another entity rejects the whole request with
				// custom.section.invalid (4001). One owned by this entity is mapped only when the
				// layout has no mapping for it in the database, and that new row carries no
				// referrer or form type.
				if (sectionMap.get(section.getId()) != null && !sectionMap.get(section.getId()).getEntityID().equals(entityId)) {
					throw new SDPAPIException("custom.section.invalid", 4001);
				} else if (sectionMap.containsKey(section.getId())) {
					Long layoutID = layout.getAttributes().getLong("id");
					Criteria criteria = new Criteria(Column.getColumn("LayoutSectionMapping", "LAYOUT_ID"), layoutID, QueryConstants.EQUAL);
					criteria = criteria
							.and(new Criteria(Column.getColumn("LayoutSectionMapping", "SECTION_ID"), section.getId(), QueryConstants.EQUAL));
					DataObject dobj = DataAccessUtil.getInstance().get("LayoutSectionMapping", criteria);
					if (dobj.isEmpty()) {
						row = new Row("LayoutSectionMapping");
						row.set("LAYOUT_ID", layoutID);
						row.set("SECTION_ID", section.getId());
						row.set("POSITION", section.getPosition().toString());
						row.set("COLLAPSED_STATE", section.getCollapsedState());
						dob.addRow(row);
					}

				} else {
					// Non-reusable section: an existing database mapping is merged into the data
					// object and updated; otherwise a new row is prepared.
					Long layoutID = layout.getAttributes().getLong("id");
					Long sectionId = null;
						
					boolean newRow = false;
					Criteria criteria = new Criteria(new Column("LayoutSectionMapping", "LAYOUT_ID"), layoutID, QueryConstants.EQUAL);
					criteria = criteria
							.and(new Criteria(new Column("LayoutSectionMapping", "SECTION_ID"), section.getId(), QueryConstants.EQUAL));
					DataObject layoutSectionobj = DataAccessUtil.getInstance().get("LayoutSectionMapping", criteria);
					if(!layoutSectionobj.isEmpty()){
						dob.merge(layoutSectionobj);
						row = layoutSectionobj.getFirstRow("LayoutSectionMapping");
						sectionId = layoutSectionobj.getFirstRow("LayoutSectionMapping").getLong("SECTION_ID");
					}
					else {
						row = new Row("LayoutSectionMapping");
						newRow = true;
					}
					// Without an existing mapping, the section is written only if SectionConfig
					// marks it as a subform, so sectionId works as the flag that a row may be
					// written. Any other unmapped section is skipped.
					if(sectionId == null )
					{
						criteria = new Criteria(new Column("SectionConfig", "IS_SUBFORM"), true, QueryConstants.EQUAL);
						criteria = criteria
								.and(new Criteria(new Column("SectionConfig", "SECTION_ID"), section.getId(), QueryConstants.EQUAL));
						DataObject sectionObj = DataAccessUtil.getInstance().get("SectionConfig", criteria);
						if(!sectionObj.isEmpty()){
							Row sectionRow = sectionObj.getFirstRow("SectionConfig");
							sectionId = sectionRow == null ? null : sectionRow.getLong("SECTION_ID");
						}
					}
					if (sectionId != null)
					{
						row.set("LAYOUT_ID", layoutID);
						row.set("SECTION_ID", section.getId());
						row.set("POSITION", section.getPosition().toString());
						row.set("COLLAPSED_STATE", section.getCollapsedState());
						row.set("REFERRER", section.getReferrer());
						row.set("FORM_TYPE", section.getFormType());
						// A merged row is already in the data object and needs updateRow; a fresh
						// one needs addRow.
						if (newRow) {
							dob.addRow(row);
						} else {
							dob.updateRow(row);
						}
					}
				}
				
			}
		}
	}
	
  	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		super.updateDOForEdit(apiRequest, dobj);
		Layout layout = Layout.parse(apiRequest.inputData.getCurrentBeanObject());
		setSectionPositions(dobj, layout, apiRequest);
	}
	
	/**
	 * Layout history is recorded by the handler of the grandparent navigation entry's parent
	 * entity, so layout changes land in that entity's history. A grandparent entry must exist, and
	 * its handler must be a DefaultEntityHandler.
	 */
	@Override
	protected void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj,
		DataObject childDO, Map<String, Long> entityIDMap) throws Exception
	{
		Entity entity = APIContext.getAPIRequest().navigationInfo.getGrandParentInfo().getParentEntity();
		((DefaultEntityHandler) entity.getHandlerInstance()).addHistoryForChildOperation(parentId, childEntity, operation, desc, childObj, childDO, entityIDMap);
	}
	
	/**
	 * The same delegation for child updates, passing the field differences and additional info
	 * through unchanged.
	 */
	@Override
	protected void addHistoryForChildUpdate(Long parentId, Entity childEntity, String operationName, String desc, List<FieldDiff> differingValues,
		DataObject newdo, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception
	{
		Entity entity = APIContext.getAPIRequest().navigationInfo.getGrandParentInfo().getParentEntity();
		((DefaultEntityHandler) entity.getHandlerInstance()).addHistoryForChildUpdate(parentId, childEntity, operationName, desc,  differingValues, newdo, entityIDMap, additionalInfo);
	}
}
