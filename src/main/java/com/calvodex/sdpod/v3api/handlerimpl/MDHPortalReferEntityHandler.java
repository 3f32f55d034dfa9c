/*
 * Narrows the choices offered when another record refers to a portal type or portal status, adding
 * a filter on top of the criteria built by the cached handler. For portal types it drops the type
 * whose internal name is "IT". For portal statuses, and only when a referring record id is given,
 * the choices depend on the portal's current status.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;

import org.json.JSONObject;

public class MDHPortalReferEntityHandler extends CachedEntityHandler {

    /**
     * Field names reported for each allowed value.
     */
    private String[] allowed_fields = {"id", "name", "internal_name"};

    public MDHPortalReferEntityHandler(Entity entity) {
        super(entity);
    }

    public Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
        Criteria cri = super.getBaseCriteriaForAllowedValues(crit, referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB, apiRequest);
        Criteria additionalCri = null;
        if ("portaltype".equals(this.entity.getName())) {
            additionalCri = new Criteria(Column.getColumn("HelpDeskTypeDefinition", "INTERNAL_NAME"), "IT", QueryConstants.NOT_EQUAL);
        } else if ("portalstatus".equals(this.entity.getName()) && referringEntityId != null) {
            String statusName = null;
            if (currentValueInDB != null && !currentValueInDB.isEmpty()) {
                // The status name comes from the first stored id. It stays null when nothing is
                // stored, which falls through to the Production and Retired choices.
                statusName = (String) MDHSettings.getInstance().getPortalStatusDetails().get(currentValueInDB.get(0));
            }
            // Statuses the portal may move to from its current status
            String[] allowedRespValues = null;
            // For these statuses the list holds only the current status, so it offers no other
            // choice.
            if ("New".equals(statusName) || "Retired".equals(statusName) || "License expired".equals(statusName)) {
                allowedRespValues = new String[]{statusName};
            } else {
                if ("Pre-Production".equals(statusName)) {
                    // For example, Pre-Production yields Production, Retired and Pre-Production.
                    allowedRespValues = new String[]{null, null, "Pre-Production"};
                } else {
                    allowedRespValues = new String[]{null, null};
                }
                allowedRespValues[0] = "Production";
                allowedRespValues[1] = "Retired";
            }
            additionalCri = new Criteria(Column.getColumn("HelpDeskStatusDefinition", "INTERNAL_NAME"), allowedRespValues, QueryConstants.IN);
        }
        // When the base criteria is null, only the added filter applies. Otherwise the two are
        // joined with AND.
        return cri == null ? additionalCri : cri.and(additionalCri);
    }

    protected String[] getFieldsForAllowedValues() {
        return allowed_fields;
    }
}
