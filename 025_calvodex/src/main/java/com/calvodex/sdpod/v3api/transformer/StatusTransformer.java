/*
 * Adds a prominent flag to status entries in API output: after the inherited transformation, a
 * status that the status utility reports as a default status gets "prominent" set to true, but
 * only for a list fetch made by a client.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.StatusBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.setup.util.StatusUtil;

import java.util.Map;

public class StatusTransformer extends DefaultEntityTransformer {


	public StatusTransformer(Entity entity) {
		super(entity);
	}
	
	@Override
    public void transformEntityJSON(final EntityBeanObject entityJson, final ListInfo listInfo, final Map additionalInfo, final NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);
        StatusBean statusBean = (StatusBean) entityJson;
        APIRequest apiRequest = APIContext.getAPIRequest();
        // Each check guards the next, so with no current request or no auth info the flag is never
        // added and the entry is left as the parent produced it.
        if(apiRequest != null && apiRequest.requestPolicy.fromClient && apiRequest.authInfo != null && apiRequest.authInfo.isGetList){
            if(StatusUtil.getInstance().isDefaultStatus(statusBean.getStatusID())){
            	statusBean.put("prominent", Boolean.TRUE);
            }
        }
    }

}
