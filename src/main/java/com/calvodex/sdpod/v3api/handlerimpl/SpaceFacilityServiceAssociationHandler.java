/*
 * Handles links between spaces and facility services, and records their history on the owning
 * space instead of on the link itself. isAuthorized only returns the parent's result. For add or
 * delete with mapping rows in the child data object, each row adds one history entry through
 * SpaceHandler.addHistoryForChildEntity. Each entry has a facility_service diff from empty to the
 * row's SERVICEID and the tag "space_to_service_association_" followed by the operation.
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
    public boolean isAuthorized(AuthInfo info, JSONArray arguments, EntityBeanObject ebo, APIRequest apiRequest) throws Exception {
        boolean isAuthorized = super.isAuthorized(info, arguments, ebo, apiRequest);
        return isAuthorized;
    }

    @Override
    protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        // The parent's propagation is never called, so other operations, or a data object without
        // mapping rows, add no space history here.
        if ((operation.equals("add") || operation.equals("delete")) && childDO.containsTable("SpaceToFacilityServiceMapping")) {
            Iterator<?> rows = childDO.getRows("SpaceToFacilityServiceMapping");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                Entity entity = Entity.getByName("space");
                // The cast requires the space entity's handler to be a SpaceHandler; any other
                // handler type throws ClassCastException.
                SpaceHandler handler = (SpaceHandler) entity.getHandlerInstance();
                List<FieldDiff> diffValues = new LinkedList<>();
                diffValues.add(new FieldDiff("facility_service", "", String.valueOf(row.get("SERVICEID"))));
                handler.addHistoryForChildEntity(operation, diffValues, info, desc, "space_to_service_association_" + operation);
            }
        }
    }
}
