/*
 * Runs the inherited relationship operations for child requests with a thread-local flag,
 * MDHThreadLocal's can-skip-ESM-check, switched to TRUE, and resets it in a finally block. The
 * flag is left untouched only when the caller had already set it to TRUE. Destination bean loading
 * and update-authorisation checks are run with the thread-local helpdesk id set to the helpdesk of
 * the record being touched, and the caller's helpdesk id is restored afterwards. Destination meta
 * info is extended with request fields taken from a configured list.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.SelectQuery;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.workorder.ChildRequestUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChildRequestHandler extends InstanceRelationshipHandler {

    public ChildRequestHandler(Entity entity) {
        super(entity);
    }
    
    @Override
    public void add(APIRequest apiRequest) {
        // The prior value is read before forcing TRUE so that the finally block can tell whether
        // an outer caller owns the TRUE state.
        Boolean esmSKipExists = MDHThreadLocal.getCanSkipEsmCheck();
        try{
            // The flag is set to FALSE in the finally block even if the add fails, unless it was
            // already TRUE before.
            MDHThreadLocal.setCanSkipEsmCheck(Boolean.TRUE);
            super.add(apiRequest);
        }finally{
            if(!Boolean.TRUE.equals(esmSKipExists)){
                MDHThreadLocal.setCanSkipEsmCheck(Boolean.FALSE);
            }
        }
    }
    
    @Override
    public ListResponse getList(ListInfo input,APIRequest apiRequest) throws Exception{
            Boolean esmSKipExists = MDHThreadLocal.getCanSkipEsmCheck();
            try{
                // Same pattern as add: the flag is TRUE while the list is built, then it is
                // set to FALSE unless it was already TRUE before.
                MDHThreadLocal.setCanSkipEsmCheck(Boolean.TRUE);
                ListResponse listResponse = super.getList(input,apiRequest);
                return listResponse;
            }finally{
                if(!Boolean.TRUE.equals(esmSKipExists)){
                    MDHThreadLocal.setCanSkipEsmCheck(Boolean.FALSE);
                }
            }
    }
    
    @Override
    public APIResult delete(APIRequest apiRequest){
        Boolean esmSKipExists = MDHThreadLocal.getCanSkipEsmCheck();
        try{
            MDHThreadLocal.setCanSkipEsmCheck(Boolean.TRUE);
            // The return sits inside try, so the finally reset runs after super.delete returns or
            // throws.
            return super.delete(apiRequest);
        }
        finally{
            if(!Boolean.TRUE.equals(esmSKipExists)){
                MDHThreadLocal.setCanSkipEsmCheck(Boolean.FALSE);
            }
        }
    }
    
    // No destination entity scope is applied for child requests
    protected void applyDestinationEntityScope(SelectQuery query, APIRequest apiRequest) {
    }
    
    @Override
    public EntityBeanObject getEntityBeanObjectForDestEntity(String entityName, Long id) throws Exception{
        // The destination record's own helpdesk is looked up by its id, and the caller's helpdesk
        // is saved. The parent lookup then runs under the destination's helpdesk, and the finally
        // block restores the caller's helpdesk even on an exception.
        Long entityPortalId = MDHSettings.getInstance().getHelpdeskId(id);
        Long currentHelpdeskId = MDHThreadLocal.getHelpdesk();
        try{
            MDHThreadLocal.setHelpdeskId(entityPortalId);
            return super.getEntityBeanObjectForDestEntity(entityName, id);
        }
        finally{
            MDHThreadLocal.setHelpdeskId(currentHelpdeskId);
        }
    }
    
    @Override
    protected JSONObject constructDestinationMetainfoField(JSONObject destination) throws Exception{
        JSONObject destinationMetaInfo = super.constructDestinationMetainfoField(destination);
        // An empty configured list returns the base meta info unchanged.
        JSONArray globalConfigFields = ChildRequestUtil.getInstance().getChildRequestAssociationSpecificFieldsToShow();
        if(!globalConfigFields.isEmpty()){
            for (Object fieldName : globalConfigFields) {
                Field gcField = EntityFields.getFieldByName(Entity.getByName("request"), fieldName.toString());
                JSONObject gcFieldObj = getFieldObject(gcField, false, null, APIContext.getAPIRequest(), null, null);
                //overriding the value as we are not processing stuff.
                if(!"subject".equals(gcField.getName())){
                    gcFieldObj.put("sortable", false);
                    gcFieldObj.put("searchable", false);
                }
                // The portal field is stored under the key "instance", and every other field under
                // its own name. For example, configured names "portal" and "status" produce the
                // keys "instance" and "status".
                if(gcField.getName().equalsIgnoreCase("portal")){
                    destinationMetaInfo.put("instance", gcFieldObj);
                }
                else{
                    destinationMetaInfo.put(gcField.getName(), gcFieldObj);
                }
            }
        }
        return destinationMetaInfo;
    }
    
    @Override
    protected boolean isAuthForDestinationModule(Entity destEnt,AuthInfo destInfo,JSONArray destRoles, APIRequest apiRequest) throws Exception {
        Long currentHelpdeskId = MDHThreadLocal.getHelpdesk();
        try {
            // The helpdesk is switched only for UPDATE with an old bean that has an id, and then
            // it is taken from the existing record. Other operations are checked under the current
            // helpdesk, and the finally block restores it in every case.
            if(destInfo.originalEntityOperation.equals(EntityOperation.UPDATE) && destInfo.oldBean != null && destInfo.oldBean.getId()!=null) {
                Long woId = destInfo.oldBean.getId();
                Long entityPortalId = MDHSettings.getInstance().getHelpdeskId(woId);
                MDHThreadLocal.setHelpdeskId(entityPortalId);
            }
            return super.isAuthForDestinationModule(destEnt,destInfo,destRoles,apiRequest);
        }
        finally {
            MDHThreadLocal.setHelpdeskId(currentHelpdeskId);
        }
        
    }
    
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception{
        Boolean esmSKipExists = MDHThreadLocal.getCanSkipEsmCheck();
        try{
            String convenienceOperationName = apiRequest.convenienceOperationName;
            // Trace: a null prior value becomes TRUE, and FALSE becomes TRUE only for
            // "_total_count". FALSE with any other operation stays FALSE, and TRUE is left as it
            // is.
            if(esmSKipExists == null || (Boolean.FALSE.equals(esmSKipExists) && "_total_count".equalsIgnoreCase(convenienceOperationName))){
                MDHThreadLocal.setCanSkipEsmCheck(Boolean.TRUE);
            }
            return super.handleOperation(apiRequest);
        }
        finally {
            // A null or FALSE prior value is reset to FALSE, so a TRUE set here does not outlive
            // the call. A TRUE set by an outer caller is kept.
            if(Boolean.FALSE.equals(esmSKipExists) || esmSKipExists == null ){
                MDHThreadLocal.setCanSkipEsmCheck(Boolean.FALSE);
            }
        }
    }
}
