/*
 * Migrates a product's depreciation settings. getData fetches the parent product through the
 * migration API, takes its depreciation_detail, drops its id and adds the name of its depreciation
 * type. It returns that detail nested as {"product":{"config":{"depreciation":..., "type": parent
 * entity name}}}, alongside the response_status of the fetch. getMetaDataJSON adds an identifier
 * taken from the URL.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.servicedesk.asset.util.DepreciationUtil;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.util.OPtoODMigrationUtil;

import org.json.JSONObject;

public class ProductDepreciationMigrationHandler extends DefaultEntityMigrationHandler {
    @Override
    public String getPluralName() throws Exception {
        return "configure_depreciation";
    }

    @Override
    public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
        JSONObject entityData = OPtoODMigrationUtil.getInstance().getResponseJSON(parentEntityDetails.getEntityName(), parentEntityDetails.getPrimaryKeyValue(), null, null, null, null, parentEntityDetails.getApiFramework());
        JSONObject entityJSON = entityData.getJSONObject(parentEntityDetails.getEntityName()).getJSONObject("depreciation_detail");

        JSONObject depreciation = new JSONObject();
        // The detail object is nested by reference, so the type name added below still appears in
        // the returned JSON.
        entityJSON.remove("id");
        depreciation.put("product", new JSONObject().put("config", new JSONObject().put("depreciation", entityJSON)));
        DepreciationUtil depreciationUtil = new DepreciationUtil();
        // The type id is resolved to a name through DepreciationUtil; optLong passes 0 when the id
        // is missing.
        String depreciationType = depreciationUtil.getDepreciationType(entityJSON.getJSONObject("depreciation_type").optLong("id"));
        entityJSON.getJSONObject("depreciation_type").put("name", depreciationType);

        depreciation.getJSONObject("product").getJSONObject("config").put("type", parentEntityDetails.getEntityName());
        depreciation.put("response_status", entityData.getJSONObject("response_status"));
        return depreciation;
    }

    @Override
    public JSONObject getMetaDataJSON(String url, String entityName) {
        JSONObject meta = super.getMetaDataJSON(url, entityName);
        // The identifier is the text between the first and last "/", parsed as an int; for
        // example, "products/15/depreciation" gives 15, while text that is not a number makes
        // parseInt throw.
        meta.put("identifier", Integer.parseInt(url.substring(url.indexOf("/") + 1, url.lastIndexOf("/"))));
        meta.put("isCustomOperation", "true");
        return meta;
    }
}
