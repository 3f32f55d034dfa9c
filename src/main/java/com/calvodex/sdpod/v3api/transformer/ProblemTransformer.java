/*
 * After the default transformation, removes the nested "problem" key from a problem's root_cause,
 * impact_details and symptoms objects, so those sub-objects are returned without it.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;

import org.json.JSONObject;

public class ProblemTransformer extends EntityTransformer {

	public ProblemTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalAttributes, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalAttributes, navInfo);
		// Each removal runs only when the key is present and not JSON null. The three checks are
		// independent, so any subset of the sub-objects may be cleaned.
		if (entityJSON.opt("root_cause") != JSONObject.NULL && entityJSON.has("root_cause")) {
			entityJSON.optJSONObject("root_cause").remove("problem");
		}
		if (entityJSON.opt("impact_details") != JSONObject.NULL && entityJSON.has("impact_details")) {
			entityJSON.optJSONObject("impact_details").remove("problem");
		}
		if (entityJSON.opt("symptoms") != JSONObject.NULL && entityJSON.has("symptoms")) {
			entityJSON.optJSONObject("symptoms").remove("problem");
		}
	}
}
