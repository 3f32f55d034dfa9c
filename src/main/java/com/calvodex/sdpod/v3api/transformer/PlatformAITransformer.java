/*
 * Post-processes platform AI vendor, use case and usage-statistics records after the base
 * transformer, using the current request from APIContext. For vendors it flags auto-disabled agent
 * use cases and masks the API key on non-internal requests. On GET it also adds localized client
 * properties and a privacy notice for vendors, and localized display names for use cases and for
 * the use case nested in usage statistics. Nothing is added when no request is present.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.platformai.PlatformAIUtil;

import java.util.Map;

import org.json.JSONObject;

public class PlatformAITransformer extends EntityTransformer{
    public PlatformAITransformer(Entity entity) {
        super(entity);
    }
    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
        APIRequest apiRequest = APIContext.getAPIRequest();
        if(apiRequest != null) {
            // The flag is copied only when the request's transient value is exactly Boolean.TRUE;
            // null or false leave the record unchanged.
            if(entityJSON.getEntityOrRelationName().equals("platform_ai_vendor") && Boolean.TRUE.equals(apiRequest.getTransientValue("agentUsecasesAutoDisabled"))) {
                entityJSON.put("agent_usecases_auto_disabled", true);
            }
        }
        if(apiRequest != null) {
            EntityOperation operation = apiRequest.operation;
            String entityName = entityJSON.getEntityOrRelationName();
            // Masking applies only to requests that are not internal, and is skipped when the
            // configuration is absent or null or its api_key is null. A configuration object
            // without an api_key key makes get throw.
            if(!apiRequest.isInternalReq && entityName.equals("platform_ai_vendor") && entityJSON.has("platform_ai_configuration") && !entityJSON.get("platform_ai_configuration").equals(JSONObject.NULL) && !entityJSON.getJSONObject("platform_ai_configuration").get("api_key").equals(JSONObject.NULL)) {
                entityJSON.getJSONObject("platform_ai_configuration").put("api_key", StringUtil.maskString(entityJSON.getJSONObject("platform_ai_configuration").getString("api_key")));
            }
            if(entityName.equals("platform_ai_vendor") && operation.equals(EntityOperation.GET)) {
                // optString returns an empty string for a missing name, so the emptiness check is
                // what skips vendors without a name.
                String vendorName = entityJSON.optString("name");
                if(vendorName != null && !vendorName.isEmpty()) {
                    SDResourceBundle bnd = new SDResourceBundle(APIContext.getLoggedInUserId());
                    entityJSON.put("vendor_client_properties", PlatformAIUtil.getVendorClientProperties(vendorName, bnd));
                    entityJSON.put("vendor_privacy_notice", PlatformAIUtil.getVendorPrivacyNotice(vendorName, bnd));
                }
            }
            if(entityName.equals("platform_ai_usecase") && operation.equals(EntityOperation.GET)) {
                entityJSON.put("display_name", PlatformAIUtil.getUseCaseDisplayValue(entityJSON.getString("name"), new SDResourceBundle(APIContext.getLoggedInUserId())));
            }
            if(entityName.equals("platform_ai_usage_statistics") && operation.equals(EntityOperation.GET)) {
                // The nested use case's name is replaced in place by its localized display value,
                // so the raw name is not kept in the response.
                JSONObject useCaseObject = entityJSON.getJSONObject("usecase_id");
                useCaseObject.put("name", PlatformAIUtil.getUseCaseDisplayValue(useCaseObject.getString("name"), new SDResourceBundle(APIContext.getLoggedInUserId())));
            }
        }
    }
}
