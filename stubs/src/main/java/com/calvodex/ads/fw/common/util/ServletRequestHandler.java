// Stand-in for the sign-in framework's request reader (com.calvodex.ads.fw.common.util.ServletRequestHandler): a form's
// parameters (multipart ones as the security filter parsed them) as {"REQUEST_PARAMS": {name: value}}.
package com.calvodex.ads.fw.common.util;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ServletRequestHandler {
    public static JSONObject getMultipartRequestParamters(HttpServletRequest request) {
        JSONObject params = new JSONObject();
        for (Map.Entry<String, String[]> param : request.getParameterMap().entrySet()) {
            params.put(param.getKey(), param.getValue().length > 0 ? param.getValue()[0] : "");
        }
        return new JSONObject().put("REQUEST_PARAMS", params);
    }
}
