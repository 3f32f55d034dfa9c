// Stand-in for the script engine's integration task settings (com.zoho.deluge.v2.integration.function.onpremise.IntegrationFunctionMeta).
package com.zoho.deluge.v2.integration.function.onpremise;

import org.json.JSONObject;

public class IntegrationFunctionMeta {
    private final JSONObject config;

    IntegrationFunctionMeta(JSONObject config) {
        this.config = config;
    }
}
