/*
 * Checks a layout sent to the v3 API before it is saved, when the layout sits under a module or a
 * template. For a module parent, fields the module does not define are dropped from every section,
 * and the kept fields get their ids. On update, the layout id must already be mapped to the
 * parent. Every section id the layout carries must be one the parent may use, or SDPAPIException
 * is thrown. preProcess runs these steps in that order, and checkSectionForLayout parses the bean
 * again for its own use.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.Layout;
import com.calvodex.servicedesk.utils.LayoutField;
import com.calvodex.servicedesk.utils.LayoutSection;
import com.calvodex.servicedesk.v3api.utils.TemplateUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.BidiMap;

public class LayoutValidator extends DefaultEntityValidator {

    public LayoutValidator(Entity entity) {
        super(entity);
    }

    @Override
    public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        NavigationInfo navigationInfo = apiRequest.navigationInfo;
        // Field checks run only under a module, because validateLayouts builds its field id map
        // from the module's entity id.
        if (navigationInfo.getParentEntity().isDescendantOf(Entity.getByName("module"))) {
            Long entityId = navigationInfo.getParentId();
            Layout layout = Layout.parse(currentBean);
            List<LayoutField> invalidFields = validateLayouts(layout, entityId);
            if (!invalidFields.isEmpty()) {
                List<LayoutSection> sections = layout.getSections();
                // The invalid list does not record which section held each field, so every section
                // is asked to remove all of them.
                for (LayoutSection section : sections) {
                    section.removeFields(invalidFields);
                }
            }
        }
        // Only an update whose bean names a layout id is checked here; an add, or a body without
        // id, skips the mapping lookup.
        if (apiRequest.operation == EntityOperation.UPDATE && !currentBean.isNull("id")) {
            Long parentID = navigationInfo.getParentId();
            Long id = currentBean.getId();
            // The mapping table ties layouts to templates by TEMPLATE_ID and to modules by
            // ENTITY_ID, so the column follows the kind of parent.
            String parentColumn = "TEMPLATE_ID";
            if (navigationInfo.getParentEntity().isDescendantOf(Entity.getByName("module"))) {
                parentColumn = "ENTITY_ID";
            }
            Criteria crit = new Criteria(Column.getColumn("EntityLayoutMapping", parentColumn), parentID, 0);
            crit = crit.and(new Criteria(Column.getColumn("EntityLayoutMapping", "LAYOUT_ID"), id, 0));
            DataObject dobj = DataAccessUtil.getInstance().get("EntityLayoutMapping", crit);
            // No mapping row means the id is not a layout of this parent, and the request is
            // rejected.
            if (dobj.isEmpty()) {
                throw new SDPAPIException("custom.layout.invalid", 4001);
            }
        }
        // Section checks run for adds and updates alike, after the field cleanup above.
        checkSectionForLayout(currentBean, navigationInfo, apiRequest);

    }
    
    private void checkSectionForLayout(EntityBeanObject currentBean, NavigationInfo navigationInfo,
			APIRequest apiRequest) throws Exception {
    	Entity parentEntity = navigationInfo.getParentEntity();
    	Layout layout = Layout.parse(currentBean);
        // Sections without an id are skipped, so only ids the request carries are checked;
        // sections with ids 11 and 12 plus one without an id give [11, 12].
        List<Long> sectionIds = new ArrayList<>();
        layout.getSections().forEach((section) -> {
        	if(section.getId() != null) {
        		sectionIds.add(section.getId());
        	}
        });
        // This is built even when the list is empty and is reused by both branches below, each of
        // which runs only with at least one id.
        Criteria sectionIdCrit = new Criteria(Column.getColumn("SectionConfig", "SECTION_ID"), sectionIds.toArray(), 8);
        if(!sectionIds.isEmpty() && parentEntity.isDescendantOf(Entity.getByName("template"))) {
        	// Under a template, an id is accepted if it is a common section of the entity that
        	// TemplateUtil returns for the parent's name.
        	Long templatingEntityId = TemplateUtil.getTemplatingEntityId(parentEntity.getName());
        	Criteria isCommon = new Criteria(Column.getColumn("SectionConfig", "IS_COMMON"), true, 0);
			isCommon = isCommon.and(new Criteria(Column.getColumn("SectionConfig", "ENTITY_ID"), templatingEntityId, 0));
			Criteria crit = isCommon.and(sectionIdCrit);
			List<Long> existingSections = new ArrayList<>();
			Iterator<Row> rows = DataAccessUtil.getInstance().get("SectionConfig", crit).getRows("SectionConfig");
			rows.forEachRemaining(row -> existingSections.add(row.getLong("SECTION_ID")));
			// What remains are ids that are not common sections; with [11, 12] where 11 is common,
			// [12] is left.
			sectionIds.removeAll(existingSections);
			// On update, ids already mapped to this same layout are accepted too, so a layout can
			// keep its own sections; an add gets no such allowance.
			if(!sectionIds.isEmpty() && apiRequest.operation.equals(EntityOperation.UPDATE)) {
				//checks for templates
				Long layoutId = currentBean.getId();
				crit = new Criteria(Column.getColumn("LayoutSectionMapping", "LAYOUT_ID"), layoutId, 0);
				crit = crit.and(new Criteria(Column.getColumn("LayoutSectionMapping", "SECTION_ID"), sectionIds.toArray(), 8));
				rows = DataAccessUtil.getInstance().get("LayoutSectionMapping", crit)
						.getRows("LayoutSectionMapping");
				rows.forEachRemaining(row -> existingSections.add(row.getLong("SECTION_ID")));
				sectionIds.removeAll(existingSections);
			}
			// Any id still left is reported by value, for example "[12]" on an add.
			if (!sectionIds.isEmpty()) {
				throw new SDPAPIException("custom.section.invalid",new String[] {sectionIds.toString()}, 4001, "sections");
			}
        }
        if(!sectionIds.isEmpty() && parentEntity.isDescendantOf(Entity.getByName("module"))) {
        	Long moduleId = navigationInfo.getParentId();
        	// Under a module, a section is accepted if a layout of a parent module uses it; on
        	// update, the module's own layouts count as well.
        	List<Long> hierarchicalParents = CustomModuleUtil.getParentModules(moduleId);
        	if(apiRequest.operation == EntityOperation.UPDATE) {
        		hierarchicalParents.add(moduleId);
        	}
        	Criteria crit = new Criteria(Column.getColumn("EntityLayoutMapping", "ENTITY_ID"), hierarchicalParents.toArray(), 8);
        	crit = crit.and(sectionIdCrit);
    		SelectQuery query = new SelectQueryImpl(Table.getTable("EntityLayoutMapping"));
			query.addSelectColumn(Column.getColumn("EntityLayoutMapping", "LAYOUT_MAPPING_ID"));
			query.addSelectColumn(Column.getColumn("LayoutSectionMapping", "SECTION_MAPPING_ID"));
			query.addSelectColumn(Column.getColumn("SectionConfig", "SECTION_ID"));
			// The joins walk from layout mappings to their section mappings by LAYOUT_ID and then
			// to SectionConfig by SECTION_ID, so only sections reachable from those modules'
			// layouts come back.
			query.addJoin(new Join("EntityLayoutMapping", "LayoutSectionMapping", new String[] { "LAYOUT_ID" }, new String[] { "LAYOUT_ID" }, 1));
			query.addJoin(new Join("LayoutSectionMapping", "SectionConfig", new String[] { "SECTION_ID" }, new String[] { "SECTION_ID" }, 1));
			query.setCriteria(crit);
			Iterator<Row> rows = DataAccessUtil.getInstance().get(query).getRows("SectionConfig");
			List<Long> existingSections = new ArrayList<>();
			rows.forEachRemaining(row -> existingSections.add(row.getLong("SECTION_ID")));
			sectionIds.removeAll(existingSections);
			if (!sectionIds.isEmpty()) {
				throw new SDPAPIException("custom.section.invalid", new String[] {sectionIds.toString()}, 4001, "sections");
			}
        }
	}

	/**
	 * Returns fields whose names the module does not define. Each matched field gets its id from
	 * the map, stored in its attributes and on the field as a long.
	 */
	public List<LayoutField> validateLayouts(Layout layout, Long entityId) throws SDPAPIException {
        BidiMap<Long, String> fieldMap = CustomModuleUtil.getFieldIdNameMap(entityId);
        List<LayoutField> invalidFields = new ArrayList<LayoutField>();
        // Fields are matched by name against the map's values; a BidiMap keeps values unique, so
        // getKey yields a single id.
        layout.getFields().forEach((field) -> {
            if (!fieldMap.containsValue(field.getName())) {
                invalidFields.add(field);
            } else {
                field.getAttributes().put("id", (Long) fieldMap.getKey(field.getName()));
                // The id is read back from the attributes so that the field's own id matches what
                // was stored there.
                field.setId(field.getAttributes().getLong("id"));
            }
        });
        return invalidFields;
    }
}
