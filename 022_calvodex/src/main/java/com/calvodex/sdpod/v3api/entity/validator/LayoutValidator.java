/*
 * Checks and normalises a layout before it is saved under a custom module or a template.
 * preProcess runs three stages in order. For module parents, it matches layout fields against the
 * module's fields, drops unknown ones from every section and insists that non-removable fields
 * stay. On update, it confirms that the layout id is mapped to the parent. Finally,
 * checkSectionForLayout verifies that each section id sent may be reused under that parent.
 * validateLayouts also rejects bad subform referrers and narrow rich text fields, and can insert
 * field mappings into the database as a side effect.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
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
        // The request and its navigation info come from APIContext rather than from parameters, so
        // this needs an active API request whose parent entity and parent id are set.
        APIRequest apiRequest = APIContext.getAPIRequest();
        NavigationInfo navigationInfo = apiRequest.navigationInfo;

        if(navigationInfo.getParentEntity().isDescendantOf(Entity.getByName("module")) ) {
            Long entityId = navigationInfo.getParentId();
            Layout layout = Layout.parse(currentBean);
            // Invalid fields are those whose names have no field id for the module. They are
            // removed from every section of the parsed layout rather than rejected.
            List<LayoutField> invalidFields = validateLayouts(layout, entityId);
            if (!invalidFields.isEmpty()) {
                List<LayoutSection> sections = layout.getSections();
                for (LayoutSection section : sections) {
                    section.removeFields(invalidFields);
                }
            }
            // This is checked after the removal above, so a required field that was dropped as
            // invalid also fails here with custom.subform.delete.
            List<String> nonRemovableFieldNames = CustomModuleUtil.getNonRemovableFieldNames(navigationInfo.getParentId());
            if (!nonRemovableFieldNames.isEmpty()) {
                List<String> layoutFieldNames = layout.getFieldNames();
                for (String nonRemovableFieldName : nonRemovableFieldNames) {
                    if(!layoutFieldNames.contains(nonRemovableFieldName)) {
                        throw new SDPAPIException("custom.subform.delete", nonRemovableFieldName, 4001, "sections");
                    }
                }
            }
        }
        // Only updates carrying an id are checked. The layout must already be mapped to the
        // parent, matched by ENTITY_ID for modules and TEMPLATE_ID otherwise, or 4001
        // custom.layout.invalid is thrown.
        if(apiRequest.operation == EntityOperation.UPDATE && !currentBean.isNull("id")) {
            Long parentID = navigationInfo.getParentId();
            Long id = currentBean.getId();
            String parentColumn = "TEMPLATE_ID";
            if (navigationInfo.getParentEntity().isDescendantOf(Entity.getByName("module"))) {
                parentColumn = "ENTITY_ID";

            }
            Criteria crit = new Criteria(Column.getColumn("EntityLayoutMapping", parentColumn), parentID, 0);
            crit = crit.and(new Criteria(Column.getColumn("EntityLayoutMapping", "LAYOUT_ID"), id, 0));
            DataObject dobj = DataAccessUtil.getInstance().get("EntityLayoutMapping", crit);
            if (dobj.isEmpty()) {
                throw new SDPAPIException("custom.layout.invalid", 4001);
            }
        }
        // Runs for both module and template parents, after the checks above have passed.
        checkSectionForLayout(currentBean,navigationInfo,apiRequest);
    }
    /**
     * Collects the ids of sections that carry one, then removes every id the parent is allowed to
     * reuse; any id left over throws custom.section.invalid listing those ids. Sections without an
     * id are new and are not looked up.
     */
    private void checkSectionForLayout(EntityBeanObject currentBean , NavigationInfo navigationInfo , APIRequest apiRequest) throws Exception{
        Entity parentEntity = navigationInfo.getParentEntity();
        Layout layout = Layout.parse(currentBean);
        List<Long> sectionIds = new ArrayList<>();
        for(LayoutSection section : layout.getSections()){
            if(section.getId() != null) {
                sectionIds.add(section.getId());
            }
            // A section with a referrer may not be common and must already have an id. is_common
            // is tested first, so a common referrer section with no id reports is_common.
            if((section.getReferrer() != null && section.isCommon()) ||(section.getReferrer() != null && section.getId() == null)){
                if(section.isCommon()){
                    throw new SDPAPIException(4001, "is_common");
                } else if (section.getId() == null) {
                    throw new SDPAPIException(4012, "id");
                }
            }
        }
        // Built once from the collected ids and reused by both the template and module branches
        // below.
        Criteria sectionIdCrit = new Criteria(Column.getColumn("SectionConfig", "SECTION_ID"), sectionIds.toArray(), 8);
        // For template parents, ids are accepted first if they are common sections of the
        // templating entity, and on update also if they are already mapped to this layout. For
        // example, with sections 5 and 9, where 5 is common and 9 is mapped to the layout being
        // updated, nothing is left and the check passes; on add, 9 would remain and fail.
        if(!sectionIds.isEmpty() && parentEntity.isDescendantOf(Entity.getByName("template"))) {
            Long templatingEntityId = TemplateUtil.getTemplatingEntityId(parentEntity.getName());
            Criteria isCommon = new Criteria(Column.getColumn("SectionConfig", "IS_COMMON"), true, 0);
            isCommon = isCommon.and(new Criteria(Column.getColumn("SectionConfig", "ENTITY_ID"), templatingEntityId, 0));
            Criteria crit = isCommon.and(sectionIdCrit);
            List<Long> existingSections = new ArrayList<>();
            Iterator<Row> rows = DataAccessUtil.getInstance().get("SectionConfig", crit).getRows("SectionConfig");
            rows.forEachRemaining(row -> existingSections.add(row.getLong("SECTION_ID")));
            sectionIds.removeAll(existingSections);
            if(!sectionIds.isEmpty() && apiRequest.operation.equals(EntityOperation.UPDATE)) {
                Long layoutId = currentBean.getId();
                crit = new Criteria(Column.getColumn("LayoutSectionMapping", "LAYOUT_ID"), layoutId, 0);
                crit = crit.and(new Criteria(Column.getColumn("LayoutSectionMapping", "SECTION_ID"), sectionIds.toArray(), 8));
                rows = DataAccessUtil.getInstance().get("LayoutSectionMapping", crit).getRows("LayoutSectionMapping");
                rows.forEachRemaining(row -> existingSections.add(row.getLong("SECTION_ID")));
                sectionIds.removeAll(existingSections);
            }
            if (!sectionIds.isEmpty()) {
                throw new SDPAPIException("custom.section.invalid", new String[]{sectionIds.toString()} ,4001, "sections");
            }

        }
        // For module parents, sections reached through the layouts of parent modules are accepted.
        // On update the module itself joins that list, so its own sections count too; on add, only
        // sections of its ancestors can be reused.
        if(!sectionIds.isEmpty() && parentEntity.isDescendantOf(Entity.getByName("module"))){
            Long moduleId = navigationInfo.getParentId();
            List<Long> hierarchicalParents = CustomModuleUtil.getParentModules(moduleId);
            if(apiRequest.operation == EntityOperation.UPDATE) {
                hierarchicalParents.add(moduleId);
            }
            Criteria crit =  new Criteria(Column.getColumn("EntityLayoutMapping", "ENTITY_ID"), hierarchicalParents.toArray(), 8);
            crit = crit.and(sectionIdCrit);
            SelectQuery query = new SelectQueryImpl(Table.getTable("EntityLayoutMapping"));
            query.addSelectColumn(Column.getColumn("EntityLayoutMapping", "LAYOUT_MAPPING_ID"));
            query.addSelectColumn(Column.getColumn("LayoutSectionMapping", "SECTION_MAPPING_ID"));
            query.addSelectColumn(Column.getColumn("SectionConfig", "SECTION_ID"));
            // The joins link each layout of the allowed modules to its sections, and the
            // SectionConfig rows give the reachable section ids.
            query.addJoin(new Join("EntityLayoutMapping", "LayoutSectionMapping", new String[]{"LAYOUT_ID"}, new String[]{"LAYOUT_ID"}, 1));
            query.addJoin(new Join("LayoutSectionMapping", "SectionConfig", new String[]{"SECTION_ID"}, new String[]{"SECTION_ID"}, 1));
            query.setCriteria(crit);
            Iterator<Row> rows = DataAccessUtil.getInstance().get(query).getRows("SectionConfig");
            List<Long> existingSections = new ArrayList<>();
            rows.forEachRemaining(row -> existingSections.add(row.getLong("SECTION_ID")));
            sectionIds.removeAll(existingSections);
            // Any id still left is accepted if its section is flagged as a subform.
            if(!sectionIds.isEmpty()){
                crit = new Criteria(new Column("SectionConfig", "IS_SUBFORM"),true,0);
                crit=crit.and(new  Criteria(new Column("SectionConfig", "SECTION_ID"),sectionIds.toArray(), 8));
                rows=DataAccessUtil.getInstance().get("SectionConfig" ,crit).getRows("SectionConfig");
                rows.forEachRemaining(row->existingSections.add(row.getLong("SECTION_ID")));
                sectionIds.removeAll(existingSections);
            }
            if(!sectionIds.isEmpty()){
                throw new SDPAPIException("custom.section.invalid", new String[]{sectionIds.toString()} ,4001, "sections");
            }
        }
    }

    /**
     * Resolves each layout field name against the module's field id map and returns the fields
     * whose names are unknown. Along the way it validates section referrers and writes known ids
     * into the layout fields. For shareable categories, it also links shared fields to the module
     * in the database.
     */
    public List<LayoutField> validateLayouts(Layout layout, Long entityId) throws SDPAPIException {
        BidiMap<Long, String> fieldMap = CustomModuleUtil.getFieldIdNameMap(entityId);
        SDModuleDetail moduleDetail= CustomModuleUtil.getModuleDetails(entityId);
        if(moduleDetail != null && moduleDetail.getEntityType() != null) {
            // For subform modules, title and description are removed from the map, so layout
            // fields with those names come back as invalid.
            if (moduleDetail.getEntityType().equals("sub_form")) {
                fieldMap.removeValue("title");
                fieldMap.removeValue("description");
            }
        }
        List<String> referEntityNames = new ArrayList<>();
        List<LayoutSection>sections = layout.getSections();
        for(LayoutSection layoutSection : sections) {

            // A referrer must name a field of this module whose referenced entity is a subform
            // module. Each referrer may appear in only one section. Either failure throws 4001 on
            // "sections".
            if(layoutSection.getReferrer() != null){
                Field referrerField = EntityFields.getFieldByName(Entity.getByName(CustomModuleUtil.getEntityName(entityId)), layoutSection.getReferrer());
                SDModuleDetail referrerModuleDetails = (referrerField == null || referrerField.getRefEntityName() == null) ? null : CustomModuleUtil.getModuleDetails(referrerField.getRefEntityName());
                if(referrerModuleDetails == null || !"sub_form".equals(referrerModuleDetails.getEntityType())){
                    throw new SDPAPIException( 4001,"sections");
                }
                if(referEntityNames.contains(layoutSection.getReferrer())){
                    throw new SDPAPIException( 4001,"sections");
                }
                referEntityNames.add(layoutSection.getReferrer());
            }
        }
        List<LayoutField> invalidFields = new ArrayList<>();
        List<String> invalidColSizeFields = new ArrayList<>();
        // Unknown names are collected rather than thrown. Column-size failures are gathered and
        // thrown together after the loop, listing every offending field.
        layout.getFields().forEach(field -> {
            Field entityField = EntityFields.getFieldByName(Entity.getByName(CustomModuleUtil.getEntityName(entityId)), field.getName());
            String categoryName=CustomModuleUtil.getCategoryName(moduleDetail.getCategoryId());
            Boolean isFieldShareable =(Boolean) AdditionalFieldUtil.getConfig(categoryName,"field_shareable");
                // Rich text and Html fields must span the whole row: a position col_size other
                // than 12, such as 6, puts the field on the column-size error list.
                if(entityField != null && entityField.getDisplayType()!=null && (entityField.getDisplayType().equalsIgnoreCase("rich_text_area") || entityField.getDisplayType().equalsIgnoreCase("Html"))){
                if(field.getAttributes().getJSONObject("position").optInt("col_size")!=12){
                invalidColSizeFields.add(field.getName());
            }
        }
            // When the category allows shared fields, a name unknown to the module is looked up
            // among the category's column aliases. A match is inserted into EntityFieldMapping for
            // this module and its id is set on the layout field. With or without a match, such a
            // field is not returned as invalid.
            if(Boolean.TRUE.equals(isFieldShareable) && !fieldMap.containsValue(field.getName())) {
                Criteria criteria = new Criteria(new Column("ColumnAliases", "API_NAME"), field.getName(), 0);
                criteria = criteria.and(new Criteria(new Column("ColumnAliases", "CATEGORY_ID"), moduleDetail.getCategoryId(), 0));
                try {
                    DataObject dobj = DataAccessUtil.getInstance().get("ColumnAliases", criteria);
                    if (!dobj.isEmpty()) {
                        Long fieldId = dobj.getFirstRow("ColumnAliases").getLong("COLUMNALIASESID");
                        Row row = new Row("EntityFieldMapping");
                        row.set("ENTITY_ID", entityId);
                        row.set("FIELD_ID", fieldId);
                        dobj = DataAccessUtil.getInstance().constructDataObject();
                        dobj.addRow(row);
                        DataAccessUtil.getInstance().update(dobj);
                        field.getAttributes().put("id", fieldId);
                        field.setId(fieldId);
                    }
                } catch (DataAccessException e) {
                    // The checked DataAccessException is wrapped unchecked because the forEach
                    // lambda cannot throw it.
                    throw new RuntimeException(e);
                }
            }
                else if(!fieldMap.containsValue(field.getName())) {
                    invalidFields.add(field);
                }
                else{
                    // The map key is stored as a long in the attributes and then read back as a
                    // long for the field id.
                    field.getAttributes().put("id", fieldMap.getKey(field.getName()).longValue());
                    field.setId(field.getAttributes().getLong("id"));
                }
            });
            // Raised before returning, so invalid fields are only returned when every rich text or
            // Html field is full width.
            if(!invalidColSizeFields.isEmpty()){
                throw new SDPAPIException("api.common.template.colsize.fullrow.invalid",4001,invalidColSizeFields);
            }
        return invalidFields;
    }
}
