/*
 * Supplies one portal's non-API integration functions: a single getGlobalVariable function that
 * routes to fetchGlobalVariable, takes a mandatory globalVariableName string and returns a string.
 * The result is a JSON array that the config provider appends to the portal's API functions.
 */
package com.calvodex.deluge.integration;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CFIntegTaskCustomConfigProvider {

    private static final Logger LOGGER = Logger.getLogger(CFIntegTaskCustomConfigProvider.class.getName());

    public static JSONArray loadCustomIntegTasks(String shortPortalName)
    {
        JSONArray integConfig = new JSONArray();

        try
        {
            JSONObject configObj;
            configObj = accessDynamicVariables(shortPortalName);
            if (configObj != null)
            {
                integConfig.put(configObj);
            }

        }
        catch (Exception e)
        {
            // Any failure is logged and leaves the array empty, so the caller's load of other
            // functions carries on.
            LOGGER.log(Level.SEVERE, "Problem in loading static integration functions {0}", e.getMessage());
        }
        return integConfig;
    }

    private static JSONObject accessDynamicVariables(String shortPortalName) throws Exception
    {
        // Asset builds get no global-variable function and return an empty array.
        if(ServiceDeskUtil.getInstance().isAssetBuild()) {
            return null;
        }

        CFIntegTaskCustomBuilder configBuilder = CFIntegTaskCustomBuilder.newBuilder()
                    .withMethod("fetchGlobalVariable")
                    .withPackage(shortPortalName)
                    .withName("getGlobalVariable")
                    .addArgument("globalVariableName", List.of(CFIntegTaskCustomBuilder.ArgumentDataType.STRING),true,false)
                    .withReturnType(CFIntegTaskCustomBuilder.ArgumentDataType.STRING)
                    .isConnection(true);
        if (MDHSettings.getInstance().isITHelpdesk()) {
            // On the IT helpdesk, an optional portalID argument is added after globalVariableName.
            configBuilder.addArgument("portalID", List.of(CFIntegTaskCustomBuilder.ArgumentDataType.BIGINT),false,false);
        }

       JSONObject config = configBuilder.build();
   
        return config;
    }
}
