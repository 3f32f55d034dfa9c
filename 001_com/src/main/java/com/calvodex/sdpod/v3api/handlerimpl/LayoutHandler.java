/*
 * Handles API reads and writes of layouts and keeps each layout's section mapping rows in step
 * with the sections sent in the request. Queries are narrowed when the layout is reached under a
 * module. convertToDO and updateDOForEdit both parse the incoming bean into a Layout and pass it
 * to setSectionPositions. That method edits LayoutSectionMapping rows in the same DataObject that
 * is later persisted. History entries for child operations are handed to the handler of the entity
 * two levels up the navigation path.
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
import com.calvodex.servicedesk.utils.Layout;
import com.calvodex.servicedesk.utils.LayoutSection;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.TemplateUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class LayoutHandler extends AdminEntityHandler {

    public LayoutHandler(Entity entity) {
        super(entity);
    }

    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        NavigationInfo navInfo = apiRequest.navigationInfo;
        Entity parentEntity = navInfo.getParentEntity();
        Entity moduleEntity = Entity.getByName("module");
        // The extra condition is only added when the layout is reached under the module entity
        // itself or one of its descendants; under any other parent the query is left as the caller
        // built it.
        if (parentEntity.isDescendantOf(moduleEntity) || moduleEntity.equals(parentEntity)) {
            Criteria baseCrit = query.getCriteria();
            // Matches TEMPLATE_ID against null and is ANDed onto any existing criteria rather than
            // replacing it, so earlier scoping on the query still applies.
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
        Layout layout;
        NavigationInfo navInfo = apiRequest.navigationInfo;
        NavigationInfo grandParentInfo = navInfo.getGrandParentInfo();
        // The layout is parsed from the request bean, not from the DataObject built by super, so
        // section values come straight from the client input.
        layout = Layout.parse(apiRequest.inputData.getCurrentBeanObject());
        setSectionPositions(dob, layout, apiRequest);
        Entity module = Entity.getByName("module");
        Long entityId;
        // The owning entity id is resolved in a fixed order. First comes the direct parent if it
        // is module or a descendant. Next is the grandparent's parent under the same test.
        // Otherwise the id comes from the module details looked up by the parent's templating
        // entity name.
        if (navInfo.getParentEntity().equals(module) || navInfo.getParentEntity().isDescendantOf(module)) {
            entityId = navInfo.getParentId();
        } else if (grandParentInfo != null && (grandParentInfo.getParentEntity().equals(module) || grandParentInfo.getParentEntity().isDescendantOf(module))) {
            entityId = grandParentInfo.getParentId();
        } else {
            entityId = SDModuleUtil.getModuleDetails(TemplateUtil.getTemplatingEntityName(navInfo.getParentEntity().getName())).getId();
        }
        // Writes the resolved owner id into column index 2 of the EntityLayoutMapping row of the
        // new DataObject.
        dob.set("EntityLayoutMapping", 2, entityId);
        return dob;
    }

    /**
     * For each section, a mapping row already in dob is updated in place. On UPDATE only, a
     * missing row may be added or merged in from the database. On other operations a section with
     * no row in dob is skipped.
     */
    private void setSectionPositions(DataObject dob, Layout layout, APIRequest apiRequest) throws Exception {
        Row row;
        for (LayoutSection section : layout.getSections()) {
            // The lookup matches SECTION_ID only, so it finds whatever mapping row for that
            // section is already loaded in dob.
            row = dob.getRow("LayoutSectionMapping", new Criteria(Column.getColumn("LayoutSectionMapping", "SECTION_ID"), section.getId(), QueryConstants.EQUAL));
            if (row != null) {
                row.set("POSITION", section.getPosition().toString());
                row.set("COLLAPSED_STATE", section.getCollapsedState());
                row.set("REFERRER", section.getReferrer());
                row.set("FORM_TYPE", section.getFormType());
                dob.updateRow(row);
            } else if (row == null && apiRequest.operation.equals(EntityOperation.UPDATE)) {
                Map<Long, LayoutSection> sectionMap = TemplateUtil.getReusableSectionMap();
                Entity moduleEntity = Entity.getByName("module");
                Long entityId = null;

                // The owning entity is the module parent's id when the parent is module or a
                // descendant, else the templating entity id for the parent's name. It is compared
                // against the reusable section's own entity id below.
                if (apiRequest.navigationInfo.getParentEntity().isDescendantOf(moduleEntity) || apiRequest.navigationInfo.getParentEntity().equals(moduleEntity)) {
                    entityId = apiRequest.navigationInfo.getParentId();
                } else {
                    entityId = TemplateUtil.getTemplatingEntityId(apiRequest.navigationInfo.getParentEntity().getName());
                }

                // A reusable section owned by a different entity is rejected with error code 4001
                // before any row is touched.
                if (sectionMap.get(section.getId()) != null && !sectionMap.get(section.getId()).getEntityID().equals(entityId)) {
                    throw new SDPAPIException("custom.section.invalid", 4001);
                }
                // A reusable section gets a new mapping row only when the database holds none for
                // this layout and section. That row carries only position and collapsed state,
                // with no REFERRER or FORM_TYPE.
                if (sectionMap.containsKey(section.getId())) {
                    Long layoutID = layout.getAttributes().getLong("id");
                    Criteria criteria = new Criteria(Column.getColumn("LayoutSectionMapping", "LAYOUT_ID"), layoutID, QueryConstants.EQUAL);
                    criteria = criteria.and(new Criteria(Column.getColumn("LayoutSectionMapping", "SECTION_ID"), section.getId(), QueryConstants.EQUAL));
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
                    Long layoutID = layout.getAttributes().getLong("id");
                    Long sectionId = null;
                    boolean newRow = false;
                    Criteria criteria = new Criteria(new Column("LayoutSectionMapping", "LAYOUT_ID"), layoutID, QueryConstants.EQUAL);
                    criteria = criteria.and(new Criteria(new Column("LayoutSectionMapping", "SECTION_ID"), section.getId(), QueryConstants.EQUAL));
                    DataObject layoutSectionobj = DataAccessUtil.getInstance().get("LayoutSectionMapping", criteria);
                    // An existing database mapping is merged into dob so the later updateRow acts
                    // on a row dob now holds. Its SECTION_ID also marks the section as valid and
                    // skips the subform check.
                    if (!layoutSectionobj.isEmpty()) {
                        dob.merge(layoutSectionobj);
                        row = layoutSectionobj.getFirstRow("LayoutSectionMapping");
                        sectionId = layoutSectionobj.getFirstRow("LayoutSectionMapping").getLong("SECTION_ID");
                        newRow = false;
                    } else {
                        row = new Row("LayoutSectionMapping");
                        newRow = true;
                    }
                    // When no mapping exists yet, the section is accepted only if SectionConfig
                    // lists it as a subform. A non-subform section without a mapping is silently
                    // ignored.
                    if (sectionId == null) {
                        criteria = new Criteria(new Column("SectionConfig", "IS_SUBFORM"), true, QueryConstants.EQUAL);
                        criteria = criteria.and(new Criteria(new Column("SectionConfig", "SECTION_ID"), section.getId(), QueryConstants.EQUAL));
                        DataObject sectionObj = DataAccessUtil.getInstance().get("SectionConfig", criteria);
                        if (!sectionObj.isEmpty()) {
                            Row sectionRow = sectionObj.getFirstRow("SectionConfig");
                            sectionId = sectionRow == null ? null : sectionRow.getLong("SECTION_ID");
                        }
                    }
                    if (sectionId != null) {
                        row.set("LAYOUT_ID", layoutID);
                        row.set("SECTION_ID", section.getId());
                        row.set("POSITION", section.getPosition().toString());
                        row.set("COLLAPSED_STATE", section.getCollapsedState());
                        row.set("REFERRER", section.getReferrer());
                        row.set("FORM_TYPE", section.getFormType());
                        // newRow records whether the row came from the database, choosing between
                        // addRow and updateRow.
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
        Layout layout;
        // Base edit handling runs first, then the section mapping rows in the same dobj are
        // adjusted from the parsed layout.
        super.updateDOForEdit(apiRequest, dobj);
        layout = Layout.parse(apiRequest.inputData.getCurrentBeanObject());
        setSectionPositions(dobj, layout, apiRequest);
    }

    @Override
    protected void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception {
        // Requires the current request to have grandparent navigation info. That entity's handler
        // must be a DefaultEntityHandler, since it is cast to one before the call.
        Entity entity = APIContext.getAPIRequest().navigationInfo.getGrandParentInfo().getParentEntity();
        ((DefaultEntityHandler) entity.getHandlerInstance()).addHistoryForChildOperation(parentId, childEntity, operation, desc, childObj, childDO, entityIDMap);
    }

    @Override
    protected void addHistoryForChildUpdate(Long parentId, Entity childEntity, String operationName, String desc, List<FieldDiff> differingValues, DataObject newdo, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        Entity entity = APIContext.getAPIRequest().navigationInfo.getGrandParentInfo().getParentEntity();
        ((DefaultEntityHandler) entity.getHandlerInstance()).addHistoryForChildUpdate(parentId, childEntity, operationName, desc, differingValues, newdo, entityIDMap, additionalInfo);
    }

}
