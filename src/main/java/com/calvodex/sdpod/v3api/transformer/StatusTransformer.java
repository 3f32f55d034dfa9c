/*
 * Marks default statuses as prominent after the base transform. The bean's status id is checked
 * through StatusUtil, and a default status gets prominent set to true; other statuses get no
 * prominent key from this code.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.StatusBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.setup.util.StatusUtil;

import java.util.Map;

public class StatusTransformer extends EntityTransformer{

    public StatusTransformer(Entity entity) {
        super(entity);
    }
    
    @Override
    public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo, Map additionalInfo,NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);
        // Beans reaching this transformer must be StatusBean instances, or the cast throws
        // ClassCastException.
        StatusBean statusBean = (StatusBean)entityJson;
        if(StatusUtil.getInstance().isDefaultStatus(statusBean.getStatusID())){
            statusBean.put("prominent", Boolean.TRUE);
        }
    }
}
