/*
 * Records space history when facility services are linked to or unlinked from a space.
 * Authorization is left entirely to the parent handler. On add or delete, each row of the
 * SpaceToFacilityServiceMapping table in the child data object becomes one history entry on the
 * space handler. Other operations, such as edit, leave no history here.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpaceFacilityServiceAssociationHandler extends DefaultEntityHandler {

	public SpaceFacilityServiceAssociationHandler(Entity entity) {
		super(entity);
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject ebo, APIRequest apiRequest)
			throws Exception {
		// No extra checks are added, so the result is exactly the parent handler's decision.
		boolean isAuthorized = super.isAuthorized(info, definedRoles, ebo, apiRequest);
		return isAuthorized;
	}

	@Override
	protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO,
			NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj,
			Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		// Edits, or data objects without mapping rows, produce no space history.
		if ((operation.equals("add") || operation.equals("delete"))
				&& childDO.containsTable("SpaceToFacilityServiceMapping")) {
			Iterator<?> rows = childDO.getRows("SpaceToFacilityServiceMapping");
			while (rows.hasNext()) {
				Row r = (Row) rows.next();
				Entity entity = Entity.getByName("space");
				SpaceHandler handler = (SpaceHandler) entity.getHandlerInstance();
				List<FieldDiff> diffValues = new LinkedList<FieldDiff>();
				// The diff goes from an empty old value to the SERVICEID as a string, e.g. "" to
				// "42", and the action key becomes "space_to_service_association_add" or
				// "..._delete".
				diffValues.add(new FieldDiff("facility_service", "", r.get("SERVICEID") + ""));
				handler.addHistoryForChildEntity(operation, diffValues, info, desc,
						"space_to_service_association_" + operation);
			}
		}
	}

}
