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
import com.calvodex.common.util.CustomModuleConstants.CustomEntityType;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.v3api.entity.SDFeature;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.entity.SubEntity;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;
import org.json.JSONObject;

/**
 * What a module is configured with: the features enabled on it (FeatureDefinition, mapped to the
 * module in EntityFeatureMapping with the module's own configuration of the feature) and its
 * sub-entities (the fields that refer to sub-entity and sub-form modules).
 */
public class SDConfigurationUtil {

	private static final Logger LOGGER = Logger.getLogger(SDConfigurationUtil.class.getName());

	private static BidiMap<Long, String> featureNameMap = null;

	private SDConfigurationUtil() {
	}

	/**
	 * Each feature's id and name ("workflow", "nonlogin" ...), read once.
	 */
	public static synchronized BidiMap<Long, String> getFeatureNameMap() {
		if (featureNameMap == null) {
			BidiMap<Long, String> features = new DualHashBidiMap<>();
			try {
				DataObject dobj = DataAccessUtil.getInstance().get("FeatureDefinition", (Criteria) null);
				Iterator<Row> rows = dobj.getRows("FeatureDefinition");
				while (rows.hasNext()) {
					Row row = rows.next();
					features.put(row.getLong("FEATURE_ID"), row.getString("NAME"));
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "The features could not be read", e);
				return features;
			}
			featureNameMap = features;
		}
		return featureNameMap;
	}

	/**
	 * The features enabled on the module, by name; the configuration of each is the module's own,
	 * or the feature's default when the module has none. Null when they can't be read.
	 */
	public static Map<String, SDFeature> getEntityFeatureMap(Long entityId, Long categoryId, Long helpdeskId) {
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("EntityFeatureMapping"));
			query.addSelectColumn(Column.getColumn("EntityFeatureMapping", "*"));
			query.addJoin(new Join("EntityFeatureMapping", "FeatureDefinition", new String[]{"FEATURE_ID"}, new String[]{"FEATURE_ID"}, Join.INNER_JOIN));
			query.addSelectColumn(Column.getColumn("FeatureDefinition", "*"));
			query.setCriteria(new Criteria(Column.getColumn("EntityFeatureMapping", "ENTITY_ID"), entityId, QueryConstants.EQUAL));
			DataObject dobj = DataAccessUtil.getInstance().get(query);
			Map<String, SDFeature> features = new LinkedHashMap<>();
			Iterator<Row> mappings = dobj.getRows("EntityFeatureMapping");
			while (mappings.hasNext()) {
				Row mapping = mappings.next();
				Row feature = dobj.getRow("FeatureDefinition", new Criteria(Column.getColumn("FeatureDefinition", "FEATURE_ID"), mapping.get("FEATURE_ID"), QueryConstants.EQUAL));
				if (feature == null) {
					continue;
				}
				Object configurations = mapping.get("CONFIGURATIONS") != null ? mapping.get("CONFIGURATIONS") : feature.get("CONFIGURATIONS");
				JSONObject featureJSON = new JSONObject();
				featureJSON.put("id", feature.getLong("FEATURE_ID"));
				featureJSON.put("mapping_id", mapping.getLong("MAPPING_ID"));
				featureJSON.put("name", feature.getString("NAME"));
				featureJSON.put("display_name", feature.getString("DISPLAY_NAME"));
				featureJSON.put("description", feature.getString("DESCRIPTION"));
				featureJSON.put("configurations", configurations == null ? null : new JSONObject(configurations.toString()));
				featureJSON.put("internal", Boolean.TRUE.equals(feature.get("INTERNAL")));
				featureJSON.put("entity_id", entityId);
				features.put(feature.getString("NAME"), new SDFeature(featureJSON));
			}
			return features;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "The features of the module " + entityId + " could not be read", e);
		}
		return null;
	}

	/**
	 * The configuration of the feature on the module; null when the module lacks it or the
	 * feature has no configuration.
	 */
	public static JSONObject getFeatureConfigurations(String moduleName, String featureName) {
		SDModule module = SDModuleUtil.getModuleDetails(moduleName);
		if (module == null || !module.isFeatureEnabled(featureName)) {
			return null;
		}
		SDFeature feature = module.getFeatureMap().get(featureName);
		try {
			return feature.getConfigurations();
		} catch (NullPointerException e) {
			return null;
		}
	}

	/**
	 * The module's sub-entities by field name: its fields that refer to a sub-entity or sub-form
	 * module.
	 */
	public static Map<String, SubEntity> getSubEntitiesMap(SDModule module) {
		Map<String, SubEntity> subEntities = new LinkedHashMap<>();
		for (Field field : module.getFields()) {
			Entity refEntity = field.getRefEntityName() == null ? null : field.getRefEntity();
			if (refEntity instanceof SDModule) {
				CustomEntityType type = ((SDModule) refEntity).getCustomEntityType();
				if (type == CustomEntityType.SUB_ENTITY || type == CustomEntityType.SUB_FORM) {
					subEntities.put(field.getName(), new SubEntity(field, null, null));
				}
			}
		}
		return subEntities;
	}

	/**
	 * Drops, in place, the change of a configuration whose old and new texts hold the same JSON
	 * (the same keys and values, in any order or spacing).
	 */
	public static void checkAndRemoveConfigFieldDiff(List<FieldDiff> fieldDiffs) {
		if (fieldDiffs == null) {
			return;
		}
		fieldDiffs.removeIf(diff -> "configuration".equalsIgnoreCase(diff.getFieldOrColName()) || "CONFIGURATIONS".equals(diff.getFieldOrColName()) ? isSameJSON(diff.getOldValue(), diff.getNewValue()) : false);
	}

	private static boolean isSameJSON(Object oldValue, Object newValue) {
		if (oldValue == null || newValue == null) {
			return oldValue == newValue;
		}
		try {
			return new JSONObject(oldValue.toString()).similar(new JSONObject(newValue.toString()));
		} catch (Exception e) {
			return false;
		}
	}
}
