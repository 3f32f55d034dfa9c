/*
 * Blocks adding a child request under a parent that is not pending when the
 * RestrictParentClosureIfChildPending setting is on, which it is by default when unset. It finds
 * the parent request id and switches the thread's helpdesk to the parent's for the lookups. It
 * restores the caller's helpdesk afterwards. Parents that have a workflow skip the status check,
 * and the base relationship validation runs last for every operation.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.ModuleRelationship;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.AssociationUtil;
import com.calvodex.sdpod.v3api.workflow.util.FlowBuilderUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import org.json.JSONObject;

public class ChildRequestValidator extends InstanceRelationshipValidator {

    public ChildRequestValidator(Entity e) {
        super(e);
    }

    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        if(EntityOperation.ADD.equals(apiRequest.operation)){
            boolean restrictParentClosureIfChildPending = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("RestrictParentClosureIfChildPending", "RequestFeatures", "true"));
            if(restrictParentClosureIfChildPending){
                Long parentReqId = null;
                ModuleRelationship modRelBean = AssociationUtil.getInstance().getModuleRelationshipBean(SDModuleUtil.getEntityID(apiRequest.navigationInfo.getRefField().getRefEntity().getName()));
                // If the navigation reference field is the relationship's source side, the id in
                // the URL is the parent request. Otherwise the parent comes from the body's
                // source.id and stays null if that is absent.
                Boolean fromSource= AssociationUtil.getInstance().isSource(modRelBean, apiRequest.navigationInfo.getRefField());
                Long sourceId = apiRequest.navigationInfo.getParentId();
                if(fromSource){
                    parentReqId = sourceId;
                }
                else{
                    JSONObject sourceObj = newBean.optJSONObject("source");
                    if(sourceObj != null && sourceObj.has("id")){
                        parentReqId = sourceObj.getLong("id");
                    }
                }
                Long currentHelpdeskId = MDHThreadLocal.getHelpdesk();
                try {
                    Long entityPortalId = MDHSettings.getInstance().getHelpdeskId(parentReqId);
                    // The workflow and status lookups run in the parent's helpdesk, which may
                    // differ from the current one.
                    MDHThreadLocal.setHelpdeskId(entityPortalId);
                    Long flowId = FlowBuilderUtil.getInstance("request").get().getWorkFlowIdFromEntity(parentReqId);
                    // Only a parent without a workflow id is checked: its status must count as
                    // pending, or the add is refused.
                    if (flowId == null) {
                        Long parentReqStatusID = Long.valueOf(WorkOrderUtil.getInstance().getWorkOrderStatus(String.valueOf(parentReqId)));
                        if (!HdServiceDeskUtil.getInstance().getIsPending(parentReqStatusID)) {
                            throw new SDPAPIException("child.request.add.restrict",4001);
                        }
                    }
                }
                finally{
                   // Restored in finally so that a thrown rejection does not leave the thread on
                   // the parent's helpdesk.
                   MDHThreadLocal.setHelpdeskId(currentHelpdeskId);
                }
            }
        }
        super.validateAndPreProcess(oldBean, newBean);
    }
}
