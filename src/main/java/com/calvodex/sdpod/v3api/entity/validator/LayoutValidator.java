/*
 * Checks layout payloads for layouts nested under a module or a template before they are stored,
 * and along the way writes field mappings for the parent module. For a module parent it parses the
 * layout, resolves each field name to a field id, drops fields that cannot be resolved, marks
 * sections as subforms when the module is of subform type, and requires the module's non-removable
 * fields to stay. Field resolution goes through verifyAndAssociateFields when the same request is
 * adding the module, and through validateLayouts otherwise; both may insert EntityFieldMapping
 * rows. Updates must name a layout already mapped to the parent, and checkSectionForLayout finally
 * checks that each section id sent may be used under this parent.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.common.util.CustomModuleConstants;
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
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.TemplateUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections4.BidiMap;

public class LayoutValidator extends DefaultEntityValidator {

    public LayoutValidator(Entity entity) {
        super(entity);
    }

    @Override
    public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {

        APIRequest apiRequest = APIContext.getAPIRequest();
        NavigationInfo navigationInfo = apiRequest.navigationInfo;
        // Only module parents, or entities descending from module, get field resolution; template
        // parents go straight to the mapping and section checks.
        if (navigationInfo.getParentEntity() ==  Entity.getByName("module") || navigationInfo.getParentEntity().isDescendantOf(Entity.getByName("module"))) {
            Long entityId = navigationInfo.getParentId();
            Layout layout = Layout.parse(currentBean);
            // When the parent request adds the module, category and entity type come from that
            // request's module bean. Otherwise they come from the stored module.
            if (apiRequest instanceof APIRequest.SubApiRequest && EntityOperation.ADD.equals(((APIRequest.SubApiRequest) apiRequest).getParentRequest().operation)) {
                EntityBeanObject moduleBean = ((APIRequest.SubApiRequest) apiRequest).getParentRequest().inputData.getCurrentBeanObject();
                // Because the parent request is adding the module, fields are resolved against the
                // category named in the module bean rather than against a stored field map.
                List<LayoutField> invalidFields = verifyAndAssociateFields(layout, moduleBean, entityId);
                List<LayoutSection> sections = layout.getSections();
                // Enum.valueOf throws IllegalArgumentException when the upper-cased entity_type
                // matches no CustomEntityType constant.
                CustomModuleConstants.CustomEntityType customEntityType = CustomModuleConstants.CustomEntityType.valueOf(moduleBean.getString("entity_type").toUpperCase());
                for (LayoutSection section : sections) {
                    // Unresolved fields are removed from every section, so only fields that got an
                    // id stay in the layout.
                    section.removeFields(invalidFields);
                    if(CustomModuleConstants.CustomEntityType.SUB_FORM.equals(customEntityType)) {
                        section.setSubForm(true);
                    }
                }
            } else {
                List<LayoutField> invalidFields = validateLayouts(layout, entityId);
                CustomModuleConstants.CustomEntityType customEntityType = SDModuleUtil.getModuleDetails(entityId).getCustomEntityType();
                for (LayoutSection section : layout.getSections()) {
                    section.removeFields(invalidFields);
                    if (CustomModuleConstants.CustomEntityType.SUB_FORM.equals(customEntityType)) {
                        section.setSubForm(true);
                    }
                }
                // Each non-removable field of the module must still appear somewhere in the
                // layout; the first missing one raises custom.subform.delete naming it. With none
                // configured, the check is skipped.
                List<String> nonRemovableFieldNames = SDModuleUtil.getNonRemovableFieldNames(navigationInfo.getParentId());
                if (!nonRemovableFieldNames.isEmpty()) {
                    List<String> layoutFieldNames = layout.getFieldNames();
                    for (String nonRemovableFieldName : nonRemovableFieldNames) {
                        if (!layoutFieldNames.contains(nonRemovableFieldName)) {
                            throw new SDPAPIException("custom.subform.delete", nonRemovableFieldName, 4001, "sections");
                        }
                    }
                }
            }
        }

        // On update with an id, the layout must already be mapped to the parent. Template parents
        // match on TEMPLATE_ID, a module or parents descending from it on ENTITY_ID.
        if(apiRequest.operation == EntityOperation.UPDATE && !currentBean.isNull("id")){
            Long parentID = navigationInfo.getParentId();
            Long id = currentBean.getId();
            String parentColumn = "TEMPLATE_ID";
            if (navigationInfo.getParentEntity() ==  Entity.getByName("module") || navigationInfo.getParentEntity().isDescendantOf(Entity.getByName("module"))) {
                parentColumn = "ENTITY_ID";
            }
            Criteria crit = new Criteria(Column.getColumn("EntityLayoutMapping", parentColumn), parentID, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("EntityLayoutMapping", "LAYOUT_ID"), id, QueryConstants.EQUAL));
            DataObject dobj = DataAccessUtil.getInstance().get("EntityLayoutMapping", crit);
            if(dobj.isEmpty()){
                throw new SDPAPIException("custom.layout.invalid",4001);
            }
        }

        // Runs for every parent type, after the module and update checks above.
        checkSectionForLayout(currentBean, navigationInfo, apiRequest);
    }

    /**
     * Validates the section ids sent with a layout. Sections with a referrer may not be common and
     * must carry an id. Under a template, an id passes if it is a common section of the templating
     * entity or, on update, is already mapped to this layout. Under a module, an id passes if it
     * belongs to a layout of a parent module (or of the module itself on update) or is a subform
     * section. Any ids left over raise custom.section.invalid listing them.
     */
    private void checkSectionForLayout(EntityBeanObject currentBean, NavigationInfo navigationInfo, APIRequest apiRequest) throws Exception {
        Entity parentEntity = navigationInfo.getParentEntity();
        Layout layout = Layout.parse(currentBean);
        List<Long> sectionIds = new ArrayList<Long>();
        for (LayoutSection section : layout.getSections()) {
            if (section.getId() != null) {
                sectionIds.add(section.getId());
            }
            // A common referrer section fails with 4001 on is_common even if it also lacks an id;
            // only a non-common one without an id fails with 4012 on id.
            if ((section.getReferrer() != null && section.isCommon()) || (section.getReferrer() != null && section.getId() == null)) {
                if (section.isCommon()) {
                    throw new SDPAPIException(4001, "is_common");
                } else if (section.getId() == null) {
                    throw new SDPAPIException(4012, "id");
                }
            }
        }
        // Built once for both branches; each branch queries only when the id list is non-empty, so
        // an empty IN list is never sent.
        Criteria sectionIdCrit = new Criteria(Column.getColumn("SectionConfig", "SECTION_ID"), sectionIds.toArray(), QueryConstants.IN);
        if (!sectionIds.isEmpty() && parentEntity.isDescendantOf(Entity.getByName("template"))) {
            Long templatingEntityId = TemplateUtil.getTemplatingEntityId(parentEntity.getName());
            Criteria isCommon = new Criteria(Column.getColumn("SectionConfig", "IS_COMMON"), Boolean.TRUE, QueryConstants.EQUAL);
            isCommon = isCommon.and(new Criteria(Column.getColumn("SectionConfig", "ENTITY_ID"), templatingEntityId, QueryConstants.EQUAL));
            Criteria crit = isCommon.and(sectionIdCrit);
            List<Long> existingSections = new ArrayList<Long>();
            Iterator<Row> rows = DataAccessUtil.getInstance().get("SectionConfig", crit).getRows("SectionConfig");
            rows.forEachRemaining(row -> existingSections.add(row.getLong("SECTION_ID")));
            // Example: ids [5, 7, 9] with 5 common to the templating entity leave [7, 9]; on
            // update, if 7 is mapped to this layout, only [9] remains and the error lists [9].
            sectionIds.removeAll(existingSections);
            // On add this lookup is skipped, so only common sections of the templating entity
            // pass.
            if(!sectionIds.isEmpty() && apiRequest.operation.equals(EntityOperation.UPDATE)){
                Long layoutId = currentBean.getId();
                crit = new Criteria(Column.getColumn("LayoutSectionMapping", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL);
                crit = crit.and(new Criteria(Column.getColumn("LayoutSectionMapping", "SECTION_ID"), sectionIds.toArray(), QueryConstants.IN));
                rows = DataAccessUtil.getInstance().get("LayoutSectionMapping", crit).getRows("LayoutSectionMapping");
                rows.forEachRemaining(row -> existingSections.add(row.getLong("SECTION_ID")));
                sectionIds.removeAll(existingSections);
            }
            if (!sectionIds.isEmpty()) {
                throw new SDPAPIException("custom.section.invalid", new String[]{sectionIds.toString()}, 4001, "sections");
            }
        }
        // If the template branch ran without throwing, it left the list empty, so this branch does
        // work only when the template branch was not taken.
        if (!sectionIds.isEmpty() && parentEntity.isDescendantOf(Entity.getByName("module"))) {
            Long moduleId = navigationInfo.getParentId();
            List<Long> hierarchicalParents = SDModuleUtil.getParentModules(moduleId);
            // Adding the module itself on update lets sections from its own layouts pass; on add
            // only sections from parent modules' layouts do.
            if(apiRequest.operation == EntityOperation.UPDATE) {
                hierarchicalParents.add(moduleId);
            }
            Criteria crit = new Criteria(Column.getColumn("EntityLayoutMapping", "ENTITY_ID"), hierarchicalParents.toArray(), QueryConstants.IN);
            crit = crit.and(sectionIdCrit);
            SelectQuery query = new SelectQueryImpl(Table.getTable("EntityLayoutMapping"));
            query.addSelectColumn(Column.getColumn("EntityLayoutMapping", "LAYOUT_MAPPING_ID"));
            query.addSelectColumn(Column.getColumn("LayoutSectionMapping", "SECTION_MAPPING_ID"));
            query.addSelectColumn(Column.getColumn("SectionConfig", "SECTION_ID"));
            // Left joins walk from each module's layout mappings to their sections, and the
            // SECTION_ID filter keeps only rows for the sent ids; matched ids are read from the
            // SectionConfig rows.
            query.addJoin(new Join("EntityLayoutMapping", "LayoutSectionMapping", new String[]{"LAYOUT_ID"}, new String[]{"LAYOUT_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("LayoutSectionMapping", "SectionConfig", new String[]{"SECTION_ID"}, new String[]{"SECTION_ID"}, Join.LEFT_JOIN));
            query.setCriteria(crit);
            Iterator<Row> rows = DataAccessUtil.getInstance().get(query).getRows("SectionConfig");
            List<Long> existingSections = new ArrayList<Long>();
            rows.forEachRemaining(row -> existingSections.add(row.getLong("SECTION_ID")));
            sectionIds.removeAll(existingSections);
            // Ids still unmatched pass if they name subform sections, whichever layout they belong
            // to.
            if (!sectionIds.isEmpty()) {
                crit = new Criteria(new Column("SectionConfig", "IS_SUBFORM"), Boolean.TRUE, QueryConstants.EQUAL);
                crit = crit.and(new Criteria(new Column("SectionConfig", "SECTION_ID"), sectionIds.toArray(), QueryConstants.IN));
                rows = DataAccessUtil.getInstance().get("SectionConfig", crit).getRows("SectionConfig");
                rows.forEachRemaining(row -> existingSections.add(row.getLong("SECTION_ID")));
                sectionIds.removeAll(existingSections);
            }
            if (!sectionIds.isEmpty()) {
                throw new SDPAPIException("custom.section.invalid", new String[]{sectionIds.toString()}, 4001, "sections");
            }
        }
    }

    /**
     * Resolves the layout's fields against the module's field id-to-name map and returns the
     * fields to drop. Referrer sections are checked first: each referrer must point to a module of
     * subform type and may appear only once, else 4001 on sections. When the category's
     * field_shareable config is true, unmapped fields are looked up by API name in the category's
     * ColumnAliases and mapped to the module, and mapped fields have their nullable and unique
     * flags rewritten, so none are returned; otherwise unmapped fields are returned. Rich text and
     * Html fields must have col_size 12.
     */
    public List<LayoutField> validateLayouts(Layout layout, Long entityId) throws SDPAPIException {

        BidiMap<Long, String> fieldMap = CustomModuleUtil.getFieldIdNameMap(entityId);
        SDModule module = SDModuleUtil.getModuleDetails(entityId);
        List<String> referEntityNames = new ArrayList<>();
        List<LayoutSection> sections = layout.getSections();
        for(LayoutSection layoutSection : sections){
            if (layoutSection.getReferrer() != null) {
                Field field = EntityFields.getFieldByName(Entity.getByName(SDModuleUtil.getEntityName(entityId)), layoutSection.getReferrer());
                // A referrer that names no field of the module's entity is looked up as the module
                // named attachment.
                String fieldName = (field != null) ? field.getRefEntityName() : "attachment";
                SDModule referrerModuleDetails = SDModuleUtil.getModuleDetails(fieldName);
                if(referrerModuleDetails == null || !referrerModuleDetails.getCustomEntityType().equals(CustomModuleConstants.CustomEntityType.SUB_FORM)){
                    throw new SDPAPIException(4001, "sections");
                }
                else if (referEntityNames.contains(layoutSection.getReferrer())) {
                    throw new SDPAPIException(4001, "sections");
                } else {
                    referEntityNames.add(layoutSection.getReferrer());
                }
            }
        }
        try {
            List<LayoutField> invalidFields = new ArrayList<>();
            List<String> invalidColSizeFields = new ArrayList<>();
            String categoryName = CustomModuleUtil.getCategoryName(module.getCategoryId());
            Boolean isFieldShareable = (Boolean) AdditionalFieldUtil.getConfig(categoryName, "field_shareable");
            DataObject dataObject = DataAccessUtil.getInstance().get("EntityFieldMapping", new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), entityId, QueryConstants.EQUAL));
            for (LayoutField field : layout.getFields()) {
                Field entityField = EntityFields.getFieldByName(Entity.getByName(SDModuleUtil.getEntityName(entityId)), field.getName());
                if(entityField != null && entityField.getDisplayType() != null) {
                    // A missing col_size reads as 0 through optInt, so it also counts as not full
                    // width.
                    if ((entityField.getDisplayType().equalsIgnoreCase("rich_text_area") || entityField.getDisplayType().equalsIgnoreCase("Html"))
                            && field.getAttributes().getJSONObject("position").optInt("col_size") != 12) {
                        invalidColSizeFields.add(field.getName());
                    }
                }

                // Boolean.TRUE.equals treats a missing (null) config as not shareable.
                if (Boolean.TRUE.equals(isFieldShareable)) {
                    Long fieldId = null;
                    if (!fieldMap.containsValue(field.getName())) {
                        Criteria criteria = new Criteria(new Column("ColumnAliases", "API_NAME"), field.getName(), QueryConstants.EQUAL);
                        criteria = criteria.and(new Criteria(new Column("ColumnAliases", "CATEGORY_ID"), module.getCategoryId(), QueryConstants.EQUAL));
                        DataObject dobj = DataAccessUtil.getInstance().get("ColumnAliases", criteria);
                        if (!dobj.isEmpty()) {
                            fieldId = (Long) dobj.getFirstRow("ColumnAliases").getLong("COLUMNALIASESID");
                            Row row = new Row("EntityFieldMapping");
                            row.set("ENTITY_ID", entityId);
                            row.set("FIELD_ID", fieldId);
                            // NULLABLE is the inverse of the layout's mandatory flag, so a
                            // mandatory field gets NULLABLE false.
                            row.set("NULLABLE", !field.isMandatory());
                            row.set("UNIQUE", field.isUnique());
                            dobj = DataAccessUtil.getInstance().constructDataObject();
                            dobj.addRow(row);
                            DataAccessUtil.getInstance().update(dobj);
                        }
                    } else {
                        Row row = dataObject.getRow("EntityFieldMapping", new Criteria(Column.getColumn("EntityFieldMapping", "FIELD_ID"), fieldMap.getKey(field.getName()), QueryConstants.EQUAL));
                        fieldId = fieldMap.getKey(field.getName());
                        row.set("NULLABLE", !field.isMandatory());
                        row.set("UNIQUE", field.isUnique());
                        dataObject.updateRow(row);
                        // The whole prefetched EntityFieldMapping set is written after each
                        // field's row change.
                        DataAccessUtil.getInstance().update(dataObject);
                    }
                    field.getAttributes().put("id", fieldId);
                    field.setId(fieldId);
                } else {
                    // In the non-shareable path nothing is written; fields missing from the map
                    // are only returned for removal.
                    if (!fieldMap.containsValue(field.getName())) {
                        invalidFields.add(field);
                    } else {
                        field.getAttributes().put("id", fieldMap.getKey(field.getName()));
                        field.setId(field.getAttributes().getLong("id"));
                    }
                }
            }
            // Column size errors are collected over all fields and reported together after the
            // loop.
            if (!invalidColSizeFields.isEmpty()) {
                throw new SDPAPIException("api.common.template.colsize.fullrow.invalid", 4001, invalidColSizeFields);
            }
            return invalidFields;
        } catch (Exception e) {
            throw new SDPAPIException(4004);
        }
    }

    /**
     * Used when the module is being added in the same request. Loads every ColumnAliases row of
     * the module bean's category, with a left join to existing EntityFieldMapping rows, and
     * matches layout fields by API_NAME. A match sets the field id and, unless the parent entity
     * already provides the field, queues a mapping row; no match puts the field in the returned
     * list. Queued rows are written in one update, and any failure is rethrown as a
     * RuntimeException.
     */
    private List<LayoutField> verifyAndAssociateFields(Layout layout, EntityBeanObject moduleBean, Long entityId) {
        List<LayoutField> layoutFields = layout.getFields();
        EntityBeanObject categoryJson = moduleBean.getEntityBeanObject("category");
        // A category sent without an id is resolved by its name.
        Long categoryId = (categoryJson.getId() == null) ? CustomModuleUtil.getCategoryId(categoryJson.getString("name")) : categoryJson.getId();
        List<LayoutField> invalidFields = new ArrayList<>();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ColumnAliases"));
        selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
        selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "API_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("EntityFieldMapping", "ENTITY_ID"));
        selectQuery.addJoin(new Join("ColumnAliases", "EntityFieldMapping", new String[]{"COLUMNALIASESID"}, new String[]{"FIELD_ID"}, Join.LEFT_JOIN));
        selectQuery.setCriteria(new Criteria(new Column("ColumnAliases", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL));

        try {
            DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
            DataObject newDO = DataAccessUtil.getInstance().constructDataObject();

            for (LayoutField layoutField : layoutFields) {
                Row row = dataObject.getRow("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "API_NAME"), layoutField.getName(), QueryConstants.EQUAL));
                if (row != null) {
                    Long fieldId = row.getLong("COLUMNALIASESID");
                    layoutField.getAttributes().put("id", fieldId);
                    layoutField.setId(fieldId);
                    // Fields the parent entity already has keep their id but get no new mapping
                    // row.
                    Optional<Field> fieldOptional = SDModuleUtil.getFieldFromParentEntity(moduleBean, layoutField.getName(), entityId);
                    if (fieldOptional.isPresent()) {
                        continue;
                    } else {
                        Row entityFieldMapping = new Row("EntityFieldMapping");
                        entityFieldMapping.set("ENTITY_ID", entityId);
                        entityFieldMapping.set("FIELD_ID", fieldId);
                        entityFieldMapping.set("NULLABLE", !layoutField.isMandatory());
                        entityFieldMapping.set("UNIQUE", layoutField.isUnique());
                        newDO.addRow(entityFieldMapping);
                    }
                } else {
                    invalidFields.add(layoutField);
                }
            }
            // Runs once after the loop, so rows for all matched fields are written together; it
            // runs even when no row was queued.
            DataAccessUtil.getInstance().update(newDO);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return invalidFields;
    }

}
