/*
 * Removes worklog fields after the base transform. MSPWorkLogUtil lists the removable fields for
 * the worklog's contract and parent module. For SDAccountManager users, every key outside the
 * account-manager allowed fields is also marked for removal, except the parent module's own key.
 * All marked fields are then removed from entityJSON.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.MSPWorklogBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.common.util.MSPWorkLogUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class MSPWorklogTransformer extends WorklogTransformer {
    public MSPWorklogTransformer(Entity entity) {
        super(entity);
    }
    @Override
     public void transformEntityJSON(EntityBeanObject entityJSON,  ListInfo listInfo, Map additionalInfo,  NavigationInfo navInfo) throws Exception{
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
        // navInfo and its parent entity are dereferenced without checks, so a worklog must always
        // be reached through a parent.
        String moduleName=navInfo.getParentEntity().getName();
        MSPWorklogBean mspBean=(MSPWorklogBean)entityJSON;
        ArrayList removableList=MSPWorkLogUtil.getInstance().getRemovableFieldsForWorklog(mspBean.getContractID(),moduleName);
        if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager")) {
            ArrayList allowedFields=MSPWorkLogUtil.getInstance().getFieldsForAccManager();
            // Adds the parent module name, such as a request entity name, so that module's key
            // stays in the response for account managers.
            allowedFields.add(moduleName);
            JSONObject clonedJson=(JSONObject)entityJSON.clone();
              Set<String> fields=clonedJson.keySet();
            // After this line, fields holds every cloned key outside the allowed list, and these
            // are added to the removal list.
            fields.removeAll(allowedFields);
            removableList.addAll(fields);
        }
        for(int i=0;i<removableList.size();i++){
            entityJSON.remove((String) removableList.get(i));
        }

    }

}
