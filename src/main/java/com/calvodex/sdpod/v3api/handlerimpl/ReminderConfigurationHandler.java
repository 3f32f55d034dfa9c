/*
 * Serves reminder configuration as an admin entity and adds a "get_default_configuration"
 * convenience operation on top of the base handler. That operation resolves the default
 * configuration ID and fetches it through the standard GET API.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.ReminderConfigurationUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

public class ReminderConfigurationHandler extends AdminEntityHandler
{
    public ReminderConfigurationHandler(Entity entity)
    {
        super(entity);
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {

        String convOpr = apiRequest.convenienceOperationName;
        // Looks up the default configuration ID, runs a normal GET for it under the caller's user
        // ID, and removes internal fields from the result before wrapping the response. The
        // request object is replaced by the one the GET returns.
        if ("get_default_configuration".equals(convOpr)) {
            Long configId = ReminderConfigurationUtil.getInstance().getDefaultConfigId();
            apiRequest = SDPAPIUtil.invokeGetAPI(apiRequest.entity.getName(), configId, null, apiRequest.userId, false, true, false, null);
            apiRequest.result.removeInternalFields(apiRequest.entity);
            return (new APIResult(apiRequest.er));
        }

        return super.handleOperation(apiRequest);
    }
}
