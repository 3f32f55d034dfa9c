/*
 * Expands the linked request in child-request relationship records. For any operation other than
 * DELETE, it picks the destination request, or the source when there is no destination, and
 * fetches that request as the system user inside the request's own help desk. It then copies into
 * the reference the fields named by the global child-request configuration. The thread-local help
 * desk id and user-validation flag are switched for the fetch and restored in finally, so later
 * work on the same thread sees the original context.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.utils.workorder.ChildRequestUtil;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;

import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChildRequestTransformer extends InstanceRelationshipTransformer {
    private static final Logger LOGGER = Logger.getLogger(ChildRequestTransformer.class.getName());

    public ChildRequestTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJSON,listInfo,additionalInfo,navInfo);
        if(APIContext.getAPIRequest() != null && !EntityOperation.DELETE.equals(APIContext.getAPIRequest().operation)){
            JSONObject requestObj = null;
            // Destination takes priority over source; when both are absent or null, nothing is
            // added.
            if(entityJSON.has("destination") && !entityJSON.isNull("destination")){
                requestObj = entityJSON.getJSONObject("destination");
            }
            else if(entityJSON.has("source") && !entityJSON.isNull("source")) {
                requestObj = entityJSON.getJSONObject("source");
            }

            if(requestObj != null ) {
                // Throws if the referenced request has no numeric id.
                Long woId = requestObj.getLong("id");
                JSONArray globalConfigFields = ChildRequestUtil.getInstance().getChildRequestAssociationSpecificFieldsToShow();
                // Saved before switching so that the finally block can restore them even if the
                // fetch or a field copy throws.
                Long currentHelpdeskId = MDHThreadLocal.getHelpdesk();
                Boolean skipUserValidation = MDHThreadLocal.skipUserValidation();
                try {
                    // The linked request may belong to a different help desk than the current one.
                    // The fetch therefore runs in that help desk, with user validation skipped, as
                    // the system user.
                    Long entityPortalId = MDHSettings.getInstance().getHelpdeskId(woId);
                    MDHThreadLocal.setHelpdeskId(entityPortalId);
                    MDHThreadLocal.setUserSkipValidation(true);
                    // The request is fetched once; every configured field except subject and
                    // portal is read from this bean.
                    WorkOrder woBean = (WorkOrder) InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetAPI(Entity.getByName("request"), woId).setUserId(ServiceDeskUtil.getInstance().getSystemUser()).buildAndInvoke().getOutputData();
                    if(!globalConfigFields.isEmpty()){
                        for(Object fieldName:globalConfigFields) {
                            String field_name=fieldName.toString();
                            // Subject is never copied from the fetched request.
                            if("subject".equalsIgnoreCase(field_name)){
                                continue;
                            }
                            else if("portal".equalsIgnoreCase(field_name)){
                                Entity portalEntity = Entity.getByName("portal");
                                EntityBeanObject portalEob = ((PreDefaultEntityHandler)portalEntity.getHandlerInstance()).getPartialData(entityPortalId);
                                requestObj.put("instance",portalEob);
                                continue;
                            }
                            EntityBeanObject entityBeanObject=woBean.getEntityBeanObject(field_name);
                            // A technician is reduced to its id and name. Every other field is
                            // stored as the fetched bean object, even when that object is null.
                            if(field_name.equalsIgnoreCase("technician") && entityBeanObject != null){
                                JSONObject minimalObject=new JSONObject().put("id",entityBeanObject.get("id")).put("name",entityBeanObject.get("name"));
                                requestObj.put(field_name,minimalObject);
                            }else {
                                requestObj.put(field_name,entityBeanObject);
                            }
                        }
                    }
                } finally {
                    MDHThreadLocal.setHelpdeskId(currentHelpdeskId);
                    MDHThreadLocal.setUserSkipValidation(skipUserValidation);
                }
            }
        }
    }
}
