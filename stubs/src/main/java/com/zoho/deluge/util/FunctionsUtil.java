// Stand-in for the script engine's helpers (com.zoho.deluge.util.FunctionsUtil): a map value written as JSON.
package com.zoho.deluge.util;

import java.util.Map;

import org.json.JSONObject;

public class FunctionsUtil {
    public static Map tomap(String value) {
        return new JSONObject(value).toMap();
    }
}
