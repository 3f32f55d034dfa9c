/*
 * Gathers the layouts of an entity into one object, flattening their sections and fields, and also
 * loads sections straight from the database. parse runs Layout.parse on each entry. It then adds
 * every section of that layout to a flat list, and adds each field name not already seen to the
 * field list, the name map and the name and id lists, which stay index-aligned. getLayoutJSON goes
 * the other way, writing the current section and field lists back into the attribute JSON. The
 * static getSections builds section JSON from SectionConfig and mapping rows and parses it through
 * LayoutSection.parse.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class represents all the layouts in an entity
 */
public class Layouts implements Iterable<Layout> {
    private final List<LayoutField> fields = new ArrayList<>();
    private final Map<String, LayoutField> fieldNameMap = new HashMap<>();
    private List<Layout> layoutList = new ArrayList<>();
    private List<String> fieldNames = new ArrayList<>();
    private List<Long> fieldIds = new ArrayList<>();
    private List<LayoutSection> sections = new ArrayList<>();
    private List<Long> sectionIds = new ArrayList<>();

    public List<Layout> getLayoutList() {
        return layoutList;
    }

    private Layouts() {
    }

    public static Layouts parse(JSONArray layoutsJSON) throws Exception {
        Layouts layouts = new Layouts();
        for (int i = 0; i < layoutsJSON.length(); i++) {
            JSONObject layoutJSON = layoutsJSON.optJSONObject(i);
            Layout layout = Layout.parse(layoutJSON);
            // Sections are not de-duplicated, so a section listed by two layouts appears twice
            // here and in sectionIds.
            layout.getSections().forEach(section -> {
                layouts.sections.add(section);
                layouts.sectionIds.add(section.getId());
            });
            layout.getFields().forEach(field -> {
                // When layouts share a field name, the first layout's field is kept and later ones
                // are skipped, so lookups by name return the earliest.
                if (!layouts.fieldNameMap.containsKey(field.getName())) {
                    layouts.fields.add(field);
                    layouts.fieldNameMap.put(field.getName(), field);
                    layouts.fieldNames.add(field.getName());
                    // getId comes from the field's attributes, so a field without "id" adds 0.
                    layouts.fieldIds.add(field.getId());
                }
            });
            layouts.layoutList.add(layout);
        }
        return layouts;
    }

    public List<LayoutSection> getSections() {
        return sections;
    }

    public List<Long> getSectionIds() {
        return sectionIds;
    }

    /**
     * Returns each LAYOUT_ID mapped to that layout's sections, looked up by TEMPLATE_ID when
     * forTemplate is true and by ENTITY_ID otherwise. Sections are parsed with no layout attached.
     * Duplicate fields or an empty list in FIELDATTRIBUTES make the call throw.
     */
    public static Map<Long, List<LayoutSection>> getSections(Long entityId, boolean forTemplate) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        Map<Long, List<LayoutSection>> sectionMap = new HashMap<>();
        // Cached per API request under a key built from entityId and forTemplate. The
        // cached map itself is returned, so changes to it show in later calls within the same
        // request. Without a request, nothing is cached.
        String cacheKey = (forTemplate ? "sectionMap_template_" : "sectionMap_") + entityId;
        if (apiRequest != null && apiRequest.getTransientValue(cacheKey) != null) {
            return (Map<Long, List<LayoutSection>>) apiRequest.getTransientValue(cacheKey);
        }

        // A single query loads the three joined tables. The loops below then pick rows out of the
        // returned DataObject instead of querying again.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SectionConfig"));
        selectQuery.addJoin(new Join("SectionConfig", "LayoutSectionMapping", new String[]{"SECTION_ID"}, new String[]{"SECTION_ID"}, 1));
        selectQuery.addJoin(new Join("LayoutSectionMapping", "EntityLayoutMapping", new String[]{"LAYOUT_ID"}, new String[]{"LAYOUT_ID"}, 1));
        selectQuery.addSelectColumn(Column.getColumn("EntityLayoutMapping", "*"));
        selectQuery.addSelectColumn(Column.getColumn("SectionConfig", "*"));
        selectQuery.addSelectColumn(Column.getColumn("LayoutSectionMapping", "*"));
        Criteria criteria = null;
        if (forTemplate) {
            criteria = new Criteria(Column.getColumn("EntityLayoutMapping", "TEMPLATE_ID"), entityId, 0);
        } else {
            criteria = new Criteria(Column.getColumn("EntityLayoutMapping", "ENTITY_ID"), entityId, 0);
        }
        selectQuery.setCriteria(criteria);
        DataObject dObj = DataAccessUtil.getInstance().get(selectQuery);

