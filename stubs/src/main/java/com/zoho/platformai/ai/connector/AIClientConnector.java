// Stand-in for the AI library's vendor client (com.zoho.platformai.ai.connector.AIClientConnector): no AI
// service is reachable from this machine, so every call answers with an error the code reports.
package com.zoho.platformai.ai.connector;

import java.util.HashMap;

import org.json.JSONObject;

public class AIClientConnector {
    private final String vendor;

    public AIClientConnector(String vendor) {
        this.vendor = vendor;
    }

    public static void initialize(String homePath, HashMap<String, String> config, Object listener, boolean isOnPremise) {
    }

    public JSONObject validateToken(JSONObject token) {
        return unreachable();
    }

    public JSONObject generatePAIFormatData(JSONObject token, JSONObject request) {
        return unreachable();
    }

    private JSONObject unreachable() {
        String message = "The " + vendor + " service is not reachable";
        return new JSONObject().put("error", new JSONObject().put("message", message)
                .put("api_error", new JSONObject().put("message", message).put("code", "service_unreachable")));
    }
}
