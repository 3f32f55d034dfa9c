package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The assets (Resources): a technician places an asset in the sites he serves (an administrator in
 * any).
 */
public class AssetEntityHandler extends DefaultEntityHandler
{
	public AssetEntityHandler(Entity entity)
	{
		super(entity);
	}

	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, JSONObject referEntJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception
	{
		if ("site".equals(referEnt.getName()) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {//No I18N
			Criteria userSites = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), ServiceDeskUtil.getInstance().getUserSites(apiRequest.userId).keySet().toArray(), QueryConstants.IN);
			baseCrit = baseCrit == null ? userSites : baseCrit.and(userSites);
		}
		return super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntJSON, currentValueInDB, apiRequest);
	}
}
