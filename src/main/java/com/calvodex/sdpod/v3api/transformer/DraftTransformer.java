/*
 * Runs the shared entity transformation on a draft, then turns its "to" and "cc" address strings
 * into JSON arrays through WorkOrderAPIUtil, so recipients come out as lists.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;

import java.util.Map;

public class DraftTransformer extends EntityTransformer
{

    public DraftTransformer (Entity entity)
    {
        super(entity);
    }

    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        // The base step runs first, so the "to" and "cc" values read below are the ones it leaves;
        // a missing key reads as an empty string through org.json's optString.
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);

        String toAddress = entityJSON.optString("to");
        entityJSON.put("to", WorkOrderAPIUtil.getInstance().getJSONArrayFromString(toAddress));

        String ccAddress = entityJSON.optString("cc");
        entityJSON.put("cc", WorkOrderAPIUtil.getInstance().getJSONArrayFromString(ccAddress));

    }

}
