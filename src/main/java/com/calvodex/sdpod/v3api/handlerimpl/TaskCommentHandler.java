/*
 * Authorizes comments on tasks and supplies their navigation info. A task with no grandparent
 * record allows comment access only to technicians. Otherwise the default check runs with GET
 * permission required on the parent, and navigation info is rebuilt through the task utility under
 * "comments".
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.TaskUtils;

import java.util.logging.Level;

import org.json.JSONArray;

public class TaskCommentHandler extends DefaultEntityHandler {
    public TaskCommentHandler(Entity entity) {
        super(entity);
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        NavigationInfo grandInfo = info.parentInfo.getGrandParentInfo();
        // With no grandparent, access depends only on technician status; if that lookup throws,
        // the error is logged at INFO level and access is denied.
        if(grandInfo==null){
            try{
                return (ServiceDeskUtil.getInstance().isTechnician());
            } catch(Exception ex){
                LOGGER.log(Level.INFO, ex.getMessage(), ex);
            }
            return false;
        }
        //for comment, parent should be get permission
        info.checkParent=true;
        info.parentOpertionToCheck=EntityOperation.GET;
        return super.isAuthorized(info, definedRoles, eob, apiRequest);
    }

    /**
     * Passes the "comments" key, the entity id and the current navigation info to the task utility
     * and returns its result as it is.
     */
    public NavigationInfo modifyNavigationInfo(Long entityId, NavigationInfo info) throws Exception{
        return TaskUtils.getInstance().getModifiedNavInfoForTask("comments", entityId, info);
    }
}
