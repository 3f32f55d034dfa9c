// Stand-in for the security filter's JSON template rule (com.adventnet.iam.security.JSONTemplateRule).
// The stand-in's security XML configures no JSON templates, so a JSON parameter is checked only for being
// a JSON object.
package com.adventnet.iam.security;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONTemplateRule {

    /** Validates the object held under key in json; a value that is no JSON object is refused. */
    public static void validateJSONObject(String paramName, JSONObject json, String key) {
        try {
            json.getJSONObject(key);
        }
        catch (JSONException e) {
            throw new IAMSecurityException("JSON_PARSE_ERROR", paramName, null);
        }
    }

    public static JSONObject validateJSONObject(JSONObject json, ParameterRule rule) {
        return json;
    }
}
