package com.calvodex.servicedesk.optood.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The migration to the cloud's transform of an asset (AssetEntityMigrationHandler, named for "asset"). */
class AssetEntityMigrationHandlerTest {

    @Test
    void anAssetWithoutAdaptersAndWithAnUnsetMultiSelectFieldIsTransformed() throws Exception {
        AssetEntityMigrationHandler handler = new AssetEntityMigrationHandler();
        handler.entityName = "asset";
        handler.udfFieldsMap.put("udf_multiselect_301", "udf_multiselect_401");
        JSONObject data = new JSONObject().put("asset", new JSONObject().put("name", "Laptop 7").put("org_serial_number", "SN-7")
                .put("udf_fields", new JSONObject().put("udf_multiselect_301", JSONObject.NULL)));
        JSONObject asset = handler.getTransformedEntityData(data).getJSONObject("asset");
        assertEquals("SN-7", asset.get("serial_number"));
        assertEquals(JSONObject.NULL, asset.getJSONObject("udf_fields").get("udf_multiselect_401"));
    }
}
