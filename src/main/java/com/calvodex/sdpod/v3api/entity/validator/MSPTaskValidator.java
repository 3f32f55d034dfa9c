/*
 * Adjusts the account of a task before the parent task validator's pre-processing. When a general
 * task is sent with a null account, the account is dropped from the bean. If the diff lists the
 * account, the stored task-account mapping is also deleted inside a transaction. When no diff is
 * given for a task tied to another entity, the account is copied from that entity. Under the
 * managed-service license, a general task's owner or marked owner must be a technician of the
 * task's account.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.tasks.MSPTaskUtils;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.project.util.MSPProjectUtil;
import com.calvodex.servicedesk.project.util.MileStoneUtil;

import java.util.Map;

import org.json.JSONObject;

public class MSPTaskValidator extends TaskValidator {
    public static final String ASSOCIATED_ENTITY = "associated_entity";
    public static final String MARKED_OWNER = "marked_owner";
    public static final String OWNER = "owner";
    public static final String GENERAL = "general";
    public MSPTaskValidator(Entity entity) {
        super(entity);
    }

    @Override
    public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
        // associated_entity must be present: getString fails otherwise, and its value also names
        // the field holding the linked entity.
        String associatedEntity = currentBean.getString(ASSOCIATED_ENTITY);
        boolean isGeneralTask = associatedEntity.equals(GENERAL);
        boolean isAccountUserGiven = currentBean.isUserGivenField("account");
        JSONObject accountJSON = currentBean.optJSONObject("account");
        boolean isAccountNull = accountJSON == null;
        // Read before the account may be filled in below, so the owner check uses the account from
        // the incoming bean only.
        Long accountID = !isAccountNull ? Long.valueOf(accountJSON.getLong("id")) : null;
        if(isGeneralTask && isAccountUserGiven && isAccountNull){
            if(diff != null) {
                if (diff.containsKey("account")) {
                    // The transaction is opened before the mapping is deleted, and beginNewTxn is
                    // cleared afterwards.
                    APIRequest apiRequest = APIContext.getAPIRequest();
                    apiRequest.beginTxn();
                    apiRequest.beginNewTxn = false;
                    MSPTaskUtils.getInstance().deleteTaskAccountMapping(currentBean.getLong("id"));
                }
            }
            removeAccountFromBean(currentBean);
        }else if(diff == null && !isGeneralTask){
            Long entityID = currentBean.getJSONObject(associatedEntity).getLong("id");
            Long entityAccountID = null;
            if(associatedEntity.equals("request")){
                entityAccountID = MSPDeskUtil.getInstance().getWOAccountId(entityID);
            }else if(associatedEntity.equals("project")){
                entityAccountID = (Long) MSPProjectUtil.getInstance().getProjectAccountDMap(new Long[]{entityID}).get(entityID);
            }else if(associatedEntity.equals("milestone")){
                Long parentProjectID = MileStoneUtil.getInstance().getParentProjectID(entityID);
                entityAccountID = (Long) MSPProjectUtil.getInstance().getProjectAccountDMap(new Long[]{parentProjectID}).get(parentProjectID);
            }else {
                entityAccountID = MSPDeskUtil.getInstance().getEntityAccountID(associatedEntity, entityID);
            }
            if(entityAccountID != null){
                currentBean.put("account", EntityBeanUtil.getTempObject("account", entityAccountID));
            }
        }

        if(ServiceDeskUtil.isMSPLicense() && isGeneralTask && accountID != null) {
            boolean isMarkedOwnerUserGiven = currentBean.isUserGivenField(MARKED_OWNER);
            boolean isOwnerUserGiven = currentBean.isUserGivenField(OWNER);
            // The check runs only when the account or one of the owner fields was sent in the
            // request.
            if(isAccountUserGiven || isMarkedOwnerUserGiven || isOwnerUserGiven){
                Long ownerID = null;
                String ownerValidationField = null;
                JSONObject ownerJSON = currentBean.optJSONObject(OWNER);
                // owner takes priority over marked_owner. The error names whichever field supplied
                // the checked ID.
                if(ownerJSON != null) {
                    ownerID = ownerJSON.getLong("id");
                    ownerValidationField = OWNER;
                }else{
                    ownerJSON = currentBean.optJSONObject(MARKED_OWNER);
                    if(ownerJSON != null){
                        ownerID = ownerJSON.getLong("id");
                        ownerValidationField = MARKED_OWNER;
                    }
                }
                if(ownerID != null) {
                    // The technicians are those of this one account as returned for the current
                    // user. Any owner ID not among the map's keys is rejected.
                    Map techMap = AccountUtil.getInstance().getAccountTechs(new Long[]{accountID}, ServiceDeskUtil.getInstance().getUserId());
                    if (!techMap.containsKey(ownerID)) {
                        throw new SDPAPIException("sdp.api.v3.validation.technician.account.invalid", 4001, ownerValidationField);
                    }
                }
            }
        }
        super.preProcess(diff, currentBean);
    }

    protected void removeAccountFromBean(EntityBeanObject newBean) throws Exception {
        newBean.remove("account");
    }
}
