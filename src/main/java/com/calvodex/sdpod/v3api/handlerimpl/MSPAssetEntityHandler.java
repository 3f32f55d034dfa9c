/*
 * Lets users with the SDAccountManager role pick from site allowed values with no extra filtering.
 * Every other case defers to the asset handler's criteria adjustment.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;

import org.json.JSONObject;

public class MSPAssetEntityHandler extends AssetEntityHandler {

    public MSPAssetEntityHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, JSONObject referEntJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
        // Both conditions must hold. Site lookups by other users, and lookups of other entities by
        // account managers, still get the inherited rule.
        if("site".equals(referEnt.getName()) && ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager")){
            return baseCrit;
        }
        return super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntJSON, currentValueInDB, apiRequest);
    }
}
