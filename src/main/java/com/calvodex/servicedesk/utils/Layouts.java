/*
 * Combines parsed layouts and also loads section configuration from the database. parse runs
 * Layout.parse on each element and flattens the layouts' sections and fields into combined lists.
 * Only the first field seen for each name is kept. The static getSections queries SectionConfig
 * through the layout mapping tables, rebuilds each section's JSON from its columns, parses it with
 * LayoutSection.parse, and caches the map on the current API request. getLayoutJSON serializes the
 * layouts, writing each section's current field list into its JSON.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Layouts implements Iterable<Layout> {

	/**
	 * fields, fieldNameMap, fieldNames and fieldIds are appended together in parse, one entry per
	 * distinct field name, in first-seen order.
	 */
	private final List<LayoutField> fields = new ArrayList<>();
	private final Map<String, LayoutField> fieldNameMap = new HashMap<>();
	private List<Layout> layoutList= new ArrayList<>();
	private List<String> fieldNames = new ArrayList<>();
	private List<Long> fieldIds = new ArrayList<>();
	/**
	 * One entry per section of every layout, with no de-duplication. sectionIds runs parallel and
	 * holds null for a section without an id.
	 */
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
			layout.getSections().forEach(section -> {
				layouts.sections.add(section);
				layouts.sectionIds.add(section.getId());
			});
			layout.getFields().forEach(field -> {
				// First one wins: if two layouts both have "subject", only the first layout's
				// field object goes into the combined lists, while each Layout keeps its own.
				if (!layouts.fieldNameMap.containsKey(field.getName())) {
					layouts.fields.add(field);
					layouts.fieldNameMap.put(field.getName(), field);
					layouts.fieldNames.add(field.getName());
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
	public List<Long> getSectionIds(){
		return sectionIds;
	}
	/**
	 * Returns a map of layout id to the sections of that layout: { <layoutId1>=[<section1>, <section2>...], <layoutId2>=[<section3>, <section4>, ...], ... }
	 */

	public static Map<Long, List<LayoutSection>> getSections(Long entityId, boolean forTemplate) throws Exception {
		// Without a current request, nothing is cached and every call queries the database.
		APIRequest apiRequest = APIContext.getAPIRequest();
		Map<Long, List<LayoutSection>> sectionMap = new HashMap<>();
		// The cached map is per request and keyed by entityId and forTemplate.
		String cacheKey = (forTemplate ? "sectionMap_template_" : "sectionMap_") + entityId;
		// A cache hit skips the query entirely; template and entity lookups use different keys, so
		// they never share a cached map.
		if(apiRequest!=null && apiRequest.getTransientValue(cacheKey)!=null){
			return (Map)apiRequest.getTransientValue(cacheKey);
		}
		// Left joins run from SectionConfig through LayoutSectionMapping to EntityLayoutMapping,
		// filtered by TEMPLATE_ID or ENTITY_ID according to forTemplate.
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SectionConfig"));
		selectQuery.addJoin(new Join("SectionConfig", "LayoutSectionMapping", new String[] { "SECTION_ID" },
				new String[] { "SECTION_ID" }, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("LayoutSectionMapping", "EntityLayoutMapping", new String[] { "LAYOUT_ID" },
				new String[] { "LAYOUT_ID" }, Join.LEFT_JOIN));
		selectQuery.addSelectColumn(Column.getColumn("EntityLayoutMapping", "*"));
		selectQuery.addSelectColumn(Column.getColumn("SectionConfig", "*"));
		selectQuery.addSelectColumn(Column.getColumn("LayoutSectionMapping", "*"));
		Criteria criteria = null;
			if (forTemplate) {
				criteria = new Criteria(Column.getColumn("EntityLayoutMapping", "TEMPLATE_ID"), entityId,
						QueryConstants.EQUAL);
		} else {
			criteria = new Criteria(Column.getColumn("EntityLayoutMapping", "ENTITY_ID"), entityId,
					QueryConstants.EQUAL);
		}
		selectQuery.setCriteria(criteria);
		DataObject dObj = DataAccessUtil.getInstance().get(selectQuery);

		// Each layout row groups its sections, which are taken from the already fetched DataObject
		// rather than by a new query.
		Iterator<Row> layoutIterator = dObj.getRows("EntityLayoutMapping");
		Map<Long, JSONObject> entityBeanMap = new HashMap<>();
		while (layoutIterator.hasNext()) {
			Row layoutRow = layoutIterator.next();
			Long layoutID = (Long) layoutRow.get("LAYOUT_ID");
			List<LayoutSection> layoutSections = new ArrayList<>();
			Iterator<Row> sectionIterator = dObj.getRows("SectionConfig",
					new Criteria(Column.getColumn("LayoutSectionMapping", "LAYOUT_ID"), layoutID, QueryConstants.EQUAL));
			while (sectionIterator.hasNext()) {
				Row sectionRow = sectionIterator.next();
				// The mapping row is matched on both section and layout because it holds the
				// per-layout values: position, collapsed state, referrer and form type.
				Criteria crit = new Criteria(Column.getColumn("LayoutSectionMapping", "SECTION_ID"),
						sectionRow.get("SECTION_ID"), QueryConstants.EQUAL);
				crit = crit.and(new Criteria(Column.getColumn("LayoutSectionMapping", "LAYOUT_ID"), layoutID, QueryConstants.EQUAL));
				Row sectionMappingRow = dObj.getRow("LayoutSectionMapping", crit);
				JSONObject sectionJSON = new JSONObject()
						.put("fields", new JSONArray(sectionRow.getString("FIELDATTRIBUTES")));
				sectionJSON.put("style_properties",
						sectionRow.getString("STYLE_PROPERTIES") != null ? new JSONObject(sectionRow.getString("STYLE_PROPERTIES"))
								: JSONObject.NULL);
				sectionJSON.put("position", new JSONObject(sectionMappingRow.get("POSITION").toString()));
				// Stored as a string; LayoutSection.getId converts it back with optLong.
				sectionJSON.put("id", String.valueOf(sectionRow.getLong("SECTION_ID")));
				sectionJSON.put("name", sectionRow.getString("NAME")!=null?sectionRow.getString("NAME"):JSONObject.NULL);
				sectionJSON.put("column_count",
						sectionRow.getString("COLUMNCOUNT") != null ? sectionRow.getString("COLUMNCOUNT") : JSONObject.NULL);
				sectionJSON.put("help_text",
						sectionRow.getString("HELPTEXT") != null ? sectionRow.getString("HELPTEXT") : JSONObject.NULL);
				sectionJSON.put("collapsed_state", sectionMappingRow.getString("COLLAPSED_STATE"));
				sectionJSON.put("referrer", sectionMappingRow.getString("REFERRER"));
				sectionJSON.put("form_type", sectionMappingRow.getString("FORM_TYPE"));
				sectionJSON.put("attributes",
						sectionRow.getString("SECTIONATTRIBUTES") != null ? new JSONObject(sectionRow.getString("SECTIONATTRIBUTES"))
								: JSONObject.NULL);
				// entityBeanMap keeps each module's partial data for the rest of this call, so
				// sections of the same entity trigger one lookup.
				Long parentEntityId = (Long) sectionRow.getLong("ENTITY_ID");
				if(!entityBeanMap.containsKey(parentEntityId)) {
					JSONObject parentBean = SDPAPIUtil.getRefEntityPartialData(Entity.getByName("module"), parentEntityId);
					entityBeanMap.put(parentEntityId, parentBean);
				}
				sectionJSON.put("entity", entityBeanMap.get(parentEntityId));
				sectionJSON.put("is_common", sectionRow.getBoolean("IS_COMMON"));
				sectionJSON.put("is_subform", sectionRow.getBoolean("IS_SUBFORM"));
				// Parsed with no owning layout. A section with a referrer makes parse consult the
				// current API request.
				layoutSections.add(LayoutSection.parse(sectionJSON, null));
			}
			sectionMap.put(layoutID, layoutSections);
		}
		if(apiRequest!=null){
			// Stores the map under cacheKey so later calls in the same request return it without
			// querying.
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
	@Override
	public Iterator<Layout> iterator() {
		return layoutList.iterator();
	}
	/**
	 * Each section's own JSON object is modified in place: its "fields" is replaced by the
	 * attributes of the section's current field list.
	 */
	public JSONArray getLayoutJSON(){
		JSONArray layoutsJSON = new JSONArray();
		layoutList.forEach(layout -> {
			JSONObject layoutJSON = layout.getAttributes();
			JSONArray sections = new JSONArray();
			layout.getSections().forEach(section -> {
				JSONObject sectionJSON = section.getSectionJson();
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
}
