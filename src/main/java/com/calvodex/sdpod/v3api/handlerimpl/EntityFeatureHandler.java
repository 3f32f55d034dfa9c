/*
 * Limits which feature mappings of a module the API returns. When this entity is reached through
 * another entity's delete, only the base scope applies. Otherwise, if a module is found, its
 * internal features that are not dependent internal features are excluded by id, or, on the
 * reference-delete path, the base scope is applied with no ids. If no module is found, the query
 * is joined to FeatureDefinition and limited to non-internal features. The remaining methods name
 * history diff columns by field name, label the features diff and drop configuration diffs.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.utils.SDConfigurationUtil;
import com.calvodex.servicedesk.utils.SDFeatureEnum;
import com.calvodex.servicedesk.v3api.entity.SDFeature;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class EntityFeatureHandler extends CachedEntityHandler {

	public EntityFeatureHandler(Entity entity) {
		super(entity);
	}

	@Override
	public void applyEntityScope(SelectQuery query) {
		processEntityScope(query, true);
	}

	public void applyEntityScopeForReferEntityDelete(SelectQuery query) {
		processEntityScope(query, false);
	}

	private void processEntityScope(SelectQuery query, boolean includeInternalFeatures) {
		APIRequest apiRequest = APIContext.getAPIRequest();
		// A DELETE on a different entity that reaches these mappings gets only the base scope;
		// none of the feature filtering below is applied.
		if (apiRequest != null && !apiRequest.entity.equals(this.entity) && EntityOperation.DELETE.equals(apiRequest.operation)) {
			super.applyEntityScope(query);
			return;
		}

		if (apiRequest != null) {
			// The module id is the request's entityId when another entity is the target, and the
			// navigation parent id when this entity is addressed directly.
			Long entityID = !apiRequest.entity.equals(this.entity) ? apiRequest.entityId : apiRequest.navigationInfo.getParentId();
			SDModule module = SDModuleUtil.getModuleDetails(entityID);
			if (module != null) {
				// exclude the internal features without dependencies
				List<Long> features = new ArrayList<>();
				if (includeInternalFeatures) {
					features = getInternalFeaturesWithNoDependencies(module);
				} else {
					// On the reference-delete path the feature list stays empty, and the base
					// scope is applied here as well as once more at the end of the method.
					super.applyEntityScope(query);
				}
				Criteria criteria = new Criteria(
						Column.getColumn("EntityFeatureMapping", "FEATURE_ID"),
						features.toArray(), QueryConstants.NOT_IN);
				query.setCriteria(APIFrameworkUtil.mergeCriteria(query.getCriteria(), criteria));
			} else { // no module: only non-internal features
				// Without a module there are no feature ids to exclude, so internal features are
				// filtered out through the INTERNAL flag of their definition instead.
				Join join = new Join("EntityFeatureMapping", "FeatureDefinition", new String[]{"FEATURE_ID"}, new String[]{"FEATURE_ID"}, Join.LEFT_JOIN);
				query.addJoin(join);
				query.setCriteria(APIFrameworkUtil.mergeCriteria(query.getCriteria(), new Criteria(Column.getColumn("FeatureDefinition", "INTERNAL"), false, QueryConstants.EQUAL)));
			}
		}
		// Reached whenever the early return is not taken, including when there is no API request
		// at all.
		super.applyEntityScope(query);
	}

	/**
	 * Returns the ids of the module's internal features that are not dependent internal features.
	 */
	private static List<Long> getInternalFeaturesWithNoDependencies(SDModule module) {
		// A null module or a null feature map yields an empty list.
		if (module != null && module.getFeatureMap() != null) {
			return module.getFeatureMap()
					.values()
					.stream()
					.filter(SDFeature::isInternal)
					.filter(feature -> {
						// Maps the feature name to its enum constant by uppercasing it; a name
						// with no matching SDFeatureEnum constant makes valueOf throw
						// IllegalArgumentException.
						SDFeatureEnum featureEnum = SDFeatureEnum.valueOf(feature.getName().toUpperCase());
						return !featureEnum.isDependentInternalFeature();
					})
					.map(SDFeature::getId)
					.collect(Collectors.toList());
		}
		return new ArrayList<>();
	}

	@Override
	public String getColumnNameForHistoryDiff(Field field) {
		return field.getName();
	}

	@Override
	protected JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception {
		super.transformHistoryDiffJson(histDiff);
		if(histDiff.has("field")) {
			// The diff's field is looked up on the custom_module entity by name. Only the features
			// field gets its display_name replaced; other fields keep what the superclass
			// produced.
			Field field = EntityFields.getFieldByName(Entity.getByName("custom_module"), histDiff.getJSONObject("field").getString("name"));
			if (field != null && field.getName().equals("features")) {
				histDiff.getJSONObject("field").put("display_name", field.getDisplayValue());
			}
		}
		return histDiff;
	}

	@Override
	protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
		List<FieldDiff> fieldDiffs = super.getDiff(olddo, newdo);
		// Configuration field diffs are removed from the superclass list before it is returned, so
		// they never reach history.
		SDConfigurationUtil.checkAndRemoveConfigFieldDiff(fieldDiffs);
		return fieldDiffs;
	}
}
