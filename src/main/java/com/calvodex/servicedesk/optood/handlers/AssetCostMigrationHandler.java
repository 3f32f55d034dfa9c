package com.calvodex.servicedesk.optood.handlers;

import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.util.OPtoODMigrationUtil;

import org.json.JSONObject;

/**
 * This class is used to migrate the API data of the Asset Cost from OnPremise to Cloud.
 * 
 */

public class AssetCostMigrationHandler extends DefaultEntityMigrationHandler{

	/**
	 * To get plural name of the entity
	 * 
	 * @return String the name of the entity in plural form
	 */
	@Override
	public String getPluralName() throws Exception {
		// Asset cost always uses the fixed plural "costs".
		return "costs";
	}
	
	/**
	 * This method is used to get the Asset Cost JSON of the
	 * corresponding parent entity.
	 * 
	 * @param parentEntityDetails
	 * @return entity data
	 * @throws Exception
	 */

	@Override
	public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
		// Looks up asset_cost by this entity's key, scoped to the parent's entity name and key.
		// The result is returned as fetched, with no OD transformation applied here.
		JSONObject entityData = OPtoODMigrationUtil.getInstance().getResponseJSON("asset_cost", this.entityDetails.getPrimaryKeyValue(), parentEntityDetails.getEntityName(), parentEntityDetails.getPrimaryKeyValue(), null, null,
				this.entityDetails.getApiFramework());
		return entityData;
	}
}