        Iterator<Row> layoutIterator = dObj.getRows("EntityLayoutMapping");
        while (layoutIterator.hasNext()) {
            Row layoutRow = layoutIterator.next();
            Long layoutID = (Long) layoutRow.get("LAYOUT_ID");
            List<LayoutSection> layoutSections = new ArrayList<>();
            // SectionConfig rows are narrowed to the current layout through their
            // LayoutSectionMapping rows in the fetched data.
            Iterator<Row> sectionIterator = dObj.getRows("SectionConfig", new Criteria(Column.getColumn("LayoutSectionMapping", "LAYOUT_ID"), layoutID, 0));
            while (sectionIterator.hasNext()) {
                Row sectionRow = sectionIterator.next();
                // The mapping row for this section and this layout supplies POSITION and
                // COLLAPSED_STATE.
                Criteria crit = new Criteria(Column.getColumn("LayoutSectionMapping", "SECTION_ID"), sectionRow.get("SECTION_ID"), 0);
                crit = crit.and(new Criteria(Column.getColumn("LayoutSectionMapping", "LAYOUT_ID"), layoutID, 0));
                Row sectionMappingRow = dObj.getRow("LayoutSectionMapping", crit);
                // Builds the same keys that LayoutSection and LayoutField read. Nullable columns
                // become JSONObject.NULL, so getters that use isNull, such as getHelptext and
                // getColumnCount, return null. SECTIONATTRIBUTES and POSITION hold JSON text and
                // are parsed here.
                JSONObject sectionJSON = new JSONObject().put("fields", new JSONArray(sectionRow.getString("FIELDATTRIBUTES")));
                sectionJSON.put("style_properties", sectionRow.getString("SECTIONATTRIBUTES") != null ? new JSONObject(sectionRow.getString("SECTIONATTRIBUTES")) : JSONObject.NULL);
                sectionJSON.put("position", new JSONObject(sectionMappingRow.get("POSITION").toString()));
                // Stored as a string; LayoutSection.getId converts it back with optLong.
                sectionJSON.put("id", String.valueOf(sectionRow.getLong("SECTION_ID")));
                sectionJSON.put("name", sectionRow.getString("NAME") != null ? sectionRow.getString("NAME") : JSONObject.NULL);
                sectionJSON.put("column_count", sectionRow.getString("COLUMNCOUNT") != null ? sectionRow.getString("COLUMNCOUNT") : JSONObject.NULL);
                sectionJSON.put("help_text", sectionRow.getString("HELPTEXT") != null ? sectionRow.getString("HELPTEXT") : JSONObject.NULL);
                sectionJSON.put("collapsed_state", sectionMappingRow.getString("COLLAPSED_STATE"));
                sectionJSON.put("entity", sectionRow.getLong("ENTITY_ID"));
                sectionJSON.put("is_common", sectionRow.getBoolean("IS_COMMON"));
                layoutSections.add(LayoutSection.parse(sectionJSON, null));
            }
            sectionMap.put(layoutID, layoutSections);
        }
        // The map is cached even when empty, so a repeated call in the same request skips the
        // query.
        if (apiRequest != null) {
            apiRequest.setTransientValue(cacheKey, sectionMap);
        }
        return sectionMap;
    }


    public List<LayoutField> getFields() {
        return fields;
    }

    public List<String> getFieldNames() {
        return fieldNames;
    }

    public List<Long> getFieldIds() {
        return fieldIds;
    }

    public LayoutField getField(String fieldName) {
        return fieldNameMap.get(fieldName);
    }

    public Map<String, LayoutField> getFieldNameMap() {
        return fieldNameMap;
    }

    public boolean hasField(String fieldName) {
        return fieldNameMap.containsKey(fieldName);
    }


    /**
     * Writes each section's current fields into its attributes under "fields", and each layout's
     * sections into the object layout.getAttributes() returns under "sections". These objects are
     * changed in place before being collected. As a result, fields dropped with
     * LayoutSection.removeFields are absent from the output.
     */
    public JSONArray getLayoutJSON() {
        JSONArray layoutsJSON = new JSONArray();
        layoutList.forEach(layout -> {
            JSONObject layoutJSON = layout.getAttributes();
            JSONArray sections = new JSONArray();
            layout.getSections().forEach(section -> {
                JSONObject sectionJSON = section.getAttributes();
                JSONArray fields = new JSONArray();
                section.getFields().forEach(field -> {
                    JSONObject fieldJSON = field.getAttributes();
                    fields.put(fieldJSON);
                });
                sectionJSON.put("fields", fields);
                sections.put(sectionJSON);
            });
            layoutJSON.put("sections", sections);
            layoutsJSON.put(layoutJSON);
        });
        return layoutsJSON;
    }

    /**
     * Iterates the live layout list in parse order.
     */
    @Override
    public Iterator<Layout> iterator() {
        return layoutList.iterator();
    }
}
