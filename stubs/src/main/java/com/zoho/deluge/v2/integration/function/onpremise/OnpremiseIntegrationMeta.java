// Stand-in for the script engine's integration task loader (com.zoho.deluge.v2.integration.function.onpremise.OnpremiseIntegrationMeta).
package com.zoho.deluge.v2.integration.function.onpremise;

import org.json.JSONObject;

public class OnpremiseIntegrationMeta {
    public static IntegrationFunctionMeta loadIntegrationMetaFromJSON(JSONObject config) {
        return new IntegrationFunctionMeta(config);
    }
}
